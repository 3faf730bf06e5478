/*
 * Records microphone audio to AMR-NB files in a configurable directory, keeping one MediaRecorder
 * and the current file path in static state. Ini must run first, because the permission checks use
 * its context and prepare asks its Activity for permission. prepare replaces any running recording
 * with a fresh file, cancel stops and deletes it, and getCurrentFilePath gives the path to read
 * after release.
 */
package com.calvanor.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvanor.common.AndroidApi;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class VoiceRecorder
{
	/**
	 * Request code for the permission dialog; the result returns to the Activity's
	 * onRequestPermissionsResult with this code.
	 */
	public static final int REQUEST_RECORD_AUDIO_PERMISSION = 20190227;
	private static String mDirString;
	private static String mCurrentFilePathString;
	private static MediaRecorder mRecorder;
	private static boolean isPrepared;
	private static Cocos2dxActivity mainActivity=null;
	static Context context=null;

	public static void Ini(Cocos2dxActivity cocos2dxActivity){
		mainActivity=cocos2dxActivity;
		context=mainActivity.getApplicationContext();
	}

	private void requestPermission(){

	}
	// 檢查是否已獲得錄音權限
	public static boolean hasRecordingPermission(){
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Same check as hasRecordingPermission, returned as "1" or "0".
	 */
	public static String ifHasRecordingPermission(){
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
			return "1";
		}
		return "0";
	}

	public interface AudioStageListener {
		void wellPrepared();
	}

	/**
	 * Called once per successful prepare, after recording has started.
	 */
	public static AudioStageListener mListener;

	public static void setOnAudioStageListener(AudioStageListener listener) {
		mListener = listener;
	}
	
	public static void setStorageDir(String dir)
	{
		mDirString = dir;
	}

	public static String getStorageDir()
	{
		return mDirString;
	}
	
	
	// Returns "1" when recording started, "0" without permission, "2" on failure
	public static String prepare(String outputFile)
	{
		

		try {
			// 檢查是否已獲得錄音權限
			if(!hasRecordingPermission()) {
				// 如果未獲得權限，則發送通知
				AndroidApi.nativeVoiceEnd(0,"PERMISSION");
				// 請求錄音權限
				ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);

				// The permission request is asynchronous, so nothing records here; prepare must be
				// called again once permission is granted.
				return "0";
			}
			else {
				// A recorder still running from an earlier prepare is released first. Cleared before
				// the attempt, so release skips stop() on a recorder that never started;
				// MediaRecorder.stop throws in that state.
				release("1");
				isPrepared = false;
				File dir = new File(mDirString);
				if (!dir.exists())
				{
					dir.mkdirs();
				}

				// An existing file with this name is deleted so the recording starts from an empty
				// file.
				File file = new File(dir, outputFile);
				if (file.exists()) {
					if (file.delete()) {
						System.out.println("delete ok: " + outputFile);
					} else {
						System.out.println("delete faild: " + outputFile);
					}
				}

				mCurrentFilePathString = file.getAbsolutePath();

				mRecorder = new MediaRecorder();
				mRecorder.setOutputFile(file.getAbsolutePath());

				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
				// 4750 bits per second, used by the AMR-NB encoder set below.
				mRecorder.setAudioEncodingBitRate(4750);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

				// 准备
				mRecorder.prepare();
				// 开始
				mRecorder.start();
				// 准备结束
				isPrepared = true;

				if (mListener != null) {
					mListener.wellPrepared();
				}
				return "1";
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// After a failed setup or start the recorder is released and dropped, isPrepared stays
			// false and "2" is returned.
			mRecorder.release();
			mRecorder = null;
		} catch (IOException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
		
		return "2";
	};
	
	/**
	 * 隨機產生檔名
	 */
	private static String generalFileName()
	{
		return UUID.randomUUID().toString() + ".amr";
	}

	/**
	 * 
	 * 釋放資源
	 */
	public static void release(String param)
	{
		// isPrepared stays true after release, so later calls reach the null check below and do
		// nothing.
		if (isPrepared)
		{
			if (mRecorder != null)
			{
				// stop throws when no audio was captured yet; the recorder is released all the same.
				try {
					mRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				mRecorder.release();
				mRecorder = null;
			
			}
		}
	}

	/**
	 * 取消
	 */
	public static void cancel(String param)
	{
		System.out.println("voice recorder cancel");
		// Release comes first so the recorder has closed the file before it is deleted.
		release("1");
		if (mCurrentFilePathString != null)
		{
			File file = new File(mCurrentFilePathString);
			file.delete();
			mCurrentFilePathString = null;
		}
		
	}

	/**
	 * 獲得錄音檔路徑
	 */
	public static String getCurrentFilePath()
	{
		return mCurrentFilePathString;
	}
	
	
}

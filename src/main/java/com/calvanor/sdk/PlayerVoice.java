/*
 * Plays recorded voice clips through one shared MediaPlayer and reports outcomes to the native
 * side through AndroidApi.nativeVoiceEnd, with 0 for completion, pause and stop and 1 for errors.
 * play resets and reuses the player until release drops it. pause, resume and stop act only in the
 * states their checks allow.
 */
package com.calvanor.sdk;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.calvanor.common.AndroidApi;

import java.io.IOException;

public class PlayerVoice
{
	private static MediaPlayer  mPlayer;
	private static boolean      isPause;
	
	public static void play(String output)
	{
		if (mPlayer == null)
		{
			mPlayer = new MediaPlayer();
			/**
			 * 播放错误回调
			 */
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra){
					System.out.println("voice player onError " );
					// Returning true marks the error handled, so the completion listener is not
					// also called.
					mPlayer.reset();
					AndroidApi.nativeVoiceEnd(1,"error");
					return true;
				}
			});
		}
		else
		{
			mPlayer.reset();
		}
		try
		{
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					AndroidApi.nativeVoiceEnd(0,"onCompletion");
				}
			});
			// The storage dir is joined by plain concatenation: dir "/v/" and output "a.amr" give
			// "/v/a.amr", so the dir needs its trailing separator.
			mPlayer.setDataSource(VoiceRecorder.getStorageDir()+output);
			// prepare() blocks until the source is ready to start.
			mPlayer.prepare();
			mPlayer.start();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			AndroidApi.nativeVoiceEnd(1,"error");
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			AndroidApi.nativeVoiceEnd(1,"error");
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			AndroidApi.nativeVoiceEnd(1,"error");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			AndroidApi.nativeVoiceEnd(1,"error");
		}
	}
	
	public static void pause(String param){
		if(mPlayer != null && mPlayer.isPlaying()){
			mPlayer.pause();
			isPause = true;
			AndroidApi.nativeVoiceEnd(0,"pause");
		}
	}
	
	public static void stop(String param)
	{
		if (mPlayer != null && mPlayer.isPlaying())
		{
			mPlayer.stop();
			isPause = false;
			AndroidApi.nativeVoiceEnd(0,"stop");
		}
	}
	
	public static void resume(String param){
		// Only pause sets isPause and stop clears it, so resume does nothing after a stop.
		if (mPlayer != null && isPause)
		{
			mPlayer.start();
			isPause = false;
		}
	}
	
	public static void release(String param)
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
	}
}

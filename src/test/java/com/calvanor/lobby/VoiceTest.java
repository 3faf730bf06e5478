/*
 * Robolectric tests of VoiceRecorder and PlayerVoice, using a voice folder in the app's files
 * directory set through setStorageDir. Recording is checked first without the microphone
 * permission, then with it granted. Playback uses ShadowMediaPlayer entries registered for exact
 * file paths. The game learns of each outcome through nativeVoiceEnd calls.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;

import com.calvanor.game.ShadowAndroidApi;
import com.calvanor.sdk.PlayerVoice;
import com.calvanor.sdk.VoiceRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Voice messages: recording behind the microphone permission, and playback. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private lobby activity;
    private File dir;

    @Before
    public void setUp() {
        activity = LobbyApp.start();
        dir = new File(activity.getFilesDir(), "voice");
        // Ends with a slash, because the tests expect file names like v.amr to land directly
        // inside dir.
        VoiceRecorder.setStorageDir(dir.getPath() + "/");
        ShadowAndroidApi.calls.clear();
    }

    @Test
    public void recordingNeedsTheMicrophonePermission() throws Exception {
        // Without RECORD_AUDIO, both calls answer "0". prepare reports PERMISSION to the game and
        // asks for the permission with REQUEST_RECORD_AUDIO_PERMISSION.
        assertEquals("0", VoiceRecorder.ifHasRecordingPermission());
        assertEquals("0", VoiceRecorder.prepare("v.amr"));
        assertEquals(Collections.singletonList("nativeVoiceEnd(0,PERMISSION)"), ShadowAndroidApi.calls);
        assertEquals(VoiceRecorder.REQUEST_RECORD_AUDIO_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("1", VoiceRecorder.ifHasRecordingPermission());
        File old = new File(dir, "v.amr");
        // A leftover v.amr is created on purpose; once permission is granted, prepare must delete
        // it.
        assertTrue(dir.mkdirs() && old.createNewFile());
        assertEquals("1", VoiceRecorder.prepare("v.amr"));
        assertFalse(old.exists());
        assertEquals(old.getAbsolutePath(), VoiceRecorder.getCurrentFilePath());
        // release followed by cancel must leave no current file path.
        VoiceRecorder.release("1");
        VoiceRecorder.cancel("1");
        assertNull(VoiceRecorder.getCurrentFilePath());
    }

    @Test
    public void playbackReportsItsEnd() throws Exception {
        assertTrue(dir.mkdirs() && new File(dir, "hi.amr").createNewFile());
        // The media lasts 1000 ms and prepares with no delay. The entry matches only this exact
        // path string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir.getPath() + "/hi.amr"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerVoice.play("hi.amr");
        // mPlayer is private and static, so it is read through reflection.
        MediaPlayer player = ReflectionHelpers.getStaticField(PlayerVoice.class, "mPlayer");
        assertTrue(player.isPlaying());
        PlayerVoice.pause("");
        assertFalse(player.isPlaying());
        PlayerVoice.resume("");
        assertTrue(player.isPlaying());
        // Two idle seconds pass the 1000 ms track's end, which yields the onCompletion callback.
        LobbyApp.idle(Duration.ofSeconds(2));

        PlayerVoice.play("hi.amr");
        PlayerVoice.stop("");
        PlayerVoice.release("");
        assertNull(ReflectionHelpers.getStaticField(PlayerVoice.class, "mPlayer"));
        // setDataSource on gone.amr throws, which must be reported as nativeVoiceEnd(1,error).
        ShadowMediaPlayer.addException(DataSource.toDataSource(dir.getPath() + "/gone.amr"), new FileNotFoundException());
        PlayerVoice.play("gone.amr");
        // Expected calls, in order: pause, completion, stop and error. resume and release record
        // nothing.
        assertEquals(Arrays.asList("nativeVoiceEnd(0,pause)", "nativeVoiceEnd(0,onCompletion)", "nativeVoiceEnd(0,stop)", "nativeVoiceEnd(1,error)"), ShadowAndroidApi.calls);
    }
}

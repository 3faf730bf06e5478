/*
 * Starts the lobby as a new process would and checks four things: the resumed activity, the two
 * user-data calls the game receives, the ad SDK's start-up log and the notification permission
 * request. The ad SDK logs from its own work, so the test sleeps up to 200 × 100 ms until a
 * MobileAds line appears.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.calvanor.game.ShadowAndroidApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The start: README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class LobbyStartTest {
    @Test
    public void lobbyStartsAndHandsItsLaunchDataToTheGame() throws Exception {
        lobby activity = LobbyApp.start();
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("MobileAds").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Printed so the start command shows the outcome on the console.
        System.out.println("lobby resumed: " + activity.isResumed() + ", the native game received " + ShadowAndroidApi.calls);
        assertTrue(activity.isResumed());
        // The copy fixes the list at one moment before the comparison.
        List<String> calls = new ArrayList<>(ShadowAndroidApi.calls);
        assertEquals(List.of("nativeSendUserData(game_ProcessExtraData=null)", "nativeSendUserData(1)"), calls);
        assertTrue(ShadowLog.getLogsForTag("lobby").stream().anyMatch(l -> l.msg.equals("Ad SDK initialized successfully")));
        assertEquals(1, ShadowLog.getLogsForTag("MobileAds").size());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}

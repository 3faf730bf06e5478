package com.calvanor.lobby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.calvanor.common.AndroidApi;
import com.calvanor.game.ShadowAndroidApi;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Starts lobby as Android does: the providers first, then the launcher intent's activity. */
public final class LobbyApp {
    private LobbyApp() {
    }

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvanor.lobby");
    }

    /** A fresh process: the game's record is empty, and what the app keeps for the process is unset. */
    public static ActivityController<lobby> start(Intent intent) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.calvanor.lobby.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.calvanor.lobby.com.squareup.picasso");
        // Android grants the manifest's install-time permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowAndroidApi.calls.clear();
        ReflectionHelpers.setStaticField(lobby.class, "g_processExtraData", false);
        ReflectionHelpers.<List<?>>getStaticField(lobby.class, "listPushCount").clear();
        AndroidApi.cocos2dxWebView = null;
        AndroidApi.m_bShowWebView = false;
        ReflectionHelpers.setStaticField(AndroidApi.class, "m_strSdPath", "");
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ActivityController<lobby> controller = Robolectric.buildActivity(lobby.class, intent).create().start().resume().visible();
        idle(Duration.ofMillis(2100));
        return controller;
    }

    public static lobby start() {
        return start(launcherIntent()).get();
    }

    /** Forgets what the start itself started (the notification permission request), for a test of what comes after. */
    public static ShadowActivity withoutStartedActivities(lobby activity) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        while (shadow.getNextStartedActivityForResult() != null) {
            // already forgotten
        }
        return shadow;
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}

package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.calvanor.common.AndroidApi;
import com.calvanor.common.AndroidThirdApi;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The device facts that the game asks for, the nickname rule and the APK install. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private lobby activity;

    @Before
    public void setUp() {
        activity = LobbyApp.start();
    }

    private static String deviceInfo(String key) {
        return AndroidThirdApi.sdkThirdGetCommInfo("device_info", key);
    }

    @Test
    public void deviceInfoAnswersWithTheDevicesValues() {
        for (String key : new String[]{"os_version", "android_id", "root_flag", "device_brand", "device_name", "custom_device_name", "device_product", "device_cpu_abi", "device_fingerprint", "sensor_num", "sensor_step_flag", "adb_flag", "battery_level", "battery_capacity", "os_memory", "os_internal_memory", "net_status", "cpu_model", "build_time", "ro_simulated_phone", "ro_build_characteristics", "signature", "my_api_version", "install_referrer", "emulator_flag", "package_info"}) {
            System.out.println(key + "=" + deviceInfo(key));
        }
        assertEquals(Build.MODEL, deviceInfo("device_type"));
        assertEquals("35", deviceInfo("os_sdk_version"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), deviceInfo("cache_dir"));
        String clientId = deviceInfo("client_id");
        assertFalse(clientId.isEmpty());
        assertEquals(clientId, deviceInfo("client_id"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), deviceInfo("af_uid"));
        assertFalse(deviceInfo("af_uid").isEmpty());
        assertEquals(AppsFlyerLib.getInstance().getSdkVersion(), deviceInfo("af_sdk_version"));
        assertEquals("", deviceInfo("gaid"));
        assertEquals("", deviceInfo("no_such_key"));
    }

    @Test
    public void pipQueriesFollowTheFlagAndTheFeature() {
        AndroidThirdApi.sdkThirdGetCommInfo("device_pip_flag_set", "1");
        assertTrue(activity.canUserPiPMode());
        AndroidThirdApi.sdkThirdGetCommInfo("device_pip_flag_set", "0");
        assertFalse(activity.canUserPiPMode());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertEquals("1", AndroidThirdApi.sdkThirdGetCommInfo("device_pip_set", "device_can_pip"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertEquals("0", AndroidThirdApi.sdkThirdGetCommInfo("device_pip_set", "device_can_pip"));
    }

    @Test
    public void macAddressFallsBackToAndroidIdWithoutAdvertisingId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef0123456789abcdefXYZ");
        assertEquals("0123456789abcdef0123456789abcd", AndroidApi.GetMacAddr());
    }

    @Test
    public void nickNamesAreLettersAndDigitsOfAnyScript() {
        assertEquals("1", AndroidApi.CheckNickNameCorrect("น้ำใจ99"));
        assertEquals("1", AndroidApi.CheckNickNameCorrect("Player1"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect(""));
        assertEquals("0", AndroidApi.CheckNickNameCorrect("a b!"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect(null));
    }

    @Test
    public void installAppOpensThePackageOrAsksForThePermission() throws Exception {
        File apk = new File(AndroidApi.GetSDResPath() + "game.apk");
        assertTrue(apk.createNewFile());
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AndroidApi.InstallApp(apk.getPath());
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.calvanor.lobby.provider/files/game.apk", install.getData().toString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AndroidApi.InstallApp(apk.getPath());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(lobby.INSTALL_PACKAGES_REQUEST_CODE, request.requestCode);
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, request.requestedPermissions[0]);

        AndroidApi.InstallApp(AndroidApi.GetSDResPath() + "missing.apk");
        LobbyApp.idle(Duration.ZERO);
        assertEquals("no file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

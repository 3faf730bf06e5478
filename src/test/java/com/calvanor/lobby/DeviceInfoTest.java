/*
 * Checks the answers sdkThirdGetCommInfo gives for device facts and picture-in-picture queries,
 * plus AndroidApi's address fallback, its nickname rule and the APK install hand-off, all against
 * Robolectric's simulated device. Each test starts a fresh lobby. deviceInfo routes every key
 * through the "device_info" query, so the tests compare its string answers with what the platform
 * and AppsFlyer report directly.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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
import org.robolectric.shadows.ShadowSensor;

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
        assertEquals(Build.MODEL, deviceInfo("device_type"));
        // The simulated device's API level, returned as a string.
        assertEquals("35", deviceInfo("os_sdk_version"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), deviceInfo("cache_dir"));
        // client_id must be non-empty and must be the same on a second query.
        String clientId = deviceInfo("client_id");
        assertFalse(clientId.isEmpty());
        assertEquals(clientId, deviceInfo("client_id"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), deviceInfo("af_uid"));
        assertFalse(deviceInfo("af_uid").isEmpty());
        assertEquals(AppsFlyerLib.getInstance().getSdkVersion(), deviceInfo("af_sdk_version"));
        // The simulated device offers no advertising id, so gaid comes back empty, as does any
        // unknown key.
        assertEquals("", deviceInfo("gaid"));
        assertEquals("", deviceInfo("no_such_key"));
        assertEquals(Build.VERSION.RELEASE, deviceInfo("os_version"));
        assertEquals(Build.FINGERPRINT, deviceInfo("device_fingerprint"));
        assertEquals(AndroidApi.GetNetStatusName(), deviceInfo("net_status"));
        // os_memory must parse as a positive long; a non-numeric answer would throw here.
        assertTrue(Long.parseLong(deviceInfo("os_memory")) > 0);
        assertFalse(deviceInfo("cpu_model").isEmpty());
        // package_info is JSON text that carries the package name.
        assertTrue(deviceInfo("package_info").contains("\"package_name\":\"com.calvanor.lobby\""));
    }

    @Test
    public void anEmulatorLacksTheLightSensor() {
        // The simulated device starts with no light sensor, which the flag reads as an emulator.
        // Registering one turns the flag to "0".
        assertEquals("1", deviceInfo("emulator_flag"));
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertEquals("0", deviceInfo("emulator_flag"));
    }

    @Test
    public void pipQueriesFollowTheFlagAndTheFeature() {
        // The value given to the set query decides canUserPiPMode, while device_can_pip follows
        // only the system feature.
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
        // Without an advertising id, the address comes from ANDROID_ID cut to its first 30
        // characters: the 35-character value loses its last five, "efXYZ".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef0123456789abcdefXYZ");
        assertEquals("0123456789abcdef0123456789abcd", AndroidApi.GetMacAddr());
    }

    @Test
    public void nickNamesAreLettersAndDigitsOfAnyScript() {
        // Letters of any script count, including the combining marks in the Thai name, along with
        // digits. Empty text, null, spaces and punctuation give "0".
        assertEquals("1", AndroidApi.CheckNickNameCorrect("น้ำใจ99"));
        assertEquals("1", AndroidApi.CheckNickNameCorrect("Player1"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect(""));
        assertEquals("0", AndroidApi.CheckNickNameCorrect("a b!"));
        assertEquals("0", AndroidApi.CheckNickNameCorrect(null));
    }

    @Test
    public void installAppOpensThePackageOrAsksForThePermission() throws Exception {
        // Created under the SD resource path; the content URI checked below maps it under the
        // files path of the app's provider.
        File apk = new File(AndroidApi.GetSDResPath() + "game.apk");
        assertTrue(apk.createNewFile());
        ShadowActivity shadow = shadowOf(activity);
        // With installs allowed, InstallApp starts a viewer for the archive MIME type through a
        // content URI rather than a file path.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AndroidApi.InstallApp(apk.getPath());
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.calvanor.lobby.provider/files/game.apk", install.getData().toString());

        // Without that right, it asks for REQUEST_INSTALL_PACKAGES under lobby's install request
        // code.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AndroidApi.InstallApp(apk.getPath());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(lobby.INSTALL_PACKAGES_REQUEST_CODE, request.requestCode);
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, request.requestedPermissions[0]);

        // A missing file shows an error dialog. The dialog is posted to the main looper, hence the
        // idle before it is read.
        AndroidApi.InstallApp(AndroidApi.GetSDResPath() + "missing.apk");
        LobbyApp.idle(Duration.ZERO);
        assertEquals("no file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

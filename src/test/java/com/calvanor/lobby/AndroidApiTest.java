/*
 * Checks AndroidApi's static entry points under Robolectric against a fresh lobby activity from
 * setUp. Each test drives one area and asserts the returned strings, shadow state or started
 * intents: clipboard, screen, device and app facts, the stored location, files, the photo store,
 * opening other apps, opening the browser and the report calls. Static fields that AndroidApi
 * caches are reset by reflection where a test depends on them.
 */
package com.calvanor.lobby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.calvanor.common.AndroidApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The game's calls into AndroidApi: clipboard, screen, device, files, opening other apps. */
@RunWith(RobolectricTestRunner.class)
public class AndroidApiTest {
    private lobby activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // Gives each test a new lobby activity. The shadow returned here is what the tests use to
        // read the intents that AndroidApi starts.
        activity = LobbyApp.start();
        shadow = LobbyApp.withoutStartedActivities(activity);
    }

    @Test
    public void clipboardGivesBackTheCopyOrTheLastReadText() throws Exception {
        // Clears the cached clip text so that a value from an earlier test cannot leak in.
        ReflectionHelpers.setStaticField(AndroidApi.class, "m_strGetClipText", null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("", AndroidApi.GetSysClipBoardText());
        AndroidApi.CopyTextToSysClipBoard("room 42");
        // The copy may land later, so the test polls up to 500 × 20 ms, 10 seconds, until a clip
        // appears.
        for (int i = 0; i < 500 && !clipboard.hasPrimaryClip(); i++) {
            Thread.sleep(20);
        }
        assertEquals("room 42", AndroidApi.GetSysClipBoardText());
        clipboard.clearPrimaryClip();
        // After the clipboard is cleared, the last text read is still returned, because AndroidApi
        // serves the cached value.
        assertEquals("room 42", AndroidApi.GetSysClipBoardText());
    }

    @Test
    public void screenOrientationAndSize() {
        // "0" asks for user landscape and "1" asks for portrait.
        AndroidApi.SetScreenOrientation("0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        AndroidApi.SetScreenOrientation("1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Changing the qualifiers swaps the configuration, and the orientation reads back as "0"
        // for landscape and "1" for portrait.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        assertEquals("0", AndroidApi.GetScreenOrientation());
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        assertEquals("1", AndroidApi.GetScreenOrientation());
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertEquals(String.valueOf(metrics.widthPixels), AndroidApi.GetScreenWidth());
        assertEquals(String.valueOf(metrics.heightPixels), AndroidApi.GetScreenHeight());
        // Only a non-negative number is required, because no keyboard is shown.
        assertTrue(Integer.parseInt(AndroidApi.GetKeybordHeight()) >= 0);
    }

    @Test
    public void deviceAndAppFacts() {
        // The default locale drives both the language, "th_TH", and the country, "TH".
        Locale.setDefault(new Locale("th", "TH"));
        assertEquals("th_TH", AndroidApi.GetSysLanguageName());
        assertEquals("TH", AndroidApi.GetCountryName());
        assertEquals(Build.VERSION.RELEASE, AndroidApi.GetOsVersion());
        ShadowBuild.setModel("Galaxy S24 Ultra 5G Edition");
        ShadowBuild.setBrand("AVeryLongBrandNameIndeed");
        // Names longer than 15 characters are cut to 15: "Galaxy S24 Ultra 5G Edition" becomes
        // "Galaxy S24 Ultr", and the brand becomes "AVeryLongBrandN".
        assertEquals("Galaxy S24 Ultr", AndroidApi.GetDeviceUserName());
        assertEquals("AVeryLongBrandN", AndroidApi.GetDeviceManufacturer());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi network gives "WIFI", and no active network gives "NO NETWORK".
        assertEquals("WIFI", AndroidApi.GetNetStatusName());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NO NETWORK", AndroidApi.GetNetStatusName());

        // A level of 30 on a scale of 60 is 50 percent. The first call's result is ignored, and
        // "50" is expected only after the main looper has run its pending work.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60));
        AndroidApi.GetDevicePower();
        LobbyApp.idle(Duration.ZERO);
        assertEquals("50", AndroidApi.GetDevicePower());

        // With argument "3", a missing light sensor gives "1" and a present one gives "0".
        // Argument "1" gives "-1".
        assertEquals("1", AndroidApi.GetXuNiJiState("3"));
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertEquals("0", AndroidApi.GetXuNiJiState("3"));
        assertEquals("-1", AndroidApi.GetXuNiJiState("1"));

        // These values come from the test app's own manifest: version name 1.0 and version code 1.
        // CanOpenApp gives "1" for an installed package and "0" for an absent one.
        assertEquals("com.calvanor.lobby", AndroidApi.GetSelfPackageName());
        assertEquals("1.0", AndroidApi.GetSelfVersion());
        assertEquals("1", AndroidApi.GetAppVersionCode("com.calvanor.lobby"));
        assertEquals("1", AndroidApi.CanOpenApp("com.calvanor.lobby"));
        assertEquals("0", AndroidApi.CanOpenApp("com.example.none"));
    }

    @Test
    public void storedLocation() {
        // Mode "2" reads LOCATION from the "OCEANWAR" preferences and returns the string "null"
        // when nothing is stored. Mode "1" returns "0".
        assertEquals("null", AndroidApi.SetJWDBase("2"));
        activity.getSharedPreferences("OCEANWAR", 0).edit().putString("LOCATION", "13.75,100.50").commit();
        assertEquals("13.75,100.50", AndroidApi.SetJWDBase("2"));
        assertEquals("0", AndroidApi.SetJWDBase("1"));
    }

    @Test
    public void filesUnderTheWritablePath() throws Exception {
        String path = AndroidApi.GetSDResPath();
        // The writable path is the files directory with a trailing slash. ResetSDResPath restores
        // it after m_strSdPath has been overwritten.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", path);
        AndroidApi.m_strSdPath = "/elsewhere/";
        AndroidApi.ResetSDResPath();
        assertEquals(path, AndroidApi.GetSDResPath());
        assertTrue(new File(AndroidApi.GetImagePhotoPath()).isDirectory());

        File downloads = new File(path, "downloads");
        assertTrue(new File(downloads, "old/deep").mkdirs());
        for (String name : new String[]{"a.apk", "b.patch", "c.txt", "old/deep/d.png"}) {
            assertTrue(new File(downloads, name).createNewFile());
        }
        // Only the .apk and .patch files are removed, and other files stay.
        AndroidApi.DeleteTempApkFile(downloads.getPath());
        assertFalse(new File(downloads, "a.apk").exists());
        assertFalse(new File(downloads, "b.patch").exists());
        assertTrue(new File(downloads, "c.txt").exists());
        // Removes the whole tree, nested folders included, and returns "1". The same call on a
        // missing folder returns "0".
        assertEquals("1", AndroidApi.DeleteLowVerRes(downloads.getPath()));
        assertFalse(downloads.exists());
        assertEquals("0", AndroidApi.DeleteLowVerRes(downloads.getPath()));

        // Converts bytes between charsets, so a Thai letter in UTF-8 comes back in its TIS-620
        // form. An unknown charset name gives null.
        assertArrayEquals("ก".getBytes("TIS-620"), AndroidApi.convertToPointedCode("UTF-8", "TIS-620", "ก".getBytes(StandardCharsets.UTF_8)));
        assertNull(AndroidApi.convertToPointedCode("UTF-8", "NO-SUCH", new byte[]{65}));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesGoToTheSystemsPhotos() throws Exception {
        File image = new File(activity.getFilesDir(), "shot.png");
        // A real PNG is needed because native graphics mode decodes actual bitmaps.
        Files.copy(new File("src/main/res/drawable/lobby32.png").toPath(), image.toPath());
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider() {
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null; // the store refuses the image
            }
        });
        // When the store refuses the insert, the result is "".
        assertEquals("", AndroidApi.SendImageToSysPhoto(image.getPath(), "shot.png"));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // With a working provider, the result is the path of a non-empty saved file, and the first
        // broadcast sent is a media scanner scan.
        File saved = new File(AndroidApi.SendImageToSysPhoto(image.getPath(), "shot.png"));
        assertTrue(saved.length() > 0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /**
     * The password is always "pw". Returns the next started intent, or null if none was started.
     */
    private Intent openApp(String packageName, String activityName, String user, String loginData, String expected) {
        assertEquals(expected, AndroidApi.OpenApp(packageName, activityName, user, "pw", loginData));
        return shadow.getNextStartedActivity();
    }

    private ComponentName install(String packageName, String activityName, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName(packageName, activityName);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        // startActivity resolves implicit intents only against filters with the DEFAULT category,
        // so every filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void openAppHandsTheLoginToAnotherGame() throws Exception {
        // Clears the last user so that the first open counts as a new login.
        ReflectionHelpers.setStaticField(AndroidApi.class, "m_strLastUserName", "");
        ComponentName game = install("com.example.game", "com.example.game.Main", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // The test expects this login data to set the last game id to 10 and the last user id to
        // 11.
        String game10user11 = "0A000000FFFFFFFF0B000000";

        // The first open targets the named component with ACTION_SEND and text/plain, passes the
        // login in the extras, and clears the target's task.
        Intent first = openApp("com.example.game", "com.example.game.Main", "user1", game10user11, "1");
        assertEquals(game, first.getComponent());
        assertEquals(Intent.ACTION_SEND, first.getAction());
        assertEquals("user1", first.getStringExtra("userName"));
        assertEquals("pw", first.getStringExtra("password"));
        assertEquals(game10user11, first.getStringExtra("dateUser"));
        assertEquals("text/plain", first.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, first.getFlags());
        assertEquals(10, (int) ReflectionHelpers.getStaticField(AndroidApi.class, "g_iLastOpenGameID"));
        assertEquals(11, (int) ReflectionHelpers.getStaticField(AndroidApi.class, "g_iLastUserID"));

        // Reopening with the same login data starts with NEW_TASK only. Changing the login data's
        // leading part brings CLEAR_TASK back.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, openApp("com.example.game", "com.example.game.Main", "user1", game10user11, "1").getFlags());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                openApp("com.example.game", "com.example.game.Main", "user1", "0C000000FFFFFFFF0B000000", "1").getFlags());

        ComponentName lobbyOfGame = install("com.example.game", "com.calvanor.lobby.lobby", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // A missing activity falls back to the lobby class inside the target package, even with
        // short login data. A package that is not installed gives "0" and starts nothing.
        assertEquals(lobbyOfGame, openApp("com.example.game", "com.example.game.Gone", "user1", "0A00000", "1").getComponent());
        assertNull(openApp("com.example.none", "com.example.none.Main", "user1", "", "0"));

        IntentFilter hammerLogin = new IntentFilter(Intent.ACTION_SEND);
        hammerLogin.addDataScheme("hammer");
        ComponentName hammer = install("air.com.dummy.crazyhammer", "air.com.dummy.crazyhammer.Main", hammerLogin);
        // For this package, the login data goes in as the intent's data URI and no dateUser extra
        // is set.
        Intent uri = openApp(hammer.getPackageName(), hammer.getClassName(), "user1", "hammer://login?id=1", "1");
        assertEquals("hammer://login?id=1", uri.getDataString());
        assertNull(uri.getStringExtra("dateUser"));
    }

    @Test
    public void openBrowserSendsTheStorePageToTheStore() {
        AndroidApi.OpenBrowser("https://play.google.com/store/apps/details?id=com.calvanor.lobby");
        Intent store = shadow.getNextStartedActivity();
        // A store link is sent to the store's package with ACTION_VIEW. Any other URL goes to the
        // browser component, with the URL as data.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        AndroidApi.OpenBrowser("https://example.com/news");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        assertEquals("https://example.com/news", browser.getDataString());
    }

    @Test
    public void reportsAndRestart() {
        AndroidApi.ReportEventRegister("u", "s", "i");
        AndroidApi.ReportEventLogin("u", "s");
        AndroidApi.ReportEventLogout("u", "s");
        AndroidApi.ReportEventOrder("u", "s", "100", "gem", "o1");
        AndroidApi.ReportIntoGame("u", "s", "7");
        AndroidApi.ReportEndGame("u", "s", "7", "360");
        AndroidApi.ReportIntoActivity("u", "s", "7");
        AndroidApi.ReportShare("u", "s", "x");
        AndroidApi.ReportCustomEvent("u", "s", "k", "v");
        // The report calls need only finish without throwing, and the activation and restart calls
        // return "1".
        assertEquals("1", AndroidApi.ReportDeviceActivate());
        assertEquals("1", AndroidApi.RestartApplication());
        // Prices and durations must be integer strings: "1.5" and "long" throw
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> AndroidApi.ReportEventOrder("u", "s", "1.5", "gem", "o1"));
        assertThrows(NumberFormatException.class, () -> AndroidApi.ReportEndGame("u", "s", "7", "long"));
    }
}

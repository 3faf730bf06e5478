/*
 * Collects facts about the device, the OS build, the hardware and this app, and returns each one
 * as a plain value for the caller to report. Most getters read Build, Settings, system services or
 * /proc once per call and keep no state. The advertising id and the install referrer are the
 * exceptions: the first call to each starts a background fetch and returns "", and later calls
 * return the cached result once the fetch has stored it. Files under /proc are read through the
 * private readLine helper, which falls back to "" on any failure.
 */
package com.calvanor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The device's facts for AndroidThirdApi.sdkThirdGetCommInfo("device_info", …). The advertising
 * id and the install referrer arrive in the background; until then they read "".
 */
public class DeviceInfoUtils {
	/**
	 * The fixed value that getMyApiVersion returns.
	 */
	private static final String MY_API_VERSION = "1";
	/**
	 * Volatile because the fetch thread writes it and callers on other threads read it. It stays
	 * "" if the fetch fails or the id is null.
	 */
	private static volatile String m_strGAID = "";
	/**
	 * Guarded by the synchronized getGAID, so at most one fetch thread is ever started. There is
	 * no retry after a failure.
	 */
	private static boolean m_bGAIDRequested = false;
	/**
	 * Volatile because the referrer listener writes it from its own callback.
	 */
	private static volatile String m_strInstallReferrer = "";
	/**
	 * Non-null after the first call and never reset, so the connection is attempted only once per
	 * process.
	 */
	private static InstallReferrerClient m_referrerClient = null;

	// AdvertisingIdClient must not run on the main thread, so the id is fetched on a thread of its own.
	public static synchronized String getGAID(final Context context) {
		// The first call returns "" because the thread has only just started, so a caller must ask
		// again later to see the id.
		if (!m_bGAIDRequested) {
			m_bGAIDRequested = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
						// A null info or a null id leaves the cached value at "".
						if (info != null && info.getId() != null) {
							m_strGAID = info.getId();
						}
					} catch (Exception e) {
						System.out.println("getGAID Exception: " + e);
					}
				}
			}).start();
		}
		return m_strGAID;
	}

	/**
	 * Follows the same pattern as getGAID: the first call starts the connection, and the value
	 * appears only after onInstallReferrerSetupFinished has run.
	 */
	public static synchronized String GetInstallReferrer(Context context) {
		if (m_referrerClient == null) {
			m_referrerClient = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
			m_referrerClient.startConnection(new InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					try {
						// Any response other than OK leaves the referrer at "", but the connection
						// is still closed.
						if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
							m_strInstallReferrer = m_referrerClient.getInstallReferrer().getInstallReferrer();
						}
						// If getInstallReferrer throws, this line is skipped and the connection
						// stays open.
						m_referrerClient.endConnection();
					} catch (Exception e) {
						System.out.println("GetInstallReferrer Exception: " + e);
					}
				}

				// A disconnect is ignored and no reconnect is tried.
				@Override
				public void onInstallReferrerServiceDisconnected() {
				}
			});
		}
		return m_strInstallReferrer;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getDeviceSDK() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// 1 when an su binary is found on the usual paths
	public static int getDeviceRootFlag() {
		// Only checks whether each file exists and never runs it. The first hit returns 1.
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return 1;
			}
		}
		return 0;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getDeviceDevice() {
		return Build.DEVICE;
	}

	public static String getUserCustomDeviceName(Context context) {
		// A null result, when the name is unset, becomes "".
		String strName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
		return strName == null ? "" : strName;
	}

	public static String getDeviceProduct() {
		return Build.PRODUCT;
	}

	public static String getDeviceCPUABI() {
		// The first entry is the most preferred ABI. An empty array gives "".
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	}

	public static String getDeviceFubgerprint() {
		return Build.FINGERPRINT;
	}

	public static String getCacheDir(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	public static int getSensorNum(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// TYPE_ALL counts every sensor the manager lists.
		return sensorManager.getSensorList(Sensor.TYPE_ALL).size();
	}

	public static int getSensorStepFlag(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null ? 1 : 0;
	}

	public static int getADBFlag(Context context) {
		// Defaults to 0 when the setting is absent, so the result is 1 only when the setting holds
		// 1.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
	}

	// percent
	public static int getBatteryLevel(Context context) {
		BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}

	// mAh, from the system's power profile; 0 when it can't be read
	public static double getBatteryCapacity(Context context) {
		try {
			Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
					.getConstructor(Context.class).newInstance(context);
			// Reaches a hidden internal class by reflection. Any failure, including a blocked
			// hidden API, falls to the catch and returns 0.
			return (Double) powerProfile.getClass().getMethod("getBatteryCapacity").invoke(powerProfile);
		} catch (Throwable e) {
			System.out.println("getBatteryCapacity Exception: " + e);
			return 0;
		}
	}

	// bytes of RAM, from /proc/meminfo
	public static long getTotalMemory() {
		String strLine = readLine("/proc/meminfo", "MemTotal");
		// Every non-digit is stripped and the kB value is scaled to bytes; for example, "MemTotal:
		// 3891200 kB" gives 3891200 × 1024 = 3984588800. A missing line gives 0.
		return strLine.isEmpty() ? 0 : Long.parseLong(strLine.replaceAll("\\D", "")) * 1024;
	}

	// bytes of the data partition
	public static long getTotalInternalMemory() {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		// Total capacity, not free space; for example, 1000000 blocks × 4096 bytes = 4096000000.
		return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
	}

	public static String getCPUModel() {
		String strLine = readLine("/proc/cpuinfo", "Hardware");
		if (strLine.isEmpty()) {
			// The "model name" line is tried only when no "Hardware" line is found.
			strLine = readLine("/proc/cpuinfo", "model name");
		}
		// Keeps the text after the first colon, trimmed, so "model name : X" gives "X". A line
		// without a colon has indexOf -1 and is returned whole. When both lookups fail,
		// Build.HARDWARE is used.
		return strLine.isEmpty() ? Build.HARDWARE : strLine.substring(strLine.indexOf(':') + 1).trim();
	}

	public static long getBuildTime() {
		return Build.TIME;
	}

	public static String getSystemProperty(String strKey) {
		try {
			// Calls the hidden SystemProperties.get(key, default) with a default of "". A
			// reflection failure also returns "".
			return (String) Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class, String.class).invoke(null, strKey, "");
		} catch (Exception e) {
			return "";
		}
	}

	// SHA-1 of the signing certificate, in hex
	public static String getSignature(Context context) {
		try {
			@SuppressWarnings("deprecation")
			Signature[] signatures = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			StringBuilder strHex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray())) {
				// Two uppercase hex digits per byte, so a 20-byte SHA-1 gives 40 characters.
				strHex.append(String.format("%02X", b));
			}
			return strHex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMyApiVersion() {
		return MY_API_VERSION;
	}

	// An id for this install, made once and kept in the app's preferences
	public static synchronized String getClientID(Context context) {
		// The method is synchronized so that two concurrent first calls in one process cannot each
		// create a different UUID.
		SharedPreferences shared = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
		String strClientID = shared.getString("client_id", null);
		if (strClientID == null) {
			strClientID = UUID.randomUUID().toString();
			// apply() writes to disk asynchronously, but the in-memory preferences already hold
			// the id for the next getString.
			shared.edit().putString("client_id", strClientID).apply();
		}
		return strClientID;
	}

	public static String GetPackageInfo(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			JSONObject json = new JSONObject();
			json.put("package_name", packageInfo.packageName);
			json.put("version_name", packageInfo.versionName);
			// Uses the int versionCode field.
			json.put("version_code", packageInfo.versionCode);
			json.put("first_install_time", packageInfo.firstInstallTime);
			json.put("last_update_time", packageInfo.lastUpdateTime);
			return json.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// The first line of the file that starts with strKey, or ""
	private static String readLine(String strPath, String strKey) {
		// try-with-resources closes the reader on every path. Failing to open or read the file
		// logs the error and falls through to "".
		try (BufferedReader reader = new BufferedReader(new FileReader(strPath))) {
			String strLine;
			while ((strLine = reader.readLine()) != null) {
				// A prefix match, so the first line that begins with the key wins.
				if (strLine.startsWith(strKey)) {
					return strLine;
				}
			}
		} catch (Exception e) {
			System.out.println("readLine Exception: " + e);
		}
		return "";
	}
}

package com.calvanor.common;

import android.os.Build;

/**
 * Tells an emulator from a device by its build properties, its hardware, and the missing light
 * sensor that AndroidApi.GetXuNiJiState checks.
 */
public class EmulatorDetectHelper {
	private static final EmulatorDetectHelper instance = new EmulatorDetectHelper();

	public static EmulatorDetectHelper getInstance() {
		return instance;
	}

	// 1 for an emulator, 0 for a device
	public int detectEmulator() {
		boolean bEmulator = Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu")
				|| Build.HARDWARE.contains("vbox")
				|| Build.PRODUCT.startsWith("sdk")
				|| "1".equals(DeviceInfoUtils.getSystemProperty("ro.kernel.qemu"))
				|| AndroidApi.GetXuNiJiState("3").equals("1");
		return bEmulator ? 1 : 0;
	}
}

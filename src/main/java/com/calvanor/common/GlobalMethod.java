package com.calvanor.common;

import java.security.MessageDigest;

public class GlobalMethod {

	public static String md5(String strText) {
		try {
			StringBuilder strHex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(strText.getBytes("UTF-8"))) {
				strHex.append(String.format("%02x", b));
			}
			return strHex.toString();
		} catch (Exception ex) {
			System.out.println("md5 Exception: " + ex.getMessage());
			return "";
		}
	}

	/**
	 * A nickname is letters of any script, with their combining marks (Thai vowels and tone
	 * marks), and digits; nothing else, and at least one character.
	 */
	public static boolean CheckNickNameCorrect(String strNickName) {
		return strNickName != null && strNickName.matches("[\\p{L}\\p{M}\\p{Nd}]+");
	}

	// Runs the command and waits for it to end.
	public static void exec(String[] cmd) {
		try {
			Runtime.getRuntime().exec(cmd).waitFor();
		} catch (Exception ex) {
			System.out.println("exec Exception: " + ex.getMessage());
		}
	}
}

package br.com.fenmedor.grandchef.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Identity of this device as the server registers it, and the check of the server's validation
 * of it.
 */
public class Device {

	/**
	 * A stable id of the device (ANDROID_ID), or "" where the system has none.
	 */
	public static String getSerial(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getName(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The server validates a device by sending the SHA-256 digest of its serial, in hex; any other
	 * value, an empty one included, leaves the device invalid.
	 */
	public static boolean validate(String validacao, Context context) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(getSerial(context).getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equalsIgnoreCase(validacao);
		} catch (Exception e) {
			return false;
		}
	}
}

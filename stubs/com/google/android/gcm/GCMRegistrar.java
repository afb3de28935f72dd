/*
 * Stand-in for the push-service client library (com.google.android.gcm), which no registry serves.
 * The push service itself is not rebuilt: register() plays its part by giving out a new
 * registration id and delivering it to the app the way the service does.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The push service is always present here.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Returns the kept registration id, or "" until the device is registered.
	 */
	public static String getRegistrationId(Context context) {
		// The library also returns "" once the app version differs from the one stored with the
		// id; this stub checks no version.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Hands out a new registration id for this app and sender, delivered to the app's receiver.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent(GCMBroadcastReceiver.ACTION_REGISTRATION);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID,
				senderId + ":" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(PROPERTY_REG_ID, regId).commit();
	}
}

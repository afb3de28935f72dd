/*
 * Handles GCM callbacks for this app. A push message is turned into a DownloadService start that
 * carries the link, file name, LAN flag and transfer mode. A registration error is sent back to
 * RegisterActivity as a broadcast, and a successful registration is passed on to SendRegistration
 * together with the device's Android ID and model name.
 */
package ch.ralnetia.filepush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String TAG = "GCMIntentService";
	
	public GCMIntentService(){
		// The sender ID is handed to the base service, which uses it for registration.
		super(RegisterActivity.SENDER_ID);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {			
		Log.w(TAG, "Received message");	
		
		String link = intent.getStringExtra("link");
		String fileName = intent.getStringExtra("filename");
		String lan = intent.getStringExtra("lanmode");
		String transferMode = intent.getStringExtra("transfermode");
		// A message without transfermode falls back to MODE_DEPR; when present it must be a
		// decimal integer string such as "2", since parseInt throws on anything else.
		int mode = DownloadService.MODE_DEPR;
		if (transferMode != null) {
			mode = Integer.parseInt(transferMode);
		}
		
		Intent downloadIntent = new Intent(context, DownloadService.class);
		downloadIntent.putExtra("link", link);		
        downloadIntent.putExtra("filename", fileName);
        downloadIntent.putExtra("lanmode", lan);
        // The mode is passed on as an int, while lanmode stays a string.
        downloadIntent.putExtra("transfermode", mode);
        context.startService(downloadIntent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "Error: " + errorId);
		/*
		 * Informs the RegisterActivity about the result
		 */
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// RegisterResult false marks a failure, and RegisterResponse carries the GCM error id.
		bundle.putBoolean("RegisterResult", false);
		bundle.putString("RegisterResponse", errorId);		
		intent.setAction(RegisterActivity.REGISTER_ACTION);
		intent.putExtras(bundle);
		// Sent as a normal system broadcast rather than through LocalBroadcastManager.
		context.sendBroadcast(intent);
		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.e(TAG, "Error: " + errorId);
		// Returning false tells the GCM base service not to retry.
		return false;
		
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// to uniquely identify devices
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String deviceName = Build.MODEL;
		// The registration id is sent together with the Android ID, which identifies the device,
		// and its model name.
		new SendRegistration(context, androidId, regId, deviceName).execute();	
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.e(TAG, "Unregistered GCM: "+regId);
	}
}

/*
 * Sends one device registration off the main thread and reports the outcome by broadcast.
 * doInBackground reads the stored account name from the "settings" preferences, form-encodes it
 * with the three constructor values, POSTs them to the server's /register path and returns the
 * trimmed response body, or the exception's text on any failure. onPostExecute then runs on the
 * main thread and broadcasts REGISTER_ACTION with that string and a flag that is true only for an
 * exact SUCCESS.
 */
package ch.ralnetia.filepush;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends account, device id, registration id and device name to the push server and tells the
 * waiting screen the answer with a REGISTER_ACTION broadcast.
 */
public class SendRegistration extends AsyncTask<Void, Void, String> {
	public static final String TAG = "SendRegistration";
	/**
	 * The push server; the system property filepush.server points it elsewhere.
	 */
	public static final String SERVER = "https://push.app.example";
	/**
	 * Used as both the connect and the read timeout in milliseconds, so a silent server ends the
	 * task after about ten seconds per phase.
	 */
	private static final int TIMEOUT_MILL = 10000;

	Context context;
	String deviceId;
	String regId;
	String deviceName;

	public SendRegistration(Context context, String deviceId, String regId,
			String deviceName) {
		this.context = context;
		this.deviceId = deviceId;
		this.regId = regId;
		this.deviceName = deviceName;
	}

	@Override
	protected String doInBackground(Void... params) {
		// A missing account name gives null, which encode turns into an empty value, so the
		// request is still sent.
		String accountName = context.getSharedPreferences("settings", 0)
				.getString("accountName", null);
		try {
			// Each value is URL-encoded as UTF-8, so a device name such as "My Phone" goes out as
			// devicename=My+Phone, and an & or = inside a value can't split the form fields.
			String body = "account=" + encode(accountName) + "&deviceid="
					+ encode(deviceId) + "&regid=" + encode(regId)
					+ "&devicename=" + encode(deviceName);
			// The property is read on every run, so setting filepush.server before the task
			// executes redirects the request.
			HttpURLConnection connection = (HttpURLConnection) new URL(
					System.getProperty("filepush.server", SERVER) + "/register").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILL);
			connection.setReadTimeout(TIMEOUT_MILL);
			// With HttpURLConnection, sending a body turns the default GET into a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream output = connection.getOutputStream();
			output.write(body.getBytes("UTF-8"));
			output.close();

			// An HTTP error status makes getInputStream throw, so it ends in the catch below and
			// never as a server answer.
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// The whole body is collected before decoding, so a UTF-8 character split across two
			// reads is decoded intact.
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				answer.write(data, 0, count);
			}
			input.close();
			connection.disconnect();
			// Trimming lets a body of "SUCCESS" followed by a newline still match in
			// onPostExecute.
			return answer.toString("UTF-8").trim();
		} catch (Exception e) {
			Log.e(TAG, "Registration not sent", e);
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String response) {
		Intent intent = new Intent();
		intent.setAction(RegisterActivity.REGISTER_ACTION);
		intent.putExtra("RegisterResponse", response);
		// The comparison is exact and case-sensitive, so any other body, including an empty one or
		// an exception text, reports false.
		intent.putExtra("RegisterResult", "SUCCESS".equals(response));
		context.sendBroadcast(intent);
	}

	private static String encode(String value) throws Exception {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}

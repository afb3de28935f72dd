/*
 * Lists the device's Google accounts in a single-choice list and registers the chosen one. The
 * Register button stores the account name in the "settings" preferences, then starts GCM
 * registration or resends an existing id through SendRegistration. The result arrives as a
 * REGISTER_ACTION broadcast, which is received only while the activity is resumed. Success stores
 * registeredgcm as true and opens RegisterSuccessActivity, while failure stores false and shows a
 * retry dialog that restarts this activity.
 */
package ch.ralnetia.filepush;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class RegisterActivity extends Activity {
	public static final String TAG = "RegisterActivity";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String REGISTER_ACTION = "ch.ralnetia.filepush.broadcast.REGISTERACTION";

	ProgressBar progressBar;
	/**
	 * Starts at 0 so onCreate pre-checks the first account; the Register click overwrites it with
	 * the list's checked position.
	 */
	private int mAccountSelectedPosition = 0;

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String response = intent.getStringExtra("RegisterResponse");
			Boolean result = intent.getBooleanExtra("RegisterResult", true);

			Boolean registerSuccess = false;
			SharedPreferences settings = context.getSharedPreferences("settings",
					0);
			SharedPreferences.Editor editor = settings.edit();
			// registerSuccess is true only for the exact response "SUCCESS"; null or any other
			// text takes the failure path.
			if (response == null) {
				registerSuccess = false;
			} else if (response.equals("SUCCESS")) {
				registerSuccess = true;
			} else if (result == true) {
				registerSuccess = false;
			}

			if (registerSuccess) {
				editor.putBoolean("registeredgcm", true);
				editor.commit();
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				Intent filepushIntent = new Intent();
				filepushIntent.setClass(getApplicationContext(),
						RegisterSuccessActivity.class);
				// finish() after the start removes this screen, so Back from the success screen
				// does not return to registration.
				filepushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(filepushIntent);
				finish();
			} else {
				Log.i(TAG, getString(R.string.txt_register_error) + ": "
						+ response);
				editor.putBoolean("registeredgcm", false);
				editor.commit();

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						context);
				alertDialog
						.setTitle(getString(R.string.txt_register_error));
				alertDialog.setMessage(response);
				alertDialog.setNeutralButton(getString(R.string.btn_retry),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								reload();
							}
						});
				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		progressBar = (ProgressBar) findViewById(R.id.register_progress);

		Button btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView lsv = (ListView) findViewById(R.id.lsv_account_selection);
				// getChildAt counts only visible rows, so the first visible position is
				// subtracted; e.g. checked item 5 with item 3 at the top gives child 2. A checked
				// row scrolled out of view, or no checked row (-1), gives null and takes the else
				// branch.
				mAccountSelectedPosition = lsv.getCheckedItemPosition();
				TextView accountTextView = (TextView) lsv
						.getChildAt(mAccountSelectedPosition - lsv.getFirstVisiblePosition());
				if (accountTextView != null
						&& accountTextView.getText() != null) {
					TextView txt_welcome = (TextView) findViewById(R.id.txt_welcome);
					TextView txt_acc_select = (TextView) findViewById(R.id.txt_account_selection);
					txt_welcome.setText(getString(R.string.txt_register_progress));
					progressBar.setVisibility(ProgressBar.VISIBLE);
					Button button = (Button) findViewById(R.id.btn_register);
					button.setEnabled(false);
					registerGCM((String) accountTextView.getText());
					lsv.setVisibility(ListView.INVISIBLE);
					txt_acc_select.setVisibility(TextView.INVISIBLE);
				} else {
					TextView txt_acc_select = (TextView) findViewById(R.id.txt_account_selection);
					txt_acc_select
							.setText(getString(R.string.txt_nogoogleaccount));
					Button button = (Button) findViewById(R.id.btn_register);
					button.setEnabled(false);
				}

			}
		});
		String[] accounts = getGoogleAccounts();

		// With no accounts the adapter is empty, so setItemChecked below marks nothing and the
		// button stays disabled.
		if (accounts.length == 0) {
			TextView txt_acc_select = (TextView) findViewById(R.id.txt_account_selection);
			txt_acc_select.setText(getString(R.string.txt_nogoogleaccount));
			Button button = (Button) findViewById(R.id.btn_register);
			button.setEnabled(false);
		}

		ListView lsv = (ListView) findViewById(R.id.lsv_account_selection);
		lsv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, accounts));
		lsv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lsv.setItemChecked(mAccountSelectedPosition, true);
		lsv.setHeaderDividersEnabled(true);
		lsv.setFooterDividersEnabled(true);
	}

	private void registerGCM(String accountName) {
		// The account name is committed before registration starts, so it is already stored when
		// the result comes back.
		SharedPreferences settings = getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("accountName", accountName);
		editor.commit();

		GCMRegistrar.checkDevice(this);

		// Handle the registration to the device on GCM server.
		String regid = GCMRegistrar.getRegistrationId(this);
		// An empty registration id means none is stored yet, so a new GCM registration is started;
		// otherwise the existing id is sent again.
		if (regid.equals("")) {
			GCMRegistrar.register(this, SENDER_ID);
		} else {
			Log.v(TAG, "Already registered");
			String deviceid = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			String devicename = Build.MODEL;
			SendRegistration registration = new SendRegistration(this, deviceid,
					regid, devicename);
			registration.execute();
		}
	}

	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(REGISTER_ACTION);
		registerReceiver(resultReceiver, intentFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(resultReceiver);
		super.onPause();
	}

	/**
	 * Keeps only accounts of type "com.google"; the result may be empty but is never null.
	 */
	private String[] getGoogleAccounts() {
		// Load list of Google Accounts on device
		ArrayList<String> accountNames = new ArrayList<String>();
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (account.type.equals("com.google")) {
				accountNames.add(account.name);
			}
		}
		String[] names = new String[accountNames.size()];
		accountNames.toArray(names);
		return names;
	}

	/**
	 * Restarts the activity with its original intent; the zero transitions and
	 * FLAG_ACTIVITY_NO_ANIMATION make the restart look like an in-place refresh.
	 */
	public void reload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		overridePendingTransition(0, 0);
		startActivity(intent);
	}

}

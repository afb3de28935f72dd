/*
 * Shows the settings screen and gives each of the five folder preferences a default path under the
 * parent of the app's external files directory, storing it only when no value is saved yet.
 * Clicking a folder preference opens FolderPickerDialog with that preference's current summary and
 * key. The chosen folder comes back as a local REFRESH_ACTION broadcast, which resultReceiver
 * saves before it redisplays all five paths. The register preference shows a progress dialog and
 * starts or resends the GCM registration. The REGISTER_ACTION result then closes that dialog and
 * shows a toast, and both receivers are live only between onResume and onPause.
 */
package ch.ralnetia.filepush;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

public class Preferences extends SherlockPreferenceActivity {
	public static final String TAG = "Preferences";
	/**
	 * Compared with the intent action in resultReceiver; it is registered only with
	 * LocalBroadcastManager, so only senders in this process reach the folder branch.
	 */
	public static String REFRESH_ACTION = "ch.ralnetia.filepush.broadcast.REFRESHPREFERENCE";

	/**
	 * Set only by register() when the register preference is clicked; the REGISTER_ACTION branch
	 * of resultReceiver dismisses it.
	 */
	ProgressDialog pd;
	Preference defaultPathPref;
	Preference musicPathPref;
	Preference picturesPathPref;
	Preference videosPathPref;
	Preference documentsPathPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		final Context preferences = this;

		defaultPathPref = findPreference("pref_default_path");
		musicPathPref = findPreference("pref_filter_music");
		picturesPathPref = findPreference("pref_filter_pictures");
		videosPathPref = findPreference("pref_filter_videos");
		documentsPathPref = findPreference("pref_filter_documents");

		final Preference registerPref = findPreference("pref_register");

		// The parent of the app-specific files directory is used as the base, e.g.
		// /storage/x/Android/data/pkg/files gives /storage/x/Android/data/pkg/ as the default path
		// and /storage/x/Android/data/pkg/music/ for music; the call returns null when shared
		// storage is unavailable.
		File externalFilesDir = this.getExternalFilesDir(null);
		if (externalFilesDir != null) {
			String externalDir = externalFilesDir.getParentFile()
					.getAbsolutePath();
			setPath(preferences, defaultPathPref, externalDir + "/");
			setPath(preferences, musicPathPref, externalDir	+ "/music/");
			setPath(preferences, picturesPathPref, externalDir + "/pictures/");
			setPath(preferences, videosPathPref, externalDir + "/videos/");
			setPath(preferences, documentsPathPref, externalDir + "/documents/");
		} else {
			// Without external storage there is no default folder: only stored paths are shown
			for (Preference pref : new Preference[] { defaultPathPref, musicPathPref,
					picturesPathPref, videosPathPref, documentsPathPref })
				setPath(preferences, pref, null);
		}

		// Null when the preference XML has no "pref_register" entry, so the listener is attached
		// only if it exists.
		if (registerPref != null) {
			registerPref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(
								Preference preference) {
							// The progress dialog is shown before registration starts, so pd
							// exists when the REGISTER_ACTION result arrives.
							register(preferences);
							GCMRegistrar.checkDevice(preferences);
							String regid = GCMRegistrar
									.getRegistrationId(preferences);
							// An empty registration id means none is stored, so a new GCM
							// registration is started; otherwise the existing id is sent again
							// with the device's ANDROID_ID and Build.MODEL through
							// SendRegistration.
							if (regid.equals("")) {
								GCMRegistrar.register(preferences,
										RegisterActivity.SENDER_ID);
							} else {
								Log.v("Preferences", "Already registered");
								String deviceid = Settings.Secure
										.getString(
												preferences.getContentResolver(),
												Settings.Secure.ANDROID_ID);
								String devicename = Build.MODEL;
								SendRegistration registration = new SendRegistration(
										preferences, deviceid, regid,
										devicename);
								registration.execute();

							}

							return true;
						}
					});
		}

		// The five folder listeners differ only in their preference: the summary (the path
		// currently shown) is the start folder, and the key travels with the dialog so the
		// returned broadcast names the setting to overwrite.
		defaultPathPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(
							Preference preference) {
						FolderPickerDialog dialog = new FolderPickerDialog(
								Preferences.this,
                                (String) defaultPathPref.getSummary(),
                                defaultPathPref.getKey());
						dialog.show();
						return true;
					}
				});

		musicPathPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(
							Preference preference) {
						FolderPickerDialog dialog = new FolderPickerDialog(
								Preferences.this,
                                (String) musicPathPref.getSummary(),
                                musicPathPref.getKey());
						dialog.show();
						return true;
					}
				});

		picturesPathPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(
							Preference preference) {
						FolderPickerDialog dialog = new FolderPickerDialog(
								Preferences.this,
                                (String) picturesPathPref.getSummary(),
                                picturesPathPref.getKey());
						dialog.show();
						return true;
					}
				});

		videosPathPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(
							Preference preference) {
						FolderPickerDialog dialog = new FolderPickerDialog(
								Preferences.this,
								(String) videosPathPref.getSummary(),
                                videosPathPref.getKey());
						dialog.show();
						return true;
					}
				});

		documentsPathPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(
							Preference preference) {
						FolderPickerDialog dialog = new FolderPickerDialog(
								Preferences.this,
								(String) documentsPathPref.getSummary(),
                                documentsPathPref.getKey());
						dialog.show();
						return true;
					}
				});
	}

	private void register(Context preferences) {
		pd = ProgressDialog.show(preferences, "",
				this.getString(R.string.txt_register_progress));
	}

	/**
	 * Handles two actions on one receiver: REFRESH_ACTION from the local broadcast manager and
	 * REGISTER_ACTION from the global registration in onResume.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (REFRESH_ACTION.equals(intent.getAction())) {
				String pathStr = intent.getStringExtra("filepath");
				String key = intent.getStringExtra("prefkey");

				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				// commit() writes synchronously, so the getString calls below already see the new
				// folder; since each stored value is then non-null, setPath takes its else branch
				// and only refreshes the summary.
				editor.putString(key, pathStr);
				editor.commit();

				setPath(
						context,
						defaultPathPref,
						settings.getString(
								"pref_default_path",
								null));
				setPath(
						context,
						musicPathPref,
						settings.getString(
								"pref_filter_music", null));
				setPath(
						context,
						picturesPathPref,
						settings.getString(
                                "pref_filter_pictures", null));
				setPath(
						context,
						videosPathPref,
						settings.getString(
                                "pref_filter_videos", null));
				setPath(
						context,
						documentsPathPref,
						settings.getString(
                                "pref_filter_documents", null));
			}

			if (RegisterActivity.REGISTER_ACTION.equals(intent.getAction())) {
				String response = intent.getStringExtra("RegisterResponse");
				Boolean result = intent.getBooleanExtra("RegisterResult", true);

				// registerSuccess becomes true only when the response is exactly "SUCCESS"; a null
				// or any other response leaves it false.
				Boolean registerSuccess = false;
				if (response == null) {
					registerSuccess = false;
				} else if (response.equals("SUCCESS")) {
					registerSuccess = true;
				} else if (result == true) {
					registerSuccess = false;
				}

				if (registerSuccess) {
					pd.dismiss();
					Toast.makeText(context,
							getString(R.string.txt_register_success),
							Toast.LENGTH_SHORT).show();
				} else {
					// The failure message appends the raw response, so a missing response appears
					// as "null" in the log and the long toast.
					Log.i("RegisterActivity",
							getString(R.string.txt_register_error) + ": "
									+ response);
					Toast.makeText(
							context,
							context.getString(R.string.txt_register_error)
									+ ": " + response, Toast.LENGTH_LONG)
							.show();
					pd.dismiss();
				}
			}

		}
	};

	@Override
	protected void onResume() {
		// Registration happens in onResume and is undone in onPause, so broadcasts sent while the
		// screen is not in the foreground are not received here.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RegisterActivity.REGISTER_ACTION);
		registerReceiver(resultReceiver, intentFilter);
		// The chosen folder comes from FolderPickerDialog alone, never from another app
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
				new IntentFilter(Preferences.REFRESH_ACTION));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(resultReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		super.onPause();
	}

	/**
	 * Creates the directory for a non-null path, then saves pathStr only if nothing is stored
	 * under the preference key. Otherwise the stored value wins and is shown, e.g. a user-picked
	 * music folder stays after restarts even though the default music folder is still created.
	 * With a null pathStr and nothing stored, null is saved and the summary is cleared.
	 */
	private void setPath(Context context, Preference pref, String pathStr) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (pathStr != null) {
			File file = new File(pathStr);
			file.mkdirs();
		}

		if (settings.getString(pref.getKey(), null) == null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(pref.getKey(), pathStr);
			editor.commit();
			pref.setSummary(pathStr);
		} else {
			String path = settings.getString(pref.getKey(), pathStr);
			pref.setSummary(path);
		}
	}
}

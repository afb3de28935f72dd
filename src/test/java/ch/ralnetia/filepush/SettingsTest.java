/*
 * Exercises the Preferences screen's folder picker, its REFRESH_ACTION receiver, the default
 * download folder and registering again. A folder picked for a category is saved in the default
 * shared preferences under that category's key and shown as the preference summary. That key is
 * read when a download is stored, so the tests finish by pushing a file and checking the folder in
 * its row.
 */
package ch.ralnetia.filepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
public class SettingsTest extends AppTestBase {

	@SuppressWarnings("deprecation")
	@Test
	public void pickedFolderBecomesWhereThatTypeLands() throws Exception {
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference music = preferences.findPreference("pref_filter_music");
		String musicDir = downloadDir().getAbsolutePath() + "/music/";
		// Before any choice, the music preference points at the music subfolder of the download
		// folder.
		assertEquals(musicDir, music.getSummary());
		new File(musicDir, "Albums").mkdirs();

		// Another app's broadcast sets no preference.
		String elsewhere = temp.getRoot() + "/elsewhere/";
		app.sendBroadcast(new Intent(Preferences.REFRESH_ACTION).putExtra("prefkey", "pref_filter_music")
				.putExtra("filepath", elsewhere));
		idle();
		// The summary keeps the music folder, and the folder named in the broadcast is never
		// created.
		assertEquals(musicDir, music.getSummary());
		assertFalse(new File(elsewhere).exists());

		// Clicking opens the picker on the current folder, listing its subfolders; Albums was made
		// above so it can be found.
		music.getOnPreferenceClickListener().onPreferenceClick(music);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView title = (TextView) dialog.findViewById(R.id.title);
		assertEquals(musicDir, title.getText().toString());
		ListView folders = (ListView) shadowOf(dialog).getView();
		int albums = ((ArrayAdapter<String>) folders.getAdapter()).getPosition("Albums");
		folders.performItemClick(null, albums, albums);
		// Picking Albums moves into it, and OK saves it with a trailing slash, both as summary and
		// as preference.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		String albumsDir = musicDir + "Albums/";
		assertEquals(albumsDir, music.getSummary());
		assertEquals(albumsDir, PreferenceManager.getDefaultSharedPreferences(app).getString("pref_filter_music", null));

		serve("track.ogg", 300);
		push(address, "track.ogg", null, "200");
		waitForProgress("track.ogg", 100);
		// track.ogg counts as music, so it must land whole, all 300 bytes, in the picked folder.
		assertEquals(albumsDir, row("track.ogg").getFilePath());
		assertEquals(300, new File(albumsDir, "track.ogg").length());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void pickerOpensOnAStaleFolderAndGoesUp() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_filter_music", temp.getRoot() + "/gone/").commit();
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference music = preferences.findPreference("pref_filter_music");
		music.getOnPreferenceClickListener().onPreferenceClick(music);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) shadowOf(dialog).getView()).performItemClick(null, 0, 0);
		// The stored folder gone does not exist; item 0 must lead to the temp root, which is shown
		// without a trailing slash.
		assertEquals(temp.getRoot().getPath(), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void withoutACategoryFolderFilesLandInTheDefaultFolder() throws Exception {
		String mine = temp.newFolder("mine").getPath() + "/";
		// Only pref_default_path is set, so notes.txt must land there, with the trailing slash
		// kept in the row's path.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_default_path", mine).commit();
		serve("notes.txt", 100);
		push(address, "notes.txt", null, "200");
		waitForProgress("notes.txt", 100);
		assertEquals(mine, row("notes.txt").getFilePath());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void registerAgainFromSettings() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		// The accountName in the settings preferences is reused, so registering from here asks for
		// no account and files the registration under device-2.
		app.getSharedPreferences("settings", 0).edit().putString("accountName", "me@example.org").commit();
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference register = preferences.findPreference("pref_register");
		register.getOnPreferenceClickListener().onPreferenceClick(register);
		idle();
		runGcmService();
		// The success toast comes after the server's answer, so waiting for it orders the server
		// check.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Registration complete", ShadowToast.getTextOfLatestToast());
		assertEquals("me@example.org", server.registrations.get("device-2").get("account"));
	}
}

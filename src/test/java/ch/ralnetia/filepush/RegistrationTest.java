/*
 * Drives registration end to end under Robolectric: an unregistered launch passes from
 * MainActivity to RegisterActivity, which lists the com.google accounts, takes a pick and, on
 * Register, posts the account, the ANDROID_ID and the id from the GCMRegistrar stub to the test
 * server. Accounts and the device id are set before the activity is built or Register is pressed.
 * Results are read from the server's registrations map, the settings preferences, the latest
 * AlertDialog and the next started activity.
 */
package ch.ralnetia.filepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, registering with the push server and the success screen. */
public class RegistrationTest extends AppTestBase {

	/**
	 * Adds each name as a com.google account plus one com.other account, which the no-account test
	 * shows is left out. It then builds RegisterActivity through create, start and resume, and
	 * idles so its setup work settles.
	 */
	RegisterActivity openRegister(String... googleAccounts) {
		for (String name : googleAccounts) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
		}
		shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.org", "com.other"));
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Presses Register and plays the push service's part until the server's answer is back. */
	void register(Activity activity) {
		activity.findViewById(R.id.btn_register).performClick();
		idle();
		runGcmService();
	}

	@Test
	public void unregisteredStartHandsOverToRegistration() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Building MainActivity from the real launch intent checks the manifest's launcher entry,
		// not just the class.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// With nothing registered, MainActivity finishes itself and starts RegisterActivity.
		assertTrue(main.isFinishing());
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickedAccountIsRegisteredWithTheServer() {
		// The server files each registration under this ANDROID_ID, as the lookup by device-1
		// below shows.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		RegisterActivity activity = openRegister("first@example.org", "me@example.org");
		shadowOf((android.widget.ListView) activity.findViewById(R.id.lsv_account_selection)).performItemClick(1);
		register(activity);
		waitFor(activity::isFinishing);
		Map<String, String> kept = server.registrations.get("device-1");
		assertEquals("me@example.org", kept.get("account"));
		// The stub GCMRegistrar keeps the id it handed out (SENDER_ID, a colon and a random UUID),
		// so the server must have received exactly that one.
		assertEquals(com.google.android.gcm.GCMRegistrar.getRegistrationId(app), kept.get("regid"));
		assertTrue(kept.get("regid").startsWith(RegisterActivity.SENDER_ID + ":"));
		assertTrue(app.getSharedPreferences("settings", 0).getBoolean("registeredgcm", false));
		assertEquals(RegisterSuccessActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutGoogleAccountRegisteringIsOff() {
		RegisterActivity activity = openRegister();
		assertEquals(app.getString(R.string.txt_nogoogleaccount),
				((TextView) activity.findViewById(R.id.txt_account_selection)).getText().toString());
		// With only a non-Google account, the list area shows the no-account text and Register
		// stays disabled.
		assertFalse(activity.findViewById(R.id.btn_register).isEnabled());
	}

	@Test
	public void refusedRegistrationShowsErrorWithRetry() {
		// No device id: the server refuses.
		RegisterActivity activity = openRegister("me@example.org");
		register(activity);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Registration failed", shadowOf(dialog).getTitle().toString());
		// No ANDROID_ID was set, so the server refuses and its message becomes the dialog text.
		assertEquals("Missing account, device id or registration id", shadowOf(dialog).getMessage().toString());
		assertFalse(app.getSharedPreferences("settings", 0).getBoolean("registeredgcm", true));
		Button retry = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Retry", retry.getText().toString());
		// Retry starts over by finishing this RegisterActivity and starting a new one.
		retry.performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreachableServerShowsError() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// With the server stopped the post cannot connect, and the dialog message names the
		// exception class.
		server.stop();
		RegisterActivity activity = openRegister("me@example.org");
		register(activity);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("ConnectException"));
	}

	@Test
	public void successScreenFinishOpensTheMainScreen() {
		RegisterSuccessActivity activity = Robolectric.buildActivity(RegisterSuccessActivity.class).setup().get();
		// Back returns true and leaves the success screen open, so only Finish moves on to
		// MainActivity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.btn_finish_registering).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

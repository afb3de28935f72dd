/*
 * Shared setup for the app's Robolectric tests. Before each test it clears static state that would
 * otherwise carry rows, broadcasts or selections over from the previous test, starts a
 * StandInServer serving a temporary folder, points the filepush.server property at it and reports
 * Wi-Fi as connected. Pushes travel the device's route: a broadcast to the GCM receiver, a run of
 * GCMIntentService, then the resulting intent handed to one DownloadService instance kept for the
 * whole test. Helpers read back database rows, notifications and files, and either wait on real
 * background threads or hold AsyncTask work to run it in a fixed order.
 */
package ch.ralnetia.filepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;
import ch.ralnetia.filepush.sqlite.SQLiteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.android.gcm.GCMBroadcastReceiver;

import server.StandInServer;

/**
 * Plays the host's part: the stand-in server on 127.0.0.1 with a folder of files to send, pushes
 * delivered through the push-service stand-in, and the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	Application app;
	StandInServer server;
	File served;
	String address;
	ServiceController<DownloadService> downloadService;
	final List<Runnable> held = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Static state of the app that outlives one test's application.
		Field helper = SQLiteHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// The list position, action mode and selection count are static as well, and the main
		// screen tests assert on all three.
		MainActivity.mCurrentPosition = MainActivity.START_POSITION;
		FileListFragment.mActionMode = null;
		Download.setSelectedCount(0);
		app = RuntimeEnvironment.getApplication();
		served = temp.newFolder("served");
		// A port of 0 is passed, and the port actually used is read back with getPort to build the
		// address that pushes carry.
		server = new StandInServer(0, served);
		address = "127.0.0.1:" + server.getPort();
		// SendRegistration reads this property on each run, so registrations made during a test
		// reach this server.
		System.setProperty("filepush.server", "http://" + address);
		setWifi(true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		// Replaces the Wi-Fi entry the shadow ConnectivityManager reports;
		// withoutWifiALocalNetworkPushFails relies on this to make local-network pushes fail.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	void setOffline() {
		setWifi(false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile data is marked disconnected too, so neither kind of network is reported as
		// available.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
	}

	void setRegistered() {
		// commit writes synchronously, so an activity built right after already sees the flag.
		app.getSharedPreferences("settings", 0).edit().putBoolean("registeredgcm", true).commit();
	}

	void setPreference(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	File serve(String name, int size) throws IOException {
		File file = new File(served, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < size; i++) {
				// Bytes cycle through a to z, so a file of size n holds exactly n bytes; size 28,
				// for example, gives a to z followed by ab.
				out.write('a' + i % 26);
			}
		}
		return file;
	}

	/** The default download folder of the app. */
	File downloadDir() {
		return app.getExternalFilesDir(null).getParentFile();
	}

	/**
	 * Delivers a push as the push service does and hands the DownloadService intent it leads to
	 * to the running download service (started on first use).
	 */
	void push(String link, String filename, String lanmode, String transfermode) {
		push(message(link, filename, lanmode, transfermode));
	}

	/** Several pushes that arrive together, each handed on before the main looper runs again. */
	void push(Intent... messages) {
		for (Intent message : messages) {
			// All messages are broadcast before the looper idles, so the receiver starts every
			// GCMIntentService intent before any of them is handled.
			app.sendBroadcast(message);
		}
		idle();
		// Each run queues its DownloadService intent behind the pushes still waiting.
		for (Intent message : messages) {
			runGcmService();
		}
		// At this point the started-service queue holds only the DownloadService intents, one per
		// message, in push order.
		for (Intent message : messages) {
			startDownloadService(shadowOf(app).getNextStartedService());
		}
	}

	/** Runs the app's GCMIntentService with the next intent the push-service stand-in started. */
	void runGcmService() {
		// Only create and handleIntent run, so the message is handled synchronously on the test
		// thread and not on the intent service's own worker thread.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
	}

	Intent message(String link, String filename, String lanmode, String transfermode) {
		Intent message = new Intent(GCMBroadcastReceiver.ACTION_MESSAGE);
		message.setPackage(app.getPackageName());
		message.putExtra("link", link);
		message.putExtra("filename", filename);
		message.putExtra("lanmode", lanmode);
		message.putExtra("transfermode", transfermode);
		return message;
	}

	/** Holds the background work of AsyncTasks until runHeld() runs it on this thread. */
	void holdBackgroundWork() {
		// Only AsyncTasks executed after this call are held, so it must come before the push whose
		// downloads should wait.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	/** Returns how many pieces of background work it ran. */
	int runHeld() {
		int ran = 0;
		// Idling after each task lets its onPostExecute and whatever it posts run before the next
		// task starts; the list is checked again each time, so tasks queued while running are run
		// as well.
		for (; !held.isEmpty(); ran++) {
			held.remove(0).run();
			idle();
		}
		return ran;
	}

	void startDownloadService(Intent intent) {
		// Fails the test when a push led to some other service, or to none.
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// The service is created once per test, and each later intent is delivered as another
		// start command to that same instance.
		if (downloadService == null) {
			downloadService = Robolectric.buildService(DownloadService.class, intent).create();
		}
		downloadService.withIntent(intent).startCommand(0, 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while background work runs. */
	static void waitFor(BooleanSupplier condition) {
		// After 20 seconds the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The sleep gives download threads real time to progress, while idleFor advances
				// the paused main looper by the same 10 ms and runs what they posted.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	List<Download> rows() {
		DownloadsDataSource source = new DownloadsDataSource(app);
		source.open();
		// A new data source reads the whole table on each call, so the rows include writes that
		// other threads have made up to now.
		return source.getAllDownloads();
	}

	static List<String> names(List<Download> downloads) {
		List<String> names = new ArrayList<>();
		for (Download download : downloads) {
			names.add(download.getFileName());
		}
		return names;
	}

	Download row(String filename) {
		for (Download download : rows()) {
			// Returns the first match in the order getAllDownloads gives, or null when no row has
			// that name.
			if (download.getFileName().equals(filename)) {
				return download;
			}
		}
		return null;
	}

	void waitForProgress(String filename, int progress) {
		// The row may not exist yet when the wait starts; until it does, the wait simply goes on.
		waitFor(() -> row(filename) != null && row(filename).getProgress() == progress);
	}

	Notification notification(int id) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no notification with this id is showing.
		return shadowOf(manager).getNotification(id);
	}

	static String title(Notification notification) {
		// String.valueOf turns a missing extra into "null", so a comparison fails instead of
		// throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** A received row, with its file in the default folder unless the progress says it never came. */
	Download addRow(String name, String mimeType, int progress, int transfermode) throws IOException {
		// The file is written whatever the progress, holding the bytes of its own name, while the
		// row records a size of 10 and a link on the local server.
		String path = downloadDir().getAbsolutePath() + "/";
		try (FileOutputStream out = new FileOutputStream(path + name)) {
			out.write(name.getBytes());
		}
		DownloadsDataSource source = new DownloadsDataSource(app);
		source.open();
		// Adding the current row count gives each new row a larger value than the last, even when
		// several rows are added within one millisecond.
		return source.createDownload(name, name, 10L, path, mimeType, progress, "http://" + address + "/" + name,
				System.currentTimeMillis() + rows().size(), transfermode);
	}
}

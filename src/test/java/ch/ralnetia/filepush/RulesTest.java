/*
 * Checks the rules the download, storage, notification and database code keeps, mostly on error
 * paths. A typical test serves a file from the test server and pushes a message naming it. It then
 * waits for the file's row in the downloads table to reach a progress code, and checks the row,
 * the file on disk or the notification. Others drive DownloadService, DownloadsDataSource,
 * FileExistsTask, DownloadAdapter, CompleteNotification or GCMIntentService directly, or build an
 * old database before the app opens it.
 */
package ch.ralnetia.filepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** The rules and error paths that the app rests on. */
public class RulesTest extends AppTestBase {

	@Test
	public void fileNameLeadingOutOfTheFolderIsAStorageError() throws Exception {
		serve("x.txt", 10);
		// The name ../x.txt would resolve into the download folder's parent. It must fail with
		// STATUS_ERROR_STORAGE, write nothing there and show the Storage error notification.
		push(address, "../x.txt", null, "200");
		waitForProgress("../x.txt", DownloadService.STATUS_ERROR_STORAGE);
		assertFalse(new File(downloadDir().getParentFile(), "x.txt").exists());
		assertEquals("Storage error", text(notification(row("../x.txt").getId())));
	}

	@Test
	public void noAnsweringAddressEndsAsAFailedDownload() {
		// The address list is comma separated. With no answer from either host, the row ends on
		// the last URL tried, port 2, with STATUS_ERROR_NETWORK, so both addresses are tried in
		// order.
		push("127.0.0.1:1,127.0.0.1:2", "x.txt", null, "200");
		waitFor(() -> !row("x.txt").isRunning());
		assertEquals("http://127.0.0.1:2/x.txt", row("x.txt").getURL());
		assertEquals(DownloadService.STATUS_ERROR_NETWORK, row("x.txt").getProgress());
	}

	@Test
	public void unreadableZipAddsNoRows() throws Exception {
		serve("broken.zip", 100);
		// In mode 250 an unpacked zip would add folder rows. broken.zip adds none, leaving only
		// its own row and an empty folder query.
		push(address, "broken.zip", null, "250");
		waitFor(() -> !row("broken.zip").isRunning());
		assertEquals(1, rows().size());
		assertTrue(new DownloadsDataSource(app).getCategoryDownloads(null, true).isEmpty());
		// A zip that could not be downloaded is reported, not unzipped.
		push(address, "missing.zip", null, "250");
		waitFor(() -> !row("missing.zip").isRunning());
		// A zip missing on the server ends as a storage error, the same notification as a bad
		// path.
		assertEquals("Storage error", text(notification(row("missing.zip").getId())));
	}

	@Test
	public void pushWithoutTransferModeIsOldStyle() throws Exception {
		serve("a.txt", 10);
		Intent message = message(address, "a.txt", "True", null);
		// Removing the transfermode extra imitates an older push, and the service must then fall
		// back to MODE_WLANRES.
		message.removeExtra("transfermode");
		push(message);
		waitForProgress("a.txt", 100);
		assertEquals(DownloadService.MODE_WLANRES, row("a.txt").getTransfermode());
	}

	@Test
	public void stickyRestartWithoutIntentStopsTheService() {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// A sticky restart delivers a null intent; the service must answer START_NOT_STICKY and
		// stop itself.
		assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void categoriesSelectByMimeTypeAndFolderModes() throws Exception {
		addRow("a.mp3", "audio/mpeg", 100, 205);
		addRow("b.pdf", "application/pdf", 100, 205);
		addRow("c.txt", "text/plain", 100, 250);
		addRow("d.doc", "application/msword", 100, 350);
		DownloadsDataSource source = new DownloadsDataSource(app);
		assertEquals("[a.mp3]", source.getCategoryDownloads(FileListFragment.MIME_MUSIC, false).toString());
		// Null with true gives the rows in modes 250 and 350 whatever their type, in reverse order
		// of insertion. With false, MIME_MUSIC and MIME_DOCS each give a single row.
		assertEquals("[d.doc, c.txt]", source.getCategoryDownloads(null, true).toString());
		assertEquals("[c.txt]", source.getCategoryDownloads(FileListFragment.MIME_DOCS, false).toString());
		// Every row is at progress 100, and getIncompleteDownload then returns a Download with a
		// null URL rather than null.
		assertNull(source.getIncompleteDownload().getURL());
	}

	@Test
	public void missingFilesOfRunningOrWaitingRowsAreKept() throws Exception {
		// Each row's file is deleted. FileExistsTask must remove the row at progress 50 and keep
		// the rows at 0 and 102, where 102 is the state the adapter shows as Waiting….
		for (int progress : new int[] { 0, 102, 50 }) {
			addRow(progress + ".txt", "text/plain", progress, 205);
			new File(downloadDir(), progress + ".txt").delete();
		}
		// get() blocks until the task has finished, so the rows are read after the cleanup.
		new FileExistsTask(app).execute((String[]) null).get();
		assertEquals("[102.txt, 0.txt]", rows().toString());
	}

	@Test
	public void rowShowsStatusSizeAndSpeed() throws Exception {
		SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		List<Download> data = new ArrayList<>();
		// Progress codes 101, 102 and 105 show as cancelled, waiting and failed; 42 shows speed
		// and size; 100 shows size only.
		for (int progress : new int[] { 101, 102, 105, 42, 100 }) {
			Download download = new Download();
			// 1572864 bytes is 1.5 × 1048576, shown as 1.50 MB. A speed of 2048 shows as 2.00
			// MB/s, so speed is held in KB per second.
			download.setDownload("f" + progress, "f", 1572864, downloadDir().getAbsolutePath() + "/", "text/plain",
					progress, "u", System.currentTimeMillis(), 205);
			download.setDLSpeed(2048);
			data.add(download);
		}
		DownloadAdapter adapter = new DownloadAdapter(activity, R.layout.list_item, data);
		FrameLayout parent = new FrameLayout(activity);
		String[] sizes = new String[5];
		for (int i = 0; i < 5; i++) {
			sizes[i] = ((TextView) adapter.getView(i, null, parent).findViewById(R.id.size_text)).getText().toString();
		}
		assertEquals(Arrays.asList("Download cancelled", "Waiting…", "Download failed", "2.00 MB/s | 1.50 MB", "1.50 MB"),
				Arrays.asList(sizes));
		View finished = adapter.getView(4, null, parent);
		// The finished row shows the folder from Android/data on, without the leading part of
		// downloadDir's absolute path.
		assertEquals("Android/data/ch.ralnetia.filepush/",
				((TextView) finished.findViewById(R.id.txt_file_path)).getText().toString());
		// 512000 / 1024 = 500, so this size is given in whole KB, and a speed of 1023 still shows
		// in KB/s.
		assertEquals("500 KB", adapter.getFormattedSize(512000));
		assertEquals("1023 KB/s", adapter.getFormattedSpeed(1023));
	}

	@Test
	public void zipNotificationListsFiveNamesAndCountsTheRest() {
		List<String> names = new ArrayList<>();
		for (int i = 1; i <= 8; i++) {
			names.add("n" + i);
		}
		// Eight names for notification id 7: the inbox lines stop at five, and the other three are
		// summed up as 3 more under the folder title.
		new CompleteNotification().showNotification(app, 7, "/x/", "folder", 100, new Intent(), names);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals(5, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		assertEquals("3 more", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertEquals("Folder: folder", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
	}

	@Test
	public void receivedImageGetsABigPictureNotification() throws Exception {
		// A real 20 by 10 PNG is written so the completion notification can decode it into a
		// BigPictureStyle with two actions.
		File image = new File(served, "p.png");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		push(address, "p.png", null, "200");
		waitForProgress("p.png", 100);
		Notification n = notification(row("p.png").getId());
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Download complete", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertEquals(2, n.actions.length);
	}

	@Test
	public void pushServiceErrorReachesTheRegisterScreen() {
		Intent error = new Intent(com.google.android.gcm.GCMBroadcastReceiver.ACTION_REGISTRATION);
		error.putExtra("error", "SERVICE_NOT_AVAILABLE");
		// Runs the error intent through GCMIntentService, which must tell the register screen with
		// a REGISTER_ACTION broadcast carrying RegisterResult false and the error id.
		Robolectric.buildIntentService(GCMIntentService.class, error).create().handleIntent();
		Intent told = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(RegisterActivity.REGISTER_ACTION, told.getAction());
		assertFalse(told.getBooleanExtra("RegisterResult", true));
		assertEquals("SERVICE_NOT_AVAILABLE", told.getStringExtra("RegisterResponse"));
	}

	@Test
	public void versionOneDatabaseGetsTransferModeOldStyle() {
		// Builds the version 1 table, with no transfermode column, and one row before the app
		// opens downloads.db. Reading the rows must then upgrade the database and give the old row
		// MODE_DEPR.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("downloads.db"), null);
		old.execSQL("create table downloads(_id integer primary key autoincrement, filename text not null, "
				+ "dlfilename text not null, filesize integer not null, filepath text not null, "
				+ "mimetype text not null, progress integer not null, url text not null, timestamp integer not null)");
		old.execSQL("insert into downloads(filename, dlfilename, filesize, filepath, mimetype, progress, url, timestamp) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { "a.txt", "a.txt", 1, "/x/", "text/plain", 100, "u", 1 });
		old.setVersion(1);
		old.close();
		assertEquals(DownloadService.MODE_DEPR, rows().get(0).getTransfermode());
	}
}

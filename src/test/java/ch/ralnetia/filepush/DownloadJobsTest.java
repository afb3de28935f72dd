/*
 * Covers the path from a push message to a finished, failed, queued or cancelled download. Each
 * test serves files from the local server, pushes a message carrying a link, a file name, lanmode
 * and transfermode, and then checks the row in the database, the file on disk, the notification
 * and its actions. Tests that need a fixed order hold AsyncTask work with holdBackgroundWork and
 * release it with runHeld; the rest wait on real download threads with waitFor.
 */
package ch.ralnetia.filepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import android.app.NotificationManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** What a push leads to. */
public class DownloadJobsTest extends AppTestBase {

	@Test
	public void localNetworkFileIsDownloadedTryingEachAddress() throws Exception {
		File sent = serve("song one.mp3", 50000);
		// The link lists two comma-separated addresses, the first on port 1; the download reaching
		// 100 shows that the service went on to the server's address.
		push("127.0.0.1:1," + address, "song one.mp3", null, "200");
		waitForProgress("song one.mp3", 100);

		Download row = row("song one.mp3");
		File received = new File(row.getFilePath(), "song one.mp3");
		assertTrue(Arrays.equals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath())));
		// The stored URL is the address that answered, with the file name form-encoded so that the
		// space becomes +.
		assertEquals("http://" + address + "/song+one.mp3", row.getURL());
		assertEquals(DownloadService.MODE_WLANRES, row.getTransfermode());
		Notification done = notification(row.getId());
		assertEquals("song one.mp3", title(done));
		assertEquals("Download complete", text(done));
		assertEquals("Open", done.actions[0].title.toString());
		// A media scanner broadcast must have been sent for exactly the received file's path.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
				i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
						&& received.getPath().equals(i.getData().getPath())));
	}

	@Test
	public void oldStyleLanModeTrueIsALocalNetworkTransfer() throws Exception {
		serve("a.txt", 10);
		// lanmode True with transfermode 100 is stored as MODE_WLANRES, the same mode that
		// transfermode 200 gives in the first test.
		push(address, "a.txt", "True", "100");
		waitForProgress("a.txt", 100);
		assertEquals(DownloadService.MODE_WLANRES, row("a.txt").getTransfermode());
	}

	@Test
	public void withoutWifiALocalNetworkPushFails() throws Exception {
		setWifi(false);
		// No waitFor is needed here, because the Wi-Fi check has already marked the row as failed
		// by the time push returns.
		push(address, "a.txt", null, "200");
		assertEquals(DownloadService.STATUS_ERROR_WIFI, row("a.txt").getProgress());
		assertEquals("No Wi-Fi connection", text(notification(row("a.txt").getId())));
	}

	@Test
	public void zippedFolderBecomesOneRowPerFile() throws Exception {
		File zip = new File(served, "photos.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entries include a folder entry and a file inside it, so the unpacked tree
			// contains a subfolder.
			for (String name : new String[] { "a.jpg", "sub/", "sub/b.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					out.write(name.getBytes());
				}
				out.closeEntry();
			}
		}
		push(address, "photos.zip", null, "250");
		// b.txt only gets a row after the archive has been unpacked, so its row appearing ends the
		// wait.
		waitFor(() -> row("b.txt") != null);

		File folder = new File(downloadDir(), "photos");
		assertEquals("sub/b.txt", new String(Files.readAllBytes(new File(folder, "sub/b.txt").toPath())));
		// The archive leaves no row of its own; the category query returns just the two extracted
		// files.
		assertEquals(null, row("photos.zip"));
		List<Download> folders = new DownloadsDataSource(app).getCategoryDownloads(null, true);
		assertEquals(2, folders.size());
		// The nested file's stored path ends in its subfolder with a trailing slash, in the same
		// form addRow uses.
		assertEquals(folder.getPath() + "/sub/", row("b.txt").getFilePath());
		assertEquals("image/jpeg", row("a.jpg").getMimeType());
		Notification list = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The first notification lists the extracted names as lines, in archive order.
		CharSequence[] lines = list.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("a.jpg", lines[0].toString());
		assertEquals("b.txt", lines[1].toString());
	}

	@Test
	public void oldStyleLanModeFalseIsADriveLink() {
		// With every network offline, the Drive download ends as STATUS_ERROR_NETWORK.
		setOffline();
		// lanmode False treats the link as a Drive file id, and the row stores a download URL
		// built from that id.
		push("abc123", "doc.pdf", "False", "100");
		waitForProgress("doc.pdf", DownloadService.STATUS_ERROR_NETWORK);
		Download row = row("doc.pdf");
		assertEquals(DownloadService.MODE_GDRIVE, row.getTransfermode());
		assertEquals("https://drive.google.com/uc?export=download&confirm=no_antivirus&id=abc123", row.getURL());
		assertEquals("Network error", text(notification(row.getId())));
	}

	@Test
	public void clipboardPushCopiesTextAndOpensItsUrl() {
		// transfermode 400 is a clipboard push: the file name field carries the text, no row is
		// made, the double space in the text comes out as a line break, and the notification opens
		// the URL it contains.
		push(null, "see  http://example.org/page", null, "400");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("see\nhttp://example.org/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://example.org/page", open.getDataString());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void secondPushWaitsThenDownloads() throws Exception {
		serve("one.txt", 5000);
		serve("two.txt", 7000);
		holdBackgroundWork();
		// Both messages arrive together while work is held, so only the first download is started
		// and the second row is left waiting.
		push(message(address, "one.txt", null, "200"), message(address, "two.txt", null, "200"));
		assertEquals(DownloadService.STATUS_WAITING, row("two.txt").getProgress());
		// Neither a clipboard push nor another app's new-download broadcast touches the queue.
		push(null, "note", null, "400");
		// A clipboard push must not stop the service while downloads are still queued.
		assertFalse(shadowOf(downloadService.get()).isStoppedBySelf());
		// A NEW_ACTION broadcast from outside must not add to the queue; runHeld below still finds
		// exactly two tasks.
		app.sendBroadcast(new Intent(DownloadService.NEW_ACTION).putExtra("url", "http://" + address + "/one.txt")
				.putExtra("filepath", downloadDir() + "/").putExtra("filename", "x.txt"));
		idle();
		assertEquals(2, runHeld());
		assertEquals(100, row("one.txt").getProgress());
		assertEquals(100, row("two.txt").getProgress());
		assertEquals(7000, new File(downloadDir(), "two.txt").length());
	}

	@Test
	public void cancelFromProgressNotificationStartsTheQueuedOne() throws Exception {
		// A 200 MB file keeps the first download running long enough to cancel it while it is
		// transferring.
		try (RandomAccessFile big = new RandomAccessFile(new File(served, "big.bin"), "rw")) {
			big.setLength(200_000_000);
		}
		serve("two.txt", 7000);
		holdBackgroundWork();
		push(message(address, "big.bin", null, "200"), message(address, "two.txt", null, "200"));
		int id = row("big.bin").getId();
		// The cancel button comes from the progress notification's layout, inflated before the
		// download starts.
		View cancel = notification(id).contentView.apply(app, null).findViewById(R.id.status_cancel_download);
		// The held download runs on a real thread, which leaves the test thread free to click
		// cancel.
		Thread running = new Thread(held.remove(0));
		running.start();
		// Cancel once the download is transferring and has shown its first progress.
		while (row("big.bin").getTransfermode() != DownloadService.MODE_WLANRES) {
			Thread.sleep(1);
		}
		Thread.sleep(100);
		idle();
		cancel.performClick();
		idle();
		assertEquals(DownloadService.STATUS_CANCELLED, row("big.bin").getProgress());
		assertEquals("Download cancelled", text(notification(id)));
		// Once that thread has ended, a single held task is left, the queued two.txt, and it then
		// completes.
		running.join();
		idle();
		assertEquals(1, runHeld());
		assertEquals(DownloadService.STATUS_CANCELLED, row("big.bin").getProgress());
		assertEquals(100, row("two.txt").getProgress());
	}

	@Test
	public void cancellingAQueuedDownloadLeavesTheRunningOne() throws Exception {
		serve("one.txt", 5000);
		serve("two.txt", 7000);
		holdBackgroundWork();
		push(message(address, "one.txt", null, "200"), message(address, "two.txt", null, "200"));
		// Cancelling the waiting second row leaves only one held task, the first download, which
		// still finishes.
		notification(row("two.txt").getId()).contentView.apply(app, null)
				.findViewById(R.id.status_cancel_download).performClick();
		idle();
		assertEquals(1, runHeld());
		assertEquals(100, row("one.txt").getProgress());
		assertEquals(DownloadService.STATUS_CANCELLED, row("two.txt").getProgress());
	}

	@Test
	public void resultNotificationOpensAndDeletes() throws Exception {
		serve("song.mp3", 3000);
		Intent viewer = new Intent(Intent.ACTION_VIEW);
		// A viewer is registered for audio/mpeg file data, so the Open action has an app to start.
		viewer.setDataAndType(Uri.fromParts("file", "", null), "audio/mpeg");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(viewer, new ResolveInfo());
		push(address, "song.mp3", null, "200");
		waitForProgress("song.mp3", 100);
		int id = row("song.mp3").getId();
		File file = new File(downloadDir(), "song.mp3");

		Notification done = notification(id);
		// Action 0 is Open, which starts a viewer for the file together with its mime type.
		done.actions[0].actionIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.fromFile(file), opened.getData());
		assertEquals("audio/mpeg", opened.getType());

		// Action 1 deletes the file without blocking, hence the wait, and then removes both the
		// row and the notification.
		done.actions[1].actionIntent.send();
		waitFor(() -> !file.exists());
		assertEquals(null, row("song.mp3"));
		assertEquals(null, notification(id));
	}

	@Test
	public void retryAfterFailureDownloadsAgain() throws Exception {
		// Nothing is served yet, so the first attempt ends in STATUS_ERROR_STORAGE with a Retry
		// action.
		push(address, "late.txt", null, "200");
		waitForProgress("late.txt", DownloadService.STATUS_ERROR_STORAGE);
		Notification failed = notification(row("late.txt").getId());
		assertEquals("Retry", failed.actions[0].title.toString());
		serve("late.txt", 100);
		failed.actions[0].actionIntent.send();
		idle();
		// Retry starts a new DownloadService intent, which is handed here to the service that is
		// already running.
		startDownloadService(shadowOf(app).getNextStartedService());
		waitForProgress("late.txt", 100);
		assertEquals(100, new File(downloadDir(), "late.txt").length());
	}

	@Test
	public void withOverwriteOffNewFilesGetAFreeName() throws Exception {
		serve("a.txt", 10);
		// Each round waits until the newest row stops running, so the next free name is chosen
		// only after the previous file exists.
		for (int i = 0; i < 3; i++) {
			push(address, "a.txt", null, "200");
			waitFor(() -> !rows().get(0).isRunning());
		}
		// Rows are newest first, and free names count up from -1, so the third copy of a.txt is
		// saved as a-2.txt.
		assertEquals(Arrays.asList("a-2.txt", "a-1.txt", "a.txt"), names(rows()));
		assertTrue(new File(downloadDir(), "a-2.txt").exists());

		// With overwrite on, a fourth push reuses a.txt instead of creating a-3.txt.
		setPreference("pref_overwrite_file", true);
		push(address, "a.txt", null, "200");
		waitFor(() -> !rows().get(0).isRunning());
		assertEquals("a.txt", rows().get(0).getFileName());
		assertFalse(new File(downloadDir(), "a-3.txt").exists());
	}
}

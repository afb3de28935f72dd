/*
 * Drives MainActivity as a user would, against rows placed in the database with addRow or produced
 * by real pushes. open marks the device registered, builds the activity and waits until the list
 * has a child view for every adapter item, because the helpers below address rows by child
 * position. The list shows the newest row first, so position 0 is the last row added. Selecting a
 * row's checkbox starts the action mode whose menu items action() triggers, and dialogs and toasts
 * are read back from Robolectric's shadows.
 */
package ch.ralnetia.filepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen and what it does with the received files. */
public class MainScreenTest extends AppTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	void open() {
		setRegistered();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// clickRow, select and swipe all use getChildAt(position), so every row must have been
		// laid out before a test goes on.
		waitFor(() -> list() != null && list().getChildCount() == list().getAdapter().getCount());
	}

	ListView list() {
		// The list comes from FileListFragment's static field, which is null until the fragment
		// has made it; callers check for that before using it.
		return FileListFragment.listView;
	}

	List<String> shown() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(((Download) list().getAdapter().getItem(i)).getFileName());
		}
		return names;
	}

	/** Lets the drawer move, as it does only while it is drawn. */
	void animate() {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Forty frames of 16 ms, about 640 ms of clock time, each followed by a draw so the
		// drawer's slide can reach its end.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	void clickRow(int position) {
		// The position also serves as the row id.
		list().performItemClick(list().getChildAt(position), position, position);
		idle();
	}

	void select(int position) {
		((CheckBox) list().getChildAt(position).findViewById(R.id.download_checkbox)).performClick();
	}

	void action(int id) {
		// Menu items run through the live action mode, so at least one row must be selected before
		// this is called.
		FileListFragment.mActionMode.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void phoneDrawerFiltersByCategory() throws Exception {
		addRow("song.mp3", "audio/mpeg", 100, 205);
		addRow("pic.jpg", "image/jpeg", 100, 205);
		open();
		assertEquals(2, shown().size());
		assertEquals("All", activity.getSupportActionBar().getSubtitle());

		// The menu key opens the drawer, and animate() lets it finish sliding before its children
		// are read and clicked.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		animate();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Drawer position 2 is the Music category; picking it narrows the list to the audio row.
		assertEquals("Music", ((TextView) drawer.getChildAt(2).findViewById(R.id.txt_categorylist)).getText());
		drawer.performItemClick(drawer.getChildAt(2), 2, 2);
		waitFor(() -> list() != null && shown().equals(List.of("song.mp3")));

		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		animate();
		assertEquals("Music", activity.getSupportActionBar().getSubtitle());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsCategoriesBesideTheList() throws Exception {
		addRow("song.mp3", "audio/mpeg", 100, 205);
		addRow("pic.jpg", "image/jpeg", 100, 205);
		open();
		// The large qualifier gives the dual-pane layout, whose category list sits in the
		// fileinfo_fragment container; position 3 there is Pictures.
		assertTrue(activity.mIsDualPane);
		ListView categories = (ListView) ((ViewGroup) activity.findViewById(R.id.fileinfo_fragment)).getChildAt(0);
		categories.performItemClick(categories.getChildAt(3), 3, 3);
		idle();
		assertEquals(List.of("pic.jpg"), shown());
		assertEquals("Pictures", activity.getSupportActionBar().getSubtitle());
	}

	@Test
	public void openingARowStartsAViewerOrExplainsWhyNot() throws Exception {
		Intent viewer = new Intent(Intent.ACTION_VIEW);
		viewer.setDataAndType(Uri.fromFile(new File(downloadDir(), "song.mp3")), "audio/mpeg");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(viewer, new ResolveInfo());
		addRow("doc.pdf", "application/pdf", 100, 205);
		addRow("data.xyz", "unknown", 100, 205);
		addRow("half.mp3", "audio/mpeg", 50, 205);
		addRow("song.mp3", "audio/mpeg", 100, 205);
		open();

		// Newest first, so position 0 is song.mp3, the only row with a viewer, and the rest each
		// hit one refusal: half.mp3 unfinished, data.xyz of unknown type, doc.pdf with no app to
		// open it.
		clickRow(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(new File(downloadDir(), "song.mp3")), started.getData());
		clickRow(1);
		assertEquals("The file has not been downloaded completely.", dialogMessage());
		clickRow(2);
		assertEquals("The type of this file is unknown.", dialogMessage());
		clickRow(3);
		assertEquals("No app installed to open pdf files.", dialogMessage());
	}

	@Test
	public void swipedRowComesBackOnUndoAndLeavesTheDatabaseOtherwise() throws Exception {
		addRow("a.txt", "text/plain", 100, 205);
		addRow("b.txt", "text/plain", 100, 205);
		open();
		// A swipe removes row 0 from the list at once; Undo puts it back at its old place and
		// removes the Undo button.
		swipe(0);
		assertEquals(List.of("a.txt"), shown());
		findButton(activity.getWindow().getDecorView(), "Undo").performClick();
		assertEquals(List.of("b.txt", "a.txt"), shown());
		assertNull(findButton(activity.getWindow().getDecorView(), "Undo"));

		// The second swipe only hides b.txt: its row stays in the database until the main looper
		// is advanced six seconds further.
		swipe(0);
		assertNotNull(row("b.txt"));
		// a.txt is now at position 0, and sharing it works while b.txt is still pending.
		select(0);
		action(R.id.action_share);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(List.of(Uri.fromFile(new File(downloadDir(), "a.txt"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(row("b.txt"));
		assertEquals(List.of("a.txt"), shown());
	}

	void swipe(int position) {
		View child = list().getChildAt(position);
		float y = child.getTop() + child.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down near the left edge, a move to the middle and up near the right edge, all on the
		// row's vertical centre within 100 ms, make a swipe to the right.
		list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list().getWidth() / 2f, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, list().getWidth() - 10, y, 0));
		idle();
	}

	static Button findButton(View view, String text) {
		// Searches depth-first and returns the first Button whose text matches, or null when there
		// is none.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void selectedRowsAreShared() throws Exception {
		addRow("a.txt", "text/plain", 100, 205);
		Download running = addRow("b.jpg", "image/jpeg", 42, 205);
		addRow("c.txt", "text/plain", 100, 205);
		open();
		// Positions 0 and 2 are c.txt and a.txt; b.jpg, a row at 42 progress, stays unselected.
		select(0);
		select(2);
		// A progress update for b.jpg arrives while rows are selected; toggling a.txt off and on
		// afterwards must still end with two selected.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(FileListFragment.UPDATE_ACTION).putExtra("ID", running.getId()).putExtra("progress", 43));
		idle();
		select(2);
		select(2);
		assertEquals("2 selected", FileListFragment.mActionMode.getTitle().toString());
		action(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The shared URIs follow list order, newest first.
		assertEquals(List.of(Uri.fromFile(new File(downloadDir(), "c.txt")), Uri.fromFile(new File(downloadDir(), "a.txt"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void selectedRowsMoveToThePickedFolder() throws Exception {
		File target = new File(Environment.getExternalStorageDirectory(), "Moved");
		target.mkdirs();
		// A folder named c.txt inside the target blocks the move of c.txt.
		new File(target, "c.txt").mkdirs();
		addRow("a.txt", "text/plain", 100, 205);
		addRow("b.txt", "text/plain", 100, 205);
		addRow("c.txt", "text/plain", 100, 205);
		open();
		// Positions 0 and 1 are c.txt and b.txt, so a.txt is neither selected nor moved.
		select(0);
		select(1);
		action(R.id.action_move);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView folders = (ListView) shadowOf(dialog).getView();
		// The Moved entry is looked up by name, since its position in the folder list is not
		// fixed.
		int moved = ((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition("Moved");
		folders.performItemClick(null, moved, moved);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new File(target, "b.txt").exists());
		assertFalse(new File(downloadDir(), "b.txt").exists());
		assertEquals(target.getAbsolutePath() + "/", row("b.txt").getFilePath());
		assertEquals(downloadDir().getAbsolutePath() + "/", row("a.txt").getFilePath());
		// Renaming onto a folder of that name fails, and the row keeps where its file is.
		assertEquals(downloadDir().getAbsolutePath() + "/", row("c.txt").getFilePath());

		// Once external storage has been emptied, the folder picker offers a single entry.
		FileUtils.deleteDirectory(Environment.getExternalStorageDirectory());
		action(R.id.action_move);
		assertEquals(1, ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getCount());
	}

	@Test
	public void deletedRowsTakeTheirFilesOnlyWhenTheSettingSaysSo() throws Exception {
		addRow("a.txt", "text/plain", 100, 205);
		addRow("b.txt", "text/plain", 100, 205);
		// With pref_remove_file off, deleting drops the row but leaves its file in place.
		setPreference("pref_remove_file", false);
		open();
		select(0);
		action(R.id.action_delete);
		assertEquals(List.of("a.txt"), shown());
		assertNull(row("b.txt"));
		assertTrue(new File(downloadDir(), "b.txt").exists());

		setPreference("pref_remove_file", true);
		for (String name : new String[] { "c.txt", "d.txt" }) {
			addRow(name, "text/plain", 100, 205);
		}
		Download running = addRow("running.txt", "text/plain", 42, 205);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(app, DownloadService.class);
		// Reporting DownloadService as running makes the delete keep the running row and send
		// CANCEL_ACTION with its id; pausing and resuming reloads the list with the four new rows.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(service));
		controller.pause().resume();
		waitFor(() -> list().getChildCount() == 4);
		for (int i = 0; i < 4; i++) {
			select(i);
		}
		action(R.id.action_delete);
		assertEquals(List.of(running.getFileName()), names(rows()));
		Intent cancel = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> DownloadService.CANCEL_ACTION.equals(i.getAction())).findFirst().get();
		assertEquals(running.getId(), cancel.getIntExtra("id", 0));
		// Each file is deleted on a thread of its own, which may run after the next one has started.
		waitFor(() -> Stream.of("a.txt", "c.txt", "d.txt")
				.noneMatch(name -> new File(downloadDir(), name).exists()));
		idle();
		// The toast counts all four selected rows, the running one included, although only three
		// files are removed.
		assertEquals("Removing 4 files.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void redownloadRefusesZipAndFinishedLocalFilesAndRetriesOthers() throws Exception {
		// Newest first, the positions are 0 unzipped.txt in zip mode, 1 done.txt and 2 failed.txt.
		addRow("failed.txt", "text/plain", DownloadService.STATUS_ERROR_NETWORK, DownloadService.MODE_WLANRES);
		addRow("done.txt", "text/plain", 100, DownloadService.MODE_WLANRES);
		addRow("unzipped.txt", "text/plain", 100, DownloadService.MODE_WLANZIP);
		open();
		select(0);
		action(R.id.action_redownload);
		assertEquals("Zipped folders cannot be downloaded again", ShadowToast.getTextOfLatestToast());
		// Selecting position 0 again clears unzipped.txt, so this attempt covers only the finished
		// local done.txt.
		select(0);
		select(1);
		action(R.id.action_redownload);
		assertEquals("Files sent over the local network cannot be downloaded again", ShadowToast.getTextOfLatestToast());
		// Neither refusal may start the download service.
		assertNull(shadowOf(app).getNextStartedService());

		// Toggling done.txt off and failed.txt on leaves a single failed row, which is fetched
		// again from the server.
		select(1);
		select(2);
		serve("failed.txt", 1234);
		action(R.id.action_redownload);
		startDownloadService(shadowOf(app).getNextStartedService());
		waitForProgress("failed.txt", 100);
		assertEquals(1234, new File(downloadDir(), "failed.txt").length());
	}

	@Test
	public void aboutDialogShowsVersionTextAndLinks() throws Exception {
		open();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Drawer position 9 opens the About dialog.
		drawer.performItemClick(drawer.getChildAt(9), 9, 9);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
		assertEquals("Version: 1.0", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals("FAQ", ((TextView) content.getChildAt(2)).getText().toString().trim());
		assertEquals(8, content.getChildCount());
	}

	@Test
	public void rowsWhoseFileIsGoneAreDroppedOnResume() throws Exception {
		addRow("kept.txt", "text/plain", 100, 205);
		addRow("gone.txt", "text/plain", 100, 205);
		// With its file gone before the screen opens, the resume step drops gone.txt's row from
		// the database as well as from the list.
		new File(downloadDir(), "gone.txt").delete();
		open();
		waitFor(() -> shown().equals(List.of("kept.txt")));
		assertNull(row("gone.txt"));
	}

	@Test
	public void pushedFileAppearsInTheOpenList() throws Exception {
		addRow("old.txt", "text/plain", 100, 205);
		open();
		// old.txt is selected first so the test can check that its selection survives when the new
		// row is inserted above it, moving it to position 1.
		select(0);
		serve("new.txt", 4000);
		push(address, "new.txt", null, "200");
		waitFor(() -> shown().equals(List.of("new.txt", "old.txt")) && row("new.txt").getProgress() == 100);
		idle();
		View first = list().getChildAt(0);
		assertEquals("new.txt", ((TextView) first.findViewById(R.id.download_title)).getText().toString());
		// The finished new row shows its file path line.
		assertEquals(View.VISIBLE, first.findViewById(R.id.txt_file_path).getVisibility());
		assertTrue(((Download) list().getAdapter().getItem(1)).isSelected());
	}
}

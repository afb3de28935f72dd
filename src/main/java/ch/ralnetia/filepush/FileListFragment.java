/*
 * Shows stored downloads as a list filtered by a drawer category and keeps it current from local
 * progress broadcasts. It also opens finished files in a matching app, and lets the user swipe
 * rows away with a single undo or act on checked rows through an action mode (share, move, delete,
 * redownload). Each reload runs getCurrentListValues against DownloadsDataSource, builds a new
 * DownloadAdapter and sets it. The database must be open for that query: onCreate opens it,
 * onPause closes it and onResume reopens it. When the "registeredgcm" flag is unset, onStart
 * finishes the host and starts RegisterActivity instead of setting up the list. The static fields
 * dladapter, listView and mActionMode, and the flag messagedisplayed, are shared by the fragment,
 * its callbacks and FileDeleteThread.
 */
package ch.ralnetia.filepush;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ch.ralnetia.filepush.DownloadAdapter.DownloadHolder;
import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.timroes.swipetodismiss.SwipeDismissList;
import de.timroes.swipetodismiss.SwipeDismissList.OnDismissCallback;
import de.timroes.swipetodismiss.SwipeDismissList.UndoMode;
import de.timroes.swipetodismiss.SwipeDismissList.Undoable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends SherlockListFragment {
	/**
	 * Set in onAttach, so it is already non-null when onCreate first calls updateListView.
	 */
	OnListUpdateListener mCallback;
	private DownloadsDataSource datasource;
	public List<Download> values;
	/**
	 * Replaced on every reload, so the swipe callback, deleteFiles and animateListItem always act
	 * on whichever adapter was set last.
	 */
	public static DownloadAdapter dladapter;
	SwipeDismissList mSwipeDismissList;
	public static final String TAG = "FileListFragment";
	AdapterView.OnItemClickListener onListItemClickListener;
	/**
	 * Assigned only on the registered path of onStart; refreshList reads its adapter when progress
	 * broadcasts arrive.
	 */
	static ListView listView;
	// Filetypes
	public static final String MIME_MUSIC = "audio";
	public static final String MIME_VIDEOS = "video";
	public static final String MIME_PICTURES = "image";
	public static final String MIME_DOCS = "text";
	/**
	 * For the documents category each entry is queried separately and appended after the "text"
	 * results, so the list is grouped by query term rather than merged.
	 */
	public static final String[] MIME_DOCSARR = { "pdf", "msword", "ms-excel",
			"ms-powerpoint", "officedocument", "opendocument" };
	// Category types
	public static final int CAT_ALL = 1;
	/**
	 * These values are compared against the position argument and MainActivity.mCurrentPosition in
	 * getCurrentListValues.
	 */
	public static final int CAT_MUSIC = 2;
	public static final int CAT_PICTURES = 3;
	public static final int CAT_VIDEOS = 4;
	public static final int CAT_DOCS = 5;
	public static final int CAT_FOLDERS = 6;
	//Preferences
	boolean prefDeleteFile;
	// Whether GCM registration has been completed
	boolean registerShown;
	// Set once the multiple file removal message has been shown
	static boolean messagedisplayed = false;
	// The fragment argument name
	static final String ARG_POSITION = "position";
	// the action mode
	static ActionMode mActionMode;
	static ModeCallback modeCallback;
	// intent filter types
	public static String UPDATE_ACTION = "ch.ralnetia.filepush.broadcast.UPDATEPROGRESS";
	/**
	 * Both actions are registered with LocalBroadcastManager in onResume and unregistered in
	 * onPause, so broadcasts are only handled while the fragment is resumed.
	 */
	public static String REMOVEITEM_ACTION = "ch.ralnetia.filepush.broadcast.UPDATEPITEM";
	// broadcast receiver for updater
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// update listview on download progress
			if (intent.getAction().equals(UPDATE_ACTION)) {
				// A missing "ID" extra becomes 1337, and missing numeric extras become 0. With
				// "refresh" false, only the row with that id is updated in place.
				int id = intent.getIntExtra("ID", 1337);
				int progress = intent.getIntExtra("progress", 0);
				long filesize = intent.getLongExtra("filesize", 0);
				Boolean refresh = intent.getBooleanExtra("refresh", false);
				int dlspeed = intent.getIntExtra("dlspeed", 0);
				refreshList(refresh, id, progress, filesize, dlspeed);
			}
			// remove file item
			if (intent.getAction().equals(REMOVEITEM_ACTION)) {
				// Unlike updateListView, this rebuilds the adapter without finishing the action
				// mode or notifying the host.
				values = getCurrentListValues(MainActivity.mCurrentPosition);
				dladapter = new DownloadAdapter(getSherlockActivity(),
						R.layout.list_item, getCurrentListValues(MainActivity.mCurrentPosition));
				setListAdapter(dladapter);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A ListFragment with a custom layout needs a ListView with id android.R.id.list in it;
		// getListView relies on that.
		View view = inflater.inflate(R.layout.main, container, false);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		datasource = new DownloadsDataSource(getActivity());
		// Opened before updateListView below, because getCurrentListValues queries the database
		// straight away.
		datasource.open();

		// During startup, check if arguments were passed to the
		// fragment.
		int pos = CAT_ALL;
		// Without arguments all downloads are shown.
		Bundle args = getArguments();
		if (args != null) {
			// Set list position based on argument passed in
			pos = args.getInt(ARG_POSITION);
		}
		// The drawer toggle flag is passed on to the host through mCallback.
		updateListView(pos, true);

	}

	public void onStart() {
		super.onStart();
		// Mode 0 is a private preferences file. The flag reads false when absent, so a first run
		// goes to registration.
		registerShown = getActivity().getSharedPreferences("settings", 0).getBoolean("registeredgcm",
				false);
		if (!registerShown) {
			Intent registerIntent = new Intent(getActivity(),
					RegisterActivity.class);
			// Transitions are overridden both before and after finish, and NO_ANIMATION is set, so
			// the switch to RegisterActivity shows no animation. The swipe setup below is skipped
			// on this path.
			getActivity().overridePendingTransition(0, 0);
			registerIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getActivity().finish();
			getActivity().overridePendingTransition(0, 0);
			startActivity(registerIntent);
		} else {
			modeCallback = new ModeCallback();
			listView = getListView();
			// undo mode
			UndoMode mode = UndoMode.SINGLE_UNDO;
			mSwipeDismissList = new SwipeDismissList(listView,
					new OnDismissCallback() {
						@Override
						public Undoable onDismiss(ListView listView,
								final int position) {

							// Dismiss element when swiped
							final Download itemToDelete = dladapter.getItem(position);
							dladapter.remove(dladapter.getItem(position));
							// Clears visible checkboxes and resets the selection count to zero
							// after any swipe.
							clearCheckedItems();
							dladapter.notifyDataSetChanged();

							return new Undoable() {

								@Override
								public void undo() {
									dladapter.insert(itemToDelete, position);
								}

								@Override
								public String getTitle() {
									return itemToDelete.getFileName()
											+ " removed from list";
								}

								@Override
								public void discard() {
									Log.i(TAG, "Removing item completely: "
											+ position);
									// Only the database row is deleted here. The file on disk is
									// left in place.
									datasource.deleteDownload(itemToDelete);
								}
							};
						}
					}, mode);
			// The undo popup hides itself after 5000 ms.
			mSwipeDismissList.setAutoHideDelay(5000);
			// The swipe list has to receive the list's touch events to detect swipes.
			listView.setOnTouchListener(mSwipeDismissList);

			// Create listener for listview clicks
			onListItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The adapter stores a DownloadHolder as each row's tag, so the Download comes
					// from the view rather than from the position.
					DownloadHolder holder = (DownloadHolder) v.getTag();
					Download download = holder.download;
					fileOpenHandle(download);
				}

			};
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		DownloadHolder holder = (DownloadHolder) view.getTag();
		Download download = holder.download;
		fileOpenHandle(download);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface
		try {
			// A host that doesn't implement the interface fails here with a message naming the
			// activity.
			mCallback = (OnListUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnListUpdateListener");
		}
	}

	@Override
	public void onResume() {
		// The flag is checked again, so an unregistered run neither opens the database nor
		// registers the receiver.
		registerShown = getActivity().getSharedPreferences("settings", 0).getBoolean(
				"registeredgcm", false);
		if (registerShown) {
			// Reopened here because onPause closed it; it is created only if onCreate never ran.
			if (datasource != null) {
				datasource.open();
			} else {
				datasource = new DownloadsDataSource(getActivity());
				datasource.open();
			}
			// Read on every resume, so a changed "delete file" setting is in effect before the
			// next delete action.
			getPrefs();
			IntentFilter filter = new IntentFilter();
			filter.addAction(UPDATE_ACTION);
			filter.addAction(REMOVEITEM_ACTION);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					updateReceiver, filter);
			// Reloads from the position the drawer currently holds, in case it changed while the
			// fragment was paused.
			updateListView(MainActivity.mCurrentPosition, true);
			// Check if downloaded files are still existing when user opens
			// application
			FileExistsTask fileExistsTask = new FileExistsTask(
					getSherlockActivity());
			// Runs in the background each time the fragment resumes, checking that downloaded
			// files still exist.
			fileExistsTask.execute((String[]) null);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Close an open action mode
		if (mActionMode != null) {
			// Finishing triggers onDestroyActionMode, which clears the checked rows.
			mActionMode.finish();
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				updateReceiver);
		datasource.close();
		super.onPause();
	}

	public void onStop() {
		super.onStop();
		// Close swipe to dismiss
		if (mSwipeDismissList != null) {
			// Pending swipe removals are discarded instead of staying undoable, and for this
			// callback that deletes their database rows.
			mSwipeDismissList.discardUndo();
		}
	}

	// Update method
	public void updateListView(int position, boolean toggleDrawer) {
		// Any open action mode is finished first, which clears checkboxes and the selection count
		// before the adapter is replaced.
		if (mActionMode != null) {
			mActionMode.finish();
		}
		dladapter = new DownloadAdapter(getSherlockActivity(),
				R.layout.list_item, getCurrentListValues(position));
		setListAdapter(dladapter);
		mCallback.onListUpdate(toggleDrawer);
	}

	/**
	 * Returns a newly queried list each call and needs the data source to be open.
	 */
	private List<Download> getCurrentListValues(int position) {
		List<Download> values;
		// Each CAT_ position picks its downloads; any other position shows all downloads.
		switch (position) {
		case CAT_ALL:
			values = datasource.getAllDownloads();
			break;
		case CAT_MUSIC:
			values = datasource.getCategoryDownloads(MIME_MUSIC, false);
			break;
		case CAT_PICTURES:
			values = datasource.getCategoryDownloads(MIME_PICTURES, false);
			break;
		case CAT_VIDEOS:
			values = datasource.getCategoryDownloads(MIME_VIDEOS, false);
			break;
		case CAT_DOCS:
			// The returned list must be mutable, because the six extra queries are appended to it;
			// the category is the union of seven queries.
			values = datasource.getCategoryDownloads(MIME_DOCS, false);
			for (int i = 0; i < MIME_DOCSARR.length; i++) {
				values.addAll(datasource.getCategoryDownloads(MIME_DOCSARR[i],
						false));
			}
			break;
		case CAT_FOLDERS:
			// Folders are queried with no MIME term and the folder flag set.
			values = datasource.getCategoryDownloads(null, true);
			break;
		default:
			values = datasource.getAllDownloads();
			break;
		}
		return values;
	}

	public void refreshListViewCompletely() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		// Keeps the same category but, unlike updateListView, does not notify the host.
		values = getCurrentListValues(MainActivity.mCurrentPosition);
		dladapter = new DownloadAdapter(getSherlockActivity(), R.layout.list_item,
				values);
		setListAdapter(dladapter);
	}
	
	/**
	 * Walks only the rows currently laid out. Each child must be a RelativeLayout that contains
	 * download_checkbox.
	 */
	public void clearCheckedItems() {
		ListView list = getListView();
		CheckBox checkBox;
		for (int i = 0; i < list.getChildCount(); i++) {
			RelativeLayout listItem = (RelativeLayout) list.getChildAt(i);
			checkBox = (CheckBox) listItem.findViewById(R.id.download_checkbox);
			checkBox.setChecked(false);
		}
		Download.setSelectedCount(0);
	}

	/**
	 * Drives the contextual action bar for checked rows. Each action walks the adapter and acts on
	 * the items whose isSelected is true.
	 */
	private class ModeCallback implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Returning true lets the action mode start with the inflated menu.
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.actionmode, menu);

			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False reports that the menu was not changed.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Both counts index the current list adapter, which lacks a swiped row that the
			// database keeps until its undo is discarded.
			int size = getListAdapter().getCount();
			// Passed to FileMoveDialog along with the data source.
			int finalsize = getListAdapter().getCount();

			switch (item.getItemId()) {
			case R.id.action_share:
				Download download;
				ArrayList<Uri> uris = new ArrayList<Uri>();
				String mimetype = null;
				for (int i = 0; i < size; i++) {
					download = (Download) getListAdapter().getItem(i);
					if (download.isSelected()) {
						if (Download.getSelectedCount() <= 1){
							mimetype = download.getMimeType();
						} else {
							mimetype = "application/*";
						}
						File file = new File(download.getFilePath()
								+ download.getFileName());
						// File URIs are built by concatenating path and name, so the stored path
						// must end with a separator.
						Uri u = Uri.fromFile(file);
						uris.add(u);
					}
				}
				if (mimetype.equals("unknown")) {
					mimetype = "application/*";
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sharingIntent.setType(mimetype);
				sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				startActivity(Intent.createChooser(sharingIntent, "Share File"));
				break;
			case R.id.action_move:
				FileMoveDialog filedialog = new FileMoveDialog(getActivity(),
						finalsize, datasource);
				filedialog.show();
				break;
			case R.id.action_delete:
				Download element;
				// Reset so that, in a multi-file delete, only the first FileDeleteThread shows the
				// summary toast.
				messagedisplayed = false;
				// Both values are the selection count. FileDeleteThread uses counter to choose
				// between a single-file toast and a summary toast, and shows actualcount in the
				// summary.
				int counter = Download.getSelectedCount();
				int actualcount = Download.getSelectedCount();

				// REMOVE CHECKED ITEMS
				for (int i = 0; i < size; i++) {
					element = (Download) getListAdapter().getItem(i);

					// When checked item
					if (element.isSelected()) {
						// Progress from 0 to 99 counts as unfinished. If DownloadService is
						// running, the download is cancelled by broadcast and the row stays;
						// otherwise it is deleted like a finished one.
						if ((element.getProgress() >= 0)
								&& (element.getProgress() < 100)) {
							if (isDownloadServiceRunning()) {
								// Cancel download
								Intent cancelIntent = new Intent();
								cancelIntent
										.setAction(DownloadService.CANCEL_ACTION);
								cancelIntent.putExtra("id", element.getId());
								// This goes out as a global broadcast, not through
								// LocalBroadcastManager.
								getActivity().sendBroadcast(cancelIntent);
							} else {
								deleteFiles(element, counter, actualcount);
								// Removing the row shifts later rows down one place, so the index
								// and bound step back. For rows A,B,C with A selected: i becomes
								// -1, the loop makes it 0, and B is checked next.
								i--;
								size--;
							}
						} else {
							deleteFiles(element, counter, actualcount);
							i--;
							size--;
						}
					}
				}

				// Refresh the list if a visible download is still in progress
				ListView list = getListView();
				RelativeLayout listItem;
				ProgressBar progressBar;
				// A second pass over the visible rows reloads the whole list whenever a progress
				// bar shows a value strictly between 0 and 100.
				size = list.getChildCount();
				for (int i = 0; i < size; i++) {
					listItem = (RelativeLayout) list.getChildAt(i);
					if (listItem != null) {
						progressBar = (ProgressBar) listItem
								.findViewById(R.id.progressBar1);
						if ((progressBar.getProgress() > 0)
								&& (progressBar.getProgress() < 100)) {
							refreshListViewCompletely();
						}
					}
				}
				// Clean up
				if (mActionMode != null) {
					mActionMode.finish();
				}
				// Cleared so that later code sees no open action mode.
				mActionMode = null;
				break;

			case R.id.action_redownload:
				int transfermode;
				for (int i = 0; i < size; i++) {
					element = (Download) getListAdapter().getItem(i);
					if (element.isSelected()) {
						transfermode = element.getTransfermode();
						// Zip transfers cannot be redownloaded. The break leaves the for loop, so
						// any later selected items are skipped too.
						if ((transfermode == DownloadService.MODE_WLANZIP)
								|| (transfermode == DownloadService.MODE_WLANZIPRES)
								|| (transfermode == DownloadService.MODE_GDRIVEZIP)) {
							showToast(getActivity(),
									getString(R.string.msg_redownloadzipfile));
							break;
						} else if ((transfermode == DownloadService.MODE_WLAN || transfermode == DownloadService.MODE_WLANRES)
								&& (element.getProgress() == DownloadService.STATUS_COMPLETE)) {
							showToast(getActivity(),
									getString(R.string.msg_redownloadwlanfile));
							break;
						}
						// The service restarts the transfer for the existing id with the
						// "redownload" extra set.
						Intent serviceIntent = new Intent(getActivity(),
								DownloadService.class);
						serviceIntent.putExtra("link", element.getURL());
						serviceIntent.putExtra("filename",
								element.getDLFileName());
						serviceIntent.putExtra("redownload", true);
						serviceIntent.putExtra("id", element.getId());
						getActivity().startService(serviceIntent);
					}
				}
				break;

			default:

				break;
			}
			// Returning false does not mark the click as handled.
			return false;
		}

		/**
		 * Removes the database row and the adapter row. When the preference allows, it also
		 * deletes the file on a worker thread.
		 */
		private void deleteFiles(Download element, int counter, int actualcount) {
			datasource.deleteDownload(element);
			dladapter.remove(element);
			dladapter.notifyDataSetChanged();
			// Check if file deletion is enabled
			if (prefDeleteFile) {
				// The file is deleted on a separate thread so the UI thread doesn't wait for file
				// I/O.
				Thread t = new Thread(new FileDeleteThread(getActivity(), element
						.getFilePath(), element.getFileName(), counter,
						actualcount));
				t.start();
			}

			int transfermode = element.getTransfermode();
			if ((transfermode == DownloadService.MODE_WLANZIP)
					|| (transfermode == DownloadService.MODE_WLANZIPRES)
					|| (transfermode == DownloadService.MODE_GDRIVEZIP)) {
				// For zip transfers the stored path is a folder, and it is removed only if it is a
				// directory with no entries.
				File zipfolder = new File(element.getFilePath());
				if ((zipfolder.isDirectory())
						&& (zipfolder.list().length == 0)) {
					zipfolder.delete();
				}
			}
			// Cancels the existing notification
			NotificationManager mManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notifications use the download id as their id, so this cancels the one for this
			// download.
			mManager.cancel(element.getId());
		}

		/**
		 * Runs whenever the mode ends, whether by finish() or by the user.
		 */
		public void onDestroyActionMode(ActionMode mode) {
			// Deselect all checked items on close action bar
			clearCheckedItems();
		}
	}

	/**
	 * The host activity must implement this; updateListView calls it after each reload.
	 */
	public interface OnListUpdateListener {
		public void onListUpdate(boolean toggleDrawer);
	}

	/**
	 * Deletes one file and reports the result through a toast. context, actualcount and filename
	 * are static, so the handler always reads the values from the most recently constructed
	 * instance.
	 */
	public static class FileDeleteThread implements Runnable {
		static Context context;
		File file;
		int counter;
		static int actualcount;
		static String filename;

		public FileDeleteThread(Context context, String filepath,
				String filename, int counter, int actualcount) {
			FileDeleteThread.context = context;
			FileDeleteThread.filename = filename;
			this.file = new File(filepath + filename);
			this.counter = counter;
			FileDeleteThread.actualcount = actualcount;
		}

		public void run() {
			// The result is passed to the handler as a message code, because the toast must be
			// shown on the handler's thread.
			boolean deleted = file.delete();
			// Only returns count in case of multiple file removal
			if (counter > 1) {
				if (!messagedisplayed) {
					handler.sendEmptyMessage(0);
				}
				messagedisplayed = true;

			} else if (counter == 1) {
				// Code 1 reports success and code 2 reports failure for a single file.
				if (deleted) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
			}

		}

		/**
		 * Created without a Looper, so it binds to the thread that initialises the class. That is
		 * the UI thread, where deleteFiles constructs the first instance.
		 */
		private static final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String message = null;
				// Code 0 builds the count message from actualcount, for example 3 files; code 1
				// names the deleted file; any other code names the file that could not be deleted.
				if (msg.what == 0) {
					message = context
							.getString(R.string.msg_removingmultiplefile)
							+ actualcount
							+ context
									.getString(R.string.msg_removingmultiplefile2);
				} else if (msg.what == 1) {
					message = context.getString(R.string.msg_removingfile)
							+ filename + context.getString(R.string.msg_end);
				} else {
					message = context.getString(R.string.msg_errremovingfile)
							+ filename + context.getString(R.string.msg_end);
				}
				showToast(context, message);
			}
		};
	}

	private void fileOpenHandle(Download download) {
		// Incomplete downloads and unknown types get an explanatory dialog instead of an open
		// attempt.
		if (download.getProgress() != DownloadService.STATUS_COMPLETE) {
			showHandleDialog(getString(R.string.handler_dialog_incomplete));
			return;
		} else if (download.getMimeType().equals("unknown")) {
			showHandleDialog(getString(R.string.handler_dialog_unknown));
			return;
		}
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(download.getFilePath() + download.getFileName());
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, download.getMimeType());
		// NEW_TASK starts the viewer in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The extension is taken from the file URI and is used only in the messages.
		String fileextension = MimeTypeMap.getFileExtensionFromUrl(uri
				.toString());

		// Check if there is an app that can handle intent
		PackageManager packageManager = getActivity().getPackageManager();
		// Only activities matching the default category are counted. With none, a dialog names the
		// extension instead of starting anything.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.isEmpty()) {
			showHandleDialog(getString(R.string.handler_dialog_noapp)
					+ fileextension + getString(R.string.handler_dialog_file));
		} else {
			String message = getString(R.string.msg_openfile)
					+ download.getFileName() + getString(R.string.msg_end);

			// If the start fails anyway, the toast message is replaced, and a toast is shown
			// whether or not the viewer opened.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// In case of unknown mimetype
				if (fileextension.equals("dog"))
					message = "Yes, This is Dog";
				else
					message = getString(R.string.msg_unknownfiletype)
							+ fileextension
							+ getString(R.string.msg_unknownfiletype2);
			}
			showToast(getActivity(), message);
		}
	}

	private void showHandleDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.handler_dialog_title));
		builder.setMessage(message);
		// Add the buttons
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});
		builder.show();
	}

	private static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private void getPrefs() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Defaults to true, so files are deleted from disk unless the user turns this off.
		prefDeleteFile = sharedPrefs.getBoolean("pref_remove_file", true);
	}

	private void refreshList(Boolean refresh, int id, int progress,
			long filesize, int dlspeed) {
		// A true flag refills the adapter with a fresh query; otherwise only the row for the given
		// id gets the new progress, size and speed.
		if (refresh) {
			((DownloadAdapter) listView.getAdapter()).refill(getCurrentListValues(MainActivity.mCurrentPosition));
		} else {
			((DownloadAdapter) listView.getAdapter()).refreshItem(
					getCurrentListValues(MainActivity.mCurrentPosition), id, progress,
					filesize, dlspeed);
		}
	}

	/**
	 * Matches running services by DownloadService's fully qualified class name. Integer.MAX_VALUE
	 * keeps the list from being cut short.
	 */
	private boolean isDownloadServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("ch.ralnetia.filepush.DownloadService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void animateListItem(Context context, Download element, int animation) {
		// startanim
		Animation anim = AnimationUtils.loadAnimation(context, animation);
		// 500 ms is both the animation length and the delay before the row is removed below.
		anim.setDuration(500);
		if (listView != null) {
			try {
				listView.getChildAt(dladapter.getPosition(element))
						.startAnimation(anim);
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}

		// remove element after delay
		new Handler().postDelayed(new Runnable() {
			public void run() {
				datasource.deleteDownload(element);
				dladapter.remove(element);
				dladapter.notifyDataSetChanged();
			}
		}, anim.getDuration());
	}
}

/*
 * Builds a folder-browsing dialog that starts at external storage and, on confirm, moves the
 * selected finished downloads into the folder being shown. mCurrentDir and mFileList are shared
 * state: loadFileList replaces both when a navigation target can be read, refreshAdapter then
 * rebuilds the list and title from them, and the positive button reads mCurrentDir as the move
 * target. Each attempted move writes a path back through the datasource and sends a local
 * broadcast so the file list redraws that row.
 */
package ch.ralnetia.filepush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class FileMoveDialog extends AlertDialog.Builder {
	public static final String TAG = "FileMoveDialog";

	/**
	 * Kept so refreshAdapter can rewrite the title to the current path after each navigation.
	 */
	View customTitle;
	/**
	 * Names of subdirectories only, because the filter in loadFileList accepts directories alone;
	 * starts empty so sorting works before any load.
	 */
	private String[] mFileList = new String[0];
	private String mChosenFile;
	/**
	 * Absolute path of the folder being shown, and the destination of the move.
	 */
	private String mCurrentDir;

	public FileMoveDialog(final Context context, final int size, final DownloadsDataSource datasource) {
		super(context);

		// Gets the System's external storage path
		final String startPath = Environment.getExternalStorageDirectory().getPath();
		// Fills mCurrentDir and mFileList before the adapter below reads them; an unreadable start
		// leaves no folders and startPath as the current directory.
		mCurrentDir = startPath;
		loadFileList(context, "" + Environment.getExternalStorageDirectory());
		setInverseBackgroundForced(true);
		// The context is cast to Activity to reach its layout inflater, so callers must pass an
		// Activity.
		customTitle = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_title, null);

		setCustomTitle(customTitle);
		TextView titleText = (TextView) customTitle.findViewById(R.id.title);
		titleText.setText(startPath);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1);

		// Add the parent entry followed by the sorted subdirectories
		adapter.add("..");
		Arrays.sort(mFileList);
		for (int i = 0; i < mFileList.length; i++) {
			adapter.add(mFileList[i]);
		}

		ListView myList = new ListView(context);
		myList.setAdapter(adapter);
		// navigate up or into the clicked directory
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The ".." row loads the parent of the current folder, e.g. /storage/emulated/0
				// gives /storage/emulated; when loadFileList returns false the list and title stay
				// as they were.
				if (adapter.getItem(position) == "..") {
					File selected = new File(mCurrentDir);
					if (loadFileList(context, selected.getParent())) {
						
						refreshAdapter(adapter);
					}
				} else {
					mChosenFile = adapter.getItem(position);
					// The child path is the current folder, a slash and the clicked name, e.g.
					// /sdcard + "/" + Music gives /sdcard/Music.
					if (loadFileList(context, mCurrentDir + "/" + mChosenFile)) {
						refreshAdapter(adapter);																				
					}
				}
			}
		});
							

		setView(myList);
		

		setPositiveButton(context.getString(R.string.dialog_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Walks the first size rows of the shared download adapter, so size must
						// not exceed its row count.
						for (int i = 0; i < size; i++) {
							Download element = FileListFragment.dladapter.getItem(i);
							// Only selected downloads that are not in progress move: a progress of
							// 45 is skipped, while 100 or a negative value passes.
							if (element.isSelected() && (element.getProgress() < 0 || element.getProgress() >= 100)) {		
								File selected = new File(mCurrentDir+"/"+element.getFileName());
								File targetDir = new File(mCurrentDir);
		
								// Writability is checked per download, so an unwritable folder
								// shows one toast for each qualifying download.
								if (!targetDir.canWrite()) {
									showToast(context, context.getString(R.string.msg_err_write));
								} else {
									// The stored path is joined straight to the file name, so it
									// has to end with a separator, as the path written below does.
									File source = new File(element.getFilePath()+element.getFileName());
									// renameTo reports failure by returning false rather than
									// throwing, e.g. when source and target are on different
									// mounts.
									boolean success = source.renameTo(selected);								
									if (success) {				
										// Stores the folder with a trailing slash so the join used
										// for the source path still works on a later move.
										datasource.updateDownloadPath(element.getId() ,mCurrentDir+"/");
										
									} else {
										showToast(context, context.getString(R.string.msg_errmovingfile)+element.getFileName());
										// After a failed rename the file is still where the stored path
										// says.
										datasource.updateDownloadPath(element.getId() ,element.getFilePath());

									}						
									// The broadcast goes out after every attempt, failed or not,
									// with refresh set so the list reloads the row.
									Intent updateIntent = new Intent();
									updateIntent
											.setAction(FileListFragment.UPDATE_ACTION);
	
									updateIntent.putExtra("ID", element.getId());
									updateIntent.putExtra("progress", element.getProgress());
									updateIntent.putExtra("filesize", element.getFileSize());
									updateIntent.putExtra("refresh", true);
									LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);		
								}
							}	
						}						
					}
				});
		setNegativeButton(context.getString(R.string.dialog_negative),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

	}

	/**
	 * Rebuilds the rows from mFileList; ".." is left out when the current folder is the root "/",
	 * so browsing cannot go above it.
	 */
	private void refreshAdapter(final ArrayAdapter<String> adapter){
		adapter.clear();
		 if(!mCurrentDir.equals("/")){
			 adapter.add("..");
		 }
		Arrays.sort(mFileList);
		for (int i = 0; i < mFileList.length; i++) {
			adapter.add(mFileList[i]);
		}
		TextView titleText = (TextView) customTitle.findViewById(R.id.title);
		titleText.setText(mCurrentDir);
	}
	
	/**
	 * Returns false and shows a toast without touching state when the path cannot be read;
	 * otherwise returns true and, if the folder exists, sets mCurrentDir to its absolute path and
	 * mFileList to its subdirectory names.
	 */
	private boolean loadFileList(Context context, String path) {
		boolean result = false;
		File directory = new File(path);

		if (!directory.canRead()) {
			showToast(context, context.getString(R.string.msg_err_read));
		} else {
			try {
				// Creates the folder if it is missing; a SecurityException is only logged, and the
				// exists check below decides what happens next.
				directory.mkdirs();
			} catch (SecurityException e) {
				Log.e(TAG, "unable to write on the sd card " + e.toString());
			}
			if (directory.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						
						return sel.isDirectory();
					}
				};
				mCurrentDir = directory.getAbsolutePath();
				mFileList = directory.list(filter);
				
			} else {
				mCurrentDir = null;
				mFileList = new String[0];
			}
			result = true;
		}
		return result;
	}

	private void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Offers the same folder browser from a caller-chosen start path, but on confirm it reports the
 * folder instead of moving files. loadFileList updates the shared mCurrentDir and mFileList on
 * each readable navigation, and refreshAdapter redraws the rows and title from them. The positive
 * button sends the chosen folder and the caller's preference key in a local broadcast with
 * Preferences.REFRESH_ACTION, so the receiver can store the path under that key.
 */
package ch.ralnetia.filepush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class FolderPickerDialog extends AlertDialog.Builder {
	public static final String TAG = "FolderPickerDialog";

	View customTitle;
	private String[] mFileList = new String[0];
	private String mChosenFile;
	private String mCurrentDir;

	/**
	 * startPath is the first folder shown; prefKey is not read here but is sent back unchanged so
	 * the receiver knows which setting the folder is for.
	 */
	public FolderPickerDialog(final Context context, String startPath, final String prefKey) {
		super(context);
		// Fills mCurrentDir and mFileList from startPath before the adapter reads them; an
		// unreadable start leaves no folders and startPath as the current directory.
		mCurrentDir = startPath;
		loadFileList(context, startPath);
		
		setInverseBackgroundForced(true);
		// The context must be an Activity, since its layout inflater is used for the title view.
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
				// ".." moves to the parent of the current folder; an unreadable parent leaves the
				// list and title unchanged.
				if (adapter.getItem(position) == "..") {
					File selected = new File(mCurrentDir);
					if (loadFileList(context, selected.getParent())) {				
						refreshAdapter(adapter, context);
					}
				} else {
					mChosenFile = adapter.getItem(position);
					// Opens the clicked subfolder by appending "/" and its name to the current
					// path.
					if (loadFileList(context, mCurrentDir + "/" + mChosenFile)) {
						refreshAdapter(adapter, context);																				
					}
				}
			}
		});
							

		setView(myList);
		

		setPositiveButton(context.getString(R.string.dialog_positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
								// Confirming picks the folder being shown, not the last clicked
								// row.
								File selected = new File(mCurrentDir);
								
								// An unwritable folder gets a toast and no broadcast, so the
								// setting keeps its old value.
								if (!selected.canWrite()) {
									Toast.makeText(context, context.getString(R.string.msg_err_write), Toast.LENGTH_SHORT).show();
								} else {
									Intent resultIntent = new Intent();
									// The path is sent with a trailing slash, e.g.
									// /sdcard/Download/, so it can be joined directly to a file
									// name.
									resultIntent.putExtra("filepath", mCurrentDir+ "/");
									resultIntent.putExtra("prefkey", prefKey);
									resultIntent.setAction(Preferences.REFRESH_ACTION);
									// Local to the app, so no other app can set a preference this way.
									LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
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
	 * Clears and refills the rows from mFileList, leaving out ".." at the root "/", then shows the
	 * new path in the title.
	 */
	private void refreshAdapter(final ArrayAdapter<String> adapter, final Context context){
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
	 * Returns false with a toast when the path cannot be read and leaves state alone; otherwise
	 * returns true after setting the current folder and its sorted-later subdirectory names, or
	 * clearing them if the folder still does not exist.
	 */
	private boolean loadFileList(Context context, String path) {
		boolean result = false;
		File directory = new File(path);

		if (!directory.canRead()) {
			Toast.makeText(context, context.getString(R.string.msg_err_read), Toast.LENGTH_SHORT).show();
		} else {
			try {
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
}

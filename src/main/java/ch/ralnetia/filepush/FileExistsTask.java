/*
 * Removes download records whose files are no longer on disk, and asks the file list to reload if
 * any were removed. doInBackground opens its own datasource, checks each record's path and returns
 * whether anything was deleted; onPostExecute then sends REMOVEITEM_ACTION locally only in that
 * case.
 */
package ch.ralnetia.filepush;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

import java.io.File;
import java.util.List;

public class FileExistsTask extends AsyncTask<String, Void, Boolean> {

	Context context;
	private DownloadsDataSource datasource;

	public FileExistsTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		boolean refresh = false;

		datasource = new DownloadsDataSource(context);
		datasource.open();
		List<Download> downloads = datasource.getAllDownloads();

		for (int i = 0; i < downloads.size(); i++) {
			String absoluteFile = downloads.get(i).getFilePath()
					+ downloads.get(i).getFileName();
			File file = new File(absoluteFile);
			int progress = downloads.get(i).getProgress();

			// Records still connecting or waiting have no file yet, so they are kept even though
			// the file is missing.
			if (!file.exists() && progress != DownloadService.STATUS_CONNECTING && progress != DownloadService.STATUS_WAITING) {
				datasource.deleteDownload(downloads.get(i));
				refresh = true;
			}
		}
		datasource.close();
		return refresh;
	}

	@Override
	protected void onPostExecute(Boolean refresh) {
		if (refresh) {
			Intent intent = new Intent();
			intent.setAction(FileListFragment.REMOVEITEM_ACTION);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
}

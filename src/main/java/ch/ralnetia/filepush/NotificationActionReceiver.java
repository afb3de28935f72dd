/*
 * Handles the retry and delete actions sent from download notifications. Retry restarts
 * DownloadService for the download id with redownload set. Delete cancels the notification with
 * that id, removes the database row, tells the file list to drop the item, and deletes the file on
 * disk through FileDeleteTask.
 */
package ch.ralnetia.filepush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

public class NotificationActionReceiver extends BroadcastReceiver {

	public static String RETRY_ACTION = "ch.ralnetia.filepush.broadcast.RETRYDOWNLOAD";
	public static String DELETE_ACTION = "ch.ralnetia.filepush.broadcast.DELETEDOWNLOAD";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The id is both the database id and the notification id; a fixed default is used when the
		// extra is missing.
		int id = intent.getIntExtra("id", 1337);
		// The two action checks are independent, and both require the intent to have an action.
		if (intent.getAction().equals(RETRY_ACTION)) {
			Intent downloadIntent = new Intent(context, DownloadService.class);
			downloadIntent.putExtra("redownload", true);
			downloadIntent.putExtra("id", id);
			Log.i("NotificationActionReceiver", "Got retry action: " + id);
			context.startService(downloadIntent);
		}
		if (intent.getAction().equals(DELETE_ACTION)) {
			String filename = intent.getStringExtra("filename");
			Log.i("NotificationActionReceiver", "Got delete action: " + filename);
			
			NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    // Cancels using the download id, which is also used as the notification id.
		    mManager.cancel(id);
		    
			DownloadsDataSource datasource = new DownloadsDataSource(context);
			datasource.open();
			// The row is read before it is deleted so its path and file name are still available
			// for removing the file.
			Download download = datasource.getDownloadFromId(id);
			datasource.deleteDownload(download);
			datasource.close();
			Intent removeIntent = new Intent();
			removeIntent.setAction(FileListFragment.REMOVEITEM_ACTION);
			LocalBroadcastManager.getInstance(context).sendBroadcast(removeIntent);
			// The file on disk is deleted only when a row was found, since its path and name come
			// from that row.
			if (download != null) {
				FileDeleteTask fileDeleteTask = new FileDeleteTask(context, download.getFilePath(), download.getFileName());
				fileDeleteTask.execute(id);
			}
		}
	}

}

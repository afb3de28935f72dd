/*
 * Android service that takes file transfer requests as start intents, stores each one through
 * DownloadsDataSource and runs at most one DownloadTask at a time, held in downloadTask.
 * onStartCommand settles the transfer mode, handles clipboard text itself, and otherwise hands off
 * to startDownload for a new row or startReDownload for a stored one. Both paths check Wi-Fi for
 * the LAN modes, start the task or mark the row STATUS_WAITING while another task runs, show a
 * notification and broadcast a list refresh to FileListFragment. Receivers registered in onCreate
 * and removed in onDestroy let a CANCEL_ACTION broadcast interrupt the running task and a
 * NEW_ACTION local broadcast start a task from its extras. Save folders come from shared
 * preferences keyed by the file's MIME type.
 */
package ch.ralnetia.filepush;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/*
 * Service for handling the downloads, downloadTask stored in this class
 */
public class DownloadService extends Service{
	public static final String TAG = "DownloadService";
	/**
	 * When true, onStartCommand prefixes the link with the Drive download address and posts two
	 * notifications showing the link and the mode.
	 */
	public static final Boolean DEBUG = false;
	/**
	 * Rebuilt on every createNotification call on older platforms, so it only ever holds the
	 * layout of the latest notification.
	 */
	RemoteViews contentView;
	NotificationManager mManager;
	/**
	 * The single running task; null until the first download. While its status is not FINISHED,
	 * new requests are only stored as STATUS_WAITING, and the cancel receiver casts it to
	 * DownloadTask to read its id.
	 */
	AsyncTask<String, Integer, Integer> downloadTask;
	CompleteNotification completeNotification;
	static int mProgressStatus = 0;
	/**
	 * Upper bound of the progress bars, so the default case in createNotification reads a progress
	 * value such as 42 as 42 percent.
	 */
	private static final int MAX_PROGRESS = 100;
	/**
	 * CANCEL_ACTION is received through a context-registered receiver, while NEW_ACTION is
	 * received only through LocalBroadcastManager and so only from inside the app process.
	 */
	public static String CANCEL_ACTION = "ch.ralnetia.filepush.broadcast.CANCELDOWNLOAD";
	public static String NEW_ACTION = "ch.ralnetia.filepush.broadcast.NEWDOWNLOAD";
	FileListFragment activity;
	Download download = null;
	/**
	 * Opened and closed around each operation rather than held open; startReDownload and the
	 * cancel receiver reuse the same instance.
	 */
	DownloadsDataSource dataSource;
	/**
	 * MODE_DEPR is the default when the intent carries no transfermode and is replaced using the
	 * lanmode extra; the RES variants are tested for Wi-Fi only when a download is retried.
	 */
	public static final int MODE_DEPR = 100;
	public static final int MODE_WLAN = 200;
	public static final int MODE_WLANRES = 205;
	public static final int MODE_WLANZIP = 250;
	public static final int MODE_WLANZIPRES = 255;
	public static final int MODE_GDRIVE = 300;
	public static final int MODE_GDRIVEZIP = 350;
	/**
	 * MODE_CLIPBOARD and MODE_DEBUG are also passed as the progress argument of
	 * createNotification, where they fall outside both the 0–100 percentage range and the 100–106
	 * status codes.
	 */
	public static final int MODE_CLIPBOARD = 400;
	public static final int MODE_DEBUG = 500;

	/**
	 * STATUS_CONNECTING and STATUS_COMPLETE equal 0 and 100 percent, so one int can carry either a
	 * percentage or a status code; the codes 101–106 lie above the progress range.
	 */
	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_COMPLETE = 100;
	public static final int STATUS_CANCELLED = 101;
	public static final int STATUS_WAITING = 102;
	public static final int STATUS_ERROR = 103;
	public static final int STATUS_ERROR_STORAGE = 104;
	public static final int STATUS_ERROR_NETWORK = 105;
	public static final int STATUS_ERROR_WIFI = 106;

	/**
	 * Reads the request extras and takes one of three paths: clipboard text is copied and
	 * announced with no download, a redownload reloads a stored row by id, and anything else
	 * creates a new row. The download paths return START_STICKY, so the system may restart the
	 * service with a null intent, which the check below handles.
	 */
	@SuppressLint("NewApi")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A sticky restart after the process was killed brings no intent and nothing to download
        if (intent == null){
        	stopSelf();
        	return START_NOT_STICKY;
        }

        // Both names come from the same extra: dlfileName is URL-encoded later for the request,
        // while fileName stays raw for the file on disk and the notifications.
        String link = intent.getStringExtra("link");
        String dlfileName = intent.getStringExtra("filename");
        String fileName = intent.getStringExtra("filename");
        String lan = intent.getStringExtra("lanmode");
        // Senders that pass no transfermode must pass lanmode instead, because lan is dereferenced
        // whenever the mode stays MODE_DEPR on a new request.
        int transfermode = intent.getIntExtra("transfermode", MODE_DEPR);
        Boolean redownload = intent.getBooleanExtra("redownload", false);
        int id = 0;

        // useful for debugging
        if (DEBUG){
	        link = "https://drive.google.com/uc?export=download&confirm=no_antivirus&id=" + link;
        	 Log.d(TAG, "LNK: " + link);
        	 Log.d(TAG, "DLMODE: " + transfermode);
         	Intent notificationIntent = new Intent(this, MainActivity.class);
         	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         	createNotification(this, 9001, link, MODE_DEBUG, notificationIntent, null);
         	createNotification(this, 9002, transfermode + "", MODE_DEBUG, notificationIntent, null);
        }


		// Example: no transfermode and lanmode "True" gives MODE_WLAN (200), "False" gives
		// MODE_GDRIVE (300), and any other text leaves MODE_DEPR unchanged.
		if (!redownload){
	        if (transfermode == MODE_DEPR && lan.equals("True"))
	        	transfermode = MODE_WLAN;
	        if (transfermode == MODE_DEPR && lan.equals("False"))
	        	transfermode = MODE_GDRIVE;
        }else{
        	// 1337 marks a missing id; it is checked again below before any retry starts.
        	id = intent.getIntExtra("id", 1337);
        }

        // In the Drive modes the link extra holds only a file id, which is appended to the Drive
        // download address before the task uses it.
        if (transfermode == MODE_GDRIVE || transfermode == MODE_GDRIVEZIP)
        	link = "https://drive.google.com/uc?export=download&confirm=no_antivirus&id=" + link;

           //Edit the Clipboard (special case, no download is started)
            if (transfermode == MODE_CLIPBOARD){
            	ClipboardManager clipboard = (ClipboardManager)  getSystemService(Context.CLIPBOARD_SERVICE);
            	// Double spaces in the sent text become line breaks before the text is placed on
            	// the clipboard.
            	String clipboardText = fileName.replace("  ", "\n");
            	clipboard.setText(clipboardText);
             	Intent notificationIntent;
            	// A non-null result makes tapping the notification open that address in a viewer
            	// instead of the main activity.
            	String url = getURL(clipboardText);
            	//If clipboard content is URL, open it as browser link
	            if (url != null){
	                notificationIntent = new Intent(android.content.Intent.ACTION_VIEW);
	                notificationIntent.setData(Uri.parse(url));
	            }else{
	                notificationIntent = new Intent(this, MainActivity.class);
	                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            }

	            Random random = new Random();
	            int Low = 0;
	            int High = 900000;

	            // Random ids from 0 to 899999 keep successive clipboard notifications from
	            // replacing each other.
	            createNotification(this, random.nextInt(High-Low) + Low, clipboardText, MODE_CLIPBOARD, notificationIntent, null);
	            // The clipboard path never starts a task, so the service stops here unless an
	            // earlier download is still running.
	            stopSelfWhenIdle();
	            return START_STICKY_COMPATIBILITY;
            }else{
            	if (redownload){
            		// A retry without an id starts nothing, and the service keeps running.
            		if (intent.getIntExtra("id", 1337) == 1337)
            			return START_STICKY;
            		else
            			startReDownload(id);
            	}else{
            		startDownload(link, dlfileName, fileName, transfermode);
            	}
            }


        return START_STICKY;
	}

	/**
	 * Creates the database row for a new request, then either fails it on missing Wi-Fi, starts
	 * the task, or stores it as waiting behind the running task. In every case where the row
	 * exists it shows a notification and broadcasts a refresh.
	 */
	private void startDownload(String link, String dlfileName, String fileName, int transfermode){
         // The order matters: the save folder depends on the MIME type, and the collision check
         // needs the folder to probe for existing files.
         String mimeType = getMimeType(fileName);
         String filePath = getStartPath(getApplicationContext(), fileName);
         String usablefileName = getUsablefileName(filePath, fileName);
         long initProgress = 0;

         long currentTime = System.currentTimeMillis();
         //Make correct filename for downloading
         try {
			// The encoded name is only used for the request, so spaces become '+' there. UTF-8 is
			// a charset every Java platform must support, so the catch keeps the raw name only in
			// theory.
			dlfileName = URLEncoder.encode(dlfileName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

         dataSource = new DownloadsDataSource(getBaseContext());
         dataSource.open();
         // The row starts with progress 0, file size 0 and the current time in milliseconds.
         download = dataSource.createDownload(usablefileName, dlfileName, initProgress, filePath, mimeType, 0, link, currentTime, transfermode);

         // When no row is created, the method does nothing further: no task, no notification and
         // no broadcast.
         if (download != null){
        	 int id = download.getId();
        	 Boolean wifi = true;
        	 Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        	 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

         	// Only WLAN and WLANZIP are checked here; the RES variants are checked only in
         	// startReDownload.
         	if (transfermode == MODE_WLAN || transfermode == MODE_WLANZIP){
         		if (!wifiConnected()){
         			wifi = false;
         			dataSource.updateDownload(initProgress + "", STATUS_ERROR_WIFI, link, id);
            		dataSource.close();
            		createNotification(getBaseContext(), id, usablefileName, STATUS_ERROR_WIFI, notificationIntent, null);
            		 // The failed request needs nothing more from the service, so it stops unless
            		 // another task is running.
            		 stopSelfWhenIdle();
         		}
         	}

         	if (wifi){
        		 int status = STATUS_CONNECTING;

        		 // The service keeps a one-slot queue: a running task leaves this row as
        		 // STATUS_WAITING until a NEW_ACTION broadcast starts it. In both branches the
        		 // database is closed before the task starts.
        		 if (downloadTask != null){
        			 if (downloadTask.getStatus() != AsyncTask.Status.FINISHED){
        				 // Download is currently occuring, update the state and close the database
         				status = STATUS_WAITING;
         				dataSource.updateDownload(initProgress + "", STATUS_WAITING, link, id);
                		dataSource.close();
        			 }else{
        				 // No asynchronous task is currently running, therefore close the database and start the task
                		 dataSource.close();
        				 downloadTask = new DownloadTask(getBaseContext(), usablefileName, dlfileName, id, filePath).execute(link);
        			 }
        		 }else{
        			// Creates the task if it has not yet been created, close the database and start the task
                	 dataSource.close();
        			 downloadTask = new DownloadTask(getBaseContext(), usablefileName, dlfileName, id, filePath).execute(link);
        		 }


        		 //Old Android versions use the custom notification layout
        		 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
        			 createNotification(getBaseContext(), id, usablefileName, status, notificationIntent, null);
        		 }else{

        			 ProgressNotification progressNotification = new ProgressNotification();
        			 progressNotification.showProgressNotification(getBaseContext(), id, filePath, usablefileName, status);

        		 }
         	}

         //Send the update to the main activity
        long filesize = 0;
    	// The refresh is sent even after a Wi-Fi failure, so the list always reloads the new row;
    	// size and progress are reported as 0.
    	Intent addIntent = new Intent();
    	addIntent.setAction(FileListFragment.UPDATE_ACTION);
    	addIntent.putExtra("filesize", filesize);
    	addIntent.putExtra("ID", id);
    	addIntent.putExtra("progress", 0);
    	addIntent.putExtra("refresh", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(addIntent);

        }
	}

	/**
	 * Retries a stored download using the URL, file name and mode kept in its row, under the same
	 * id, so its notification and list entry are updated in place. A row with id rdId must exist,
	 * since element is dereferenced without a check.
	 */
	private void startReDownload(int rdId){
        //Store the data in the database
        if (dataSource == null){
            dataSource = new DownloadsDataSource(getBaseContext());
        }
        if(!dataSource.isOpen())
        	dataSource.open();

        Download element = dataSource.getDownloadFromId(rdId);

        String link = element.getURL();
        String dlfileName = element.getFileName();
        String fileName = element.getFileName();
        int transfermode = element.getTransfermode();

        // The folder is recomputed from the current preferences, but the collision check is not
        // run again, so the stored name is reused as is.
        String filepath = getStartPath(getApplicationContext(), fileName);
        // check and change the filename used for downloading
        try {
			dlfileName = URLEncoder.encode(dlfileName, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			dlfileName = element.getFileName();
		} catch (NullPointerException e) {
			e.printStackTrace();
			dlfileName = element.getFileName();
		}

    	 long initProgress = 0;
    	 int id = rdId;

    	 // Need to update the database to reflect the new state
    	dataSource.updateDownload(initProgress + "", STATUS_CONNECTING, link, rdId);

    	 Boolean wifi = true;
    	 Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
    	 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    	 Log.i(TAG, "Retrying download: " + link);

    	// Unlike startDownload, all four WLAN modes, including the RES variants, need Wi-Fi here.
    	if ((transfermode == MODE_WLAN || transfermode == MODE_WLANZIP
    			|| transfermode == MODE_WLANRES || transfermode == MODE_WLANZIPRES)&& (!wifiConnected())){
    			wifi = false;
    			dataSource.updateDownload(initProgress + "", STATUS_ERROR_WIFI, link, id);
        		dataSource.close();
        		createNotification(getBaseContext(), id, fileName, STATUS_ERROR_WIFI, notificationIntent, null);
        		stopSelfWhenIdle();
    	}

    	if (wifi){
    		 int status = STATUS_CONNECTING;

    		 // Same one-slot queue as in startDownload: a running task turns this retry into
    		 // STATUS_WAITING.
    		 if (downloadTask != null){
    			 if (downloadTask.getStatus() != AsyncTask.Status.FINISHED){
     				status = STATUS_WAITING;
     				dataSource.updateDownload(initProgress + "", STATUS_WAITING, link, id);
            		dataSource.close();
    			 }else{
            		 dataSource.close();
    				 downloadTask = new DownloadTask(getBaseContext(), fileName, dlfileName, id, filepath).execute(link);
    			 }
    		 }else{
            	 dataSource.close();
    			 downloadTask = new DownloadTask(getBaseContext(), fileName, dlfileName, id, filepath).execute(link);
    		 }


    		 //Old Android versions use the custom notification layout
    		 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
    			 createNotification(getBaseContext(), id, fileName, status, notificationIntent, null);
    		 }else{
    			 ProgressNotification progressNotification = new ProgressNotification();
    			 progressNotification.showProgressNotification(getBaseContext(), id, filepath, fileName, status);
    		 }
     	}

     //Send the update to the main activity
    long filesize = 0;
	// The list is told to reload this row with its progress reset to 0.
	Intent addIntent = new Intent();
	addIntent.setAction(FileListFragment.UPDATE_ACTION);
	addIntent.putExtra("filesize", filesize);
	addIntent.putExtra("ID", id);
	addIntent.putExtra("progress", 0);
	addIntent.putExtra("refresh", true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(addIntent);

	}

    //Here the statusbar is created!
	/**
	 * Creates the notification for the download
	 *
	 * @param context The application context
	 * @param id The id of the notification
	 * @param fileName The name of the file to be downloaded
	 * @param progress The percentage that is downloaded, or a status code
	 * @param notificationIntent The intent to be launched when clicked on the notification
	 * @param ziplist The list of filenames involved in upacking the zip
	 */
	public void createNotification(Context context, int id, String fileName, int progress, Intent notificationIntent, ArrayList<String> ziplist){

		//Newer Android versions use the CompleteNotification
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Newer platforms hand everything to CompleteNotification and return; the field is
			// replaced on every call.
			completeNotification = new CompleteNotification();
			completeNotification.showNotification(context, id, getStartPath(context, fileName), fileName, progress, notificationIntent, ziplist);
			return;
		}

		// Indexes 0–9 are used below, so the array resource must hold at least ten entries:
		// connecting 0, complete 1, cancelled 2, waiting 3, error 4, storage 5, network 6, Wi-Fi
		// 7, in progress 8, clipboard 9.
		String[] statusCodes = context.getResources().getStringArray(R.array.statuscodes);

		//The time format follows the user's time settings
		Date time = new Date();
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		mManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

		// Cancel action if button has been pressed
        Intent cancelIntent = new Intent();
        cancelIntent.setAction(CANCEL_ACTION);
        cancelIntent.putExtra("id", id);

        // Using the notification id as the request code keeps each notification's pending intent
        // separate.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent,
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

		// The default layout has a progress bar; finished states swap it for statusbar_done, which
		// shows the time instead.
		contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
		Boolean ongoing = false;

    	// Example: 0 shows an indeterminate connecting bar, 42 falls to the default case with a
    	// bar at 42 of 100, 100 shows the completed layout, and 400 shows the clipboard layout.
    	switch(progress){
    		case STATUS_CONNECTING: ongoing = true;
    				contentView.setTextViewText(R.id.text, statusCodes[0]);
    				contentView.setProgressBar(R.id.status_progress_bar, MAX_PROGRESS, progress, true);
    				break;
    		case STATUS_COMPLETE: ongoing = false;

    			contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);

    			contentView.setTextViewText(R.id.time, timeFormat.format(time));
    			contentView.setTextViewText(R.id.text, statusCodes[1]);

    			break;
    		case STATUS_CANCELLED: ongoing = false;
    				contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);
    				contentView.setTextViewText(R.id.time, timeFormat.format(time));
        			contentView.setTextViewText(R.id.text, statusCodes[2]);
    				break;

    		case STATUS_WAITING: ongoing = true;
    				contentView.setTextViewText(R.id.text, statusCodes[3]);
    				contentView.setProgressBar(R.id.status_progress_bar, MAX_PROGRESS, progress, true);
    				break;
    		case STATUS_ERROR: ongoing = false;
    				contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);
    				contentView.setTextViewText(R.id.time, timeFormat.format(time));
        			contentView.setTextViewText(R.id.text, statusCodes[4]);
        			break;

    		case STATUS_ERROR_STORAGE: ongoing = false;
    				contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);
    				contentView.setTextViewText(R.id.time, timeFormat.format(time));
        			contentView.setTextViewText(R.id.text, statusCodes[5]);
        			break;

    		case STATUS_ERROR_NETWORK: ongoing = false;
    				contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);
    				contentView.setTextViewText(R.id.time, timeFormat.format(time));
        			contentView.setTextViewText(R.id.text, statusCodes[6]);
        			break;

    		case STATUS_ERROR_WIFI: ongoing = false;
    				contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);
    				contentView.setTextViewText(R.id.time, timeFormat.format(time));
        			contentView.setTextViewText(R.id.text, statusCodes[7]);
        			break;

    		case MODE_CLIPBOARD: ongoing = false;
    				contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);
        			contentView.setTextViewText(R.id.time, timeFormat.format(time));
        			contentView.setTextViewText(R.id.title, statusCodes[9]);
        			break;

    		case MODE_DEBUG: ongoing = false;
	        	contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar_done);
	        	contentView.setTextViewText(R.id.time, timeFormat.format(time));
	        	contentView.setTextViewText(R.id.title, "Debug Notification");
	        	break;
	        // Any value not matched above is treated as a percentage and drawn as a determinate
	        // bar.
	        default: ongoing = true;
	        		contentView.setTextViewText(R.id.text, statusCodes[8]);
	        		contentView.setProgressBar(R.id.status_progress_bar, MAX_PROGRESS, progress, false);
	        		break;
    	}

    	@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.ic_stat_filepush,
         fileName, System.currentTimeMillis());
    	// Running states cannot be swiped away; finished ones are removed when tapped.
    	if (ongoing)
    		notification.flags |= Notification.FLAG_ONGOING_EVENT;
    	else
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
         notification.contentView = contentView;
         notification.contentIntent = contentIntent;
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_filepush);
         contentView.setTextViewText(R.id.title, fileName);
         // Calling notify with the same id replaces the earlier notification, so each download's
         // notification changes in place as its status moves on.
         mManager.notify(id, notification);

    }

    /**
     * Takes the extension from the name's file URI and maps it through MimeTypeMap. A null name or
     * an unknown extension gives "unknown", which has no slash and so matches no folder category
     * in getStartPath.
     */
    private String getMimeType(String fileName){
    	String mimeType;
    	if (fileName != null){
            File selected = new File(fileName);
            Uri selectedUri = Uri.fromFile(selected);
            String fileExtension
            = MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if (mimeType == null)
            	mimeType = "unknown";
    	}else{
    		mimeType = "unknown";
    	}
    	return mimeType;
    }
    // When overwriting disabled find new filename
    private String getUsablefileName(String filePath, String fileName){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if(!prefs.getBoolean("pref_overwrite_file", false)){
                    // Path and name are joined directly, so filePath is expected to end in a
                    // separator, as the default from getStartPath does.
                    File file = new File(filePath + fileName);
                    int counter = 0;
                    while (file.exists()){
                        counter++;
                        Uri fileUri = Uri.fromFile(file);
                        String fileExtension
                        = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                        if (counter > 1){
                            // Example: "report.pdf" exists, so the first pass inserts "-1" before
                            // the dot, giving "report-1.pdf"; if that also exists, later passes
                            // replace the character before the dot, giving "report-2.pdf".
                            fileName = new StringBuffer(fileName).replace(fileName.length()-fileExtension.length()-2, fileName.length()-fileExtension.length()-1, counter + "").toString();
                        }else{
                            fileName = new StringBuffer(fileName).insert(fileName.length()-fileExtension.length()-1, "-" + counter).toString();
                        }
                        file = new File(filePath + fileName);
                    }
        }
        return fileName;
    }

    // Stops the service unless a download runs: stopping drops the receivers that cancel it and start the queue after it
    private void stopSelfWhenIdle(){
    	if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED)
    		stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter cancelFilter = new IntentFilter();
        IntentFilter newFilter = new IntentFilter();
        cancelFilter.addAction(CANCEL_ACTION);
        newFilter.addAction(NEW_ACTION);

        // Each receiver must be unregistered through the same mechanism in onDestroy.
        registerReceiver(cancelBroadcastReceiver, cancelFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(newBroadcastReceiver, newFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any database left open by a retry or a cancel is closed when the service ends.
        if (dataSource != null)
        	dataSource.close();
        unregisterReceiver(cancelBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newBroadcastReceiver);
    }

    /**
     * Expects downloadTask and dataSource to be set already. While any task is running, the given
     * id is marked cancelled, so a waiting row can be cancelled this way too, but only a matching
     * running task is actually interrupted.
     */
    private BroadcastReceiver cancelBroadcastReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context arg, Intent intent)
    	{
                    String action = intent.getAction();
                    if (action.equals(CANCEL_ACTION))
                    {
						int id = intent.getIntExtra("id", 1337);
                        dataSource.open();
						Download cancelDownload = dataSource.getDownloadFromId(id);
                        if (downloadTask.getStatus() != AsyncTask.Status.FINISHED){
			                dataSource.updateDownload(cancelDownload.getFileSize() + "", STATUS_CANCELLED, cancelDownload.getURL(), id);
			                Intent notificationIntent = new Intent(arg, MainActivity.class);
			                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                createNotification(arg, id, cancelDownload.getFileName() , STATUS_CANCELLED, notificationIntent, null);
							//Send the update to the main activity
							Intent updateIntent = new Intent();
							updateIntent.setAction(FileListFragment.UPDATE_ACTION);
							updateIntent.putExtra("ID", id);
							updateIntent.putExtra("refresh", true);
							LocalBroadcastManager.getInstance(arg).sendBroadcast(updateIntent);
                        }
                        // cancel(true) lets the task's thread be interrupted as well as flagged as
                        // cancelled.
                        if (((DownloadTask) downloadTask).id == id)
                        	downloadTask.cancel(true);
                        dataSource.close();
                    }
    	}
    };

    /**
     * Replaces downloadTask with a new task built from the broadcast's extras, without checking
     * whether the current task has finished; a missing id falls back to 1337.
     */
    private BroadcastReceiver newBroadcastReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context arg, Intent intent)
    	{
                    String action = intent.getAction();
                    if (action.equals(NEW_ACTION))
                    {
                         String fileName = intent.getStringExtra("filename");
                         String dlfileName = intent.getStringExtra("dlfilename");
						 int id = intent.getIntExtra("id", 1337);
                         String URL = intent.getStringExtra("url");
                         String filepath = intent.getStringExtra("filepath");
                         downloadTask = new DownloadTask(getBaseContext(), fileName, dlfileName, id, filepath).execute(URL);
                    }
    	}
    };

    /**
     * True only when the Wi-Fi network is connected; a mobile data connection does not count.
     */
    private Boolean wifiConnected(){
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return mWifi.isConnected();
    }

    private String getStartPath(Context context, String fileName){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File externalFilesDir = context.getExternalFilesDir(null);
        // The default folder is the parent of the app's external files directory, with a trailing
        // slash, or null when external storage is unavailable.
        String appPath = externalFilesDir == null ? null : externalFilesDir.getParentFile().getAbsolutePath() + "/";
        String filePath = prefs.getString("pref_default_path", appPath);
        String mimeType = getMimeType(fileName);
        String type[] = mimeType.split("/");
        // Only one of the audio, image, video and text checks can match a type, but documentCheck
        // can also route other types, such as application types, to the documents folder. Example:
        // "image/png" uses pref_filter_pictures, or the default folder if that preference is
        // unset.
        if(type[0].equals("audio"))
        	filePath = prefs.getString("pref_filter_music", filePath);
        if(type[0].equals("image"))
        	filePath = prefs.getString("pref_filter_pictures", filePath);
        if(type[0].equals("video"))
        	filePath = prefs.getString("pref_filter_videos", filePath);
        if(type[0].equals("text") || (documentCheck(mimeType)))
        	filePath = prefs.getString("pref_filter_documents", filePath);
        return filePath;
    }

    private String getURL(String message){
	    	String URL = null;
	    	// Splits on single whitespace characters and tries every token. Tokens without a known
	    	// protocol throw and are skipped, and the last valid token wins, so text with no valid
	    	// URL gives null.
	    	String[] seperate = message.split("\\s");
	    	for (String string : seperate){
	    		try
	    		{
	    		    URL url = new URL(string);
	    		    URL = url.toString();
	    		}
	    		catch (MalformedURLException e)
	    		{
	    		    e.printStackTrace();
	    		}
	    	}
	    	return URL;
    	}

    private Boolean documentCheck(String mimeType){
    	// Matches by substring, so any entry of FileListFragment.MIME_DOCSARR found anywhere in
    	// the type counts as a document.
    	for (int i = 0; i < FileListFragment.MIME_DOCSARR.length; i++){
    		if (mimeType.contains(FileListFragment.MIME_DOCSARR[i]))
    			return true;
    	}
    	return false;
    }
}

/*
 * Downloads the file behind one stored download record to local storage on a background thread,
 * then records and announces the outcome. The constructor loads the record by id together with its
 * transfer mode. doInBackground resolves a reachable host for the WLAN modes, then streams the
 * response to filepath plus filename under a partial wake lock, publishing progress and speed at a
 * limited rate. onProgressUpdate, onPostExecute and onCancelled run on the UI thread and update
 * the record, notifications and local broadcasts. Each of the last two then hands the next
 * incomplete record to the service or stops it, and zip modes get their extracted paths back
 * through update.
 */
package ch.ralnetia.filepush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import ch.ralnetia.filepush.sqlite.DownloadsDataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FilenameUtils;

public class DownloadTask extends AsyncTask<String, Integer, Integer>
		implements Observer {
	public static String TAG = "DownloadTask";
	/**
	 * Minimum milliseconds between published progress values; together with MIN_PROGRESS_STEP,
	 * publishing needs both more than 4096 new bytes and more than 1500 ms.
	 */
	public static final long MIN_PROGRESS_TIME = 1500;
	public static final int MIN_PROGRESS_STEP = 4096;
	/**
	 * Scales bytes received over diffTime milliseconds to bytes per second before dividing by 1024
	 * to get KiB/s.
	 */
	public static final double TRAFFIC_MEASURE_TIME = 1000.0;
	public static final int MAX_DOWNLOADS = 1000;
	private static final int READ_TIMEOUT_MILL = 5000;
	private static final int CONNECT_TIMEOUT_MILL = 10000;
	public List<Download> values;

	/**
	 * Time and byte count of the last published progress, both starting at 0, so the first publish
	 * waits only for more than 4096 bytes and its speed is averaged over the time since zero.
	 */
	public long mTimeLastNotification = 0;
	public long mBytesNotified = 0;
	boolean isCancelled = false;
	/**
	 * Content length reported by the server; it stays 0 until the connection is made, and is
	 * stored in the database as a string.
	 */
	long lengthOfFile = 0;
	int cancelling = 0;
	/**
	 * Download URL; for the WLAN modes it is replaced by the candidate chosen in getLocalURL.
	 */
	String URL;
	String filename;
	String dlfilename;
	String filepath;
	int id;
	Context context;
	DownloadService service;
	DownloadsDataSource datasource;
	Download download = null;
	int transfermode;
	/**
	 * Number of rounds in getLocalURL in which every candidate failed; retries stop once it
	 * reaches MAX_CONNECTION_RETRIES.
	 */
	int trycount = 0;
	ProgressNotification progressNotification;
	/**
	 * Connect and read timeout for each host probe in getLocalURL, shorter than the timeouts used
	 * for the download itself.
	 */
	private static final int URL_CONNECTION_TIMEOUT = 2000;
	private static final int MAX_CONNECTION_RETRIES = 10;

	/**
	 * Opens its own DownloadsDataSource and reads the record with this id, so that id must already
	 * exist. The transfer mode read here decides whether doInBackground probes hosts.
	 */
	public DownloadTask(Context context, String filename, String dlfilename,
			int id, String filepath) {
		this.context = context;
		this.filename = filename;
		this.dlfilename = dlfilename;
		this.filepath = filepath;
		this.id = id;
		service = new DownloadService();

		// Only create a datasource if none exists
		if (datasource == null) {
			datasource = new DownloadsDataSource(context);
			if (!datasource.isOpen()) {
				datasource.open();
			}
		}
		download = datasource.getDownloadFromId(id);
		transfermode = download.getTransfermode();
	}

	@Override
	protected Integer doInBackground(String... receivedurl) {

		// Only the first parameter is used; for the WLAN modes it holds comma-separated host
		// addresses rather than a full URL.
		URL = receivedurl[0];
		PowerManager.WakeLock wl = null;

		// Find Local IP on transfer mode 200
		if (transfermode == DownloadService.MODE_WLAN) {
			String[] urlarr = URL.split(",");
			URL = getLocalURL(urlarr);
			// Stores the resolved URL with STATUS_CONNECTING and moves the record to its resolved
			// mode; the mode checks here match only the unresolved modes, so a later run of this
			// record skips probing.
			datasource.updateDownload(lengthOfFile + "", DownloadService.STATUS_CONNECTING, URL, id);
			datasource.updateTransferMode(id, DownloadService.MODE_WLANRES);
		}
		// Find Local IP on transfer mode 250
		if (transfermode == DownloadService.MODE_WLANZIP) {
			String[] urlarr = URL.split(",");
			URL = getLocalURL(urlarr);
			datasource.updateDownload(lengthOfFile + "", DownloadService.STATUS_CONNECTING, URL, id);
			datasource.updateTransferMode(id, DownloadService.MODE_WLANZIPRES);
		}

		String fullfilepath = filepath + filename;

		try {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// The partial wake lock keeps the CPU running during the transfer; the finally block
			// releases it on every return path, including the early network-error return.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"FilePushActivity");
			wl.acquire();

			if (!isNetworkOnline()) {
				return DownloadService.STATUS_ERROR_NETWORK;
			}

			// Rejects a filename that, once canonicalised, lies outside filepath (for example one
			// containing ../). This is reported as STATUS_ERROR_STORAGE through the
			// FileNotFoundException handler.
			if (!isInsideDirectory(filepath, fullfilepath)) {
				throw new FileNotFoundException(fullfilepath);
			}

			URL url = new URL(URL);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILL);
			connection.setReadTimeout(READ_TIMEOUT_MILL);
			connection.connect();

			// getContentLength returns -1 when the server sends no length header.
			lengthOfFile = connection.getContentLength();

			// The body is read from a second stream opened by url.openStream; the connection above
			// supplies only the length.
			InputStream input = new BufferedInputStream(url.openStream());
			// Passing false truncates any existing file, so a restarted download writes again from
			// byte 0.
			FileOutputStream output = new FileOutputStream(fullfilepath, false);

			byte data[] = new byte[1024];

			long total = 0, traffic = 0;
			int count, progress = 0;
			// Speed is measured from TrafficStats bytes for the whole app uid, so any other
			// traffic of this app is included.
			int uid = android.os.Process.myUid();
			long bytes = TrafficStats.getUidRxBytes(uid);

			while ((count = input.read(data)) != -1) {
				total += count;

				// Checked after every read of up to 1024 bytes. After cancel the loop exits, and
				// AsyncTask calls onCancelled instead of onPostExecute.
				if (isCancelled()) {
					break;
				}

				// publishing the progress....
				if ((int) (total * 100 / lengthOfFile) > progress) {
					progress++;
					final long now = System.currentTimeMillis();
					// Example: 300 KiB received in 1500 ms gives 307200 * (1000 / 1500) / 1024 =
					// 200 KiB/s.
					if (total - mBytesNotified > MIN_PROGRESS_STEP
							&& now - mTimeLastNotification > MIN_PROGRESS_TIME) {
						final long newBytes = TrafficStats.getUidRxBytes(uid);
						final long diffBytes = newBytes - bytes;
						final long diffTime = now - mTimeLastNotification;
						final double speed = diffBytes
								* (TRAFFIC_MEASURE_TIME / diffTime) / 1024;
						traffic = Math.round((int) speed);

						bytes = newBytes;

						// publishProgress delivers (percent, KiB/s) to onProgressUpdate on the UI
						// thread.
						publishProgress(progress, (int) traffic);

						mBytesNotified = total;
						mTimeLastNotification = now;
					}
				}
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			connection.disconnect();

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return DownloadService.STATUS_ERROR_NETWORK;
		} catch (SocketException e) {
			e.printStackTrace();
			return DownloadService.STATUS_ERROR_NETWORK;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return DownloadService.STATUS_ERROR_STORAGE;
		} catch (Exception e) {
			e.printStackTrace();
			return DownloadService.STATUS_ERROR;
		} finally {
			if (wl != null) {
				wl.release();
			}
		}

		// Also reached after a cancel break, but in that case onCancelled receives control instead
		// of onPostExecute.
		return DownloadService.STATUS_COMPLETE;
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int dlspeed = 0;

		if (values.length > 1) {
			dlspeed = values[1];
		}

		// Show progress notification
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			service.createNotification(context, id, filename, values[0],
					notificationIntent, null);
		} else {

			if (progressNotification == null) {
				progressNotification = new ProgressNotification();
			}

			progressNotification.showProgressNotification(context, id,
					filepath, filename, values[0]);

		}

		// Progress percentages and final status codes share the same progress field of the record.
		datasource.updateDownload(lengthOfFile + "", values[0], URL, id);
		sendUpdateBroadcast(context, id, values[0], lengthOfFile, dlspeed);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Reloads the record because doInBackground may have changed its transfer mode, and that
		// mode decides below whether to unzip.
		download = datasource.getDownloadFromId(id);
		transfermode = download.getTransfermode();
		String rawfilename = FilenameUtils.removeExtension(filename);
		// Probe intent with an empty file URI and the stored MIME type, used only to ask whether
		// any installed activity can view that type.
		final Intent viewfile = new Intent(Intent.ACTION_VIEW);
		viewfile.setDataAndType(
				Uri.fromParts("file", "", null),
				download.getMimeType());
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(viewfile,
				PackageManager.MATCH_DEFAULT_ONLY);
		Intent intent;

		// Check if no activity is able to handle content
		if (list.size() == 0 || result != DownloadService.STATUS_COMPLETE) {

			// A failed download or a type no activity can view opens MainActivity; otherwise the
			// notification opens the downloaded file in a viewer.
			intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {

			intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(download.getFilePath() + download.getFileName());
			intent.setDataAndType(Uri.fromFile(file),
					download.getMimeType());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// If transfer mode is 255, 250 or 350 with a completed download,
		// then unzip file
		if ((transfermode == DownloadService.MODE_WLANZIPRES
				|| transfermode == DownloadService.MODE_WLANZIP
				|| transfermode == DownloadService.MODE_GDRIVEZIP) && result == DownloadService.STATUS_COMPLETE) {
			// Extracts into a folder named after the file without its extension, so photos.zip
			// goes into filepath + photos. In this case the completion notification is created in
			// addListItems rather than here.
			unzipWebFile(rawfilename, filepath, filepath + rawfilename);
		}
		// In any other case, send notification
		else {
			service.createNotification(context, id, filename, result,
					intent, null);
		}

		// Send broadcast only if file has been downloaded
		if (result == DownloadService.STATUS_COMPLETE) {
			// scan file so that it is accessible through mounted devices
			File file = new File(download.getFilePath() + download.getFileName());
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		}

		// Stores the final status code as the record's progress and broadcasts it with speed 0 so
		// the list shows the end state.
		datasource.updateDownload(lengthOfFile + "", result, URL, id);
		sendUpdateBroadcast(context, id, result, lengthOfFile, 0);

		// Read before the datasource is closed. The returned Download is dereferenced directly,
		// and a null URL on it marks that nothing is pending.
		Download incompleteDownload = datasource.getIncompleteDownload();
		datasource.close();

		// Check if there are still incomplete downloads
		if (incompleteDownload.getURL() != null) {
			Log.i(TAG, "Incomplete download: " + incompleteDownload.getURL()
					+ " progress: " + incompleteDownload.getProgress());
			// Send intent for new item
			Intent newDownload = new Intent();
			newDownload.setAction(DownloadService.NEW_ACTION);
			newDownload.putExtra("id", incompleteDownload.getId());
			newDownload.putExtra("filename", incompleteDownload.getFileName());
			newDownload.putExtra("dlfilename",
					incompleteDownload.getDLFileName());
			newDownload.putExtra("url", incompleteDownload.getURL());
			newDownload.putExtra("filepath", incompleteDownload.getFilePath());
			newDownload.putExtra("transfermode",
					incompleteDownload.getTransfermode());
			LocalBroadcastManager.getInstance(context).sendBroadcast(newDownload);
		} else {
			// With no incomplete record left, the service is stopped.
			Intent serviceClose = new Intent(context, DownloadService.class);
			context.stopService(serviceClose);
		}
	}

	@Override
	protected void onCancelled() {
		cancelDownload();
	}

	private void cancelDownload() {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// lengthOfFile is still 0 if the cancel came before the connection was made.
		datasource.updateDownload(lengthOfFile + "",
				DownloadService.STATUS_CANCELLED, URL, id);

		Download incompleteDownload = datasource.getIncompleteDownload();

		// Check if there are still incomplete downloads
		if (incompleteDownload.getURL() != null) {
			Log.i(TAG,
					"Incomplete download: " + incompleteDownload.getURL());
			// Send intent for new item
			Intent newDownload = new Intent();
			newDownload.setAction(DownloadService.NEW_ACTION);
			newDownload.putExtra("id", incompleteDownload.getId());
			newDownload.putExtra("filename", incompleteDownload.getFileName());
			newDownload.putExtra("dlfilename",
					incompleteDownload.getDLFileName());
			newDownload.putExtra("url", incompleteDownload.getURL());
			newDownload.putExtra("filepath", incompleteDownload.getFilePath());
			newDownload.putExtra("transfermode",
					incompleteDownload.getTransfermode());
			LocalBroadcastManager.getInstance(context).sendBroadcast(newDownload);
		} else {
			Intent serviceClose = new Intent(context, DownloadService.class);
			context.stopService(serviceClose);

		}
		datasource.close();
	}

	/**
	 * Method to check if network is online
	 * 
	 * @return true if network is online, false otherwise
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Either mobile or Wi-Fi being connected counts as online. Any exception yields false.
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null
					&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null
						&& netInfo.getState() == NetworkInfo.State.CONNECTED)
					status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return status;

	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app see it. progress holds
	 * either a percentage or a status code.
	 */
	private void sendUpdateBroadcast(Context context, int downloadid,
			int progress, long filesize, int downloadspeed) {
		Intent intent = new Intent();

		intent.setAction(FileListFragment.UPDATE_ACTION);
		intent.putExtra("ID", downloadid);
		intent.putExtra("progress", progress);
		intent.putExtra("filesize", filesize);
		intent.putExtra("dlspeed", downloadspeed);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Takes a String array with IP addresses and finds out which of them is
	 * accessible. Returns the accessible URL
	 * 
	 * @param urlarr
	 *            String array with IP addresses
	 * @return The URL that was tried and was accessible. Returns the last
	 *         tried URL if no accessible IP is found.
	 */

	private String getLocalURL(String[] urlarr) {
		String url = null;
		int count = 0;

		// If list only contains one guaranteed item use it as url
		if (urlarr.length == 1) {
			url = "http://" + urlarr[0] + "/" + dlfilename;
		} else {

			for (int i = 0; i < urlarr.length; i++) {
				url = "http://" + urlarr[i] + "/" + dlfilename;

				try {
					URL probeUrl = new URL(url);

					HttpURLConnection connection = (HttpURLConnection) probeUrl
							.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(URL_CONNECTION_TIMEOUT);
					connection.setReadTimeout(URL_CONNECTION_TIMEOUT);
					connection.connect();

					InputStream input = connection.getInputStream();
					int firstByte = input.read();
					connection.disconnect();

					// If the first byte read is not 0 return found url
					if (firstByte != 0) {
						return url;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					count++;
					Log.i(TAG, "Incorrect IP, trying next one");
				} catch (IOException e) {
					count++;
					Log.i(TAG, "Incorrect IP, trying next one");
				}
			}

			// If no accessible IP has been found
			if (urlarr.length == count) {
				trycount++;
				Log.i(TAG, "count: " + trycount);
				if (trycount < MAX_CONNECTION_RETRIES) {
					url = getLocalURL(urlarr);
				}

			}
		}

		return url;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			@SuppressWarnings("unchecked")
			ArrayList<String> extractedItems = (ArrayList<String>) data;
			addListItems(extractedItems);
		}
	}

	/**
	 * Creates and executes Unzipper class
	 * 
	 * @param filename
	 *            Name of zip file
	 * @param sourcePath
	 *            Path in which zip file is stored
	 * @param targetPath
	 *            Path in which unzipped file should be saved
	 */
	private void unzipWebFile(String filename, String sourcePath,
			String targetPath) {
		UnZipper unzip = new UnZipper(filename, sourcePath, targetPath);
		unzip.addObserver(this);
		unzip.unzip();
	}

	/**
	 * Reopens the datasource and adds one completed MODE_WLANZIP record per extracted file. It
	 * then deletes the zip's own record and shows one completion notification listing the
	 * extracted names, and the refresh flag in the broadcast tells the list to reload.
	 */
	private void addListItems(ArrayList<String> extractedItems) {
		datasource.open();

		ArrayList<String> filenames = new ArrayList<String>();

		for (int i = 0; i < extractedItems.size(); i++) {
			File file = new File(extractedItems.get(i));
			filenames.add(i, file.getName());
			datasource.createDownload(file.getName(), file.getName(),
					file.length(), file.getParent() + "/",
					getMimeType(file.getAbsolutePath(), file.getName()),
					DownloadService.STATUS_COMPLETE, "folderitem",
					System.currentTimeMillis(), DownloadService.MODE_WLANZIP);
		}
		Download deleteDownload = datasource.getDownloadFromId(id);
		datasource.deleteDownload(deleteDownload);

		Intent update = new Intent();
		long filesize = 0;

		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		service.createNotification(context, id, filename,
				DownloadService.STATUS_COMPLETE, notificationIntent, filenames);

		update.setAction(FileListFragment.UPDATE_ACTION);
		update.putExtra("filesize", filesize);
		update.putExtra("ID", download.getId());
		update.putExtra("progress", DownloadService.STATUS_COMPLETE);
		update.putExtra("refresh", true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(update);
		datasource.close();
	}

	/**
	 * Canonicalises both paths, which resolves .. and symbolic links. A basePath without a
	 * trailing separator is treated as a file, so its parent becomes the base, and an empty
	 * basePath resolves to the working directory. Example: base /sdcard/dl/ with target
	 * /sdcard/dl/../x resolves to /sdcard/x and fails. Appending a separator to base stops
	 * /sdcard/dl from matching /sdcard/dl2.
	 */
	private static boolean isInsideDirectory(String basePath, String fullPath)
			throws IOException {
		File baseDir = new File(basePath);
		if (basePath.length() > 0 && !basePath.endsWith(File.separator)) {
			baseDir = baseDir.getAbsoluteFile().getParentFile();
		}
		String base = (baseDir == null ? new File("") : baseDir)
				.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(fullPath).getCanonicalPath();
		return target.startsWith(base);
	}

	/**
	 * Looks up the MIME type registered for the extension of filepath + filename in MimeTypeMap,
	 * and returns "unknown" when there is no extension or no known type.
	 */
	private String getMimeType(String filepath, String filename) {
		File selectedFile = new File(filepath + filename);
		String mime;
		String mimetype = "unknown";

		Uri selectedUri = Uri.fromFile(selectedFile);
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri
				.toString());

		mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				fileExtension);

		if (mime != null) {
			mimetype = mime;
		}
		return mimetype;
	}

}

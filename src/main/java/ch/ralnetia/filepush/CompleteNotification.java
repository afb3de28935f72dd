/*
 * Posts the final status-bar notification for a transfer. showNotification maps a DownloadService
 * status code to a localized text, builds open, retry and delete PendingIntents keyed by the
 * notification id, and picks a layout: a failure with retry and delete actions, an inbox list of
 * archive entries, a big-text clipboard or debug view, or open and delete actions. A completed
 * image then gets a downscaled big-picture view instead. The style helpers wrap the shared builder
 * field and read the filename and filepath fields that showNotification sets first, so they only
 * work after it has run.
 */
package ch.ralnetia.filepush;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import java.io.File;
import java.util.List;

public class CompleteNotification {

	/**
	 * Shared by showNotification and the style helpers; each call replaces it.
	 */
	NotificationCompat.Builder builder;
	String filename;
	String filepath;

	@SuppressLint("NewApi")
	public void showNotification(final Context context, int notID, String foldername, String filename, int progress, Intent intent, List<String> ziplist) {
		// The helpers read these fields rather than taking parameters, so they must be set before
		// any style is built.
		this.filepath = foldername;
		this.filename = filename;
		String text = null;

		// get status strings
		String[] statuscodes = context.getResources().getStringArray(R.array.statuscodes);

		// FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, so a tap
		// delivers the intent passed on this call instead of stale extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, notID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// build intent to get filename of deleted file
		Intent delete = new Intent();
		delete.setAction(NotificationActionReceiver.DELETE_ACTION);
		delete.putExtra("id", notID);
		delete.putExtra("filepath", foldername);
		delete.putExtra("filename", filename);
		// Retry uses the same request code but a different action, and Intent matching includes
		// the action, so the delete and retry broadcasts stay separate PendingIntents.
		PendingIntent pendingintentdelete = PendingIntent.getBroadcast(context, notID, delete, PendingIntent.FLAG_CANCEL_CURRENT);

		// build intent to hand to NotificationActionReceiver to re-download
		Intent retry = new Intent();
		retry.setAction(NotificationActionReceiver.RETRY_ACTION);
		retry.putExtra("id", notID);
		PendingIntent pendingintentretry = PendingIntent.getBroadcast(context, notID, retry, PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);

		// set text for each status code
		switch (progress) {
			case DownloadService.STATUS_CANCELLED:
				text = statuscodes[2];
				break;
			case DownloadService.STATUS_WAITING:
				text = statuscodes[3];
				break;
			case DownloadService.STATUS_ERROR:
				text = statuscodes[4];
				break;
			case DownloadService.STATUS_ERROR_STORAGE:
				text = statuscodes[5];
				break;
			case DownloadService.STATUS_ERROR_NETWORK:
				text = statuscodes[6];
				break;
			case DownloadService.STATUS_ERROR_WIFI:
				text = statuscodes[7];
				break;
			case DownloadService.STATUS_COMPLETE:
				text = statuscodes[1];
				break;
		}
		contentView.setTextViewText(R.id.text, text);
		contentView.setTextViewText(R.id.title, filename);
		contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_filepush);

		builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pIntent)
				.setSmallIcon(R.drawable.ic_stat_filepush)
				.setAutoCancel(true)
				.setOngoing(false)
				.setOnlyAlertOnce(true)
				.setContentTitle(filename)
				.setContentText(text);

		Notification n;

		// determine if file in notification is an image to show a bigpicture notification
		Boolean isImage = getMimeType(foldername, filename).contains("image");

		// Codes above STATUS_COMPLETE and below 200 count as failures. This test runs before the
		// list check, so a failed archive still gets retry and delete.
		if (progress > DownloadService.STATUS_COMPLETE && progress < 200) {
			// download has failed -> lets retry
			n = builder.addAction(R.drawable.ic_action_redownload, context.getString(R.string.naction_retry), pendingintentretry)
					.addAction(R.drawable.ic_action_delete, context.getString(R.string.naction_delete), pendingintentdelete)
					.build();
		}
		else if (ziplist != null && ziplist.size() != 0) {
			// filename in list are filled meaning we have a list to show
			n = getInboxNotification(context, ziplist).build();
		}
		else if (progress == DownloadService.MODE_CLIPBOARD) {
			// The clipboard title is statuscodes[9], and the big-text body is the filename.
			builder.setContentTitle(statuscodes[9])
					.build();
			n = getBigTextNotification().build();
		}
		else if (progress == DownloadService.MODE_DEBUG) {
			builder.setContentTitle("Debug Notification");
			n = getBigTextNotification().build();
		}
		else {
			// download was successful so we just show the complete notification
			n = builder.addAction(R.drawable.ic_action_open, context.getString(R.string.naction_open), pIntent)
					.addAction(R.drawable.ic_action_delete, context.getString(R.string.naction_delete), pendingintentdelete)
					.build();
		}

		// set notification to the bigPictureNotification if the file is an image
		if (progress == DownloadService.STATUS_COMPLETE && isImage) {
			n = getBigPictureNotification(context, statuscodes[1]).build();
		}

		NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the same notID replaces any notification already shown with that id.
		mManager.notify(notID, n);
	}

	/**
	 * Creates a bigpicture notification
	 */
	private NotificationCompat.BigPictureStyle getBigPictureNotification(
			Context context, String text) {
		// The image path is filepath and filename joined with no separator added, so filepath must
		// end with one.
		return new NotificationCompat.BigPictureStyle(builder)
				.bigPicture(getBigPictureBitmap(this.filepath + this.filename))
				.setSummaryText(text);
	}

	/**
	 * Creates a BigTextNotification
	 */
	private NotificationCompat.BigTextStyle getBigTextNotification() {
		return new NotificationCompat.BigTextStyle(builder)
				.bigText(this.filename);
	}

	/**
	 * Creates an inboxstyle notification to show a list of filenames that were transferred in the ziplist string
	 */
	private NotificationCompat.InboxStyle getInboxNotification(Context context, List<String> ziplist) {
		int count = ziplist.size();
		int morecount = 0;
		String lines[] = new String[5];
		switch (count) {
			case 0:
				break;
			case 1:
				morecount = count - 1;
				lines[0] = ziplist.get(0);
				break;
			case 2:
				morecount = count - 2;
				lines[0] = ziplist.get(0);
				lines[1] = ziplist.get(1);
				break;
			case 3:
				morecount = count - 3;
				lines[0] = ziplist.get(0);
				lines[1] = ziplist.get(1);
				lines[2] = ziplist.get(2);
				break;
			case 4:
				morecount = count - 4;
				lines[0] = ziplist.get(0);
				lines[1] = ziplist.get(1);
				lines[2] = ziplist.get(2);
				lines[3] = ziplist.get(3);
				break;
			default:
				morecount = count - 5;
				lines[0] = ziplist.get(0);
				lines[1] = ziplist.get(1);
				lines[2] = ziplist.get(2);
				lines[3] = ziplist.get(3);
				lines[4] = ziplist.get(4);
		}

		// prevent showing 0 more
		NotificationCompat.InboxStyle inboxnotification;
		// A summary is added only when there are more than five entries, so "0 more" never shows.
		if (morecount == 0) {
			inboxnotification = new NotificationCompat.InboxStyle(builder);
				inboxnotification.addLine(lines[0])
					.addLine(lines[1])
					.addLine(lines[2])
					.addLine(lines[3])
					.addLine(lines[4])
					.setBigContentTitle("Folder: " + this.filename);
		}
		else {
			inboxnotification = new NotificationCompat.InboxStyle(builder);
				inboxnotification.addLine(lines[0])
					.addLine(lines[1])
					.addLine(lines[2])
					.addLine(lines[3])
					.addLine(lines[4])
					.setBigContentTitle("Folder: " + this.filename)
					.setSummaryText(morecount + " more");
		}
		return inboxnotification;
	}

	/**
	 * Decodes the image at the given path, downsampled for the bigpicture notification.
	 */
	private Bitmap getBigPictureBitmap(String filepath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass reads the width and height without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		final int height = options.outHeight;
		final int width = options.outWidth;

		// calculate how much to scale down the bitmap
		int scale = 1;

		int height_target = 360;
		int width_target = 640;

		// Downsampling applies only when a side exceeds 640x360. For example, 1920x1080 is wider
		// than tall, giving round(1080/360) = 3; 1080x1920 gives round(1080/640) = 2; 700x300
		// gives round(300/360) = 1, which is no reduction.
		if (height > height_target || width > width_target) {

			// if width is bigger than height, we downsize considering the height else the width
			if (width > height) {
				scale = Math.round((float) height / (float) height_target);
			}
			else {
				scale = Math.round((float) width / (float) width_target);
			}
		}

		final BitmapFactory.Options finaloptions = new BitmapFactory.Options();
		finaloptions.inSampleSize = scale;
		// The second decode loads pixels subsampled by scale; decodeFile returns null if the file
		// cannot be decoded.
		Bitmap resizedbitmap = BitmapFactory.decodeFile(filepath, finaloptions);
		return resizedbitmap;
	}

	/**
	 * The extension is taken from the file URI of the joined path; for example, "photo.jpg" gives
	 * "jpg" and then "image/jpeg".
	 */
	private String getMimeType(String filepath, String filename) {
		File selected_file = new File(filepath + filename);
		Uri selected_uri = Uri.fromFile(selected_file);

		String extension = MimeTypeMap.getFileExtensionFromUrl(selected_uri.toString());
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mime = mimeTypeMap.getMimeTypeFromExtension(extension);

		// When there is no extension or it has no mapping, the lookup gives null, which becomes
		// "unknown".
		if (mime == null) {
			mime = "unknown";
		}
		return mime;
	}
}

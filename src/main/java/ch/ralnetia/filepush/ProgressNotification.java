/*
 * Builds and updates an ongoing download notification with a custom layout that shows the file
 * name, a status text from R.array.statuscodes, a progress bar and a cancel button. The cancel
 * button sends a DownloadService.CANCEL_ACTION broadcast that carries the notification id. The
 * builder is kept in the instance, so repeated calls with the same id redraw one notification
 * instead of adding new ones. The id is also the request code of both PendingIntents, keeping each
 * download's intents distinct.
 */
package ch.ralnetia.filepush;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class ProgressNotification {
    private static final int MAX_PROGRESS = 100;
    /**
     * 0 and 102 are treated as sentinel values, and 102 lies outside the 0 to 100 range of a real
     * percentage, so the two cannot be confused.
     */
    private static final int CONNECTING = 0;
    private static final int WAITING = 102;
    NotificationCompat.Builder builder;

    @SuppressLint("NewApi")
    public void showProgressNotification(Context context, int id,
                                         String filepath, String filename, int progress) {

        String[] status_codes = context.getResources().getStringArray(
                R.array.statuscodes);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // create a pending intent that opens up filepush when the notification
        // is touched.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // broadcast that cancels the download when the cancel button is touched
        Intent cancel = new Intent();
        cancel.setAction(DownloadService.CANCEL_ACTION);
        // The cancel intent names no component, only an action; the "id" extra tells the receiver
        // which download to stop, and FLAG_UPDATE_CURRENT with the same request code refreshes the
        // extras of an existing PendingIntent.
        cancel.putExtra("id", id);

        // setting status
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
        // Both sentinel states show an indeterminate bar; any other value is drawn as determinate,
        // e.g. progress 45 shows status_codes[8] with the bar at 45 of 100.
        if (progress == CONNECTING) {
            contentView.setTextViewText(R.id.text, status_codes[CONNECTING]);
            contentView.setProgressBar(R.id.status_progress_bar, MAX_PROGRESS, progress, true);
        } else if (progress == WAITING) {
            contentView.setTextViewText(R.id.text, status_codes[3]);
            contentView.setProgressBar(R.id.status_progress_bar, MAX_PROGRESS, progress, true);
        } else {
            contentView.setTextViewText(R.id.text, status_codes[8]);
            contentView.setProgressBar(R.id.status_progress_bar, MAX_PROGRESS, progress, false);
        }
        // include icon
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_filepush);
        // include title
        contentView.setTextViewText(R.id.title, filename);

        PendingIntent cancelIntent = PendingIntent.getBroadcast(
                context, id, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.status_cancel_download,
                cancelIntent);

        // the builder is created once and only gets new content afterwards
        if (builder == null) {
            builder = new NotificationCompat.Builder(context);
            // setOngoing(true) with setAutoCancel(false) keeps the notification until it is
            // cancelled by id, and setOnlyAlertOnce stops each progress update from alerting
            // again; the content intent of later calls is never applied.
            builder.setContentIntent(contentIntent)
                    .setContent(contentView).setSmallIcon(R.drawable.ic_stat_filepush)
                    .setAutoCancel(false).setOngoing(true).setOnlyAlertOnce(true);
        } else {
            builder.setContent(contentView);
        }

        // building the notification.
        NotificationManager mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifying with an id already in use replaces that notification rather than adding one.
        mManager.notify(id, builder.build());
        // notification is issued.
    }
}

/*
 * Base GroundyTask that owns one notification per task, keyed by getStartId, and mirrors every
 * message to Groundy listeners via updateProgress bundles carrying "_message". The notification
 * exists only after createNotification runs with isPushToForeground true. Until then,
 * notifyProgress, showMessage and showResultNotification skip it and only send updates. The
 * running flag gates progress updates. showResultNotification clears running and turns the ongoing
 * entry into a dismissible success or failure entry, which onServiceDestroy also triggers.
 */
package incredible.apps.mp3videoconverter.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.telly.groundy.GroundyTask;

import incredible.apps.mp3videoconverter.MainActivity;
import incredible.apps.mp3videoconverter.pro.R;

import java.io.File;

public abstract  class NotificationTask extends GroundyTask {

	

	/**
	 * Built lazily in createNotification and reused for every later update; stays null while the
	 * task is not in the foreground.
	 */
	private Notification.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Shared with the subclasses' polling runnables, which stop reposting once it is false. Once
	 * false, progress no longer reaches the notification.
	 */
	protected volatile boolean running = false; 
	

	/**
	 * The channel uses IMPORTANCE_LOW with no sound, so frequent progress updates stay silent. An
	 * existing channel is returned unchanged.
	 */
	@SuppressLint("NewApi")
	private String createChannel(String channelId, String name) { // create channel for api 26
		NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
		if (channel == null) {
			channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			channel.setSound(null, null);
			channel.setBypassDnd(false);
			notificationManager.createNotificationChannel(channel);
		}
		return channelId;
	}
	

	/**
	 * Percent is total*100/max, capped for the text only: with max 5000, total 2500 gives 50, and
	 * total 6000 gives 100 in the text while setProgress still receives 6000. When max is 0, the
	 * percent text and bar are skipped. updateProgress is sent even when the notification is not
	 * touched.
	 */
	protected synchronized void notifyProgress(int max, int total, String message) {

		Bundle updateData = new Bundle();
		updateData.putString("_message", message);

		if (running && notificationBuilder != null && notificationManager != null) {
			if (max > 0) {
				int p = (total * 100) / max;
				if (p > 100)
					p = 100;

				notificationBuilder.setContentText(p + getContext().getApplicationContext().getString(R.string.notification_in_progress));
				notificationBuilder.setProgress(max, total, false);

			}
			notificationBuilder.setContentInfo(message);
			notificationBuilder.setAutoCancel(false);

			
			
			// Reusing the start id replaces the same notification instead of stacking new ones.
			notificationManager.notify(getStartId(), notificationBuilder.build());

		}
		updateProgress(total, updateData);

	}

	/**
	 * Subclasses forward their polled totals here together with their own max.
	 */
	protected  abstract void  reportProgress(int total, String message);
	

	/**
	 * Clears running. On failure resultFile may be null; onServiceDestroy passes null. On success
	 * it must be non-null.
	 */
	public synchronized void showResultNotification(File resultFile, boolean success, Class<? extends Activity> cls) {

		running = false ;
		if (notificationBuilder != null && notificationManager != null) {

			notificationBuilder.setContentText(success ? getContext().getApplicationContext().getString(R.string.notification_success) : getContext().getApplicationContext().getString(R.string.notification_failed)).setSmallIcon(
					success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error);

			// A zero max removes the progress bar from the finished notification.
			notificationBuilder.setProgress(0, 0, false);
			notificationBuilder.setOngoing(false);
			notificationBuilder.setAutoCancel(true);

			// Both intents use request code 90 with FLAG_UPDATE_CURRENT, so same-class intents
			// from different tasks resolve to one PendingIntent whose extras are replaced by the
			// latest result.
			if (success) {
				notificationBuilder.setContentIntent( PendingIntent.getActivity(getContext(), 90, new Intent(getContext(), cls).putExtra("result_file", resultFile.getAbsolutePath()).putExtra("DIRECT", true), PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				notificationBuilder.setContentIntent(PendingIntent.getActivity(getContext(), 90, new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT));

			}

			notificationBuilder.setWhen(System.currentTimeMillis());
			notificationManager.notify(getStartId(), notificationBuilder.build());

		}

	}
	

	/**
	 * Unlike notifyProgress, this ignores running; the -1 total marks a message-only update.
	 */
	public void showMessage(String title, String message) {

		Bundle updateData = new Bundle();
		updateData.putString("_message", message);

		if (notificationBuilder != null && notificationManager != null) {
			notificationBuilder.setContentTitle(getContext().getApplicationContext().getString(R.string.notification_title, title));
			notificationBuilder.setContentText(message);

			notificationManager.notify(getStartId(), notificationBuilder.build());
		}

		updateProgress(-1, updateData);

	}

	/**
	 * Does nothing once a notification exists or when not pushing to the foreground. It starts as
	 * an ongoing entry with an indeterminate bar; on Android O and later, it posts on the
	 * low-importance channel.
	 */
	@SuppressLint("NewApi")
	protected  void createNotification(String title, boolean isPushToForeground) {
		if (notificationBuilder != null && notificationManager != null)
			return;
		if (!isPushToForeground) {

			return;
		}

		notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			builder = new Notification.Builder(getContext());
		} else {
			String channelId = createChannel("channel_background", "Background Process");
			builder = new Notification.Builder(getContext(), channelId);
		}

		if (title == null)
			title = "";

		builder.setContentTitle(getContext().getApplicationContext().getString(R.string.notification_title, title)).setContentText(getContext().getApplicationContext().getString(R.string.notification_in_queue)).setSmallIcon(android.R.drawable.stat_sys_download);

		builder.setProgress(100, 0, true);
	
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		notificationBuilder = builder;

		notificationManager.notify(getStartId(), notificationBuilder.build());
	}

	@Override
	public final void onServiceDestroy() {
		// Destroying the service always ends the notification as a failure with no result file.
		showResultNotification( null ,false, MainActivity.class);

	}

}

/*
 * Shows and updates the single notification that keeps one Service in the foreground, keyed by the
 * notification id given to the constructor. Callers fill a Builder and call show(), which supplies
 * a default title and hands the fields to showNotification. That method makes sure the
 * notification channel exists and builds the notification with a launch intent. It uses
 * startForeground the first time and NotificationManager.notify with the same id afterwards,
 * replacing the previous notification. Static helpers create the channel, compute the timestamp,
 * build the pending intent and check whether a service is running.
 */
package com.valnovo.mobileclient.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.activity.StartupActivity;
import com.valnovo.mobileclient.fragment.FragmentType;

import java.util.TimeZone;

public class ForegroundNotifier {
	
	private static final String TAG = "com.valnovo.mobileclient.utils.s";

	
	public static class Builder {
		/**
		 * When true, show() fills a blank title with the main service notification title.
		 */
		boolean useDefaultTitle = true;
		int icon = R.drawable.logo_fieldwarrior_white_48dp;
		ForegroundNotifier owner;
		String subtitle;
		String title;
		String text;
		boolean persistent;
		/**
		 * No setter here changes it from 0, which makes a persistent notification use the default
		 * notification sound.
		 */
		int soundResId;

		
		public Builder(ForegroundNotifier owner) {
			this.owner = owner;
		}
		
		public Builder setTitleRes(int resId) {
			// Resolves the string right away through the owning service's resources.
			title = owner.service.getString(resId);
			return this;
		}

		public Builder setTextRes(int resId) {
			text = owner.service.getString(resId);
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}
		
		public Builder setSender(String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}
		
		/**
		 * setHighPriority and setAlert both drive the persistent flag, which showNotification only
		 * uses to decide whether to attach a sound.
		 */
		public Builder setHighPriority() {
			persistent = true;
			return this;
		}

		public Builder setAlert(boolean alert) {
			persistent = alert;
			return this;
		}
		
		public void show() {
			if (useDefaultTitle && ClientUtils.isBlank(title)) {
				title = owner.service.getString(R.string.main_service_notification_title);
			}
			owner.showNotification(title, text, icon, subtitle, persistent, soundResId);
		}

		public Builder setUseDefaultTitle(boolean useDefaultTitle) {
			this.useDefaultTitle = useDefaultTitle;
			return this;
		}
	}	
	
	private Service service;

	private int notificationId;

	/**
	 * Tracks whether startForeground has already run for this instance; cancelNotification leaves
	 * it true, so later shows go through notify().
	 */
	private boolean foregroundStarted = false;

	
	public ForegroundNotifier(Service service, int notificationId) {
		this.service = service;
		this.notificationId = notificationId;
	}


	public static boolean isServiceRunning(Context context, Class serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			// Matches running services by fully qualified class name; a null ActivityManager gives
			// false.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	private void showNotification(String title, String text, int icon, String subtitle, boolean persistent, int soundResId) {
		// With notifications disabled by the feature flag nothing is shown and foregroundStarted
		// stays false.
		if (com.brisazo.flags.FeatureFlags.isNotificationsDisabled()) return;
		NotificationManager mgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later a notification needs an existing channel, so a missing one is
		// created before building.
		if (mgr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = mgr.getNotificationChannel("Channel2131362508");
			if (mChannel == null) {
				createNotificationChannel();
			}
		}
		// This channel id must match the one createNotificationChannel registers.
		NotificationCompat.Builder builder =  new NotificationCompat.Builder(service, "Channel2131362508");
				
		builder.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(icon)
				.setColor(service.getResources().getColor(R.color.colorPrimary))
				.setContentInfo(subtitle)
				.setWhen(getCurrentTime())
				.setContentIntent(getActivityPendingIntent(service, StartupActivity.class, FragmentType.HOS, notificationId));


		if (persistent) {
			if (soundResId == 0) {
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				Uri soundUri = Uri.parse("android.resource://" + service.getPackageName() + "/" + soundResId);
				builder.setSound(soundUri);
			}
		}
		try {
			Notification notification = builder.build();
			// FLAG_NO_CLEAR is set on every notification, persistent or not, so clear-all actions
			// do not remove it.
			notification.flags|= Notification.FLAG_NO_CLEAR;
			if (!foregroundStarted) {
				service.startForeground(notificationId, notification);
				foregroundStarted = true;
			} else {
				if (mgr != null) {
					mgr.notify(notificationId, notification);
				}
			}
		}catch (NullPointerException e){
			Log.e(TAG, "Cannot build notification - error", e);
			// A NullPointerException while building or posting is logged and the same call is
			// posted 200 ms later on this thread's Handler; each failure schedules another
			// attempt, with no limit.
			new Handler().postDelayed(()->showNotificationWithRetry(title, text, icon, subtitle, persistent, soundResId), 200);
		}
	}

	private void showNotificationWithRetry(String title, String text, int icon, String subtitle, boolean persistent, int soundResId) {
		showNotification(title,text,icon,subtitle,persistent,soundResId);
	}


	@RequiresApi(api = Build.VERSION_CODES.O)
	public static void createNotificationChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		NotificationManager notificationManager = (NotificationManager) FieldWarriorApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager == null) {
			return;
		}
		NotificationChannel mChannel = notificationManager.getNotificationChannel("Channel2131362508");
		if (mChannel == null) {
			mChannel = new NotificationChannel("Channel2131362508",
					FieldWarriorApplication.getAppContext().getString(R.string.fw_notification_channel_name), NotificationManager.IMPORTANCE_LOW);
			mChannel.setDescription(FieldWarriorApplication.getAppContext().getString(R.string.fw_channel_description));
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.BLUE);
			notificationManager.createNotificationChannel(mChannel);

		}
	}

	public static long getCurrentTime() {
		// When the application's device check passes and the model name contains 670, the default
		// time zone's raw offset (without daylight saving) is added to the epoch time.
		if (FieldWarriorApplication.isGarmin() && Build.MODEL.contains("670")) {
			return System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
		} else {
			return System.currentTimeMillis();
		}
	}


	public static PendingIntent getActivityPendingIntent(Context context, Class<? extends Activity> requiredActivityClass
			, FragmentType fragmentType, int id) {
		Log.i(TAG, "getActivityIntent: for class " + requiredActivityClass.getSimpleName() +
				" and fragment type [" + fragmentType.getCode() + "] id="+id);
		Intent resultIntent = new Intent(context, requiredActivityClass);
		resultIntent.putExtra("REQUIRED_FRAGMENT_TYPE", fragmentType.getCode());
		// Appending the id to ACTION_MAIN makes intents for different ids unequal, so
		// FLAG_UPDATE_CURRENT with request code 0 does not overwrite another notification's
		// pending intent; id 7 gives android.intent.action.MAIN7.
		resultIntent.setAction(Intent.ACTION_MAIN + id);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_IMMUTABLE is added only from API 23, where it first exists.
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
	}


	public void cancelNotification() {
		NotificationManager mgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mgr != null) {
			mgr.cancel(notificationId);
		}
	}

}

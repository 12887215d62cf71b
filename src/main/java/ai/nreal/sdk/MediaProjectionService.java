/*
 * Runs a bound Android service that puts itself in the foreground as soon as a client binds,
 * showing a low-importance notification with an empty title and text. onBind creates the
 * notification channel and starts the foreground state before it returns a LocalBinder, and
 * onDestroy removes the notification. The class also declares a native method that takes a media
 * projection session pointer and a MediaProjection.
 */
package ai.nreal.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class MediaProjectionService extends Service {
	static final String TAG = "MediaProjectionService";

	/**
	 * Has no members, so a client only learns that the bind succeeded.
	 */
	public class LocalBinder extends Binder {
	}


	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"onBind");
		// Going foreground here, before the binder is returned, means the service is already in
		// the foreground when a client's onServiceConnected runs.
		createNotificationChannel();
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"onStartCommand");
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy");
		super.onDestroy();
		// Passing true also removes the notification posted by createNotificationChannel.
		stopForeground(true);
	}

	//-----------------------------------start foreground service----------------------------------
	private void createNotificationChannel() {
		// Builds the notification and starts the foreground state with it, using notification id
		// 110.
		Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
		int icon = -1;
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), 0);
			// The small icon is the application's own icon; if the package lookup fails, icon
			// keeps its initial -1.
			icon = appInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		builder.setContentTitle("")
				.setContentText("")
				.setSmallIcon(icon)
				.setWhen(System.currentTimeMillis());
		// Notification channels exist only from Android O on; earlier versions build the
		// notification without a channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ONE_ID = "notification_id";
			String CHANNEL_ONE_NAME = "notification_name";
			builder.setChannelId(CHANNEL_ONE_ID);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
					CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		Notification notification = builder.build();
		startForeground(110, notification);
	}
	//-----------------------------------end foreground service------------------------------------

	//-----------------------------------native function--------------------------------------
	public native void HWEncoderSetMediaProjection(long mediaProjectionSessionPtr,
												   MediaProjection mediaProjection);
	//---------------------------------end native function------------------------------------

}

/*
 * An unbound service in which each start request runs one controller process pass and then stops
 * that request.
 */
package com.lorvibex.ane.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class NotificationService extends Service
{
	private static final String LOG_TAG = "LorvibexANE.Notif";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(LOG_TAG, "Notification service created");
		// The controller binds to its first context only, so this does nothing if it is already
		// initialized.
		NotificationController.getInstance().initialize(this.getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			Log.d(LOG_TAG, "Notification service request " + startId + " started");
			NotificationController.getInstance().process();
			Log.d(LOG_TAG, "Notification service request " + startId + " processed");
		}
		finally
		{
			// Stops even when process throws; START_NOT_STICKY keeps the system from restarting
			// the service.
			stopSelf(startId);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG_TAG, "Notification service destroyed");
	}
}

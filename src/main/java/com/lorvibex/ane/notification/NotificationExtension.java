/*
 * Exposes the notification controller to an Adobe AIR application as a native extension context
 * tagged "notification". getFunctions maps four names to handlers that read the AIR arguments and
 * forward them: "initialize" binds the controller to the application context and schedules the
 * periodic work, "create_channel" registers an Android channel from string resources, and the
 * others set the active flag and push new record data. Every handler catches any Throwable, logs
 * it and returns null, so failures never reach AIR.
 */
package com.lorvibex.ane.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lorvibex.ane.ContextBase;
import com.lorvibex.ane.Utils;

import java.util.HashMap;
import java.util.Map;

public class NotificationExtension extends ContextBase
{
	@Override
	public void dispose()
	{
		
	}

	@Override
	public String getTag()
	{
		return "notification";
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Inside the anonymous FREFunction classes `this` means the function object, so the outer
		// context is captured here.
		NotificationExtension self = this;

		Map<String, FREFunction> functions = new HashMap<>();

		functions.put("initialize", new FREFunction()
		{
			@Override
			public FREObject call(FREContext freContext, FREObject[] freObjects)
			{
				try
				{
					// The application context is passed so that the controller does not hold on to
					// the activity.
					NotificationController.getInstance().initialize(self.getActivity().getApplicationContext());
					NotificationController.getInstance().restoreTimers();
				}
				catch (Throwable e)
				{
					log("exception in initialize: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("create_channel", new FREFunction() {
			@Override
			public FREObject call(FREContext freContext, FREObject[] freObjects) {
				try {
					// The channel ID also selects the string resources
					// notification_channel_name_<id> and notification_channel_desc_<id>, which
					// must exist or getIdentifier gives 0 and getString throws.
					String uniqueID = freObjects[0].getAsString();
					// Notification channels exist only from API 26, so older devices just log.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Context context = self.getActivity();
						String name = context.getString(context.getResources().getIdentifier("notification_channel_name_" + uniqueID, "string", context.getPackageName()));
						String description = context.getString(context.getResources().getIdentifier("notification_channel_desc_" + uniqueID, "string", context.getPackageName()));
						log("creating channel " + uniqueID + " with name=" + name + " and description=" + description);
						NotificationChannel channel = new NotificationChannel(uniqueID, name, NotificationManager.IMPORTANCE_DEFAULT);
						channel.setDescription(description);
						NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
						notificationManager.createNotificationChannel(channel);
						log("successfully created channel " + uniqueID);
					} else {
						log("channels are not available - version is too low");
					}
				} catch (Throwable e) {
					log("exception in create_channel: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("set_active", new FREFunction()
		{
			@Override
			public FREObject call(FREContext freContext, FREObject[] freObjects)
			{
				try
				{
					boolean value = freObjects[0].getAsBool();
					NotificationController.getInstance().setActive(value);
				}
				catch (Throwable e)
				{
					log("exception in set_active: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		functions.put("update", new FREFunction()
		{
			@Override
			public FREObject call(FREContext freContext, FREObject[] freObjects)
			{
				try
				{
					String hash = freObjects[0].getAsString();
					FREByteArray byteArray = (FREByteArray)freObjects[1];

					// The AIR byte buffer is only valid while acquired, so its bytes are copied
					// into a Java array before release and before the controller sees them.
					byteArray.acquire();

					byte[] data = new byte[(int)byteArray.getLength()];
					byteArray.getBytes().get(data);

					byteArray.release();

					NotificationController.getInstance().update(hash, data);
				}
				catch (Throwable e)
				{
					log("exception in update: " + Utils.ExceptionToString(e));
				}
				return null;
			}
		});

		return functions;
	}
}

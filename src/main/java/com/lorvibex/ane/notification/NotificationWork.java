/*
 * The periodic WorkManager job from restoreTimers, which runs one controller process pass.
 */
package com.lorvibex.ane.notification;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class NotificationWork extends Worker
{
	public NotificationWork(Context context, WorkerParameters workerParams)
	{
		super(context, workerParams);
		NotificationController.getInstance().initialize(context);
		// Processing happens in the constructor; doWork only reports success.
		NotificationController.getInstance().process();
	}

	@Override
	public Result doWork()
	{
		return Result.success();
	}
}

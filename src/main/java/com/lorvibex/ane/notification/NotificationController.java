/*
 * Keeps a persisted list of scheduled notification records and turns them into Android
 * notifications. update replaces the list when a new hash arrives with a payload, and write saves
 * it to a binary file in the app's files directory. process, run on a periodic WorkManager job set
 * up by restoreTimers, picks the due record with the best priority for each collapse ID, posts it,
 * and cancels and drops deleted or superseded records. initialize must run first because every
 * other method needs the stored context.
 */
package com.lorvibex.ane.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorvibex.ane.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationController
{
	private static final String LOG_TAG = "LorvibexANE.Notif";

	private static final boolean DEBUG = false;
	/**
	 * One hour in milliseconds; it is both the WorkManager repeat interval and the rounding step
	 * of currentTimeRounded.
	 */
	private static final long NotificationPeriod = 1000 * 60 * 60L;
	/**
	 * Seconds a record may still lie in the future and count as due in canSpawn.
	 */
	private static final int SHOW_GRACE_PERIOD = 60;

	private static NotificationController _Instance = null;
	/**
	 * Matches placeholders such as {72;105}; processText turns each one into two characters.
	 */
	private static final Pattern pattern = Pattern.compile("\\{([0-9]+);([0-9]+)\\}");

	private boolean initialized = false;
	/**
	 * True once memory matches the save file, so read does not overwrite in-memory state; write
	 * sets it.
	 */
	private boolean cached;
	private ArrayList<NotificationRecord> records = new ArrayList<>();
	private HashSet<NotificationRecord> toRemove;
	private String currentHash;
	private String playerName = "";
	private Context context;
	private boolean disableNight = true;
	private boolean active;

	public static synchronized NotificationController getInstance()
	{
		if(_Instance == null)
			_Instance = new NotificationController();
		return _Instance;
	}

	/**
	 * Only the first call takes effect, so the context passed by whichever of the extension,
	 * service or worker calls first is kept.
	 */
	public synchronized void initialize(Context context)
	{
		if(initialized)
			return;
		initialized = true;
		this.context = context;

		read();
	}

	private long currentTimeRounded()
	{
		// Rounds up to the next whole hour strictly after now: at 1.5 h this gives (2.5 h / 1 h) *
		// 1 h = 2 h, and at exactly 2 h it gives 3 h.
		return (System.currentTimeMillis() + NotificationPeriod) / NotificationPeriod * NotificationPeriod;
	}

	public synchronized void restoreTimers()
	{
		// The interval is max(1 h, 15 min) = 1 h, because 15 minutes is the shortest period
		// WorkManager allows; the last two arguments set a 5 minute flex window.
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotificationWork.class, Math.max(NotificationPeriod, 1000 * 60 * 15), TimeUnit.MILLISECONDS, 1000 * 60 * 5, TimeUnit.MILLISECONDS).build();

		// Cancels every request in the app's WorkManager before enqueueing, so repeated initialize
		// calls leave a single periodic request.
		WorkManager.getInstance().cancelAllWork();

		WorkManager.getInstance().enqueue(request);
	}

	/**
	 * A lower priority number wins, and on a tie the later beginTime wins: priority 1 beats 2, and
	 * with equal priority beginTime 200 beats 100.
	 */
	private boolean takesPriorityOver(NotificationRecord lhs, NotificationRecord rhs)
	{
		if(lhs.priority < rhs.priority)
			return true;
		if(lhs.priority > rhs.priority)
			return false;
		return lhs.beginTime > rhs.beginTime;
	}

	/**
	 * Text outside placeholders is copied unchanged, and each {a;b} becomes the characters with
	 * codes a and b, so "x{72;105}" gives "xHi".
	 */
	private String processText(String s) {
		StringBuilder builder = new StringBuilder();
		Matcher matcher = pattern.matcher(s);
		int prev = 0;
		while(matcher.find()) {
			MatchResult result = matcher.toMatchResult();
			builder.append(s, prev, result.start());
			prev = result.end();
			// The char cast keeps only the low 16 bits, and a digit run too long for an int makes
			// parseInt throw.
			builder.append((char) Integer.parseInt(result.group(1)));
			builder.append((char) Integer.parseInt(result.group(2)));
		}
		builder.append(s, prev, s.length());
		return builder.toString();
	}

	/**
	 * Times are seconds since the epoch, and an endTime or deleteTime of 0 means no limit; with
	 * now=1000, beginTime 1060 is due but 1061 is not.
	 */
	public boolean canSpawn(int now, NotificationRecord rec)
	{
		if(rec.beginTime > now + SHOW_GRACE_PERIOD)
			return false;
		if(rec.endTime != 0 && rec.endTime < now)
			return false;
		if(rec.deleteTime != 0 && rec.deleteTime < now)
			return false;
		return true;
	}

	public boolean shouldRemove(int now, NotificationRecord rec)
	{
		if(rec.deleteTime != 0 && rec.deleteTime < now)
			return true;
		return false;
	}

	/**
	 * The request code is the notification ID, so each notification gets its own PendingIntent,
	 * and FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
	 */
	private PendingIntent buildPendingIntent(int id, String typeID)
	{
		Uri.Builder uriBuilder = new Uri.Builder();
		// The URI takes the form <package>://bynotif?type=<typeID>, which lets the opened activity
		// tell which notification type was tapped.
		uriBuilder.scheme(context.getPackageName());
		uriBuilder.authority("bynotif");
		uriBuilder.appendQueryParameter("type", typeID);

		Uri uri = uriBuilder.build();

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public synchronized void process()
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Seconds, matching the record time fields.
		int now = (int)(System.currentTimeMillis() / 1000L);
		HashMap<String, NotificationRecord> collapseMap = new HashMap<>();
		boolean changed = false;

		HashSet<NotificationRecord> spawn = new HashSet<>();
		HashSet<NotificationRecord> remove = new HashSet<>();

		if(playerName.length() == 0)
			playerName = context.getString(context.getResources().getIdentifier("notification_default_player", "string", context.getPackageName()));

		// A notificationID of 0 means not yet posted, so new IDs continue above the largest one
		// already in use.
		int maxNotificationID = 0;
		for(NotificationRecord rec : records)
			maxNotificationID = Math.max(maxNotificationID, rec.notificationID);

		// Deleted records are dropped, and among due records each collapse ID keeps only the one
		// that takesPriorityOver the rest.
		for(NotificationRecord rec : records)
		{
			if(shouldRemove(now, rec))
			{
				// event is deleted
				remove.add(rec);
				continue;
			}

			if(canSpawn(now, rec))
			{
				NotificationRecord existing = collapseMap.get(rec.collapseID);
				if(existing == null || takesPriorityOver(rec, existing))
					collapseMap.put(rec.collapseID, rec);
			}
		}

		spawn.addAll(collapseMap.values());

		// Due records that lost their collapse group are removed, and their notifications are
		// cancelled below if already posted.
		for(NotificationRecord rec : records)
		{
			if(canSpawn(now, rec) && !spawn.contains(rec))
				remove.add(rec);
		}

		boolean safeToShowAlerts = true;

		// Uses device local time, with no new alerts from 23:00 to 07:59; removals still happen,
		// and unposted records keep ID 0 so a later run posts them.
		if(disableNight)
		{
			Date date = Calendar.getInstance().getTime();
			if(date.getHours() < 8 || date.getHours() >= 23)
				safeToShowAlerts = false;
		}

		if(safeToShowAlerts)
		{
			for (NotificationRecord rec : spawn)
			{
				// A record already posted keeps its non-zero ID, so it is not posted again on
				// later runs.
				if (rec.notificationID == 0)
				{
					rec.notificationID = ++maxNotificationID;

					CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
					String text = processText(rec.text);
					Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
					PendingIntent pendingIntent = buildPendingIntent(rec.notificationID, rec.typeID);

					Notification notification = new NotificationCompat.Builder(context, rec.channelID)
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setContentTitle(appName)
							.setContentText(text)
							.setSmallIcon(context.getApplicationInfo().icon)
							.setLargeIcon(largeIcon)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
							.setDefaults(NotificationCompat.DEFAULT_ALL)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setChannelId(rec.channelID)
							.setWhen(System.currentTimeMillis())
							.build();

					notificationManager.notify(rec.notificationID, notification);

					changed = true;
				}
			}
		}

		if(remove.size() > 0)
		{
			for(NotificationRecord rec : remove)
			{
				if(rec.notificationID != 0)
					notificationManager.cancel(rec.notificationID);
			}

			records.removeAll(remove);
			changed = true;
		}

		// Saving the assigned IDs is what stops a repost after a restart.
		if(changed)
			write();
	}

	public synchronized void setActive(boolean flag)
	{
		active = flag;
	}

	/**
	 * Payload layout is a UTF-8 player name, one byte for the night flag, an int count, then that
	 * many records in NotificationRecord order.
	 */
	public synchronized void update(String hash, byte[] data)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// All shown notifications are cancelled before the hash check, so this happens even when
		// the hash is unchanged.
		notificationManager.cancelAll();

		if(!cached)
			read();

		if(hash.equals(currentHash))
		{
			return;
		}

		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(inputStream);
		try
		{
			// The hash is set before parsing. On a short buffer, the records read so far are kept
			// and saved with no hash, so the next update with this hash parses again.
			currentHash = hash;

			records.clear();

			playerName = Utils.ReadUTF8(dis);
			disableNight = dis.readByte() != 0;

			int recordCount = dis.readInt();

			for(int i = 0; i < recordCount; ++i)
			{
				records.add(NotificationRecord.Read(dis));
			}
		}
		catch (IOException e)
		{
			currentHash = null;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		write();
	}

	/**
	 * File layout is the hash, then the player name, the night flag byte, the record count and the
	 * records; an IOException is only printed and may leave the file partly written.
	 */
	private void write()
	{
		// Set first so that a later read keeps the in-memory state as the source of truth.
		cached = true;
		File saveFile = getFile();
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;
		try
		{
			fos = new FileOutputStream(saveFile);
			bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);

			Utils.WriteUTF8(dos, currentHash);
			Utils.WriteUTF8(dos, playerName);
			dos.writeByte(disableNight ? 1 : 0);
			dos.writeInt(records.size());
			for(NotificationRecord rec : records)
				rec.save(dos);
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			if(dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(bos != null)
			{
				try
				{
					bos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private File getFile()
	{
		return new File(context.getFilesDir(), "notifications.bin");
	}

	/**
	 * On success this does not set cached, so update reads the file again until write runs; on an
	 * IOException the records read so far stay and the hash is cleared so the next update parses
	 * again.
	 */
	private void read()
	{
		if(cached)
			return;

		File saveFile = getFile();
		// With no file there is simply no data yet: empty records and no hash, so any update hash
		// counts as new.
		if(!saveFile.exists())
		{
			cached = true;
			currentHash = null;
			records.clear();
			return;
		}

		records.clear();

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;

		try
		{
			fis = new FileInputStream(saveFile);
			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			currentHash = Utils.ReadUTF8(dis);
			playerName = Utils.ReadUTF8(dis);
			disableNight = dis.readByte() != 0;
			int count = dis.readInt();
			for(int i = 0; i < count; ++i)
				records.add(NotificationRecord.Read(dis));
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
			currentHash = null;
		}
		finally
		{
			if(dis != null)
			{
				try
				{
					dis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(bis != null)
			{
				try
				{
					bis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}

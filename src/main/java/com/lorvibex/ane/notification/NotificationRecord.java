package com.lorvibex.ane.notification;

import com.lorvibex.ane.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One scheduled notification, as carried in the update data and in the saved file.
 */
public class NotificationRecord
{
	public String typeID;
	public String collapseID;
	public String channelID;
	public String text;
	/**
	 * Times are Unix seconds, with 0 meaning unset. A notificationID of 0 means not yet posted.
	 */
	public int beginTime;
	public int endTime;
	public int deleteTime;
	public int priority;
	public int notificationID;

	@Override
	public String toString()
	{
		return "Record{" +
				"typeID=" + typeID +
				",collapseID=" + collapseID +
				",channelID=" + channelID +
				",text=" + text +
				",beginTime=" + beginTime +
				",endTime=" + endTime +
				",deleteTime=" + deleteTime +
				",priority=" + priority +
				",notificationID=" + notificationID +
			"}";
	}

	public void save(DataOutputStream foc) throws IOException
	{
		Utils.WriteUTF8(foc, typeID);
		Utils.WriteUTF8(foc, collapseID);
		Utils.WriteUTF8(foc, channelID);
		Utils.WriteUTF8(foc, text);
		foc.writeInt(beginTime);
		foc.writeInt(endTime);
		foc.writeInt(deleteTime);
		foc.writeInt(priority);
		foc.writeInt(notificationID);
	}

	public static NotificationRecord Read(DataInputStream foc) throws IOException
	{
		NotificationRecord rec = new NotificationRecord();
		rec.load(foc);
		return rec;
	}

	/**
	 * Must read fields in exactly the order save() writes them, since both share one format.
	 */
	public void load(DataInputStream foc) throws IOException
	{
		typeID = Utils.ReadUTF8(foc);
		collapseID = Utils.ReadUTF8(foc);
		channelID = Utils.ReadUTF8(foc);
		text = Utils.ReadUTF8(foc);
		beginTime = foc.readInt();
		endTime = foc.readInt();
		deleteTime = foc.readInt();
		priority = foc.readInt();
		notificationID = foc.readInt();
	}
}

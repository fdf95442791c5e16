/*
 * A single scheduled notification with the binary form used both in the AIR payload and in the
 * controller's save file.
 */
package com.lorvibex.ane.notification;

import com.lorvibex.ane.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NotificationRecord
{
	public String typeID;
	public String collapseID;
	public String channelID;
	public String text;
	/**
	 * beginTime, endTime and deleteTime are seconds since the epoch, with 0 for endTime or
	 * deleteTime meaning no limit.
	 */
	public int beginTime;
	public int endTime;
	public int deleteTime;
	public int priority;
	/**
	 * Zero until the controller posts the notification.
	 */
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

	/**
	 * load must read the fields in exactly this order.
	 */
	public void save(DataOutputStream dos) throws IOException
	{
		Utils.WriteUTF8(dos, typeID);
		Utils.WriteUTF8(dos, collapseID);
		Utils.WriteUTF8(dos, channelID);
		Utils.WriteUTF8(dos, text);
		dos.writeInt(beginTime);
		dos.writeInt(endTime);
		dos.writeInt(deleteTime);
		dos.writeInt(priority);
		dos.writeInt(notificationID);
	}

	public static NotificationRecord Read(DataInputStream dis) throws IOException
	{
		NotificationRecord rec = new NotificationRecord();
		rec.load(dis);
		return rec;
	}

	public void load(DataInputStream dis) throws IOException
	{
		typeID = Utils.ReadUTF8(dis);
		collapseID = Utils.ReadUTF8(dis);
		channelID = Utils.ReadUTF8(dis);
		text = Utils.ReadUTF8(dis);
		beginTime = dis.readInt();
		endTime = dis.readInt();
		deleteTime = dis.readInt();
		priority = dis.readInt();
		notificationID = dis.readInt();
	}
}

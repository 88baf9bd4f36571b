/*
 * Holds one note as a Parcelable value so it can be passed between Android components. The Parcel
 * constructor, reached through CREATOR, reads the fields back in exactly the order writeToParcel
 * writes them. The int fields read and attachmentValid become booleans in their accessors.
 * formatDate renders a timestamp given in seconds as short date and time text.
 */
package com.lanralor.customer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Note extends OptionsBase implements Parcelable {

	/**
	 * Short date and short time style in the default locale, built once and shared by every
	 * formatDate call.
	 */
	private static DateFormat dateFormat = SimpleDateFormat
			.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private long id;
	private long noteId;
	private int type;
	private String ref;
	private String body;
	private String cc;
	private String attachment;
	private int visibleToRank;
	private long creationDate;
	private String createdBy;
	public String getCreatedBySubUser() {
		return createdBySubUser;
	}
	public long getCreationDate() {
		return creationDate;
	}
	public long getId() {
		return id;
	}
	public long getLastUpdateDate() {
		return lastUpdateDate;
	}
	public String getLastUpdatedBySubUser() {
		return lastUpdatedBySubUser;
	}
	public long getNoteId() {
		return noteId;
	}
	public String getRef() {
		return ref;
	}
	public int getType() {
		return type;
	}
	public String getUuid() {
		return uuid;
	}
	public int getVisibleToRank() {
		return visibleToRank;
	}
	/**
	 * False for both a null and an empty attachment string.
	 */
	public boolean hasAttachment() {
		return attachment != null && !attachment.isEmpty();
	}
	/**
	 * Only 1 counts as valid; 0 or any other stored int is invalid. isRead and setRead use the
	 * same rule for read.
	 */
	public boolean isAttachmentValid(){
		return this.attachmentValid == 1;
	}
	public boolean isRead(){
		return this.read == 1;
	}
	public void setAttachmentValid(int valid){
		this.attachmentValid = valid;
	}
	public void setBody(String body){
		this.body = body;
	}
	public void setCc(String cc){
		this.cc = cc;
	}
	public void setRead(int read){
		this.read = read;
	}
	public void setType(int type){
		this.type = type;
	}
	public void setVisibleToRank(int rank){
		this.visibleToRank = rank;
	}
	public String getAttachment() {
		return attachment;
	}
	public String getAttachmentExt() {
		return attachmentExt;
	}
	public String getAttachmentHash() {
		return attachmentHash;
	}
	public String getAttachmentName() {
		return attachmentName;
	}
	public String getBody() {
		return body;
	}
	public String getCc() {
		return cc;
	}
	private String createdBySubUser;
	private long lastUpdateDate;
	private String lastUpdatedBy;
	private String lastUpdatedBySubUser;
	private String lastUpdateId;
	private String attachmentName;
	/**
	 * Takes seconds since the epoch and multiplies by 1000L to get the milliseconds Date expects;
	 * e.g. 90 becomes Date(90000), ninety seconds after the epoch, printed in short style.
	 */
	public static String formatDate(final long date) {
		return dateFormat.format(new Date(date * 1000L));
	}
	private String attachmentExt;
	private int read;
	private String attachmentHash;
	private int attachmentValid;
	private String uuid;
	/**
	 * Rebuilds a note through the Parcel constructor; newArray only allocates an empty array.
	 */
	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		@Override
		public Note createFromParcel(final Parcel in) {
			return new Note(in);
		}

		@Override
		public Note[] newArray(final int size) {
			return new Note[size];
		}
	};

	/* No arg constructor. */

	public Note() {
	}

	/**
	 * No file descriptors are written, so the flags are 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* Write object to a parcel. */

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The write order is the parcel format: the Parcel constructor must read the same types in
		// the same order, and a field added to one must be added at the same place in the other,
		// or every later field shifts.
		dest.writeLong(id);
		dest.writeLong(noteId);
		dest.writeInt(type);
		dest.writeString(ref);
		dest.writeString(body);
		dest.writeString(cc);
		dest.writeString(attachment);
		dest.writeInt(visibleToRank);
		dest.writeLong(creationDate);
		dest.writeString(createdBy);
		dest.writeString(createdBySubUser);
		dest.writeLong(lastUpdateDate);
		dest.writeString(lastUpdatedBy);
		dest.writeString(lastUpdatedBySubUser);
		dest.writeString(lastUpdateId);
		dest.writeString(attachmentName);
		dest.writeString(attachmentExt);
		dest.writeInt(read);
		dest.writeString(attachmentHash);
		dest.writeInt(attachmentValid);
		dest.writeString(uuid);
	}

	public Note(final Parcel in) {
		id = in.readLong();
		noteId = in.readLong();
		type = in.readInt();
		ref = in.readString();
		body = in.readString();
		cc = in.readString();
		attachment = in.readString();
		visibleToRank = in.readInt();
		creationDate = in.readLong();
		createdBy = in.readString();
		createdBySubUser = in.readString();
		lastUpdateDate = in.readLong();
		lastUpdatedBy = in.readString();
		lastUpdatedBySubUser = in.readString();
		lastUpdateId = in.readString();
		attachmentName = in.readString();
		attachmentExt = in.readString();
		read = in.readInt();
		attachmentHash = in.readString();
        attachmentValid = in.readInt();
		uuid = in.readString();
	}

	/* Construct a note from its field values. */

	public Note(final long id, final long noteId, final int type,
			final String ref, final String body, final String cc,
			final String attachment, final int visibleToRank,
			final long creationDate, final String createdBy,
			final String createdBySubUser, final long lastUpdateDate,
			final String lastUpdatedBy, final String lastUpdatedBySubUser,
			final String lastUpdateId, final String attachmentName,
			final String attachmentExt, final int read,
			final String attachmentHash, final int attachmentValid,
			final String uuid) {
		this.id = id;
		this.noteId = noteId;
		this.type = type;
		this.ref = ref;
		this.body = body;
		this.cc = cc;
		this.attachment = attachment;
		this.visibleToRank = visibleToRank;
		this.creationDate = creationDate;
		this.createdBy = createdBy;
		this.createdBySubUser = createdBySubUser;
		this.lastUpdateDate = lastUpdateDate;
		this.lastUpdatedBy = lastUpdatedBy;
		this.lastUpdatedBySubUser = lastUpdatedBySubUser;
		this.lastUpdateId = lastUpdateId;
		this.attachmentName = attachmentName;
		this.attachmentExt = attachmentExt;
		this.read = read;
		this.attachmentHash = attachmentHash;
		this.attachmentValid = attachmentValid;
		this.uuid = uuid;
	}
}

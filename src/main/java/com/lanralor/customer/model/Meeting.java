/*
 * Holds one meeting record in mutable fields: identifiers, start and end times kept as strings,
 * room, title, description, guest and worker emails, and creation and update audit data. Every
 * field has a setter, but only four have getters. The full constructor assigns all seventeen
 * values as given. The masked constructor swaps in a default for each argument whose bit is set,
 * and the no-argument constructor routes through it with every bit set. formatStartDate reparses
 * the stored start string into a caller-chosen pattern, and equals, hashCode and toString cover
 * all seventeen fields.
 */
package com.lanralor.customer.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A scheduled meeting
 */

public final class Meeting {

    /**
     * Row key. toString prints it under the label _id, and the masked constructor defaults it to
     * -1 rather than 0.
     */
    private long rowId;

    private long meetingId;

    private String uuid;

    /**
     * Start time as text. formatStartDate expects the pattern yyyy-MM-dd'T'HH:mm:ss followed by a
     * numeric zone offset such as +0200, and any other text makes that method return an empty
     * string.
     */
    private String startDate;

    /**
     * End time as text in the same form as startDate, though nothing in this class parses it.
     */
    private String endDate;

    private String roomId;

    private String title;

    private String meetingDescription;

    private String guestEmail;

    private String workerEmail;

    /**
     * Creation time as a long, while start and end times are strings; this class never converts
     * between the two kinds.
     */
    private long creationDate;

    private String createdBy;

    private String createdBySubUser;

    private long lastUpdateDate;

    private String lastUpdatedBy;

    private String lastUpdatedBySubUser;

    private String lastUpdateId;


    /**
     * Assigns every argument as given with no null or format checks, so a null string stays null
     * and reaches equals, hashCode and toString, which all accept null.
     */
    public Meeting(long rowId, long meetingId, String uuid, String startDate, String endDate, String roomId, String title, String meetingDescription, String guestEmail, String workerEmail, long creationDate, String createdBy, String createdBySubUser, long lastUpdateDate, String lastUpdatedBy, String lastUpdatedBySubUser, String lastUpdateId) {
        this.rowId = rowId;
        this.meetingId = meetingId;
        this.uuid = uuid;
        this.startDate = startDate;
        this.endDate = endDate;
        this.roomId = roomId;
        this.title = title;
        this.meetingDescription = meetingDescription;
        this.guestEmail = guestEmail;
        this.workerEmail = workerEmail;
        this.creationDate = creationDate;
        this.createdBy = createdBy;
        this.createdBySubUser = createdBySubUser;
        this.lastUpdateDate = lastUpdateDate;
        this.lastUpdatedBy = lastUpdatedBy;
        this.lastUpdatedBySubUser = lastUpdatedBySubUser;
        this.lastUpdateId = lastUpdateId;
    }

    public final String formatStartDate(String format) {
        // The parser is pinned to Locale.US, so parsing does not vary with the device locale. The
        // output formatter below uses the default locale, so month and day names in the result
        // follow the device.
        SimpleDateFormat inputDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        // format must be a valid SimpleDateFormat pattern; an invalid one makes this constructor
        // throw IllegalArgumentException, which is not caught here.
        SimpleDateFormat myFormat = new SimpleDateFormat(format);
        // Starts empty so that a parse failure returns "" rather than null; callers should read ""
        // as could not format.
        String outputResult = "";

        try {
            // The string is parsed to an absolute instant, and the output formatter shows it in
            // the default time zone. For example, with pattern "HH:mm" a start stored with offset
            // +0200 prints the hour in the device zone, not in +0200.
            Date inputResult = inputDate.parse(startDate);
            outputResult = myFormat.format(inputResult);
        } catch (ParseException e) {
            // The parse error is only printed; no exception reaches the caller.
            e.printStackTrace();
        }
        return outputResult;
    }

    public final String getGuestEmail() {
        return this.guestEmail;
    }

    public final long getMeetingId() {
        return this.meetingId;
    }

    public final String getRoomId() {
        return this.roomId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public final void setCreatedBySubUser(String createdBySubUser) {
        this.createdBySubUser = createdBySubUser;
    }

    public final void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public final void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public final void setGuestEmail(String guestEmail) {
        this.guestEmail = guestEmail;
    }

    public final void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public final void setLastUpdateId(String lastUpdateId) {
        this.lastUpdateId = lastUpdateId;
    }

    public final void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public final void setLastUpdatedBySubUser(String lastUpdatedBySubUser) {
        this.lastUpdatedBySubUser = lastUpdatedBySubUser;
    }

    public final void setMeetingDescription(String meetingDescription) {
        this.meetingDescription = meetingDescription;
    }

    public final void setMeetingId(long meetingId) {
        this.meetingId = meetingId;
    }

    public final void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public final void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final void setWorkerEmail(String workerEmail) {
        this.workerEmail = workerEmail;
    }


    public final void setRowId(long rowId) {
        this.rowId = rowId;
    }

    /** Uses the default value for every argument whose bit is set in mask. */
    public Meeting(long rowId, long meetingId, String uuid, String startDate, String endDate, String roomId, String title, String meetingDescription, String guestEmail, String workerEmail, long creationDate, String createdBy, String createdBySubUser, long lastUpdateDate, String lastUpdatedBy, String lastUpdatedBySubUser, String lastUpdateId, int mask, DefaultConstructorMarker marker) {
        // Bit values map to arguments in declaration order: 1 is rowId (default -1), 2 is
        // meetingId (0), 4 is uuid (""), and so on up to 65536 for lastUpdateId. Other numeric
        // fields default to 0 and strings to the empty string, and marker is never read.
        this((mask & 1) != 0 ? -1 : rowId, (mask & 2) != 0 ? 0 : meetingId, (mask & 4) != 0 ? "" : uuid, (mask & 8) != 0 ? "" : startDate, (mask & 16) != 0 ? "" : endDate, (mask & 32) != 0 ? "" : roomId, (mask & 64) != 0 ? "" : title, (mask & 128) != 0 ? "" : meetingDescription, (mask & 256) != 0 ? "" : guestEmail, (mask & 512) != 0 ? "" : workerEmail, (mask & 1024) != 0 ? 0 : creationDate, (mask & 2048) != 0 ? "" : createdBy, (mask & 4096) != 0 ? "" : createdBySubUser, (mask & 8192) != 0 ? 0 : lastUpdateDate, (mask & 16384) != 0 ? "" : lastUpdatedBy, (mask & 32768) != 0 ? "" : lastUpdatedBySubUser, (mask & 65536) != 0 ? "" : lastUpdateId);
    }

    public Meeting() {
        // 131071 is 2^17 - 1, so all seventeen bits are set and every argument is replaced. The
        // result has rowId -1, meetingId, creationDate and lastUpdateDate 0, and every string
        // field "" rather than null; the nulls and zeros passed here are ignored.
        this(0, 0, null, null, null, null, null, null, null,
                null, 0, null, null, 0, null, null, null, 131071, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and because the class is final no subclass can break
        // symmetry.
        if (!(o instanceof Meeting)) return false;

        Meeting meeting = (Meeting) o;

        if (rowId != meeting.rowId) return false;
        if (meetingId != meeting.meetingId) return false;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so a null
        // field and an empty string count as different values.
        if (!Intrinsics.areEqual(uuid, meeting.uuid)) return false;
        if (!Intrinsics.areEqual(startDate, meeting.startDate)) return false;
        if (!Intrinsics.areEqual(endDate, meeting.endDate)) return false;
        if (!Intrinsics.areEqual(roomId, meeting.roomId)) return false;
        if (!Intrinsics.areEqual(title, meeting.title)) return false;
        if (!Intrinsics.areEqual(meetingDescription, meeting.meetingDescription))
            return false;
        if (!Intrinsics.areEqual(guestEmail, meeting.guestEmail)) return false;
        if (!Intrinsics.areEqual(workerEmail, meeting.workerEmail)) return false;
        if (creationDate != meeting.creationDate) return false;
        if (!Intrinsics.areEqual(createdBy, meeting.createdBy)) return false;
        if (!Intrinsics.areEqual(createdBySubUser, meeting.createdBySubUser)) return false;
        if (lastUpdateDate != meeting.lastUpdateDate) return false;
        if (!Intrinsics.areEqual(lastUpdatedBy, meeting.lastUpdatedBy)) return false;
        if (!Intrinsics.areEqual(lastUpdatedBySubUser, meeting.lastUpdatedBySubUser))
            return false;
        if (!Intrinsics.areEqual(lastUpdateId, meeting.lastUpdateId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines every field compared in equals with the multiply-by-31 scheme, a null string
        // adding 0, so equal meetings always hash equally. Changing a field of a meeting already
        // stored in a hash set or map changes its hash.
        int result = Long.hashCode(rowId);
        result = 31 * result + Long.hashCode(meetingId);
        result = 31 * result + (null == uuid ? 0 : uuid.hashCode());
        result = 31 * result + (null == startDate ? 0 : startDate.hashCode());
        result = 31 * result + (null == endDate ? 0 : endDate.hashCode());
        result = 31 * result + (null == roomId ? 0 : roomId.hashCode());
        result = 31 * result + (null == title ? 0 : title.hashCode());
        result = 31 * result + (null == meetingDescription ? 0 : meetingDescription.hashCode());
        result = 31 * result + (null == guestEmail ? 0 : guestEmail.hashCode());
        result = 31 * result + (null == workerEmail ? 0 : workerEmail.hashCode());
        result = 31 * result + Long.hashCode(creationDate);
        result = 31 * result + (null == createdBy ? 0 : createdBy.hashCode());
        result = 31 * result + (null == createdBySubUser ? 0 : createdBySubUser.hashCode());
        result = 31 * result + Long.hashCode(lastUpdateDate);
        result = 31 * result + (null == lastUpdatedBy ? 0 : lastUpdatedBy.hashCode());
        result = 31 * result + (null == lastUpdatedBySubUser ? 0 : lastUpdatedBySubUser.hashCode());
        result = 31 * result + (null == lastUpdateId ? 0 : lastUpdateId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // rowId is labelled _id here, while every other field appears under its own name.
        return "Meeting(_id=" + this.rowId + ", meetingId=" + this.meetingId + ", uuid=" + this.uuid + ", startDate=" + this.startDate + ", endDate=" + this.endDate + ", roomId=" + this.roomId + ", title=" + this.title + ", meetingDescription=" + this.meetingDescription + ", guestEmail=" + this.guestEmail + ", workerEmail=" + this.workerEmail + ", creationDate=" + this.creationDate + ", createdBy=" + this.createdBy + ", createdBySubUser=" + this.createdBySubUser + ", lastUpdateDate=" + this.lastUpdateDate + ", lastUpdatedBy=" + this.lastUpdatedBy + ", lastUpdatedBySubUser=" + this.lastUpdatedBySubUser + ", lastUpdateId=" + this.lastUpdateId + ')';
    }

}

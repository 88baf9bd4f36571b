/*
 * UploadVO carries the data for one pending upload: file paths, GPS readings, six key slots,
 * thirty attributes, sign-in details, survey ids and status. It crosses component boundaries as a
 * Parcelable, where the private Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. uploadToContentValues flattens the same data into named columns for
 * storage. genKey0 reads the GPS fields, locationDifference, securitySignature and both certified
 * times, so it should run after those are set.
 */
package com.lanralor.mobile.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanralor.mobile.util.CryptoUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVO implements Parcelable {
    public static final String UPLOAD_SOURCE_IMPORT = "mobile";
    public static final String UPLOAD_SOURCE_APP = "app";
    
    public static final String WORK_ORDER = "workOrder";
    public static final String SURVEY = "survey";

	/**
	 * _id is neither written by writeToParcel nor put in uploadToContentValues, so a copy rebuilt
	 * from a Parcel has 0 here.
	 */
	public long _id;
	public String filePath;
	private String managedPath;
	public String uploadUrl;
	public String oemCode;
	public String clientCode;
	public String evidenceType;
	/**
	 * Starts at -1 and is carried unchanged into the key0 JSON, the Parcel and the ContentValues.
	 */
	public int locationDifference = -1;
	
	// GPS data 
	public String gpsLatitude;
	public String gpsLongitude;
	public String gpsTimestamp;
	public String gpsAccuracy;
	public String notes;
	
	// extra keys and values
	public String key0;
	public String key1;
	public String key2;
	public String key3;
	public String key4;
	public String key5;
	/**
	 * Both constructors size attributes to this count, and the Parcel reader depends on that
	 * length matching what was written.
	 */
	private final static int NUM_ATTRIBUTES = 30;
	public String[] attributes;
		
	// extra identification and security tags
	public String createdBy;
	public String createdBySubUser;
	public String securitySignature;
	public long recNo = -1;
	
	// authentication
	public String email;
	public String password;
	public String fileType;

	/**
	 * Travels in the Parcel as the first slot of a three-element boolean array and is not included
	 * in uploadToContentValues.
	 */
	public boolean tainted = false;
	public String errorMsg;
	public String uploadStatus;
	
	/**
	 * Parceled as an int but not stored by uploadToContentValues, so a row built from those values
	 * holds no failure count.
	 */
	public int failureCount = 0;

	/**
	 * Each new instance draws a fresh random id; the Parcel constructor overwrites it with the
	 * sender's id so both copies agree.
	 */
	private String uuid = java.util.UUID.randomUUID().toString();

	public String parentId;
	public String dependencyId;
	public String lanralorApiKey;
	public String surveyTemplateId;
	public String surveyQuestionId;
	public String surveyAnswerJson;
	
	public String bucketId;
	public String source;

	public String autoRelay;

	public int csrCertifiedTime;
	public int lastCertifiedTime;


	/**
	 * Stays null until setSourceUuid accepts a first non-null value.
	 */
	private String sourceUuid = null;

	public final static String PICTURE = "picture";
	public final static String VIDEO = "video";
	public final static String LINE = "line";
	public final static String NOTE = "note";
	public final static String TRACKING = "tracking";
	public final static String CHECKIN = "checkin";
	public final static String COMPLETION = "completion";
	public final static String CSR = "csr";

	public final static String CSR_LOC_SRC_EXIFGPS = "EXIFGPS";
	public final static String CSR_LOC_SRC_NONE = "none";
	public final static String CSR_MAP_LOC_SRC_WORKSTREAM = "workstream";

	public String checkinRelay;
	public String parameters;

	/*
	 * Upload status 
	 */
	public final static String STATUS_PENDING_UPLOAD = "PENDING_UPLOAD";
	public final static String STATUS_PENDING_WORKORDER_SYNC = "PENDING_WORKORDER_SYNC";
	public final static String STATUS_PENDING_GROUP_COMPLETE = "PENDING_GROUP_COMPLETE";
	public final static String STATUS_PENDING_SURVEY_COMPLETE = "PENDING_SURVEY_COMPLETE";
	public final static String STATUS_PENDING_MARK_COMPLETE = "PENDING_MARK_COMPLETE";
	public final static String STATUS_UPLOAD_RUNNING = "UPLOAD_RUNNING";
	public final static String STATUS_UPLOAD_COMPLETE = "UPLOAD_COMPLETE";
	public final static String STATUS_UPLOAD_ERROR = "UPLOAD_ERROR";
	public final static String STATUS_VERSION_ERROR = "VERSION";


	public String getSourceUuid() {
		return sourceUuid;
	}
	// key0 is an encrypted set of location metadata, built here
	public void genKey0(String txKey) {
		// org.json drops a key whose value is null, so unset GPS strings or a null signature are
		// simply absent from the JSON, while the int fields are always present. The JSONException
		// catch only guards the checked signature of put, since every key here is a fixed non-null
		// name.
		JSONObject key0Json = new JSONObject();
		try {
			key0Json.put("gpsLatitude", gpsLatitude);
			key0Json.put("gpsLongitude", gpsLongitude);
			key0Json.put("gpsTimestamp", gpsTimestamp);
			key0Json.put("gpsAccuracy", gpsAccuracy); 
			key0Json.put("locationDifference", locationDifference);
			key0Json.put("securitySignature", securitySignature);		
			key0Json.put("csrCertifiedTime", csrCertifiedTime);
			key0Json.put("lastCertifiedTime", lastCertifiedTime);

		} catch (JSONException ignored) {
		}
		// The JSON text is passed with txKey to CryptoUtils.encrypt3Des, and the result replaces
		// whatever key0 held before.
		key0 = CryptoUtils.encrypt3Des(txKey, key0Json.toString());
	}

	/*
	 * We can only set this once 
	 */
	public boolean setSourceUuid(String sourceUuid) {
		// Returns true only when the field was still null. Passing null while it is null also
		// returns true but leaves it null, so a later call can still set it.
		boolean status = false;
		if(this.sourceUuid == null) {
			status = true;
			this.sourceUuid = sourceUuid; 
		}
		return status;
	}

	public void generateUUID() {
		uuid = UUID.randomUUID().toString();	
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;	
	}

	public String getUUID() {
		return uuid;	
	}

	public String getPicTitle() {
		// key2 must not be null, because the StringBuilder(String) constructor throws on null.
		// Empty key4 or evidenceType are skipped: key2 "A", key4 "", evidenceType "picture" gives
		// "A/picture".
		StringBuilder title = new StringBuilder(key2);
		if (!TextUtils.isEmpty(key4)) title.append('/').append(key4);
		if (!TextUtils.isEmpty(evidenceType)) title.append('/').append(evidenceType);
		return title.toString();
	}

	public String getManagedPath() {
		return managedPath;
	}

	public void setManagedPath(String managedPath) {
		this.managedPath = managedPath;
	}
	
	public void setAttribute(int index, String value) {
		// An out-of-range index is silently ignored rather than thrown, so callers get no sign
		// that the write was dropped.
		if (0 <= index  &&  index < attributes.length) {
			attributes[index] = value;
		}
	}
	
	public String getAttribute(int index) {
		// Out-of-range reads return null, the same value as an in-range slot never set.
		if (0 <= index  &&  index < attributes.length) {
			return attributes[index];
		}
		return null;
	}

	public static ContentValues uploadToContentValues(UploadVO uploadVO) {

		// Several column names differ from the field names (managed_path, lanralorUploadUrl,
		// surveyAnswerJSON, auto_relay, check_in_relay), so a schema change must update these
		// keys, not just the fields.
		ContentValues values = new ContentValues();

		values.put("filePath", uploadVO.filePath);
		values.put("managed_path", uploadVO.getManagedPath());
		values.put("lanralorUploadUrl", uploadVO.uploadUrl);
		values.put("oemCode", uploadVO.oemCode);
		values.put("clientCode", uploadVO.clientCode);
		values.put("evidenceType", uploadVO.evidenceType);
		values.put("gpsLatitude", uploadVO.gpsLatitude);
		values.put("gpsLongitude", uploadVO.gpsLongitude);
		values.put("gpsTimestamp", uploadVO.gpsTimestamp);
		values.put("gpsAccuracy", uploadVO.gpsAccuracy);
		values.put("notes", uploadVO.notes);
		values.put("key0", uploadVO.key0);
		values.put("key1", uploadVO.key1);
		values.put("key2", uploadVO.key2);
		values.put("key3", uploadVO.key3);
		values.put("key4", uploadVO.key4);
		values.put("key5", uploadVO.key5);
		for (int attrIdx = 0; attrIdx < uploadVO.attributes.length; attrIdx++) {
			// Column names are one-based: index 0 goes to "attribute1" and index 29, the last of
			// the thirty, to "attribute30".
			String attribute = "attribute" + (attrIdx + 1);
			values.put(attribute, uploadVO.attributes[attrIdx]);
		}

		values.put("createdBy", uploadVO.createdBy);
		values.put("createdBySubUser", uploadVO.createdBySubUser);
		values.put("recNo", uploadVO.recNo);
		values.put("securitySignature", uploadVO.securitySignature);
		values.put("email", uploadVO.email);
		values.put("password", uploadVO.password);
		values.put("locationDifference", uploadVO.locationDifference);
		values.put("fileType", uploadVO.fileType);
		values.put("uploadStatus", uploadVO.uploadStatus);
		values.put("errorMsg", uploadVO.errorMsg);
		values.put("uuid", uploadVO.uuid);
		values.put("parentId", uploadVO.parentId);
		values.put("dependencyId", uploadVO.dependencyId);
		values.put("lanralorApiKey", uploadVO.lanralorApiKey);
		values.put("surveyTemplateId", uploadVO.surveyTemplateId);
		values.put("surveyQuestionId", uploadVO.surveyQuestionId);
		values.put("surveyAnswerJSON", uploadVO.surveyAnswerJson);
		values.put("bucketId", uploadVO.bucketId);
		values.put("source", uploadVO.source);
		values.put("auto_relay", uploadVO.autoRelay);
		values.put("csrCertifiedTime", uploadVO.csrCertifiedTime);
		values.put("lastCertifiedTime", uploadVO.lastCertifiedTime);

		values.put("sourceUuid", uploadVO.sourceUuid);
		values.put("check_in_relay", uploadVO.checkinRelay);
		values.put("parameters", uploadVO.parameters);

		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	/**
	 * Every read must mirror writeToParcel's sequence and types one-for-one. A field added or
	 * moved in one method must be added or moved in the other at the same position, or every later
	 * field is read from the wrong bytes.
	 */
	private UploadVO(Parcel in) {
		filePath = in.readString();
		managedPath = in.readString();
		uploadUrl = in.readString();
		oemCode = in.readString();
		clientCode = in.readString();
		evidenceType = in.readString();
		locationDifference = in.readInt();
		gpsLatitude = in.readString();
		gpsLongitude = in.readString();
		gpsTimestamp = in.readString();
		gpsAccuracy = in.readString();
		notes = in.readString();
		key0 = in.readString();
		key1 = in.readString();
		key2 = in.readString();
		key3 = in.readString();
		key4 = in.readString();
		key5 = in.readString();
		// readStringArray fills a preallocated array whose length must equal the length written.
		// The writer sends attributes, which both constructors create with NUM_ATTRIBUTES slots.
		attributes = new String[NUM_ATTRIBUTES];
		in.readStringArray(attributes);
		createdBy = in.readString();
		createdBySubUser = in.readString();
		securitySignature = in.readString();
		recNo = in.readLong();
		email = in.readString();
		password = in.readString();
		fileType = in.readString();
		// Three slots are needed to match the three-element array writeToParcel sends; only the
		// first, tainted, is used.
		boolean[] booleanArray = new boolean[3];
		in.readBooleanArray(booleanArray);
		tainted = booleanArray[0];
		errorMsg = in.readString();
		uploadStatus = in.readString();
		failureCount = in.readInt();
		uuid = in.readString();	
		parentId = in.readString();
		dependencyId = in.readString();
		lanralorApiKey = in.readString();
		surveyTemplateId = in.readString();
		surveyQuestionId = in.readString();
		surveyAnswerJson = in.readString();
		bucketId = in.readString();
		source = in.readString();
		autoRelay = in.readString();
		csrCertifiedTime = in.readInt();
		lastCertifiedTime = in.readInt();

		sourceUuid = in.readString();
		checkinRelay = in.readString();
		parameters = in.readString();
	}

	/**
	 * The Parcelable contract requires this static CREATOR so the framework can rebuild single
	 * instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<UploadVO> CREATOR = new Parcelable.Creator<UploadVO>() {
		public UploadVO createFromParcel(Parcel in) {
			return new UploadVO(in);
		}

		public UploadVO[] newArray(int size) {
			return new UploadVO[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filePath);
		dest.writeString(managedPath);
		dest.writeString(uploadUrl);
		dest.writeString(oemCode);
		dest.writeString(clientCode);
		dest.writeString(evidenceType);
		dest.writeInt(locationDifference);
		dest.writeString(gpsLatitude);
		dest.writeString(gpsLongitude);
		dest.writeString(gpsTimestamp);
		dest.writeString(gpsAccuracy);
		dest.writeString(notes);
		dest.writeString(key0);
		dest.writeString(key1);
		dest.writeString(key2);
		dest.writeString(key3);
		dest.writeString(key4);
		dest.writeString(key5);
		dest.writeStringArray(attributes);
		dest.writeString(createdBy);
		dest.writeString(createdBySubUser);
		dest.writeString(securitySignature);
		dest.writeLong(recNo);
		dest.writeString(email);
		dest.writeString(password);
		dest.writeString(fileType);
		// The two false fillers keep the array at the three elements the reading constructor
		// allocates.
		dest.writeBooleanArray(new boolean[] { tainted, false, false });
		dest.writeString(errorMsg);
		dest.writeString(uploadStatus);
		dest.writeInt(failureCount);
		dest.writeString(uuid);	
		dest.writeString(parentId);
		dest.writeString(dependencyId);
		dest.writeString(lanralorApiKey);
		dest.writeString(surveyTemplateId);
		dest.writeString(surveyQuestionId);
		dest.writeString(surveyAnswerJson);
		dest.writeString(bucketId);
		dest.writeString(source);
		dest.writeString(autoRelay);
		dest.writeInt(csrCertifiedTime);
		dest.writeInt(lastCertifiedTime);

		dest.writeString(sourceUuid);
		dest.writeString(checkinRelay);
		dest.writeString(parameters);

	}
	public UploadVO() {
		// A new upload starts with thirty empty attribute slots and in the pending-upload state;
		// the Parcel constructor instead takes both from the Parcel.
		attributes = new String[NUM_ATTRIBUTES];
		uploadStatus = STATUS_PENDING_UPLOAD;
	}
	
}

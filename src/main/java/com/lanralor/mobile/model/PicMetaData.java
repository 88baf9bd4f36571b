/*
 * Gathers the settings for taking and uploading one picture, reading them from a Bundle into
 * itself and into the UploadVO it wraps. fromBundle first checks three required keys, then copies
 * identifiers, keys, attributes, picker lists and optional target coordinates. Later,
 * updateLocation stamps that shared UploadVO with the current GPS fix and the distance to the
 * target. The object is Parcelable, and writeToParcel and the private Parcel constructor must
 * handle fields in exactly the same order.
 */
package com.lanralor.mobile.model;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lanralor.customer.model.OptionsBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class PicMetaData implements Parcelable {
	

	/**
	 * The default of 100 stays unless the bundle supplies CERTIFIED_ACCURACY_FEET; the range works
	 * the same way with CERTIFIED_RANGE_FEET.
	 */
	public int certifiedAccuracy = 100;              // in feet 
	public int certifiedRange = 100;                 // in feet 

	public String text1;
	public String text2;
	public String text3;
	public int list1InitialSelectedIndex = 0;
	public int list2InitialSelectedIndex = 0;
	public ArrayList<String> list1; 
	public ArrayList<HashMap<String, Object>> list1ValueMap;
	public ArrayList<String> list2; 
	public ArrayList<HashMap<String, Object>> list2ValueMap; 

	/**
	 * fromBundle stops early, with bundleErrorMsg set, if any of these keys is absent.
	 */
	public static String[] requiredOemKeys = { "LANRALOR_OEM_CODE", "LANRALOR_API_KEY", "LANRALOR_UPLOAD_URL" };
	/**
	 * Null after a successful fromBundle; non-null means only defaults were loaded.
	 */
	public String bundleErrorMsg;
	private UploadVO uploadVo;		
	public String notes;

	public Location destLocation;

	public String destGpsLatitude;  
	public String destGpsLongitude; 

	public static String[] surveyKeys = { "SURVEY_TEMPLATE_ID", "SURVEY_TEMPLATE_JSON", "SURVEY_ID", "TARGET_LATITUDE", "TARGET_LONGITUDE" };
	  
	public Location picLocation;

	public String getOemCode() {
		if (uploadVo != null) {
			return uploadVo.oemCode;
		}
		else {
			return null;
		}
	}
	
	public PicMetaData() {
		uploadVo = new UploadVO();
	}
	
	public PicMetaData(UploadVO upload) {
		uploadVo = upload;
	}

	public String getKey1() {
		if (uploadVo != null) {
			return uploadVo.key1;
		}
		else {
			return null;
		}
	}
	public String getKey2()	{
		if (uploadVo != null) {
			return uploadVo.key2;
		}
		else {
			return null;
		}
	}
	public String getKey1Direct() {
		return uploadVo.key1;
	}

	public UploadVO getUploadVO() {
		return uploadVo;
	}

	// maps an UPPER_SNAKE key to the matching camelCase field of UploadVO
	public static Field findUploadField(String name) throws NoSuchFieldException {

		// Example: "SURVEY_TEMPLATE_ID" splits into survey, template and id and becomes
		// surveyTemplateId, and "KEY_1" becomes key1 because a one-character segment is only
		// uppercased. Only public fields of UploadVO are found; any other name throws
		// NoSuchFieldException.
		String[] segments = name.toLowerCase().split("_");
		String newName = segments[0];
		for (int i = 1; i < segments.length; i++) {
			if (segments[i].length() > 1) {
				newName += segments[i].substring(0, 1).toUpperCase() + segments[i].substring(1);
			}
			else {
				newName += segments[i].toUpperCase();					
			}
		}
		return UploadVO.class.getField(newName);
	}
	
	/**
	 * Returns null for a null bundle.
	 */
	public static PicMetaData fromBundle(Bundle data) {
		PicMetaData pic = null;
		
		if (data == null) {
			return pic;
		}
		pic = new PicMetaData();

		
		// sanity check required OEM fields
		String missingKeys = findMissingKeys(data);
		// When keys are missing, the returned object keeps only defaults and the error text, and
		// none of the upload fields below are read.
		if (!TextUtils.isEmpty(missingKeys)) {
			pic.bundleErrorMsg = "Error, Required Keys Missing: " + missingKeys;
			return pic;
		}

		pic.uploadVo.oemCode = data.getString("LANRALOR_OEM_CODE");
		pic.uploadVo.clientCode = data.getString("CLIENT_CODE");
		pic.uploadVo.evidenceType = data.getString("EVIDENCE_TYPE");
		pic.uploadVo.lanralorApiKey = data.getString("LANRALOR_API_KEY");
		pic.uploadVo.uploadUrl = data.getString("LANRALOR_UPLOAD_URL");
		pic.uploadVo.createdBy = data.getString("CREATED_BY");
		pic.uploadVo.createdBySubUser = data.getString("CREATED_BY_SUBUSER");
		// The BROKER key is stored as the upload's source.
		pic.uploadVo.source = data.getString("BROKER");		
		pic.uploadVo.parentId = data.getString("PARENT_ID");
		pic.uploadVo.dependencyId = data.getString("DEPENDENCY_ID");

		pic.uploadVo.surveyTemplateId = data.getString("SURVEY_TEMPLATE_ID");
		pic.uploadVo.surveyQuestionId = data.getString("SURVEY_QUESTION_ID");
		
		pic.uploadVo.autoRelay = data.getString(OptionsBase.OptionKey.auto_relay.name());
		

		// Absent integers become 0 here, and the selected-index reads below also fall back to 0,
		// since that is Bundle.getInt's default.
		pic.uploadVo.csrCertifiedTime = data.getInt("CSR_CERTIFIED_TIME", 0);
		pic.uploadVo.lastCertifiedTime = data.getInt("LAST_CERTIFIED_TIME", 0);

		pic.destGpsLatitude = data.getString("TARGET_LATITUDE");
		pic.destGpsLongitude = data.getString("TARGET_LONGITUDE");

		// create destination location
		try {
			// The destination is built only when both coordinates are non-empty; a parse failure
			// is swallowed so the remaining keys are still read.
			if (!TextUtils.isEmpty(pic.destGpsLatitude) && !TextUtils.isEmpty(pic.destGpsLongitude)) {
				pic.destLocation = new Location("WorkOrder");
				pic.destLocation.setLatitude(Double.parseDouble(pic.destGpsLatitude));
				pic.destLocation.setLongitude(Double.parseDouble(pic.destGpsLongitude));
			}
		} catch (NumberFormatException ignore) {
		}

		pic.certifiedAccuracy = data.getInt("CERTIFIED_ACCURACY_FEET", pic.certifiedAccuracy);
		pic.certifiedRange = data.getInt("CERTIFIED_RANGE_FEET", pic.certifiedRange);

		pic.uploadVo.key1 = data.getString("KEY_1");
		pic.uploadVo.key2 = data.getString("KEY_2");
		pic.uploadVo.key3 = data.getString("KEY_3");
		pic.uploadVo.key4 = data.getString("KEY_4");
		pic.uploadVo.key5 = data.getString("KEY_5");

		// Without UPLOAD_STATUS the status keeps STATUS_PENDING_UPLOAD from the UploadVO
		// constructor; a key present with a null value would overwrite it.
		if (data.containsKey("UPLOAD_STATUS")) {
			pic.uploadVo.uploadStatus = data.getString("UPLOAD_STATUS");
		}

		// Bundle keys ATTRIBUTE_1 to ATTRIBUTE_30 fill zero-based slots 0 to 29, so ATTRIBUTE_1 is
		// read back with UploadVO.getAttribute(1).
		for (int attrIdx = 0; attrIdx < 30; attrIdx++) {
			String attribute = "ATTRIBUTE_"	+ String.valueOf(attrIdx + 1);
			if (data.containsKey(attribute)) {
				pic.uploadVo.setAttribute(attrIdx, data.getString(attribute));
			}
		}

		pic.text1 = data.getString("TEXT_1");
		pic.text2 = data.getString("TEXT_2");
		pic.text3 = data.getString("TEXT_3");
		pic.list1 = data.getStringArrayList("LIST_1");
		pic.list1ValueMap = (ArrayList<HashMap<String, Object>>) data.getSerializable("LIST_1_VALUES");
		pic.list1InitialSelectedIndex = data.getInt("LIST_1_INITIAL_SELECTED_INDEX");
		pic.list2InitialSelectedIndex = data.getInt("LIST_2_INITIAL_SELECTED_INDEX");
		pic.list2 = data.getStringArrayList("LIST_2");
		pic.list2ValueMap = (ArrayList<HashMap<String, Object>>) data.getSerializable("LIST_2_VALUES");

		return pic;
	}
	
	/**
	 * Returns "" when all required keys are present, otherwise each missing key preceded by a
	 * space, such as " LANRALOR_UPLOAD_URL". A null bundle gives a non-empty message, so callers
	 * treat it like missing keys.
	 */
	public static String findMissingKeys(Bundle data) {
		String missing = "";
		
		if (data == null) {
			return " null bundle ";
		}

		for (String key : requiredOemKeys) {
			if (!data.containsKey(key)) {
				missing += " " + key;
			}
		}
		
		return missing;
	}


	/**
	 * Each call gives the upload a fresh UUID and clears the old GPS values first, so nothing from
	 * an earlier fix survives. The timestamp is the device clock at this call, not the time of the
	 * fix. Returns the same UploadVO held here, not a copy.
	 */
	public UploadVO updateLocation(Location location, Location destLocation) {
		uploadVo.generateUUID();
		uploadVo.locationDifference = -1;
		uploadVo.gpsLatitude = null;
		uploadVo.gpsLongitude = null;
		uploadVo.gpsTimestamp = null;
		uploadVo.gpsAccuracy = null;

		uploadVo.notes = this.notes;
		if (location != null) {
			uploadVo.gpsLatitude = Double.toString(location.getLatitude());
			uploadVo.gpsLongitude = Double.toString(location.getLongitude());
			uploadVo.gpsTimestamp = Long.toString(System.currentTimeMillis());
			uploadVo.gpsAccuracy = Float.toString(location.getAccuracy());

			if (destLocation != null) {
				// distanceTo gives metres as a float, which is truncated here; the value stays -1
				// when there is no fix or no destination.
				uploadVo.locationDifference = (int)location.distanceTo(destLocation);
			}
		}
		else {
			// Even without a fix a timestamp is recorded, while the coordinates stay null.
			uploadVo.gpsTimestamp = Long.toString(System.currentTimeMillis());
		}
		
		return uploadVo;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are read in the order writeToParcel writes them, so a new field must be added to both
	 * at the same position.
	 */
	private PicMetaData(Parcel in) {
		uploadVo = new UploadVO();		
		uploadVo = in.readParcelable(UploadVO.class.getClassLoader());
		destLocation = in.readParcelable(Location.class.getClassLoader());
		destGpsLatitude = in.readString();
		destGpsLongitude = in.readString();

		notes = in.readString();
		picLocation = in.readParcelable(Location.class.getClassLoader());

		text1 = in.readString();
		text2 = in.readString();
		text3 = in.readString();

		list1 = in.readArrayList(ArrayList.class.getClassLoader());
		list2 = in.readArrayList(ArrayList.class.getClassLoader());
		list1ValueMap = in.readArrayList(ArrayList.class.getClassLoader());
		list2ValueMap = in.readArrayList(ArrayList.class.getClassLoader());

		certifiedAccuracy = in.readInt();
		certifiedRange = in.readInt();
		list1InitialSelectedIndex = in.readInt();
		list2InitialSelectedIndex = in.readInt();
		bundleErrorMsg = in.readString();
		
	}

	public static final Parcelable.Creator<PicMetaData> CREATOR = new Parcelable.Creator<PicMetaData>() {
		public PicMetaData createFromParcel(Parcel in) {
			return new PicMetaData(in);
		}

		public PicMetaData[] newArray(int size) {
			return new PicMetaData[size];
		}
	};

	/**
	 * Must stay in step with the Parcel constructor. uploadVo is nested through writeParcelable,
	 * so UploadVO's own ordering rules apply inside it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uploadVo, flags);
		dest.writeParcelable(destLocation, flags);
		dest.writeString(destGpsLatitude);
		dest.writeString(destGpsLongitude);

		dest.writeString(notes);
		dest.writeParcelable(picLocation, flags);
		dest.writeString(text1);
		dest.writeString(text2);
		dest.writeString(text3);
		
		dest.writeList(list1);
		dest.writeList(list2);
		dest.writeList(list1ValueMap);
		dest.writeList(list2ValueMap);

		dest.writeInt(certifiedAccuracy);
		dest.writeInt(certifiedRange);
		dest.writeInt(list1InitialSelectedIndex);
		dest.writeInt(list2InitialSelectedIndex);
		dest.writeString(bundleErrorMsg);
	}

}

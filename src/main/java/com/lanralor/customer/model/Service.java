/*
 * Carries one service entry of a work order as a Parcelable, with public fields that callers set
 * directly and extra options inherited from OptionsBase. Two instances are equal when their
 * workOrderId and serviceName are equal, and hashCode combines the same two fields. writeToParcel
 * writes the fields in a fixed order, with the options appended last as JSON from toJson. The
 * Parcel constructor, reached through CREATOR, reads them back in that order and hands the JSON to
 * parseOptions.
 */
package com.lanralor.customer.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

public class Service extends OptionsBase implements Parcelable {
    /**
     * Starts at -1 for objects made with the no-arg constructor; the Parcel constructor overwrites
     * it.
     */
    public long _id=-1;
    public String workOrderId;
    public String workOrderNumber;
    public String serviceId;
    public String serviceName;
    public String status;
    public String notes;
    public String attribute1;
    public String attribute2;
    public String attribute3;
    public String attribute4;
    public String attribute5;
    public String attribute6;
    public String attribute7;
    public String attribute8;
    public String attribute9;
    public String attribute10;
    public String attribute11;
    public String attribute12;
    public String attribute13;
    public String attribute14;
    public String attribute15;
    public String owningUser;
    public String surveyTemplateId;
    public String survey;
    public boolean surveyComplete;
    public boolean completed;
    public String instructions;
    public String type;
    public String surveyDynamic;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // The exact-class test means a subclass instance never equals a Service, and it lets the
        // cast below succeed.
        if (obj != null &&
                obj.getClass().equals(Service.class))
        {
            try {
                Service s = (Service)obj;
                // Other fields such as status or _id are not compared, so two entries with the
                // same work order and service name count as one in sets and maps.
                if (workOrderId.equals(s.workOrderId) &&
                        serviceName.equals(s.serviceName))
                    result = true;
            } catch (ClassCastException e) {
                // Can't happen.
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, with null counted as 0, so equal objects hash
        // alike; e.g. a null workOrderId gives just the serviceName's hash.
        int h = (workOrderId == null) ? 0 : workOrderId.hashCode();
        return 31 * h + ((serviceName == null) ? 0 : serviceName.hashCode());
    }

    public Service() {

    }
    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel src) {
            Service service = new Service(src);
            return service;
        }
        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
        out.writeString(workOrderId);
        out.writeString(workOrderNumber);
        out.writeString(serviceId);
        out.writeString(serviceName);
        out.writeString(status);
        out.writeString(notes);
        out.writeString(attribute1);
        out.writeString(attribute2);
        out.writeString(attribute3);
        out.writeString(attribute4);
        out.writeString(attribute5);
        out.writeString(attribute6);
        out.writeString(attribute7);
        out.writeString(attribute8);
        out.writeString(attribute9);
        out.writeString(attribute10);
        out.writeString(attribute11);
        out.writeString(attribute12);
        out.writeString(attribute13);
        out.writeString(attribute14);
        out.writeString(attribute15);
        out.writeString(owningUser);
        out.writeString(surveyTemplateId);
        out.writeString(survey);
	    // Booleans are written as 1 or 0, and the reader treats only 1 as true.
	    out.writeInt(surveyComplete ? 1 : 0);
	    out.writeInt(completed ? 1 : 0);
        out.writeString(instructions);
        out.writeString(type);
        out.writeString(surveyDynamic);
        // The options JSON is written last, so the reader takes it only after every plain field.
        String options = toJson();
        out.writeString(options);
    }
    public Service(Parcel in) {
        _id = in.readLong();
        workOrderId = in.readString();
        workOrderNumber = in.readString();
        serviceId = in.readString();
        serviceName = in.readString();
        status = in.readString();
        notes = in.readString();
        attribute1 = in.readString();
        attribute2 = in.readString();
        attribute3 = in.readString();
        attribute4 = in.readString();
        attribute5 = in.readString();
        attribute6 = in.readString();
        attribute7 = in.readString();
        attribute8 = in.readString();
        attribute9 = in.readString();
        attribute10 = in.readString();
        attribute11 = in.readString();
        attribute12 = in.readString();
        attribute13 = in.readString();
        attribute14 = in.readString();
        attribute15 = in.readString();
        owningUser = in.readString();
        surveyTemplateId = in.readString();
        survey = in.readString();
        surveyComplete = (in.readInt() == 1);
        completed = (in.readInt() == 1);
        instructions = in.readString();
        type = in.readString();
        surveyDynamic = in.readString();
		// A JSONException is ignored, so the object is still built with every other field already
		// read.
		try {
			parseOptions(in.readString());
		} catch (JSONException e) {
		}
    }
}

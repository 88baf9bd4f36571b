/*
 * Models a work order as public mutable fields (identifiers, status, address and GPS text, fifteen
 * free attributes, scheduling and ownership data and a Location) on top of the option map from
 * OptionsBase. Address helpers build display strings from the address fields, and
 * getParentWorkOrderNumber derives a parent number from a ::-separated work order number. The copy
 * constructor copies fields by reflection and options through a JSON round trip. The Parcel
 * constructor and writeToParcel move every field plus the options JSON through a Parcel in one
 * fixed order that both must share.
 */
package com.lanralor.customer.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Work order
 */
public class WorkOrder extends OptionsBase implements Parcelable {

    /**
     * Starts at -1 until assigned, while geocodeRetries starts at 0 and hasSurveys at false.
     */
    public long _id = -1;
    public String workOrderId;
    public String clientCode;
    public String workOrderNumber;
    public String status;
    public String fieldStatus;
    public String invoiceNumber;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String gpsLatitude;
    public String gpsLongitude;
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
    public String crew;
    public String workOrderInfo;
    public String broker;
    public String lastAction;
    public String instructions;
    /**
     * dueDate is text while startDate and lastViewDate are longs, and each is parcelled as its own
     * type.
     */
    public String dueDate;
    public long startDate;
    public int unpublished;
    public String lastUpdateId;
    public String typeName;
    public String type;
    public int typeDefault;
    public long lastViewDate;
    public String reference;
    public String clientInstructions;
    public String description;
    public int propertyId;
    public long meetingId;
    public int customerId;
    public String customerName;
    public String owningUser;
    public int geocodeRetries = 0;
    public boolean hasSurveys = false;
    
    
    public WorkOrder() {
        
    }
    
   
    
    public String getMailingAddress() {
        // new StringBuilder throws NullPointerException when address1 is null, so address1 must be
        // set first; other null parts are appended as the text null. With address1 A, empty
        // address2, city C, state S and zip Z, the result is "A\nC, S Z".
        StringBuilder buf = new StringBuilder(address1);
        if (TextUtils.isEmpty(address2) == false) {
            buf.append(", ").append(address2);
        }
        buf.append("\n").append(city).append(", ").append(state).append(" ").append(zip);
        return buf.toString();
    }

    public String getShortAddress() {
        // Leaves out address2 and always ends with a country, using "US" when country is empty or
        // null, so A, C, S and Z give "A, C, S, Z, US".
        StringBuilder buf = new StringBuilder(address1).append(", ");
        buf.append(city).append(", ");
        buf.append(state).append(", ");
        buf.append(zip).append(", ");
        if (!TextUtils.isEmpty(country)) {
            buf.append(country);
        } else {
            buf.append("US");
        }
        return buf.toString();
    }
    
    public String getFullAddress() {
        // Works like getShortAddress but inserts a non-empty address2 after address1, so address2
        // B gives "A, B, C, S, Z, US".
        StringBuilder buf = new StringBuilder(address1);
        if (TextUtils.isEmpty(address2) == false) {
            buf.append(", ").append(address2);
        }
        buf.append(", ").append(city).append(", ");
        buf.append(state).append(", ");
        buf.append(zip).append(", ");
        if (!TextUtils.isEmpty(country)) {
            buf.append(country);
        } else {
            buf.append("US");
        }
        return buf.toString();
    }
    
    public String getParentWorkOrderNumber() {
        StringBuilder bldr = new StringBuilder(String.valueOf(""));
        if (!TextUtils.isEmpty(workOrderNumber)) {
            // Drops the last ::-separated segment and rejoins the rest: "A::B::C" gives "A::B" and
            // a number without :: gives "". Because split discards trailing empty strings,
            // "A::B::" gives "A".
            String[] parts = workOrderNumber.split("::");
            int count = parts.length - 1;
            for (int i = 0; i < count; i++) {
                bldr.append(parts[i]);
                if (i < (count - 1)) {
                    bldr.append("::");
                }
            }
        }
        return bldr.toString();
    }
 
    public WorkOrder(WorkOrder other) {
        // getDeclaredFields lists only this class's fields, so the options map inherited from
        // OptionsBase is not copied by this loop. Object fields such as loc are shared by
        // reference, and a field that cannot be set, such as the static final CREATOR, raises
        // IllegalAccessException and is skipped.
        Field[] fields = WorkOrder.class.getDeclaredFields();
        for (Field f : fields) {
            try {
                f.set(this, f.get(other));
            } catch (IllegalAccessException e) {
                // ignore field
            }
        }
        try {
            // Options pass through toJson and parseOptions, so only OptionKey names survive. An
            // empty source map gives null, which parseOptions ignores, and a parse failure leaves
            // an empty map.
            parseOptions(other.toJson());
        } catch (JSONException e) {
            setOptions(new JSONObject());
        }
    }
    
    public String getDueDate() {
        return dueDate;
    }
    
    /**
     * Reads must follow exactly the order and types used in writeToParcel; adding or moving a
     * field on only one side shifts every later value.
     */
    public WorkOrder(Parcel in) {
        _id = in.readLong();
        workOrderId = in.readString();
        clientCode = in.readString();
        workOrderNumber = in.readString();
        status = in.readString();
        fieldStatus  = in.readString();
        invoiceNumber  = in.readString(); 
        address1  = in.readString();
        address2  = in.readString();
        city  = in.readString();
        state  = in.readString();
        zip  = in.readString();
        country  = in.readString();
        gpsLatitude  = in.readString();
        gpsLongitude  = in.readString();
        notes  = in.readString();
        attribute1  = in.readString();
        attribute2  = in.readString();
        attribute3  = in.readString();
        attribute4  = in.readString();
        attribute5  = in.readString();
        attribute6  = in.readString();
        attribute7  = in.readString();
        attribute8  = in.readString();
        attribute9  = in.readString();
        attribute10  = in.readString();
        attribute11  = in.readString();
        attribute12  = in.readString();
        attribute13  = in.readString();
        attribute14  = in.readString();
        attribute15  = in.readString();
        crew  = in.readString();
        workOrderInfo  = in.readString();
        broker = in.readString();
        lastAction = in.readString();
        instructions  = in.readString();
        dueDate = in.readString();
        startDate  = in.readLong();
        unpublished  = in.readInt();
        lastUpdateId  = in.readString();
        typeName = in.readString();
        type = in.readString();
        typeDefault = in.readInt();
        lastViewDate = in.readLong();
        reference = in.readString();
        clientInstructions = in.readString();
        description = in.readString();
        propertyId = in.readInt();
        meetingId = in.readLong();
        customerId = in.readInt();
        customerName = in.readString();
        owningUser = in.readString();
        geocodeRetries = in.readInt();
        // hasSurveys travels as an int, and only 1 reads as true.
        hasSurveys = in.readInt() == 1;
        // A null loc was written as a null marker and comes back as null.
        loc = in.readParcelable(null);
        try {
            // The options JSON comes last. A null written for an empty map parses as no options,
            // and malformed JSON throws before anything is added, leaving the map empty.
            String json = in.readString();
            parseOptions(json);
        }
        catch (JSONException jx) {
            // ignore
        }
    }
    
    /**
     * Android finds this factory through the public static field named CREATOR when unparcelling,
     * and createFromParcel hands the Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<WorkOrder> CREATOR
    = new Parcelable.Creator<WorkOrder>() {
        public WorkOrder createFromParcel(Parcel in) {
            return new WorkOrder(in);
        }

        public WorkOrder[] newArray(int size) {
            return new WorkOrder[size];
        }
    };


    @Override
    public int describeContents() {
        // 0 declares that the parcelled data holds no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the layout the Parcel constructor reads, ending with loc and
        // then the options JSON; keep the two in step.
        dest.writeLong(_id);
        dest.writeString(workOrderId);
        dest.writeString(clientCode);
        dest.writeString(workOrderNumber);
        dest.writeString(status);
        dest.writeString(fieldStatus);
        dest.writeString(invoiceNumber);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(gpsLatitude);
        dest.writeString(gpsLongitude);
        dest.writeString(notes);
        dest.writeString(attribute1);
        dest.writeString(attribute2);
        dest.writeString(attribute3);
        dest.writeString(attribute4);
        dest.writeString(attribute5);
        dest.writeString(attribute6);
        dest.writeString(attribute7);
        dest.writeString(attribute8);
        dest.writeString(attribute9);
        dest.writeString(attribute10);
        dest.writeString(attribute11);
        dest.writeString(attribute12);
        dest.writeString(attribute13);
        dest.writeString(attribute14);
        dest.writeString(attribute15);
        dest.writeString(crew);
        dest.writeString(workOrderInfo);
        dest.writeString(broker);
        dest.writeString(lastAction);
        dest.writeString(instructions);
        dest.writeString(dueDate);
        dest.writeLong(startDate);
        dest.writeInt(unpublished);
        dest.writeString(lastUpdateId);
        dest.writeString(typeName);
        dest.writeString(type);
        dest.writeInt(typeDefault);
        dest.writeLong(lastViewDate);
        dest.writeString(reference);
        dest.writeString(clientInstructions);
        dest.writeString(description);
        dest.writeInt(propertyId);
        dest.writeLong(meetingId);
        dest.writeInt(customerId);
        dest.writeString(customerName);
        dest.writeString(owningUser);
        dest.writeInt(geocodeRetries);
        // The boolean is written as 1 or 0 to match the int read on the other side.
        dest.writeInt(hasSurveys ? 1 : 0);
        dest.writeParcelable(loc, 0);
        // Writes null when there are no options, which the reading side accepts.
        dest.writeString(toJson());
    }
    
    /**
     * Parcelled just before the options JSON, and shared by reference rather than cloned in the
     * copy constructor.
     */
    public Location loc;

    
}

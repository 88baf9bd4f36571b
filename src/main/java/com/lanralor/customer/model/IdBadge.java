/*
 * Models an ID badge and converts it between three forms: the in-memory object, a Parcel for
 * passing between Android components, and ContentValues whose keys are the columns of the badges
 * table. writeToParcel and the Parcel constructor must write and read fields in the same order.
 * fromContentValues needs a row that includes _id. In memory the photo is a full path, but it is
 * stored as a bare file name, which fromContentValues resolves against the app's private badges
 * directory. Two badges count as equal when their badge numbers match, ignoring case.
 */
package com.lanralor.customer.model;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanralor.mobile.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IdBadge implements Parcelable
{
   private String idNumber;
   private String photoPath;
   private String checkInProvider;
   private String validateUrl;
   private String firstName;
   private String surname;
   /**
    * "-1" marks a badge that was never read from the database; setRowIdIfUnset depends on this
    * exact string.
    */
   private String rowId = "-1";
   /**
    * Null after the no-argument constructor until something sets it; the four-argument constructor
    * and fromContentValues always give it a value.
    */
   private ValidationState validationState;
   private String validationStateMessage;
   /**
    * Timestamps are boxed Longs so that null can mean unset; the parcel form maps null to 0 and
    * back.
    */
   private Long creationDate;
   private Long expires;
   private Long lastValidation;
   private String parameters;
   
   /**
    * Names, dates and parameters start null, and rowId stays at -1.
    */
   public IdBadge(String idNumber, String photoPath, String checkInProvider, String validateUrl)
   {
      this.idNumber = idNumber;
      this.photoPath = photoPath;
      this.checkInProvider = checkInProvider;
      this.validateUrl = validateUrl;
      this.validationState = ValidationState.NONE;
   }
   
   public IdBadge(){}
   
   // Create instance always makes a copy.
   public IdBadge(IdBadge badge)
   {
      this.idNumber = badge.idNumber;
      this.rowId = badge.rowId;
      this.checkInProvider = badge.checkInProvider;
      this.expires = badge.expires;
      this.firstName = badge.firstName;
      this.surname = badge.surname;
      this.photoPath = badge.photoPath;
      this.validateUrl = badge.validateUrl;
      this.validationState = badge.validationState;
      this.validationStateMessage = badge.validationStateMessage;
      this.lastValidation = badge.lastValidation;
      this.creationDate = badge.creationDate;
      this.parameters = badge.parameters;
   }
   
   /**
    * Reads fields in exactly the order writeToParcel writes them; changing one side without the
    * other shifts every later value.
    */
   public IdBadge(Parcel in)
   {
      this.idNumber = in.readString();
      this.photoPath = in.readString();
      this.checkInProvider = in.readString();
      this.validateUrl = in.readString();
      this.rowId = in.readString();
      this.firstName = in.readString();
      this.surname = in.readString();
      // ValidationState writes itself as its ordinal; its CREATOR turns that number back into a
      // constant.
      this.validationState = in.readParcelable(ValidationState.class.getClassLoader());
      this.validationStateMessage = in.readString();
      // Each value was written as a single long, 0 standing for null.
      long lastValidationValue = in.readLong();
      // As a consequence, a timestamp that really was 0 comes back as null.
      this.lastValidation = lastValidationValue == 0 ? null : lastValidationValue;
      long creationDateValue = in.readLong();
      this.creationDate = creationDateValue == 0 ? null : creationDateValue;
      long expiresValue = in.readLong();
      this.expires = expiresValue == 0 ? null : expiresValue;
      this.parameters = in.readString();
   }
   
   public static final Creator<IdBadge> CREATOR = new Creator<IdBadge>()
   {
      public IdBadge createFromParcel(Parcel in)
      {
         return new IdBadge(in);
      }
      
      public IdBadge[] newArray(int size)
      {
         return new IdBadge[size];
      }
   };
      
   public String getIdNumber()
   {
      return idNumber;
   }

   public String getRowId()
   {
      return rowId;
   }

   /**
    * Only the first assignment takes effect: once rowId differs from "-1", later calls are
    * ignored.
    */
   public void setRowIdIfUnset(String rowId)
   {
      if(this.rowId.equals("-1"))
         this.rowId = rowId;
   }
   
   public String getCheckInProvider()
   {
      return checkInProvider;
   }
   
   public String getPhotoPath()
   {
      return photoPath;
   }
   
   public void setPhotoPath(String photoPath)
   {
      this.photoPath = photoPath;
   }
   
   public Long getCreationDate()
   {
      return creationDate;
   }
   
   public void setCreationDate(Long date)
   {
      this.creationDate = date;
   }
   
   public Long getExpires()
   {
      return expires;
   }
   
   /**
    * For example, a null or 0 expires gives an empty string, and any other millisecond value is
    * formatted as MM/dd/yyyy in the default time zone.
    */
   public String getExpiresText()
   {
      String expiryText = "";
      if (expires != null && expires != 0) {
         SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
         expiryText = df.format(new Date(expires));
      }
      return expiryText;
   }
      
   public void setFirstName(String firstName)
   {
      this.firstName = firstName;
   }

   public String getFirstName()
   {
      return firstName;
   }

   public void setSurname(String surname)
   {
      this.surname = surname;
   }

   public String getSurname()
   {
      return surname;
   }
   
   public void setLastValidation(Long lastValidation)
   {
      this.lastValidation = lastValidation;
   }
   
   public Long getLastValidation()
   {
      return lastValidation;
   }
   
   public void setParameters(String parameters)
   {
      this.parameters = parameters;
   }   
   
   public String getParameters()
   {
      return parameters;
   }
   
   public void setValidationState(ValidationState state)
   {
      validationState = state;
   }
   
   public ValidationState getValidationState()
   {
      return validationState;
   }

   public String getValidationStateMessage()
   {
      return validationStateMessage;
   }    
   
   public void setValidationStateMessage(String message)
   {
      this.validationStateMessage = message;
   }
   
   public Bitmap loadScaledPhoto(int w)
   {
      BitmapFactory.Options options = new BitmapFactory.Options();
      
      // Returns null when there is no path, and further down when the file's dimensions can't be
      // read.
      if(photoPath == null) return null;
      
      // The first pass decodes only the image bounds into options, without allocating pixels, so a
      // sample size can be chosen before the real decode.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(photoPath, options);             
      options.inJustDecodeBounds = false;
      
      int photoH = options.outHeight;
      int photoW = options.outWidth;
      if(photoH > 0 && photoW > 0)
      {
         // Passes 64 and w times the rounded height-to-width quotient to
         // ImageUtils.calculateInSampleSize, whose result sets the downsampling for the second
         // decode.
         int targetScaleHeight = w * Math.round(photoH / photoW);
         options.inSampleSize = ImageUtils.calculateInSampleSize(options, 64, targetScaleHeight);            
         return BitmapFactory.decodeFile(photoPath, options);            
      }
      else
         return null;
   }
   
   public ContentValues toContentValues(Context context)
   {
      ContentValues cv = new ContentValues();
      
      // Only the file name is stored, e.g. a path ending in /badges/a1.jpg is saved as a1.jpg;
      // fromContentValues rebuilds the directory part.
      if (photoPath != null) {
         File temp = new File(photoPath);
         cv.put("photo", temp.getName());
      } else {
         cv.putNull("photo");
      }
      
      cv.put("idNumber", idNumber);
      cv.put("firstName", firstName);
      cv.put("surname", surname);
      // Taken from the current user's email, so the same badge saved under different users forms
      // separate rows under the table's unique index.
      cv.put("owningUser", UserInfo.getInstance(context).email);
      cv.put("checkInProvider", checkInProvider);
      cv.put("validateUrl", validateUrl);
      cv.put("expires", expires);
      cv.put("lastValidation", lastValidation);
      cv.put("creationDate", creationDate);
      // A null state is left out rather than written as null, so an update keeps the column's
      // existing value.
      if(validationState != null)
         cv.put("validationState", validationState.toString());
      cv.put("validationStateMessage", validationStateMessage);
      cv.put("parameters", parameters);
      
      return cv;
   }
   
   public static IdBadge fromContentValues(ContentValues cv, Context context)
   {
      IdBadge idb = new IdBadge();
      
      // getDir returns the app-private directory named badges and creates it if it does not exist
      // yet.
      File filesDir = context.getDir("badges", Context.MODE_PRIVATE);
      
      String photo = (String) cv.get("photo");
      if (photo != null) {
         String fullPhotoPath = filesDir.getAbsolutePath() + File.separator + photo;
         idb.photoPath = fullPhotoPath;
      }
      
      idb.idNumber = cv.getAsString("idNumber");
      idb.checkInProvider = cv.getAsString("checkInProvider");
      idb.validateUrl = cv.getAsString("validateUrl");
      idb.firstName = cv.getAsString("firstName");
      idb.surname = cv.getAsString("surname");
      idb.expires = cv.getAsLong("expires");
      idb.creationDate = cv.getAsLong("creationDate");
      idb.lastValidation = cv.getAsLong("lastValidation");
      
      // States are stored as enum names; a missing or unrecognised name falls back to NONE instead
      // of failing the whole read.
      if(cv.getAsString("validationState") != null){
         try{
            idb.validationState = ValidationState.valueOf(cv.getAsString("validationState"));
         }catch(IllegalArgumentException e){
            idb.validationState = ValidationState.NONE;
         }
            
      }
      else
         idb.validationState = ValidationState.NONE;
   
      idb.validationStateMessage = cv.getAsString("validationStateMessage");
      
      idb.parameters = cv.getAsString("parameters");
      
      // Checked last, so a missing _id throws only after the other fields were read; the
      // ContentValues must carry the _id column.
      if (cv.containsKey("_id")) {
         idb.rowId = cv.getAsString("_id");
      } else {
         throw new IllegalArgumentException("cv must contain the _id field");
      }
      
      return idb;    
   }
   
   @Override public int describeContents()
   {
      return 0;
   }
   
   @Override public void writeToParcel(Parcel out, int flags)
   {
      out.writeString(idNumber);
      out.writeString(photoPath);
      out.writeString(checkInProvider);
      out.writeString(validateUrl);      
      out.writeString(rowId);
      out.writeString(firstName);
      out.writeString(surname);
      out.writeParcelable(validationState, flags);
      out.writeString(validationStateMessage);
      out.writeLong(lastValidation == null ? 0 : lastValidation);      
      out.writeLong(creationDate == null ? 0 : creationDate);
      out.writeLong(expires == null ? 0 : expires);
      out.writeString(parameters);
   }
      
   /**
    * Parcels itself by ordinal, and the reader indexes values() with that number, so reordering or
    * removing constants changes what a parcelled value means.
    */
   public enum ValidationState implements Parcelable
   {
      VALID, INVALID, OFFLINE, RUNNING, NONE;
      
      public static final Parcelable.Creator<ValidationState> CREATOR = new Parcelable.Creator<ValidationState>()
      {
         public ValidationState createFromParcel(Parcel in)
         {
            return ValidationState.values()[in.readInt()];
         }
         
         public ValidationState[] newArray(int size)
         {
            return new ValidationState[size];
         }
      };
                  
      @Override public int describeContents()
      {
         return 0;
      }
      
      @Override public void writeToParcel(Parcel out, int flags)
      {
         out.writeInt(this.ordinal());
      }
      
   }

   /**
    * Compares only idNumber, case-insensitively: "ab12" equals "AB12" whatever the provider, user
    * or row id.
    */
   @Override public boolean equals(Object obj)
   {
      
      if(obj instanceof IdBadge)
      {
         return ((IdBadge) obj).idNumber.equalsIgnoreCase(this.idNumber);
      }
      else
         return false;
   }

   /**
    * Always returns true.
    */
   public boolean setIdNumber(String idNumber)
   {
      this.idNumber = idNumber;
      return true;
   }
}

/*
 * Saves one captured photo or video on a background thread, copies it to shared storage, adds an
 * upload record, and schedules the upload. The caller sets the input through the setters (image
 * bytes or a video file, ImageSpecs, timestamp mode, EXIF orientation, mobile source) before
 * running the task with a PicMetaData as its first argument. doInBackground calls saveVideo when a
 * video file is set and savePicture otherwise. savePicture reads the JPEG's EXIF, may resize,
 * rotate and stamp the image in addTimestamp, writes EXIF back, and stores the result. Both paths
 * end in saveUploadRecord. onPostExecute then gives the callback either the record id, thumbnail,
 * final bytes and private file, or the error message set along the way.
 */
package com.lanralor.mobile;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.lanralor.customer.model.OptionsBase;
import com.lanralor.customer.model.Service;
import com.lanralor.customer.model.ServiceProvider;
import com.lanralor.customer.model.UserInfo;
import com.lanralor.customer.model.WorkOrder;
import com.lanralor.customer.model.WorkOrderProvider;
import com.lanralor.mobile.db.UploadsProvider;
import com.lanralor.mobile.model.PicMetaData;
import com.lanralor.mobile.model.LanralorConfig;
import com.lanralor.mobile.model.UploadVO;
import com.lanralor.mobile.service.UploadScheduler;
import com.lanralor.mobile.util.CryptoUtils;
import com.lanralor.mobile.util.DbLogger;
import com.lanralor.mobile.util.ExifWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.util.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class TimestampPhotoTask extends AsyncTask<Object, Void, Boolean> {
	
	private MediaSaveCallback callback;

	/**
	 * Set by the MediaStore insert on Android Q and above, and its numeric id becomes recordId.
	 */
	private Uri mediaUri;
	
    private byte[] imageData;
    private Context context;
    /**
     * Public storage copy written before Android Q when storage permission is held; it stays null
     * otherwise.
     */
    private File savedPicFile;
    /**
     * Private copy in the app's "uploads" directory; it is the managed path and the file handed to
     * onSuccess.
     */
    private File savedFile;
    private File videoFile;
    /**
     * External copy of the video made before Android Q when storage permission is held.
     */
    private File videoCopyFile;
    private Bitmap thumbnail;
    /**
     * Stays -1 unless a MediaStore insert produced mediaUri.
     */
    private long recordId = -1;
    /**
     * When true, an EXIF orientation tag does not reset the rotation to 0, and the flag is also
     * passed to ExifWriter.
     */
    private boolean overrideOrientation;

	/**
	 * Used only when the JPEG bytes have no readable metadata, to choose the rotation.
	 */
	private int exifOrientation = 0;
	
	private ImageSpecs imageSpecs;
	
	/**
	 * Null means no timestamp is drawn.
	 */
	private SimpleDateFormat timestampFormat;
    
    /**
     * Holds a user-facing message from whichever step failed, and is passed to the callback.
     */
    private String errorMessage;
    
	/**
	 * Marks camera media. Such media gets blank locations, certified times of -1 and 0, and source
	 * "mobile".
	 */
	private boolean mobileSource;
	
	/**
	 * Taken at construction. It names the saved files, fills DATE_TAKEN and gpsTimestamp, and is
	 * the time drawn on the stamp.
	 */
	private long captureTime;
    
	/**
	 * The capture time is when the task is built, not when it runs, so build it right after
	 * capture.
	 */
	public TimestampPhotoTask(MediaSaveCallback callback, Context context, boolean overrideOrientation){
		this.callback = callback;
		this.context = context;
		
		this.captureTime = System.currentTimeMillis();
		this.overrideOrientation = overrideOrientation;
	}
	
    public boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

	/**
	 * Builds the UploadVO from the metadata, corrects its work order and service keys, picks the
	 * upload status, inserts it into the uploads provider and schedules uploading. It returns
	 * false with errorMessage set if the insert fails.
	 */
	private boolean saveUploadRecord(PicMetaData picMetaData, String tmpFolderName) {
		// Locations are cleared before updateLocation so camera media is recorded without them.
		if (mobileSource) {
			//blank out picLocation and destLocation for media from the mobile camera
			picMetaData.picLocation = null;
			picMetaData.destLocation = null;
		}
    	
    	UploadVO uploadVO = picMetaData.updateLocation(picMetaData.picLocation, picMetaData.destLocation);
		// key2 is looked up as a work order number, and a differing id replaces key1; parentId
		// follows it only when there is no survey template.
		WorkOrder workOrder = WorkOrderProvider.findWorkOrderByNumber(picMetaData.getKey2(), context);
		if (workOrder!=null && !workOrder.workOrderId.equals(uploadVO.key1)) {
			uploadVO.key1 = workOrder.workOrderId;
			if(uploadVO.surveyTemplateId == null) uploadVO.parentId = workOrder.workOrderId;
		}
		String serviceCode = uploadVO.key4;
		if(serviceCode!=null) {
			// The service is found by code within the work order in key1, and its id replaces key3
			// when they differ, ignoring case.
			Service svc = ServiceProvider.findService(serviceCode, uploadVO.key1, context);
			if(!svc.serviceId.equalsIgnoreCase(uploadVO.key3)) {
				uploadVO.key3 = svc.serviceId;
			}
		}
		// A record already waiting for survey completion keeps that status. Otherwise the work
		// order's own flag is checked first, then the user option, which falls back to the app
		// preference.
		if(!uploadVO.uploadStatus.equals("PENDING_SURVEY_COMPLETE")) {
			// if the workorder is not forced to upload only when the workoder is marked, then check the user defined options
			boolean workOrderRequiresMarkComplete = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			workOrderRequiresMarkComplete = workOrder!=null ? 
					workOrder.getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.toString(), false) : false;
			if(!workOrderRequiresMarkComplete) {
				// For example, with no work order flag, no user option and the preference set to
				// true, the status becomes PENDING_MARK_COMPLETE.
				workOrderRequiresMarkComplete = UserInfo.getInstance(context)
						.getBoolean(OptionsBase.OptionKey.upload_pics_only_when_wo_complete.name(),
								prefs.getBoolean(LanralorConfig.ConfigKey.upload_pics_only_when_wo_complete.toString(), false));
			}
			if(workOrderRequiresMarkComplete) uploadVO.uploadStatus = "PENDING_MARK_COMPLETE";
		}
		if(mobileSource) {
			uploadVO.lastCertifiedTime = -1;
			uploadVO.csrCertifiedTime = 0;
			uploadVO.source = "mobile";
		} else {
			uploadVO.source = "app";
		}
		// Despite the field name, this stores the capture time in milliseconds as a string.
		uploadVO.gpsTimestamp = Long.toString(captureTime);
		if(mediaUri!=null) {
			// parseId reads the last path segment, so a media URI ending in /57 gives recordId 57.
			recordId = ContentUris.parseId(mediaUri);
			uploadVO.recNo = recordId;
		} else {
			uploadVO.recNo = -1;
		}
		if(videoFile!=null) {
			// Videos are hashed by streaming the file and pictures by hashing the final JPEG
			// bytes. filePath is the MediaStore URI on Q and above, the external copy before Q
			// with permission, and left unset without permission.
			uploadVO.securitySignature = CryptoUtils.sha256FileStreamed(videoFile);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uploadVO.filePath = mediaUri.toString();
			} else if (hasStoragePermission()) {
				uploadVO.filePath = videoCopyFile.getAbsolutePath();
			}
			// For video the managed path is the original video file, not a copy.
			uploadVO.setManagedPath(videoFile.getAbsolutePath());
			uploadVO.fileType = "video";
		} else {
			uploadVO.securitySignature = CryptoUtils.sha256Hex(imageData);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uploadVO.filePath = mediaUri.toString();
			} else if (hasStoragePermission()) {
				uploadVO.filePath = savedPicFile.getAbsolutePath();
			}
			uploadVO.setManagedPath(savedFile.getAbsolutePath());
			uploadVO.fileType = "picture";
		}
		// "1" on Android Q and above, and null before Q.
		uploadVO.bucketId = tmpFolderName;
		uploadVO.genKey0(uploadVO.lanralorApiKey);
		ContentResolver cr = context.getContentResolver();
		try {
			// A null URI is thrown as an exception so it goes through the same logging and error
			// message as an insert that throws.
			Uri uri = cr.insert(UploadsProvider.contentUri,UploadVO.uploadToContentValues(uploadVO));
			if(uri!=null) {
				//new record added to upload db
	      		UploadScheduler.getInstance(context).schedule();
	    		return true;
			} else {
				throw new IllegalStateException("Insert produced no URI");
			}
		} catch (Exception e) {
			DbLogger.logError("TimestampPhotoTask", "Upload Database INSERT FAILED: " + e);			
			errorMessage = "Upload Database INSERT FAILED.  Error: "+ e.getMessage();
			return false;
		}		
	}
	
	/**
	 * Reads the metadata, settles the rotation, rewrites the pixels only when needed, writes EXIF,
	 * saves a private and a shared copy, then adds the upload record. Any failure before the
	 * record returns false with errorMessage set.
	 */
	private boolean savePicture(PicMetaData picMetaData) {
		String picNew = picMetaData.getKey1Direct();
		ContentResolver cr = context.getContentResolver();
		JpegImageMetadata jpegMetadata = null;
    
		try {
	        // Read the EXIF metadata from the jpeg data. If there is none,
	        // derive the rotation from the reported orientation.
		    if (imageData != null) {
		        // Any parse failure is only logged, which leaves jpegMetadata null and lets the
		        // save go on without EXIF.
		        jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(imageData);
		    
		        // Without metadata, a known orientation reported by the caller replaces the
		        // rotation given in imageSpecs.
		        if (jpegMetadata == null && exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
		            imageSpecs.rotation = rotationForOrientation(exifOrientation);
		        }
		    }
	    } catch (ImageReadException ire) {
	    	DbLogger.logError("TimestampPhotoTask", "ImageReadException while attempting to getMetadata from jpeg byte array: "+ire.getMessage());
	    } catch (IOException ioe) {
	    	DbLogger.logError("TimestampPhotoTask", "IOException while attempting to getMetadata from jpeg byte array: "+ioe.getMessage());
	    } catch (NullPointerException ne) {
	    	DbLogger.logError("TimestampPhotoTask", "NullPointerException while attempting to getMetadata from jpeg byte array: "+ne.getMessage());
	    } catch (Exception e) {
	    	DbLogger.logError("TimestampPhotoTask", "Exception while attempting to getMetadata from jpeg byte array: "+e.getMessage());
	    }
	
	    // This sits outside the try blocks, so a task run without ImageSpecs ends with this
	    // exception instead of calling the callback.
	    if (imageSpecs==null){
        	throw new IllegalStateException("Image Specs required but not set");
        }
	    
        String tmpFolderName = null;
		try {
			//files are saved as files, internal to the app
			File outputDir = context.getDir("uploads", Context.MODE_PRIVATE);
	        File photo = new File(outputDir, Long.toString(captureTime) + ".jpg");
	        
	        // With EXIF present, the rotation is reset to 0 when there is no orientation tag or
	        // the tag is 1, unless overrideOrientation is set. Any other tag keeps the rotation
	        // from imageSpecs.
	        if (jpegMetadata!=null) {
	        	TiffImageMetadata exif = jpegMetadata.getExif();
	        	TiffField field = exif.findField(ExifTagConstants.EXIF_TAG_ORIENTATION);
		        
				if (field==null && !overrideOrientation) {
					//no orientation tag: treat the image as upright
		            imageSpecs.rotation=0;
				} else {
					//orientation tag already says upright
					if (field!=null && field.getIntValue()==1 && !overrideOrientation) 
						imageSpecs.rotation=0;
				}
	        }
	        
	        // rotate, resize or timestamp the picture when needed
	        if (imageSpecs.rotation != 0 || timestampFormat != null || imageSpecs.size != null){
		        // The image is decoded and encoded again only when it must be rotated, resized or
		        // stamped, so an untouched photo keeps its original bytes.
		        if (addTimestamp()==false){
		        	DbLogger.logWarning("TimestampPhotoTask", "Error: received zero bytes of data from rotateImageAndDrawTimestampAPILevel8.");
		        	return false;
		        }
	        }
			// The returned bytes replace imageData, so the shared copy, the hash and the callback
			// all get the EXIF-written version.
			imageData = ExifWriter.writeExifImage(imageData, jpegMetadata, photo, picMetaData.picLocation, new Date(captureTime), overrideOrientation);
			File externalFile = null;
            // On Q and above the image goes through MediaStore into Pictures/Lanralor. Before Q it
            // goes to an external folder named by the OEM code, but only with permission. Without
            // permission no shared copy is made.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tmpFolderName="1";
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.SIZE, photo.length());
				values.put(MediaStore.MediaColumns.TITLE, picNew);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.MediaColumns.DATE_TAKEN, captureTime);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lanralor");
                mediaUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				// A failed MediaStore insert leaves mediaUri null, and requireNonNull turns that
				// into an exception caught by the generic handler below.
				OutputStream outScoped = cr.openOutputStream(Objects.requireNonNull(mediaUri));
                outScoped.write(imageData);
                outScoped.close();
            } else if (hasStoragePermission()) {
				File extDir = new File(Environment.getExternalStorageDirectory() + File.separator + picMetaData.getOemCode());
				if (!extDir.exists()) extDir.mkdir();
				String picFileName = String.valueOf(captureTime);
				externalFile = new File(extDir, picFileName + ".jpg");
                OutputStream outExtDirectory = new FileOutputStream(externalFile);
                outExtDirectory = new BufferedOutputStream(outExtDirectory);
                outExtDirectory.write(imageData);
                outExtDirectory.close();

            }
            // Null unless the pre-Q external branch ran.
            savedPicFile = externalFile;
            savedFile = photo;
        	Log.i("TimestampPhotoTask", "Picture taken and jpeg saved to filesystem");

		} catch (IOException e) {
			
			// I/O failures get a storage-full hint, while any other exception puts its own message
			// in the user-facing text.
			DbLogger.logWarning("TimestampPhotoTask", "Could not save picture. Error: "+e.getMessage());
			errorMessage = "Could not save picture. Please make sure your storage is not full, and send a support request if the issue persists.";
			
			return false;
		} catch (Exception e) {
			
			errorMessage = "Unable to save picture: " + e.getMessage()
					 + ". Please send a support request and include this project number in the description.";
			DbLogger.logWarning("TimestampPhotoTask", errorMessage);
			
			return false;
		}
		// The upload record is added only after both files are saved.
		return saveUploadRecord(picMetaData, tmpFolderName);
	}
	

	/**
	 * Copies the recorded video to shared storage, makes a thumbnail and adds the upload record.
	 * Copy failures are only logged, so a record is still created.
	 */
	private boolean saveVideo(PicMetaData picMetaData) {
		// Thread CPU time at the start, so the logged time covers the copy as well as thumbnail
		// creation.
		long ti = SystemClock.currentThreadTimeMillis();
		ContentResolver cr = context.getContentResolver();
		InputStream in;
		OutputStream out;
		String tmpFolderName = null;
		File fCopy = null;
		try {
			//Scoped Storage: save video to public external using MediaStore
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tmpFolderName = "1";
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.SIZE, videoFile.length());
				values.put(MediaStore.MediaColumns.TITLE, picMetaData.getKey1Direct());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
				values.put(MediaStore.MediaColumns.DATE_TAKEN, captureTime);
				Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String rel = Environment.DIRECTORY_PICTURES + "/Lanralor";
				// On exactly Q the video goes under Movies/Lanralor, and on later versions under
				// Pictures/Lanralor; the content URI is the same in both cases.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					rel = Environment.DIRECTORY_MOVIES + "/Lanralor";
				}
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
                mediaUri = context.getContentResolver().insert(contentUri, values);
                out = cr.openOutputStream(Objects.requireNonNull(mediaUri));
                in = new BufferedInputStream(new FileInputStream(videoFile));
                IOUtils.copyStreamToStream(in, out);
                in.close();
                Objects.requireNonNull(out);
                out.close();
            } else if (hasStoragePermission()) {
				// Before Q, with permission, the video is copied to <external
				// storage>/<oemCode>/video/<original name>.
				File extDir = new File(Environment.getExternalStorageDirectory() + File.separator + picMetaData.getUploadVO().oemCode + File.separator + "video");
				if (!extDir.exists()) extDir.mkdir();
				fCopy = new File(extDir.getAbsolutePath() + File.separator + videoFile.getName());
				// copy the video to external storage
				try {
                    in = new BufferedInputStream(new FileInputStream(videoFile));
                    fCopy.createNewFile();
                    out = new BufferedOutputStream(new FileOutputStream(fCopy));
                    IOUtils.copyStreamToStream(in,out);
                } catch (IOException io) {
					DbLogger.logNotice("TimestampPhotoTask","Video copy failed: "+io.toString());
					// A partial copy is deleted so no truncated file is left behind.
					if(fCopy.exists()) fCopy.delete();
                }
			}

		}catch (IOException io){
			// Failures in the Q-and-above path end up here and are logged, and the method goes on
			// to the thumbnail and the record.
			DbLogger.logNotice("TimestampPhotoTask","Video copy failed: "+io.toString());
			if(videoCopyFile != null && videoCopyFile.exists()) videoCopyFile.delete();
		}

		videoCopyFile = fCopy;
		// The thumbnail always comes from the original video file, whatever happened with the
		// copy.
		thumbnail = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
		long timeToGen = SystemClock.currentThreadTimeMillis() - ti;
		DbLogger.logDebug("TimestampPhotoTask","Video thumbnail took "+Long.toString(timeToGen)+" ms to generate.");
		return saveUploadRecord(picMetaData, tmpFolderName);
	}

    /**
     * Decodes imageData, downsamples and scales it to imageSpecs.size, rotates it, draws the
     * timestamp, and encodes the result back into imageData. It returns false when decoding fails
     * or memory runs out. Other exceptions reach the caller's handler.
     */
    private boolean addTimestamp(){
    	
    	Bitmap originalImage;
		Bitmap mutableImage;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

		boolean rc = true;
		
    	try {
			if (imageSpecs.size != null){
				
				//first use the options.inJustDecodeBounds = true; property in order to preempt
			    //the bitmap creation with bitmap.inSampleSize
				
				bitmapOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bitmapOptions);
				// Integer ratio of source to target width; for example 4000 px down to 1000 px
				// decodes at one quarter size. A target wider than the source gives 0, which the
				// decoder treats as 1.
				bitmapOptions.inSampleSize = bitmapOptions.outWidth / imageSpecs.size.getWidth();
				bitmapOptions.inJustDecodeBounds = false;
				
			}
    		originalImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bitmapOptions);
    		if (originalImage==null){
    			//abort if we can't decode the byte[]
    			DbLogger.logWarning("TimestampPhotoTask", "drawTimestamp: could not decodeByteArray");
    			return false;
    		}
    		
    		//resize before rotation, if specified
    		if (imageSpecs.size!=null){
    			
    			// Scales each side to the exact target, so 1000x750 scaled to 800x600 uses 0.8 on
    			// both axes, and different ratios on the two axes would distort the image.
    			Matrix matrix = new Matrix();
    			 
    			// resize the bit map
    			matrix.postScale(
    					((float) imageSpecs.size.getWidth() / originalImage.getWidth()),
    					((float) imageSpecs.size.getHeight()/ originalImage.getHeight()));
    			 
    			Bitmap resizedBitmap = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(),
    					originalImage.getHeight(), matrix, true);
    			
    			//only replace, when the matrix worked;
    			if (originalImage!=resizedBitmap){
    				
        			if (originalImage.isRecycled()==false)
        				originalImage.recycle();
        			
        			originalImage = resizedBitmap;
    			}
    		}
    		
            //IMPORTANT: Ensure that the rotated bitmap is MUTABLE for Canvas

    		//rotate, only if needed
    		if (imageSpecs.rotation!=0){
    			// The rotation is applied after resizing, so the target size refers to the
    			// unrotated image.
    			Matrix matrix = new Matrix();
    			matrix.postRotate(imageSpecs.rotation);
    			
    			Bitmap rotatedBitmap = 
    					Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), 
        							originalImage.getHeight(), matrix, true);
    			
    			// Canvas can draw only on a mutable bitmap, so an immutable result is copied to a
    			// mutable one.
    			if (rotatedBitmap.isMutable()==false){

    					Bitmap rotatedMutableBitmap = rotatedBitmap.copy(rotatedBitmap.getConfig(), true);
    					if (rotatedBitmap.isRecycled()==false)
    						rotatedBitmap.recycle();
    					
    					//use the mutable bitmap for best performance
    					rotatedBitmap = rotatedMutableBitmap;
    			}
    			mutableImage = rotatedBitmap;
    		} else {
    			//no rotation: make a mutable copy for the canvas
    			mutableImage = originalImage.copy(originalImage.getConfig(), true);
    			
    		}

			Canvas canvas = new Canvas(mutableImage);
	        
	        if (mutableImage==null){
	        	DbLogger.logWarning("TimestampPhotoTask", "drawTimestamp: could not create bitmap");
	        	
    			if (originalImage.isRecycled()==false)
    				originalImage.recycle();
	        	
	        	return false;
	        }
	        
	        //recycle the origianl bitmap, which might be ready for GC
			if (originalImage.isRecycled()==false)
				originalImage.recycle();
		    
	        if (timestampFormat!=null){
	        	
	        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        
	        	paint.setColor(Color.RED);
	        	paint.setStyle(Paint.Style.FILL);
	        	paint.setStrokeWidth(5);
	        	
	        	// The text size scales with height at 20 px per 480 px, so a 960 px high image
	        	// gets 40 px text.
	        	float textSize = 20f * ((float) mutableImage.getHeight() / 480f); 
	        	
	        	paint.setTextSize(textSize);
	        	paint.setTypeface(Typeface.create("Droid",0));
	        		
	        	Date date = new Date(captureTime);
	        	String timestamp = timestampFormat.format(date);
	        	
	        	Rect rect = new Rect();
	        	
	        	//Measure the text
	        	paint.getTextBounds(timestamp, 0, timestamp.length(), rect);
	        	
	        	//Draw the timestamp right-aligned near the bottom of the picture
	        	canvas.drawText(timestamp, canvas.getWidth() - rect.width() - textSize, canvas.getHeight()-rect.height(), paint);
	        }
    			
			ByteArrayOutputStream rotatedStream = new ByteArrayOutputStream();
    			
    			// Quality comes from ImageSpecs: 80, 95 or 100.
    			mutableImage.compress(Bitmap.CompressFormat.JPEG, imageSpecs.jpegQuality, rotatedStream);
    			
    			if (mutableImage.isRecycled()==false)
    				mutableImage.recycle();
    			
            imageData = rotatedStream.toByteArray();


    		} catch (OutOfMemoryError ome){
    			// Out of memory is the one error turned into a user message here, and it advises
    			// lower resolution or no timestamps.
    			DbLogger.logWarning("TimestampPhotoTask", "Out of memory trying to add photo timestamp.");

    			errorMessage = "Your device has insufficient memory available to manipulate photos.  To correct this, reduce your photo resolution, or disable timestamps.";
				
				rc = false;
			}
    		
		return rc;
	}
	
	@Override
	protected Boolean doInBackground(Object... arg0) {
		// The first argument must be a PicMetaData.
		PicMetaData picMetaData = (PicMetaData) arg0[0];
		Boolean rc = videoFile!=null ? saveVideo(picMetaData) : savePicture(picMetaData);
		return rc;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
	}
	
	@Override
	protected void onPostExecute(Boolean rc) {
		// errorMessage is passed on success too; it holds whatever a step set, otherwise null.
		if(rc) callback.onSuccess(recordId,thumbnail, imageData,errorMessage,savedFile);			
		else callback.onError2(errorMessage);
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
	
	public void setImageSpecs(ImageSpecs imageSpecs) {
		this.imageSpecs = imageSpecs;
	}
	
	public void setExifOrientation(int mode) {
		this.exifOrientation = mode;
	}

	public void setMobileSource(boolean newValue){
		this.mobileSource = newValue;
	}
	
	/**
	 * "datetime", "date" and "time" pick US-style patterns in the device's default time zone; any
	 * other value, including null, turns the timestamp off.
	 */
	public void setTimestampFormat(String mode) {
		
		if ("datetime".equals(mode))
			this.timestampFormat = new SimpleDateFormat("M/d/yy h:mm a", Locale.US);
		else if ("date".equals(mode))
			this.timestampFormat = new SimpleDateFormat("M/d/yy", Locale.US);
		else if ("time".equals(mode))
			this.timestampFormat = new SimpleDateFormat("h:mm a", Locale.US);
		else
			this.timestampFormat = null;
		
		if (this.timestampFormat != null) {
			this.timestampFormat.setTimeZone(TimeZone.getDefault());
		}
	}
	
	/**
	 * Setting a file sends the task down the video path, and image data is then not used.
	 */
	public void setVideoFile(File newVideo){
		videoFile = newVideo;
	}
	
	/**
	 * Maps an EXIF orientation to clockwise degrees and ignores mirroring, so transpose counts as
	 * 90, vertical flip as 180 and transverse as 270. Horizontal flip and unknown values give 0.
	 */
	private int rotationForOrientation(int orientation) {
        int rotation = 0;
	    switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_UNDEFINED:
			break; //nothing

		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_TRANSPOSE:
			rotation = 90;
			break;

		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			rotation = 180;
			break;

		case ExifInterface.ORIENTATION_ROTATE_270:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			rotation = 270;
			break;
		}
	
	    return rotation;
	}
	
	/*
	 * Image specific specifications. 
	 */
	
	public static class ImageSpecs {
		
		/**
		 * Target pixel size. Its width sets the decode sample size, and both sides set the final
		 * scale.
		 */
		public static class Dimensions {
			
			private int width;
			private int height;
			
			public Dimensions(int width, int height){
				this.width = width;
				this.height = height;
			}
			
			public int getHeight() {
				return height;
			}
			
			public int getWidth() {
				return width;
			}
		}
		
		/**
		 * JPEG compression quality from 0 to 100, taken from the JpegQuality level.
		 */
		private int jpegQuality;
		/**
		 * Null means the image is not resized.
		 */
		private Dimensions size;
		/**
		 * Degrees given to Matrix.postRotate; savePicture may replace this with a value from EXIF
		 * or reset it to 0.
		 */
		private int rotation;
		
		public ImageSpecs(Dimensions size, int rotation, JpegQuality quality){
			
			switch (quality){
			case NORMAL:
				jpegQuality = 80;
				break;
			case HIGH:
				jpegQuality = 95;
				break;
			case ULTRA:
				jpegQuality = 100;
				break;
			}
			
			this.size = size;
			this.rotation = rotation;
		}
	}
	
	/**
	 * Compression levels: NORMAL is 80, HIGH is 95, ULTRA is 100.
	 */
	public static enum JpegQuality {
		NORMAL, HIGH, ULTRA
	}
}

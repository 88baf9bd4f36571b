/*
 * Writes capture time, GPS position and GPS time stamps into a JPEG's EXIF data and returns the
 * bytes of the rewritten file. writeExifImage starts from the image's existing EXIF and builds a
 * new output set from its root, GPS, EXIF and interoperability directories. It then rewrites the
 * JPEG losslessly into outFile, optionally resets the orientation tag, and reads the file back.
 * The two shared date formatters have their time zones set on every call: local time for the EXIF
 * dates and UTC for the GPS date stamp.
 */
package com.lanralor.mobile.util;

import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifWriter {
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd", Locale.US);

    /**
     * Sanselan and write exceptions propagate to the caller, with the output stream closed in the
     * finally block. If the saved file is empty, an IOException is thrown. If reading it back runs
     * out of memory, the original imgBytes are returned without the new tags.
     */
    public static byte[] writeExifImage(byte[] imgBytes, JpegImageMetadata jpegImageMetadata, File outFile, Location location, Date nowTime, boolean keepOrientation)
            throws IOException, ImageReadException, ImageWriteException {

        OutputStream os = null;
        dateTimeFormat.setTimeZone(TimeZone.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            TiffOutputSet outputSet = null;

            // note that metadata might be null if no metadata is found.

            TiffOutputSet existingExifOutputSet = null;
            if (null != jpegImageMetadata) {
                TiffImageMetadata jpegExif = jpegImageMetadata.getExif();
                if (null != jpegExif) {
                    existingExifOutputSet = jpegExif.getOutputSet();
                }
            }
            // Missing metadata, or a JPEG without EXIF, falls back to an empty set, so the
            // getOrCreate calls below always have a directory to return.
            if (null != existingExifOutputSet) {
                outputSet = existingExifOutputSet;
            }
            else {
                outputSet = new TiffOutputSet();
            }

            // Only the directories added below go into the written set; any other directory in the
            // source EXIF is not carried over.
            TiffOutputSet newOutputSet = new TiffOutputSet();

            TiffOutputDirectory newExif = outputSet.getOrCreateExifDirectory();

            // Sanselan's TiffOutputField.create(TagInfo, int, String) rejects these two ASCII tags,
            // so their fields are built directly
            byte[] dateTime = TiffFieldTypeConstants.FIELD_TYPE_ASCII.writeData(dateTimeFormat.format(nowTime), newOutputSet.byteOrder);
            newExif.removeField(ExifTagConstants.EXIF_TAG_MODIFY_DATE);
            newExif.add(new TiffOutputField(ExifTagConstants.EXIF_TAG_MODIFY_DATE, TiffFieldTypeConstants.FIELD_TYPE_ASCII, dateTime.length, dateTime));
            newExif.removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
            newExif.add(new TiffOutputField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, TiffFieldTypeConstants.FIELD_TYPE_ASCII, dateTime.length, dateTime));

            newOutputSet.addDirectory(outputSet.getOrCreateRootDirectory());
            newOutputSet.addDirectory(outputSet.getOrCreateGPSDirectory());
            newOutputSet.addDirectory(newExif);

            // An existing interoperability directory is reused; otherwise an empty one is created.
            TiffOutputDirectory interoperability = outputSet.getInteroperabilityDirectory();
            if (null != interoperability) {
                newOutputSet.addDirectory(interoperability);
            }
            else {
                newOutputSet.addInteroperabilityDirectory();
            }

            if (location != null) {
                // Coordinates are written only when a location is given. Without one, any GPS
                // coordinates already in the source GPS directory are kept.
                newOutputSet.setGPSInDegrees(location.getLongitude(), location.getLatitude());
            }

            // UTC
            TiffOutputDirectory gpsDir = newOutputSet.getOrCreateGPSDirectory();
            TiffOutputField o = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_DATE_STAMP,
                    newOutputSet.byteOrder, dateFormat.format(nowTime));
            gpsDir.removeField(GPSTagConstants.GPS_TAG_GPS_DATE_STAMP);
            gpsDir.add(o);

            if (location != null) {
                double alt = location.getAltitude();
                // Altitude is stored as a rounded magnitude plus a reference byte, 1 for below sea
                // level and 0 otherwise, so -12.6 m becomes 13 with reference 1.
                int altRef = alt < 0 ? 1 : 0;
                o = new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE,
                        TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, 1, GPSTagConstants.GPS_TAG_GPS_ALTITUDE.dataTypes[0].writeData(Math.round(Math.abs(alt)), newOutputSet.byteOrder));
                gpsDir.removeField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE);
                gpsDir.add(o);
                o = new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF,
                        TiffFieldTypeConstants.FIELD_TYPE_BYTE, 1, GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF.dataTypes[0].writeData((byte)altRef, newOutputSet.byteOrder));
                gpsDir.removeField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
                gpsDir.add(o);
            }

            Calendar gpsCal = Calendar.getInstance();
            gpsCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            gpsCal.setTime(nowTime);
            Double[] times = new Double[3];
            // The GPS time stamp holds UTC hour, minute and second as three values, so 14:05:09
            // UTC is written as 14.0, 5.0 and 9.0.
            times[0] = gpsCal.get(Calendar.HOUR_OF_DAY) / 1.0;
            times[1] = gpsCal.get(Calendar.MINUTE) / 1.0;
            times[2] = gpsCal.get(Calendar.SECOND) / 1.0;

            o = TiffOutputField.create(GPSTagConstants.GPS_TAG_GPS_TIME_STAMP,
                    newOutputSet.byteOrder, times);
            gpsDir.removeField(GPSTagConstants.GPS_TAG_GPS_TIME_STAMP);
            gpsDir.add(o);

            os = new FileOutputStream(outFile);

            os = new BufferedOutputStream(os);

            // The rewriter keeps the image data from imgBytes and replaces only the EXIF segment
            // in what it writes to os.
            new ExifRewriter().updateExifMetadataLossless(imgBytes, os, newOutputSet);

            // Closing here flushes the buffer into the file before ExifInterface reopens it, and
            // nulling os keeps the finally block from closing it a second time.
            os.close();
            os = null;

            // reset the exif orientation to normal unless the caller wants to keep it
            if (!keepOrientation)
            {
                try
                {
                    // ExifInterface edits the saved file in place. A failure here is only logged,
                    // and the method still returns the file's bytes.
                    ExifInterface exif = new ExifInterface(outFile.getAbsolutePath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                    exif.saveAttributes();
                }
                catch (IOException e1)
                {
                    DbLogger.logError("LanralorExif", "Error setting exif orientation");
                }
            }
        }
        finally {
            if (null != os) {
                try {
                    os.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }

        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream(outFile);
            // Asks the system to flush the file's data to storage before its length is read.
            fis.getFD().sync();
            int size = (int) outFile.length();
            data = new byte[size];
            fis.read(data);
            fis.close();

            // An empty file means nothing was written, which is reported as an IOException rather
            // than returned as a zero-length array.
            if (size == 0) {
                throw new IOException("No data stored");
            }
        }
        catch (OutOfMemoryError e) {
            Log.e("LanralorExif", "Out of memory error occurred while reading saved file: " + e.getMessage());
            return imgBytes;
        }

        return data;
    }
}

/*
 * Builds one part of a multipart/form-data body and knows its byte count before writing. The
 * constructor fixes the field name and content type. Exactly one of setBlob or setFile must then
 * supply the body and compute totalLength, and only after that can writeTo stream the headers, the
 * blank line, the body and a trailing CRLF. Header text goes through the writer and body bytes go
 * straight to the raw stream; boundary lines are not written here.
 */
package com.lanralor.mobile.model;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.sanselan.util.IOUtils;

public class MultipartPart {
    public enum PartType {
        BLOB, FILE
    };

    private PartType partType;
    private String filePath;
    private byte[] blobData;
    private String contentTypeHeader = "";
    private String filenameHeader = "";
    private String transferEncodingHeader = "";
    private String dispositionHeader = "";
    private long totalLength = 0;
    private final String newLine = "\r\n";

    /**
     * A FILE part must have a content type or this throws; for a BLOB the content type is optional
     * and writeTo never sends it.
     */
    public MultipartPart(String name, PartType partType, String contentType) {
        this.partType = partType;
        dispositionHeader = "Content-Disposition: form-data" + "; name=\""+name + "\"";

        if (PartType.FILE.equals(partType) && TextUtils.isEmpty(contentType)) {
            throw new IllegalStateException("content type must be set for file uploads");
        }

        contentTypeHeader = TextUtils.isEmpty(contentType)? "" : 
            "Content-Type: " + contentType  + newLine;
    }

    /**
     * Sums the header strings that writeTo emits for this part type, plus 6 for three CRLFs: the
     * blank-line pair after the headers and the one after the body. Example, a BLOB named "photo":
     * the disposition header is 44 characters, so this returns 50, and a 10-byte blob gives
     * totalLength 60.
     */
    private long headerLength() {
        return dispositionHeader.length() + transferEncodingHeader.length() +
                filenameHeader.length() +
                (PartType.FILE.equals(partType) ? contentTypeHeader.length() : 0) + 6;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setBlob(byte[] data, String filename) {
        this.blobData = data;
        if (PartType.FILE.equals(partType)) {
            if (TextUtils.isEmpty(filename)) {
                throw new IllegalStateException("filename is required");
            }
            // The filename clause ends the disposition line, so it carries the CRLF that separates
            // it from the Content-Type line.
            filenameHeader = "; filename=\""+ filename + "\"" + newLine;
            transferEncodingHeader = "Content-Transfer-Encoding: binary";
        }
        // data must be non-null because its length is read; a later setBlob or setFile call
        // replaces this length.
        totalLength = data.length + headerLength();
    }

    public void setFile(String filePath, String filename) {
        this.filePath = filePath;
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IllegalStateException("File: '"
                    + filePath
                    + "' doesn't exist. Please make sure your device has enough memory.");
        }
        if (!file.canRead()) {
            throw new IllegalStateException("File: '" + filePath
                    + "' is corrupt or inaccessible.");
        }

        if (PartType.FILE.equals(partType)) {
            if (TextUtils.isEmpty(filename)) {
                // With no filename given, the file's own name on disk is sent instead.
                filename = file.getName();
            }
            filenameHeader = "; filename=\"" + filename + "\"" + newLine;
            transferEncodingHeader = "Content-Transfer-Encoding: binary";
        }

        // The length is taken from the file as it is now, while writeTo copies whatever the file
        // holds when it runs.
        totalLength = file.length() + headerLength();
    }

    public void writeTo(OutputStream os, OutputStreamWriter rawWriter) throws IOException {
        if (blobData == null && filePath == null) {
            throw new IllegalStateException("file or blob must be set");
        }

        rawWriter.write(dispositionHeader);

        switch (partType) {
            case BLOB:
                rawWriter.write(newLine + newLine);
                // Flushing moves the buffered header text into os before the body is written to os
                // directly, so the headers cannot land after the body.
                rawWriter.flush();
                os.write(blobData);
                break;
            case FILE:
                rawWriter.write(filenameHeader);
                rawWriter.write(contentTypeHeader);
                rawWriter.write(transferEncodingHeader);
                rawWriter.write(newLine + newLine);
                rawWriter.flush();

                // When both a blob and a file path are set, the blob is sent.
                if (blobData != null) {
                    os.write(blobData);
                } else if (filePath != null){
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(filePath);
                        IOUtils.copyStreamToStream(fis, os, false);
                    } finally {
                        if (fis != null) fis.close();
                    }
                }

                break;
            default:
                break;
        }

        // This CRLF stays buffered in rawWriter, so the caller must flush it before writing more
        // bytes to os.
        rawWriter.write(newLine);
    }
}

/*
 * Reads a whole file as UTF-8 text, line by line, into one string, rejecting unreadable files with
 * an IOException.
 */
package com.lanralor.mobile.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Default implementation for reading a file's content
 */
public final class DefaultFileContentReader implements FileContentReader {
    @Override // com.lanralor.mobile.util.FileContentReader
    public String readContent(File file) throws IOException {
        // canRead is false for a missing file as well, so nonexistent paths end in the 'File is
        // not readable' branch.
        if (file.canRead()) {
            StringBuilder sb = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try (BufferedReader reader = bufferedReader) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    // Every line, including the last, gets a trailing \n, and \r\n endings become
                    // \n; an empty file yields an empty string.
                    sb.append("\n");
                }
            } catch (FileNotFoundException ignored) {
                throw new FileNotFoundException("File not found");
            } catch (IOException e) {
                throw new IOException("An error occurred while reading the file: " + e.getMessage());
            }
            return sb.toString();
        } else {
            throw new IOException("File is not readable");
        }
    }
}

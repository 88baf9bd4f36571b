package com.lanralor.mobile.util;

import java.io.File;
import java.io.IOException;

/**
 * Interface for reading file contents
 */
public interface FileContentReader {
    /**
     * Returns the whole content or throws IOException; there is no partial result.
     */
    String readContent(File file) throws IOException;
}

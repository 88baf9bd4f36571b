package com.lanralor.mobile.util;

/**
 * Checked exception carrying a message
 */
public final class ValidationException extends Exception {
    /**
     * Checked, so callers must catch or declare it; it carries a message and no cause.
     */
    public ValidationException(String message) {
        super(message);
    }
}

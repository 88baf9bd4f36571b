/*
 * Callback that receives a message string when a task finishes.
 */
package com.lanralor.mobile.geocoding;

public interface ErrorListener {
    void onError(String message);
}

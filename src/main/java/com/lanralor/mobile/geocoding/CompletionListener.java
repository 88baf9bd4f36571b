/*
 * Callback that receives a single success flag when a task finishes.
 */
package com.lanralor.mobile.geocoding;

public interface CompletionListener {
    void onComplete(Boolean success);
}

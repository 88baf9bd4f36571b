/*
 * Callback interface: implementers receive a reported exception through the single onError method.
 */
package com.lanralor.mobile;

public interface ErrorListener {
    public void onError(Exception e);
}

/*
 * Declares a single no-argument refresh method for implementers to supply.
 */
package com.lanralor.mobile.service;

public interface Refreshable {
    void refresh();
}

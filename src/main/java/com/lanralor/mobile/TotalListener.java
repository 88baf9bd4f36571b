/*
 * Callback that receives a new total amount as a double.
 */
package com.lanralor.mobile;

public interface TotalListener {
    void onTotalChanged(double total);
}

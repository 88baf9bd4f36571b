/*
 * Callback that the address lookup tasks use to report found addresses or a failure reason.
 */
package com.lanralor.mobile.geocoding;

import android.location.Address;

import java.util.List;

public interface AddressListener {
        void onSuccess(List<Address> addresses);
        void onFailure(FindAddressesTask.FailureReason reason);
    }

/*
 * Holds the contact form's phone, email and support request in memory, seeding phone and email
 * from the default shared preferences; the setters never write back to preferences.
 */
package com.lanralor.mobile.signin;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.preference.PreferenceManager;

/**
 * ViewModel for contact information
 */
public final class ContactViewModel extends AndroidViewModel {
    private final SharedPreferences preferences;
    private String phone;
    private String supportRequest;
    private String email;

    public final String getPhone() {
        return this.phone;
    }

    public final String getSupportRequest() {
        return this.supportRequest;
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final void setSupportRequest(String supportRequest) {
        this.supportRequest = supportRequest;
    }

    public ContactViewModel(Application application) {
        super(application);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
        String string = this.preferences.getString("preferred_email", "");
        // The null check makes the getters return an empty string rather than null when
        // preferences yield no value.
        this.email = string == null ? "" : string;
        String string2 = this.preferences.getString("preferred_phone", "");
        this.phone = string2 == null ? "" : string2;
        // The support request is never read from preferences, so each new model starts with it
        // blank.
        this.supportRequest = "";
    }
}

package com.ralravik.livestreaming;

import android.os.Build;

/**
 * The device's name as sent with the user registration.
 */
public class DeviceName {

    /**
     * The maker and the model, e.g. "Google Pixel 8"; the model alone when it already starts with
     * the maker's name.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test ignores case, so maker "Acme" with model "ACME X1" gives "ACME X1", not
        // "Acme ACME X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}

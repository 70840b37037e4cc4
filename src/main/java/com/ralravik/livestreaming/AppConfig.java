/*
 * Holds static settings shared across the app: a header value for Authorization, a Referer string
 * and a base path. Each endpoint getter appends a fixed suffix to basePath, so these URLs change
 * as soon as basePath is reassigned.
 */
package com.ralravik.livestreaming;

public class AppConfig {
    public static final String raddixRef = "http://www.samplevendor.example";
    public static String basePath = "";
    public static String iptvPath = "";
    public static String creds = "";
    public static String creds2 = "";

    public static String fbPath = "http://www.facebook.com/sampleapp/";
    public static String website = "http://www.sampleapp.example/";

    public static String getMainPath() {
        return basePath + "list.nettv/";
    }

    public static String getRequestPath() {
        return basePath + "request.nettv/";
    }

    public static String getReportPath() {
        return basePath + "report.nettv/";
    }

    public static String geteAuthPath() {
        return basePath + "auth.nettv/";
    }

    public static String getPersonalNewsUpdatePath() { return basePath + "newspersonal.nettv/"; }

    public static String getNewsUpdatePath() {
        return basePath + "newsviews.nettv/";
    }

    public static String getAddUserInfoPath() { return basePath + "adduserinfo.nettv/"; }
}

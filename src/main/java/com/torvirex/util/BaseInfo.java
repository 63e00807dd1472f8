/*
 * Shared constant strings: the action that closes all web screens, plus a SharedPreferences file
 * name and key names.
 */
package com.torvirex.util;

public class BaseInfo {
    public static final String action_finish_activity = "com.torvirex.action.FINISH_ACTIVITY";
    public static final String SharedPreferencesUser = "user";
    public static final String sp_privacy_agree = "privacy_agree";
    public static final String sp_uid = "uid";
}

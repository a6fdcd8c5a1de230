/*
 * Helpers around one private SharedPreferences file, "settings": its key constants, a bulk read
 * into a string map, typed setters and clearing. It also has a dialog helper and a check for
 * usable values. Because getSettings turns several missing entries into the text "null",
 * isValidValue treats that text as absent.
 */
package com.ixvibex.mynuxeacademy.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixvibex.mynuxeacademy.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Global tools for Academy Application
 */
public final class Tools {

    /**
     * Settings keys Static String objects
     */
    public static final String
            PREF_SETTINGS = "settings",
            PREF_REGION_KEY = "region",
            PREF_LANG_KEY = "language",
            PREF_SESSION_TOKEN_KEY = "token",
            PREF_SESSION_USERNAME = "username",
            PREF_SESSION_EMAIL = "email",
            PREF_SESSION_USER_BETA = "beta",
            PREF_SESSION_USER_SSN = "ssn",
            PREF_SESSION_USER_ID = "id",
            PREF_QUIZ_LOGIN_DONE = "quizLoginDone",
            PREF_GAME_TUTORIAL = "gameTutorialDone",
            PREF_PLAY_TUTORIAL_DONE = "playTutorialDone",
            PREF_GAME_SCORE = "gameScore",
            PREF_GAME_THEME = "gameTheme",
            PREF_THEME_SCORE = "themeScore";

    /**
     * Gets all app settings as preferences
     *
     * @return Map<String, String>
     */
    public static Map<String, String> getSettings(Context context) {

        // Entries read with a null default stay null when unset. Those wrapped in String.valueOf
        // become the text "null", and booleans become "true" or "false".
        Map<String, String> settings = new HashMap<>();
        SharedPreferences preferences = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        settings.put(PREF_REGION_KEY, preferences.getString(PREF_REGION_KEY, null));
        settings.put(PREF_LANG_KEY, preferences.getString(PREF_LANG_KEY, null));
        settings.put(PREF_SESSION_TOKEN_KEY, preferences.getString(PREF_SESSION_TOKEN_KEY, null));
        settings.put(PREF_SESSION_USERNAME, preferences.getString(PREF_SESSION_USERNAME, null));
        settings.put(PREF_SESSION_EMAIL, preferences.getString(PREF_SESSION_EMAIL, null));
        settings.put(PREF_SESSION_USER_ID, preferences.getString(PREF_SESSION_USER_ID, null));
        // Missing boolean flags read as false, so the map holds "false" rather than null.
        settings.put(PREF_QUIZ_LOGIN_DONE, String.valueOf(preferences.getBoolean(PREF_QUIZ_LOGIN_DONE, false)));
        settings.put(PREF_PLAY_TUTORIAL_DONE, String.valueOf(preferences.getBoolean(PREF_PLAY_TUTORIAL_DONE, false)));
        // String.valueOf on a null String yields "null", so an unset key gives "null" here, not
        // null.
        settings.put(PREF_GAME_TUTORIAL, String.valueOf(preferences.getString(PREF_GAME_TUTORIAL, null)));
        settings.put(PREF_GAME_SCORE, String.valueOf(preferences.getString(PREF_GAME_SCORE, null)));
        settings.put(PREF_GAME_THEME, String.valueOf(preferences.getString(PREF_GAME_THEME, null)));
        settings.put(PREF_THEME_SCORE, String.valueOf(preferences.getString(PREF_THEME_SCORE, null)));
        settings.put(PREF_SESSION_USER_SSN, String.valueOf(preferences.getString(PREF_SESSION_USER_SSN, null)));
        // The beta entry is only added when stored, so map.get returns null for users without it.
        if (preferences.getString(PREF_SESSION_USER_BETA, null) != null) {
            settings.put(PREF_SESSION_USER_BETA, String.valueOf(preferences.getString(PREF_SESSION_USER_BETA, null)));
        }

        return settings;
    }

    /**
     * Sets region and language settings as preferences
     */
    public static void setSettings(Context context, String region, String lang) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        // Both values go in one editor and apply commits them together, writing to disk
        // asynchronously.
        preferences.edit().putString(PREF_REGION_KEY, region).putString(PREF_LANG_KEY, lang).apply();
    }

    /**
     * Sets bool setting
     */
    public static void setBooleanSetting(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Sets string setting
     */
    public static void setStringSetting(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Remove all settings and version preferences
     */
    public static void deleteSettings(Context context) {
        // Clears every key in the settings file and also in the separate "version" preferences
        // file.
        context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("version", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Shows an alert dialog with the given title and message
     */
    public static void alertDialog(Context context, String title, String message) {
        // Built with the app theme style; no buttons are set, so the message is shown with only a
        // title.
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.AppTheme);
        mBuilder.setMessage(message).setTitle(title);
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Checks that an object is not null and, for a String, neither empty nor "null"
     *
     * @return boolean
     */
    public static boolean isValidValue(Object value) {
        // Examples: null, "", "null" and "NULL" give false; " " and an Integer 0 give true, since
        // only Strings get the text checks.
        boolean valid = true;
        if (value == null) {
            valid = false;
        } else if (value instanceof String) {
            if (((String) value).equalsIgnoreCase("null")) {
                valid = false;
            } else if (((String) value).isEmpty()) {
                valid = false;
            }
        }

        return valid;
    }

    // util class
    private Tools() {
    }
}

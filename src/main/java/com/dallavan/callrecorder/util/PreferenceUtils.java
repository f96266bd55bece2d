package com.dallavan.callrecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/** The app's settings, its cache of contact names, and the phone facts that recording needs. */
public class PreferenceUtils {

    private static final String CONTACT_PREFERENCES = "contacts";
    private static final String RECORD_FOLDER = "recordings";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Maps a formatted phone number to the contact name found for it. */
    public static SharedPreferences getContactPreferences(Context context) {
        return context.getSharedPreferences(CONTACT_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The phone's country as an ISO code: the SIM's, else the network's, else the locale's. */
    public static String getCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = manager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    /** The number in E.164 for the given country, or as it was when it cannot be formatted. */
    public static String formatPhoneNumber(String number, String countryCode) {
        String formatted = PhoneNumberUtils.formatNumberToE164(number, countryCode);
        return formatted == null ? number : formatted;
    }

    public static String getRecordFolder(Context context) {
        File folder = new File(context.getExternalFilesDir(null), RECORD_FOLDER);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** The display name that the phone's contacts give the number, or null. */
    public static String getContactName(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}

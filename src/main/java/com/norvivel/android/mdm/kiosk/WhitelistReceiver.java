/*
 * Adds the package named by the scheme-specific part of the intent's data URI to the "whitelist"
 * string set in the default shared preferences.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class WhitelistReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = intent.getData().getSchemeSpecificPart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored set is copied into a new HashSet before adding, because Android forbids
        // modifying the set that getStringSet returns; adding a package twice leaves the set
        // unchanged.
        Set<String> whitelist = new HashSet<>(prefs.getStringSet("whitelist", new HashSet<>()));
        whitelist.add(pkg);
        prefs.edit().putStringSet("whitelist", whitelist).apply();
    }
}

/*
 * Keeps each cloud drive's sign-in in the app's private preferences: the credential (a cookie
 * header or a 123 token), the account name and the last account object with used and total space.
 */
package com.yu.rain;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class CloudAccountStore {
    private final SharedPreferences prefs;

    CloudAccountStore(Context context) {
        prefs = context.getSharedPreferences("cloud-accounts", Context.MODE_PRIVATE);
    }

    String get(String id) { return prefs.getString(id + ":credential", ""); }

    void put(String id, String credential) { prefs.edit().putString(id + ":credential", credential).apply(); }

    String name(String id) { return prefs.getString(id + ":name", ""); }

    void name(String id, String value) { prefs.edit().putString(id + ":name", value).apply(); }

    JSONObject info(String id) {
        try {
            return new JSONObject(prefs.getString(id + ":info", "{}"));
        } catch (Exception broken) {
            return new JSONObject();
        }
    }

    void info(String id, JSONObject account) { prefs.edit().putString(id + ":info", account.toString()).apply(); }

    void clear(String id) {
        prefs.edit().remove(id + ":credential").remove(id + ":name").remove(id + ":info").apply();
    }
}

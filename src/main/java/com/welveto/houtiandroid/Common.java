/*
 * Stores the app's string settings in a private SharedPreferences file reached through the
 * MyApplication instance, with one key per setting. Writers store the given string and apply it
 * asynchronously. Readers return null when the key is absent. The login and FCM readers also turn
 * a stored "0" into null, while readActors turns an absent value into an empty string.
 */
package com.welveto.houtiandroid;

import android.content.Context;
import android.content.SharedPreferences;

public class Common {
    public static void writeFCMToken(String fcmToken) {
        writeSp("fcm", fcmToken);
    }

    public static String readFCMToken() {
        String token = readSp("fcm");
        return "0".equals(token) ? null : token;
    }

    public static void writeActors(String actors) {
        writeSp("actors", actors);
    }

    public static String readActors() {
        String actors = readSp("actors");
        return actors == null ? "" : actors;
    }

    public static void writeLoginToken(String token) {
        writeSp("token", token);
    }

    public static String readLoginToken() {
        String token = readSp("token");
        return "0".equals(token) ? null : token;

    }

    public static void writeUUID(String uuid) {
        writeSp("uuid", uuid);
    }

    public static String readUUID() {
        return readSp("uuid");
    }

    private static SharedPreferences getSp() {
        return MyApplication.getInstance().getSharedPreferences("mchouti", Context.MODE_PRIVATE);
    }

    private static void writeSp(String key, String value) {
        SharedPreferences sp = getSp();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private static String readSp(String key) {
        SharedPreferences sp = getSp();
        // Returns null when the key has never been written, and readUUID passes that through so
        // its caller can create and store a new id.
        return sp.getString(key, null);
    }
}

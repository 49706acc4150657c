package org.cocos2dx.cpp;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Reads Firebase Remote Config values, falling back to the caller's default for a key that Remote
 * Config does not hold.
 */
public class FirebaseRC {
    private static boolean has(String key) {
        return FirebaseRemoteConfig.getInstance().getKeysByPrefix(key).contains(key);
    }

    public static String getString(String key, String defaultValue) {
        return has(key) ? FirebaseRemoteConfig.getInstance().getString(key) : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return has(key) ? FirebaseRemoteConfig.getInstance().getBoolean(key) : defaultValue;
    }
}

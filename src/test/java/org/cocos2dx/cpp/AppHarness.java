package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Starts the app as Android does, on a fresh store, Remote Config and native record. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    @Before
    public void clearStaticState() {
        NativeGame.heard.clear();
        PlayStore.reset();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>emptyMap());
    }

    /** Puts these values in Remote Config, then starts the app and lets its one-second ad delay pass. */
    protected AppActivity start(Map<String, Object> remoteConfig) {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(remoteConfig);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle(Duration.ofSeconds(1));
        return activity;
    }

    protected AppActivity start() {
        return start(Collections.<String, Object>emptyMap());
    }

    /** A call as NativeGame records it: its name, then its arguments. */
    protected static List<Object> call(Object... call) {
        return Arrays.asList(call);
    }

    protected static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}

/*
 * Robolectric tests of the Admob wrapper as AppActivity starts it. Most tests start the app
 * through AppHarness, often with Remote Config values that blank an ad unit id so that ad fails to
 * load. They then count Admob and Firebase Analytics log lines and compare the calls NativeGame
 * recorded. Together they cover loaded and unloaded interstitials and rewarded videos, failure
 * logging behind a remote flag, a request made offline and the banner.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdmobTest extends AppHarness {
    /**
     * Counts the log lines under the tag whose message starts with the prefix, so a message with
     * more detail after the prefix still counts.
     */
    private static long logged(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    /**
     * Pairs alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException at the
     * last key, and a key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> remote(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    @Test
    public void setUpLoadsBothAdsOneSecondAfterInitialisation() {
        // Builds the activity without AppHarness.start, so the one-second delay has not passed yet
        // and no ad has loaded.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(0, logged(Admob.TAG, "Interstitial onAdLoaded"));

        // Once a second has passed, both the interstitial and the rewarded ad report loaded.
        idle(Duration.ofSeconds(1));
        assertEquals(1, logged(Admob.TAG, "Interstitial onAdLoaded"));
        assertEquals(1, logged(Admob.TAG, "onRewardedAdLoaded"));
        assertTrue(Admob._instance.onRewardedViewAvailable());
    }

    @Test
    public void remoteConfigOverridesAResourceId() {
        // Blanking only the reward id leaves the interstitial loading while the rewarded ad fails.
        start(remote(Admob.KEY_ADMOB_REWARD_VIDEO_ID, ""));

        assertEquals(1, logged(Admob.TAG, "Interstitial onAdLoaded"));
        assertEquals(1, logged(Admob.TAG, "onRewardedAdFailedToLoad"));
        assertFalse(Admob._instance.onRewardedViewAvailable());
    }

    @Test
    public void interstitialShownForARewardTellsTheGameAndLoadsTheNext() {
        start();
        NativeGame.heard.clear();

        // Both displays report shown, so a fresh interstitial must be loaded after the first one
        // closes.
        Admob._instance.displayInterstitial(true, "win");
        Admob._instance.displayInterstitial(true, "again");

        assertEquals(Arrays.asList(call("interstitialHide", "win", true), call("interstitialHide", "again", true)), NativeGame.heard);
    }

    @Test
    public void interstitialWithNoneLoadedTellsTheGameItWasNotShown() {
        start(remote(Admob.KEY_ADMOB_INTERSTITIAL_ID, ""));
        NativeGame.heard.clear();

        // With no interstitial loaded, the game still hears interstitialHide, with false as its
        // last argument.
        Admob._instance.displayInterstitial(true, "win");

        assertEquals(Collections.singletonList(call("interstitialHide", "win", false)), NativeGame.heard);
    }

    @Test
    public void interstitialNotForARewardTellsTheGameNothing() {
        start();
        NativeGame.heard.clear();

        Admob._instance.displayInterstitial(false, "level");

        assertEquals(Collections.emptyList(), NativeGame.heard);
        // Two load lines: one from startup and one after this interstitial closed.
        assertEquals(2, logged(Admob.TAG, "Interstitial onAdLoaded"));
    }

    @Test
    public void rewardedVideoRewardsTheGameWithItsSourceAndLoadsTheNext() {
        start();
        NativeGame.heard.clear();

        // Each argument comes back in its own watchVideoCompleted call, which needs a new rewarded
        // ad after every reward.
        Admob._instance.displayRewaredVideoAd(7);
        Admob._instance.displayRewaredVideoAd(8);

        assertEquals(Arrays.asList(call("watchVideoCompleted", 7), call("watchVideoCompleted", 8)), NativeGame.heard);
    }

    @Test
    public void rewardedVideoWithNoneLoadedIsNotAvailable() {
        start(remote(Admob.KEY_ADMOB_REWARD_VIDEO_ID, ""));
        NativeGame.heard.clear();

        Admob._instance.displayRewaredVideoAd(7);

        // When no rewarded ad is loaded, no call reaches the game at all.
        assertFalse(Admob._instance.onRewardedViewAvailable());
        assertEquals(Collections.emptyList(), NativeGame.heard);
    }

    @Test
    public void loadFailureIsLoggedOnlyWhenTheRemoteFlagAllowsIt() {
        // Without KEY_ADMOB_ALLOW_LOG_EVENT, the failed interstitial load logs no analytics event.
        start(remote(Admob.KEY_ADMOB_INTERSTITIAL_ID, ""));
        assertEquals(0, logged(FirebaseAnalytics.TAG, FirebaseAnalyticsController.EVENT_ADMOB_LOAD_FAIL));

        // Clearing the log lets the events of the second start be counted on their own.
        ShadowLog.clear();
        start(remote(Admob.KEY_ADMOB_INTERSTITIAL_ID, "", Admob.KEY_ADMOB_ALLOW_LOG_EVENT, true));
        // One event: a retry budget of 0 means no retry.
        assertEquals(1, logged(FirebaseAnalytics.TAG, FirebaseAnalyticsController.EVENT_ADMOB_LOAD_FAIL + " cause= code=1 "));
    }

    @Test
    public void offlineNoInterstitialRequestIsSent() {
        AppActivity activity = start(remote(Admob.KEY_ADMOB_INTERSTITIAL_ID, "", Admob.KEY_ADMOB_ALLOW_LOG_EVENT, true));
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Connectivity.isConnected returns false.
        shadowOf(manager).setActiveNetworkInfo(null);

        Admob._instance.requestNewInterstitial();

        // The one event comes from the failed load at startup, so the offline request added none.
        assertEquals(1, logged(FirebaseAnalytics.TAG, FirebaseAnalyticsController.EVENT_ADMOB_LOAD_FAIL));
    }

    @Test
    public void bannerShowAndHideFollowTheCodesOwnFlag() {
        AppActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner container is read as the last child of the content view.
        View banner = content.getChildAt(content.getChildCount() - 1);

        // Both calls run without error, and the container keeps the visible and enabled state
        // checked below.
        Admob._instance.showBanner("menu", false);
        Admob._instance.hideBanner("ALL");

        // The banner is switched off in Admob, so hiding leaves the container as it was added.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isEnabled());
    }
}

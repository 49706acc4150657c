/*
 * Wraps Google Mobile Ads banner, interstitial and rewarded video for a cocos2d-x activity, and
 * reports ad outcomes to native game code through two native methods posted to the GL thread.
 * create must run first: it stores the activity, reads ad unit ids from resources with FirebaseRC
 * overrides, starts MobileAds initialization, and builds the interstitial and the banner
 * container. When initialization completes, a task delayed by one second loads the interstitial
 * and the rewarded video, and the banner if enabled. Every load path is gated by the shared
 * _initSuccess flag, and the activity lifecycle hooks forward pause, resume and destroy to the
 * banner view and IronSource.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.emagssob.tongits.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Admob {
    public static final String KEY_ADMOB_APP_ID = "admob_app_id";
    public static final String KEY_ADMOB_BANNER_ID = "admob_banner_id";
    public static final String KEY_ADMOB_INTERSTITIAL_ID = "admob_interstitial_id";
    public static final String KEY_ADMOB_REWARD_VIDEO_ID = "admob_reward_video_id";
    public static final String KEY_ADMOB_ALLOW_LOAD_BEFORE_INIT_COMPLETED = "admob_allow_load_before_init_completed";
    public static final String KEY_ADMOB_ALLOW_LOG_EVENT = "admob_allow_log_event";

    /**
     * Set by the constructor; the ad listeners call back through it, so retries and logging go to
     * the most recently constructed instance.
     */
    public static Admob _instance = null;
    /**
     * The fail counter is incremented before this comparison, so with 0 the first failure gives 1
     * > 0 and no automatic retry happens; only a later loadInterstitial, which resets the counter,
     * tries again.
     */
    public static final int NUMBER_MAX_FAIL_TO_LOAD_INTERSTITIAL = 0;

    public static final String TAG = "Admob";
    private Activity _activity = null;

    private FrameLayout _frameLayoutBanner = null;
    private FrameLayout.LayoutParams _frameLayoutBannerParams;
    private AdView _adview = null;
    private String showingBannerName = "";
    /**
     * Gates every banner operation; while false, create skips looking up the AdView, so _adview
     * stays null and load, show and hide do nothing.
     */
    private boolean _enableShowBanner = false;

    private InterstitialAd _interstitial = null;
    private int _countFailToLoadInterstitial = 0;
    /**
     * Decides whether closing the interstitial calls interstitialHide in native code; set true
     * only by the rewarded path of displayInterstitial.
     */
    private boolean _isCallBackInterstitial = false;
    private String _nameCallBackInterstitial = "";
    public static final boolean TEST_ADMOB = false;
    /**
     * Same pattern as the interstitial limit: with 0, one counted failure already exceeds it, so
     * no retry is made.
     */
    public static final int NUMBER_MAX_FAIL_TO_LOAD_REWARD_VIDEO = 0;
    private boolean _isLoadingRewardVideo = false;
    private int _countFailToLoadRewardVideo = 0;

    /**
     * Source passed in by displayRewaredVideoAd, handed back to native code when the reward is
     * earned, then reset to 0.
     */
    private int _requestSource = 0;
    /**
     * Set on a successful rewarded load, cleared when a new load starts or when display finds no
     * ad; onRewardedViewAvailable reports it.
     */
    private boolean _rewardVideoLoaded = false;
    private RewardedAd _rewardVideo = null;

    /**
     * Every loader returns early while this is false; remote config may preset it to true in
     * create so loads can start before initialization ends.
     */
    private boolean _initSuccess = false;
    private String _admobId = "";
    private String _bannerId = "";
    private String _interstitialId = "";
    private String _rewardedVideoId = "";

    private boolean _enableLog = false;

    public Admob() {
        _instance = this;
    }

    /**
     * Implemented in native code; the Java side always posts these calls through
     * Cocos2dxHelper.runOnGLThread.
     */
    public static native void watchVideoCompleted(int source);
    public static native void interstitialHide(String strAdsName,boolean isReward);

    public void onPause() {
        if (_adview != null) {
            _adview.pause();
        }
        IronSource.onPause(_activity);

    }

    public void onResume() {
        if (_adview != null) {
            _adview.resume();
        }
        IronSource.onResume(_activity);
    }

    public void onDestroy() {
        if (_adview != null) {
            _adview.destroy();
        }
    }

    /**
     * Sends load failures to Firebase only when remote config enabled logging; a null cause is
     * reported as an empty string.
     */
    private void logLoadAdFail(String adsType, LoadAdError error) {
        if (_enableLog) {
            int code = error.getCode();
            String message = error.getMessage();
            String domain = error.getDomain();
            AdError eCause = error.getCause();
            String cause = eCause != null ? eCause.toString() : "";
            FirebaseAnalyticsController.logAdmobLoadFail(adsType, code, message, cause, domain);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Banner
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    public void create(Activity activity) {
        Log.d(TAG, "Init Admob");
        this._activity = activity;
        Resources resources = activity.getResources();
        // Each resource string is only the default: FirebaseRC.getString receives it as the
        // fallback, so a remote config value replaces it.
        _admobId = resources.getString(R.string.admob_id);
        _admobId = FirebaseRC.getString(KEY_ADMOB_APP_ID, _admobId);
        _initSuccess = FirebaseRC.getBoolean(KEY_ADMOB_ALLOW_LOAD_BEFORE_INIT_COMPLETED, false);
        _enableLog = FirebaseRC.getBoolean(KEY_ADMOB_ALLOW_LOG_EVENT, false);

        this._bannerId = resources.getString(R.string.admob_banner);
        this._interstitialId = resources.getString(R.string.admob_interstitial);
        this._rewardedVideoId = resources.getString(R.string.admob_reward_video);

        this._bannerId = FirebaseRC.getString(KEY_ADMOB_BANNER_ID, this._bannerId);
        this._interstitialId = FirebaseRC.getString(KEY_ADMOB_INTERSTITIAL_ID, this._interstitialId);
        this._rewardedVideoId = FirebaseRC.getString(KEY_ADMOB_REWARD_VIDEO_ID, this._rewardedVideoId);

        // Initialization runs asynchronously; until its callback sets _initSuccess, loaders do
        // nothing unless remote config preset the flag.
        MobileAds.initialize(_activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "onInitializationComplete");
                _initSuccess = true;
                // The Handler binds to the thread running this callback and waits 1000 ms before
                // the first loads.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitial();
                        createAndLoadNewVideoAds();
                        if (_enableShowBanner) {
                            loadBanner();
                        }
                    }
                }, 1000);
            }
        });

        ////  Interstital
        this._interstitial = new InterstitialAd(this._activity);
        // The interstitial is built before initialization completes, so the unit id is set before
        // any load request.
        this._interstitial.setAdUnitId(this._interstitialId);
        this._interstitial.setAdListener(new AdListener() {
            public void onAdClicked() {
                Log.d(TAG, "Interstitial onAdClicked");
            }

            public void onAdClosed() {
                super.onAdClosed();
                Log.d(TAG, "Interstital onAdClosed: " + _nameCallBackInterstitial);
                // Reloads right after closing so a later show can find a ready ad;
                // loadInterstitial skips it if already loading or loaded.
                loadInterstitial();
                if (_isCallBackInterstitial) {
                    // Native code is told about the close only for interstitials shown through the
                    // rewarded path, with true as the second argument.
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        public void run() {
                            Admob.interstitialHide(_nameCallBackInterstitial, true);
                        }
                    });
                }
            }

            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                Log.d(TAG, "Interstitial onAdFailedToLoad: " + error.getMessage());
                _instance.logLoadAdFail("interstitial", error);
                // Example: first failure moves the counter from 0 to 1, and 1 <= 0 is false, so
                // requestNewInterstitial is not called.
                _instance._countFailToLoadInterstitial++;
                if (_instance._countFailToLoadInterstitial <= NUMBER_MAX_FAIL_TO_LOAD_INTERSTITIAL) {
                    _instance.requestNewInterstitial();
                }
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "Interstitial onAdLoaded");
            }

            public void onAdOpened() {
                Log.d(TAG, "Interstitial onAdOpened");
            }
        });

        ////  Banner
        _frameLayoutBanner = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.fragmentbanner, null);
        // These params are kept in a field; showBanner later rewrites their gravity to move the
        // banner between top and bottom.
        _frameLayoutBannerParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        activity.getWindow().addContentView(_frameLayoutBanner, _frameLayoutBannerParams);
        if (_enableShowBanner) {
            _adview = _frameLayoutBanner.findViewById(R.id.adView);
            _adview.setAdUnitId(_bannerId);
        }
    }

    public void loadBanner() {
        // Loading needs initialization, the banner enabled, and an AdView found in create.
        if (_initSuccess && _enableShowBanner && _adview != null) {
            AdRequest request = new AdRequest.Builder().build();
            _adview.loadAd(request);
        }
    }

    public void showBanner(String name,boolean isTop) {
        if (_enableShowBanner && _adview != null) {
            // WE ONLY DISPLAY ONE BANNER AT A TIME
            if (name.equals("ALL") || _adview.getVisibility() != View.VISIBLE) {
                showingBannerName = name;

                if (isTop) {
                    _frameLayoutBannerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                } else {
                    _frameLayoutBannerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                }

                if (_frameLayoutBanner != null) {
                    if (!_frameLayoutBanner.isEnabled()) {
                        _frameLayoutBanner.setEnabled(true);
                    }
                    if (_frameLayoutBanner.getVisibility() != View.VISIBLE) {
                        _frameLayoutBanner.setVisibility(View.VISIBLE);
                    }
                }
                _adview.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideBanner(String name) {
        if (_enableShowBanner && _adview != null) {
            // WE ONLY HIDE BANNER IF IT WAS THE BANNER THAT WE
            // WANT CLOSED
            if (name.equals("ALL") || showingBannerName.equals(name)) {
                if (_adview.getVisibility() == View.VISIBLE) {
                    showingBannerName = "";
                    // The AdView becomes GONE, while the container is disabled and made INVISIBLE,
                    // so it keeps its layout space; showBanner reverses both.
                    _adview.setVisibility(View.GONE);
                    if(_frameLayoutBanner.isEnabled()) {
                        _frameLayoutBanner.setEnabled(false);
                    }
                    if(_frameLayoutBanner.getVisibility() == View.VISIBLE) {
                        _frameLayoutBanner.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Interstitial
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void requestNewInterstitial() {
        // When offline no request is made, so no failure callback fires and the fail counter is
        // not advanced.
        if (Connectivity.isConnected(this._activity)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            this._interstitial.loadAd(adRequest);
        }
    }

    /**
     * A loaded ad is shown; otherwise a load is started, and on the rewarded path native code
     * receives interstitialHide(name, false) at once, unlike the true sent after a shown ad
     * closes.
     */
    public void displayInterstitial(boolean isReward, final String nameAD) {
        if (isReward) {
            if (_interstitial != null && _interstitial.isLoaded()) {
                _isCallBackInterstitial = true;
                _nameCallBackInterstitial = nameAD;
                _interstitial.show();
            } else {
                loadInterstitial();
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Admob.interstitialHide(nameAD,false);
                    }
                });
            }
        } else {
            if (_interstitial != null && _interstitial.isLoaded()) {
                // Clearing the flag means onAdClosed will only reload and not call native code for
                // this ad.
                this._isCallBackInterstitial = false;
                this._nameCallBackInterstitial = nameAD;
                this._interstitial.show();
            } else {
                loadInterstitial();
            }
        }
    }

    public void loadInterstitial() {
        if (!_initSuccess) {
            return;
        }
        if (_interstitial != null && !_interstitial.isLoading() && !_interstitial.isLoaded()) {
            // Each fresh load starts with a zero fail count, giving it the full retry allowance
            // from NUMBER_MAX_FAIL_TO_LOAD_INTERSTITIAL.
            _countFailToLoadInterstitial = 0;
            requestNewInterstitial();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Reward Video
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void createAndLoadNewVideoAds() {
        if (!_initSuccess) {
            return;
        }
        // Marked before the request so loadRewardedVideoAd won't start a second load while this
        // one is pending; both callbacks clear it.
        _isLoadingRewardVideo = true;
        // A new RewardedAd is built on every load, replacing the previous object held in
        // _rewardVideo.
        _rewardVideo = new RewardedAd(this._activity, this._rewardedVideoId);
        final RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                Log.d(TAG, "onRewardedAdLoaded");
                _isLoadingRewardVideo = false;
                _rewardVideoLoaded = true;
                _countFailToLoadRewardVideo = 0;
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError error) {
                Log.d(TAG, "onRewardedAdFailedToLoad: " + error.toString());

                _instance.logLoadAdFail("reward_ad", error);

                _isLoadingRewardVideo = false;
                // Failures only count toward the retry limit when the device is online; an offline
                // failure neither counts nor retries.
                if (Connectivity.isConnected(_activity)) {
                    _countFailToLoadRewardVideo++;
                    if (_countFailToLoadRewardVideo <= NUMBER_MAX_FAIL_TO_LOAD_REWARD_VIDEO) {
                        _instance.createAndLoadNewVideoAds();
                    }
                }
            }
        };
        AdRequest request = new AdRequest.Builder().build();
        _rewardVideo.loadAd(request, adLoadCallback);
    }

    public void loadRewardedVideoAd() {
        // Needs an existing ad object, so before the first createAndLoadNewVideoAds after
        // initialization this does nothing; it also skips when an ad is ready or a load is
        // pending.
        if (_rewardVideo != null && !_rewardVideo.isLoaded() && !_isLoadingRewardVideo) {
            _rewardVideoLoaded = false;
            _countFailToLoadRewardVideo = 0;
            _instance.createAndLoadNewVideoAds();
        }
    }

    public boolean onRewardedViewAvailable() {
        return _rewardVideoLoaded;
    }

    /**
     * Only a loaded ad is shown; closing it or failing to show it starts a new load through
     * loadRewardedVideoAd.
     */
    public void displayRewaredVideoAd(int source) {
        if (_rewardVideo != null && _rewardVideo.isLoaded()) {
            _requestSource = source;
            RewardedAdCallback adCallback = new RewardedAdCallback() {

                public void onRewardedAdOpened() {
                    // Ad opened.
                    Log.d(TAG, "onRewardedAdOpened");

                }

                public void onRewardedAdClosed() {
                    // Ad closed.
                    Log.d(TAG, "onRewardedAdClosed");
                    loadRewardedVideoAd();
                }

                public void onUserEarnedReward(@NonNull RewardItem item) {
                    // User earned reward.
                    Log.d(TAG, "onUserEarnedReward");
                    // The reward is reported on the GL thread, where the stored source is passed
                    // to native code before being reset to 0.
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            watchVideoCompleted(_requestSource);
                            _requestSource = 0;
                        }
                    });
                }

                public void onRewardedAdFailedToShow(AdError adError) {
                    // Ad failed to display
                    Log.d(TAG, "onRewardedAdFailedToShow: " + adError.toString());
                    loadRewardedVideoAd();
                }
            };
            _rewardVideo.show(_activity, adCallback);
        } else {
            // No ready ad: the flag is cleared so onRewardedViewAvailable reports false, and no
            // load is started here.
            _rewardVideoLoaded = false;
        }
    }
}

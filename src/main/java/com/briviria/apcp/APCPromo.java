/*
 * A static entry point for an Android promotion SDK. A game calls initialize with an activity and
 * a game ID, then calls connect once consent is given, and then caches and shows "more games" and
 * interstitial content through manager singletons. initialize checks its arguments, reads the Play
 * install referrer into a private file, stores the game ID, activity, context and listener in
 * ClientProperties, runs the environment check, and attaches a lifecycle fragment on the UI
 * thread. The fragment's listener ends and restarts sessions, and on destroy it saves session data
 * and starts SessionEndService.
 */
package com.briviria.apcp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.briviria.apcp.Analytics.AnalyticsManager;
import com.briviria.apcp.Analytics.SessionEndService;
import com.briviria.apcp.Interstitial.InterstitialManager;
import com.briviria.apcp.MoreGames.MoreGamesManager;
import com.briviria.apcp.PushNotification.PushNotManager;
import com.briviria.apcp.configuration.EnvironmentCheck;
import com.briviria.apcp.configuration.InitializeThread;
import com.briviria.apcp.device.Device;
import com.briviria.apcp.lifecycle.APCPLifeCycleFragment;
import com.briviria.apcp.lifecycle.IActivityLifeCycleListener;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Every member is static, so one configuration exists per process, shared by all callers.
 */
public final class APCPromo {
    /**
     * Delegates with testMode false, so the SDK starts in production mode at the info log level.
     */
    public static void initialize(Activity activity, String gameId, IAPCPromoListener listener) {
        initialize(activity, gameId, listener, false);
    }

    /**
     * The checks run in this order: repeat call, empty game ID, then null activity. Each failure
     * is reported through the listener argument itself, because setListener has not run yet. A
     * second call with a bad game ID therefore still gets "INITIALIZED_ALREADY_CALLED".
     */
    public static void initialize(Activity activity, String gameId, IAPCPromoListener listener, boolean testMode) {
        DeviceLog.entered();
        if (_configurationInitialized) {
            if (listener != null)
                listener.onInitFailed("INITIALIZED_ALREADY_CALLED");
            return;
        }
        if (gameId == null || gameId.length() == 0) {
            DeviceLog.error("Error while initializing APCPromo: empty game ID, halting APCP init");
            if (listener != null)
                listener.onInitFailed("Invalid Game Id");
            return;
        }
        if (activity == null) {
            DeviceLog.error("Error while initializing APCPromo: null activity, halting APCP init");
            if (listener != null)
                listener.onInitFailed("Invalid Activity");
            return;
        }
        if (testMode)
            DeviceLog.info("Initializing APCPromo " + SdkProperties.getVersionName() + " (" + SdkProperties.getVersionCode() + ") with game id " + gameId + " in test mode");
        else
            DeviceLog.info("Initializing APCPromo " + SdkProperties.getVersionName() + " (" + SdkProperties.getVersionCode() + ") with game id " + gameId + " in production mode");

        // The referrer query is asynchronous, and initialize goes on without waiting for it. The
        // file apcpInstallData may be written after initialize returns, or not at all if the
        // response is anything but OK.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established: store the install referrer in a private file
                        try{
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerString = response.getInstallReferrer();
                            // A null or empty referrer leaves any existing file as it is.
                            // MODE_PRIVATE replaces the earlier content instead of appending to
                            // it. getBytes uses the platform default charset.
                            if(referrerString != null && referrerString.length() > 0){
                                FileOutputStream fos = activity.getApplicationContext().openFileOutput("apcpInstallData", Context.MODE_PRIVATE);

                                fos.write(referrerString.getBytes());
                                fos.flush();
                                fos.close();
                            }
                        }catch (RemoteException rex){
                            Log.e("APCPromo","Exception in tracking InstallReferrerclient getInstallReferrer."+rex);
                        }catch (FileNotFoundException fe){
                            Log.e("APCPromo","Exception in Creating apcpInstallData File."+fe);
                        }catch (IOException ie){
                            Log.e("APCPromo","Exception in saving apcpInstallData File."+ie);
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        // Invalid arguments provided
                        break;
                    default:
                        // For InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED value
                        break;
                }
                // The connection serves this one answer only.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

        // The debug mode and listener are set before the environment check. A failed check can
        // then report through sendToInitListener, which returns silently when no listener is
        // stored.
        setDebugMode(testMode);
        setListener(listener);
        ClientProperties.setGameId(gameId);
        ClientProperties.setActivity(activity);
        ClientProperties.setApplicationContext(activity.getApplicationContext());

        // When the check fails, the stored properties stay set but the initialized flag stays
        // false, so initialize may be called again.
        if (EnvironmentCheck.isEnvironmentOk()) {
            DeviceLog.info("APCPromo environment check OK");
        } else {
            DeviceLog.error("Error during APCPromo environment check, halting APCPromo init");
            sendToInitListener(false, "Environment Check Fail");
            return;
        }
        // The flag is set once the checks have passed, so a call that failed them can be made
        // again. It is cleared only in the lifecycle onDestroy handler.
        _configurationInitialized = true;
        try {
            // Fragment injection is posted to the UI thread, or runs at once if already on it.
            // Failures inside the runnable are logged, not thrown, so initialize still returns
            // normally.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        APCPLifeCycleFragment.injectIfNeededIn(activity);
                        // _lifeCycleListener is a single static instance, so every activity passed
                        // to initialize drives the same session logic.
                        APCPLifeCycleFragment.get(activity).setListener(_lifeCycleListener);
                    } catch (Exception ex) {
                        DeviceLog.exception("Insert APCPLifeCycleFragment Issue", ex);
                    }
                }
            });
        } catch (Exception ex) {
            DeviceLog.exception("Initialization Run On UI Thread Error", ex);
        }

    }

    /**
     * Consent must first be set with setConsent. When SdkProperties is not yet initialized,
     * InitializeThread does the work. Once it is, a further connect only yields
     * onInitFailed("already logged in.") and does not initialize again.
     */
    public static void connect(){
        if(ClientProperties.isConsentGiven() == false) {
            sendToInitListener(false, "Consent is not given yet!");
            return;
        }
        if(SdkProperties.isInitialized() == false){
            InitializeThread.initialize();
        }else{
            sendToInitListener(false, "already logged in.");
        }

    }

    public static void setScreenOrientation(boolean isPortrait, boolean isLandscape) {
        ClientProperties.setPossibleOrientation(isPortrait, isLandscape);
    }

    /**
     * The value is passed on unchecked; the ViewAnimationFrom constants below span 0 to 3.
     */
    public static void setMoreGameAnimationType(int animType) {
        MoreGamesManager.getInstance().setAnimationType(animType);
    }

    public static void setInterstitialAnimationType(int animType) {
        InterstitialManager.getInstance().setAnimationType(animType);
    }

    /**
     * This reads the SdkProperties flag, which is separate from _configurationInitialized. Nothing
     * in initialize sets it, and onDestroy clears it.
     */
    public static boolean isInitialized() {
        return SdkProperties.isInitialized();
    }

    public static void setListener(IAPCPromoListener listener) {
        ClientProperties.setListener(listener);
    }

    public static IAPCPromoListener getListener() {
        return ClientProperties.getListener();
    }

    /**
     * GINGERBREAD is API level 9, so this is true on that version and every later one.
     */
    public static boolean isSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    public static String getVersion() {
        return SdkProperties.getVersionName();
    }

    public static String getDeepLinkData() {
        return ClientProperties.getDeepLinkData();
    }

    /**
     * The data is cleared by storing an empty string, not null.
     */
    public static void removeDeepLinkData() {
        ClientProperties.setDeepLinkData("");
    }

    /**
     * Debug mode uses log level 8 and production uses log level 4. Every initialize call sets this
     * from the testMode argument.
     */
    public static void setDebugMode(boolean isDebug) {
        _debugMode = isDebug;
        Log.d("APCPromo", "debug Mode: " + _debugMode);
        if (_debugMode) {
            DeviceLog.setLogLevel(DeviceLog.LOGLEVEL_DEBUG);
        } else {
            DeviceLog.setLogLevel(DeviceLog.LOGLEVEL_INFO);
        }
    }

    public static boolean getDebugMode() {
        return _debugMode;
    }

    /**
     * The test-server flag set here is the value onDestroy saves under the preference key
     * apcpTEstServer.
     */
    public static void setStagingServer() {
        SdkProperties.setTestServer(true);
    }

    public static void setAutoCacheMoreGameOnStartOnly(boolean enable) {
        ClientProperties.setMoreGameCachedOnStartOnly(enable);
    }

    public static void setAutoCacheMoreGame(boolean enable) {
        ClientProperties.setAutoCacheMoreGame(enable);
    }

    public static boolean isMoreGameReady() {
        return MoreGamesManager.getInstance().isMoreGameCached();
    }

    /**
     * This does nothing before initialization. It also skips the request when content is already
     * cached, so repeated calls do not fetch again.
     */
    public static void cacheMoreGames() {
        if (isInitialized() == false) return;
        if (MoreGamesManager.getInstance().isMoreGameCached() == false) {
            MoreGamesManager.getInstance().cacheMoreGames();
        }
    }

    /**
     * When nothing is cached yet, this starts caching and returns false, so the caller can retry
     * later. true only means that showMoreGames was called on the manager.
     */
    public static boolean showMoreGames() {
        if (isInitialized() == false) return false;
        if (MoreGamesManager.getInstance().isMoreGameCached()) {
            MoreGamesManager.getInstance().showMoreGames();
        } else {
            MoreGamesManager.getInstance().cacheMoreGames();
            return false;
        }
        return true;
    }

    public static void setAutoCacheInterstitial(boolean enable) {
        ClientProperties.setAutoCacheInterstitial(enable);
    }

    public static void setInterstitialLocationList(String[] locationList) {
        InterstitialManager.getInstance().setLocationList(locationList);
    }

    /**
     * Unlike the cache and show methods, this query does not check isInitialized first.
     */
    public static boolean isInterstitialReady(String locationId) {
        return InterstitialManager.getInstance().isInterstitialCached(locationId);
    }

    public static void cacheInterstitial(String locationId) {
        if (isInitialized() == false) return;
        InterstitialManager.getInstance().cacheInterstitial(locationId);
    }

    public static void cacheAllInterstitials() {
        if (isInitialized() == false) return;
        InterstitialManager.getInstance().cacheAllInterstitials();
    }

    public static boolean showInterstitial(String locationId) {
        if (isInitialized() == false) return false;
        return InterstitialManager.getInstance().showInterstitial(locationId);
    }

    public static void setCustomId(String customId) {
        ClientProperties.setCustomId(customId);
    }

    public static void setCustomLang(String customLang) {
        ClientProperties.setCustomLang(customLang);
    }

    public static void setConsent(boolean isConsent) {
        ClientProperties.setConsent(isConsent);
    }

    /**
     * Null or empty tokens never reach PushNotManager.
     */
    public static void updatePushToken(String pushToken) {
        if (pushToken == null || pushToken.isEmpty()) {
            return;
        }
        PushNotManager.getInstance().updatePushToken(pushToken);
    }

    public static boolean isConsentGiven() {
        return ClientProperties.isConsentGiven();
    }

    public static void showConsentDialog(String consentHtmlContent) {
        SdkProperties.showConsentDialog(consentHtmlContent);
    }

    /**
     * The listener is checked at call time, and the callback is run through Utilities on the UI
     * thread. For example, connect without consent leads to onInitFailed("Consent is not given
     * yet!"). On success in debug mode, the advertising ID is logged first.
     */
    public static void sendToInitListener(final boolean isSuccess, final String resultMessage) {

        if (APCPromo.getListener() == null) return;
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isSuccess){
                    if (_debugMode)
                        DeviceLog.info("Device ID: [" + Device.getAdvertisingTrackingId() + "], request for adding if you want to make this device Test Device.");
					APCPromo.getListener().onInitDone();
                }else{
                    APCPromo.getListener().onInitFailed(resultMessage);
                }

            }
        });
    }

    /**
     * Only setDebugMode writes this, and getDebugMode and sendToInitListener read it.
     */
    private static boolean _debugMode = false;
    public static final int ViewAnimationFromBottom = 0;
    public static final int ViewAnimationFromTop = 1;
    public static final int ViewAnimationFromLeft = 2;
    public static final int ViewAnimationFromRight = 3;
    /**
     * Guards initialize against repeat calls; only onDestroy below resets it.
     */
    private static boolean _configurationInitialized = false;

    /**
     * Receives activity lifecycle events from APCPLifeCycleFragment. Resume and pause are ignored;
     * stop, start and destroy drive the session and the SDK state.
     */
    private static IActivityLifeCycleListener _lifeCycleListener = new IActivityLifeCycleListener() {
        public void onResume() {
        }

        public void onPause() {
        }

        public void onStart() {
            // The session restarts only when the SDK is initialized and at least the timeout has
            // passed since the value stored in onStop. For example, with a stored timer of 1000
            // and a timeout of 30000, a start at 31000 or later calls InitializeThread again,
            // while a start at 20000 does nothing.
            if (APCPromo.isInitialized() && System.currentTimeMillis() - ClientProperties.getSessionEndTimer() >= ClientProperties.getTimeoutMillis()) {
                DeviceLog.info("Restart Session");
                InitializeThread.initialize();
            }
        }

        @SuppressWarnings("deprecation")
        public void onStop() {
            // The end time is recorded before the session end event is sent, so the next onStart
            // measures the gap from this stop.
            if(APCPromo.isInitialized()){
                DeviceLog.info("Session End");
                ClientProperties.setSessionEndTimer();
                AnalyticsManager.sendSessionEndEvent();
            }
        }

        public void onDestroy() {
            // The test-server flag and session token go into a preferences file named after the
            // package plus APCP_Pref. commit() writes synchronously, so the values are stored
            // before startService is called.
            final Intent serviceIntent = new Intent(ClientProperties.getActivity(),
                    SessionEndService.class);
            SharedPreferences.Editor editor = ClientProperties.getApplicationContext().getSharedPreferences(
                    ClientProperties.getActivity().getPackageName() + "APCP_Pref", Context.MODE_PRIVATE).edit();
            editor.putBoolean("apcpTEstServer", SdkProperties.isTestServer());
            editor.putString("apcpSessionT", ClientProperties.getSessionToken());
            editor.commit();
            // On Android O and later the service is both started and bound with BIND_AUTO_CREATE.
            // The connection callbacks are empty, so the binding returns nothing to this class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ClientProperties.getActivity().startService(serviceIntent);
                ClientProperties.getActivity().bindService(serviceIntent, new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }

                }, Context.BIND_AUTO_CREATE);
            } else
                ClientProperties.getActivity().startService(serviceIntent);


            // Clearing both flags lets a later initialize and connect run again from scratch, and
            // it stops onStop and onStart from acting until then.
            _configurationInitialized = false;
            SdkProperties.setInitialized(false);

        }
    };
}

/*
 * Runs SDK initialization as a state machine on one background thread: each state's execute does
 * its work and returns the next state, and null ends the run. The normal path is reset, ad-blocker
 * check, the init request, then a completion step that starts caching and a push-token check. A
 * failed init request goes through a retry state that sleeps and returns the same request state,
 * so its counter and delay persist. Exhausted retries lead to an error state that tells the init
 * listener, or, after an exception, to a state that waits for a network connection before trying
 * again. initialize starts the thread only when none is recorded, and run clears that record when
 * the chain ends.
 */
package com.briviria.apcp.configuration;

import android.os.ConditionVariable;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.ImageManager.ImageManager;
import com.briviria.apcp.Interstitial.InterstitialManager;
import com.briviria.apcp.MoreGames.MoreGamesManager;
import com.briviria.apcp.PushNotification.PushNotManager;
import com.briviria.apcp.connectivity.ConnectivityMonitor;
import com.briviria.apcp.connectivity.IConnectivityListener;
import com.briviria.apcp.device.AdvertisingId;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.requestcontent.InitRequestContent;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class InitializeThread extends Thread {
    private abstract static class InitializeState {
        public abstract InitializeState execute();
    }

    public static class InitializeStateReset extends InitializeState {
        public InitializeStateReset() {
            super();
        }

        @Override
        public InitializeState execute() {
            DeviceLog.debug("APCPromo init: starting init");
            // Clears the initialized flag and stops connectivity listeners first, so a repeated
            // init does not keep either from an earlier run.
            SdkProperties.setInitialized(false);
            ConnectivityMonitor.stopAll();
            AdvertisingId.init(ClientProperties.getApplicationContext());
            ImageManager.init();
            return new InitializeStateAdBlockerCheck();
        }
    }

    public static class InitializeStateAdBlockerCheck extends InitializeState {
        private InetAddress _address;

        public InitializeStateAdBlockerCheck() {
            super();
        }

        @Override
        public InitializeState execute() {
            DeviceLog.debug("APCPromo init: checking for ad blockers");
            final String host;
            try {
                host = new URL(SdkProperties.getDefaultUrl()).getHost();
            } catch (MalformedURLException e) {
                // Skip the check and continue with initialization
                return new InitializeStateInitialization();
            }

            // The lookup runs on its own thread so a slow DNS answer cannot hold init past the 2
            // second wait below; success and failure both open the condition variable.
            final ConditionVariable cv = new ConditionVariable();
            new Thread() {
                @Override
                public void run() {
                    try {
                        _address = InetAddress.getByName(host);
                        cv.open();
                    } catch (Exception e) {
                        DeviceLog.exception("Couldn't get address. Host: ", e);
                        cv.open();
                    }
                }
            }.start();

            // Wait up to 2 seconds for the address resolution
            if (cv.block(2000) && _address != null && _address.isLoopbackAddress()) {
                // The default host resolves to loopback, likely because of an ad blocker
                DeviceLog.error("APCPromo init: halting init because APCPromo default resolves to loopback address (due to ad blocker?)");
                // Init stops here with no retry: the listener gets the failure and the null return
                // ends the thread.
                APCPromo.sendToInitListener(false, "AD_BLOCKER_DETECTED");
                return null;
            } else {
                // A lookup that fails, takes longer than 2 seconds or gives a non-loopback address
                // all lead here.
                return new InitializeStateInitialization();
            }
        }
    }

    public static class InitializeStateInitialization extends InitializeState {
        private int _retries = 0;
        /**
         * The delay doubles before each use, so the six retries wait 10, 20, 40, 80, 160 and 320
         * seconds.
         */
        private int _maxRetries = 6;
        private int _retryDelay = 5;

        public InitializeStateInitialization() {
            super();
        }

        @Override
        public InitializeState execute() {
            DeviceLog.debug("APCPromo init: " + SdkProperties.getInitUrl());
            try {
                // Without an advertising id no request is sent; this counts as a failed attempt
                // and uses up a retry.
                if (AdvertisingId.isAdvertisingIdDone()) {
                    InitRequestContent initRequestContent = new InitRequestContent(SdkProperties.getInitUrl());
                    initRequestContent.makeRequest();

                    if (initRequestContent.getErrorMessage() != null) {
                        DeviceLog.debug("Error In Initialization: " + initRequestContent.getErrorMessage());

                        if (_retries < _maxRetries) {
                            _retries++;
                            return new InitializeStateRetry(this, _retryDelay *= 2);
                        }
                    } else {
                        DeviceLog.debug("Initialization Success: " + initRequestContent.getSessionToken());
                        // The session token is stored before the initialized flag is set and the
                        // listener is told of success.
                        ClientProperties.setSessionToken(initRequestContent.getSessionToken());
                        SdkProperties.setInitialized(true);
                        APCPromo.sendToInitListener(true, null);
                        return new InitializeStateComplete();
                    }
                } else {
                    DeviceLog.debug("Error In Initialization: IdentifierId Not yet fetched! ");
                    if (_retries < _maxRetries) {
                        _retries++;
                        return new InitializeStateRetry(this, _retryDelay *= 2);
                    }
                }
            } catch (Exception e) {
                DeviceLog.debug("Error In Initialization: " + e.getMessage());
                if (_retries < _maxRetries) {
                    _retries++;
                    return new InitializeStateRetry(this, _retryDelay *= 2);
                }
                // The retry count is shared with the other failure paths, so this is reached only
                // once all six retries are used. The same instance is handed on with its counter
                // still at the maximum, so an exception after reconnecting goes straight back to
                // waiting for the network.
                return new InitializeStateNetworkError(e, this);
            }

            // Once retries run out after an error message or a missing advertising id, init stops
            // and the listener is told of the failure.
            return new InitializeStateError("init error", new Exception("Initialization failed after " + _maxRetries + " retries"));
        }
    }

    public static class InitializeStateNetworkError extends InitializeStateError implements IConnectivityListener {
        /**
         * Static, so the event count and last-event time are shared by every network-error state
         * and persist after one finishes.
         */
        private static int _receivedConnectedEvents = 0;
        private static long _lastConnectedEventTimeMs = 0;
        private InitializeState _erroredState;
        private ConditionVariable _conditionVariable;

        public InitializeStateNetworkError(Exception e, InitializeState erroredState) {
            super("network error", e);
            _erroredState = erroredState;
        }

        @Override
        public InitializeState execute() {
            DeviceLog.error("APCPromo init: network error, waiting for connection events");
            // Created before the listener is registered, so onConnected finds it in place.
            _conditionVariable = new ConditionVariable();
            ConnectivityMonitor.addListener(this);
            // Waits up to 600000 ms, ten minutes; an accepted connected event resumes the failed
            // request state, while a timeout reports the error to the init listener.
            if (_conditionVariable.block(600000)) {
                ConnectivityMonitor.removeListener(this);
                return _erroredState;
            } else {
                ConnectivityMonitor.removeListener(this);
                return new InitializeStateError("network error", new Exception("No connected events within the timeout!"));
            }
        }

        @Override
        public void onConnected() {
            _receivedConnectedEvents++;

            DeviceLog.debug("APCPromo init got connected event");

            // Received a connected event; resume only if it passes the throttling check
            if (shouldHandleConnectedEvent())
                _conditionVariable.open();

            // From the 501st event on, the listener removes itself and shouldHandleConnectedEvent
            // fails, also for later network-error states since the count is static, so the wait
            // can then only end by timeout.
            if (_receivedConnectedEvents > 500)
                ConnectivityMonitor.removeListener(this);

            // Updated for every event, handled or not: after a handled event, events 5 and 12
            // seconds later are both ignored, since each comes less than 10 seconds after the one
            // before it.
            _lastConnectedEventTimeMs = System.currentTimeMillis();
        }

        @Override
        public void onDisconnected() {
            DeviceLog.debug("APCPromo init got disconnected event");
        }

        // Time between two "connected" events must be at least 10 seconds
        // and not more than 500 events
        private boolean shouldHandleConnectedEvent() {
            // The first event passes the time test because the last-event time starts at 0.
            return System.currentTimeMillis() - _lastConnectedEventTimeMs >= 10000 && _receivedConnectedEvents <= 500;
        }
    }

    public static class InitializeStateRetry extends InitializeState {
        InitializeState _state;
        int _delay;

        public InitializeStateRetry(InitializeState state, int delay) {
            super();
            _state = state;
            _delay = delay;
        }

        @Override
        public InitializeState execute() {
            DeviceLog.debug("APCPromo init: retrying in " + _delay + " seconds");
            try {
                Thread.sleep(_delay * 1000L);
            } catch (InterruptedException e) {
                // An interrupt ends the sleep early and the wrapped state is still run again.
                DeviceLog.exception("InitializeStateRetry", e);
            }
            return _state;
        }
    }

    public static class InitializeStateComplete extends InitializeState {
        public InitializeStateComplete() {
        }

        @Override
        public InitializeState execute() {
            DeviceLog.debug("InitializeStateComplete");

            // Post-init work runs on this thread: optional more-games caching, then interstitial
            // locations, which are set before the optional interstitial caching, then the
            // push-token check.
            if (ClientProperties.isAutoCacheMoreGame()) {
                MoreGamesManager.getInstance().cacheMoreGames();
            }

            InterstitialManager.getInstance().determineLocations();

            if (ClientProperties.isAutoCacheInterstitial()) {
                InterstitialManager.getInstance().cacheAllInterstitials();
            }

            PushNotManager.getInstance().checkPushTokenUpdate();
            return null;
        }
    }

    public static class InitializeStateError extends InitializeState {
        String _state;
        Exception _exception;

        public InitializeStateError(String state, Exception exception) {
            super();
            _state = state;
            _exception = exception;
        }

        @Override
        public InitializeState execute() {
            DeviceLog.exception("InitializeStateError", _exception);
            // Failures from exhausted retries and from the network-wait timeout reach the listener
            // here with the exception's message; the ad-blocker stop reports on its own.
            APCPromo.sendToInitListener(false, _exception.getMessage());
            return null;
        }
    }

    private static InitializeThread _thread = null;
    private InitializeState _state;
    private boolean _stopThread = false;

    private InitializeThread(InitializeState state) {
        _state = state;
    }

    public static synchronized void initialize() {
        // A call while a run is active does nothing; run clears _thread when the chain ends, so a
        // later call starts over from the reset state.
        if (_thread == null) {
            _thread = new InitializeThread(new InitializeStateReset());
            _thread.setName("APCPInitializeThread");
            _thread.start();
        }
    }

    @Override
    public void run() {
        while (_state != null && !_stopThread) {
            _state = _state.execute();
        }
        _thread = null;
    }
}

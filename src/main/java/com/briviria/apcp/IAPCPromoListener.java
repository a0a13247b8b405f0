package com.briviria.apcp;

/**
 * Callbacks a game receives from APCPromo. Every callback arrives on the UI thread.
 */
public interface IAPCPromoListener {
    void onInitDone();

    void onInitFailed(String error);

    void onConsentDialogResult(boolean isAccepted);

    void onMoreGamesCachedReady();

    void onMoreGamesCachedError(String error);

    void onMoreGamesClosed();

    void onInterstitialCachedReady(String location);

    void onInterstitialCachedError(String location, String error);

    void onInterstitialClosed(String location);
}

package com.briviria.apcp.lifecycle;

/**
 * Receives the lifecycle of the game's activity through APCPLifeCycleFragment.
 */
public interface IActivityLifeCycleListener {
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}

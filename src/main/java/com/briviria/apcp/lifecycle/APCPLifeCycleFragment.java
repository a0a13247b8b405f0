/*
 * Adds at most one instance per activity under a fixed tag, which get uses to find it again,
 * returning null if it was never added. Each of the start, resume, pause, stop and destroy
 * callbacks runs the superclass step first, then forwards to the one listener set by setListener,
 * and does nothing more while none is set.
 */
package com.briviria.apcp.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Headless fragment added to the game's activity, so the SDK hears that activity's lifecycle.
 */
@SuppressWarnings("deprecation")
public class APCPLifeCycleFragment extends Fragment {
    private static final String TAG = "APCPLifeCycleFragment";
    private IActivityLifeCycleListener mListener;

    public static void injectIfNeededIn(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag(TAG) == null) {
            manager.beginTransaction().add(new APCPLifeCycleFragment(), TAG).commit();
            // A fragment commit is otherwise carried out later, so running the pending add at once
            // lets a get call made right after this one find the fragment instead of null.
            manager.executePendingTransactions();
        }
    }

    public static APCPLifeCycleFragment get(Activity activity) {
        return (APCPLifeCycleFragment) activity.getFragmentManager().findFragmentByTag(TAG);
    }

    public void setListener(IActivityLifeCycleListener listener) {
        mListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mListener != null)
            mListener.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null)
            mListener.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListener != null)
            mListener.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mListener != null)
            mListener.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListener != null)
            mListener.onDestroy();
    }
}

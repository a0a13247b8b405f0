/*
 * Keeps a static list of connectivity listeners and at most one registered receiver for
 * connectivity broadcasts. The receiver is registered when a listener is added and none is
 * registered yet, and unregistered by stopAll, which removeListener calls once the list is empty.
 * onReceive re-reads the active network state and notifies listeners only when that state differs
 * from the last one recorded, so repeated broadcasts with an unchanged state do nothing. The class
 * lock guards the list, the receiver and the recorded state; listeners are called outside it.
 */
package com.briviria.apcp.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.briviria.apcp.device.Device;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the device connects or disconnects. It watches the network only while
 * it has listeners.
 */
public class ConnectivityMonitor extends BroadcastReceiver {
    private static final List<IConnectivityListener> _listeners = new ArrayList<IConnectivityListener>();
    private static ConnectivityMonitor _receiver = null;
    private static boolean _connected = false;

    public static synchronized void addListener(IConnectivityListener listener) {
        if (!_listeners.contains(listener))
            _listeners.add(listener);
        // Without an application context the listener is only stored, and a later addListener call
        // does the registering. _connected is seeded before registering, so the first broadcast
        // notifies only on a real change.
        if (_receiver == null && ClientProperties.getApplicationContext() != null) {
            _connected = Device.isActiveNetworkConnected();
            _receiver = new ConnectivityMonitor();
            ClientProperties.getApplicationContext().registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeListener(IConnectivityListener listener) {
        _listeners.remove(listener);
        if (_listeners.isEmpty())
            stopAll();
    }

    public static synchronized void stopAll() {
        _listeners.clear();
        if (_receiver != null) {
            try {
                ClientProperties.getApplicationContext().unregisterReceiver(_receiver);
            } catch (Exception e) {
                DeviceLog.exception("ConnectivityMonitor unregister", e);
            }
            _receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<IConnectivityListener> listeners;
        boolean connected = Device.isActiveNetworkConnected();
        synchronized (ConnectivityMonitor.class) {
            if (connected == _connected)
                return;
            _connected = connected;
            // Callbacks run on this copy outside the lock, so a listener may call addListener or
            // removeListener without changing the list being walked.
            listeners = new ArrayList<IConnectivityListener>(_listeners);
        }
        for (IConnectivityListener listener : listeners) {
            if (connected)
                listener.onConnected();
            else
                listener.onDisconnected();
        }
    }
}

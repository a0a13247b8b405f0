/*
 * Callbacks ConnectivityMonitor makes when the active network's connected state flips.
 */
package com.briviria.apcp.connectivity;

public interface IConnectivityListener {
    void onConnected();

    void onDisconnected();
}

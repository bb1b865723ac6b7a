// Stand-in for the Baidu location SDK (com.baidu.location.BDAbstractLocationListener), which cannot be had here.
package com.baidu.location;

/**
 * Receives the fixes of a LocationClient, on the main thread.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}

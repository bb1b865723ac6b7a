package com.selbetor.roundoctor.utils;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * The app's one location client (created by the Application, shared by the screens). Screens
 * register a listener, choose an option, start, and stop once they have a position.
 */
public class LocationService {

    private final Object lock = new Object();
    private final LocationClient client;
    private LocationClientOption defaultOption;
    private LocationClientOption currentOption;

    public LocationService(Context context) {
        synchronized (lock) {
            client = new LocationClient(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
            currentOption = getDefaultLocationClientOption();
            client.setLocOption(currentOption);
        }
    }

    /**
     * Adds a listener; returns false for null.
     */
    public boolean registerListener(BDAbstractLocationListener listener) {
        if (listener == null) {
            return false;
        }
        client.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    /**
     * Uses the option from now on (a started client switches at once); returns false for null.
     */
    public boolean setLocationOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        synchronized (lock) {
            currentOption = option;
            client.setLocOption(option);
        }
        return true;
    }

    /**
     * The app's usual option: high accuracy with GPS, Baidu coordinates (bd09ll), a fix every
     * 3 s, with address and location description.
     */
    public LocationClientOption getDefaultLocationClientOption() {
        if (defaultOption == null) {
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            option.setScanSpan(3000);
            option.setIsNeedAddress(true);
            option.setIsNeedLocationDescribe(true);
            option.setNeedDeviceDirect(false);
            option.setLocationNotify(false);
            option.setIgnoreKillProcess(true);
            option.setIsNeedLocationPoiList(false);
            option.SetIgnoreCacheException(false);
            option.setOpenGps(true);
            option.setIsNeedAltitude(false);
            defaultOption = option;
        }
        return defaultOption;
    }

    /**
     * The option in use: the one last set, or the default one.
     */
    public LocationClientOption getOption() {
        synchronized (lock) {
            return currentOption != null ? currentOption : getDefaultLocationClientOption();
        }
    }

    public void start() {
        synchronized (lock) {
            if (!client.isStarted()) {
                client.start();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (client.isStarted()) {
                client.stop();
            }
        }
    }

    public boolean isStart() {
        return client.isStarted();
    }
}

// Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption), which cannot be had here.
package com.baidu.location;

/**
 * Settings of a LocationClient. The stand-in acts on the mode, the GPS switch, the scan span and
 * the altitude and address switches; the other settings are kept and can be read back, but ask
 * for things the stand-in does not make (place descriptions, points of interest, device direction).
 */
public class LocationClientOption {

    public enum LocationMode {
        /** Network and, when setOpenGps(true), GPS. */
        Hight_Accuracy,
        /** Network only. */
        Battery_Saving,
        /** GPS only. */
        Device_Sensors
    }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType = "gcj02";
    private int scanSpan = 0;
    private boolean openGps = false;
    private boolean isNeedAddress = false;
    private boolean isNeedAltitude = false;
    private boolean isNeedLocationDescribe = false;
    private boolean isNeedLocationPoiList = false;
    private boolean needDeviceDirect = false;
    private boolean locationNotify = false;
    private boolean ignoreKillProcess = true;
    private boolean ignoreCacheException = true;

    public LocationClientOption() {
    }

    public LocationClientOption(LocationClientOption other) {
        this.locationMode = other.locationMode;
        this.coorType = other.coorType;
        this.scanSpan = other.scanSpan;
        this.openGps = other.openGps;
        this.isNeedAddress = other.isNeedAddress;
        this.isNeedAltitude = other.isNeedAltitude;
        this.isNeedLocationDescribe = other.isNeedLocationDescribe;
        this.isNeedLocationPoiList = other.isNeedLocationPoiList;
        this.needDeviceDirect = other.needDeviceDirect;
        this.locationNotify = other.locationNotify;
        this.ignoreKillProcess = other.ignoreKillProcess;
        this.ignoreCacheException = other.ignoreCacheException;
    }

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode == null ? LocationMode.Hight_Accuracy : mode;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    /** "gcj02", "bd09" or "bd09ll"; the stand-in reports WGS-84 values whatever is chosen. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    /** Milliseconds between fixes; below 1000 means a single fix after start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public boolean isNeedAddress() {
        return isNeedAddress;
    }

    public void setIsNeedAltitude(boolean isNeedAltitude) {
        this.isNeedAltitude = isNeedAltitude;
    }

    public boolean isNeedAltitude() {
        return isNeedAltitude;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        this.isNeedLocationDescribe = isNeedLocationDescribe;
    }

    public boolean isNeedLocationDescribe() {
        return isNeedLocationDescribe;
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
        this.isNeedLocationPoiList = isNeedLocationPoiList;
    }

    public boolean isNeedLocationPoiList() {
        return isNeedLocationPoiList;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public boolean isNeedDeviceDirect() {
        return needDeviceDirect;
    }

    public void setLocationNotify(boolean locationNotify) {
        this.locationNotify = locationNotify;
    }

    public boolean isLocationNotify() {
        return locationNotify;
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        this.ignoreKillProcess = ignoreKillProcess;
    }

    public boolean isIgnoreKillProcess() {
        return ignoreKillProcess;
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
        this.ignoreCacheException = ignoreCacheException;
    }

    public boolean isIgnoreCacheException() {
        return ignoreCacheException;
    }
}

/*
 * Stand-in for the AMap location SDK (device location and its server are not rebuilt here).
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}

// Stand-in for Baidu's location SDK: the options are accepted and ignored; LocationClient always
// reports the last known GPS (else network) location with its address.
package com.baidu.location;

public class LocationClientOption {
    public boolean isIgnoreCacheException;

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setOpenGps(boolean openGps) {
    }
}

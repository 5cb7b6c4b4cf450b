// Stand-in for Baidu's map SDK: makes BitmapDescriptors from resource ids (no Context or bitmap needed).
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

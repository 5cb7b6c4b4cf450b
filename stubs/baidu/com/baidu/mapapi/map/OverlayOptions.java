// Stand-in for Baidu's map SDK: base type of anything added to a BaiduMap.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}

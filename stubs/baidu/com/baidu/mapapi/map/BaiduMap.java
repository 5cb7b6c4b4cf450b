// Stand-in for Baidu's map SDK: keeps the map status and the overlays added, in order; renders nothing.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    final List<OverlayOptions> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(12f, null);

    BaiduMap() {
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = new MapStatus(update.zoom != null ? update.zoom : status.zoom,
                update.target != null ? update.target : status.target);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    public void addOverlays(List<OverlayOptions> options) {
        overlays.addAll(options);
    }

    public List<OverlayOptions> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }
}

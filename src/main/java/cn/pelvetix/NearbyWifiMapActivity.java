/*
 * Shows on a map the position and WiFi list handed over by the list screen. The center coordinates
 * arrive as strings, are converted from common coordinates into the map's system, then centered
 * and marked. Each WiFi entry is placed with its coordinates unconverted. Map lifecycle calls are
 * forwarded to the MapView, and the marker bitmaps are recycled on destroy.
 */
package cn.pelvetix;

import android.os.Bundle;
import android.text.TextUtils;

import cn.pelvetix.models.NearbyWifiEntity;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近wifi地图
 */
public class NearbyWifiMapActivity extends BaseActivity {
    private MapView mapView;
    private List<NearbyWifiEntity> wifiList;
    private BitmapDescriptor centerBitmap;
    private BitmapDescriptor wifiBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nearby_wifi_map);
        super.onCreate(savedInstanceState);
        setTitle("附近WiFi");
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(16));
        wifiList = getIntent().getParcelableArrayListExtra("dataSource");
        String lat = getIntent().getStringExtra("lat");
        String lng = getIntent().getStringExtra("lng");
        // Before the list screen gets its first fix both extras are empty, so no center marker is
        // drawn and the map keeps its default center.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)){
            initCenterLocation(Double.parseDouble(lat), Double.parseDouble(lng));
        }
        if (wifiList != null && wifiList.size() > 0){
            initWifiLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    @Override
    protected void onDestroy() {
        // Either bitmap is null if its init method never ran.
        if (centerBitmap != null) {
            centerBitmap.recycle();
        }
        if (wifiBitmap != null) {
            wifiBitmap.recycle();
        }
        mapView.onDestroy();
        super.onDestroy();
    }

    private void initCenterLocation(double lat, double lng) {
        LatLng sourceLatLng = new LatLng(lat, lng);
        CoordinateConverter converter = new CoordinateConverter();
        converter.coord(sourceLatLng);
        // Treats the input as common coordinates and converts it into the map's own system before
        // centering.
        converter.from(CoordinateConverter.CoordType.COMMON);
        LatLng bLatLng = converter.convert();
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(bLatLng));
        MarkerOptions options = new MarkerOptions();
        options.position(bLatLng);
        options.animateType(MarkerOptions.MarkerAnimateType.drop);
        centerBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker1);
        options.icon(centerBitmap);
        mapView.getMap().addOverlay(options);
    }

    /**
     * One bitmap descriptor is shared by all markers and recycled once in onDestroy.
     */
    private void initWifiLocation(){
        wifiBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker2);
        List<OverlayOptions> optionsList = new ArrayList<>();
        for (NearbyWifiEntity entity : wifiList){
            // A null or non-numeric coordinate makes parseDouble throw.
            double lat = Double.parseDouble(entity.getLat());
            double lng = Double.parseDouble(entity.getLng());
            LatLng ll = new LatLng(lat, lng);
            MarkerOptions option = new MarkerOptions();
            option.position(ll);
            option.animateType(MarkerOptions.MarkerAnimateType.drop);
            option.icon(wifiBitmap);
            optionsList.add(option);
        }
        mapView.getMap().addOverlays(optionsList);
    }
}

/*
 * Shows a paged list of WiFi spots near the device, fed by a location client and a server request.
 * Each location fix updates the address label and coordinates and asks for page 1. Pull-to-refresh
 * asks for a new fix rather than calling the server. Replies are parsed in the response callback,
 * appended to the shared list, and reported through an EventBus message, so onMessageEvent updates
 * the list and clears the refresh and load-more flags on the main thread. The right button hands
 * the loaded list and coordinates to the map screen.
 */
package cn.pelvetix;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelvetix.delegate.ResponseDelegate;
import cn.pelvetix.models.NearbyWifiEntity;
import cn.pelvetix.network.RequestManager;
import cn.pelvetix.views.PullRefreshAndLoadMoreListView;
import cn.pelvetix.views.PullToRefreshListView;
import cn.pelvetix.views.adapters.NearbyWifiListAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 附近wifi
 */
public class NearbyWifiActivity extends BaseActivity {

    private PullRefreshAndLoadMoreListView listView;
    private BaseAdapter listAdapter;
    /**
     * Handed to the adapter at creation and filled in place by the response callback; it is
     * cleared only when a reply arrives while a refresh is pending.
     */
    private ArrayList<NearbyWifiEntity> dataSource;
    /**
     * Last page asked for, counting from 1; raised before a load-more request and lowered again if
     * that request fails.
     */
    private int pageNum = 1;
    /**
     * Set when a pull-to-refresh asks for a fix and cleared in onMessageEvent; while set, a
     * non-empty reply replaces the list instead of extending it.
     */
    private boolean isRefreshing = false;
    private boolean isLoadMore = false;
    private Button rightButton;
    private TextView locationTextView;
    private View progressView;
    /**
     * Empty until the first fix arrives; reused by load-more and passed to the map screen.
     */
    private String lat = "";
    private String lng = "";
    /**
     * Stays 0 until the first successful reply, so a load-more before then only closes the footer.
     */
    private int totalPages = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nearby_wifi);
        super.onCreate(savedInstanceState);
        setTitle("附近WiFi");
        locationTextView = (TextView) findViewById(R.id.locationTextView);
        progressView = findViewById(R.id.progressDialogLayout);
        listView = (PullRefreshAndLoadMoreListView) findViewById(R.id.nearbyWifiView);
        rightButton = (Button) findViewById(R.id.rightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_place), null, null, null);
        // Clicks reach this activity's onClick, which opens the map screen.
        rightButton.setOnClickListener(this);
        dataSource = new ArrayList<>();
        listAdapter = new NearbyWifiListAdapter(getApplicationContext(), dataSource);
        listView.setAdapter(listAdapter);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnLoadMoreListener(onLoadMoreListener);
        // Registered for the screen's whole life, so a reply that arrives while it is stopped
        // still clears the refresh and load-more flags.
        EventBus.getDefault().register(this);
        // Started last, because the first fix writes to locationTextView and its reply is posted
        // to the subscriber registered just above.
        initLocationClient();
    }

    private void initLocationClient(){
        mLocationClient = new LocationClient(getApplicationContext());
        locationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd0911");
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.isIgnoreCacheException = true;
        mLocationClient.setLocOption(option);
        // From here each fix reaches MyLocationListener, which triggers a page 1 request.
        mLocationClient.start();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        mLocationClient.unRegisterLocationListener(locationListener);
        mLocationClient.stop();
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.rightButton){
            Intent intent = new Intent(this, NearbyWifiMapActivity.class);
            // Passes every page loaded so far; putParcelableArrayListExtra requires
            // NearbyWifiEntity to be Parcelable.
            intent.putParcelableArrayListExtra("dataSource", dataSource);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            startActivity(intent);
        }
    }
    //下拉刷新
    private PullToRefreshListView.OnRefreshListener onRefreshListener = new PullToRefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Blocks a second location request while one refresh is pending; the flag is cleared
            // only when onMessageEvent receives the reply.
            if (!isRefreshing) {
                isRefreshing = true;
                // The new fix requests page 1, and because isRefreshing is set, that reply clears
                // the list first.
                mLocationClient.requestLocation();
            }
        }
    };
    //上拉加载更多
    private PullRefreshAndLoadMoreListView.OnLoadMoreListener onLoadMoreListener = new PullRefreshAndLoadMoreListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (!isLoadMore) {
                // Example: total 23 gives totalPages 3, so at pageNum 3 the else branch only
                // closes the footer.
                if (pageNum < totalPages) {
                    pageNum++;
                    isLoadMore = true;
                    requestNearbyWifi(lat, lng, pageNum);
                } else {
                    isLoadMore = false;
                    listView.onLoadMoreComplete();
                }
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEntity entity){
        // The first reply of any kind hides the progress overlay and shows the list.
        progressView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (isRefreshing) {
            listView.onRefreshComplete();
            isRefreshing = false;
        }
        if (isLoadMore) {
            listView.onLoadMoreComplete();
            isLoadMore = false;
            if (entity.what == ERROR_WHAT) {
                // the failed page is asked for again by the next load-more
                pageNum--;
            }
        }
        int what = entity.what;
        switch (what) {
            case SUCCESS_WHAT:
                listAdapter.notifyDataSetChanged();
                break;
            case ERROR_WHAT:
                // obj is the server's error code, the fixed retry message, or the text passed to
                // OnError.
                String error = (String) entity.obj;
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * The callback only builds entities and posts a message; the view work happens in
     * onMessageEvent, which runs on the main thread.
     */
    private void requestNearbyWifi(String lat, String lng, int pageNum) {
        RequestManager.requestNearbyWifi(lat, lng, pageNum, new ResponseDelegate() {
            @Override
            public void OnSuccess(String data) {
                if (!TextUtils.isEmpty(data)) {
                    // Resetting pageNum makes a refresh start paging again from the first page.
                    if (isRefreshing) {
                        dataSource.clear();
                        NearbyWifiActivity.this.pageNum = 1;
                    }
                    JSONObject json = JSONObject.parseObject(data);
                    // A success body holds the getNearbyWifi array and total; any other body is
                    // read as errorResponse and its code becomes the error text.
                    if (json.containsKey("getNearbyWifiActionResponse")){
                        JSONObject dataJson = json.getJSONObject("getNearbyWifiActionResponse");
                        JSONArray jsonArray = dataJson.getJSONArray("getNearbyWifi");
                        for (Object obj : jsonArray) {
                            JSONObject wifiJson = (JSONObject)obj;
                            NearbyWifiEntity entity = new NearbyWifiEntity();
                            entity.setAddress(wifiJson.getString("address"));
                            entity.setDistance(wifiJson.getString("distance"));
                            entity.setLat(wifiJson.getString("lat"));
                            entity.setLng(wifiJson.getString("lng"));
                            entity.setName(wifiJson.getString("name"));
                            entity.setSsid(wifiJson.getString("ssid"));
                            dataSource.add(entity);
                        }
                        // fastjson's getIntValue returns 0 when total is missing, giving 0 pages.
                        int count = dataJson.getIntValue("total");
                        totalPages = getPages(count);
                        EventBus.getDefault().post(new MessageEntity(SUCCESS_WHAT, null));
                    } else {
                        String code = json.getJSONObject("errorResponse").getString("code");
                        EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, code));
                    }
                } else {
                    EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, "获取失败,请刷新重试"));
                }
            }

            @Override
            public void OnError(String error) {
                EventBus.getDefault().post(new MessageEntity(ERROR_WHAT, error));
            }
        });
    }

    // 10 items per page; a partial page counts as a page
    private int getPages(int count){
        // Example: 23 gives 2 full pages plus a remainder of 3, so 3 pages; 20 gives 2; 0 gives 0.
        int pages = count / 10;
        int m = count % 10;
        if (m > 0){
            pages += 1;
        }
        return pages;
    }

    /**
     * Result codes carried by MessageEntity and switched on in onMessageEvent.
     */
    private static final int SUCCESS_WHAT = 1;
    private static final int ERROR_WHAT = 2;

    /**
     * Event posted on EventBus and matched to onMessageEvent by its type; obj is null on success
     * and a String on error.
     */
    private class MessageEntity {
        public int what;
        public Object obj;

        MessageEntity(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }
    }

    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            String addr = bdLocation.getAddress().address;
            Log.i(TAG, addr + "");
            locationTextView.setText(addr);
            // Kept as strings so they can go straight into the request and the intent extras; the
            // map screen parses them back with Double.parseDouble.
            lng = bdLocation.getLongitude() + "";
            lat = bdLocation.getLatitude() + "";
            Log.e(TAG, lat + ":" + lng);
            // Always page 1; paging beyond it goes through onLoadMore with the stored coordinates.
            requestNearbyWifi(lat, lng, 1);
        }
    }

    /**
     * Created in initLocationClient and released in onDestroy.
     */
    private LocationClient mLocationClient;
    private BDLocationListener locationListener;
}

/*
 * Checks the nearby-hotspot screen that the WiFi tab's right button opens. Before each test the
 * app server is started and a GPS fix is set. Each test opens the screen through MainActivity and
 * waits until its spinner, refresh header and load-more footer have cleared. Then it checks the
 * rows, a refresh after a move, paging and the map screen. A geocoder shadow registered through
 * @Config answers every reverse lookup with one fixed street, and the location label must show
 * that street.
 */
package cn.pelvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.pelvetix.models.NearbyWifiEntity;
import cn.pelvetix.views.PullRefreshAndLoadMoreListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-8: the nearby hotspots, listed page by page, and their map. */
@Config(shadows = NearbyWifiTest.StreetGeocoder.class)
public class NearbyWifiTest extends AppTestBase {

    /** The device's geocoder, which knows the street of the test's location. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Robolectric runs this in place of Geocoder.getFromLocation whatever the coordinates and
         * maxResults, so the label's text never depends on where moveTo puts the device.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "北京市东城区东华门大街");
            return Collections.singletonList(address);
        }
    }

    /**
     * startServer returns at once while the process is alive. aServerErrorIsShown removes it
     * through stopServer, so the next test's call here launches it again and waits for the port.
     */
    @Before
    public void locate() throws Exception {
        startServer("AppServer", 8080);
        moveTo(39.915, 116.404);
    }

    /**
     * Sets only the GPS provider's last known location on the shadow LocationManager. The refresh
     * checks show that a move takes effect at the next pull.
     */
    private static void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void hotspotsAreListedPagedRefreshedAndMapped() throws Exception {
        NearbyWifiActivity nearby = openNearby();
        PullRefreshAndLoadMoreListView list = nearby.findViewById(R.id.nearbyWifiView);
        // The list's adapter wraps the rows with the refresh header and the load-more footer. The
        // wrapped adapter holds only NearbyWifiEntity rows, so its count is the number of
        // hotspots, while the outer one counts two more.
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitForReply(nearby, list);
        assertEquals(10, rows.getCount());
        assertEquals("北京市东城区东华门大街", text(nearby.getWindow().getDecorView(), R.id.locationTextView));
        // Distances come as strings, so each neighbouring pair is parsed to int. Each row must be
        // no farther than the next, for example 120 then 180.
        for (int i = 1; i < rows.getCount(); i++) {
            assertTrue(Integer.parseInt(row(rows, i - 1).getDistance()) <= Integer.parseInt(row(rows, i).getDistance()));
        }
        // moved on, the user pulls the list down: page 1 for the new place replaces the rows
        String nearest = row(rows, 0).getName();
        moveTo(39.9380, 116.3970);
        pull(list);
        waitForReply(nearby, list);
        assertNotEquals(nearest, row(rows, 0).getName());
        assertEquals(10, rows.getCount());

        // Ten rows a page: 10, then 20 after the first load-more, then 23 after the second. That
        // leaves a three-row last page, and a further scroll to the end must add nothing.
        scrollToEnd(list);
        waitForReply(nearby, list);
        assertEquals(20, rows.getCount());
        scrollToEnd(list);
        waitForReply(nearby, list);
        assertEquals(23, rows.getCount());
        scrollToEnd(list);
        // No reply clears anything here, so the test sleeps, runs the looper and then checks that
        // the count has stayed at 23.
        Thread.sleep(500);
        idle();
        assertEquals(23, rows.getCount());

        // The nearby screen's right button asks for the map screen, and follow fails if any other
        // activity was requested.
        click(nearby.getWindow().getDecorView(), R.id.rightButton);
        NearbyWifiMapActivity map = follow(NearbyWifiMapActivity.class);
        BaiduMap baiduMap = ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.mapView)).getMap();
        assertEquals(16f, baiduMap.getMapStatus().zoom, 0);
        // the centre, converted from GCJ-02 into BD-09
        assertEquals(39.9443, baiduMap.getMapStatus().target.latitude, 0.0005);
        assertEquals(116.4035, baiduMap.getMapStatus().target.longitude, 0.0005);
        // Twenty-four overlays are one centre marker plus one marker for each of the 23 listed
        // rows. Index 0 is the centre with the marker1 icon. Index 1 is the first row with
        // marker2, at that row's own lat and lng, compared with no tolerance.
        assertEquals(24, baiduMap.getOverlays().size());
        MarkerOptions centre = (MarkerOptions) baiduMap.getOverlays().get(0);
        assertEquals(R.drawable.ic_map_marker1, centre.getIcon().getResourceId());
        MarkerOptions first = (MarkerOptions) baiduMap.getOverlays().get(1);
        assertEquals(R.drawable.ic_map_marker2, first.getIcon().getResourceId());
        assertEquals(Double.parseDouble(row(rows, 0).getLat()), first.getPosition().latitude, 0);
        assertEquals(Double.parseDouble(row(rows, 0).getLng()), first.getPosition().longitude, 0);
    }

    /**
     * A pull whose answer arrives while the screen is paused and stopped must still end its
     * refresh. If it does, a second pull from the first place brings the original nearest hotspot
     * back to row 0.
     */
    @Test
    public void aRefreshThatEndsWhileAwayLetsTheNextOneRun() throws Exception {
        NearbyWifiActivity nearby = openNearby();
        PullRefreshAndLoadMoreListView list = nearby.findViewById(R.id.nearbyWifiView);
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitForReply(nearby, list);
        String nearest = row(rows, 0).getName();
        moveTo(39.9380, 116.3970);
        pull(list);
        leaveAndReturn(nearby);
        waitForReply(nearby, list);
        assertNotEquals(nearest, row(rows, 0).getName());
        moveTo(39.915, 116.404);
        pull(list);
        waitForReply(nearby, list);
        assertEquals(nearest, row(rows, 0).getName());
    }

    /**
     * The server is stopped before the screen opens, so its first load fails. The failure toast
     * must appear while the list stays visible.
     */
    @Test
    public void aServerErrorIsShown() throws Exception {
        stopServer("AppServer");
        NearbyWifiActivity nearby = openNearby();
        waitForToast("网络连接失败,请重试");
        assertEquals(View.VISIBLE, nearby.findViewById(R.id.nearbyWifiView).getVisibility());
    }

    /**
     * Starts a new MainActivity, clicks the right button inside the view of the fragment tagged
     * "wifiFragment" and starts the NearbyWifiActivity it asks for.
     */
    private NearbyWifiActivity openNearby() throws InterruptedException {
        MainActivity main = start(MainActivity.class, null);
        click(main.getFragmentManager().findFragmentByTag("wifiFragment").getView(), R.id.rightButton);
        return follow(NearbyWifiActivity.class);
    }

    /**
     * Rows are filled on the request's thread, so a reply counts once the screen has shown it:
     * the first load's spinner, the refresh header and the load-more footer are all put away.
     */
    private static void waitForReply(NearbyWifiActivity nearby, PullRefreshAndLoadMoreListView list) throws InterruptedException {
        // Each poll renders the header (outer position 0) and the footer (last outer position)
        // afresh through getView, so their current text is read. Both must be empty and the
        // progress layout gone.
        ListAdapter items = list.getAdapter();
        waitFor(() -> nearby.findViewById(R.id.progressDialogLayout).getVisibility() == View.GONE
                && ((TextView) items.getView(0, null, list)).getText().length() == 0
                && ((TextView) items.getView(items.getCount() - 1, null, list)).getText().length() == 0);
    }

    private static NearbyWifiEntity row(Adapter rows, int position) {
        return (NearbyWifiEntity) rows.getItem(position);
    }

    /** A fling that stops at the list's last row. */
    private static void scrollToEnd(PullRefreshAndLoadMoreListView list) {
        // Selecting the position before the footer scrolls the last row into view. After 100 ms of
        // looper time the footer must be the last visible position. The direct call to
        // onScrollStateChanged with SCROLL_STATE_IDLE then plays the end of the fling, which is
        // where the list loads its next page.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}

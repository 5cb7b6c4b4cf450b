/*
 * Checks two tabs of MainActivity. The convenience grid is loaded from the app server, refreshed
 * by a pull and opens each entry in WebActivity. The nearby tab's WebView loads a fixed page and
 * hands its links to WebActivity. openTab keeps the started activity in main, so that
 * leaveAndReturn can pause and resume it.
 */
package cn.pelvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9-11: the 便民 services, the 周边 page and the web screen they open. */
public class ServicesTest extends AppTestBase {
    /**
     * Set by openTab. JUnit makes a new test object for each test, so each test holds only its own
     * MainActivity.
     */
    private MainActivity main;

    @Before
    public void startAppServer() throws Exception {
        startServer("AppServer", 8080);
    }

    @Test
    public void servicesAreListedRefreshedAndOpened() throws Exception {
        View tab = openTab(R.id.convenienceButton, "convenienceFragment");
        GridView grid = tab.findViewById(R.id.gridView);
        // rows are filled on the request's thread; the reply is in once its dialog is closed
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Six services, of which the first cell is itself a TextView reading 天气.
        assertEquals(6, grid.getAdapter().getCount());
        View weather = grid.getAdapter().getView(0, null, grid);
        assertEquals("天气", ((TextView) weather).getText().toString());

        PtrFrameLayout ptr = tab.findViewById(R.id.ptrFrameLayout);
        // pull dispatches its touch events at once, without running the looper, so the layout must
        // already be refreshing when the call returns.
        pull(ptr);
        assertTrue(ptr.isRefreshing());
        // the answer comes while the user is away: the refresh still ends
        leaveAndReturn(main);
        waitFor(() -> !ptr.isRefreshing());
        assertEquals(6, grid.getAdapter().getCount());

        // Clicks position 0 with its own cell. WebActivity must show the item's name as title and
        // load its page from the app server.
        grid.performItemClick(weather, 0, 0);
        WebActivity web = follow(WebActivity.class);
        assertEquals("天气", text(web.getWindow().getDecorView(), R.id.titleTextView));
        assertEquals("http://localhost:8080/convenience/weather.html",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aServerErrorIsShown() throws Exception {
        // The server is stopped before the tab opens, so the grid's first load fails and only the
        // toast is checked.
        stopServer("AppServer");
        openTab(R.id.convenienceButton, "convenienceFragment");
        waitForToast("网络连接失败,请重试");
    }

    @Test
    public void nearbyPageOpensItsLinksInTheWebScreen() throws Exception {
        View tab = openTab(R.id.nearbyButton, "nearbyFragment");
        WebView page = tab.findViewById(R.id.webView);
        assertEquals("http://m.2345.com/?lm_4", shadowOf(page).getLastLoadedUrl());
        String link = "http://m.2345.com/news/today.html";
        // A true return means the page's client handled the link and requested WebActivity with
        // that exact URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        WebActivity web = follow(WebActivity.class);
        assertEquals(link, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * click runs the looper after the press, so the fragment transaction has finished before the
     * fragment is looked up by its tag.
     */
    private View openTab(int button, String tag) {
        main = start(MainActivity.class, null);
        click(main.getWindow().getDecorView(), button);
        return main.getFragmentManager().findFragmentByTag(tag).getView();
    }
}

/*
 * Hosts NewsFragment in a plain Activity and checks that its five channel pages and five tabs stay
 * in step, whether the user taps a tab or swipes the pager. It also checks that a link tapped in a
 * page opens WebActivity. Pages are WebViews, found through the channelId argument of the fragment
 * that owns them, and the chosen tab is told apart by its text colour.
 */
package cn.pelvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import cn.pelvetix.fragments.NewsFragment;
import cn.pelvetix.utils.Constants;

import org.junit.Test;

/** Job 16: the news screen's channel tabs and pages follow each other. */
public class NewsTest extends AppTestBase {
    /**
     * CHANNELS and TABS pair up by index: tab i shows the page whose channelId is CHANNELS[i]. For
     * example, index 3 pairs fangchanTextView with channel 1008.
     */
    private static final int[] CHANNELS = {1022, 1001, 1006, 1008, 1025};
    private static final int[] TABS = {R.id.tuijianTextView, R.id.yuleTextView, R.id.caijingTextView,
            R.id.fangchanTextView, R.id.gaoxiaoTextView};

    @Test
    public void tabsAndSwipesMoveBetweenTheChannelPages() throws Exception {
        Activity host = start(Activity.class, null);
        // The idle lets the commit run, so the pager and its pages exist before they are looked
        // up.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new NewsFragment()).commit();
        idle();
        ViewPager pager = host.findViewById(R.id.contentViewPager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(Constants.SERVER_URL + "news?channelId=1022", page(host, 0).getUrl());
        // Tabs 1 to 4 are clicked in order. Each click must move the pager to that index, turn
        // that tab red and turn the one before it black, so clicking tab 2 leaves tab 1 black.
        for (int tab = 1; tab < TABS.length; tab++) {
            host.findViewById(TABS[tab]).performClick();
            idle();
            assertEquals(tab, pager.getCurrentItem());
            assertChosen(host, tab, tab - 1);
            assertEquals(Constants.SERVER_URL + "news?channelId=" + CHANNELS[tab], page(host, tab).getUrl());
        }
        // A positive dx drags to the right, back one page: from 4 to 3, so tab 3 turns red and tab
        // 4 turns black.
        drag(pager, 300);
        assertEquals(3, pager.getCurrentItem());
        assertChosen(host, 3, 4);

        WebView page = page(host, 3);
        String link = "http://localhost:8080/news/1008/1.html";
        // A true return means the page's client took the link itself. It must have asked for
        // WebActivity, which must then load that same URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        WebActivity web = follow(WebActivity.class);
        assertEquals(link, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static void assertChosen(Activity host, int chosen, int before) {
        assertEquals(Color.RED, ((TextView) host.findViewById(TABS[chosen])).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) host.findViewById(TABS[before])).getCurrentTextColor());
    }

    /** The page of the given position, the InfoFragment of that channel. */
    private static WebView page(Activity host, int position) {
        // Fragments without arguments are skipped. If no page carries the channel, the test fails
        // here.
        for (Fragment fragment : host.getFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && fragment.getArguments().getInt("channelId") == CHANNELS[position]) {
                return (WebView) fragment.getView();
            }
        }
        throw new AssertionError("no page for channel " + CHANNELS[position]);
    }
}

/*
 * Covers the app's start. The splash asks for GuideActivity on a first run and for MainActivity
 * once the "isShowGuide" preference is false. The guide's four pages lead to MainActivity when
 * swiped past the last one. MainActivity's four bottom buttons swap fragments, colours and icons,
 * keep their state through recreation, and two quick back presses close the app. No test here
 * starts a server.
 */
package cn.pelvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import cn.pelvetix.fragments.WiFiFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: the splash, the guide and the main tabs. */
public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsTheGuideWhosePagesLeadToMain() throws Exception {
        start(LaunchActivity.class, null);
        // Thread.sleep runs no looper task, so the splash's request must still be pending. follow
        // then runs the looper and moves the clock until the request appears.
        Thread.sleep(2500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        GuideActivity guide = follow(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Three leftward drags (dx -300) go from page 0 to page 3 without finishing the guide. A
        // fourth drag past the last page finishes it, and the guide asks for MainActivity.
        for (int page = 1; page < 4; page++) {
            drag(pager, -300);
            assertFalse(guide.isFinishing());
        }
        assertEquals(3, pager.getCurrentItem());
        drag(pager, -300);
        assertTrue(guide.isFinishing());
        follow(MainActivity.class);
    }

    @Test
    public void laterRunsGoFromTheSplashToMain() throws Exception {
        // With isShowGuide false in the "yunying" preferences, the splash goes straight to
        // MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("yunying", Context.MODE_PRIVATE)
                .edit().putBoolean("isShowGuide", false).commit();
        start(LaunchActivity.class, null);
        follow(MainActivity.class);
    }

    @Test
    public void eachTabShowsItsFragmentColourAndIcon() {
        MainActivity main = start(MainActivity.class, null);
        int[] buttons = {R.id.convenienceButton, R.id.nearbyButton, R.id.accountButton, R.id.wifiButton};
        int[] checkedIcons = {R.drawable.ic_convin_checked, R.drawable.ic_nearby_checked, R.drawable.ic_me_checked, R.drawable.ic_wifi_checked};
        String[] tags = {"convenienceFragment", "nearbyFragment", "accountFragment", "wifiFragment"};
        // The WiFi tab is chosen when MainActivity starts, so previous begins at wifiButton. In
        // this order, (i + 3) % 4 is the index of the button chosen before, for example i = 0
        // gives 3, the WiFi entry.
        int previous = R.id.wifiButton;
        for (int i = 0; i < buttons.length; i++) {
            click(main.getWindow().getDecorView(), buttons[i]);
            Button chosen = main.findViewById(buttons[i]);
            assertEquals(main.getResources().getColor(R.color.textColor), chosen.getCurrentTextColor());
            assertEquals(checkedIcons[i], iconOf(chosen));
            Button before = main.findViewById(previous);
            assertEquals(main.getResources().getColor(R.color.textDefColor), before.getCurrentTextColor());
            // The button left behind only has to lose its checked icon; which icon it shows
            // instead is not checked.
            assertTrue(iconOf(before) != checkedIcons[(i + 3) % 4]);
            assertTrue(main.getFragmentManager().findFragmentByTag(tags[i]).isVisible());
            assertTrue(main.getFragmentManager().findFragmentByTag(tags[(i + 3) % 4]).isHidden());
            previous = buttons[i];
        }
    }

    @Test
    public void aRecreatedMainKeepsOneWifiFragmentAndTheChosenTab() {
        MainActivity main = start(MainActivity.class, null);
        click(main.getWindow().getDecorView(), R.id.accountButton);
        // recreate destroys the activity and builds a new one from its saved state. Exactly two
        // fragments afterwards means the restored WiFi and account fragments were not added a
        // second time. The WiFi fragment's forwardDelegate must be set again, and the account tab
        // must stay chosen.
        main = (MainActivity) controllerOf(main).recreate().get();
        idle();
        assertEquals(2, main.getFragmentManager().getFragments().size());
        assertNotNull(((WiFiFragment) main.getFragmentManager().findFragmentByTag("wifiFragment")).forwardDelegate);
        assertTrue(main.getFragmentManager().findFragmentByTag("accountFragment").isVisible());
        Button account = main.findViewById(R.id.accountButton);
        assertEquals(main.getResources().getColor(R.color.textColor), account.getCurrentTextColor());
    }

    @Test
    public void backPressWarnsThenASecondWithinASecondCloses() throws Exception {
        // The first press only warns. After two seconds the next press warns again; the reset
        // makes sure the check sees this new toast. A third press right after it finishes the
        // activity and starts nothing.
        MainActivity main = start(MainActivity.class, null);
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(2000);
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static int iconOf(Button button) {
        // getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon drawn
        // above the text. The shadow gives the resource it was created from.
        Drawable top = button.getCompoundDrawables()[1];
        return shadowOf(top).getCreatedFromResId();
    }
}

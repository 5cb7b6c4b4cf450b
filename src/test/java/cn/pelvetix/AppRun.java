package cn.pelvetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: with the stand-in servers of stubs/server running, it starts the
 * app under Robolectric from LaunchActivity, starts each activity that the app asks for as
 * Android would, and prints what each screen shows. The README's start command runs it.
 */
public class AppRun extends AppTestBase {

    @Test
    public void run() throws Exception {
        startServer("AppServer", 8080);
        startServer("PortalServer", 8090);
        Activity screen = start(LaunchActivity.class, null);
        show(screen);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            show(screen);
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /** Each text and picture that stands on the screen, in the order of the views. */
    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int picture = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("   [picture " + view.getResources().getResourceEntryName(picture) + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

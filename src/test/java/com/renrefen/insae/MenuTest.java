package com.renrefen.insae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

/**
 * Checks the side menu after login. The menu button opens and closes the sliding panel, and
 * choosing an option runs that option and closes the panel. A pushed screen replaces the options
 * with its own. Back pops pushed screens but does not leave once logged in, and before login back
 * ends the app. The panel's state is read only after frames have been drawn.
 */
public class MenuTest extends AppTestBase {
    /**
     * Returns the panel's state once its slide has had 60 frames of 16 ms each, which is 960 ms of
     * app time.
     */
    private PanelState panel() {
        // The panel slides as frames are drawn, so draw frames for a second.
        View screen = activity.getWindow().getDecorView();
        // The bitmap only serves as a drawing target and is sized to the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        return ((SlidingUpPanelLayout) find(R.id.sliding_layout)).getPanelState();
    }

    @Test
    public void menuButtonTogglesThePanelAndAnOptionRunsAndClosesIt() {
        login();
        assertEquals(View.VISIBLE, find(R.id.bmenu).getVisibility());
        // With no screen pushed, the menu offers exactly these two options, in this order.
        assertEquals(Arrays.asList("Escanear", "Fichar"), texts(find(R.id.options)));
        click(R.id.bmenu);
        assertEquals(PanelState.EXPANDED, panel());
        click(R.id.bmenu);
        assertEquals(PanelState.COLLAPSED, panel());

        click(R.id.bmenu);
        // The panel is open when the option is tapped, so this also checks that choosing an option
        // closes it.
        tapOption("Fichar");
        assertEquals(PanelState.COLLAPSED, panel());
        waitFor(() -> texts().contains("Desliza para FICHAR ENTRADA"));
        // The pushed clocking screen replaces the options with a single back option.
        assertEquals(Arrays.asList("Volver"), texts(find(R.id.options)));
    }

    @Test
    public void backAfterLoginPopsThePushedScreenWithItsMenuThenShowsTools() {
        login();
        tapOption("Fichar");
        // Choosing an option pushes exactly one back-stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList("Escanear", "Fichar"), texts(find(R.id.options)));
        // With the back stack empty, back after login does not finish the activity and leaves the
        // tools list showing.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(texts().contains(activity.getString(R.string.toolsm)));
    }

    @Test
    public void backBeforeLoginLeavesTheApp() {
        activity = launch(SIM);
        // Before login, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slidingTheOutButtonEndsTheApp() {
        login();
        // Tapping the out control's inner wrapper acts as the slide, which finishes the activity.
        find(R.id.out).findViewById(R.id.bottom_wrapper).performClick();
        assertTrue(activity.isFinishing());
    }
}

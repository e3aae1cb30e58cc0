/*
 * Checks the two-state slide switch: setting its state in code must stay silent, while user
 * touches call the open or close listener. The switch is placed at 200 by 60 pixels inside a
 * frame, and touch events are sent at height 30, the vertical middle. Listener calls are recorded
 * by name so that their order can be compared as one string.
 */
package com.zendara.beacon.activity.customerview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideSwitchTest {
    private SlideSwitch sw;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sw = new SlideSwitch(activity);
        FrameLayout root = new FrameLayout(activity);
        // A fixed size gives the touches known positions: x 50 lies in the left part and x 150 in
        // the right part of the 200-pixel width.
        root.addView(sw, new FrameLayout.LayoutParams(200, 60));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is set after layout, so only calls made during the tests are recorded.
        sw.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                calls.add("open");
            }

            @Override
            public void close() {
                calls.add("close");
            }
        });
    }

    private void touch(int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 30, 0);
        sw.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void setStateDoesNotCallTheListener() {
        sw.setState(true);
        sw.setState(false);
        sw.setState(true);
        // Three changes in code produce no listener calls.
        assertEquals(0, calls.size());
    }

    @Test
    public void tapAndDragCallTheListener() {
        sw.setState(false);
        touch(MotionEvent.ACTION_DOWN, 50);
        // A tap with no drag flips the off switch to on.
        touch(MotionEvent.ACTION_UP, 50);
        assertEquals("[open]", calls.toString());

        // Dragging the knob from the on side to the off side closes it.
        touch(MotionEvent.ACTION_DOWN, 150);
        // The knob moves 140 pixels to the left in two steps before release.
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_MOVE, 10);
        touch(MotionEvent.ACTION_UP, 10);
        assertEquals("[open, close]", calls.toString());
    }
}

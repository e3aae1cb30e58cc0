/*
 * Checks the list view that shows a delete popup for a row swiped to the left, while a plain tap
 * still clicks the row. The setup fills the list with four rows in a bare activity and records
 * every row click and delete-button call in two lists, so each test can compare them as strings.
 */
package com.zendara.beacon.activity.customerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import com.zendara.beacon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeleteItemListViewTest {
    /**
     * The list under test, laid out as the activity's whole content.
     */
    private DeleteItemListView list;
    /**
     * Positions reported by the delete button, in call order.
     */
    private final List<Integer> deleted = new ArrayList<Integer>();
    /**
     * Positions reported by the ordinary row-click listener.
     */
    private final List<Integer> clicked = new ArrayList<Integer>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DeleteItemListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c", "d"}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add(position);
            }
        });
        list.setDelButtonClickListener(new DeleteItemListView.DelButtonClickListener() {
            @Override
            public void clickHappend(int position) {
                deleted.add(position);
            }
        });
        activity.setContentView(list);
        // Runs the queued main-looper work, so the rows are laid out before the tests read their
        // bounds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event uses the same down and event time, because these tests depend only on
        // position and action.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private float rowCenterY(int position) {
        // Children are indexed from the first visible row, so the position is shifted by it; with
        // all four rows on screen the shift is 0.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return (row.getTop() + row.getBottom()) / 2f;
    }

    @Test
    public void swipeShowsDeleteButtonThatReportsTheRow() {
        // A leftward swipe of 150 pixels in two moves, from x 300 to 150, along the middle of the
        // third row.
        float y = rowCenterY(2);
        touch(MotionEvent.ACTION_DOWN, 300, y);
        touch(MotionEvent.ACTION_MOVE, 250, y);
        touch(MotionEvent.ACTION_MOVE, 150, y);
        touch(MotionEvent.ACTION_UP, 150, y);
        // Lets any posted popup display finish before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // The swipe is not a row click.
        assertEquals(0, clicked.size());

        // The button sits in the popup's own content view, not in the list.
        popup.getContentView().findViewById(R.id.delete_item_button).performClick();
        // The reported position is that of the swiped row, and the press also closes the popup.
        assertEquals("[2]", deleted.toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void tapStillClicksTheRow() {
        float y = rowCenterY(1);
        // Down and up at the same point make a tap with no horizontal movement.
        touch(MotionEvent.ACTION_DOWN, 100, y);
        touch(MotionEvent.ACTION_UP, 100, y);
        // The list performs the click after the pressed-state delay.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[1]", clicked.toString());
        assertEquals(0, deleted.size());
    }
}

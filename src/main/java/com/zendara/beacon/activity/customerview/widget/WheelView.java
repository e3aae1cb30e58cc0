/*
 * A scrollable vertical picker. onDraw asks the adapter for a view for each nearby index, measures
 * it inside a detached FrameLayout and draws it shifted by its distance from currentItem plus
 * scrollingOffset. Drags call doScroll directly, while flings, taps and the final snap run a
 * Scroller that computeScroll turns into per-frame doScroll deltas. doScroll alone moves the
 * offset and switches currentItem once the middle crosses half a row.
 */
package com.zendara.beacon.activity.customerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.zendara.beacon.activity.customerview.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items with the current item in the middle between two lines.
 * Dragging, flinging or tapping an item above or below moves the current item; every change of
 * the current item is reported to the changing listeners. The first and last items are stops.
 */
public class WheelView extends View {
	/**
	 * onMeasure asks for this many rows when the parent leaves the height open.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 300;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	/** How far the items are moved down from their resting place, in pixels. */
	private int scrollingOffset = 0;
	/**
	 * Fraction of a pixel left over from earlier drag events, carried so that slow drags still add
	 * up; cleared on each new touch.
	 */
	private float scrollRemainder = 0;
	/**
	 * Set in onMeasure to 40dp or to the first item's measured height; row positions and the drag
	 * rounding divide by it.
	 */
	private int itemHeight = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/** Parent for the item views; they are measured and drawn here, never attached. */
	private final FrameLayout itemParent;
	private final SparseArray<View> itemViews = new SparseArray<View>();

	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	/**
	 * Scroller Y already applied; each Scroller run starts at 0, so computeScroll passes doScroll
	 * only the change since the last frame.
	 */
	private int lastScrollY;
	private final Paint linePaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemParent = new FrameLayout(context);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling or snap so the finger takes over from the current
				// offset.
				scroller.forceFinished(true);
				scrollRemainder = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, and the items follow the finger.
				// Example: remainder 0.4 and distanceY -2.7 give total 3.1, so the items move 3 px
				// down and 0.1 is kept.
				float total = scrollRemainder - distanceY;
				scrollRemainder = total - (int) total;
				doScroll((int) total);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int count = viewAdapter.getItemsCount();
				// Limits measured from the current position: with 10 items, currentItem 3,
				// itemHeight 100 and offset 20, items may move down 280 px (item 0 in the middle)
				// or up 620 px (item 9).
				int maxY = currentItem * itemHeight - scrollingOffset;
				int minY = -(count - 1 - currentItem) * itemHeight - scrollingOffset;
				startScrolling();
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, minY, maxY);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Rows between the tap and the middle, rounded: height 500, itemHeight 100 and a
				// tap at y 380 give 1.3, so 1, and the item below becomes the target. Taps on the
				// middle row or beyond either end do nothing.
				int rows = Math.round((e.getY() - getHeight() / 2f) / itemHeight);
				int target = currentItem + rows;
				if (rows != 0 && target >= 0 && target < viewAdapter.getItemsCount()) {
					startScrolling();
					// Moving by -rows row heights brings the target to the middle; subtracting
					// scrollingOffset also removes an unfinished drag, so the wheel ends at rest.
					scroller.startScroll(0, 0, 0, -rows * itemHeight - scrollingOffset, SCROLL_DURATION);
				}
				return true;
			}
		});
		linePaint.setColor(Color.rgb(0xBD, 0xBD, 0xBD));
		linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
	}

	/** The current item stays where it is. */
	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		// Views of the old adapter must not reach the new one as convertView.
		itemViews.clear();
		requestLayout();
		invalidate();
	}

	/** Indexes outside the adapter and the current index are ignored. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		// Ending a running animation and clearing the offset makes the new item rest exactly in
		// the middle instead of continuing the old motion.
		scroller.forceFinished(true);
		scrollingOffset = 0;
		changeCurrentItem(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		int old = currentItem;
		currentItem = index;
		invalidate();
		// A copy is iterated so that a listener may add listeners while it is being called.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private boolean hasItems() {
		return viewAdapter != null && viewAdapter.getItemsCount() > 0;
	}

	private View itemView(int index) {
		// The cached view, or null on first use, is offered for reuse, and whatever the adapter
		// returns replaces it in the cache.
		View v = viewAdapter.getItem(index, itemViews.get(index), itemParent);
		itemViews.put(index, v);
		return v;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
				getResources().getDisplayMetrics());
		if (hasItems()) {
			View first = itemView(0);
			int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
					? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
			ViewGroup.LayoutParams lp = first.getLayoutParams();
			int heightSpec = lp != null && lp.height > 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			first.measure(widthSpec, heightSpec);
			width = first.getMeasuredWidth();
			if (first.getMeasuredHeight() > 0) {
				itemHeight = first.getMeasuredHeight();
			}
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int centerTop = (getHeight() - itemHeight) / 2;
		if (hasItems()) {
			int count = viewAdapter.getItemsCount();
			// Rows drawn on each side, one more than fit so that rows sliding in at the edges
			// show: height 500 and itemHeight 100 give 500/100/2+1 = 3.
			int half = getHeight() / itemHeight / 2 + 1;
			for (int i = Math.max(0, currentItem - half); i <= Math.min(count - 1, currentItem + half); i++) {
				View v = itemView(i);
				v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				v.layout(0, 0, width, itemHeight);
				canvas.save();
				canvas.translate(0, centerTop + (i - currentItem) * itemHeight + scrollingOffset);
				v.draw(canvas);
				canvas.restore();
			}
		}
		canvas.drawLine(0, centerTop, width, centerTop, linePaint);
		canvas.drawLine(0, centerTop + itemHeight, width, centerTop + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || !hasItems()) {
			return false;
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// The detector runs first, so a fling started by this ACTION_UP already keeps the Scroller
		// busy, and the snap waits until computeScroll sees it finish.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished()) {
				justify();
			}
			invalidate();
		}
	}

	private void startScrolling() {
		lastScrollY = 0;
		invalidate();
	}

	/** Scrolls back so that the current item rests between the lines. */
	private void justify() {
		if (scrollingOffset != 0) {
			startScrolling();
			scroller.startScroll(0, 0, 0, -scrollingOffset, SCROLL_DURATION);
		}
	}

	/** Moves the items by delta pixels; the item nearest the middle becomes the current one. */
	private void doScroll(int delta) {
		int count = viewAdapter.getItemsCount();
		scrollingOffset += delta;
		// Rounds the offset to whole rows; Java's % keeps the sign, so rest is checked against
		// half a row on both sides. Example: itemHeight 100, currentItem 5 and offset 160 give
		// steps 1 and rest 60, so steps becomes 2 and item 3 becomes current.
		int steps = scrollingOffset / itemHeight;
		int rest = scrollingOffset % itemHeight;
		if (rest > itemHeight / 2) {
			steps++;
		} else if (rest < -itemHeight / 2) {
			steps--;
		}
		int pos = Math.max(0, Math.min(count - 1, currentItem - steps));
		// The offset is restated relative to the new item: 160 - 2*100 = -40, so nothing jumps on
		// screen.
		int offset = scrollingOffset - (currentItem - pos) * itemHeight;
		// Beyond item 0 or the last item the offset is cut to 0, so the ends act as stops.
		if ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0)) {
			offset = 0;
		}
		scrollingOffset = offset;
		if (pos != currentItem) {
			changeCurrentItem(pos);
		}
		invalidate();
	}
}

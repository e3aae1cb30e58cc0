package com.zendara.beacon.activity.customerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendara.beacon.R;

/**
 * A ListView whose row shows a delete button after a sideways swipe on it. Tapping the button
 * hides it and reports the row's position to the DelButtonClickListener; touching anywhere else
 * in the list only hides it. Taps and vertical scrolls reach the rows and the list as usual.
 */
public class DeleteItemListView extends ListView {

	public interface DelButtonClickListener {
		void clickHappend(int position);
	}

	private final int touchSlop;
	private final PopupWindow deletePopup;
	private final View deleteButton;
	private DelButtonClickListener delButtonClickListener;

	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	/** The current gesture went up or down first, so it stays a scroll. */
	private boolean verticalGesture = false;
	/** The current gesture is a swipe or the tap that hid the button; the list does not see it. */
	private boolean swallowGesture = false;
	private int deletePosition = INVALID_POSITION;

	public DeleteItemListView(Context context) {
		this(context, null);
	}

	public DeleteItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		deleteButton = LayoutInflater.from(context).inflate(R.layout.item_delete_button, null);
		// Measured once up front, so showDeleteButton has its size before the popup has ever been
		// shown.
		deleteButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		deletePopup = new PopupWindow(deleteButton, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePopup.dismiss();
				if (delButtonClickListener != null) {
					delButtonClickListener.clickHappend(deletePosition);
				}
			}
		});
	}

	public void setDelButtonClickListener(DelButtonClickListener listener) {
		delButtonClickListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swallowGesture = false;
			verticalGesture = false;
			// A touch while the button shows only hides it. The rest of that gesture is swallowed,
			// so it does not tap a row.
			if (deletePopup.isShowing()) {
				deletePopup.dismiss();
				swallowGesture = true;
				return true;
			}
			downX = ev.getX();
			downY = ev.getY();
			// A touch below the last row gives INVALID_POSITION, and a swipe from there does
			// nothing.
			downPosition = pointToPosition((int) downX, (int) downY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (swallowGesture) {
				return true;
			}
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// Sideways travel must pass the slop and exceed the vertical travel. Once the vertical
			// travel has passed the slop, this gesture cannot become a swipe.
			if (!verticalGesture && downPosition != INVALID_POSITION && dx > touchSlop && dx > dy) {
				// The row and the list drop what they started, as for any stolen gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				swallowGesture = true;
				showDeleteButton(downPosition);
				return true;
			}
			if (dy > touchSlop) {
				verticalGesture = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Up or cancel ends a swallowed gesture here, and the flag is cleared for the next
			// one.
			if (swallowGesture) {
				swallowGesture = false;
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Puts the button over the right end of the row, centred vertically. */
	private void showDeleteButton(int position) {
		// Children count from the first visible row: position 12 with first visible 10 is child 2.
		View row = getChildAt(position - getFirstVisiblePosition());
		deletePosition = position;
		int xoff = row.getWidth() - deleteButton.getMeasuredWidth();
		// showAsDropDown places the popup below the row. Going up by half of both heights centres
		// it: a row of 80 and a button of 40 give -60, so the button covers 20 to 60 of the row.
		int yoff = -(row.getHeight() + deleteButton.getMeasuredHeight()) / 2;
		deletePopup.showAsDropDown(row, xoff, yoff);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Hidden here so the popup does not outlive the window it is anchored to.
		deletePopup.dismiss();
		super.onDetachedFromWindow();
	}
}

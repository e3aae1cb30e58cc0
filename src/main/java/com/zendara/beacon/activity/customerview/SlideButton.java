/*
 * Turns a press and release into at most one onUp or onDown callback. onTouchEvent records where
 * the press starts, and on release or cancel it hands the vertical distance to throwEvent.
 * throwEvent restores the normal background and picks the callback by eventMode.
 */
package com.zendara.beacon.activity.customerview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical swipe button. It measures vertical travel in screen coordinates.
 */
public class SlideButton extends View {

	public enum EVENT_MODE {
		SLIDER, UP, DOWN
	}

	/**
	 * Minimum travel in pixels for SLIDER mode; a move of 10 px or less fires nothing.
	 */
	private int mOffSet = 10;
	private Drawable normalBkg = null;
	private Drawable pressedBkg = null;
	private EVENT_MODE eventMode = EVENT_MODE.SLIDER;
	private SlideListener listener = null;
	private int eventStartY;

	public void setEventMode(EVENT_MODE eventMode) {
		this.eventMode = eventMode;
	}

	public void setBK(Drawable nor, Drawable pressed) {
		normalBkg = nor;
		pressedBkg = pressed;
	}

	public SlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SlideButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideButton(Context context) {
		this(context, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);
		int wholeY = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			eventStartY = (int) event.getRawY();
			if (pressedBkg != null) {
				// The pressed background is shown only if setBK supplied one.
				this.setBackground(pressedBkg);
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			wholeY = (int) (event.getRawY() - eventStartY);
			throwEvent(wholeY);
			break;
		}
		// A cancelled gesture is treated like a release, so it can still fire a callback.
		case MotionEvent.ACTION_CANCEL: {
			wholeY = (int) (event.getRawY() - eventStartY);
			throwEvent(wholeY);
			break;
		}
		default:
			break;
		}

		// Returning true, including for DOWN, makes this view receive the rest of the gesture.
		return true;
	}

	private void throwEvent(int offSet) {
		if (normalBkg != null) {
			this.setBackground(normalBkg);
		}
		if (eventMode == EVENT_MODE.SLIDER) {
			// Example: a press at y 500 and release at 480 gives -20, beyond 10, so onUp fires; a
			// release at 505 gives 5 and nothing fires.
			if (offSet < 0) {
				if (Math.abs(offSet) > mOffSet) {
					if (listener != null) {
						listener.onUp();
					}
					Log.e("OnClick", "Up");
				}
			} else {
				if (Math.abs(offSet) > mOffSet) {
					if (listener != null) {
						listener.onDown();
					}
					Log.e("OnClick", "Down");
				}
			}
		} else if (eventMode == EVENT_MODE.DOWN) {
			if (listener != null) {
				listener.onDown();
			}
		} else {
			if (listener != null) {
				listener.onUp();
			}
		}
	}

	public void setSlideListener(SlideListener listener) {
		this.listener = listener;
	}

	public static interface SlideListener {
		public void onUp();

		public void onDown();
	}

}

package com.zendara.beacon.activity.customerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * On/off switch drawn on a canvas. A tap toggles it; dragging the knob past the middle and
 * letting go sets the side it ends on. Only such user actions call the SlideListener; setState
 * changes the state silently.
 */
public class SlideSwitch extends View {

	public interface SlideListener {
		void open();

		void close();
	}

	private static final int COLOR_ON = Color.rgb(0x4C, 0xAF, 0x50);
	private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int touchSlop;

	private boolean isOpen = false;
	private String onTip = "";
	private String offTip = "";
	private SlideListener listener;

	private float downX;
	private boolean dragging = false;
	/** Knob position while dragging, 0 (off side) to 1 (on side). */
	private float dragFraction;

	public SlideSwitch(Context context) {
		this(context, null);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
	}

	public void setSlideListener(SlideListener listener) {
		this.listener = listener;
	}

	/** Shows the state without calling the listener. */
	public void setState(boolean open) {
		isOpen = open;
		invalidate();
	}

	public void setOnTip(String tip) {
		onTip = tip;
		invalidate();
	}

	public void setOffTip(String tip) {
		offTip = tip;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		// 64 x 30 dp unless the parent's spec forces another size.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float radius = h / 2;
		// The 0.5 threshold matches the one used on release, so the colour shows the side the
		// switch will end on.
		float fraction = dragging ? dragFraction : (isOpen ? 1f : 0f);
		boolean onLook = fraction >= 0.5f;

		paint.setColor(onLook ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// The label sits in the half the knob has left free.
		paint.setColor(Color.WHITE);
		float textY = h / 2 - (paint.descent() + paint.ascent()) / 2;
		if (onLook) {
			// The on label is centred in the part left of the knob's end place. At 64 x 30 the on
			// label is at 17 and the off label at 30 + 17 = 47.
			canvas.drawText(onTip, (w - h) / 2, textY, paint);
		} else {
			canvas.drawText(offTip, h + (w - h) / 2, textY, paint);
		}

		// The knob centre travels from radius to w - radius, a distance of w - h.
		float knobX = radius + fraction * (w - h);
		// Inset by h/10 from the track edge: 3 dp at a height of 30.
		canvas.drawCircle(knobX, radius, radius - h / 10, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float travel = getWidth() - getHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragging = false;
			// Keeps a scrolling parent from taking the gesture during a drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			// Guards against a zero or negative travel when the width is not larger than the
			// height.
			if (dragging && travel > 0) {
				float start = isOpen ? 1f : 0f;
				// Measured from the state at the down event. With a travel of 34, a closed switch
				// dragged 20 gives 0.59; the result is clamped to 0..1.
				dragFraction = Math.max(0f, Math.min(1f, start + dx / travel));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				// A drag that ends on the side it started from changes nothing and calls no
				// listener.
				changeByUser(dragFraction >= 0.5f);
			} else {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// The state is unchanged; the redraw puts the knob back on its state's side.
			invalidate();
			return true;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// The click listener runs before the toggle, so it still sees the old state.
		super.performClick();
		changeByUser(!isOpen);
		return true;
	}

	private void changeByUser(boolean open) {
		// The listener is called only when the state really changes.
		boolean changed = open != isOpen;
		isOpen = open;
		invalidate();
		if (changed && listener != null) {
			if (open) {
				listener.open();
			} else {
				listener.close();
			}
		}
	}
}

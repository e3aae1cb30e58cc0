/*
 * Supplies a String array to a WheelView through AbstractWheelTextAdapter's item layout, styling
 * the item at the index chosen at construction.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.widget.adapters.AbstractWheelTextAdapter;

/**
 * The texts a WheelView shows for a choice; the item at currentIndex is drawn larger and darker.
 */
public class RelationAdapter extends AbstractWheelTextAdapter {
	private final String[] items;
	/**
	 * Set once; moving the wheel does not move the highlight, which stays on this index unless a
	 * new adapter is made.
	 */
	private final int currentIndex;

	public RelationAdapter(Context context, String[] items, int currentIndex) {
		super(context, R.layout.item_wheel_text, R.id.wheel_item_text);
		this.items = items;
		this.currentIndex = currentIndex;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return items[index];
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = super.getItem(index, convertView, parent);
		TextView text = getTextView(view);
		// Both branches set colour and size because a reused convertView may still carry the other
		// style.
		if (index == currentIndex) {
			text.setTextColor(Color.rgb(0x21, 0x21, 0x21));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			text.setTextColor(Color.rgb(0x9E, 0x9E, 0x9E));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		return view;
	}
}

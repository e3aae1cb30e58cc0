package com.zendara.beacon.activity.customerview.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are texts shown in a TextView of an item layout.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected final Context context;
	private final int itemResource;
	private final int itemTextResource;

	/** itemTextResource is the id of the TextView inside itemResource. */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		// The item layout must contain a TextView with id itemTextResource, or getTextView fails.
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent without attaching, so the parent's layout params are
			// applied.
			convertView = LayoutInflater.from(context).inflate(itemResource, parent, false);
		}
		// Set on every call, because a reused view still shows the text of its last index.
		getTextView(convertView).setText(getItemText(index));
		return convertView;
	}

	protected TextView getTextView(View itemView) {
		return (TextView) itemView.findViewById(itemTextResource);
	}
}

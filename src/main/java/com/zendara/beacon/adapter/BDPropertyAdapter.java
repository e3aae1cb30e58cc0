/*
 * Feeds a list view with points of interest, one row per entry showing a 1-based sequence number,
 * then the entry's phone number followed by its name. The constructor replaces a null list with an
 * empty one, so getCount and getView never touch a null list. Rows reuse recycled views through a
 * holder kept in the view tag. Tapping a row's full-width area reports the row's view, parent and
 * position to the callback as an item-detail event.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.MapController.IdaMap.IdaMapView;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.util.ConstantTable;

import java.util.ArrayList;
import java.util.List;

/**
 * 电话号码adapter
 */
public class BDPropertyAdapter extends BaseAdapter {
    private Context mContext;
    private List<IdaMapView.IdaPoiInfo> idaList;
    private LayoutInflater infoInflater;
    private ListItemClickHelp clickCB;

    /**
     * The list is kept by reference and not copied, so changes the caller makes to that same list
     * reach getCount and getView directly.
     */
    public BDPropertyAdapter(Context context, List<IdaMapView.IdaPoiInfo> idaList, ListItemClickHelp clickCB) {
        this.mContext = context;
        this.infoInflater = LayoutInflater.from(context);
        this.idaList = idaList;
        if (this.idaList == null) {
            this.idaList = new ArrayList<IdaMapView.IdaPoiInfo>();
        }
        this.clickCB = clickCB;
    }

    @Override
    public int getCount() {
        return idaList.size();
    }

    @Override
    public Object getItem(int position) {
        return idaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row needs its holder built and its fonts applied; a recycled row
        // already carries both in its tag.
        if (convertView == null) {
            convertView = infoInflater.inflate(R.layout.item_bd_property_list, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.seq = (TextView) convertView.findViewById(R.id.num);
            holder.fullclick = (LinearLayout) convertView.findViewById(R.id.full_click);

            convertView.setTag(holder);

            BaseApplication.getInstance().updateFonts(holder.name);
            BaseApplication.getInstance().updateFonts(holder.seq);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final copies let the click listener below capture the view, parent and position of this
        // particular binding.
        final View itemView = convertView;
        final int itemPosition = position;
        final ViewGroup listParent = parent;
        // Positions outside the list return the row without updating its text or listener.
        if ((position < idaList.size()) && (position > -1)) {
            final IdaMapView.IdaPoiInfo info = idaList.get(position);

            // Position 0 is shown as "1、" and position 4 as "5、".
            holder.seq.setText(String.valueOf(position + 1) + "、");
            holder.name.setText(info.phoneNum + " " + info.name);
            // A new listener replaces the one set when this view was bound to another position, so
            // a recycled row reports its current position.
            holder.fullclick.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With a null callback, taps do nothing.
                    if (clickCB != null) {
                        clickCB.onClick4List(itemView, listParent, itemPosition, ConstantTable.EVENT_ITEM_DETAIL);
                    }
                }
            });
        }

        return convertView;
    }

    public final class ViewHolder {
        public LinearLayout fullclick;
        public TextView name;
        public TextView seq;
    }
}

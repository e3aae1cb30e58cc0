/*
 * Feeds a grid of devices in which the device cells are followed by one extra trailing cell
 * holding an add button. getCount reports the list size plus one, and getView picks the cell kind
 * from the position. Positions inside the list show the device name on a background built from the
 * device's colour, and the position equal to the list size shows the add button. Taps reach the
 * callback as an item-detail event for a device or an item-add event for the extra cell.
 * updateListData swaps the backing list using the same null-to-empty rule as the constructor.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * gridview 数据适配器
 */
public class deviceGridviewAdapter extends BaseAdapter {
    private static final float[] TOGGLE_OFF_COLOR = {0.308f, 0.609f, 0.082f, 0, 0, 0.308f, 0.609f, 0.082f, 0, 0,
            0.308f, 0.609f, 0.082f, 0, 0, 0, 0, 0, 1, 0};
    private static final ColorMatrixColorFilter toggle_off_color = new ColorMatrixColorFilter(TOGGLE_OFF_COLOR);

    private List<IdaDeviceInfo> idaList;
    private Context mContext;
    private LayoutInflater infoInflater;
    private ListItemClickHelp clickCB;

    public deviceGridviewAdapter(Context context, List<IdaDeviceInfo> idaList, ListItemClickHelp clickCB) {
        this.mContext = context;
        this.infoInflater = LayoutInflater.from(context);
        this.idaList = idaList;
        if (this.idaList == null) {
            this.idaList = new ArrayList<IdaDeviceInfo>();
        }

        this.clickCB = clickCB;
    }

    /**
     * Only the reference is replaced and notifyDataSetChanged is not called here, so the caller
     * must call it for the grid to redraw with the new data.
     */
    public void updateListData(List<IdaDeviceInfo> idaList) {
        this.idaList = idaList;
        if (this.idaList == null) {
            this.idaList = new ArrayList<IdaDeviceInfo>();
        }
    }

    /**
     * For example, 3 devices give a count of 4: positions 0 to 2 are devices and position 3 is the
     * add cell. An empty list still yields the single add cell.
     */
    @Override
    public int getCount() {
        // 返回List列表的长度再加一
        return idaList.size() + 1;
    }

    /**
     * Valid only for positions below the list size, because the trailing add cell has no backing
     * item.
     */
    @Override
    public Object getItem(int position) {
        return idaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // 返回列表Item的ID
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A holder is built and fonts are applied only when a cell is first inflated; recycled
        // cells bring their holder in the tag.
        if (convertView == null) {
            convertView = infoInflater.inflate(R.layout.item_grid_devices_adapter, parent, false);

            holder = new ViewHolder();

            holder.buttonAdd = (Button) convertView.findViewById(R.id.add_dev);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(holder);

            BaseApplication.getInstance().updateFonts(holder.name);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        final View itemView = convertView;
        final int itemPosition = position;
        final ViewGroup listParent = parent;
        // 当位置在列表范围内时，显示设备名称
        if (position < idaList.size() && position > -1) {
            holder.buttonAdd.setVisibility(View.GONE);
            holder.name.setVisibility(View.VISIBLE);
            IdaDeviceInfo info = idaList.get(position);
            // The device's colour value is turned into a drawable by the helper, and that drawable
            // is set as the name view's own background.
            holder.name.setBackground(Tools.getBackgroundByColor(mContext, info.getColor()));
            holder.name.setText(info.getName());
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != clickCB) {
                        // The detail event carries the cell view, the grid and the device's
                        // position, which indexes directly into the list.
                        clickCB.onClick4List(itemView, listParent, itemPosition, ConstantTable.EVENT_ITEM_DETAIL);
                    }
                }
            });
        } else { // 否则，显示添加按钮，对其监听

            // Reached for the position equal to the list size, the trailing cell counted by
            // getCount.
            holder.buttonAdd.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.GONE);
            holder.buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != clickCB) {
                        // The add event's position equals the current list size, so the callback
                        // can tell it apart from any device position.
                        clickCB.onClick4List(itemView, listParent, itemPosition, ConstantTable.EVENT_ITEM_ADD);
                    }
                }
            });
        }
        return convertView;
    }

    public final class ViewHolder {
        public Button buttonAdd;
        public TextView name;
    }
}

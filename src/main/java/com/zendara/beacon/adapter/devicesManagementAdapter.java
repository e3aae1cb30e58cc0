/*
 * Builds one row per child, showing the child's name above a horizontal strip with one tile per
 * non-null device followed by a final add tile. Unlike the other adapters, getView inflates a
 * fresh row on every call and ignores the recycled view. Because the strip is filled by appending
 * child views, a reused row would still hold the tiles from its previous binding. Device tiles
 * keep their device id in the name view's tag and report a detail event with the row position and
 * that id to the extended callback. The add tile reports an add event with id 0. updateListData
 * swaps the list using the same null-to-empty rule as the constructor.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.customerview.ListItemClickHelpEX;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 孩子设备管理数据适配器
 */
public class devicesManagementAdapter extends BaseAdapter {
    private static final float[] TOGGLE_OFF_COLOR = {0.308f, 0.609f, 0.082f, 0, 0, 0.308f, 0.609f, 0.082f, 0, 0,
            0.308f, 0.609f, 0.082f, 0, 0, 0, 0, 0, 1, 0};
    private static final ColorMatrixColorFilter toggle_off_color = new ColorMatrixColorFilter(TOGGLE_OFF_COLOR);

    private List<IdaKidInfo> idaList;
    private Context mContext;
    private LayoutInflater infoInflater;
    private ListItemClickHelpEX clickCB;

    public devicesManagementAdapter(Context context, List<IdaKidInfo> idaList, ListItemClickHelpEX clickCB) {
        this.mContext = context;
        this.infoInflater = LayoutInflater.from(context);
        this.idaList = idaList;
        if (this.idaList == null) {
            this.idaList = new ArrayList<IdaKidInfo>();
        }

        this.clickCB = clickCB;
    }

    /**
     * Only the reference changes and notifyDataSetChanged is not called here, so the caller must
     * call it for the rows to rebuild.
     */
    public void updateListData(List<IdaKidInfo> idaList) {
        this.idaList = idaList;
        if (this.idaList == null) {
            this.idaList = new ArrayList<IdaKidInfo>();
        }
    }

    /**
     * There is exactly one row per child and no extra add row, since each row carries its own add
     * tile at the end of its strip.
     */
    @Override
    public int getCount() {
        // 返回List列表的长度
        return idaList.size();
    }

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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // 每次重新创建，不复用convertView
        convertView = infoInflater.inflate(R.layout.item_mydevices_management_list, parent, false);

        // The holder is never stored in the view tag, because the recycled view is never read
        // back.
        holder = new ViewHolder();

        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.linearLayout4DeviceList = (LinearLayout) convertView.findViewById(R.id.horizontalScrollView);


        BaseApplication.getInstance().updateFonts(holder.name);

        // 当位置在列表范围内时，填充设备列表
        if ((position < idaList.size()) && (position > -1)) {

            IdaKidInfo info = idaList.get(position);
            holder.name.setText(info.getName());

            holder.linearLayout4DeviceList = (LinearLayout) convertView.findViewById(R.id.horizontalScrollView);
            final int itemPosition = position;
            // Null entries in a child's device list get no tile. The device list itself must be
            // non-null, because the loop iterates it directly.
            for (IdaDeviceInfo devInfo : info.getDeviceList()) {
                if (devInfo != null) {
                    // With a null parent, the tile's own root layout attributes are not applied,
                    // and the strip assigns its default layout parameters when the tile is added.
                    View devView = infoInflater.inflate(R.layout.item_horizon_scroll_view_for_device_management, null);
                    TextView textView4Name = (TextView) devView.findViewById(R.id.name);
                    textView4Name.setText(devInfo.getName());

                    Button add = (Button) devView.findViewById(R.id.add_dev);
                    add.setVisibility(View.GONE);

                    ImageView iv = (ImageView) devView.findViewById(R.id.imgbk);
                    // Here the colour background goes on the tile's image view rather than on the
                    // name text, as it does in the grid adapter.
                    iv.setBackground(Tools.getBackgroundByColor(mContext, devInfo.getColor()));
                    iv.setVisibility(View.VISIBLE);
                    holder.linearLayout4DeviceList.addView(devView);

                    // The id is stored as a string so the listener can read it back from the
                    // tapped view: device id 17 becomes "17" and is parsed back to 17 before being
                    // passed on.
                    textView4Name.setTag(String.valueOf(devInfo.getId()));
                    textView4Name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String id = v.getTag().toString();
                            if (id != null) {
                                if (null != clickCB) {
                                    // The row position identifies the child and the parsed id
                                    // identifies the device within that child.
                                    clickCB.onClick4List(ConstantTable.EVENT_ITEM_DETAIL, itemPosition, Integer.valueOf(id));
                                }
                            }
                        }
                    });
                }
            }

            // 显示添加设备按钮
            View devView = infoInflater.inflate(R.layout.item_horizon_scroll_view_for_device_management, null);
            // The add tile reuses the device tile layout, hiding its name and image and showing
            // only the button.
            TextView textView4Name = (TextView) devView.findViewById(R.id.name);
            ImageView iv = (ImageView) devView.findViewById(R.id.imgbk);
            iv.setVisibility(View.GONE);
            textView4Name.setVisibility(View.GONE);

            Button add = (Button) devView.findViewById(R.id.add_dev);
            add.setVisibility(View.VISIBLE);

            // It is appended after the loop, so it sits at the end of the strip after every device
            // tile, even when the child has no devices.
            holder.linearLayout4DeviceList.addView(devView);

            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An add event involves no existing device, so 0 is passed in place of a
                    // device id.
                    clickCB.onClick4List(ConstantTable.EVENT_ITEM_ADD, itemPosition, 0);
                }
            });
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView name;
        public LinearLayout linearLayout4DeviceList;
    }
}

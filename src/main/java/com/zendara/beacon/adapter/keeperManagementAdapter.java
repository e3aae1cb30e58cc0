/*
 * Lists guardians with their avatar and relation, followed by one extra row for adding a guardian.
 * getCount is the list size plus one. getView reuses recycled rows through a holder kept in the
 * view tag. For each position it shows either the value section with the guardian's data or the
 * other section with the add button. On a guardian row, tapping the detail area sends an
 * item-detail event. On the extra row, both the add button and the detail area send an item-add
 * event, each carrying the row view, the list and the position. updateListData swaps the backing
 * list using the same null-to-empty rule as the constructor.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 监护人列表数据适配器
 */
public class keeperManagementAdapter extends BaseAdapter {
    private static final float[] TOGGLE_OFF_COLOR = {0.308f, 0.609f, 0.082f, 0, 0, 0.308f, 0.609f, 0.082f, 0, 0,
            0.308f, 0.609f, 0.082f, 0, 0, 0, 0, 0, 1, 0};
    private static final ColorMatrixColorFilter toggle_off_color = new ColorMatrixColorFilter(TOGGLE_OFF_COLOR);

    private List<IdaUserInfo> idaList;
    private Context mContext;
    private LayoutInflater infoInflater;
    private ListItemClickHelp clickCB;

    /**
     * The list is kept by reference and replaced with an empty one when null, so getCount always
     * has a list to measure.
     */
    public keeperManagementAdapter(Context context, List<IdaUserInfo> idaList, ListItemClickHelp clickCB) {
        this.mContext = context;
        this.infoInflater = LayoutInflater.from(context);
        this.idaList = idaList;
        if (this.idaList == null) {
            this.idaList = new ArrayList<IdaUserInfo>();
        }
        this.clickCB =clickCB;
    }

    /**
     * Only the reference changes and notifyDataSetChanged is not called here, so the caller must
     * call it to refresh the list.
     */
    public void updateListData(List<IdaUserInfo> idaList) {
        this.idaList = idaList;
        if (this.idaList == null) {
            this.idaList = new ArrayList<IdaUserInfo>();
        }
    }

    /**
     * For example, 2 guardians give 3 rows, the last being the add row. An empty list gives just
     * the add row.
     */
    @Override
    public int getCount() {
        // 返回List列表的长度再加一
        return idaList.size() + 1;
    }

    /**
     * Valid only for positions below the list size, because the trailing add row has no backing
     * guardian.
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

        if (convertView == null) {
            convertView = infoInflater.inflate(R.layout.item_keeper_management_list, parent, false);

            holder = new ViewHolder();

            holder.linearLayout4ItemValue = (LinearLayout) convertView.findViewById(R.id.item_value);
            holder.img = (RoundedImageView) convertView.findViewById(R.id.imageViewHeader);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.linearLayout4ItemDetail = (LinearLayout) convertView.findViewById(R.id.item_detail);
            holder.linearLayout4Other = (LinearLayout) convertView.findViewById(R.id.other);
            holder.buttonAdd = (Button) convertView.findViewById(R.id.add);

            convertView.setTag(holder);

            BaseApplication.getInstance().updateFonts(holder.name);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final copies let the listeners below report the view, list and position of this
        // particular binding.
        final View itemView = convertView;
        final int itemPosition = position;
        final ViewGroup listParent =parent;
        // 当位置在列表范围内时，显示监护人信息
        if ((position < idaList.size()) && (position > -1)) {
            // A recycled row may previously have been either kind, so both sections' visibility is
            // set in both branches.
            holder.linearLayout4ItemValue.setVisibility(View.VISIBLE);
            holder.linearLayout4Other.setVisibility(View.GONE);

            IdaUserInfo info = idaList.get(position);
            holder.name.setText(info.getName());

            // A new aware wrapper around the holder's image view is made on each bind, and the
            // image loader receives it together with the person display options from the shared
            // wrapper.
            RoundedViewAware imageAware = new RoundedViewAware(holder.img);
            ImageLoader.getInstance().displayImage(info.getImgURL(), imageAware, ImageLoaderWrapper.getWrapper().getPersonOptions());

            // This replaces the name set above, so the row finally displays the guardian's
            // relation.
            holder.name.setText(info.getRelation());

            // The listener is replaced on each bind so a recycled row reports its current
            // position.
            holder.linearLayout4ItemDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCB != null) {
                        clickCB.onClick4List(itemView, listParent, itemPosition, ConstantTable.EVENT_ITEM_DETAIL);
                    }
                }
            });

        } else { // 否则，显示添加按钮，对其监听
            // Reached for the position equal to the list size, the extra row counted by getCount.
            holder.linearLayout4ItemValue.setVisibility(View.GONE);
            holder.linearLayout4Other.setVisibility(View.VISIBLE);

            holder.buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCB != null) {
                        clickCB.onClick4List(itemView, listParent, itemPosition, ConstantTable.EVENT_ITEM_ADD);
                    }
                }
            });

            // The detail area is rebound here too, so a row that previously showed a guardian
            // stops sending that guardian's detail event and the whole area acts as an add
            // control.
            holder.linearLayout4ItemDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCB != null) {
                        clickCB.onClick4List(itemView, listParent, itemPosition, ConstantTable.EVENT_ITEM_ADD);
                    }
                }
            });
        }
        return convertView;
    }

    public final class ViewHolder {
        public RoundedImageView img;
        public LinearLayout linearLayout4ItemValue;
        public LinearLayout linearLayout4ItemDetail;
        public LinearLayout linearLayout4Other;
        public Button buttonAdd;
        public TextView name;
    }
}

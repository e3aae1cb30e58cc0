/*
 * Binds family-member watchers to rows showing the member's relation, avatar and a safety label
 * derived from their distance. getView reuses recycled rows through a holder kept in the view tag.
 * It fills the relation text and starts loading the avatar through the shared image loader. It
 * then sets the avatar border colour and the label by comparing the distance with a fixed warning
 * threshold. Unlike the other adapters, the constructor keeps the list exactly as given, so it
 * must be non-null before the list view asks for a count.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.domain.IdaWatcherInfo;
import com.zendara.beacon.util.ConstantTable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/***
 *
 * 实时定位数据：显示家人头像、家人名字、{安全距离|远距离}
 */
public class ViewKidRealStatusWatchersListAdpter extends BaseAdapter {
    Context mContext;
    LayoutInflater infoInflater;

    private List<IdaWatcherInfo> idaList;
    ListItemClickHelp clickCB;

    /**
     * The list is neither copied nor replaced when null, so the caller must pass a non-null list.
     */
    public ViewKidRealStatusWatchersListAdpter(Context context, List<IdaWatcherInfo> idaList, ListItemClickHelp clickCB) {
        this.mContext = context;
        this.infoInflater = LayoutInflater.from(context);
        this.idaList = idaList;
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


        if (convertView == null) {
            convertView = infoInflater.inflate(R.layout.item_view_kidreal_status, parent, false);
            holder = new ViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
            holder.disText = (TextView) convertView.findViewById(R.id.distanceText);
            holder.roundedImageView = (RoundedImageView) convertView.findViewById(R.id.imageViewHeader);
            // The aware wrapper is made once per inflated row and kept in the holder, so later
            // loads into a recycled row target the same image view.
            holder.roundedViewAware = new RoundedViewAware(holder.roundedImageView);

            convertView.setTag(holder);

            BaseApplication.getInstance().updateFonts(holder.nameText);
            BaseApplication.getInstance().updateFonts(holder.disText);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if ((position < idaList.size()) && (position > -1)) {
            IdaWatcherInfo item = idaList.get(position);
            // The row's title is the watcher's relation rather than a name.
            holder.nameText.setText(idaList.get(position).getRelation());
            // For a distance of 3.14159 this would show "3.14", but one of the two labels below
            // always replaces it, so the label is what the row finally displays.
            holder.disText.setText(String.format("%.2f", idaList.get(position).getDistance()));
            // Starts loading the avatar from the item's URL into the rounded image, with display
            // options supplied by the shared wrapper.
            ImageLoader.getInstance().displayImage(item.getImgURL(), holder.roundedViewAware, ImageLoaderWrapper.getWrapper().getPersonOfNoLoadingOptions());

            // The comparison is strict: a distance exactly equal to the threshold counts as safe,
            // giving a green border and the safe label. Both branches set the border colour, so a
            // recycled row never keeps the previous item's colour.
            if (idaList.get(position).getDistance() > ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE) {
                holder.roundedImageView.setBorderColor(Color.RED);
                holder.disText.setText(mContext.getResources().getString(R.string.too_far));
            } else {
                holder.roundedImageView.setBorderColor(Color.GREEN);
                holder.disText.setText(mContext.getResources().getString(R.string.safe));
            }
        }
        return convertView;
    }

    public final class ViewHolder {
        public TextView nameText;
        public TextView disText;

        public RoundedViewAware roundedViewAware;
        public RoundedImageView roundedImageView;
    }
}

/*
 * Supplies the rows of a kid-management list, each showing the kid's avatar and name. Rows are
 * recycled through a ViewHolder kept in the view's tag. A tap on the row's detail area reports
 * EVENT_ITEM_DETAIL with the row's position to the ListItemClickHelp callback. updateListData
 * swaps the backing list, and the caller then has to notify the adapter.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class myKidManagementAdapter  extends BaseAdapter {
	private Context mContext;

	private LayoutInflater infoInflater;
	private List<IdaKidInfo> idaList;

	private ListItemClickHelp clickCB;

	// grayscale color matrix
	private static final float[] TOGGLE_OFF_COLOR = {             0.308f, 0.609f, 0.082f, 0, 0,
            0.308f, 0.609f, 0.082f, 0, 0,
            0.308f, 0.609f, 0.082f, 0, 0,
            0, 0, 0, 1, 0 };

	private static final ColorMatrixColorFilter toggle_off_color= new ColorMatrixColorFilter(TOGGLE_OFF_COLOR);

	public myKidManagementAdapter(Context context, List<IdaKidInfo> idaList,
								  ListItemClickHelp callBack) {
		mContext = context;
		infoInflater = LayoutInflater.from(context);
		this.idaList = idaList;

		if (idaList == null) {
			this.idaList = new ArrayList<IdaKidInfo>();
		}

		clickCB = callBack;
	}

	/**
	 * Replaces the list without refreshing, and a null list becomes an empty one; the caller must
	 * call notifyDataSetChanged afterwards for the rows to change.
	 */
	public void updateListData(List<IdaKidInfo> idaList) {
		this.idaList = idaList;

		if (idaList == null) {
			this.idaList = new ArrayList<IdaKidInfo>();
		}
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
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		final ViewHolder holder;
		
		// The holder is made once per inflated row and stored as its tag, so the view lookups and
		// the font update run only the first time; a recycled row gets its holder back from the
		// tag.
		if (convertView == null) {
			convertView = infoInflater.inflate(R.layout.item_mykid_management_list, parent,
					false);
			holder = new ViewHolder();
			holder.img = (RoundedImageView) convertView.findViewById(R.id.imageViewHeader);
			holder.name = (TextView) convertView.findViewById(R.id.name);

			holder.linearLayout4ItemDetail=(LinearLayout)convertView.findViewById(R.id.item_detail);

			convertView.setTag(holder);

			BaseApplication.getInstance().updateFonts(holder.name);
		} else
			holder = (ViewHolder) convertView.getTag();

		// An out-of-range position returns the recycled view unchanged, so it may still show the
		// data of an earlier row.
		if(position >= idaList.size() || position<=-1)
			return convertView;
		IdaKidInfo kid = idaList.get(position);
		holder.name.setText(kid.getName());

		// The avatar is loaded with the general options into a new RoundedViewAware wrapped around
		// the row's image view.
		ImageLoader.getInstance().displayImage(kid.getImgURL(), new RoundedViewAware(holder.img), ImageLoaderWrapper.getWrapper().getOptions());
		holder.name.setText(kid.getName());

		// The click listener is replaced on every bind, so a recycled row reports its current
		// position and not the one it had before.
		final View view=convertView;  //used by event listener
		final int itemPos=position;   //used by event listener
		final ViewGroup parentView=parent;
		holder.linearLayout4ItemDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickCB != null)
					clickCB.onClick4List(view, parentView,itemPos,ConstantTable.EVENT_ITEM_DETAIL);
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		public RoundedImageView img;
		public TextView  name;
		public LinearLayout linearLayout4ItemDetail;
	}


}

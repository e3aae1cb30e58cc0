/*
 * Supplies the rows of a list of SOS clues, each showing location, found time and founder. Rows
 * are recycled through a ViewHolder kept in the view's tag. The detail area reports
 * EVENT_ITEM_DETAIL and the call area reports EVENT_ITEM_ADD to the ListItemClickHelp callback,
 * each with the row's position. For clues from the WeChat source the call area is hidden and the
 * founder is shown after a wechat label. The list is only set in the constructor, where null
 * becomes an empty list.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.BaseApplication;
import com.zendara.beacon.activity.customerview.ListItemClickHelp;
import com.zendara.beacon.domain.IdaSOSClueInfo;
import com.zendara.beacon.util.ConstantTable;

import java.util.ArrayList;
import java.util.List;

public class sosClueAdapter extends BaseAdapter {
	private Context mContext;

	private LayoutInflater infoInflater;
	private List<IdaSOSClueInfo> idaList;
	
	private ListItemClickHelp clickCB;
	
	public sosClueAdapter(Context context, List<IdaSOSClueInfo> idaList,
			ListItemClickHelp callBack) {
		mContext = context;
		infoInflater = LayoutInflater.from(context);
		this.idaList = idaList;

		if (idaList == null) {
			this.idaList = new ArrayList<IdaSOSClueInfo>();
		}
		clickCB = callBack;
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

		// Lookups and font updates happen once per inflated row; a recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			convertView = infoInflater.inflate(R.layout.item_sos_clue_list, parent,
					false);
			holder = new ViewHolder();
			holder.location = (TextView) convertView.findViewById(R.id.location);
			holder.date = (TextView) convertView.findViewById(R.id.time);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.linearLayout4ItemDetail=(LinearLayout)convertView.findViewById(R.id.item_detail);
			holder.linearLayout4Call=(LinearLayout)convertView.findViewById(R.id.call);

			convertView.setTag(holder);

			BaseApplication.getInstance().updateFonts(holder.location);
			BaseApplication.getInstance().updateFonts(holder.date);
			BaseApplication.getInstance().updateFonts(holder.name);
			
		} else
			holder = (ViewHolder) convertView.getTag();
		
		// An out-of-range position returns the recycled view unchanged, with no clue bound to it.
		if(position >= idaList.size() || position<=-1)
			return convertView;
		IdaSOSClueInfo clue = idaList.get(position);
		holder.location.setText(clue.getLocationDetail());

		// With no found time the date view is emptied, so a recycled row shows no other clue's date.
		if (clue.getFoundTime() != null) {
			holder.date.setText(clue.getFoundTime().toString());
		}
		else{
			holder.date.setText("");
		}

		final View view=convertView;  //used by event listener
		// Both listeners are set again on every bind and capture this call's position, so a
		// recycled row never reports a stale index.
		holder.linearLayout4ItemDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickCB != null)
					clickCB.onClick4List(view, parent,position,ConstantTable.EVENT_ITEM_DETAIL);
			}
		});

		holder.linearLayout4Call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickCB != null)
					clickCB.onClick4List(view, parent,position,ConstantTable.EVENT_ITEM_ADD);
			}
		});

		// Visibility is set in both branches, so a recycled row never keeps the state of the
		// previous clue; INVISIBLE hides the call area but keeps its space in the layout.
		if(clue.getSource()== IdaSOSClueInfo.SOURCE.WECHAT){
			holder.linearLayout4Call.setVisibility(View.INVISIBLE);
			holder.name.setText(mContext.getString(R.string.wechat)+":"+clue.getFounder());
		}
		else{
			holder.linearLayout4Call.setVisibility(View.VISIBLE);
			holder.name.setText(clue.getFounder());
		}

		return convertView;
	}
	
	public final class ViewHolder {
		public LinearLayout linearLayout4Call;
		public LinearLayout linearLayout4ItemDetail;
		private TextView location;
		private TextView date;
		public TextView name;
	}
}

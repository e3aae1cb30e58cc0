/*
 * Supplies the rows of a list of kids, each showing an avatar, a name, up to three watcher
 * avatars, an on/off switch and a status message built from the kid's mode, watchers and nearest
 * distance. A tap on the avatar or a change of the switch is passed to the ListItemClickHelp
 * callback with the row, its position and an event constant. notifyDataSetChanged is throttled by
 * canUpdateDetailView together with a Handler, so a burst of refresh requests becomes one refresh
 * now and one delayed retry. getView inflates a new row on every call and points the single shared
 * holder at its views.
 */
package com.zendara.beacon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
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
import com.zendara.beacon.activity.customerview.SlideSwitch;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaWatcherInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class mainKidAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater infoInflater;
	private List<IdaKidInfo> idaList;
	private ListItemClickHelp clickCB;
	/**
	 * One holder instance serves every getView call, so its fields only refer to the row being
	 * built in the current call; the listeners capture final locals instead of reading the holder
	 * later.
	 */
	private ViewHolder holder;
	private String mString4NoWatcher;
	private String mString4with_watcher_pre;
	private String mString4with_watcher_postfix;
	private String mString4too_far;
	private String mString4safe;
	private String mString4Gone;
	private String mString4stop_monitoring;
	private String mString4SOSOn;
	/**
	 * Time of the last accepted refresh; it stays null until the first one, so the first request
	 * always passes.
	 */
	private Date lastUpdate4DetailView = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the adapter, so
	 * delayed retries run on that thread.
	 */
	private Handler refreshHandler = new Handler();
	/**
	 * The retry goes back through the throttle; because at least 200 ms have passed since the last
	 * accepted refresh by the time it runs, it is normally accepted.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	/**
	 * Every status text is read from resources once here, so getView only joins strings that are
	 * already loaded.
	 */
	public mainKidAdapter(Context context, List<IdaKidInfo> idaList,
			ListItemClickHelp callBack) {
		mContext = context;
		infoInflater = LayoutInflater.from(context);
		this.idaList = idaList;
		if (idaList == null) {
			this.idaList = new ArrayList<IdaKidInfo>();
		}
		clickCB = callBack;
		mString4NoWatcher = context.getString(R.string.no_watcher);
		mString4with_watcher_pre = context.getString(R.string.with_watcher_pre);
		mString4with_watcher_postfix = context
				.getString(R.string.with_watcher_postfix);
		mString4too_far = context.getString(R.string.too_far);
		mString4safe = context.getString(R.string.safe);
		mString4Gone = context.getString(R.string.gone);
		mString4stop_monitoring = context.getString(R.string.stop_monitoring);
		mString4SOSOn = context.getString(R.string.lost_time);

		holder = new ViewHolder();
	}

	/**
	 * Replaces the backing list without refreshing; the caller still has to call
	 * notifyDataSetChanged, which may be put off by up to 200 ms.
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

	// with bDelay, refuses a refresh that comes within 200 ms of the last one
	private boolean canUpdateDetailView(boolean bDelay){
		boolean canUpdate=true;
		Date	now=new Date();
		if(bDelay){
			// A refused request leaves the timestamp alone, so a steady stream still gets through
			// about every 200 ms: last accepted at 1000 ms, a request at 1150 ms is refused (150 <
			// 200), and one at 1210 ms is accepted and moves the timestamp to 1210.
			if(lastUpdate4DetailView!=null && now.getTime()-lastUpdate4DetailView.getTime()<200){
				canUpdate=false;
			}
			else{
				lastUpdate4DetailView=now;
			}
		}
		else{
			// Without bDelay the request is always accepted and the 200 ms window starts again
			// from now.
			lastUpdate4DetailView=now;
		}
		return canUpdate;
	}

	// a refused refresh is tried again once the 200 ms are over, so the last change still shows
	@Override
	public void notifyDataSetChanged(){
		if(canUpdateDetailView(true)){
			super.notifyDataSetChanged();
		}
		else{
			// Removing the pending retry first means a burst leaves exactly one retry, and it
			// fires 200 ms after the latest refused call.
			refreshHandler.removeCallbacks(refreshRunnable);
			refreshHandler.postDelayed(refreshRunnable, 200);
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// convertView is not reused; each row is inflated new and the holder fields are pointed at
		// its views.
		View view=infoInflater.inflate(R.layout.item_main_kid_adapter, parent,false);

		holder.img = (RoundedImageView) view.findViewById(R.id.imageViewHeader);
		holder.imgAware = new RoundedViewAware(holder.img);
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.msg = (TextView) view.findViewById(R.id.msg);
	 	holder.keeper1=(RoundedImageView) view.findViewById(R.id.imageKeeper1);
	 	holder.keeper2=(RoundedImageView) view.findViewById(R.id.imageKeeper2);
	 	holder.keeper3=(RoundedImageView) view.findViewById(R.id.imageKeeper3);
	 	holder.keeper1Aware=new RoundedViewAware(holder.keeper1);
	 	holder.keeper2Aware=new RoundedViewAware(holder.keeper2);
	 	holder.keeper3Aware=new RoundedViewAware(holder.keeper3);
	 	holder.switchView = (SlideSwitch) view.findViewById(R.id.switchView);
		holder.sos_status= (TextView) view.findViewById(R.id.sos_status);

		BaseApplication.getInstance().updateFonts(holder.name);
		BaseApplication.getInstance().updateFonts(holder.msg);
		BaseApplication.getInstance().updateFonts(holder.sos_status);
		// An out-of-range position returns a row that already has its fonts but no data bound to
		// it.
		if(position >= idaList.size() || position<=-1)
			return view;
		IdaKidInfo info = idaList.get(position);

		holder.name.setText(info.getName());
		ImageLoader.getInstance().displayImage(info.getImgURL(), holder.imgAware, ImageLoaderWrapper.getWrapper().getOptions());

		// Listeners capture these finals so that a callback reports this row and position, even
		// after the shared holder has moved on to another row.
		final View itemView=view;
		final int itemPos=position;
		final ViewGroup parentView=parent;
		holder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickCB != null)
					clickCB.onClick4List(itemView, parentView, itemPos, ConstantTable.EVENT_ITEM_DETAIL);
			}
		});
		// Opening and closing both report the same EVENT_SWITCH, so the callback cannot tell the
		// direction from the event alone.
		holder.switchView.setSlideListener(new SlideSwitch.SlideListener() {
			@Override
			public void open() {
				if (clickCB != null)
					clickCB.onClick4List(itemView, parentView, itemPos, ConstantTable.EVENT_SWITCH);
			}

			@Override
			public void close() {
				if (clickCB != null)
					clickCB.onClick4List(itemView, parentView, itemPos, ConstantTable.EVENT_SWITCH);
			}

		});
		holder.switchView.setState(info.isCare());

		// All three watcher slots are hidden first, and only the slots that receive a watcher are
		// shown again; with more than three watchers the loop stops after the third.
		holder.keeper1.setVisibility(View.GONE);
		holder.keeper2.setVisibility(View.GONE);
		holder.keeper3.setVisibility(View.GONE);
		if(info.isCare()){
			// A kid whose switch is on shows the avatar unfiltered; when off, the toggle-off
			// filter is applied instead.
			holder.img.setColorFilter(null);
			int i=0;
			for(IdaWatcherInfo w : info.getWatchers4Delay()){
				i++;
				if(i==1){
					holder.keeper1.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(w.getImgURL(), holder.keeper1Aware, ImageLoaderWrapper.getWrapper().getPersonOptions());
				}
				else if(i==2){
					holder.keeper2.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(w.getImgURL(), holder.keeper2Aware, ImageLoaderWrapper.getWrapper().getPersonOptions());
				}
				else if(i==3){
					holder.keeper3.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(w.getImgURL(), holder.keeper3Aware, ImageLoaderWrapper.getWrapper().getPersonOptions());
					break;
				}
			}
		}
		else{
			holder.img.setColorFilter(ConstantTable.TOGGLE_OFF_COLOR_FILTER);
		}

		// The border turns red whenever any watchers are present, whether or not the switch is on.
		if(info.getWatchers4Delay().size() >0) {
			holder.img.setBorderColor(Color.RED);
		}
		else{
			holder.img.setBorderColor(Color.GRAY);
		}

		// In SOS mode the switch is hidden and the SOS status shown; the message is the lost-time
		// label, a newline and the time elapsed since the lost time, or empty when either the SOS
		// info or its lost time is null.
		if(info.getMode()==IdaKidMode.SOS){
			String sosMsg="";
			if(info.getSosInfo() != null && info.getSosInfo().getLostTime() != null){
				sosMsg=mString4SOSOn+"\n"+Tools.getDiffTime(mContext, new Date(), info.getSosInfo().getLostTime());
			}
			holder.msg.setText(sosMsg);
			holder.switchView.setVisibility(View.GONE);
			holder.sos_status.setVisibility(View.VISIBLE);
		}
		else {
			holder.sos_status.setVisibility(View.GONE);
			holder.switchView.setVisibility(View.VISIBLE);
			// Outside SOS mode: switch off gives the stop-monitoring text; switch on with watchers
			// gives the relation message for getShowWatcher; switch on without watchers gives the
			// gone text in LOCAL mode and the no-watcher text otherwise.
			if(info.isCare()){
				if(info.getWatchers4Delay().size()>0){
					IdaWatcherInfo w=info.getShowWatcher();
					if(w != null){
						String strMsg;
						boolean bSafe=false;
						// Only a distance strictly greater than the constant counts as too far, so
						// a distance equal to it is reported as safe.
						if(info.getNearestDistance() > ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE){
							strMsg=mString4with_watcher_pre+w.getRelation()+mString4with_watcher_postfix+"("+mString4too_far+")";
						}
						else{
							bSafe=true;
							strMsg=mString4with_watcher_pre+w.getRelation()+mString4with_watcher_postfix+"("+mString4safe+")";
						}

						// The span bounds come from the first "(" and first ")" in the whole
						// string; for "AB(safe)" fstart goes from 2 to 3 and fend from 8 to 7, so
						// only "safe" is styled and the parentheses are not.
						int fstart=strMsg.indexOf("(");
						if(fstart!=-1){
							SpannableStringBuilder style=new SpannableStringBuilder(strMsg);
							int fend=strMsg.indexOf(")")+1;
							//style the text inside the parentheses: blue when safe, red when too far
							fstart++;
							fend--;
							if(bSafe){
								style.setSpan(new ForegroundColorSpan(Color.BLUE), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								// The size span is given in dip (the true flag), so the
								// highlighted word is 16 dip on any screen density.
								style.setSpan(new AbsoluteSizeSpan(16, true), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							}
							else{
								style.setSpan(new ForegroundColorSpan(Color.RED), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								style.setSpan(new AbsoluteSizeSpan(16, true), fstart, fend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							}
							holder.msg.setText(style);
						}
						else{
							holder.msg.setText(strMsg);
						}
					}
				}
				else{
					if(info.getMode()==IdaKidMode.LOCAL){
						holder.msg.setText(mString4Gone);
					}
					else{
						holder.msg.setText(mString4NoWatcher);
					}
				}
			}
			else{
				holder.msg.setText(mString4stop_monitoring);
			}
		}

		return view;
	}

	/**
	 * Holds the views of one row, plus image-loader wrappers for the avatar and the three watcher
	 * images.
	 */
	public final class ViewHolder {
		public RoundedImageView img;
		public RoundedViewAware imgAware;
		public TextView  name;
		public TextView msg;
		public RoundedImageView keeper1;
		public RoundedImageView keeper2;
		public RoundedImageView keeper3;
		public RoundedViewAware keeper1Aware;
		public RoundedViewAware keeper2Aware;
		public RoundedViewAware keeper3Aware;
		public SlideSwitch switchView;
		public TextView sos_status;
	}
}

/*
 * Builds the drawer view, tags each menu entry with an event constant and gives all entries one
 * click listener that forwards the tag to the host MainActivity. On each resume it refreshes the
 * name and picture from NetServiceHelper's static fields.
 */
package com.zendara.beacon.activity.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.MainActivity;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * MainActivity's left drawer: the user's picture and name, and the menu. A click on an entry is
 * passed to MainActivity.viewClick with the entry's event tag.
 */
public class MenuLeftFragment extends Fragment {
	private RoundedImageView mImgPersonal;
	private TextView mTextName;

	/**
	 * Shared by every entry; the tag set in bindItem tells which entry was clicked, and the host
	 * must be a MainActivity for the cast.
	 */
	private final View.OnClickListener mItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).viewClick((String) v.getTag());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_left, container, false);
		mImgPersonal = (RoundedImageView) view.findViewById(R.id.menu_personal_img);
		mTextName = (TextView) view.findViewById(R.id.menu_personal_name);

		// bindItem calls setTag on the view it finds, so each of these ids must be present in
		// fragment_menu_left.
		bindItem(view, R.id.menu_personal, ConstantTable.EVENT_PERSONAL_VIEW);
		bindItem(view, R.id.menu_kid_management, ConstantTable.EVENT_KID_MANAGEMENT);
		bindItem(view, R.id.menu_device_management, ConstantTable.EVENT_DEVICE_MANAGEMENT);
		bindItem(view, R.id.menu_dev_detector, ConstantTable.EVENT_DEV_DETECTOR);
		bindItem(view, R.id.menu_more_setting, ConstantTable.EVENT_MORE_SETTING);
		bindItem(view, R.id.menu_about_us, ConstantTable.EVENT_ABOUT_US);
		bindItem(view, R.id.menu_logout, ConstantTable.EVENT_LOGOUT);
		return view;
	}

	/**
	 * Stores the event tag on the entry for mItemClick to read back.
	 */
	private void bindItem(View root, int id, String tag) {
		View item = root.findViewById(id);
		item.setTag(tag);
		item.setOnClickListener(mItemClick);
	}

	/** The name and picture may have changed on another screen. */
	@Override
	public void onResume() {
		super.onResume();
		mTextName.setText(NetServiceHelper.userName);
		updatePersonalImg();
	}

	/** Loads the picture at NetServiceHelper.userImgURL. */
	public void updatePersonalImg() {
		ImageLoader.getInstance().displayImage(NetServiceHelper.userImgURL, new RoundedViewAware(mImgPersonal),
				ImageLoaderWrapper.getWrapper().getPersonOptions());
	}
}

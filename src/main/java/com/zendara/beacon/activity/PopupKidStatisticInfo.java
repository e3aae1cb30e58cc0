/*
 * Shows a summary card for the child stored under VIEW_KID_DETAIL_SESSION_INFO: name, device
 * count, keeper count and avatar. onCreate reads the child and an "AFT_CLS" class from
 * localSession, then initView fills the views. The close view returns RESULT_OK aimed at that
 * class, while the back button simply finishes.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PopupKidStatisticInfo extends BaseActivity {

	private IdaKidInfo mIdaKidInfo;	
	private Class<?> mCLS;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_kid_statistic_info_dialg);
		localSession session = localSession.getSession();
        mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        // With no child there is nothing to display, so the activity closes before initView would
        // dereference it.
        if(mIdaKidInfo==null){
        	session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
            finish();
        }else{
			// Unlike the child entry, "AFT_CLS" is read but not removed from the session.
			mCLS = (Class<?>) session.get("AFT_CLS");
			initView();
        }
	}

	
	private void initView(){
        
        LinearLayout finishView = (LinearLayout) findViewById(R.id.finish);
        setViewEvent(finishView, ConstantTable.EVENT_BACK);  
        
        TextView kid_stastic_info = (TextView) findViewById(R.id.kid_stastic_info);
        kid_stastic_info.setText(mIdaKidInfo.getName()+getStringFromValues(R.string.kid_stastic_info));
        
        TextView kimo_num = (TextView) findViewById(R.id.kimo_num);
        kimo_num.setText(String.valueOf(mIdaKidInfo.getDeviceList().size())+getStringFromValues(R.string.kid_unit));
        
        TextView keeper_num = (TextView) findViewById(R.id.keeper_num);
        // The keeper count is primary plus auth keepers. For example, 2 primary and 1 auth shows 3
        // followed by the keeper_unit text.
        keeper_num.setText(String.valueOf(mIdaKidInfo.getPrimaryKeepers().size()+mIdaKidInfo.getAuthKeepers().size())+getStringFromValues(R.string.keeper_unit));

        RoundedImageView roundedImageView = (RoundedImageView)findViewById(R.id.headerView);
        // The image loader fetches the avatar into the rounded view asynchronously, using the
        // shared options from ImageLoaderWrapper.
        ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(),
				            new RoundedViewAware(roundedImageView),
				            ImageLoaderWrapper.getWrapper().getOptions());
	}
	
	@Override
	public void viewClick(String tag) {
	    if(tag!=null){
	    	if(tag.equals(ConstantTable.EVENT_BACK)){
	            Intent intent=new Intent();
	            intent.setClass(this, mCLS);
			    this.setResult(RESULT_OK, intent);
	    		finish();
	       }
        }
	}

	@Override
	public void alertClick() {
	}
	
	@Override
	public void backButtonCkick() {
		finish();
	}

}

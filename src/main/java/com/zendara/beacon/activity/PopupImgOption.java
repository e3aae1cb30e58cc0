/*
 * Offers a choice between taking a photo and picking an image, and returns the choice to the
 * caller as an activity result. A caller may put its own class under "IMG_OPT_CLS" in localSession
 * before starting this screen. onCreate consumes that entry and uses it as the result intent's
 * target.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;

public class PopupImgOption extends BaseActivity {

	private Class<?> mCLS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_popup_img_option_dialg);
		
		localSession session = localSession.getSession();
		// Read and then removed so that a later popup does not inherit it. Falls back to
		// AddKidActivity.class when the entry is absent.
		mCLS = (Class<?>) session.get("IMG_OPT_CLS");
		session.remove("IMG_OPT_CLS");
		if(mCLS==null){
			mCLS = AddKidActivity.class;
		}
		Button capture = (Button) findViewById(R.id.capture);
		setViewEvent(capture, "capture");
		
		Button image = (Button) findViewById(R.id.image);
		setViewEvent(image, "image");
		
		LinearLayout cancel = (LinearLayout) findViewById(R.id.cancel);
		setViewEvent(cancel, "cancel");
	}

	@Override
	public void viewClick(String tag) {
	    if(tag!=null){
            Intent intent=new Intent();
            intent.setClass(this, mCLS);
			// The "option" extra carries EVENT_CHOOSE_IMG or EVENT_CAPTURE together with
			// RESULT_OK. Cancel returns RESULT_CANCELED without any extra.
			if(tag.equals("image")) {
				intent.putExtra("option",ConstantTable.EVENT_CHOOSE_IMG);
				this.setResult(RESULT_OK, intent);	
				finish();
		    }else if(tag.equals("capture"))	{
				intent.putExtra("option",ConstantTable.EVENT_CAPTURE);
				this.setResult(RESULT_OK, intent);
				finish();
		    }else if(tag.equals("cancel"))	{
				this.setResult(RESULT_CANCELED, intent);					
				finish();
		    }
		
	    }
	}

	@Override
	public void alertClick() {
	}
	
	@Override
	public void backButtonCkick() {
		
	}
}

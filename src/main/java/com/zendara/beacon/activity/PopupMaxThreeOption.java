/*
 * Shows a titled list of up to three option buttons plus cancel, all supplied through
 * localSession, and returns which one was tapped. Before starting it, callers put a target class
 * under KEY_CLS, a title under KEY_TITLE and labels under KEY_OPT1..KEY_OPT3. onCreate reads and
 * removes each key, so every launch needs fresh values. The result's "option" extra holds the
 * chosen KEY_OPTn string itself, which callers use as a lookup key.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.util.localsession.localSession;

public class PopupMaxThreeOption extends BaseActivity {

	/**
	 * Session keys shared with callers. The KEY_OPTn strings also serve as the values returned in
	 * the "option" extra.
	 */
	public static final String KEY_CLS = "PopupMaxThreeOption_CLS";
	public static final String KEY_OPT1 = "PopupMaxThreeOption_opt1";
	public static final String KEY_OPT2 = "PopupMaxThreeOption_opt2";
	public static final String KEY_OPT3 = "PopupMaxThreeOption_opt3";
	public static final String KEY_TITLE = "PopupMaxThreeOption_title";	
	private Class<?> mCLS;
	
	private String option1 = "";
	private String option2 = "";
	private String option3 = "";
	private String title = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		setContentView(R.layout.activity_popup_max_three_option_dialg);
		
		localSession session = localSession.getSession();
		// This class becomes the component of the result intent built in viewClick.
		mCLS = (Class<?>) session.get(KEY_CLS);
		session.remove(KEY_CLS);
		if(mCLS==null) this.finish();
		
		Button opt1 = (Button) findViewById(R.id.option1);
		setViewEvent(opt1, "option1");
		
		Button opt2 = (Button) findViewById(R.id.option2);
		setViewEvent(opt2, "option2");
		
		Button opt3 = (Button) findViewById(R.id.option3);
		setViewEvent(opt3, "option3");
		
		LinearLayout cancel = (LinearLayout) findViewById(R.id.cancel);
		setViewEvent(cancel, "cancel");
		
		
		// Each key is removed right after reading so that stale labels cannot carry over into the
		// next popup.
		title = (String) session.get(KEY_TITLE);
		session.remove(KEY_TITLE);
		option1 = (String) session.get(KEY_OPT1);
		session.remove(KEY_OPT1);
		option2 = (String) session.get(KEY_OPT2);
		session.remove(KEY_OPT2);
		option3 = (String) session.get(KEY_OPT3);
		session.remove(KEY_OPT3);
		
		// A missing or empty label hides that option and its gap view.
		if(title!=null&&title.length()>0){
			TextView tl = (TextView) findViewById(R.id.title);
			tl.setText(title);
		}
		
		if(option1!=null&&option1.length()>0){
			opt1.setText(option1);
		}else{
			opt1.setVisibility(View.GONE);
			View v = findViewById(R.id.option1_gap);
			v.setVisibility(View.GONE);
		}
		
		if(option2!=null&&option2.length()>0){
			opt2.setText(option2);
		}else{
			opt2.setVisibility(View.GONE);
			View v = findViewById(R.id.option2_gap);
			v.setVisibility(View.GONE);
		}
		
		if(option3!=null&&option3.length()>0){
			opt3.setText(option3);
		}else{
			opt3.setVisibility(View.GONE);
			View v = findViewById(R.id.option3_gap);
			v.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void viewClick(String tag) {
	    if(tag!=null){
            Intent intent=new Intent();
            intent.setClass(this, mCLS);
			if(tag.equals("option1")) {
				// Returns the key rather than the label, so the caller maps it back to its own
				// data. Cancel sends RESULT_CANCELED with no extra.
				intent.putExtra("option",KEY_OPT1);
				this.setResult(RESULT_OK, intent);	
				finish();
		    }else if(tag.equals("option2"))	{
				intent.putExtra("option",KEY_OPT2);
				this.setResult(RESULT_OK, intent);
				finish();
		    }else if(tag.equals("option3"))	{
				intent.putExtra("option",KEY_OPT3);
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

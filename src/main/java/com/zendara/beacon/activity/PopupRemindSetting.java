/*
 * Shows three buttons: one opens PersonalDetailActivity, one opens MyKidManagementActivity, and
 * one just closes this screen. setViewEvent ties each button to a tag string, and viewClick
 * matches that tag to pick the action. Both navigation paths also finish this popup, so it is not
 * left under the screen they open.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.zendara.beacon.R;

public class PopupRemindSetting extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_popup_remind_setting);
		
			/*
			 * 父母邮箱
			 */
			Button email = (Button) findViewById(R.id.email);
			setViewEvent(email, "email");
			
			/*
			 * view keeper
			 */
			Button keeper = (Button) findViewById(R.id.keeper);
			setViewEvent(keeper, "keeper");
			
			/*
			 * next
			 */
			Button next = (Button) findViewById(R.id.next);
			setViewEvent(next, "next");
	}

	@Override
	public void viewClick(String tag) {

		// A null tag or one that matches none of the three is ignored.
		if (null != tag) {

			if (tag.equals("email")) {
				this.nav2PersonalView();
			} else if (tag.equals("keeper")) {
				this.nav2KidsView();
			} else if (tag.equals("next")) {
				this.finish();
			}
		}
	}
	
	private void nav2PersonalView() {
		Intent it = new Intent(this, PersonalDetailActivity.class);
		this.startActivity(it);

		this.finish();
	}

	private void nav2KidsView() {
		Intent it = new Intent(this, MyKidManagementActivity.class);
		this.startActivity(it);

		this.finish();
	}
	
	@Override
	public void alertClick() {
	}

	@Override
	public void backButtonCkick() {
		
	}
}

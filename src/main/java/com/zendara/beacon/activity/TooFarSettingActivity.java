/*
 * Lets the user pick how far a device may get before a too-far warning (-1 short, 0 medium, 1 far)
 * and switch the warning sound on or off. Both choices go into static fields of ConstantTable and
 * are saved at once, with no confirmation dialog. Saving goes through MainActivity's
 * saveTooFarConfig and then the application's default config.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.SlideSwitch;
import com.zendara.beacon.util.ConstantTable;

public class TooFarSettingActivity extends BaseActivity {

	private Button mButtonShort;
	private Button mButtonNormal;
	private Button mButtonFar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toofar_setting);

		mButtonShort = (Button) findViewById(R.id.btn_short);
		mButtonNormal = (Button) findViewById(R.id.btn_medium);
		mButtonFar = (Button) findViewById(R.id.btn_far);

		setViewEvent(findViewById(R.id.btn_back), ConstantTable.EVENT_BACK);

		SlideSwitch sw = (SlideSwitch) this.findViewById(R.id.switchView);

		sw.setOffTip(this.getStringFromValues(R.string.off));
		sw.setOnTip(this.getStringFromValues(R.string.on));

		// Each toggle of the switch writes WARNING_SOUND and saves both configs right away.
		sw.setSlideListener(new SlideSwitch.SlideListener() {
			@Override
			public void open() {
				ConstantTable.WARNING_SOUND = true;
				saveConfig();
			}

			@Override
			public void close() {
				ConstantTable.WARNING_SOUND = false;
				saveConfig();
			}
		});

		sw.setState(ConstantTable.WARNING_SOUND);

		// The tags "l", "n" and "h" are turned into levels -1, 0 and 1 in viewClick.
		setViewEvent(findViewById(R.id.id_short), "l");

		setViewEvent(findViewById(R.id.id_medium), "n");

		setViewEvent(findViewById(R.id.id_far), "h");

		updateCheckButton();
	}

	/**
	 * Only the check mark whose level equals WARNING_LEVEL is shown; any other level shows none.
	 */
	private void updateCheckButton() {
		mButtonFar.setVisibility(View.INVISIBLE);
		mButtonShort.setVisibility(View.INVISIBLE);
		mButtonNormal.setVisibility(View.INVISIBLE);

		if (ConstantTable.WARNING_LEVEL == 1) {// far
			mButtonFar.setVisibility(View.VISIBLE);
		} else if (ConstantTable.WARNING_LEVEL == -1) {// short
			mButtonShort.setVisibility(View.VISIBLE);
		} else if (ConstantTable.WARNING_LEVEL == 0) {// normal
			mButtonNormal.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void viewClick(String tag) {
		if (tag != null) {

			if (tag.equals("l")) {
				saveWarningLevel(-1);
			} else if (tag.equals("h")) {
				saveWarningLevel(1);
			} else if (tag.equals("n")) {
				saveWarningLevel(0);
			}  else if (tag.equals(ConstantTable.EVENT_BACK)) {
				back();
			}
		}
	}

	private void saveWarningLevel(final int level) {

		// WARNING_LEVEL is set first because the next statement reads it.
		ConstantTable.WARNING_LEVEL = level;
		// The compare distance is the baseline plus one increment per level: for example, level -1
		// gives the baseline minus one increment, and level 0 gives the baseline itself.
		ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE = ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE
				+ ConstantTable.WARNING_TOO_FAR_INCREMENT
				* ConstantTable.WARNING_LEVEL;

		updateCheckButton();

		saveConfig();
	}

	/**
	 * Both saves are skipped when no main activity exists, so the change then lives only in the
	 * static fields.
	 */
	private void saveConfig() {
		if (MainActivity.mainActivity != null) {
			MainActivity.mainActivity.saveTooFarConfig();
			BaseApplication.getInstance().saveAppDefaultConfig();
		}
	}

	private void back() {
		Intent it = new Intent(this, MoreSettingActivity.class);
		startActivity(it);
		this.finish();
	}

	@Override
	public void backButtonCkick() {
		back();
	}

	@Override
	public void alertClick() {

	}
}

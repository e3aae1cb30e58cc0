/*
 * Lets the user choose server or user location mode, marking the current one by which of btn_1 and
 * btn_2 is visible, then saves the choice through BaseApplication after a confirm dialog and exits
 * the app.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.util.ConstantTable;

public class ChangeLocaltionModeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelocationlevel);

        // 返回按钮
        View v = this.findViewById(R.id.btn_back);
        setViewEvent(v, ConstantTable.EVENT_BACK);

        v = findViewById(R.id.server);
        setViewEvent(v, "server");
        v = findViewById(R.id.user);
        setViewEvent(v, "user");

        updateCheckButton();
    }

    private void updateCheckButton() {
        // true, meaning user mode, shows btn_2; false, meaning server mode, shows btn_1.
        if (ConstantTable.LOCATION_MODE_BY_USER) {
            findViewById(R.id.btn_1).setVisibility(View.GONE);
            findViewById(R.id.btn_2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_1).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_2).setVisibility(View.GONE);
        }
    }

    @Override
    public void viewClick(String viewTag) {
        if (viewTag != null) {
            if (viewTag.equals(ConstantTable.EVENT_BACK)) {
                back();
            } else if (viewTag.equals("server")) {
                // The "server" tag stores false and the "user" tag stores true.
                saveMode(false);
            } else if (viewTag.equals("user")) {
                saveMode(true);
            }
        }
    }

    /**
     * 在对话框点击确定，调用的回调方法，因为没有对话框操作，就直接复写了
     */
    @Override
    public void alertClick() {
    }

    private void saveMode(final boolean byUser) {
        showConfirmEX(getStringFromValues(R.string.restart_app_for_locationmode), new DialogClickHelp() {
            @Override
            public void onClick() {
                //保存
                ConstantTable.LOCATION_MODE_BY_USER = byUser;
                BaseApplication.getInstance().saveAppDefaultConfig();
                MainActivity.mainActivity.exitApp();
            }
        });
    }

    /**
     * 返回键调用方法
     */
    @Override
    public void backButtonCkick() {
        back();
    }

    /**
     * Opens MoreSettingActivity and finishes this screen, for both the back tag and the back key.
     */
    private void back() {
        Intent it = new Intent(this, MoreSettingActivity.class);
        startActivity(it);
        finish();
    }
}

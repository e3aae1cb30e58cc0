/*
 * Lets the user pick the app language, marking the current choice by showing one of three buttons
 * according to the saved country. After a confirm dialog it saves the language and country pair
 * through SettingService and exits the app through MainActivity; back returns to
 * MoreSettingActivity.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.framework.SettingService;

public class ChangeLanguageActivity extends BaseActivity {

    private String mSelectedCountry;
    private Button mButun4Zh;
    private Button mButun4Zh_rtw;
    private Button mButun4En;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelanguage);
        mButun4En = (Button)findViewById(R.id.en_btn);
        mButun4Zh = (Button)findViewById(R.id.zh_btn);
        mButun4Zh_rtw = (Button)findViewById(R.id.zh_rtw_btn);

        // All three buttons start hidden, and updateCheckButton reveals exactly one.
        mButun4En.setVisibility(View.INVISIBLE);
        mButun4Zh.setVisibility(View.INVISIBLE);
        mButun4Zh_rtw.setVisibility(View.INVISIBLE);

        // 返回按钮
        View v = this.findViewById(R.id.btn_back);
        setViewEvent(v, ConstantTable.EVENT_BACK);

        v = findViewById(R.id.zh);
        setViewEvent(v, "zh");
        v = findViewById(R.id.en);
        setViewEvent(v, "en");

        v = findViewById(R.id.zh_rtw);
        setViewEvent(v, "zh_rtw");

        mSelectedCountry = SettingService.getSettings().getCountry(this);
        updateCheckButton();
    }

    private void updateCheckButton() {
        // Case-insensitive: "cn" marks Chinese, "tw" or "hk" marks the zh_rtw button, and any
        // other country, such as "us", marks English.
        if (mSelectedCountry.equalsIgnoreCase("cn")) {
            mButun4Zh.setVisibility(View.VISIBLE);
        } else if (mSelectedCountry.equalsIgnoreCase("tw") || mSelectedCountry.equalsIgnoreCase("hk")) {
            mButun4Zh_rtw.setVisibility(View.VISIBLE);
        } else {
            mButun4En.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void viewClick(String viewTag) {
        if (viewTag != null) {
            if (viewTag.equals("zh")) {
                // Each tag maps to a fixed pair: zh gives zh/cn, en gives en/us, zh_rtw gives
                // zh/tw, so "hk" is recognised but never saved here.
                saveLanguage("zh", "cn");
            } else if (viewTag.equals("en")) {
                saveLanguage("en", "us");
            } else if (viewTag.equals("zh_rtw")) {
                saveLanguage("zh", "tw");
            } else if (viewTag.equals(ConstantTable.EVENT_BACK)) {
                back();
            }
        }
    }

    /**
     * 在对话框点击确定，调用的回调方法，因为没有对话框操作，就直接复写了
     */
    @Override
    public void alertClick() {
    }

    private void saveLanguage(final String language, final String country) {
        // Nothing is saved unless the dialog's onClick runs; the setting is stored before the app
        // exits.
        showConfirmEX(getStringFromValues(R.string.restart_app), new DialogClickHelp() {
            @Override
            public void onClick() {
                SettingService.getSettings().saveLangue(ChangeLanguageActivity.this, language, country);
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
     * Shared by the back tag and the back key: it opens MoreSettingActivity and then finishes this
     * screen.
     */
    private void back() {
        Intent it = new Intent(this, MoreSettingActivity.class);
        startActivity(it);
        finish();
    }
}

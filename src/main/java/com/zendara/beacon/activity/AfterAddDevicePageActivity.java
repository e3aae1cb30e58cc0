/*
 * Success page shown after a device is added to a kid outside the guided setup. It matches the
 * guided page, except that adding another device opens AddDeviceActivity and the statistics popup
 * is told this class as its caller. The kid is taken from localSession under
 * VIEW_KID_DETAIL_SESSION_INFO and removed. It is then shown with its image and a tip made of its
 * name followed by the add_dev_suc text. Back, add-device and add-keeper all end in finish(), as
 * does a non-cancelled answer from the statistics popup. The finish() override puts the kid back
 * into the session so the next screen can read it.
 */
package com.zendara.beacon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class AfterAddDevicePageActivity extends Activity {

    private IdaKidInfo mIdaKidInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_add_device_page);
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.back);
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AfterAddDevicePageActivity.this.finish();
            }
        });

        TextView textViewNext = (TextView) this.findViewById(R.id.finish);
        textViewNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nav2StaticKidInfo();
            }
        });
        TextView textViewAdd = (TextView) this.findViewById(R.id.add_device);
        textViewAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nav2AddDevice();
            }

        });

        Button button = (Button) this.findViewById(R.id.addkeeper);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navi2AddKeeper();
            }
        });

        localSession session = localSession.getSession();
        mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        // Reading and then removing means the session holds the kid only while it is being handed
        // between screens. onSaveInstanceState and finish() put it back.
        session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);

        RoundedImageView img = (RoundedImageView) this.findViewById(R.id.headerView);
        // The image loads asynchronously with the shared Universal Image Loader options and is
        // drawn into the rounded header view.
        ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(), new RoundedViewAware(img),
                ImageLoaderWrapper.getWrapper().getOptions());

        TextView add_dev_suc_tip = (TextView) this.findViewById(R.id.add_dev_suc_tip);
        add_dev_suc_tip.setText(mIdaKidInfo.getName() + getBaseContext().getString(R.string.add_dev_suc));

    }

    private void navi2AddKeeper() {
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        // A true flag under VIEW_SHOW_KEEPER_FINISH_PAGE goes to AddKeeperActivity along with the
        // kid.
        session.put(ConstantTable.VIEW_SHOW_KEEPER_FINISH_PAGE, new Boolean(true));
        Intent intent = new Intent(this, AddKeeperActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void nav2StaticKidInfo() {
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        // Records this class under AFT_CLS for PopupKidStatisticInfo. The popup's answer arrives
        // in onActivityResult.
        session.put("AFT_CLS", AfterAddDevicePageActivity.class);
        Intent intent = new Intent();
        intent.setClass(this, PopupKidStatisticInfo.class);
        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_POPUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {

            case ConstantTable.RESULT_REQUEST_POPUP:

                // A non-cancelled popup answer closes this page, while a cancel leaves it open.
                this.finish();

                break;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A re-created screen (say, after a rotation) reads the kid from the session again.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
    }

    @Override
    public void finish() {
        // Re-stores the kid on every close, so screens started just before, such as
        // AddDeviceActivity, find it in the session.
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        super.finish();
    }

    private void nav2AddDevice() {
        // Opens the non-guided device screen. The kid travels through the session, not the intent.
        Intent intent = new Intent(this, AddDeviceActivity.class);
        startActivity(intent);
        this.finish();
    }
}

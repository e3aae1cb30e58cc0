/*
 * Confirmation page shown after a keeper is added to a kid. onCreate reads both the kid
 * (VIEW_KID_DETAIL_SESSION_INFO) and the new keeper (VIEW_KEEPER_DETAIL_SESSION_INFO) from
 * localSession and removes both keys, so the previous screen must store them. It shows the kid's
 * image and a sentence built from add_keeper_suc, the kid's name, the preposition string and the
 * keeper's relation. Unlike the device pages it has no finish() override. Adding another keeper
 * starts AddKeeperActivity without closing this page.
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
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.localsession.localSession;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AfterAddKeeperPageActivity extends Activity {

    private IdaKidInfo mIdaKidInfo;
    private IdaUserInfo mKeeperInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_add_keeper_page);
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.back);
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back closes the page without putting the kid back into the session.
                AfterAddKeeperPageActivity.this.finish();
            }
        });

        TextView textViewNext = (TextView) this.findViewById(R.id.finish);
        textViewNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nav2StaticKidInfo();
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
        session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        mKeeperInfo = (IdaUserInfo) session.get(ConstantTable.VIEW_KEEPER_DETAIL_SESSION_INFO);
        session.remove(ConstantTable.VIEW_KEEPER_DETAIL_SESSION_INFO);

        RoundedImageView img = (RoundedImageView) this.findViewById(R.id.headerView);
        ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(), new RoundedViewAware(img),
                ImageLoaderWrapper.getWrapper().getOptions());

        TextView add_dev_suc_tip = (TextView) this.findViewById(R.id.add_dev_suc_tip);
        // The pieces join without spaces. A kid "Mia" with relation "Mother" gives add_keeper_suc
        // + "Mia" + preposition + "Mother".
        add_dev_suc_tip.setText(getBaseContext().getString(R.string.add_keeper_suc) + mIdaKidInfo.getName()
                + getBaseContext().getString(R.string.preposition) + mKeeperInfo.getRelation());
    }

    private void navi2AddKeeper() {
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        // Both keys are set before AddKeeperActivity starts, because that screen reads them from
        // the session.
        session.put(ConstantTable.VIEW_SHOW_KEEPER_FINISH_PAGE, new Boolean(true));
        Intent intent = new Intent(this, AddKeeperActivity.class);
        // This page is not finished, so it stays open behind AddKeeperActivity.
        startActivity(intent);
    }

    private void nav2StaticKidInfo() {
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        // AFT_CLS names this class for PopupKidStatisticInfo. The kid is stored again because
        // onCreate removed it.
        session.put("AFT_CLS", AfterAddKeeperPageActivity.class);
        Intent intent = new Intent();
        intent.setClass(this, PopupKidStatisticInfo.class);
        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_POPUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {

            case ConstantTable.RESULT_REQUEST_POPUP:

                // A non-cancelled answer from the popup closes this page.
                this.finish();

                break;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

package com.zendara.beacon.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;

/**
 * Details of a lost kid for its SOS: a photo taken now, the features, sex and age. The kid comes
 * from the session under SOS_KID_SESSION_INFO_4_SEND; the details go to the server with the kid and
 * then onto the kid object, which the SOS screen shows.
 */
public class SendSOSActivity extends BaseActivity {

    private IdaKidInfo mKidInfo;
    private RoundedImageView mImageViewHeader;
    private RadioGroup mRadioGroup4Sex;
    private EditText mEditText4Age;
    private EditText mEditText4Feature;

    // The cropped photo (the kid's picture) and the whole camera photo, base64 JPEG; "" until a
    // photo is taken.
    private String mImgSmall = "";
    private String mImgBig = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sos);

        localSession session = localSession.getSession();
        mKidInfo = (IdaKidInfo) session.get(ConstantTable.SOS_KID_SESSION_INFO_4_SEND);
        // Removed right after reading, so one entry serves one opening. A recreated screen finds
        // nothing and finishes.
        session.remove(ConstantTable.SOS_KID_SESSION_INFO_4_SEND);
        if (mKidInfo == null) {
            finish();
            return;
        }
        initView();
    }

    private void initView() {
        LinearLayout back = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(back, ConstantTable.EVENT_BACK);

        LinearLayout done = (LinearLayout) findViewById(R.id.done);
        setViewEvent(done, ConstantTable.EVENT_NEXT);

        mImageViewHeader = (RoundedImageView) findViewById(R.id.imageViewHeader);
        setViewEvent(mImageViewHeader, ConstantTable.EVENT_CAPTURE);
        ImageLoader.getInstance().displayImage(mKidInfo.getImgURL(), new RoundedViewAware(mImageViewHeader),
                ImageLoaderWrapper.getWrapper().getOptions());

        mRadioGroup4Sex = (RadioGroup) findViewById(R.id.sex);
        // Any other value leaves both buttons unchecked.
        if (mKidInfo.getSex().equals("boy")) {
            mRadioGroup4Sex.check(R.id.boy);
        } else if (mKidInfo.getSex().equals("girl")) {
            mRadioGroup4Sex.check(R.id.girl);
        }

        mEditText4Age = (EditText) findViewById(R.id.age);
        // An age of 0 or less leaves the field empty.
        if (mKidInfo.getAge() > 0) {
            mEditText4Age.setText(String.valueOf(mKidInfo.getAge()));
        }

        mEditText4Feature = (EditText) findViewById(R.id.feature);
        mEditText4Feature.setText(mKidInfo.getFeatrue());
    }

    @Override
    public void viewClick(String tag) {
        if (tag != null) {
            if (tag.equals(ConstantTable.EVENT_BACK)) {
                finish();
            } else if (tag.equals(ConstantTable.EVENT_CAPTURE)) {
                MyKidPersonalData4KidManagementActivity.choseHeadImageFromCameraCapture(this);
            } else if (tag.equals(ConstantTable.EVENT_NEXT)) {
                sendDetail();
            }
        }
    }

    private void sendDetail() {
        String sex = "";
        // With no button checked, sex stays "".
        if (mRadioGroup4Sex.getCheckedRadioButtonId() == R.id.boy) {
            sex = "boy";
        } else if (mRadioGroup4Sex.getCheckedRadioButtonId() == R.id.girl) {
            sex = "girl";
        }
        int age = 0;
        // Empty or non-numeric text leaves the age at 0.
        try {
            age = Integer.parseInt(mEditText4Age.getText().toString().trim());
        } catch (NumberFormatException e) {
        }
        final String strSex = sex;
        final int nAge = age;
        final String strFeature = mEditText4Feature.getText().toString().trim();

        showNoCancelLoading();
        NetServiceHelper.updateKidDetail4SOS(this, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                HashMap map = (HashMap) obj;
                if (nType == 1 && map != null && NetServiceHelper.getInt(map.get("code")) == 1) {
                    // Empty values are not sent, so the kid keeps what it had for them.
                    if (strSex.length() > 0) {
                        mKidInfo.setSex(strSex);
                    }
                    if (nAge > 0) {
                        mKidInfo.setAge(nAge);
                    }
                    if (strFeature.length() > 0) {
                        mKidInfo.setFeatrue(strFeature);
                    }
                    // The changes are made on the object the session held, which is how the SOS
                    // screen sees them.
                    finish();
                } else {
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        }, mKidInfo, mImgSmall, mImgBig, strFeature, strSex, nAge, "u");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes as on the kid screens: 1 camera, 2 crop.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // These literals must stay equal to the codes the helpers start the camera and
                // crop with.
                case 1:
                    if (Tools.hasSdcard()) {
                        // The same file getBigImageStr reads after the crop.
                        MyKidPersonalData4KidManagementActivity.startPhotoZoom(this, Uri.fromFile(getCaptureFile()));
                    } else {
                        showTip(getStringFromValues(R.string.no_sdcard_tip));
                    }
                    break;
                case 2:
                    if (data != null && data.getExtras() != null) {
                        Bitmap photo = data.getExtras().getParcelable("data");
                        if (photo != null) {
                            mImgSmall = MyKidPersonalData4KidManagementActivity.getImageStr(photo);
                            // Read after the crop returns. If the camera file is gone by then,
                            // mImgBig is "".
                            mImgBig = getBigImageStr();
                            mImageViewHeader.setImageDrawable(new BitmapDrawable(getResources(), photo));
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Where the camera writes the photo (the path the kid screens give it). */
    private File getCaptureFile() {
        return new File(Environment.getExternalStorageDirectory(), MyKidPersonalData4KidManagementActivity.IMAGE_FILE_NAME);
    }

    /**
     * The camera photo, decoded at a fraction of its size so that no side is much above 1280
     * pixels; "" when there is none.
     */
    private String getBigImageStr() {
        String path = getCaptureFile().getPath();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without loading pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = 1;
        // For 4000x3000 the size goes 1, 2, 4: 4000/2 = 2000 is still above 1280, and 4000/4 =
        // 1000 is not. The decode gives 1000x750. A missing file leaves both sizes at -1, so the
        // loop ends at once and the decode below returns null.
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 1280) {
            // Kept to powers of two, the factors the decoder applies exactly.
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        return bmp == null ? "" : MyKidPersonalData4KidManagementActivity.getImageStr(bmp);
    }

    @Override
    public void alertClick() {
    }

    @Override
    public void backButtonCkick() {
        finish();
    }
}

package com.zendara.beacon.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;

/**
 * The user's own details: the phone the user logs in with, the picture and the e-mail. A new
 * picture is uploaded as soon as it is cropped, a new e-mail when Save is tapped; both go through
 * update-user, after which the login data and the drawer show the new values.
 */
public class PersonalDetailActivity extends BaseActivity {

    private RoundedImageView mImageViewHeader;
    private EditText mEditText4Email;

    // The e-mail the server holds, to tell whether Save has anything to send.
    private String mEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_detail);
        initView();
        loadUser();
    }

    private void initView() {
        LinearLayout back = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(back, ConstantTable.EVENT_BACK);

        LinearLayout done = (LinearLayout) findViewById(R.id.done);
        setViewEvent(done, ConstantTable.EVENT_NEXT);

        mImageViewHeader = (RoundedImageView) findViewById(R.id.imageViewHeader);
        setViewEvent(mImageViewHeader, ConstantTable.EVENT_ADD_IMG);

        TextView phone = (TextView) findViewById(R.id.phone_number);
        phone.setText(NetServiceHelper.userName);

        // Starts from the cached e-mail; loadUser replaces it with the server's value.
        mEmail = NetServiceHelper.email;
        mEditText4Email = (EditText) findViewById(R.id.email);
        mEditText4Email.setText(mEmail);
        showImg(NetServiceHelper.userImgURL);
    }

    private void showImg(String url) {
        ImageLoader.getInstance().displayImage(url, new RoundedViewAware(mImageViewHeader),
                ImageLoaderWrapper.getWrapper().getPersonOptions());
    }

    /**
     * The picture and e-mail as the server has them.
     */
    private void loadUser() {
        NetServiceHelper.getUser(this, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                // On any failure the cached picture and e-mail stay on screen.
                if (nType == 1 && obj != null) {
                    HashMap map = (HashMap) obj;
                    // instanceof also skips null, so a missing key keeps what is already shown.
                    if (map.get("image") instanceof String) {
                        showImg((String) map.get("image"));
                    }
                    if (map.get("email") instanceof String) {
                        mEmail = (String) map.get("email");
                        mEditText4Email.setText(mEmail);
                    }
                }
            }
        });
    }

    @Override
    public void viewClick(String tag) {
        if (tag != null) {
            if (tag.equals(ConstantTable.EVENT_BACK)) {
                finish();
            } else if (tag.equals(ConstantTable.EVENT_NEXT)) {
                saveEmail();
            } else if (tag.equals(ConstantTable.EVENT_ADD_IMG)) {
                nav2AddImg();
            }
        }
    }

    private void saveEmail() {
        String email = mEditText4Email.getText().toString().trim();
        // Compared after trimming; an unchanged e-mail closes the screen without a request.
        if (email.equals(mEmail)) {
            finish();
        } else if (email.length() <= 3) {
            // updateUser leaves out an e-mail of 3 characters or fewer.
            showTip(getStringFromValues(R.string.personal_email_error_tip));
        } else {
            // Empty image text goes with the e-mail; finishAfter closes the screen once the update
            // succeeds.
            updateUser("", email, true);
        }
    }

    private void nav2AddImg() {
        localSession session = localSession.getSession();
        session.put("IMG_OPT_CLS", PersonalDetailActivity.class);
        Intent intent = new Intent(this, PopupImgOption.class);
        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_ADD_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes as on the kid screens: 0 gallery, 1 camera, 2 crop, 5 the image option popup.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case ConstantTable.IMAGE_REQUEST_CODE:
                    MyKidPersonalData4KidManagementActivity.startPhotoZoom(this, data.getData());
                    break;
                case ConstantTable.CAMERA_REQUEST_CODE:
                    if (Tools.hasSdcard()) {
                        // Must be the same file the camera was told to write to: the storage root
                        // plus IMAGE_FILE_NAME.
                        File tempFile = new File(Environment.getExternalStorageDirectory() + "/"
                                + MyKidPersonalData4KidManagementActivity.IMAGE_FILE_NAME);
                        MyKidPersonalData4KidManagementActivity.startPhotoZoom(this, Uri.fromFile(tempFile));
                    } else {
                        showTip(getStringFromValues(R.string.no_sdcard_tip));
                    }
                    break;
                case ConstantTable.RESULT_REQUEST_CODE:
                    // The crop returns the bitmap under "data"; when it is absent, nothing is
                    // sent.
                    if (data != null && data.getExtras() != null) {
                        Bitmap photo = data.getExtras().getParcelable("data");
                        if (photo != null) {
                            // The picture goes alone with an empty e-mail, and the screen stays
                            // open.
                            updateUser(MyKidPersonalData4KidManagementActivity.getImageStr(photo), "", false);
                        }
                    }
                    break;
                case ConstantTable.RESULT_REQUEST_ADD_IMG:
                    if (data != null) {
                        // Options other than the two below are ignored.
                        String opt = data.getExtras().getString("option");
                        if (ConstantTable.EVENT_CHOOSE_IMG.equals(opt)) {
                            MyKidPersonalData4KidManagementActivity.choseHeadImageFromGallery(this);
                        } else if (ConstantTable.EVENT_CAPTURE.equals(opt)) {
                            MyKidPersonalData4KidManagementActivity.choseHeadImageFromCameraCapture(this);
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends a new picture (base64 JPEG) or e-mail; on success the login data take the server's
     * answer and the drawer reloads the picture.
     */
    private void updateUser(String img, String email, final boolean finishAfter) {
        showNoCancelLoading();
        NetServiceHelper.updateUser(this, new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                HashMap map = (HashMap) obj;
                // Only code 1 counts. A value missing from the answer keeps the current one.
                if (nType == 1 && map != null && NetServiceHelper.getInt(map.get("code")) == 1) {
                    if (map.get("image") instanceof String) {
                        NetServiceHelper.userImgURL = (String) map.get("image");
                    }
                    if (map.get("email") instanceof String) {
                        NetServiceHelper.email = (String) map.get("email");
                    }
                    SharedPreferences sp = getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO, MODE_PRIVATE);
                    // Only the picture is written to the login data; the e-mail is kept in
                    // NetServiceHelper.email alone.
                    sp.edit().putString("img", NetServiceHelper.userImgURL).commit();

                    // Following the server's value means a second Save with the same text just
                    // closes.
                    mEmail = NetServiceHelper.email;
                    showImg(NetServiceHelper.userImgURL);
                    // The drawer is refreshed only while a MainActivity instance is held.
                    if (MainActivity.mainActivity != null) {
                        MainActivity.mainActivity.loadPersonalImg();
                    }
                    if (finishAfter) {
                        finish();
                    }
                } else {
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        }, img, email);
    }

    @Override
    public void alertClick() {
    }

    @Override
    public void backButtonCkick() {
        finish();
    }
}

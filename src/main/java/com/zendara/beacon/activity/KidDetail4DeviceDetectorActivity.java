/*
 * Lets the user view and change the kid record that DeviceDetectorActivity hands over through
 * localSession: its name, sex and head image, or delete it. Name, image and delete requests all go
 * through NetServiceHelper.sendUpdateKid with the kid object and an operation letter, "u" or "d",
 * and a callback type of 1 means success. A new head image comes from the gallery or the camera,
 * is cropped to a 320 by 320 square, saved, sent as Base64 JPEG text, and then shown from the URL
 * the server returns. Sex is changed in PopupSexSelector, which gets the kid through the same
 * session key, and onResume redraws the sex label.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.ImageLoader.ImageLoaderWrapper;
import com.zendara.beacon.ImageLoader.RoundedViewAware;
import com.zendara.beacon.R;
import com.zendara.beacon.activity.customerview.DialogClickHelp;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.StringTools;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.apache.ws.commons.util.Base64;

public class KidDetail4DeviceDetectorActivity extends BaseActivity {

    private LinearLayout mLinearLayout4Back;
    private LinearLayout mLinearLayout4Done;
    private LinearLayout mLinearLayout4SexEdit;
    private EditText mTextView4Title;
    private TextView mTextView4Sex;
    private RoundedImageView mImageViewHeader;
    private Button mButtonChooseImg;
    private Button mButtonCaptureImg;
    private Button mButton4Del;
    /**
     * Kid being edited, taken from the session in onCreate; null when the session held nothing
     * under the key.
     */
    private IdaKidInfo mIdaKidInfo = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initView, which fills the name, image and sex views from mIdaKidInfo.
        loadSession();
        setContentView(R.layout.activity_device_detector_kid_detail);

        initView();
    }

    private void loadSession() {
        localSession session = localSession.getSession();
        mIdaKidInfo = (IdaKidInfo)session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        // Removed once read so that the next screen reading this key does not pick up a stale kid.
        session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A re-created screen (say, after a rotation) reads the kid from the session again.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
    }

    private void initView() {

        mButton4Del = (Button) findViewById(R.id.del);
        setViewEvent(mButton4Del, ConstantTable.EVENT_DEL);

        mTextView4Title = (EditText) findViewById(R.id.editNameText);
        if (mIdaKidInfo != null) {
            mTextView4Title.setText(mIdaKidInfo.getName());
            // Puts the cursor after the last character of the name.
            mTextView4Title.setSelection(mIdaKidInfo.getName().length());
        }

        mButtonChooseImg = (Button)findViewById(R.id.choose_img);
        setViewEvent(mButtonChooseImg, ConstantTable.EVENT_CHOOSE_IMG);

        mButtonCaptureImg = (Button)findViewById(R.id.capture_img);
        setViewEvent(mButtonCaptureImg, ConstantTable.EVENT_CAPTURE);

        mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);

        mLinearLayout4SexEdit = (LinearLayout) findViewById(R.id.sex_edit);
        setViewEvent(mLinearLayout4SexEdit, ConstantTable.EVENT_EDIT_SEX);

        mLinearLayout4Done = (LinearLayout) findViewById(R.id.done);
        setViewEvent(mLinearLayout4Done, ConstantTable.EVENT_NEXT);

        mImageViewHeader = (RoundedImageView)findViewById(R.id.imageViewHeader);
        setViewEvent(mImageViewHeader, ConstantTable.EVENT_ADD_IMG);
        if (mIdaKidInfo != null) {
            ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(),
                    new RoundedViewAware(mImageViewHeader),
                    ImageLoaderWrapper.getWrapper().getOptions());
        }

        mTextView4Sex = (TextView) findViewById(R.id.editSexText);
        String sex = getStringFromValues(R.string.unset);
        // An empty stored sex shows the unset text; any other value is turned into display text by
        // StringTools.getResourceString.
        if (mIdaKidInfo != null && mIdaKidInfo.getSex().length() > 0) {
            sex = StringTools.getResourceString(this, mIdaKidInfo.getSex());
        }
        mTextView4Sex.setText(sex);
    }

    @Override
    public void viewClick(String tag) {
        if (tag != null) {
            if (tag.equals(ConstantTable.EVENT_BACK)) {
                // The detector screen finished itself when it opened this one, so a new one is
                // started to return to scanning.
                Intent it = new Intent(this, DeviceDetectorActivity.class);
                startActivity(it);
                finish();
            } else if (tag.equals(ConstantTable.EVENT_DEL)) {
                nav2DelKid();
            } else if (tag.equals(ConstantTable.EVENT_EDIT_SEX)) {
                nav2EditSex();
            } else if (tag.equals(ConstantTable.EVENT_CAPTURE)) {
                choseHeadImageFromCameraCapture();
            } else if (tag.equals(ConstantTable.EVENT_CHOOSE_IMG)) {
                choseHeadImageFromGallery();
            } else if (tag.equals(ConstantTable.EVENT_ADD_IMG)) {
                nav2AddImg();
            } else if (tag.equals(ConstantTable.EVENT_NEXT)) {
                updateKidInfo();
            }
        }
    }

    private void updateKidInfo() {
        String name = mTextView4Title.getText().toString();
        // An empty name only shows a tip, an unchanged name closes the screen without a request,
        // and only a changed name is sent.
        if (name.length() < 1) {
            showTip(getStringFromValues(R.string.name_required_error_tip));
        } else {
            if (name.equals(mIdaKidInfo.getName())) {
                back();
            } else {
                updateKidName(name);
            }
        }
    }

    private void updateKidName(String name) {
        final String oldName = mIdaKidInfo.getName();
        // Set before the request because the kid object is what gets sent; on failure the old name
        // is put back, so the object keeps its previous name.
        mIdaKidInfo.setName(name);

        showNoCancelLoading();
        NetServiceHelper.sendUpdateKid(this, "", mIdaKidInfo, "u", new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                if (nType == 1) {
                    finish();
                } else {
                    showTip(getStringFromValues(R.string.server_error));
                    mIdaKidInfo.setName(oldName);
                }
            }
        });
    }

    private void nav2AddImg() {
        localSession session = localSession.getSession();
        // Tells PopupImgOption which screen opened it; its answer comes back under
        // RESULT_REQUEST_ADD_IMG with an "option" extra.
        session.put("IMG_OPT_CLS", KidDetail4DeviceDetectorActivity.class);
        Intent intent=new Intent();
        intent.setClass(this,PopupImgOption.class);
        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_ADD_IMG);
    }

    private void choseHeadImageFromGallery() {

        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);

        intentFromGallery.setType("image/*");

        startActivityForResult(intentFromGallery, ConstantTable.IMAGE_REQUEST_CODE);

    }

    private void choseHeadImageFromCameraCapture() {

        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Tools.hasSdcard()) {

            // The camera writes the full photo to CAPTURE_FILE.jpg at the external storage root;
            // the CAMERA_REQUEST_CODE branch reads the same path, so both names must stay equal.
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "CAPTURE_FILE.jpg")));

        }

        startActivityForResult(intentFromCapture, ConstantTable.CAMERA_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, but super.onActivityResult runs for every result.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {

                case ConstantTable.IMAGE_REQUEST_CODE:

                    // The picked image's URI goes straight to the crop step.
                    startPhotoZoom(data.getData());

                    break;

                case ConstantTable.CAMERA_REQUEST_CODE:

                    if (Tools.hasSdcard()) {
                        File tempFile = new File(Environment.getExternalStorageDirectory() + "/CAPTURE_FILE.jpg");
                        startPhotoZoom(Uri.fromFile(tempFile));
                    }
                    else {
                        // With no storage card the photo file cannot exist, so only a tip is shown
                        // and no crop starts.
                        showTip("未找到存储卡，无法存储照片！");
                    }

                    break;

                // Result of the crop step started by startPhotoZoom.
                case ConstantTable.RESULT_REQUEST_CODE:

                    if (data != null) {
                        getImageToView(data);
                    }

                    break;

                case ConstantTable.RESULT_REQUEST_ADD_IMG:

                    if (data != null) {
                        // Sends the popup's choice on to the gallery or camera flow, so picking an
                        // option there behaves like the matching button on this screen.
                        String opt = data.getExtras().getString("option");
                        if (opt != null) {
                            if (opt.equals(ConstantTable.EVENT_CHOOSE_IMG)) {
                                choseHeadImageFromGallery();
                            } else if (opt.equals(ConstantTable.EVENT_CAPTURE)) {
                                choseHeadImageFromCameraCapture();

                            }
                        }
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks a crop activity for a 1:1 crop scaled to 320 by 320 pixels. Because return-data is
     * true, the bitmap comes back in memory as the "data" extra, and the result lands in the
     * RESULT_REQUEST_CODE branch.
     */
    public void startPhotoZoom(Uri uri) {

        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);

        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_CODE);
    }

    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");

            // The cropped bitmap is passed to Tools.saveBitmap under the same file name that
            // camera capture uses, then uploaded.
            Tools.saveBitmap(this, photo, "CAPTURE_FILE.jpg");

            updatePersonalImg(photo);
        }
    }

    private void updatePersonalImg(Bitmap photo) {
        if (photo != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 70 keeps the upload small; the bytes are then Base64 encoded and
                // any line breaks are removed, so the image is sent as a single line of text.
                photo.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] byte_arr = stream.toByteArray();
                String image_str = Base64.encode(byte_arr);
                String tmp_str = image_str.replace("\n", "");

                showNoCancelLoading();
                NetServiceHelper.sendUpdateKid(this, tmp_str, mIdaKidInfo, "u", new NetServiceHelper.asyHttpResponseCallback() {
                    @Override
                    public void callBack(int nType, Object obj) {
                        hideNoCancelLoading();
                        if (nType == 1) {
                            HashMap kidMap = (HashMap)obj;
                            String url = "";
                            // The new image URL is read from the "data" entry of the response map;
                            // a missing or non-string entry leaves the URL empty, and the header
                            // is redrawn from it either way.
                            if (kidMap.containsKey("data")) {
                                Object val = kidMap.get("data");
                                if (val != null && val instanceof String) {
                                    url = (String)val;
                                }
                            }
                            mIdaKidInfo.setImgURL(url);
                            ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(), new RoundedViewAware(mImageViewHeader),
                                    ImageLoaderWrapper.getWrapper().getOptions());
                        } else {
                            showTip(getStringFromValues(R.string.server_error));
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    private void nav2EditSex() {
        localSession session = localSession.getSession();
        // Hands the same kid object to PopupSexSelector; onResume redraws the sex label from
        // mIdaKidInfo when this screen comes back.
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        Intent it = new Intent(this, PopupSexSelector.class);
        startActivity(it);
    }

    private void nav2DelKid() {
        // Deletion starts only after the user confirms the dialog.
        showConfirmEX(getStringFromValues(R.string.delete_confirm_tip), new DialogClickHelp() {
            @Override
            public void onClick() {
                deleteKid();
            }
        });
    }

    private void deleteKid() {
        showNoCancelLoading();
        NetServiceHelper.sendUpdateKid(this, "", mIdaKidInfo, "d", new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                // Deletion needs more than a type of 1: the response map must also carry a code of
                // 1. Only then is the kid passed to MainActivity.mainActivity.removeKid, if that
                // screen exists, and this screen closed.
                if (nType == 1 && obj != null && NetServiceHelper.getInt(((HashMap) obj).get("code")) == 1) {
                    if (MainActivity.mainActivity != null) {
                        MainActivity.mainActivity.removeKid(mIdaKidInfo);
                    }
                    finish();
                } else {
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        });
    }

    public void back() {
        finish();
    }


    @Override
    public void alertClick() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIdaKidInfo != null) {
            String sex = getStringFromValues(R.string.unset);
            if (mIdaKidInfo.getSex().length() > 0)
                sex = StringTools.getResourceString(this, mIdaKidInfo.getSex());
            mTextView4Sex.setText(sex);
        }
    }

    @Override
    public void backButtonCkick() {
        // This hook only closes the screen, unlike the EVENT_BACK button, which also starts a new
        // DeviceDetectorActivity.
        back();
    }
}

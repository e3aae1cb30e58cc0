/*
 * Edits a single kid taken from the localSession: its name, sex and photo, and deleting it. The
 * kid arrives under VIEW_KID_DETAIL_SESSION_INFO and is removed from the session on load. Every
 * screen opened from here that needs it (sex selector, detail screen on back) gets it by putting
 * it back under the same key. A new photo comes from the gallery or the camera, goes through the
 * system crop intent at 320x320, and returns as a bitmap in the result extras. That bitmap is
 * saved locally, turned into a Base64 JPEG and sent with sendUpdateKid "u", and the URL the server
 * returns is stored on the kid. Name changes also send "u" with an empty image string, and delete
 * sends "d".
 */
package com.zendara.beacon.activity;

import android.app.Activity;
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

public class MyKidPersonalData4KidManagementActivity extends BaseActivity {
    private EditText mTextView4Title;

    private RoundedImageView mImageViewHeader;
    private Button mButtonCaptureImg;
    private Button mButtonChooseImg;

    private LinearLayout mLinearLayout4Back;
    private LinearLayout mLinearLayout4Done;
    private LinearLayout mLinearLayout4SexEdit;
    private TextView mTextView4Sex;

    private Button mButton4Del;

    /**
     * The kid being edited; null if the session held nothing under the key. The same object is put
     * back into the session for the screens opened from here, so their changes to it show up here
     * too.
     */
    private IdaKidInfo mIdaKidInfo;

    /**
     * Used both as the camera's output file in external storage and as the name Tools.saveBitmap
     * saves the cropped photo under.
     */
    static final String IMAGE_FILE_NAME = "CAPTURE_FILE.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initView, which reads mIdaKidInfo to fill the name, image and sex.
        loadSession();

        setContentView(R.layout.activity_mykidpersonaldata_4kidmanagement);

        initView();
    }

    private void loadSession() {
        localSession session = localSession.getSession();
        mIdaKidInfo = (IdaKidInfo) session.get(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
        // Taking the kid out of the session keeps a later screen from picking up this value by
        // accident; onSaveInstanceState and each navigation put it back.
        session.remove(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A re-created screen (say, after a rotation) reads the kid from the session again.
        localSession.getSession().put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
    }

    private void initView(){

        mButton4Del = (Button) findViewById(R.id.del);
        setViewEvent(mButton4Del, ConstantTable.EVENT_DEL);

        mTextView4Title = (EditText) findViewById(R.id.editNameText);
        if(mIdaKidInfo != null){
            mTextView4Title.setText(mIdaKidInfo.getName());
            // Places the cursor after the last character, e.g. for a name of length 3 the
            // selection is 3.
            mTextView4Title.setSelection(mIdaKidInfo.getName().length());
        }

        mButtonChooseImg = (Button) findViewById(R.id.choose_img);
        setViewEvent(mButtonChooseImg, ConstantTable.EVENT_CHOOSE_IMG);

        mButtonCaptureImg = (Button) findViewById(R.id.capture_img);
        setViewEvent(mButtonCaptureImg, ConstantTable.EVENT_CAPTURE);

        mLinearLayout4Back = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(mLinearLayout4Back, ConstantTable.EVENT_BACK);

        mLinearLayout4SexEdit = (LinearLayout) findViewById(R.id.sex_edit);
        setViewEvent(mLinearLayout4SexEdit, ConstantTable.EVENT_EDIT_SEX);

        mLinearLayout4Done = (LinearLayout) findViewById(R.id.done);
        setViewEvent(mLinearLayout4Done, ConstantTable.EVENT_NEXT);

        mImageViewHeader = (RoundedImageView) findViewById(R.id.imageViewHeader);
        // Tapping the round header image opens the image option popup instead of going straight to
        // the gallery or camera.
        setViewEvent(mImageViewHeader, ConstantTable.EVENT_ADD_IMG);
        if(mIdaKidInfo != null){
            ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(), new RoundedViewAware(mImageViewHeader), ImageLoaderWrapper.getWrapper().getOptions());
        }

        mTextView4Sex = (TextView) findViewById(R.id.editSexText);
        mTextView4Sex.setText(StringTools.getResourceString(this, mIdaKidInfo.getSex()));

    }

    @Override
    public void viewClick(String tag) {
        if(tag != null){
            if(tag.equals(ConstantTable.EVENT_BACK)){
                back();
            } else if(tag.equals(ConstantTable.EVENT_DEL)){
                nav2DelKid();
            } else if(tag.equals(ConstantTable.EVENT_EDIT_SEX)){
                nav2EditSex();
            } else if(tag.equals(ConstantTable.EVENT_CAPTURE)){
                choseHeadImageFromCameraCapture(this);
            } else if(tag.equals(ConstantTable.EVENT_CHOOSE_IMG)){
                choseHeadImageFromGallery(this);
            } else if(tag.equals(ConstantTable.EVENT_ADD_IMG)){
                nav2AddImg();
            } else if(tag.equals(ConstantTable.EVENT_NEXT)){
                updateKidInfo();
            }
        }
    }

    /**
     * An empty name shows a tip, an unchanged name just goes back without a request, and any other
     * name is sent to the server.
     */
    private void updateKidInfo(){
        String name = mTextView4Title.getText().toString();
        if(name.length()<1){
            showTip(getStringFromValues(R.string.name_required_error_tip));
        } else if(name.equals(mIdaKidInfo.getName())){
            back();
        } else {
            updateKidName(name);
        }
    }

    private void updateKidName(String name){
        // The new name is set on the kid before the request so the sent object carries it; the old
        // name is kept so a failed update can restore it.
        final String oldName = mIdaKidInfo.getName();
        mIdaKidInfo.setName(name);
        showNoCancelLoading();
        NetServiceHelper.sendUpdateKid(this, "", mIdaKidInfo, "u", new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                // Success here depends only on nType being 1; the response body is not read.
                if(nType == 1){
                    //update successful;
                } else{
                    //fail to update, restore the old name;
                    showTip(getStringFromValues(R.string.server_error));
                    mIdaKidInfo.setName(oldName);
                }
                // The screen closes in both branches, after a success or after the error tip and
                // restore.
                finish();
            }
        });
    }

    private void nav2AddImg() {
        localSession session = localSession.getSession();
        // Tells the popup which activity opened it, under the "IMG_OPT_CLS" session key.
        session.put("IMG_OPT_CLS", MyKidPersonalData4KidManagementActivity.class);
        Intent intent = new Intent();
        intent.setClass(this,PopupImgOption.class);
        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_ADD_IMG);
    }


    /**
     * Static so any Activity can use it; the picked image comes back to that activity's
     * onActivityResult with IMAGE_REQUEST_CODE.
     */
    static void choseHeadImageFromGallery(Activity act) {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*"); // 设置文件类型
        act.startActivityForResult(intentFromGallery, ConstantTable.IMAGE_REQUEST_CODE);
    }

    static void choseHeadImageFromCameraCapture(Activity act) {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is told to write to IMAGE_FILE_NAME in external storage only when an SD card
        // is present; onActivityResult reads the photo back from that same path.
        if (Tools.hasSdcard()) {
            intentFromCapture.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment
                            .getExternalStorageDirectory(), IMAGE_FILE_NAME)));
        }
        act.startActivityForResult(intentFromCapture, ConstantTable.CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results are skipped for every request code, but super.onActivityResult is
        // still called below.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case ConstantTable.IMAGE_REQUEST_CODE:
                    // The gallery returns a content URI, which goes straight into the crop step.
                    startPhotoZoom(this, data.getData());
                    break;
                case ConstantTable.CAMERA_REQUEST_CODE:
                    // Reads the photo the camera wrote to the path given in EXTRA_OUTPUT; with no
                    // card a tip is shown and nothing is cropped.
                    if (Tools.hasSdcard()) {
                        File tempFile = new File(
                                Environment.getExternalStorageDirectory()
                                        + "/" + IMAGE_FILE_NAME);
                        startPhotoZoom(this, Uri.fromFile(tempFile));
                    } else {
                        showTip("未找到存储卡，无法存储照片！");
                    }
                    break;
                // The crop step's result, carrying the cropped bitmap in its extras.
                case ConstantTable.RESULT_REQUEST_CODE:
                    if (data != null) {
                        getImageToView(data);
                    }
                    break;
                // The option popup returns an "option" extra that picks the gallery or the camera;
                // any other value does nothing.
                case ConstantTable.RESULT_REQUEST_ADD_IMG:
                    if (data != null) {
                        String opt = data.getExtras().getString("option");
                        if(opt != null){
                            if(opt.equals(ConstantTable.EVENT_CHOOSE_IMG)){
                                choseHeadImageFromGallery(this);
                            } else if(opt.equals(ConstantTable.EVENT_CAPTURE)){
                                choseHeadImageFromCameraCapture(this);
                            }
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a square crop (aspect 1:1) scaled to 320x320 pixels. Because return-data is true,
     * the bitmap comes back in the result extras under "data", and the result arrives with
     * RESULT_REQUEST_CODE.
     */
    public static void startPhotoZoom(Activity act, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", true);
        act.startActivityForResult(intent, ConstantTable.RESULT_REQUEST_CODE);
    }


    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            // The cropped photo is saved locally before the upload starts, whatever the upload's
            // outcome.
            Tools.saveBitmap(this, photo, IMAGE_FILE_NAME);
            updatePersonalImg(photo);
        }
    }

    private void updatePersonalImg(Bitmap photo){
        if (photo != null) {
            try {
                // The bitmap is encoded before the loading indicator appears, so an encoding
                // exception skips both the indicator and the request.
                String image_str = getImageStr(photo);
                showNoCancelLoading();
                NetServiceHelper.sendUpdateKid(this, image_str, mIdaKidInfo, "u", new NetServiceHelper.asyHttpResponseCallback() {
                    @Override
                    public void callBack(int nType, Object obj) {
                        hideNoCancelLoading();
                        if(nType == 1){
                            HashMap<String, Object> kidMap = (HashMap<String, Object>)obj;
                            // Stays empty unless the response has a String under "data"; whichever
                            // value results is stored as the kid's image URL and displayed.
                            String url = "";
                            if(kidMap.containsKey("data")){
                                Object val = kidMap.get("data");
                                if(val != null){
                                    if(val instanceof String){
                                        url = (String)val;
                                    }
                                }
                            }
                            mIdaKidInfo.setImgURL(url);
                            ImageLoader.getInstance().displayImage(mIdaKidInfo.getImgURL(), new RoundedViewAware(mImageViewHeader), ImageLoaderWrapper.getWrapper().getOptions());
                            if(MainActivity.mainActivity != null){
                                // Gives the main screen the kid with its new image URL so its menu
                                // icon can be updated.
                                MainActivity.mainActivity.updateCircleMenuIcon(mIdaKidInfo);
                            }
                        } else{
                            showTip(getStringFromValues(R.string.server_error));
                        }
                    }
                });

            } catch (Exception e) {

            }

        }
    }

    /**
     * Compresses to JPEG at quality 70, Base64-encodes the bytes, then removes any newline
     * characters so the request gets a single-line string.
     */
    static String getImageStr(Bitmap photo) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byte_arr = stream.toByteArray();
        String image_str = Base64.encode(byte_arr);
        image_str = image_str.replace("\n", "");
        return image_str;
    }

    private void nav2EditSex(){
        localSession session = localSession.getSession();
        // PopupSexSelector reads the kid from the session; the chosen sex is shown when onResume
        // runs on return.
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        Intent it = new Intent(this, PopupSexSelector.class);
        startActivity(it);
    }

    private void nav2DelKid(){
        showConfirmEX(getStringFromValues(R.string.delete_confirm_tip), new DialogClickHelp() {
            @Override
            public void onClick() {
                deleteKid();
            }
        });
    }

    private void deleteKid(){
        showNoCancelLoading();
        NetServiceHelper.sendUpdateKid(this, "", mIdaKidInfo, "d", new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                // Deletion counts as successful only when nType is 1 and the response's "code"
                // reads as 1.
                if(nType == 1 && obj != null && NetServiceHelper.getInt(((HashMap) obj).get("code")) == 1){
                    //remove successful;
                    if(MainActivity.mainActivity != null){
                        MainActivity.mainActivity.removeKid(mIdaKidInfo);
                    }
                    // The screen closes only after a successful delete; on failure it stays open
                    // with an error tip.
                    finish();
                } else{
                    //fail to remove;
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        });
    }

    /**
     * Reopens the detail screen with the current kid in the session, then finishes this one, so
     * the detail screen shows any edits made here.
     */
    public void back(){
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, mIdaKidInfo);
        Intent it = new Intent(this, MyKidDetail4KidManagementActivity.class);
        startActivity(it);
        finish();
    }

    @Override
    public void alertClick() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the sex label after PopupSexSelector may have changed it on the shared kid
        // object.
        if(mIdaKidInfo != null) {
            mTextView4Sex.setText(StringTools.getResourceString(this, mIdaKidInfo.getSex()));
        }
    }

    @Override
    public void backButtonCkick() {
        // The hardware back button follows the same path as the on-screen back button.
        back();
    }
}

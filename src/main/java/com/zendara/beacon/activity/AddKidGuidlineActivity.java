/*
 * Lets the user register a kid with a name, a relation and an optional head photo, then passes the
 * new kid to the device-setup screen. A photo comes from the gallery or the camera and goes
 * through the system crop action as a 320x320 square. getImageToView saves the crop as
 * CAPTURE_FILE.jpg, and addKid later reads that file back, re-encodes it and uploads it with the
 * name and relation through NetServiceHelper.sendUpdateKid. On a success reply the kid, carrying
 * the server's id, its image URL and the current user as primary keeper, is put into localSession
 * under VIEW_KID_DETAIL_SESSION_INFO, and PrepareDevice4GuidlineActivity starts. View events
 * arrive as tag strings in viewClick, and sub-screen answers arrive in onActivityResult by request
 * code.
 */
package com.zendara.beacon.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendara.beacon.R;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.localsession.localSession;
import com.zendara.beacon.util.nethelper.NetHelpHandler;
import com.zendara.beacon.util.nethelper.network.NetServiceHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.apache.ws.commons.util.Base64;

public class AddKidGuidlineActivity extends BaseActivity {

    private Button mButtonCaptureImg;
    private Button mButtonChooseImg;
    private Button mButtonNext;
    private LinearLayout mLinearLayoutBack;
    /**
     * Header photo. Tapping it opens PopupImgOption, and getImageToView replaces its drawable once
     * a crop comes back.
     */
    private RoundedImageView mRounderImg;
    /**
     * Hint shown over the empty header. getImageToView hides it, and nothing here shows it again.
     */
    private LinearLayout mLinearLayout4Add_img_tip;
    private LinearLayout mLinearLayout4SelRelation;
    /**
     * Its text is what the user sees, and it is also the relation value sent to the server and
     * stored on the kid and its keeper.
     */
    private TextView mTextView4Relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_kid);
        mButtonChooseImg = (Button) findViewById(R.id.choose_img);
        setViewEvent(mButtonChooseImg, ConstantTable.EVENT_CHOOSE_IMG);
        mButtonCaptureImg = (Button) findViewById(R.id.capture_img);
        setViewEvent(mButtonCaptureImg, ConstantTable.EVENT_CAPTURE);
        mLinearLayoutBack = (LinearLayout) findViewById(R.id.btn_back);
        setViewEvent(mLinearLayoutBack, ConstantTable.EVENT_BACK);
        mButtonNext = (Button) findViewById(R.id.next);
        setViewEvent(mButtonNext, ConstantTable.EVENT_NEXT);
        mRounderImg = (RoundedImageView) findViewById(R.id.imageViewHeader);
        setViewEvent(mRounderImg, ConstantTable.EVENT_ADD_IMG);
        mLinearLayout4Add_img_tip = (LinearLayout) findViewById(R.id.add_img_tip);
        NetHelpHandler.getHandler();
        // CAPTURE_FILE.jpg is the shared hand-off file between getImageToView, which writes the
        // cropped photo, and addKid, which uploads it.
        Tools.deleteTempImage(this, "CAPTURE_FILE.jpg");
        mTextView4Relation = (TextView) findViewById(R.id.relationTextView);
        mLinearLayout4SelRelation = (LinearLayout) findViewById(R.id.selRelation);
        setViewEvent(mLinearLayout4SelRelation, ConstantTable.EVENT_SELECTION);
    }

    @Override
    public void backButtonCkick() {
        this.finish();
    }

    @Override
    public void alertClick() {
    }

    private void addKid() {
        EditText nickname_et = (EditText) this.findViewById(R.id.name);
        String nameTmp = nickname_et.getText().toString();
        // An empty name shows a tip and returns before the loading dialog opens, so nothing needs
        // hiding on this path.
        if (nameTmp == null || nameTmp.length() < 1) {
            this.showTip(this.getStringFromValues(R.string.name_required_error_tip));
            return;
        } else {
            // "\r\n" is replaced first, so a CRLF pair becomes one space.
            nameTmp = nameTmp.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
        }
        // Final copy so the network callback can use the cleaned name.
        final String name = nameTmp;
        // The user cannot dismiss this dialog. The callback hides it first, on success and on
        // failure alike.
        this.showNoCancelLoading();
        String strFile = Tools.getImagePath(this) + "/CAPTURE_FILE.jpg";
        // Stays empty when no photo was saved, because decodeFile returns null for a missing file.
        // The kid is then still sent, just without an image.
        String image_str = "";
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(strFile);
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The saved photo is re-compressed as JPEG at quality 70 before encoding. Newlines
                // are stripped from the Base64 text so it goes out as a single line.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] byte_arr = stream.toByteArray();
                image_str = Base64.encode(byte_arr);
                image_str = image_str.replace("\n", "");
            }
        } catch (Exception e) {

        }
        // This object only carries the name and relation into the request. The kid handed on is
        // rebuilt in the callback with the server's data.
        final IdaKidInfo kid = new IdaKidInfo();
        kid.setName(name);
        kid.setRelation(mTextView4Relation.getText().toString());
        // An nType of 1 means success with a HashMap reply. Any other value is shown as a server
        // error.
        NetServiceHelper.sendUpdateKid(this, image_str, kid, "a", new NetServiceHelper.asyHttpResponseCallback() {
            @Override
            public void callBack(int nType, Object obj) {
                hideNoCancelLoading();
                if (nType == 1) {
                    HashMap map = (HashMap) obj;
                    int id = -1;
                    String url = "";
                    Object val = null;

                    // kid_id is used only when it arrives as an Integer, otherwise id stays -1.
                    // Likewise url stays empty unless data is a String.
                    if (map.containsKey("kid_id")) {
                        val = map.get("kid_id");
                        if (val != null && val instanceof Integer)
                            id = (Integer) val;
                    }

                    if (map.containsKey("data")) {
                        val = map.get("data");
                        if (val != null && val instanceof String)
                            url = (String) val;
                    }

                    IdaKidInfo kid = new IdaKidInfo();
                    kid.setName(name);
                    kid.setId(id);
                    kid.setImgURL(url);
                    kid.setRelation(mTextView4Relation.getText().toString());
                    // The signed-in user, built from NetServiceHelper's static fields, becomes the
                    // kid's primary keeper with the same relation text. For example, relation
                    // "Mother" ends up on both kid and keeper.
                    IdaUserInfo usr = new IdaUserInfo(NetServiceHelper.userName, NetServiceHelper.userId);
                    usr.setRelation(kid.getRelation());
                    usr.setImgURL(NetServiceHelper.userImgURL);
                    kid.getPrimaryKeepers().add(usr);
                    // nav2addDeviceGuidline finishes this screen, but the callback still goes on
                    // to update the preferences afterwards.
                    nav2addDeviceGuidline(kid);
                    // mark user as a oldman
                    markASOldMan();
                } else {
                    showTip(getStringFromValues(R.string.server_error));
                }
            }
        });
    }

    /**
     * Sets the "first" flag in the login-info preferences to false. commit writes synchronously,
     * and its return value is ignored.
     */
    private void markASOldMan() {
        SharedPreferences preferences = this.getSharedPreferences(ConstantTable.SPNAME_LOGIN_INFO,
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first", false);
        editor.commit();
    }

    /**
     * The next screen gets the kid from the shared localSession under
     * VIEW_KID_DETAIL_SESSION_INFO, not from intent extras, so it is stored before that screen
     * starts.
     */
    protected void nav2addDeviceGuidline(IdaKidInfo kid) {
        localSession session = localSession.getSession();
        session.put(ConstantTable.VIEW_KID_DETAIL_SESSION_INFO, kid);

        Intent intent = new Intent(this, PrepareDevice4GuidlineActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void viewClick(String tag) {
        // Tags are the ConstantTable event names bound in onCreate. A null or unknown tag does
        // nothing.
        if (tag != null) {
            if (tag.equals(ConstantTable.EVENT_NEXT)) {
                addKid();
            } else if (tag.equals(ConstantTable.EVENT_CAPTURE)) {
                choseHeadImageFromCameraCapture();
            } else if (tag.equals(ConstantTable.EVENT_CHOOSE_IMG)) {
                choseHeadImageFromGallery();
            } else if (tag.equals(ConstantTable.EVENT_BACK)) {
                this.finish();
            } else if (tag.equals(ConstantTable.EVENT_SELECTION)) {
                nav2SelectionRelation();
            } else if (tag.equals(ConstantTable.EVENT_ADD_IMG)) {
                nav2AddImg();
            }
        }
    }

    private void nav2AddImg() {
        localSession session = localSession.getSession();
        // The session key IMG_OPT_CLS tells PopupImgOption which class opened it. Its choice comes
        // back as the "option" extra under RESULT_REQUEST_ADD_IMG.
        session.put("IMG_OPT_CLS", AddKidGuidlineActivity.class);

        Intent intent = new Intent();
        intent.setClass(this, PopupImgOption.class);
        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_ADD_IMG);
    }

    private void nav2SelectionRelation() {
        localSession session = localSession.getSession();
        // The current relation goes to the selector through session key relation_sel. The picked
        // relation returns as the "relation" extra.
        session.put("relation_sel", mTextView4Relation.getText().toString());

        Intent intent = new Intent();
        intent.setClass(this, PopupRelationSelector.class);
        startActivityForResult(intent, ConstantTable.RESULT_REQUEST_RELATION);
    }

    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*"); // 设置文件类型
        startActivityForResult(intentFromGallery, ConstantTable.IMAGE_REQUEST_CODE);
    }

    private void choseHeadImageFromCameraCapture() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可以用，可用进行存储
        if (Tools.hasSdcard()) {

            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "CAPTURE_FILE.jpg")));
        }

        startActivityForResult(intentFromCapture, ConstantTable.CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch is skipped on cancel, including a cancelled crop, so the header keeps its
        // previous photo. super is called in all cases.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            case ConstantTable.IMAGE_REQUEST_CODE: // 从相册中选取

                // The gallery result Uri is sent straight to cropping. data must be non-null here.
                startPhotoZoom(data.getData());

                break;

            case ConstantTable.CAMERA_REQUEST_CODE:
                if (Tools.hasSdcard()) {
                    File tempFile = new File(Environment.getExternalStorageDirectory() + "/CAPTURE_FILE.jpg");
                    startPhotoZoom(Uri.fromFile(tempFile));
                } else {
                    showTip("\u672a\u627e\u5230\u5b58\u50a8\u5361\uff0c\u65e0\u6cd5\u5b58\u50a8\u7167\u7247\uff01");
                }

                break;

            // Crop result. getImageToView pulls the bitmap out of the extras.
            case ConstantTable.RESULT_REQUEST_CODE:
                if (data != null) {
                    getImageToView(data);
                }
                break;
            case ConstantTable.RESULT_REQUEST_RELATION: {
                if (data != null) {
                    Bundle bundle = data.getExtras();

                    mTextView4Relation.setText(bundle.getString("relation"));
                }
            }
                break;
            case ConstantTable.RESULT_REQUEST_ADD_IMG: {
                if (data != null) {
                    Bundle bundle = data.getExtras();

                    // The popup's choice restarts the same gallery or camera flow that the two
                    // buttons use. Any other option is ignored.
                    String opt = bundle.getString("option");
                    if (opt != null) {
                        if (opt.equals(ConstantTable.EVENT_CHOOSE_IMG)) {
                            choseHeadImageFromGallery();
                        } else if (opt.equals(ConstantTable.EVENT_CAPTURE)) {
                            choseHeadImageFromCameraCapture();
                        }
                    }
                }
            }
                break;
            default:
                break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resize picture (from camera image) and crop image to certain size
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        // Asks the crop activity for a 1:1 crop scaled to 320x320 pixels, with face detection off.
        // return-data makes it return the bitmap in the result extras under "data", and
        // RESULT_REQUEST_CODE routes that result to getImageToView.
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

    /**
     * Saves the cropped picture and shows it as the header image
     *
     * @param data
     */
    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {

            Bitmap photo = extras.getParcelable("data");
            // Saving under CAPTURE_FILE.jpg is what lets addKid upload this photo later. Here the
            // bitmap is otherwise only held by the image view.
            Tools.saveBitmap(this, photo, "CAPTURE_FILE.jpg");
            Drawable drawable = new BitmapDrawable(photo);
            mRounderImg.setImageDrawable(drawable);

            mLinearLayout4Add_img_tip.setVisibility(View.GONE);
        }
    }
}

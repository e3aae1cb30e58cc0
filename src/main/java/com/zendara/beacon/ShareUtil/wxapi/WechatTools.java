package com.zendara.beacon.ShareUtil.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zendara.beacon.R;
import com.zendara.beacon.util.ConstantTable;

/**
 * Shares a web page to a WeChat chat, the way PopupCreateUser does inline.
 */
public class WechatTools {
    private static WechatTools mInstance = null;
    /**
     * Longest side of the thumbnail in pixels; WeChat refuses thumbnails over 32 KB.
     */
    private static final int THUMB_SIZE = 80;

    public static WechatTools getInstance() {
        // Created lazily on the first call and shared afterwards.
        if (mInstance == null) {
            mInstance = new WechatTools();
        }
        return mInstance;
    }

    private WechatTools() {
    }

    /**
     * Sends url with title and a thumbnail of the image at imagePath (the WeChat icon when the
     * image cannot be read). A web page message carries one thumbnail, so imagePaths is not sent.
     * Returns what sendReq returns.
     */
    public boolean share(Activity activity, String imagePath, String url, String title, String[] imagePaths) {
        // The API object is created and registered again on every share.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, ConstantTable.WX_APP_ID);
        wxApi.registerApp(ConstantTable.WX_APP_ID);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;

        // A null or unreadable path falls back to the bundled WeChat icon.
        Bitmap bmp = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.wx_icon);
        }
        if (bmp != null) {
            // The longest side becomes THUMB_SIZE: 400x200 gives 80x40. A 1000x5 image rounds to
            // 80x0 and is kept at 80x1 by Math.max.
            float scale = (float) THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight());
            msg.setThumbImage(Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                    Math.max(1, Math.round(bmp.getHeight() * scale)), true));
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the current time in milliseconds, so two shares within one
        // millisecond get the same id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return wxApi.sendReq(req);
    }
}

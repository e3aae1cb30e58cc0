// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. The IWXAPI it makes
// stands for the WeChat app without any transport to it: nothing leaves the device, sendReq only
// answers whether the request would be accepted, and no intent from WeChat is ever recognised.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    /** The SDK refuses thumbnails larger than 32 KB. */
    private static final int MAX_THUMB_BYTES = 32 * 1024;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInApi(appId);
    }

    private static final class StandInApi implements IWXAPI {
        private String mAppId;
        private boolean mRegistered = false;

        StandInApi(String appId) {
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId != null) {
                mAppId = appId;
            }
            mRegistered = mAppId != null;
            return mRegistered;
        }

        /** True for a send-message request with content from an app that registered. */
        @Override
        public boolean sendReq(BaseReq req) {
            if (!mRegistered || !(req instanceof SendMessageToWX.Req)) {
                return false;
            }
            SendMessageToWX.Req send = (SendMessageToWX.Req) req;
            return send.message != null && send.message.mediaObject != null
                    && (send.message.thumbData == null || send.message.thumbData.length <= MAX_THUMB_BYTES);
        }

        /**
         * Always false, so the handler never runs; the SDK passes WeChat's intents to it.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            return false;
        }
    }
}

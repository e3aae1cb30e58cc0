/*
 * Receives broadcasts and hands each intent to an IWXAPI built from the context, with this object
 * as the handler for incoming requests and responses. Both handlers switch on the message type,
 * but every type falls to the default case and nothing further happens.
 */
package com.zendara.beacon.ShareUtil.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class SampleEventProcessor extends BroadcastReceiver implements IWXAPIEventHandler {
	@Override
	public void onReceive(Context context, Intent data) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		// handleIntent calls onReq or onResp on this object for an intent it recognizes.
		if(api.handleIntent(data, this)) {
		}
	}

	@Override
	public void onReq(BaseReq req) {
		switch(req.getType()) {
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		switch(resp.getType()) {
			default:
				break;
		}
	}
}

/*
 * Runs a NetHelpInterface's doHndler on one background thread and posts its result to callBack
 * through this Handler; if doHndler throws, callBack gets null instead. getHandler creates both
 * the handler and the executor, so it must run before start. A Handler built with no arguments
 * binds to the looper of the thread that creates it, so callbacks run on that thread.
 */
package com.zendara.beacon.util.nethelper;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求帮助类.
 */
public class NetHelpHandler extends Handler {

	private static NetHelpHandler handler;
	private static ExecutorService executorService;

	private NetHelpHandler() {

	}

	public static NetHelpHandler getHandler() {
		if (handler == null) {
			handler = new NetHelpHandler();
		}
		if (executorService == null) {
			// A single thread runs submitted tasks one at a time, in submission order.
			executorService = Executors.newSingleThreadExecutor();
		}
		return handler;
	}

	public synchronized void start(final NetHelpInterface handlerInterface) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final NetHelpMessage message = handlerInterface.doHndler();
					// The result is posted to the handler, so callBack never runs on the worker
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							handlerInterface.callBack(message);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("HandlerHelper", "start 失败");
					// On failure callBack(null) goes through the handler too.
					handler.post(new Runnable() {
						@Override
						public void run() {
							handlerInterface.callBack(null);
						}
					});
				}
			}
		});
	}
}

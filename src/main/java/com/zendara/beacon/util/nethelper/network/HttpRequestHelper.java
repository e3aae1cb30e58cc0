package com.zendara.beacon.util.nethelper.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zendara.beacon.util.Validate;

import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 网络请求帮助类（volley）.
 */
public class HttpRequestHelper {
	private static HttpRequestHelper request;
	/**
	 * 0 means Volley's default retry policy is kept; any other value sets the timeout in ms for
	 * every later request.
	 */
	private static int TIME_OUT = 0;
	private static RequestQueue requestQueue;
	private static DefaultHttpClient defaultHttpClient;

	private HttpRequestHelper() {
	}

	/**
	 * 生成HttpRequestHelper对象，同时聚会以下三个参数.
	 *
	 * @param context 上无文对象
	 * @return 请求类对象
	 */
	public static HttpRequestHelper request(Context context) {
		// Lazy singletons with no locking; call this from one thread so only one queue is created.
		if (request == null) {
			request = new HttpRequestHelper();
		}
		if (requestQueue == null) {
			defaultHttpClient = new DefaultHttpClient();
			// This queue is replaced right away, so requests use Volley's default stack; the
			// HttpClient-backed queue is stopped before it is dropped.
			requestQueue = Volley.newRequestQueue(context,
					new HttpClientStack(defaultHttpClient));// 使用HttpClient访问（Apache提供）
			requestQueue.stop();
			requestQueue = Volley.newRequestQueue(context);// 使用系统自带的访问
		}
		return request;
	}

	/**
	 * 使用StringRequest方式进行Get请求.
	 *
	 * @param tag            请求TAG
	 * @param url            提交地址
	 * @param requestListener 回调接口
	 * 默认cache 使用此方法可以进行缓存
	 */
	public void doGet(final String tag, final String url,
					  final RequestListener requestListener) {
		StringRequest sRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						requestListener.successCallBack(tag, result);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestListener.errCallBack(tag, error);
			}
		});
		settingRequest(sRequest, tag);
		requestQueue.add(sRequest);
	}

	/**
	 * 使用StringRequest方式进行POST请求.
	 *
	 * @param tag            请求TAG
	 * @param url            地址
	 * @param params         提交参数
	 * @param requestListener 回调接口
	 */
	public void doPost(final String tag, String url,
					   final Map<String, String> params,
					   final RequestListener requestListener) {
		StringRequest sRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						requestListener.successCallBack(tag, result);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestListener.errCallBack(tag, error);
			}
		}) {
			// Volley form-encodes these params as the POST body.
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		settingRequest(sRequest, tag);
		requestQueue.add(sRequest);
	}

	/**
	 * JSON方式请求 注：需要自己后台解析JSON数据 比如用jquery.
	 *
	 * @param tag            请求TAG
	 * @param url            请求地址
	 * @param requestListener 回调接口
	 */
	public void doGetJson(final String tag, String url,
						  final RequestListener requestListener) {
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				requestListener.jsonCallBack(tag, result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestListener.errCallBack(tag, error);
			}
		});
		settingRequest(jsonObjectRequest, tag);
		requestQueue.add(jsonObjectRequest);
	}

	/**
	 * JSON方式请求 注：需要自己后台解析JSON数据 比如用jquery.
	 *
	 * @param tag            请求TAG
	 * @param url            请求地址
	 * @param params         提交参数
	 * @param requestListener 回调接口
	 */
	public void doPostJson(final String tag, String url,
						   final Map<String, String> params,
						   final RequestListener requestListener) {
		// The params go as the JSON body: a JSON request sends its own body and never reads
		// getParams.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, params == null ? null : new JSONObject(params),
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				requestListener.jsonCallBack(tag, result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestListener.errCallBack(tag, error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		settingRequest(jsonObjectRequest, tag);
		requestQueue.add(jsonObjectRequest);
	}

	/**
	 * settingRequest 进行设置.
	 *
	 * @param request
	 */
	private void settingRequest(Request<?> request, String tag) {
		if(TIME_OUT!=0){
			// Allows one retry with multiplier 1.0, so with a timeout of 5000 each attempt waits
			// 5000 ms.
			request.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		}
		// Blank tags are not set, so cancelRequest cannot cancel these requests by tag.
		if (!Validate.isBlank(tag)) {
			request.setTag(tag);
		}
	}

	/**
	 * 取消请求.
	 *
	 * @param tag 需要取消的请求TAG
	 */
	public void cancelRequest(String tag) {
		// Null before request(Context) has run; cancelling is then a no-op.
		if (requestQueue != null) {
			requestQueue.cancelAll(tag);
		}
	}

	/**
	 * Applies only to requests built after this call; requests already queued keep their policy.
	 */
	public void setRequestTimeout(int timeout) {
		TIME_OUT = timeout;
	}
}

/*
 * Wraps each server call the app makes for kids, beacon devices, SOS alerts, keepers and the user
 * account, in two forms. The callback form POSTs form fields to serverHost plus a /service path
 * through HttpRequestHelper and answers through asyHttpResponseCallback. The blocking form sends a
 * positional XML-RPC call to BASE_URL or LOGIN_URL through WebServiceHelper. Both read the same
 * static session fields (userId, userName, userPwd, JPushID) and share parsers such as
 * parseOneBeacon, parseAllKidsStatusReponse and parseGetKidWatchers, which turn loosely typed maps
 * into IdaKidInfo, IdaDeviceInfo, IdaSOSInfo and IdaWatcherInfo objects. Many queries refuse to
 * run until sendJPushRegstration has set isJPushIDSend2Server, and login should run before
 * anything else because each request reads the session fields when it is built.
 */
package com.zendara.beacon.util.nethelper.network;

import android.content.Context;

import com.android.volley.VolleyError;
import com.zendara.beacon.domain.IdaDeviceInfo;
import com.zendara.beacon.domain.IdaKidInfo;
import com.zendara.beacon.domain.IdaKidMode;
import com.zendara.beacon.domain.IdaSOSClueInfo;
import com.zendara.beacon.domain.IdaSOSInfo;
import com.zendara.beacon.domain.IdaUserInfo;
import com.zendara.beacon.domain.IdaWatcherInfo;
import com.zendara.beacon.util.ConstantTable;
import com.zendara.beacon.util.StatusCode;
import com.zendara.beacon.util.Tools;
import com.zendara.beacon.util.Validate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class NetServiceHelper {

    /**
     * Paths for updateKeeper's method argument. The callback form appends the path to serverHost
     * when it builds the request URL.
     */
    public static final String MODEL_KID_METHOD_UPDATE_KEEPER_AUTH = "/service/update-slave";
    public static final String MODEL_KID_METHOD_UPDATE_KEEPER_PRI = "/service/update-primary";

    /**
     * Result codes passed as the first callBack argument: -1 when the network is down or when
     * callError reports a failed request, 0 when nothing usable came back, and 1 when a reply was
     * received. Several parsers also compare SERVER_RETURN_OK with the server's own "code" field.
     */
    public static final int SERVER_NET_ERROR = -1;
    /**
     * Message placed under "msg" in the fallback error maps that the device and SOS methods build
     * when the server returns nothing or an unparsable body.
     */
    private static final String SERVER_ERROR_CN = "服务器连接有误，请重试";
    public static final int SERVER_RETURN_NIL = 0;
    public static final int SERVER_RETURN_OK = 1;

    /**
     * Session state read by every request. Callback requests send userId as usr_id and userName as
     * pwd, while XML-RPC calls send userId and userPwd positionally. userId stays -1 until login
     * assigns it. userImgURL and email cache values that getPersonalImgURL and getPersonalEmail
     * read back.
     */
    public static String userName = "";
    public static Integer userId = -1;
    public static String userPwd = "";
    public static String userImgURL = "";
    public static String email = "";

    /**
     * The push registration ID goes out as the "token" field. isJPushIDSend2Server becomes true
     * only when a registration reply carries code 1. checkJPushInfo returns this flag to gate the
     * location, watcher, user and SOS queries.
     */
    public static String JPushID = "";
    public static boolean isJPushIDSend2Server = false;

    /**
     * serverHost starts as serverMainland and updateServerHost swaps it by phone prefix. Callback
     * requests concatenate serverHost each time they build a URL, so they follow a switch
     * immediately.
     */
    public static String serverMainland = "https://server-cn.example";
    public static String serverAbroad = "https://server-intl.example";
    public static String serverHost = serverMainland;


    public static String Website = "http://www.homepage.example";
    /**
     * This URL is built once at class initialization from serverHost's value at that moment. A
     * later updateServerHost call does not rebuild it.
     */
    public static String APK_DOWNLOAD_URL = serverHost+"/shepherd_dog/static/src/xml/qr_app_download.html";


    /**
     * Fallbacks that getInt and getDouble return for missing or Boolean values: 65535 and
     * 99999999.
     */
    static int MAX_ID = 0xFFFF;
    static double MAX_DISTANCE = 99999999;

    /**
     * Single result channel for all asynchronous methods. res is one of the SERVER_* codes, and
     * callObj carries a parsed reply map, a model object or list, a small integer status, or null.
     */
    public interface asyHttpResponseCallback {
        void callBack(int res, Object callObj);
    }

    /**
     * Reports a failed request with SERVER_NET_ERROR (-1) and no payload. The auth code, signup
     * and version calls use it.
     */
    public static void callError(asyHttpResponseCallback callback) {
        callback.callBack(-1, null);
    }

    /**
     * Coerces a parsed JSON or XML-RPC value to int. Null and any Boolean map to MAX_ID (65535);
     * any other value must already be an Integer or the cast throws ClassCastException. Because
     * the fallback is 65535 and not -1, a null or false id still passes the "!= -1" tests used by
     * the parsers below. For example, a keeper map with "id" set to false becomes a keeper with id
     * 65535.
     */
    public static int getInt(Object val) {
        if (val == null) {
            return MAX_ID;
        }

        if (val instanceof Boolean) {
            return MAX_ID;
        }
        return (Integer) val;
    }

    /**
     * Coerces a numeric value to double. A Double is returned as is and an Integer is widened, so
     * 3 becomes 3.0. Null, Boolean or any other type yields MAX_DISTANCE (99999999.0).
     */
    public static double getDouble(Object val) {
        if (val == null) {
            return MAX_DISTANCE;
        }

        if (val instanceof Double) {
            return (Double) val;
        } else if(val instanceof Integer) {
            return (double) ((Integer) val).intValue();
        }
        return MAX_DISTANCE;
    }

    /**
     * Coerces a value to String, mapping null and Boolean to the empty string. Any other
     * non-String type throws ClassCastException at the cast.
     */
    public static String getString(Object val) {
        if (val == null || val instanceof Boolean) {
            return "";
        }

        return (String) val;
    }

    /**
     * Parses a server timestamp with the dash pattern first and the slash pattern on failure.
     * Returns null when neither pattern matches. A new SimpleDateFormat is created per attempt, so
     * concurrent callers share no formatter state.
     */
    public static Date getDate(String strDate) {
        Date d = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d = dateFormat.parse(strDate);

        } catch (ParseException exp) {
            exp.printStackTrace();
            // The first failure is only printed before the second pattern is tried. If that one
            // also fails, d stays null and is returned.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                d = dateFormat.parse(strDate);

            } catch (ParseException expTmp) {
                expTmp.printStackTrace();
            }

        }

        return d;
    }

    /**
     * Fetches the SOS list for the current user from /service/get-sos. Push registration is
     * required; without it the callback gets SERVER_RETURN_NIL before any request. On success the
     * body goes through JsonHelper.JsonString2Map and parseSOSKIDS, and the callback receives
     * SERVER_RETURN_OK with the {"list","devs"} map. A null parse result or a failed request gives
     * SERVER_RETURN_NIL.
     */
    public static void getSOSKIDS(Context ct, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }


        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        // The request tag "get-sos" is passed to HttpRequestHelper alongside the URL. Of the three
        // RequestListener callbacks, only the string success and error ones are handled here.
        HttpRequestHelper.request(ct).doPost("get-sos", serverHost+"/service/get-sos", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                Object objRet = NetServiceHelper.parseSOSKIDS(JsonHelper.JsonString2Map(result));
                if (objRet != null) {
                    callback.callBack(SERVER_RETURN_OK, objRet);
                } else {
                    callback.callBack(SERVER_RETURN_NIL, null);
                }

            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    /**
     * Flattens the get-sos reply into {"list": comma-joined kid names, "devs": IdaDeviceInfo
     * list}. The reply is a map whose values each hold kid_id, kid_name and a devices list. Each
     * device is bound to a fresh IdaKidInfo for its kid. Returns null only for null input; an
     * empty reply gives an empty name string and an empty list.
     */
    private static Object parseSOSKIDS(Object objRet) {
        HashMap mapValues = null;

        if (objRet == null) {
            return null;
        }
        List<IdaDeviceInfo> devList = new ArrayList<IdaDeviceInfo>();
        String kidsNameList = "";
        // The cast assumes JsonString2Map produced a HashMap; any other Map type would throw
        // ClassCastException here.
        HashMap<String, Object> mapSOSItem = (HashMap<String, Object>) objRet;

        Set<String> soskeys = mapSOSItem.keySet();
        Iterator<String> sosIterator = soskeys.iterator();
        // kidName is declared outside the loop, so an entry without kid_name reuses the previous
        // entry's name, both in the list and on its kid.
        String kidName = "";
        while (sosIterator.hasNext()) {

            String key = sosIterator.next();
            // Each value must itself be a map. Null values are skipped, but other non-map values
            // would fail the cast.
            HashMap<String, Object> oneSOS = (HashMap<String, Object>) mapSOSItem.get(key);
            if (oneSOS == null) {
                continue;
            }

            int kidId = -1;
            if (oneSOS.containsKey("kid_id")) {
                kidId = NetServiceHelper.getInt(oneSOS.get("kid_id"));
            }

            // Names are appended even for entries whose kid_id is missing, so the name list can
            // include kids that contribute no devices. For example, names A then B give "A,B".
            if (oneSOS.containsKey("kid_name")) {
                kidName = NetServiceHelper.getString(oneSOS.get("kid_name"));
                if (kidsNameList.length() < 1) {
                    kidsNameList = kidName;
                } else {
                    kidsNameList = kidsNameList + "," + kidName;
                }
            }

            // Entries whose kid_id key is absent keep -1 and add no devices. A kid_id that is
            // present but null or false becomes 65535 through getInt and is kept.
            if (kidId == -1) {
                continue;
            }
            // kid id 正常，初始化一个KidInfo
            IdaKidInfo kidInfo = new IdaKidInfo();
            kidInfo.setId(kidId);
            kidInfo.setName(kidName);
            if (oneSOS.containsKey("devices")) {
                // The devices value is cast to List, so a missing list under a present key (null)
                // would fail at devs.size().
                List<Object> devs = (List<Object>) oneSOS.get("devices");
                // devName, devMac and uuid live across the whole device loop. A device lacking one
                // of these keys therefore inherits the value from the previous device of the same
                // kid.
                String devName = "";
                String devMac = "";
                String uuid = "";
                if (devs.size() > 0) {
                    for (Object dev : devs) {
                        if (dev != null) {
                            HashMap<String, Object> devMap = (HashMap<String, Object>) dev;
                            int devId = -1;
                            if (devMap.containsKey("id")) {
                                devId = NetServiceHelper.getInt(devMap.get("id"));
                            }
                            if (devMap.containsKey("name")) {
                                devName = NetServiceHelper.getString(devMap.get("name"));
                            }

                            if (devMap.containsKey("device_id")) {
                                devMac = NetServiceHelper.getString(devMap.get("device_id"));
                            }

                            if (devMap.containsKey("uuid")) {
                                uuid = NetServiceHelper.getString(devMap.get("uuid"));
                            }

                            // Only devices whose id was read are kept. device_id goes in as the
                            // MAC argument, uuid is set separately, and each device points back to
                            // the shared kidInfo.
                            if (devId != -1) {
                                IdaDeviceInfo devInfo = new IdaDeviceInfo(devId, devMac, devName);
                                devInfo.setUuid(uuid);
                                devInfo.setBindingKid(kidInfo);
                                devList.add(devInfo);
                            }

                        }
                    }
                }


            }

        }

        // 构建返回对象
        mapValues = new HashMap();
        mapValues.put("list", kidsNameList);
        mapValues.put("devs", devList);
        return mapValues;
    }


    /**
     * Creates, updates or deletes a kid with SOS details by posting to /service/update-kid through
     * sendUpdateKidHttpRequest. type selects the operation, and kid_id is sent only for "u" and
     * "d". Each image is included only when longer than 10 characters, feature and sex only when
     * non-empty, and age only when positive; shorter or empty values are left out of the request.
     */
    public static void updateKidDetail4SOS(Context ct, asyHttpResponseCallback callback, IdaKidInfo kid, String strImgSmall, String strImgBig, String strFeature, String sex, int age, String type) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        HashMap values = new HashMap();
        values.put("type", type);
        values.put("pwd", userName);
        values.put("usr_id", userId.toString());
        if (type.equals("u") || type.equals("d")) {
            values.put("kid_id", String.valueOf(kid.getId()));
        }

        values.put("rel", kid.getRelation());
        values.put("name", kid.getName());

        if (strImgSmall.length() > 10) {
            values.put("image", strImgSmall);
        }

        if (strImgBig.length() > 10) {
            values.put("image_large", strImgBig);
        }

        if (strFeature.length() > 0) {
            values.put("feature", strFeature);
        }

        if (age > 0) {
            values.put("age", String.valueOf(age));
        }

        if (sex.length() > 0) {
            values.put("sex", sex);
        }

        sendUpdateKidHttpRequest(ct, values, callback);

    }


    /**
     * Same request as updateKidDetail4SOS, but with a single image and the kid's own sex. The
     * kid's name is first flattened to one line and written back with setName, so the caller's
     * IdaKidInfo changes as well.
     */
    public static void sendUpdateKid(Context ct, String strImg, IdaKidInfo kid,  String type, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        HashMap values = new HashMap();
        values.put("type", type);
        values.put("pwd", userName);
        values.put("usr_id", userId.toString());
        if (type.equals("u") || type.equals("d")) {
            values.put("kid_id", String.valueOf(kid.getId()));
        }
        String nameTmp = kid.getName();
        // Replacing "\n" first turns "\r\n" into "\r ", so the "\r\n" pass that follows finds
        // nothing. The final "\r" pass then maps the remaining carriage return to a space.
        // Example: "a\r\nb" becomes "a\r b" and then "a  b", with two spaces.
        nameTmp = nameTmp.replace("\n", " ");
        nameTmp = nameTmp.replace("\r\n", " ");
        nameTmp = nameTmp.replace("\r", " ");
        kid.setName(nameTmp);
        values.put("rel", kid.getRelation());
        values.put("name", kid.getName());

        if (strImg.length() > 10) {
            values.put("image", strImg);
        }

        // getSex must be non-null here because its length is read directly; an empty sex is simply
        // omitted.
        if (kid.getSex().length() > 0) {
            values.put("sex", kid.getSex());
        }

        sendUpdateKidHttpRequest(ct, values, callback);

    }

    /**
     * Shared sender for both kid update methods. Success hands the parsed map, which may be null,
     * to the callback with SERVER_RETURN_OK, so the caller must inspect its fields for the
     * server's verdict. A failed request gives SERVER_RETURN_NIL.
     */
    private static void sendUpdateKidHttpRequest(Context ct, HashMap values, asyHttpResponseCallback callback) {
        HttpRequestHelper.request(ct).doPost("update-kid", serverHost+"/service/update-kid", values, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    /**
     * 获取验证码
     * @param baseActivity
     * @param number
     */
    public static void sendAuthCode(Context baseActivity, String number, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        // Only the phone number is posted to /service/get-veri-code, with no session fields. A
        // parsed reply comes back with SERVER_RETURN_OK, and a failed request goes through
        // callError with -1.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", number);
        HttpRequestHelper.request(baseActivity).doPost("get_veri_code", serverHost+"/service/get-veri-code", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callError(callback);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    private static Object parseAuthCodeReponse(JSONObject jsonData) throws JSONException {
        Iterator<String> it = jsonData.keys();
        HashMap map = new HashMap();
        while (it.hasNext()) {
            String item = it.next();
            if (item.equals("res")) {
                map.put("res", jsonData.getInt(item));
            } else if(item.equals("code")) {
                map.put("code", jsonData.getString(item));
            }
        }

        return map;
    }

    /**
     * 注册
     * @param baseActivity
     * @param name
     * @param pwd
     * @param phone
     */
    public static void sendSignupViaHttp(Context baseActivity, String name, String pwd, String phone, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        // name fills both login and display name, and the password fills both password and
        // confirmation. Success returns the parsed map; failure goes through callError.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("login", name);
        params.put("name", name);
        params.put("password", pwd);
        params.put("confirm_password", pwd);
        params.put("phone", phone);

        HttpRequestHelper.request(baseActivity).doPost("sign_up", serverHost+"/service/signup", params, new RequestListener() {

            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callError(callback);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    private static Object parseSignupReponse(JSONObject jsonData) throws JSONException {
        Iterator<String> it = jsonData.keys();
        HashMap map = new HashMap();
        while (it.hasNext()) {
            String item = it.next();
            if (item.equals("msg")) {
                map.put("msg", jsonData.getString(item));
            } else if(item.equals("code")) {
                map.put("code", jsonData.getInt(item));
            }
        }

        return map;
    }


    /**
     * Loads the user's kids from /service/kids-around. A reply that parses to a map is split by
     * parseGetKidList into own and shared kids and delivered with SERVER_RETURN_OK. An unparsable
     * reply or a failed request gives SERVER_RETURN_NIL. Unlike the status queries, this call does
     * not check push registration.
     */
    public static void getKidList(Context ct, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }


        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        HttpRequestHelper.request(ct).doPost("kids-around", serverHost+"/service/kids-around", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                final Object responseMap = JsonHelper.JsonString2Map(result);
                if (responseMap == null) {
                    callback.callBack(SERVER_RETURN_NIL, null);
                    return;
                }

                callback.callBack(SERVER_RETURN_OK, NetServiceHelper.parseGetKidList(responseMap));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    /**
     * 返回结构
     * {mykid: [ kidInfo, kidInfo, ... ],
     *  authkid: [ kidInfo, kidInfo, ... ]}
     * @param reslist
     * @return
     */
    private static HashMap<String, Object> parseGetKidList(Object reslist) {
        // Reads the reply's "Mine" and "Auth" lists and returns them under "mykid" and "authkid".
        // A missing key leaves an empty list, so both entries are always present and never null.
        HashMap resMap = (HashMap)reslist;
        List<IdaKidInfo> myKidInfoList = new ArrayList<IdaKidInfo>();
        List<IdaKidInfo> authKidInfoList = new ArrayList<IdaKidInfo>();

        // Each list is handed to the List overload of parseOneBeacon, which appends the parsed
        // kids into the matching result list.
        if (resMap.containsKey("Mine")) {
            List<Object> objMList = (List<Object>)resMap.get("Mine");
            parseOneBeacon(objMList, myKidInfoList);

        }

        if (resMap.containsKey("Auth")) {
            List<Object> objAList = (List<Object>)resMap.get("Auth");
            parseOneBeacon(objAList, authKidInfoList);
        }

        HashMap<String, Object> returnMap = new HashMap<>();
        returnMap.put("mykid", myKidInfoList);
        returnMap.put("authkid", authKidInfoList);
        return returnMap;
    }

    /**
     * Converts each kid map in a JSON list into an IdaKidInfo and appends it to kidInfoList;
     * passing a null kidInfoList parses without collecting. Name, ID, Image, Sex, Feature and Age
     * are skipped when their value is Boolean. SOS, Slave, Primary and Devices then attach nested
     * objects to the same kid after it has been added. A null list or null entries are skipped.
     */
    public static void parseOneBeacon(List<Object> objMList, List<IdaKidInfo> kidInfoList) {
        if (objMList == null) {
            return;
        }


        for (Object objTmp : objMList) {

            if (objTmp == null) {
                continue;
            }

            // Every non-null entry must be a map; each yields exactly one IdaKidInfo, even when
            // none of the keys below are present.
            HashMap<String, Object> mapKid = (HashMap<String, Object>)objTmp;
            IdaKidInfo kidInfo = new IdaKidInfo();
            // 处理name
            if (mapKid.containsKey("Name")) {
                if (!(mapKid.get("Name") instanceof Boolean)) {
                    kidInfo.setName((String)mapKid.get("Name"));
                }
            }

            // 处理id
            if (mapKid.containsKey("ID")) {
                if (!(mapKid.get("ID") instanceof Boolean)) {
                    // ID is cast straight to Integer rather than going through getInt, so a
                    // non-integer id throws instead of becoming 65535.
                    kidInfo.setId((Integer)(mapKid.get("ID")));
                }
            }

            // 处理image url
            if (mapKid.containsKey("Image")) {
                if (!(mapKid.get("Image") instanceof Boolean)) {
                    kidInfo.setImgURL((String)mapKid.get("Image"));
                }
            }

            // 处理SOS
            if (mapKid.containsKey("SOS")) {
                // The SOS value must be a map; an empty map leaves the kid without SOS info and in
                // its default mode.
                HashMap<String, Object> sosMap = (HashMap<String, Object>) mapKid.get("SOS");
                if (sosMap.size() > 0) {
                    IdaSOSInfo sos = new IdaSOSInfo("");
                    if (sosMap.containsKey("id")) {
                        if (!(sosMap.get("id") instanceof Boolean)) {
                            sos.setId(NetServiceHelper.getInt(sosMap.get("id")));
                        }
                    }

                    // getString maps a null or false url to the empty share URL.
                    if (sosMap.containsKey("url")) {
                        sos.setShareURL(NetServiceHelper.getString(sosMap.get("url")));
                    }

                    // Latitude and longitude accept Double or Integer, so a whole-number
                    // coordinate such as 31 arrives as Integer and is widened to 31.0. Any other
                    // type leaves the field unset.
                    if (sosMap.containsKey("lost_latitude")) {
                        if (sosMap.get("lost_latitude") instanceof Double) {
                            sos.setLatin((Double)sosMap.get("lost_latitude"));
                        } else if (sosMap.get("lost_latitude") instanceof Integer) {
                            sos.setLatin((double)(Integer)sosMap.get("lost_latitude"));
                        }
                    }

                    if (sosMap.containsKey("lost_longitude")) {
                        if (sosMap.get("lost_longitude") instanceof Double) {
                            sos.setLon((Double)sosMap.get("lost_longitude"));
                        } else if (sosMap.get("lost_longitude") instanceof Integer) {
                            sos.setLon((double)(Integer)sosMap.get("lost_longitude"));
                        }
                    }

                    if (sosMap.containsKey("lost_location")) {
                        if (sosMap.get("lost_location") instanceof String) {
                            sos.setLocationDetail((String)sosMap.get("lost_location"));
                        }
                    }

                    // Same two-pattern parse as getDate, written inline. An unparsable time stores
                    // a null lost time.
                    if (sosMap.containsKey("lost_time")) {
                        if (!(sosMap.get("lost_time") instanceof Boolean)) {
                            Date d = null;

                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                d = dateFormat.parse((String)sosMap.get("lost_time"));

                            } catch (ParseException exp) {
                                exp.printStackTrace();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                try {
                                    d = dateFormat.parse((String)sosMap.get("lost_time"));
                                } catch (ParseException expTmp) {
                                    expTmp.printStackTrace();
                                }
                            }

                            sos.setLostTime(d);
                        }
                    }

                    // The SOS is attached, and the kid switched to IdaKidMode.SOS, only when
                    // getId() differs from -1 after parsing.
                    if (sos.getId() != -1) {
                        kidInfo.setSosInfo(sos);
                        kidInfo.setMode(IdaKidMode.SOS);
                    }

                }

            }

            if (mapKid.containsKey("Sex")) {
                if (!(mapKid.get("Sex") instanceof Boolean)) {
                    kidInfo.setSex((String)mapKid.get("Sex"));
                }
            }


            if (mapKid.containsKey("Feature")) {
                if (!(mapKid.get("Feature") instanceof Boolean)) {
                    kidInfo.setFeatrue((String) mapKid.get("Feature"));
                }
            }

            // Age goes through getInt, so a null age becomes 65535, while false is already
            // filtered out by the Boolean check.
            if (mapKid.containsKey("Age")) {
                if (!(mapKid.get("Age") instanceof Boolean)) {
                    kidInfo.setAge(NetServiceHelper.getInt(mapKid.get("Age")));
                }
            }

            // The kid is added before keepers and devices are parsed. Later additions mutate the
            // same object that is already in the list.
            if (kidInfoList != null) {
                kidInfoList.add(kidInfo);
            }

            //slave 共享者
            if (mapKid.containsKey("Slave")) {
                // Slave entries become auth keepers and Primary entries become primary keepers.
                // Each keeper needs an id other than -1; a missing name, image or rel becomes an
                // empty string.
                List<Object> sls = (List<Object>)mapKid.get("Slave");
                if (sls != null) {
                    for (Object slObj : sls) {
                        if (slObj != null) {
                            HashMap<String, Object> slobjMap = (HashMap<String, Object>) slObj;
                            // image
                            String slUrl = NetServiceHelper.getString(slobjMap.get("image"));
                            String slName = NetServiceHelper.getString(slobjMap.get("name"));
                            // A missing id comes back from getInt as 65535, which passes the -1
                            // test below.
                            int slId = NetServiceHelper.getInt(slobjMap.get("id"));
                            String rel = NetServiceHelper.getString(slobjMap.get("rel"));
                            if (-1 != slId) {
                                IdaUserInfo slUsr = new IdaUserInfo(slName, slId);
                                slUsr.setImgURL(slUrl);
                                slUsr.setRelation(rel);

                                kidInfo.getAuthKeepers().add(slUsr);
                            }
                        }
                    }
                }
            }

            // Primary 加入到primary keeper list
            if (mapKid.containsKey("Primary")) {
                List<Object> sls = (List<Object>)mapKid.get("Primary");
                if (sls != null) {
                    for (Object slObj : sls) {
                        if (slObj != null) {
                            HashMap<String, Object> slobjMap = (HashMap<String, Object>) slObj;
                            // image
                            String slUrl = NetServiceHelper.getString(slobjMap.get("image"));
                            String slName = NetServiceHelper.getString(slobjMap.get("name"));
                            int slId = NetServiceHelper.getInt(slobjMap.get("id"));
                            String rel = NetServiceHelper.getString(slobjMap.get("rel"));
                            if (-1 != slId) {
                                IdaUserInfo slUsr = new IdaUserInfo(slName, slId);
                                slUsr.setImgURL(slUrl);
                                slUsr.setRelation(rel);
                                // 主账号了不加入auth keeper中去
                                kidInfo.getPrimaryKeepers().add(slUsr);
                            }
                        }
                    }
                }
            }

            // Devices whose ID key is missing or Boolean stay at -1 and are dropped. Color
            // defaults to 0 and is read through getInt.
            if (mapKid.containsKey("Devices")) {
                List<Object> devs = (List<Object>) mapKid.get("Devices");

                if ((devs != null) && (devs.size() > 0)) {
                    for (Object objDev : devs) {
                        HashMap<String, Object> mapDev = (HashMap<String, Object>) objDev;
                        int devId = -1;
                        String devName = "";
                        String uuid = "";
                        int color = 0;

                        if (mapDev.containsKey("ID")) {
                            if (!(mapDev.get("ID") instanceof Boolean)) {
                                devId = (Integer)(mapDev.get("ID"));
                            }

                        }

                        if (mapDev.containsKey("Name")) {
                            if (!(mapDev.get("Name") instanceof Boolean)) {
                                devName = (String)mapDev.get("Name");
                            }
                        }

                        if (mapDev.containsKey("Status")) {
                            if (!(mapDev.get("Status") instanceof Boolean)) {
                                String status = (String)mapDev.get("Status");
                            }
                        }

                        if (mapDev.containsKey("DeviceID")) {
                            if (!(mapDev.get("DeviceID") instanceof Boolean)) {
                                uuid = (String)mapDev.get("DeviceID");
                            }
                        }

                        if (mapDev.containsKey("Color")) {
                            if (!(mapDev.get("Color") instanceof Boolean)) {
                                color = NetServiceHelper.getInt(mapDev.get("Color"));
                            }
                        }

                        // Each kept device receives the DeviceID string as its second constructor
                        // argument and is linked both ways: added to the kid's device list and
                        // bound back to the kid.
                        if (devId != -1) {
                            IdaDeviceInfo deviceInfo = new IdaDeviceInfo(devId, uuid, devName);
                            deviceInfo.setColor(color);
                            kidInfo.addDevice(deviceInfo);
                            deviceInfo.setBindingKid(kidInfo);

                        }


                    }
                }

            }

        }
    }

    /**
     * Asks /service/get-locs-by-user for the latest reported status of the kids in strKidIDsList,
     * sending elapse and the push ID as token. Push registration is required. A map reply is
     * flattened by parseAllKidsStatusReponse; an unparsable body or a failed request gives
     * SERVER_RETURN_NIL.
     */
    public static void getKidsStatus(Context ct, asyHttpResponseCallback callback, String strKidIDsList, String elapse) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        HashMap params = new HashMap();
        params.put("kid_id", strKidIDsList);
        params.put("elapse", elapse);
        params.put("token", JPushID);
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        HttpRequestHelper.request(ct).doPost("get-locs-by-user", serverHost+"/service/get-locs-by-user", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                final Object responseMap = JsonHelper.JsonString2Map(result);
                if (responseMap == null) {
                    callback.callBack(SERVER_RETURN_NIL, null);
                    return;
                }

                callback.callBack(SERVER_RETURN_OK, parseAllKidsStatusReponse(responseMap));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    /**
     * Turns a reply keyed by kid id into eight parallel maps keyed by that id as an Integer: kid,
     * dev, dis, uploadname, upload_id, lat, lon and location. Every key must be a numeric string,
     * since Integer.valueOf throws NumberFormatException otherwise. An entry is kept only when its
     * distance is not exactly 999.0 and uploaded_by is non-empty.
     */
    private static Object parseAllKidsStatusReponse(Object obj) {

        HashMap objMap = (HashMap<String, Object>)obj;
        Map<Integer, Integer> kidsIDMap = new HashMap<Integer, Integer>();
        Map<Integer, Integer> devsIDMap = new HashMap<Integer, Integer>();
        Map<Integer, Double> disMap = new HashMap<Integer, Double>();
        Map<Integer, String> uploadbyNameMap = new HashMap<Integer, String>();
        Map<Integer, Integer> uploadbyIDAry = new HashMap<Integer, Integer>();
        Map<Integer, Double> locationLat = new HashMap<Integer, Double>();
        Map<Integer, Double> locationLon = new HashMap<Integer, Double>();
        Map<Integer, String> location = new HashMap<Integer, String>();


        Set<String> itemMapKeys = objMap.keySet();
        Iterator<String> itemMapIterator = itemMapKeys.iterator();
        while (itemMapIterator.hasNext()) {
            // ID
            String key = itemMapIterator.next();

            Object value = objMap.get(key);
            // Defaults for missing keys: distance 1000, watcher id -1, coordinates 0.0 and empty
            // strings. device_id is not read from the reply, so "dev" holds 0 for every kept kid.
            int device_id = 0;
            double distance = 1000;
            String watcher = "";
            int watcher_id = -1;
            double lat = 0.0;
            double lon = 0.0;
            String locationDetail = "";
            if (value == null) {
                continue;
            }

            // distance
            HashMap<String, Object> valMap = (HashMap<String, Object>)value;

            if (valMap.containsKey("distance")) {
                // getDouble maps a null or false distance to 99999999. That entry is kept, because
                // the filter below only rejects exactly 999.0.
                distance = NetServiceHelper.getDouble(valMap.get("distance"));

            }

            if (valMap.containsKey("uploaded_by")) {
                watcher = NetServiceHelper.getString(valMap.get("uploaded_by"));
            }

            if (valMap.containsKey("uploaded_by_id")) {
                watcher_id = NetServiceHelper.getInt(valMap.get("uploaded_by_id"));
            }

            // Coordinates are copied only when they arrive as Double; an Integer coordinate leaves
            // 0.0 here, unlike in parseOneBeacon.
            if (valMap.containsKey("longitude")) {
                    if (valMap.get("longitude") instanceof Double) {
                        lon = NetServiceHelper.getDouble(valMap.get("longitude"));
                    }
            }

            if (valMap.containsKey("latitude")) {
                if (valMap.get("latitude") instanceof Double) {
                    lat = NetServiceHelper.getDouble(valMap.get("latitude"));
                }
            }

            if (valMap.containsKey("location")) {
                locationDetail = NetServiceHelper.getString(valMap.get("location"));
            }

            // Worked case: key "12" with distance 3.5 and a non-empty uploaded_by fills all eight
            // maps under 12, with kid mapping 12 to 12 and dev mapping 12 to 0. The same entry
            // with distance 999 or with no uploaded_by is dropped.
            if (device_id > -1 && distance != 999.0 && !"".equals(watcher)) {
                kidsIDMap.put(Integer.valueOf(key), Integer.valueOf(key));
                devsIDMap.put(Integer.valueOf(key), Integer.valueOf(device_id));
                disMap.put(Integer.valueOf(key), Double.valueOf(distance));
                uploadbyNameMap.put(Integer.valueOf(key), watcher);
                uploadbyIDAry.put(Integer.valueOf(key), Integer.valueOf(watcher_id));
                locationLat.put(Integer.valueOf(key), Double.valueOf(lat));
                locationLon.put(Integer.valueOf(key), Double.valueOf(lon));
                location.put(Integer.valueOf(key), locationDetail);
            }


        }

        // The result is never null; a reply with no qualifying kids gives eight empty maps.
        Map<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("kid", kidsIDMap);
        returnMap.put("dev", devsIDMap);
        returnMap.put("dis", disMap);
        returnMap.put("uploadname", uploadbyNameMap);
        returnMap.put("upload_id", uploadbyIDAry);
        returnMap.put("lat", locationLat);
        returnMap.put("lon", locationLon);
        returnMap.put("location", location);
        return returnMap;
    }

    /**
     * 获取所有kids id，以及他们的watchers
     * @param ct
     * @param callback
     * @param ids
     */
    public static void getKidWatchers(Context ct, asyHttpResponseCallback callback, String ids) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        // Requests the watchers of the kids in ids from /service/get-locs-all. Like the other
        // gated queries, this needs both network and push registration.
        final HashMap<String, String> params = new HashMap();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        params.put("kid_id", ids);
        // elapse is RSSI_MAX_AVG_TIME converted from milliseconds to whole seconds by integer
        // division, so 15000 becomes "15" and 15999 also becomes "15". getAppConfig can change
        // this value at runtime.
        params.put("elapse", String.valueOf(ConstantTable.RSSI_MAX_AVG_TIME / 1000));

        params.put("token", JPushID);

        HttpRequestHelper.request(ct).doPost("get-locs-all", serverHost+"/service/get-locs-all", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                final Object responseMap = JsonHelper.JsonString2Map(result);
                if (responseMap == null) {
                    callback.callBack(SERVER_RETURN_NIL, null);
                    return;
                }
                // parseGetKidWatchers returns null when no kid has a kept watcher. That case is
                // reported as SERVER_RETURN_NIL, the same as an unparsable body.
                final Object retObj = parseGetKidWatchers(responseMap);
                if (retObj != null) {
                    callback.callBack(SERVER_RETURN_OK, retObj);
                } else {
                    callback.callBack(SERVER_RETURN_NIL, null);
                }
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });

    }


    /**
     *
     * String ：key type is kid id,
     * List<IdaWatcherInfo> : a list of watchers who watch this kid
     *
     * @param obj
     * @return
     */
    private static Object parseGetKidWatchers(Object obj) {
        // Reads a two-level reply, mapping kid id to a map of watcher entries, and returns kid id
        // (still a String) mapped to a list of IdaWatcherInfo with distances. A watcher is kept
        // only with a non-empty uploaded_by, an uploaded_by_id other than -1, and a distance below
        // 999. Kids with no kept watchers are left out, and an empty result becomes null.
        HashMap objMap = (HashMap<String, Object>)obj;
        Set<String> itemMapKeys = objMap.keySet();
        Iterator<String> itemMapIterator = itemMapKeys.iterator();
        HashMap<String, List<IdaWatcherInfo>> retMap = new HashMap();
        while (itemMapIterator.hasNext()) {
            // ID
            String key = itemMapIterator.next();
            HashMap<String, Object> watchersMap = (HashMap<String, Object>) objMap.get(key);
            if (watchersMap == null) {
                continue;
            }

            Set<String> watchersMapKeys = watchersMap.keySet();
            Iterator<String> iteratorWatcher = watchersMapKeys.iterator();
            List<IdaWatcherInfo> watchers = new ArrayList<IdaWatcherInfo>();
            while (iteratorWatcher.hasNext()) {
                String keyWatcher = iteratorWatcher.next();
                // Inner watcher keys are only used for iteration; the watcher's identity comes
                // from uploaded_by and uploaded_by_id.
                HashMap<String, Object> valMap = (HashMap<String, Object>)watchersMap.get(keyWatcher);
                if (valMap == null) {
                    continue;
                }

                // 999 serves as the default: an entry without distance keeps 999 and fails the "<
                // 999" test. A null distance, mapped to 99999999 by getDouble, fails it too.
                double dis = 999.0;
                if (valMap.containsKey("distance")) {
                    dis = NetServiceHelper.getDouble(valMap.get("distance"));

                }

                String name = "";
                if (valMap.containsKey("uploaded_by")) {
                    name = NetServiceHelper.getString(valMap.get("uploaded_by"));
                }

                int id = -1;
                if (valMap.containsKey("uploaded_by_id")) {
                    // The id is unboxed directly, so it must be an Integer when the key is
                    // present; a null value would throw NullPointerException.
                    id = (int) valMap.get("uploaded_by_id");
                }

                // Example: uploaded_by "u", id 7 and distance 2.5 yield one watcher at 2.5. The
                // same entry with distance 999.0 or an empty name is skipped.
                if (!"".equals(name) && id != -1 && dis < 999) {
                    IdaWatcherInfo info = new IdaWatcherInfo(name, id);
                    info.setDistance(dis);
                    watchers.add(info);
                }
            }

            if (watchers.size() > 0) {
                retMap.put(key, watchers);
            }
        }

        if (retMap.size() <= 0) {
            retMap = null;
        }

        return retMap;
    }

    /**
     * 检查当前APP的极光注册信息，是否发送给Server
     */
    public static boolean checkJPushInfo() {
        // Only reports the flag and never attempts registration. Callers gated on it keep being
        // refused until sendJPushRegstration succeeds.
        return isJPushIDSend2Server;
    }

    /**
     * 上传本地孩子的距离等状态数据
     * @param ct
     * @param updateMap
     * @param callback
     */
    public static void sendRequest_KidLocalData2ServerRegularly(Context ct, HashMap updateMap, asyHttpResponseCallback callback) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        // When the push ID is not registered yet, this returns without calling callback, unlike
        // the network check above. Callers must not wait on a reply in that case.
        if (!checkJPushInfo()) {
            return;
        }

        final HashMap params = new HashMap();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        // updateMap is serialized to a JSON string and sent as a single "data" form field.
        params.put("data", JsonHelper.map2JsonString(updateMap));

        params.put("token", JPushID);

        HttpRequestHelper.request(ct).doPost("update-locations", serverHost+"/service/update-locations", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                // Success reports SERVER_RETURN_OK even when the parser returns null, so the
                // payload, not the code, shows whether the server accepted the upload.
                callback.callBack(SERVER_RETURN_OK, parsrsendRequest_KidLocalData2ServerRegularly(JsonHelper.JsonString2Map(result)));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });

    }

    /**
     * Passes the reply through only when its "code" equals SERVER_RETURN_OK (1). A missing map, a
     * missing code or any other code gives null. Both the callback and the XML-RPC upload use this
     * method.
     */
    private static Object parsrsendRequest_KidLocalData2ServerRegularly(Object obj) {
        HashMap retMap = (HashMap<String, Object>)obj;

        if (retMap == null) {
            return null;
        }
        if (retMap.containsKey("code")) {
            int result = getInt(retMap.get("code"));
            if (result == SERVER_RETURN_OK) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Deletes a device by posting type "d" to /service/update-device. kid_id is included only when
     * the device is bound to a kid with a non-negative id.
     */
    public static void deleteDevice(Context ct, asyHttpResponseCallback callback, IdaDeviceInfo info) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        HashMap params = new HashMap();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        params.put("name", info.getName());
        if (info.getBindingKid() != null && info.getBindingKid().getId() > -1) {
            params.put("kid_id", String.valueOf(info.getBindingKid().getId()));
        }

        params.put("device_id", String.valueOf(info.getId()));
        params.put("type", "d");

        HttpRequestHelper.request(ct).doPost("update-device", serverHost+"/service/update-device", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                // The success path always reports SERVER_RETURN_OK, substituting {code:-1,
                // msg:SERVER_ERROR_CN} when the body does not parse. Callers therefore read "code"
                // for the outcome.
                Map ret = JsonHelper.JsonString2Map(result);
                if (ret == null) {
                    ret = new HashMap();
                    ret.put("code", -1);
                    ret.put("msg", SERVER_ERROR_CN);
                }
                callback.callBack(SERVER_RETURN_OK, ret);
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    /**
     * Adds or updates a device through /service/update-device, choosing the operation from info's
     * id. Reply handling matches deleteDevice, including the substituted error map.
     */
    public static void sendCreateMyDeviceRequest(Context ct, asyHttpResponseCallback callback, IdaDeviceInfo info) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        HashMap values = new HashMap();
        values.put("usr_id", NetServiceHelper.userId.toString());
        values.put("pwd", NetServiceHelper.userName);
        values.put("name", info.getName());
        if (info.getBindingKid() != null && info.getBindingKid().getId() > -1) {
            values.put("kid_id", String.valueOf(info.getBindingKid().getId()));
        }

        // An id of -1 sends the MAC address as device_id with type "a". Any other id is sent with
        // type "u" and the current color as a decimal string.
        if (info.getId() != -1) {
            values.put("device_id", String.valueOf(info.getId()));
            values.put("type", "u");
            values.put("color", String.valueOf(info.getColor()));
        } else {
            values.put("device_id", info.getMacaddress());
            values.put("type", "a");
        }

        HttpRequestHelper.request(ct).doPost("update-device", serverHost+"/service/update-device", values, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                Map ret = JsonHelper.JsonString2Map(result);
                if (ret == null) {
                    ret = new HashMap();
                    ret.put("code", -1);
                    ret.put("msg", SERVER_ERROR_CN);
                }
                callback.callBack(SERVER_RETURN_OK, ret);
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    /**
     * Posts a keeper change for kidId to serverHost + method, where method is a path such as
     * MODEL_KID_METHOD_UPDATE_KEEPER_AUTH. phone is sent as the keeper's login, together with type
     * and relation. No push registration is required. The parsed reply is returned with
     * SERVER_RETURN_OK, or SERVER_RETURN_NIL if the request fails.
     */
    public static void updateKeeper(Context ct, asyHttpResponseCallback callback, int kidId, String phone, String type, String relation, String method) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        params.put("login", phone);
        params.put("kid_id", String.valueOf(kidId));
        params.put("type", type);
        params.put("rel", relation);

        HttpRequestHelper.request(ct).doPost("kids-around", serverHost+method, params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    /**
     * 获得用户信息
     * @param ct
     * @param callback
     */
    public static void getUser(Context ct, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        // Fetches the user's profile from /service/get-user once network and push registration are
        // confirmed. The parsed reply, which may be null, is delivered unchanged.
        final HashMap<String, String> params = new HashMap();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        HttpRequestHelper.request(ct).doPost("get-user", serverHost+"/service/get-user", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    /**
     * Updates the user's image and email at /service/update-user. The image is sent only when
     * longer than 10 characters and the email only when longer than 3, so shorter values are left
     * out of the request. Both arguments must be non-null.
     */
    public static void updateUser(Context ct, asyHttpResponseCallback callback, String img, String email) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        final HashMap<String, String> params = new HashMap();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);

        // img
        if (img.length() > 10) {
            params.put("image", img);
        }

        if (email.length() > 3) {
            params.put("email", email);
        }

        HttpRequestHelper.request(ct).doPost("update-user", serverHost+"/service/update-user", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    /**
     * 为该孩子创建 SOS
     */
    public static void sendSOSCreateRequestByKid(Context ct, final asyHttpResponseCallback callback, IdaKidInfo info, String Img) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            // Only this first check tolerates a null callback; past this point the callback must
            // be non-null.
            if (callback != null) {
                callback.callBack(SERVER_NET_ERROR, null);
            }
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        // lost_user_id is the current user. The kid's own latitude, longitude and location detail
        // are sent as the lost position.
        HashMap values = new HashMap();
        values.put("usr_id", NetServiceHelper.userId.toString());
        values.put("pwd", NetServiceHelper.userName);
        values.put("kid_id", String.valueOf(info.getId()));
        values.put("lost_user_id", NetServiceHelper.userId.toString());
        values.put("lost_latitude", String.valueOf(info.getLatitude()));
        values.put("lost_longitude", String.valueOf(info.getLongitude()));
        values.put("lost_location", info.getLocationDetail());


        HttpRequestHelper.request(ct).doPost("update-sos", serverHost+"/service/update-sos", values, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                final Object responseMap = JsonHelper.JsonString2Map(result);
                HashMap ret = (HashMap) responseMap;
                // 201: the kid's SOS was already raised; its record comes back under "data"
                if (ret != null && getInt(ret.get("code")) == 201 && ret.get("data") instanceof HashMap) {
                    // The open SOS is parsed and stored in the same reply map under the key "201",
                    // so the callback receives both the raw reply and an IdaSOSInfo. Replies with
                    // any other code, or with a non-map "data", pass through unchanged.
                    ret.put("201", parseOpenSOSInfo((HashMap) ret.get("data")));
                }
                    callback.callBack(SERVER_RETURN_OK, responseMap);
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });


    }

    /**
     * Builds an IdaSOSInfo from an SOS record map. The id and coordinates go through getInt and
     * getDouble, so missing values become 65535 and 99999999 rather than being left unset. The
     * location is set only when present, and the lost time only when it is a String, parsed by
     * getDate.
     */
    private static IdaSOSInfo parseOpenSOSInfo(HashMap sosMap) {
        IdaSOSInfo sos = new IdaSOSInfo(sosMap.containsKey("url") ? getString(sosMap.get("url")) : "");
        sos.setId(getInt(sosMap.get("id")));
        sos.setLatin(getDouble(sosMap.get("lost_latitude")));
        sos.setLon(getDouble(sosMap.get("lost_longitude")));
        if (sosMap.containsKey("lost_location")) {
            sos.setLocationDetail(getString(sosMap.get("lost_location")));
        }
        if (sosMap.get("lost_time") instanceof String) {
            sos.setLostTime(getDate((String) sosMap.get("lost_time")));
        }
        return sos;
    }

//    clear-nosignal
    public static void sendKidSafeSignal(Context ct, asyHttpResponseCallback callback, IdaKidInfo kid) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        // Posts the kid id with the session to /service/clear-nosignal. No push registration is
        // needed, and the parsed reply is returned as is.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        params.put("kid_id", String.valueOf(kid.getId()));

        HttpRequestHelper.request(ct).doPost("clear-nosignal", serverHost+"/service/clear-nosignal", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    // 向服务器发送jpush register id
    public static void sendJPushRegstration(final Context ct, final asyHttpResponseCallback callback, String regID) {
        // 登录状态
        if (NetServiceHelper.userName.length() < 1) {
            // An empty userName is refused with SERVER_RETURN_NIL before the network is even
            // checked.
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        // Registration IDs that are null or shorter than two characters are rejected without a
        // request.
        if (regID == null || regID.length() < 2) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        // Registration goes to /service/login with the push ID as token, the platform as type, and
        // userName as both username and pwd.
        HashMap values = new HashMap();
        values.put("token", regID);
        values.put("type", "android");
        values.put("username", NetServiceHelper.userName);
        values.put("pwd", NetServiceHelper.userName);

        HttpRequestHelper.request(ct).doPost("login", serverHost+"/service/login", values, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {

                Map map = JsonHelper.JsonString2Map(result);
                if (map != null && map.containsKey("code")) {
                    int ret = getInt(map.get("code"));
                    if (SERVER_RETURN_OK == ret) {
                        // This is the only place in the callback methods that sets the flag, and
                        // it unlocks every method gated by checkJPushInfo. Any other code, or an
                        // unparsable body, leaves the flag unchanged and reports
                        // SERVER_RETURN_NIL.
                        NetServiceHelper.isJPushIDSend2Server = true;
                        callback.callBack(SERVER_RETURN_OK, map);
                        return;
                    }
                }

                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    /**
     * 通知服务器该孩子没有信号
     * @param ct
     * @param callback
     */
    public static void tellServerKidHasNoSignal(final Context ct, final asyHttpResponseCallback callback, IdaKidInfo kid, String elapse) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }
        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        // Builds one status record for the kid: its last known position, uploaded by the current
        // user, with a fixed elapse of "15".
        HashMap values4Kid = new HashMap();
        values4Kid.put("device", "android");
        values4Kid.put("kid_id", String.valueOf(kid.getId()));
        values4Kid.put("latitude", kid.getLatitude());
        values4Kid.put("longitude", kid.getLongitude());
        values4Kid.put("location", kid.getLocationDetail());
        values4Kid.put("uploaded_by", String.valueOf(NetServiceHelper.userId));
        values4Kid.put("elapse", "15");

        // map key is kid_id.
        HashMap values4Kids = new HashMap();
        values4Kids.put(String.valueOf(kid.getId()), values4Kid);


        HashMap params = new HashMap();
        params.put("token", JPushID);
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        // The kid record is wrapped in a map keyed by kid id and sent as JSON in "data", next to
        // the session and the token.
        params.put("data", JsonHelper.map2JsonString(values4Kids));

        HttpRequestHelper.request(ct).doPost("update-locations-alert", serverHost+"/service/update-locations-alert", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                // parseTellServerKidHasNoSignalReponse may return null while the code stays
                // SERVER_RETURN_OK, so callers test the payload.
                callback.callBack(SERVER_RETURN_OK, parseTellServerKidHasNoSignalReponse(JsonHelper.JsonString2Map(result)));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });

    }

    /**
     * Accepts a reply only when it has code 1 and a "data" map. It returns {"code":1,"value":v},
     * where v is the first non-null value met while iterating data; that order follows HashMap
     * iteration, not the server's order. A data map with no non-null values yields {"code":1}
     * alone, and anything else yields null.
     */
    public static Object parseTellServerKidHasNoSignalReponse(Object objRet) {
        HashMap mapValues = null;
        HashMap<String, Object> responseMap = (HashMap<String, Object>) objRet;
        if (responseMap == null) {
            return null;
        }

        if (responseMap.containsKey("code")) {
            int ret = getInt(responseMap.get("code"));

                if (SERVER_RETURN_OK == ret) {
                    mapValues = new HashMap();
                    mapValues.put("code", ret);
                } else {
                    return null;
                }
        } else {
            return null;
        }


        // A code-1 reply without a "data" key still returns null through the last return.
        if (responseMap.containsKey("data")) {
            HashMap mapWS = (HashMap) responseMap.get("data");
            if (mapWS == null) {
                return null;
            }

            Set<String> itemMapKeys = mapWS.keySet();
            Iterator<String> itemMapIterator = itemMapKeys.iterator();
            while (itemMapIterator.hasNext()) {
                // ID
                String key = itemMapIterator.next();
                Object value = mapWS.get(key);
                if (value != null) {
                    mapValues.put("value", value);
                    break;
                }
            }

            return mapValues;
        }

        return null;
    }


    public static void changePhone(final Context ct, final asyHttpResponseCallback callback, String newPhone) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        // Requests moving the account from the current phone, which is taken from userName, to
        // newPhone. Network and push registration are both required.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        params.put("new_phone", newPhone);
        params.put("old_phone", NetServiceHelper.userName);

        HttpRequestHelper.request(ct).doPost("change-phone", serverHost+"/service/change-phone", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    /**
     * Fetches runtime tuning values for this os, brand and model and writes them into
     * ConstantTable's static fields, so they affect every later timer and threshold. An empty
     * brand falls back to "android" and an empty model to the brand; both are lowercased before
     * sending. Keys absent from "data" keep their current values.
     */
    public static void getAppConfig(final Context ct, final asyHttpResponseCallback callback, String brand, String model) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }

        String os = "android";
        if (brand.length() < 1) {
            brand = os;
        }

        if (model.length() < 1) {
            model = brand;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        params.put("os", os);
        params.put("brand", brand.toLowerCase());
        params.put("model", model.toLowerCase());

        HttpRequestHelper.request(ct).doPost("get-app-config", serverHost+"/service/get-app-config", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                HashMap retMap = (HashMap) JsonHelper.JsonString2Map(result);
                if (retMap == null) {
                    callback.callBack(SERVER_RETURN_NIL, null);
                    return;
                }

                if (retMap.containsKey("data")) {
                    HashMap dataMap = (HashMap) retMap.get("data");
                    if (dataMap == null) {
                        callback.callBack(SERVER_RETURN_NIL, null);
                        return;
                    }
                    if (dataMap.containsKey("update_kid_status_of_nowather_time")) {
                        // Interval keys arrive in seconds and are stored in milliseconds, so 30
                        // becomes 30000. A null or false value becomes 65535 through getInt, and
                        // so 65535000.
                        ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME = getInt((dataMap.get("update_kid_status_of_nowather_time"))) * 1000;
                    }

                    if (dataMap.containsKey("update_kid_status_of_remote_time")) {
                        ConstantTable.UPDATE_KIDSTATUS_IN_REMOTE_MODE = getInt(dataMap.get("update_kid_status_of_remote_time")) * 1000;
                    }

                    if (dataMap.containsKey("upload_kid_status_time")) {
                        ConstantTable.REPORT_LOCALKID_STATUS = getInt(dataMap.get("upload_kid_status_time")) * 1000;
                    }

                    if (dataMap.containsKey("refresh_kid_local_distance_time")) {
                        ConstantTable.REFRESH_LOCALKID_DISTANCE = getInt(dataMap.get("refresh_kid_local_distance_time")) * 1000;
                    }

                    if (dataMap.containsKey("rssi_max_avg_time")) {
                        // The server value first becomes the baseline; the working value is then
                        // the baseline plus RSSI_SENSITIVITY. For example, 10 gives a baseline of
                        // 10000 and a working value of 10000 + RSSI_SENSITIVITY.
                        ConstantTable.RSSI_MAX_AVG_TIME = getInt(dataMap.get("rssi_max_avg_time")) * 1000;
                        ConstantTable.RSSI_MAX_AVG_TIME_BASELINE = ConstantTable.RSSI_MAX_AVG_TIME;

                        ConstantTable.RSSI_MAX_AVG_TIME = ConstantTable.RSSI_MAX_AVG_TIME_BASELINE + ConstantTable.RSSI_SENSITIVITY;
                    }

                    if (dataMap.containsKey("rssi_threshold")) {
                        // RSSI thresholds, GPS time, location mode and warning values are stored
                        // exactly as received, without scaling.
                        ConstantTable.RSSI_THRESHOLD = getInt(dataMap.get("rssi_threshold"));
                    }

                    if (dataMap.containsKey("rssi_threshold_l2")) {
                        ConstantTable.RSSI_THRESHOLD_L2 = getInt(dataMap.get("rssi_threshold_l2"));
                    }

                    if (dataMap.containsKey("rssi_threshold_l3")) {
                        ConstantTable.RSSI_THRESHOLD_L3 = getInt(dataMap.get("rssi_threshold_l3"));
                    }

                    if (dataMap.containsKey("gps_update_time")) {
                        ConstantTable.GPS_UPDATE_TIME = getInt(dataMap.get("gps_update_time"));
                    }

                    if (dataMap.containsKey("desired_accuracy")) {
                        ConstantTable.LOCATION_MODE = getInt(dataMap.get("desired_accuracy"));
                    }

                    if (dataMap.containsKey("too_far_increment")) {
                        ConstantTable.WARNING_TOO_FAR_INCREMENT = getInt(dataMap.get("too_far_increment"));
                    }

                    if (dataMap.containsKey("too_far_dis")) {
                        // The comparison distance is baseline + WARNING_TOO_FAR_INCREMENT *
                        // WARNING_LEVEL. too_far_increment is handled just above, so an increment
                        // sent in the same reply is already applied. Example: too_far_dis 20 with
                        // increment 5 and level 2 gives 30.
                        ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE = getInt(dataMap.get("too_far_dis"));
                        ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE = ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE + ConstantTable.WARNING_TOO_FAR_INCREMENT * ConstantTable.WARNING_LEVEL;
                    }

                    if (dataMap.containsKey("share_text")) {
                        // share_text is read through getInt, so it must arrive as a number.
                        ConstantTable.SHARE_TEXT = getInt(dataMap.get("share_text"));
                    }


                }
                // A reply without "data" is still returned as success with no constants changed.
                // Only a null "data" value gives SERVER_RETURN_NIL.
                callback.callBack(SERVER_RETURN_OK, retMap);
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });

    }


    /**
     * 上报在附近发现了 SOS 设备
     */
    public static void sendSOSFound(Context ct, asyHttpResponseCallback callback, IdaDeviceInfo dev, double dis, double lat, double lon, String location) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            // callback may be null here, and every path below checks it before calling, so this
            // report can be sent without waiting for a result.
            if (callback != null) {
                callback.callBack(SERVER_NET_ERROR, null);
            }
            return;
        }

        HashMap params = new HashMap();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        // The device is identified by its MAC address, numbers are sent as decimal strings, and
        // source is fixed to "app", the value getSOSClues credits to found_user_name.
        params.put("device_id", dev.getMacaddress());
        params.put("distance", String.valueOf(dis));
        params.put("source", "app");
        params.put("found_latitude", String.valueOf(lat));
        params.put("found_longitude", String.valueOf(lon));
        params.put("found_location", location);

        HttpRequestHelper.request(ct).doPost("sos-found", serverHost+"/service/sos-found", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                final Object responseMap = JsonHelper.JsonString2Map(result);
                if (callback != null) {
                    callback.callBack(SERVER_RETURN_OK, responseMap);
                }
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                if (callback != null) {
                    callback.callBack(SERVER_RETURN_NIL, null);
                }
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });

    }


    /**
     * 取消该孩子的 SOS
     */
    public static void sendSOSCancelRequest(Context ct, asyHttpResponseCallback callback, IdaKidInfo info) {

        if (info.getSosInfo() == null) {
            // A kid without SOS info gets SERVER_RETURN_OK with 0 and no request. callback must be
            // non-null on this path.
            callback.callBack(SERVER_RETURN_OK, 0);
            return;
        }

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            if (callback != null) {
                // callObj carries an integer status: 0 when the SOS was closed or there was none,
                // -1 for a failed request, and -2 for no network. The first argument is
                // SERVER_RETURN_OK on every path except the network one.
                callback.callBack(SERVER_NET_ERROR, -2);
            }
            return;
        }

        HashMap params = new HashMap();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        params.put("state", "cancel");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // found_time is the server-aligned current time from Tools.getServerNow, written in the
        // slash pattern that getDate also accepts.
        params.put("found_time", dateFormat.format(Tools.getServerNow()));
        params.put("sos_id", String.valueOf(info.getSosInfo().getId()));

        HttpRequestHelper.request(ct).doPost("close-sos", serverHost+"/service/close-sos", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, 0);

            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                // A failed request still reports SERVER_RETURN_OK, so -1 in callObj is the only
                // sign of failure.
                callback.callBack(SERVER_RETURN_OK, -1);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });

    }


    /**
     * 获取该孩子的最新状态
     * @param ct
     * @param callback
     * @param kid
     */
    public static void sendGetLastWatcher(Context ct, asyHttpResponseCallback callback, IdaKidInfo kid) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            if (callback != null) {
                callback.callBack(SERVER_NET_ERROR, null);
            }
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        // Requires network and push registration; the parsed reply for kid_id is returned without
        // further parsing.
        params.put("kid_id", String.valueOf(kid.getId()));

        HttpRequestHelper.request(ct).doPost("get-latest-status", serverHost+"/service/get-latest-status", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    public static void getSOSClues(Context ct, asyHttpResponseCallback callback, IdaKidInfo kid) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            if (callback != null) {
                callback.callBack(SERVER_NET_ERROR, null);
            }
            return;
        }

        if (!checkJPushInfo()) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        // Kids without SOS info are refused with SERVER_RETURN_NIL before any request, since the
        // request needs the SOS id.
        if (kid.getSosInfo() == null) {
            callback.callBack(SERVER_RETURN_NIL, null);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        params.put("sos_id", String.valueOf(kid.getSosInfo().getId()));

        HttpRequestHelper.request(ct).doPost("get-sos-by-id", serverHost+"/service/get-sos-by-id", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                HashMap resMap = (HashMap) JsonHelper.JsonString2Map(result);

                if (resMap != null) {
                    // The reply is keyed by SOS. The first non-null entry is converted and
                    // returned, and any further entries are ignored. An entry whose findings list
                    // is missing or empty yields an empty list with SERVER_RETURN_OK.
                    Set<String> keys = resMap.keySet();
                    Iterator<String> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        HashMap findings = (HashMap)resMap.get(key);
                        if (findings == null) {
                            continue;
                        }

                        List<Object> clues = (List<Object>)findings.get("findings");

                        List<IdaSOSClueInfo> idaSOSClueInfos = new ArrayList<IdaSOSClueInfo>();
                        if (clues != null && clues.size() > 0) {
                            for (Object c : clues) {
                                // Each clue must be a map; null clues are skipped.
                                HashMap cM = (HashMap)c;

                                if (cM == null) {
                                    continue;
                                }
                                // Per-clue defaults: source "app", empty names and location,
                                // coordinates 0.0 and no time.
                                String source = "app";
                                String wechat_user = "";
                                String name = "";
                                String location = "";
                                double lat = 0.0;
                                double lon = 0.0;
                                Date d = null;
                                if (cM.containsKey("source")) {
                                    source = getString(cM.get("source"));
                                }

                                if (cM.containsKey("wechat_user")) {
                                    wechat_user = getString(cM.get("wechat_user"));
                                }

                                if (cM.containsKey("found_user_name")) {
                                    name = getString(cM.get("found_user_name"));
                                }

                                if (cM.containsKey("found_location")) {
                                    location = getString(cM.get("found_location"));
                                }

                                // Coordinates accept Double or Integer as in parseOneBeacon; any
                                // other type keeps 0.0.
                                if (cM.containsKey("found_latitude")) {
                                    if (cM.get("found_latitude") instanceof Double) {
                                        lat = (Double)cM.get("found_latitude");
                                    } else if (cM.get("found_latitude") instanceof Integer) {
                                        lat = (double)(Integer)cM.get("found_latitude");
                                    }

                                }

                                if (cM.containsKey("found_longitude")) {
                                    if (cM.get("found_longitude") instanceof Double) {
                                        lon = (Double)cM.get("found_longitude");
                                    } else if (cM.get("found_longitude") instanceof Integer) {
                                        lon = (double)(Integer)cM.get("found_longitude");
                                    }
                                }

                                if (cM.containsKey("found_time")) {
                                                if (!(cM.get("found_time") instanceof Boolean)) {
                                    try {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        d = dateFormat.parse((String)cM.get("found_time"));

                                    } catch (ParseException exp) {
                                        exp.printStackTrace();
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                        try {
                                            d = dateFormat.parse((String)cM.get("found_time"));
                                        } catch (ParseException expTmp) {
                                            expTmp.printStackTrace();
                                        }
                                    }
                                                }
                                }

                                IdaSOSClueInfo cl = new IdaSOSClueInfo();
                                // Only a source of exactly "app" credits found_user_name. Any
                                // other source, including the empty string that getString returns
                                // for null or false, credits wechat_user and is marked WECHAT.
                                if (source.equals("app")) {
                                    cl.setFounder(name);
                                    cl.setSource(IdaSOSClueInfo.SOURCE.APP);
                                } else {
                                    cl.setFounder(wechat_user);
                                    cl.setSource(IdaSOSClueInfo.SOURCE.WECHAT);
                                }

                                cl.setLocationDetail(location);
                                cl.setLatin(lat);
                                cl.setLon(lon);
                                // The parsed time, which may be null, is formatted by
                                // Tools.formatServerTime before it is stored on the clue.
                                cl.setFoundTime(Tools.formatServerTime(d));
                                idaSOSClueInfos.add(cl);

                            }
                        }

                        callback.callBack(SERVER_RETURN_OK, idaSOSClueInfos);
                        return;
                    }

                }


                // Reached when the body did not parse to a map or every entry in it was null.
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    /**
     * Posts the session with userPwd as pwd to /service/get-current-version. With no network it
     * returns without calling back.
     */
    public static void getAppVersion(Context baseActivity, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", String.valueOf(NetServiceHelper.userId.intValue()));
        params.put("pwd", NetServiceHelper.userPwd);

        HttpRequestHelper.request(baseActivity).doPost("get_current_version", serverHost+"/service/get-current-version", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                JSONObject jsonData = null;
                try {
                    // A body that is not a JSON object is only printed and produces no callback.
                    jsonData = new JSONObject(result);
                    if (jsonData == null) {
                        return;
                    }
                } catch (JSONException e) {
                    // unparsable response is ignored
                    e.printStackTrace();
                    return;
                }

                try {
                    Map<String, Object> obj = JsonHelper.toMap(jsonData);
                    // On success the converted map is delivered with SERVER_RETURN_NIL (0) as the
                    // code, so callers read the object. A conversion error or a failed request
                    // goes through callError instead.
                    callback.callBack(SERVER_RETURN_NIL, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callError(callback);
                }

            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callError(callback);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }

    public static void decideActive(Context ct, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            callback.callBack(SERVER_NET_ERROR, null);
            return;
        }


        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", NetServiceHelper.userId.toString());
        params.put("pwd", NetServiceHelper.userName);
        // Sends the session, the push ID and the os to /service/decide-active without requiring
        // registration. The parsed reply is returned as is, including null.
        params.put("token", JPushID);
        params.put("os", "android");

        HttpRequestHelper.request(ct).doPost("decide-active", serverHost+"/service/decide-active", params, new RequestListener() {
            @Override
            public void successCallBack(String tag, String result) {
                callback.callBack(SERVER_RETURN_OK, JsonHelper.JsonString2Map(result));
            }

            @Override
            public void errCallBack(String tag, VolleyError error) {
                callback.callBack(SERVER_RETURN_NIL, null);
            }

            @Override
            public void jsonCallBack(String tag, JSONObject jsonData) {

            }
        });
    }


    public static String[] getChinaCodeArray() {
        // Holds the same four prefixes that getUserCountryArea and updateServerHost match inline.
        // A new array is returned on each call, so callers may modify it.
        String[] sArray = {"+86","+852","+853","+886"};
        // +86  大陆
        // +852  香港
        // +853  澳门
        // +886  台湾
        return sArray;
    }

    public static int getUserCountryArea() {
        // Classifies the phone-number user name: 0 when it is shorter than three characters, 1
        // when it contains any of the four prefixes, and 2 otherwise. A name starting "+852" gives
        // 1; one starting "+44" gives 2. contains is used rather than startsWith, so a prefix
        // appearing later in the string also counts.
        if (userName.length() < 3) {
            return 0;
        }

        if (userName.contains("+86") || userName.contains("+852")
                || userName.contains("+853") || userName.contains("+886")) {
            return 1;
        } else {
            return 2;
        }

    }

    public static void updateServerHost(String name) {
        // Chooses serverHost with the same prefix test: short names and the four prefixes select
        // serverMainland, anything else selects serverAbroad. Only serverHost changes; fields
        // built from it at class initialization keep their old values.
        if (name.length() < 3) {
            serverHost = serverMainland;
            return;
        }

        if (name.contains("+86") || name.contains("+852")
                || name.contains("+853") || name.contains("+886")) {
            serverHost = serverMainland;
        } else {
            serverHost = serverAbroad;
        }
    }

    // XML-RPC (Odoo) forms
    public static String DB_NAME = "zendara-cms";

    /**
     * These endpoints are fixed at class initialization. Every blocking call below sends
     * positional parameters in the order DB_NAME, userId, userPwd, model name, method name,
     * arguments. The exception is login, which sends DB_NAME, user name and password to LOGIN_URL.
     */
    public static String USER_IMG_URL = serverHost + "/website/static/src/img/users/";

    public static String BASE_URL = serverHost + "/xmlrpc/object";
    public static String LOGIN_URL = serverHost + "/xmlrpc/common";

    /**
     * Model name that most blocking calls target; the res.users and shepherd.dog.sos calls name
     * their models directly.
     */
    private static final String MODEL_KID_INTERFACE = "shepherd.dog.interface";

    public static final String MODEL_KID_METHOD_SIGN_UP = "sign_up";
    public static final String MODEL_KID_METHOD_UPDATE_KID = "update_kid";
    public static final String MODEL_KID_METHOD_UPDATE_LOCATIONS = "update_locations";

    private static final String MODEL_KID_METHOD_GET_LOCATIONS = "get_locs_by_user";
    public static final String MODEL_KID_METHOD_VERI_CODE = "get_veri_code";
    private static final String MODEL_KID_METHOD_AROUND = "kids_around";
    private static final String MODEL_KID_METHOD_UPDATE_DEVICE = "update_device";
    private static final String MODEL_KID_METHOD_UPDATE_SOS = "update_sos";
    private static final String MODEL_KID_METHOD_CLEAR_NOSINAL = "clear_nosignal";
    private static final String MODEL_KID_METHOD_SOS_FOUND = "sos_found";
    private static final String MODEL_KID_METHOD_SOS_CLOSE = "close_sos";
    private static final String MODEL_KID_METHOD_SOS_CLUE = "get_sos_by_id";
    private static final String MODEL_KID_METHOD_SEND_JPID = "login";
    private static final String MODEL_KID_METHOD_GET_ALERT_KIS_STATUS = "update_locations_alert";
    private static final String MODEL_KID_METHOD_GET_LAST_WATCHERS = "get_latest_status";
    private static final String MODEL_KID_METHOD_RESIGN_DEVICE_TO_KID = "replace_device";
    private static final String MODEL_KID_METHOD_GET_ONE_KID_STATUS_PER_KIDS = "get_locs_all";
    private static final String MODEL_KID_METHOD_GET_SOS = "get_sos";
    private static final String MODEL_KID_METHOD_CHANGE_PHONE = "change_phone";
    private static final String MODE_GET_APP_CONFIG = "get_app_config";

    /**
     * Blocking form of getSOSKIDS: calls get_sos with an empty argument vector and returns the
     * parsed {"list","devs"} map. Returns null when offline or when the call returns null. It does
     * not check push registration.
     */
    public static Object getSOSKIDS() {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        Vector<Object> args = new Vector<Object>();

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_GET_SOS);
        params.add(args);


        return parseXmlRpcSOSKIDS(WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params));
    }

    /**
     * Same flattening as parseSOSKIDS, except that XML-RPC delivers device lists as Object[]
     * rather than List. kidName and the device fields carry over between iterations in the same
     * way, and names are joined with ','.
     */
    private static Object parseXmlRpcSOSKIDS(Object objRet) {

        if (objRet == null)
            return null;

        List<IdaDeviceInfo> idaDeviceInfos = new ArrayList<IdaDeviceInfo>();

        HashMap sosMap = (HashMap) objRet;
        String strNameArry = "";

        Set<String> soskeys = sosMap.keySet();
        Iterator<String> sosIterator = soskeys.iterator();
        HashMap oneSOS = null;

        int kidId = 0;
        String kidName = "";

        while (sosIterator.hasNext()) {
            String key = sosIterator.next();
            oneSOS = (HashMap) sosMap.get(key);
            if (oneSOS != null) {

                // kidId is reset for each entry, but kidName is not, so a nameless entry inherits
                // the previous name.
                kidId = -1;
                if (oneSOS.containsKey("kid_id")) {
                    kidId = getInt(oneSOS.get("kid_id"));
                }

                if (oneSOS.containsKey("kid_name")) {
                    kidName = getString(oneSOS.get("kid_name"));
                    if (strNameArry.length() < 1)
                        strNameArry = kidName;
                    else
                        strNameArry = strNameArry + ',' + kidName;
                }

                if (kidId != -1) {
                    IdaKidInfo kidInfo = new IdaKidInfo();
                    kidInfo.setId(kidId);
                    kidInfo.setName(kidName);


                    if (oneSOS.containsKey("devices")) {

                        // A present "devices" key must hold an array; a null value would fail at
                        // devs.length.
                        Object[] devs = (Object[]) (oneSOS.get("devices"));

                        String devName = "";
                        String devMac = "";
                        String uuid = "";


                        if (devs.length > 0) {
                            for (Object dev : devs) {
                                if (dev == null)
                                    continue;

                                HashMap devMap = (HashMap) dev;
                                int devId = -1;

                                if (devMap.containsKey("id")) {
                                    devId = getInt(devMap.get("id"));
                                }

                                if (devMap.containsKey("name")) {
                                    devName = getString(devMap.get("name"));
                                }

                                if (devMap.containsKey("device_id")) {
                                    devMac = getString(devMap.get("device_id"));
                                }

                                if (devMap.containsKey("uuid")) {
                                    uuid = getString(devMap.get("uuid"));
                                }


                                if (devId != -1) {
                                    IdaDeviceInfo idaDeviceInfo = new IdaDeviceInfo(devId, devMac, devName);
                                    idaDeviceInfo.setUuid(uuid);

                                    idaDeviceInfo.setBindingKid(kidInfo);
                                    idaDeviceInfos.add(idaDeviceInfo);
                                }
                            }
                        }

                    }
                }
            }
        }

        HashMap result = new HashMap();
        result.put("list", strNameArry);
        result.put("devs", idaDeviceInfos);
        return result;
    }

    /**
     * Authenticates against LOGIN_URL; a blank name or password returns null without a request. An
     * Integer result sets the session's userId and userName, then getPersonalEmail runs
     * synchronously to fill email before the id is returned. Any other result, including false,
     * yields null and leaves the session unchanged.
     */
    public static Integer login(String userName, String passWord) {
        if (Validate.isBlank(userName) || Validate.isBlank(passWord))
            return null;

        Vector<Object> loginparams = new Vector<Object>();
        loginparams.addElement(DB_NAME);
        loginparams.addElement(userName);
        loginparams.addElement(passWord);
        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(LOGIN_URL, "login", loginparams);

        if (obj == null) {
            return null;
        }

        if (obj instanceof Boolean) {
            if (!(Boolean) obj)
                return null;
        }

        if (obj instanceof Integer) {
            userId = (Integer) obj;
            NetServiceHelper.userName = userName;
            getPersonalEmail();
            return (Integer) obj;
        }

        return null;
    }

    /**
     * Blocking update_kid call with the same field rules as the callback version. Here usr_id goes
     * inside the argument map and no pwd field is sent. Returns the raw XML-RPC result, or null
     * when offline.
     */
    public static Object updateKidDetail4SOS(IdaKidInfo kid, String strImgSmall, String strImgBig, String strFeature, String sex, int age, String type) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("type", type);
        values.put("usr_id", String.valueOf(userId));
        if (type.equals("u") || type.equals("d"))
            values.put("kid_id", String.valueOf(kid.getId()));

        values.put("rel", kid.getRelation());
        values.put("name", kid.getName());
        if (strImgSmall.length() > 10)
            values.put("image", strImgSmall);
        if (strImgBig.length() > 10)
            values.put("image_large", strImgBig);
        if (strFeature.length() > 0)
            values.put("feature", strFeature);
        if (age > 0)
            values.put("age", String.valueOf(age));
        if (sex.length() > 0)
            values.put("sex", sex);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_UPDATE_KID);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }

    public static Object sendUpdateKid(String strImg, IdaKidInfo kid, String type) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("type", type);
        values.put("usr_id", String.valueOf(userId));
        if (type.equals("u") || type.equals("d"))
            values.put("kid_id", String.valueOf(kid.getId()));

        // The chained replacements flatten line breaks exactly as in the callback version;
        // "a\r\nb" again becomes "a  b". The cleaned name is written back into kid.
        String nameTmp = kid.getName().replace("\n", " ").replace("\r\n", " ").replace("\r", " ");
        kid.setName(nameTmp);

        values.put("rel", kid.getRelation());
        values.put("name", kid.getName());
        if (strImg.length() > 10)
            values.put("image", strImg);

        if (kid.getSex().length() > 0) {
            values.put("sex", kid.getSex());
        }

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_UPDATE_KID);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }

    /**
     * Requests a verification code through get_veri_code. The session parameters are included even
     * before login, when userId is still -1.
     */
    public static Object sendAuthCode(String number) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("phone", number);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_VERI_CODE);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }

    /**
     * Blocking sign_up. Unlike sendSignupViaHttp, it can send an image, which is included when img
     * is longer than one character.
     */
    public static Object sendSignup(String name, String pwd, String phone, String img) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            return null;
        }

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("login", name);
        values.put("name", name);
        values.put("password", pwd);
        values.put("confirm_password", pwd);
        values.put("phone", phone);
        if (img.length() > 1)
            values.put("image", img);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_SIGN_UP);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }

    /**
     * Blocking kids_around call. A non-null result goes through parseXmlRpcGetKidList and yields
     * the same {"mykid","authkid"} map as the callback getKidList.
     */
    public static Object getKidList() {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_AROUND);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("usr_id", userId.toString());
        params.add(map);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        if (obj == null)
            return null;

        return parseXmlRpcGetKidList(obj);
    }

    /**
     * XML-RPC variant of parseGetKidList: "Mine" and "Auth" arrive as Object[] and are handed to
     * the array overload of parseOneBeacon. Missing keys leave empty lists.
     */
    private static HashMap<String, Object> parseXmlRpcGetKidList(Object reslist) {
        List<IdaKidInfo> myKidInfoList = new ArrayList<IdaKidInfo>();
        List<IdaKidInfo> authKidInfoList = new ArrayList<IdaKidInfo>();

        HashMap resMap = (HashMap) reslist;

        if (resMap.containsKey("Mine")) {
            parseOneBeacon((Object[]) resMap.get("Mine"), myKidInfoList);
        }

        if (resMap.containsKey("Auth")) {
            parseOneBeacon((Object[]) resMap.get("Auth"), authKidInfoList);
        }

        HashMap<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("mykid", myKidInfoList); //返回的是我的
        returnMap.put("authkid", authKidInfoList);

        return returnMap;
    }

    /**
     * Array overload with the same field rules as the List version. Slave, Primary and Devices are
     * read as Object[], and each Boolean check is folded into its condition.
     */
    public static void parseOneBeacon(Object[] objMList, List<IdaKidInfo> kidInfoList) {
        if (objMList != null) {
            for (Object objTmp : objMList) {
                if (objTmp == null)
                    continue;

                HashMap mapKid = (HashMap) objTmp;

                IdaKidInfo kidInfo = new IdaKidInfo();

                if (mapKid.containsKey("Name") && !(mapKid.get("Name") instanceof Boolean))
                    kidInfo.setName((String) mapKid.get("Name"));

                if (mapKid.containsKey("ID") && !(mapKid.get("ID") instanceof Boolean))
                    kidInfo.setId((Integer) mapKid.get("ID"));

                if (mapKid.containsKey("Image") && !(mapKid.get("Image") instanceof Boolean))
                    kidInfo.setImgURL((String) mapKid.get("Image"));

                if (mapKid.containsKey("SOS")) {
                    HashMap sosMap = (HashMap) mapKid.get("SOS");
                    if (sosMap.size() > 0) {
                        IdaSOSInfo sos = new IdaSOSInfo("");

                        if (sosMap.containsKey("id") && !(sosMap.get("id") instanceof Boolean)) {
                            sos.setId(getInt(sosMap.get("id")));
                        }

                        if (sosMap.containsKey("url")) {
                            sos.setShareURL(getString(sosMap.get("url")));
                        }

                        if (sosMap.containsKey("lost_latitude")) {
                            if (sosMap.get("lost_latitude") instanceof Double)
                                sos.setLatin((Double) sosMap.get("lost_latitude"));
                            else if (sosMap.get("lost_latitude") instanceof Integer) {
                                sos.setLatin(((Integer) sosMap.get("lost_latitude")).doubleValue());
                            }
                        }

                        if (sosMap.containsKey("lost_longitude")) {
                            if (sosMap.get("lost_longitude") instanceof Double)
                                sos.setLon((Double) sosMap.get("lost_longitude"));
                            else if (sosMap.get("lost_longitude") instanceof Integer) {
                                sos.setLon(((Integer) sosMap.get("lost_longitude")).doubleValue());
                            }
                        }

                        if (sosMap.containsKey("lost_location") && (sosMap.get("lost_location") instanceof String)) {
                            sos.setLocationDetail((String) sosMap.get("lost_location"));
                        }

                        // Same two-pattern time parse as getDate; an unparsable time leaves a null
                        // lost time.
                        if (sosMap.containsKey("lost_time") && !(sosMap.get("lost_time") instanceof Boolean)) {
                            Date d = null;
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                d = dateFormat.parse((String) sosMap.get("lost_time"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                try {
                                    d = dateFormat.parse((String) sosMap.get("lost_time"));
                                } catch (ParseException ec) {
                                    ec.printStackTrace();
                                }
                            }
                            sos.setLostTime(d);
                        }


                        // As in the List version, the SOS is attached and the mode switched only
                        // when the parsed id differs from -1.
                        if (sos.getId() != -1) {
                            kidInfo.setSosInfo(sos);
                            kidInfo.setMode(IdaKidMode.SOS);
                        }
                    }
                }

                if (mapKid.containsKey("Sex") && !(mapKid.get("Sex") instanceof Boolean)) {
                    kidInfo.setSex((String) mapKid.get("Sex"));
                }

                if (mapKid.containsKey("Feature") && !(mapKid.get("Feature") instanceof Boolean))
                    kidInfo.setFeatrue((String) mapKid.get("Feature"));

                if (mapKid.containsKey("Age") && !(mapKid.get("Age") instanceof Boolean))
                    kidInfo.setAge(getInt(mapKid.get("Age")));

                // The kid is added before keepers and devices, which are then attached to the same
                // object.
                if (kidInfoList != null) {
                    kidInfoList.add(kidInfo);
                }

                if (mapKid.containsKey("Slave")) {
                    Object[] sls = (Object[]) mapKid.get("Slave");
                    if (sls != null) {
                        for (Object slObj : sls) {
                            if (slObj == null) {
                                continue;
                            }
                            HashMap slobjMap = (HashMap) slObj;
                            String slUrl = getString(slobjMap.get("image"));
                            String slName = getString(slobjMap.get("name"));
                            int slId = getInt(slobjMap.get("id"));
                            String rel = getString(slobjMap.get("rel"));
                            if (-1 != slId) {
                                IdaUserInfo slUsr = new IdaUserInfo(slName, slId);
                                slUsr.setImgURL(slUrl);
                                slUsr.setRelation(rel);
                                kidInfo.getAuthKeepers().add(slUsr);
                            }
                        }
                    }
                }

                if (mapKid.containsKey("Primary")) {
                    Object[] sls = (Object[]) mapKid.get("Primary");
                    if (sls != null) {
                        for (Object slObj : sls) {
                            if (null == slObj)
                                continue;

                            HashMap slobjMap = (HashMap) slObj;
                            String slUrl = getString(slobjMap.get("image"));
                            String slName = getString(slobjMap.get("name"));
                            int slId = getInt(slobjMap.get("id"));
                            String rel = getString(slobjMap.get("rel"));
                            if (-1 != slId) {
                                IdaUserInfo slUsr = new IdaUserInfo(slName, slId);
                                slUsr.setImgURL(slUrl);
                                slUsr.setRelation(rel);
                                kidInfo.getPrimaryKeepers().add(slUsr);
                            }
                        }
                    }
                }


                if (mapKid.containsKey("Devices")) {
                    Object[] devs = (Object[]) mapKid.get("Devices");
                    // A null or empty device array moves on to the next kid. Devices is the last
                    // block, so nothing else for this kid is skipped.
                    if (devs == null || devs.length < 1)
                        continue;

                    for (Object objDev : devs) {

                        HashMap mapDev = (HashMap) objDev;
                        int devId = -1;
                        String devName = "";
                        String status = "";
                        String uuid = "";
                        int color = 0;

                        if (mapDev.containsKey("ID") && !(mapDev.get("ID") instanceof Boolean)) {
                            devId = (Integer) mapDev.get("ID");
                        }

                        if (mapDev.containsKey("Name") && !(mapDev.get("Name") instanceof Boolean)) {
                            devName = (String) mapDev.get("Name");
                        }

                        if (mapDev.containsKey("Status") && !(mapDev.get("Status") instanceof Boolean)) {
                            status = (String) mapDev.get("Status");
                        }

                        if (mapDev.containsKey("DeviceID") && !(mapDev.get("DeviceID") instanceof Boolean)) {
                            uuid = (String) mapDev.get("DeviceID");
                        }

                        if (mapDev.containsKey("Color") && !(mapDev.get("Color") instanceof Boolean)) {
                            color = getInt(mapDev.get("Color"));
                        }


                        // Kept devices carry DeviceID as the second constructor argument and are
                        // linked both ways, as in the List version.
                        if (devId != -1) {

                            IdaDeviceInfo deviceInfo = new IdaDeviceInfo(devId, uuid, devName);
                            deviceInfo.setColor(color);
                            kidInfo.addDevice(deviceInfo);
                            deviceInfo.setBindingKid(kidInfo);


                        }
                    }
                }
            }
        }
    }

    /**
     * Blocking get_locs_by_user. Returns null when offline, unregistered or on a null result;
     * otherwise returns the eight-map structure from parseAllKidsStatusReponse.
     */
    public static Object getKidsStatus(String strKidIDsList, String elapse) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        if (isJPushIDSend2Server == false)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("kid_id", strKidIDsList);
        values.put("elapse", elapse);
        values.put("token", JPushID);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_GET_LOCATIONS);
        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        if (obj == null)
            return null;

        return parseAllKidsStatusReponse(obj);
    }

    /**
     * Blocking get_locs_all with the same elapse derivation as the callback form. Returns
     * parseGetKidWatchers's map, which is null when no kid has a kept watcher.
     */
    public static Object getKidWatchers(String ids) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        if (isJPushIDSend2Server == false)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("kid_id", ids);
        values.put("elapse", String.valueOf(ConstantTable.RSSI_MAX_AVG_TIME / 1000));
        values.put("token", JPushID);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_GET_ONE_KID_STATUS_PER_KIDS);
        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        if (obj == null)
            return null;

        return parseGetKidWatchers(obj);
    }

    /**
     * Blocking update_locations. updateMap is sent as a nested structure rather than JSON text,
     * and the token is added only when updateMap is non-null. The reply is returned only when its
     * code is 1.
     */
    public static Object sendRequest_KidLocalData2ServerRegularly(HashMap updateMap) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        if (isJPushIDSend2Server == false)
            return null;

        HashMap values = new HashMap();
        values.put("data", updateMap);
        values.put("usr_id", String.valueOf(userId));
        if (updateMap != null)
            values.put("token", JPushID);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_UPDATE_LOCATIONS);
        params.add(values);

        return parsrsendRequest_KidLocalData2ServerRegularly(WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params));
    }

    /**
     * Blocking registration. It sets isJPushIDSend2Server when the reply's code is 1 and returns
     * null in every case, so callers read the flag or checkJPushInfo instead. Unlike the callback
     * form, it does not check userName.
     */
    public static Object sendJPushRegstration(String regID) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        if (regID == null || regID.length() < 2)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("token", regID);
        values.put("type", "android");
        values.put("username", userName);
        values.put("pwd", userName);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(NetServiceHelper.MODEL_KID_METHOD_SEND_JPID);
        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);

        if (obj != null) {
            HashMap map = (HashMap) obj;
            if (map.containsKey("code")) {
                int ret = getInt(map.get("code"));
                if (SERVER_RETURN_OK == ret)
                    isJPushIDSend2Server = true;
            }
        }

        return null;
    }

    /**
     * Blocking delete through update_device with type "d". kid_id is sent as an Integer here, but
     * as a string in the callback form.
     */
    public static Object deleteDevice(IdaDeviceInfo info) {
        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_UPDATE_DEVICE);

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("name", info.getName());

        if (info.getBindingKid() != null && info.getBindingKid().getId() > -1)
            values.put("kid_id", info.getBindingKid().getId());


        values.put("device_id", String.valueOf(info.getId()));
        values.put("type", "d");

        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        // A null result is replaced by the {code:-1, msg:SERVER_ERROR_CN} map; any other result
        // must be a HashMap.
        HashMap ret = new HashMap();
        if (obj == null) {
            ret.put("code", -1);
            ret.put("msg", SERVER_ERROR_CN);
        } else
            ret = (HashMap) obj;

        return ret;
    }

    /**
     * Blocking add or update. It chooses type "a" with the MAC, or type "u" with the id and color,
     * exactly as the callback form does; color and kid_id are sent as integers.
     */
    public static Object sendCreateMyDeviceRequest(IdaDeviceInfo info) {
        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_UPDATE_DEVICE);

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("name", info.getName());

        if (info.getBindingKid() != null && info.getBindingKid().getId() > -1)
            values.put("kid_id", info.getBindingKid().getId());

        if (info.getId() != -1) {
            values.put("device_id", String.valueOf(info.getId()));
            values.put("type", "u");
            values.put("color", info.getColor());
        } else {
            values.put("device_id", info.getMacaddress());
            values.put("type", "a");
        }

        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);

        // Same fallback as deleteDevice, so the result is never null.
        HashMap ret = new HashMap();
        if (obj == null) {
            ret.put("code", -1);
            ret.put("msg", SERVER_ERROR_CN);
        } else
            ret = (HashMap) obj;

        return ret;
    }

    /**
     * Blocking keeper update. method is passed as the XML-RPC method name called on
     * MODEL_KID_INTERFACE.
     */
    public static Object updateKeeper(int kidId, String phone, String type, String relation, String method) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("login", phone);
        values.put("kid_id", String.valueOf(kidId));
        values.put("type", type);
        values.put("rel", relation);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(method);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }

    public static Object updatePersonalData(String img) {

        return null;
    }

    /**
     * Reads img_path for the current user from res.users and prefixes it with USER_IMG_URL.
     * Returns the new URL only when it differs from the cached userImgURL, updating the cache. An
     * unchanged, missing or one-character path, the offline state, or a reply that is not a single
     * record gives "". Reading the same path twice returns the URL the first time and "" the
     * second.
     */
    public static String getPersonalImgURL() {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return "";

        Object[] ids = new Object[]{userId};
        String[] fields = new String[]{"img_path"};

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("res.users");
        params.add("read");
        params.add(ids);
        params.add(fields);

        Object[] objRetArry = (Object[]) WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        if (objRetArry != null && objRetArry.length == 1) {
            HashMap map = (HashMap) objRetArry[0];
            if (map != null && map.containsKey("img_path")) {
                String img_path = getString(map.get("img_path"));
                if (img_path.length() > 1) {
                    String imgURL = USER_IMG_URL + img_path;
                    if (userImgURL.equals(imgURL))
                        return "";
                    else {
                        userImgURL = imgURL;
                        return userImgURL;
                    }
                }
            }
        }

        return "";
    }

    public static Object updatePersonalImg(String img) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        Object[] ids = new Object[]{userId};
        // Images shorter than 10 characters return null without a request.
        if (img.length() < 10)
            return null;

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("image", img);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("res.users");
        params.add("write");
        params.add(ids);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);


    }


    /**
     * Reads email for the current user and stores it in the static email field when it is longer
     * than one character. Both return paths give "", so callers read email afterwards. login calls
     * this right after setting userId.
     */
    public static String getPersonalEmail() {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return "";

        Object[] ids = new Object[]{userId};
        String[] fields = new String[]{"email"};

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("res.users");
        params.add("read");
        params.add(ids);
        params.add(fields);

        Object[] objRetArry = (Object[]) WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        if (objRetArry != null && objRetArry.length == 1) {
            HashMap map = (HashMap) objRetArry[0];
            if (map != null && map.containsKey("email")) {
                String emailAdr = getString(map.get("email"));
                if (emailAdr.length() > 1) {
                    email = emailAdr;
                }
            }
        }

        return "";
    }


    public static Object updatePersonalEmail(String email) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        Object[] ids = new Object[]{userId};
        // A null email returns null, while an empty string is still written.
        if (email == null)
            return null;

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("email", email);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("res.users");
        params.add("write");
        params.add(ids);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);


    }

    /**
     * Blocking update_sos for the kid, sending coordinates and ids as native values. A null result
     * becomes the standard error map.
     */
    public static HashMap sendSOSCreateRequestByKid(IdaKidInfo info, String Img) {

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("kid_id", info.getId());
        values.put("lost_user_id", userId);
        values.put("lost_latitude", info.getLatitude());
        values.put("lost_longitude", info.getLongitude());
        values.put("lost_location", info.getLocationDetail());

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_UPDATE_SOS);
        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);

        HashMap ret = new HashMap();
        if (obj == null) {
            ret.put("code", -1);
            ret.put("msg", SERVER_ERROR_CN);
        } else {
            ret = (HashMap) obj;
            // Code 201 triggers a second round trip through getSOSInfo, and its result, possibly
            // null, is stored under "201". The callback form parses the same case from the reply's
            // "data" instead.
            if (ret.containsKey("code") && getInt(ret.get("code")) == 201) {
                ret.put("201", getSOSInfo(info.getId()));
            }

        }

        return ret;

    }

    /**
     * Searches shepherd.dog.sos for records of this kid whose state is "new", using a filter of
     * two [field, operator, value] triples. The matched ids are handed to readSOSInfo, and null is
     * returned when nothing matches.
     */
    public static IdaSOSInfo getSOSInfo(int kidId) {
        Vector<Object> filter = new Vector<Object>();

        Vector<Object> args_status = new Vector<Object>();
        args_status.add("state");
        args_status.add("=");
        args_status.add("new");

        Vector<Object> args_id = new Vector<Object>();
        args_id.add("kid_id");
        args_id.add("=");
        args_id.add(kidId);

        filter.add(args_status);
        filter.add(args_id);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("shepherd.dog.sos");
        params.add("search");
        params.add(filter);

        Object[] ids = (Object[]) WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);

        if (ids == null || ids.length == 0)
            return null;


        return readSOSInfo(ids);
    }

    /**
     * Reads location, coordinates and lost time for all matched ids in one call, then passes both
     * arrays to parseSOSInfo.
     */
    private static IdaSOSInfo readSOSInfo(Object[] ids) {
        String[] fields = new String[]{"lost_location", "lost_latitude", "lost_time", "lost_longitude"};

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("shepherd.dog.sos");
        params.add("read");
        params.add(ids);
        params.add(fields);

        Object[] objRet = (Object[]) WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return parseSOSInfo(ids, objRet);
    }

    /**
     * Builds one IdaSOSInfo from the first record of reslist, taking its id from ids[0]. Missing
     * fields leave an empty location, 0 coordinates and a null time. Returns null when ids is
     * empty or reslist is null.
     */
    private static IdaSOSInfo parseSOSInfo(Object[] ids, Object[] reslist) {
        IdaSOSInfo sos = null;

        if (ids.length >= 1 && reslist != null) {

            sos = new IdaSOSInfo("");
            double longtitude = 0, latitude = 0;
            String location = "";
            Date d = null;

            // only the first record is read
            for (int i = 0; i < reslist.length; i++) {
                HashMap omap = (HashMap) reslist[i];
                if (omap != null) {
                    if (omap.containsKey("lost_location")) {
                        location = getString(omap.get("lost_location"));
                    }
                    if (omap.containsKey("lost_longitude")) {
                        // getDouble turns a false or null coordinate into 99999999 here, not 0.
                        longtitude = getDouble(omap.get("lost_longitude"));
                    }
                    if (omap.containsKey("lost_latitude")) {
                        latitude = getDouble(omap.get("lost_latitude"));
                    }
                    if (omap.containsKey("lost_time")) {
                        d = getDate((String) omap.get("lost_time"));
                    }
                }

                break;
            }

            sos.setId(getInt(ids[0]));
            sos.setLostTime(d);
            sos.setLocationDetail(location);
            sos.setLatin(latitude);
            sos.setLon(longtitude);
        }

        return sos;
    }

    /**
     * Blocking clear_nosignal for the kid. Returns the raw result, or null when offline.
     */
    public static Object sendKidSafeSignal(IdaKidInfo kid) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("kid_id", String.valueOf(kid.getId()));
        values.put("usr_id", String.valueOf(userId));

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_CLEAR_NOSINAL);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }

    /**
     * Returns 0 when the kid has no SOS or when close_sos returned a result, and -1 when it
     * returned null. These are the same statuses the callback version puts in callObj.
     */
    public static int sendSOSCancelRequest(IdaKidInfo info) {

        if (info.getSosInfo() == null)
            return 0;


        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("state", "cancel");

        // found_time uses the slash pattern with the server-aligned clock, as in the callback
        // form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        values.put("found_time", dateFormat.format(Tools.getServerNow()));
        values.put("sos_id", info.getSosInfo().getId());


        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_SOS_CLOSE);
        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        if (obj == null)
            return -1;
        else
            return 0;
    }


    /**
     * Blocking sos_found report; distance and coordinates are sent as doubles rather than strings.
     */
    public static Object sendSOSFound(IdaDeviceInfo dev, double dis, double lat, double lon, String location) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;


        HashMap<String, Object> values = new HashMap<String, Object>();


        values.put("device_id", dev.getMacaddress());
        values.put("distance", dis);
        values.put("source", "app");
        values.put("found_latitude", lat);
        values.put("found_longitude", lon);
        values.put("found_location", location);
        values.put("usr_id", String.valueOf(userId));


        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_SOS_FOUND);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }


    /**
     * Blocking update_locations_alert. The kid record is sent directly as "data" instead of being
     * wrapped in a map keyed by kid id, and the reply goes through
     * parseTellServerKidHasNoSignalReponse.
     */
    public static Object tellServerKidHasNoSignal(IdaKidInfo kid, String elapse) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        if (isJPushIDSend2Server == false)
            return null;


        HashMap<String, Object> values4Kid = new HashMap<String, Object>();
        values4Kid.put("device", "android");
        values4Kid.put("kid_id", String.valueOf(kid.getId()));
        values4Kid.put("latitude", kid.getLatitude());
        values4Kid.put("longitude", kid.getLongitude());
        values4Kid.put("location", kid.getLocationDetail());
        values4Kid.put("uploaded_by", String.valueOf(userId));
        values4Kid.put("elapse", "15");

        HashMap values = new HashMap();
        values.put("usr_id", String.valueOf(userId));
        values.put("data", values4Kid);
        values.put("token", JPushID);


        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_GET_ALERT_KIS_STATUS);
        params.add(values);


        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        if (obj == null)
            return null;

        return parseTellServerKidHasNoSignalReponse(obj);
    }

    /**
     * Blocking change_phone, with userName sent as the old phone.
     */
    public static Object changePhone(String newPhone) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("new_phone", newPhone);
        values.put("old_phone", userName);

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_CHANGE_PHONE);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);

    }

    /**
     * Blocking form of getAppConfig with the same defaults, scaling and update order, except that
     * share_text is not read. Returns null when offline or when "data" is null; otherwise returns
     * the raw result, even one without "data".
     */
    public static Object getAppConfig(String brand, String model) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        String os = "android";
        if (brand.length() < 1)
            brand = os;

        if (model.length() < 1)
            model = brand;


        HashMap<String, String> values = new HashMap<String, String>();
        values.put("os", os);
        values.put("brand", brand.toLowerCase());
        values.put("model", model.toLowerCase());

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODE_GET_APP_CONFIG);
        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);

        if (obj != null) {
            HashMap retMap = (HashMap) obj;

            if (retMap.containsKey("data")) {
                HashMap dataMap = (HashMap) retMap.get("data");
                if (dataMap == null)
                    return null;

                if (dataMap.containsKey("update_kid_status_of_nowather_time"))
                    ConstantTable.UPDATE_NOWATCHER_KID_STATUS_TIME = getInt(dataMap.get("update_kid_status_of_nowather_time")) * 1000;


                if (dataMap.containsKey("update_kid_status_of_remote_time"))
                    ConstantTable.UPDATE_KIDSTATUS_IN_REMOTE_MODE = getInt(dataMap.get("update_kid_status_of_remote_time")) * 1000;

                if (dataMap.containsKey("upload_kid_status_time"))
                    ConstantTable.REPORT_LOCALKID_STATUS = getInt(dataMap.get("upload_kid_status_time")) * 1000;

                if (dataMap.containsKey("refresh_kid_local_distance_time"))
                    ConstantTable.REFRESH_LOCALKID_DISTANCE = getInt(dataMap.get("refresh_kid_local_distance_time")) * 1000;

                if (dataMap.containsKey("rssi_max_avg_time")) {
                    ConstantTable.RSSI_MAX_AVG_TIME = getInt(dataMap.get("rssi_max_avg_time")) * 1000;

                    ConstantTable.RSSI_MAX_AVG_TIME_BASELINE = ConstantTable.RSSI_MAX_AVG_TIME;
                    // The working value is baseline plus RSSI_SENSITIVITY, as in the callback
                    // form.
                    ConstantTable.RSSI_MAX_AVG_TIME = ConstantTable.RSSI_MAX_AVG_TIME_BASELINE + ConstantTable.RSSI_SENSITIVITY;

                }

                if (dataMap.containsKey("rssi_threshold")) {
                    ConstantTable.RSSI_THRESHOLD = getInt(dataMap.get("rssi_threshold"));
                }

                if (dataMap.containsKey("rssi_threshold_l2")) {
                    ConstantTable.RSSI_THRESHOLD_L2 = getInt(dataMap.get("rssi_threshold_l2"));
                }

                if (dataMap.containsKey("rssi_threshold_l3")) {
                    ConstantTable.RSSI_THRESHOLD_L3 = getInt(dataMap.get("rssi_threshold_l3"));
                }

                if (dataMap.containsKey("gps_update_time")) {
                    ConstantTable.GPS_UPDATE_TIME = getInt(dataMap.get("gps_update_time"));
                }

                if (dataMap.containsKey("desired_accuracy")) {
                    ConstantTable.LOCATION_MODE = getInt(dataMap.get("desired_accuracy"));
                }

                if (dataMap.containsKey("too_far_increment")) {
                    ConstantTable.WARNING_TOO_FAR_INCREMENT = getInt(dataMap.get("too_far_increment"));
                }

                if (dataMap.containsKey("too_far_dis")) {
                    ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE = getInt(dataMap.get("too_far_dis"));
                    // Uses the increment applied just above, so too_far_dis 20 with increment 5
                    // and level 2 again gives 30.
                    ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE =
                            ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE
                                    + ConstantTable.WARNING_TOO_FAR_INCREMENT * ConstantTable.WARNING_LEVEL;
                }
            }
        }

        return obj;
    }


    /**
     * Blocking get_latest_status for one kid; returns the raw result.
     */
    public static Object sendGetLastWatcher(IdaKidInfo kid) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("kid_id", String.valueOf(kid.getId()));

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_GET_LAST_WATCHERS);
        params.add(values);

        return WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
    }

    /**
     * Blocking get_sos_by_id. Converts the first non-null entry's findings with the same rules as
     * the callback form and returns that list. Returns null when offline, when the kid has no SOS
     * info, or when no entry is usable.
     */
    public static Object getSOSClues(IdaKidInfo kid) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        if (kid.getSosInfo() == null)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("sos_id", String.valueOf(kid.getSosInfo().getId()));

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add(MODEL_KID_INTERFACE);
        params.add(MODEL_KID_METHOD_SOS_CLUE);
        params.add(values);

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);


        if (obj != null) {
            HashMap resMap = (HashMap) obj;
            if (resMap != null) {
                Set<String> keys = resMap.keySet();
                Iterator<String> iterator = keys.iterator();
                HashMap findings;
                Object[] clues;
                String source = "app";
                String wechat_user = "";
                String name = "";
                String location = "";
                double lat = 0;
                double lon = 0;

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    findings = (HashMap) resMap.get(key);
                    if (findings == null)
                        continue;

                    clues = (Object[]) (findings.get("findings"));
                    List<IdaSOSClueInfo> list = new ArrayList<IdaSOSClueInfo>();
                    if (clues != null && clues.length > 0) {
                        for (Object c : clues) {
                            HashMap cM = (HashMap) c;
                            if (cM == null)
                                continue;

                            IdaSOSClueInfo cl;
                            Date d = null;

                            // The per-clue fields are declared outside the loop, so they are reset
                            // here to keep one clue's values from leaking into the next.
                            source = "app";
                            wechat_user = "";
                            name = "";
                            location = "";
                            lat = 0;
                            lon = 0;

                            if (cM.containsKey("source")) {
                                source = getString(cM.get("source"));
                            }

                            if (cM.containsKey("wechat_user")) {
                                wechat_user = getString(cM.get("wechat_user"));
                            }

                            if (cM.containsKey("found_user_name")) {
                                name = getString(cM.get("found_user_name"));
                            }

                            if (cM.containsKey("found_location")) {
                                location = getString(cM.get("found_location"));
                            }

                            if (cM.containsKey("found_latitude")) {
                                if (cM.get("found_latitude") instanceof Double)
                                    lat = (Double) (cM.get("found_latitude"));
                                else if (cM.get("found_latitude") instanceof Integer)
                                    lat = ((Integer) (cM.get("found_latitude"))).doubleValue();
                            }

                            if (cM.containsKey("found_longitude")) {
                                if (cM.get("found_longitude") instanceof Double)
                                    lon = (Double) (cM.get("found_longitude"));
                                else if (cM.get("found_longitude") instanceof Integer)
                                    lon = ((Integer) (cM.get("found_longitude"))).doubleValue();
                            }

                            if (cM.containsKey("found_time") && !(cM.get("found_time") instanceof Boolean)) {

                                try {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    d = dateFormat.parse((String) cM.get("found_time"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                    try {
                                        d = dateFormat.parse((String) cM.get("found_time"));
                                    } catch (ParseException ec) {
                                        ec.printStackTrace();
                                    }
                                }
                            }

                            cl = new IdaSOSClueInfo();
                            // A source of exactly "app" credits found_user_name; anything else,
                            // including "" from a null source, credits wechat_user as WECHAT.
                            if (source.equals("app")) {
                                cl.setFounder(name);
                                cl.setSource(IdaSOSClueInfo.SOURCE.APP);
                            } else {
                                cl.setFounder(wechat_user);
                                cl.setSource(IdaSOSClueInfo.SOURCE.WECHAT);
                            }


                            cl.setLocationDetail(location);
                            cl.setLatin(lat);
                            cl.setLon(lon);
                            cl.setFoundTime(Tools.formatServerTime(d));
                            list.add(cl);
                        }
                    }

                    // Returns after the first non-null entry, so further entries in the reply are
                    // never read.
                    return list;
                }
            }
        }


        return null;
    }
}

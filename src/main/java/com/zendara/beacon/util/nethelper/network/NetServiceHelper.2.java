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

    public static String userName = "";
    public static Integer userId = -1;
    public static String userPwd = "YOUR_SERVICE_PASSWORD";

    public static String userImgURL = "";
    public static String email = "";
    public static String JPushID = "";
    public static boolean isJPushIDSend2Server = false;

    public static String DB_NAME = "zendara-cms";

    public static String serverHost = "http://server.example";
    public static String Website = "http://www.website.example";
    public static String USER_IMG_URL = serverHost + "/website/static/src/img/users/";
    public static String APK_DOWNLOAD_URL = serverHost + "/shepherd_dog/static/src/xml/qr_app_download.html";

    public static String BASE_URL = serverHost + "/xmlrpc/object";
    public static String LOGIN_URL = serverHost + "/xmlrpc/common";

    static int MAX_ID = 0xFFFF;
    static double MAX_DISTANCE = 99999999;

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
    public final static String MODEL_KID_METHOD_UPDATE_KEEPER_AUTH = "update_slave";
    public final static String MODEL_KID_METHOD_UPDATE_KEEPER_PRI = "update_primary";
    private static final String MODEL_KID_METHOD_GET_ONE_KID_STATUS_PER_KIDS = "get_locs_all";
    private static final String MODEL_KID_METHOD_GET_SOS = "get_sos";
    private static final String MODEL_KID_METHOD_CHANGE_PHONE = "change_phone";
    private static final String MODE_GET_APP_CONFIG = "get_app_config";

    private static final String SERVER_ERROR_CN = "服务器连接有误，请重试";

    public static int getInt(Object obj) {
        return obj == null ? MAX_ID : !(obj instanceof Boolean) ? (Integer) obj : MAX_ID;
    }

    public static double getDouble(Object obj) {
        return obj == null ? MAX_DISTANCE : obj instanceof Double ? (Double) obj : (obj instanceof Integer ? ((Integer) obj).doubleValue() : MAX_DISTANCE);
    }

    public static String getString(Object obj) {
        return !(obj instanceof Boolean) ? ((String) obj).toString() : "";
    }

    public static Date getDate(String strDate) {
        Date d = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                d = dateFormat.parse(strDate);
            } catch (ParseException ec) {
                ec.printStackTrace();
            }
        }

        return d;
    }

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


        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return parseSOSKIDS(obj);
    }

    private static Object parseSOSKIDS(Object objRet) {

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
            Boolean result = (Boolean) obj;
            if (!result)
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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;
    }

    public static Object sendUpdateKid(String strImg, IdaKidInfo kid, String type) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("type", type);
        values.put("usr_id", String.valueOf(userId));
        if (type.equals("u") || type.equals("d"))
            values.put("kid_id", String.valueOf(kid.getId()));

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;
    }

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;
    }

    public static void callError(asyHttpResponseCallback callback) {
        callback.callBack(-1, null);
    }

    public static void sendAuthCode(Context baseActivity, String number, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", number);

        HttpRequestHelper.request(baseActivity).doPost(NetServiceHelper.MODEL_KID_METHOD_VERI_CODE,
                serverHost + "/service/get-veri-code",
                params,
                new RequestListener() {
                    @Override
                    public void successCallBack(String tag, String result) {
                        JSONObject jsonData;
                        try {
                            jsonData = new JSONObject(result);
                            if (jsonData == null)
                                return;
                        } catch (JSONException e) {
                            // an unparsable response is only logged
                            e.printStackTrace();
                            return;
                        }

                        try {
                            Object obj = parseAuthCodeReponse(jsonData);
                            callback.callBack(0, obj);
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
                    public void jsonCallBack(String tag, JSONObject jsonObject) {
                    }
                }
        );
    }

    private static Object parseAuthCodeReponse(JSONObject jsonData) throws JSONException {
        Iterator<String> it = jsonData.keys();
        HashMap map = new HashMap();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals("res")) {
                map.put("res", jsonData.getInt(key));
            } else if (key.equals("code")) {
                map.put("code", jsonData.getString(key));
            }
        }
        return map;
    }

    public static void sendSignupViaHttp(Context baseActivity, String name, String pwd, String phone, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("login", name);
        params.put("name", name);
        params.put("password", pwd);
        params.put("confirm_password", pwd);
        params.put("phone", phone);

        HttpRequestHelper.request(baseActivity).doPost(NetServiceHelper.MODEL_KID_METHOD_SIGN_UP,
                serverHost + "/service/signup",
                params,
                new RequestListener() {
                    @Override
                    public void successCallBack(String tag, String result) {
                        JSONObject jsonData;
                        try {
                            jsonData = new JSONObject(result);
                            if (jsonData == null)
                                return;
                        } catch (JSONException e) {
                            // an unparsable response is only logged
                            e.printStackTrace();
                            return;
                        }

                        try {
                            Object obj = parseSignupReponse(jsonData);
                            callback.callBack(0, obj);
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
                    public void jsonCallBack(String tag, JSONObject jsonObject) {
                    }
                }
        );
    }

    private static Object parseSignupReponse(JSONObject jsonData) throws JSONException {

        Iterator<String> it = jsonData.keys();
        HashMap map = new HashMap();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals("msg")) {
                map.put("msg", jsonData.getString(key));
            } else if (key.equals("code")) {
                map.put("code", jsonData.getInt(key));
            }
        }
        return map;
    }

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;
    }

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

        return parseGetKidList(obj);
    }

    private static HashMap<String, Object> parseGetKidList(Object reslist) {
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


                        if (sos.getId() != -1) {
                            kidInfo.setSosInfo(sos);
                            kidInfo.setMode(IdaKidMode.SOS);
                        }
                    }
                }

                if (mapKid.containsKey("Sex") && !(mapKid.get("Sex") instanceof Boolean)) {
                    String sex = (String) mapKid.get("Sex");
                    kidInfo.setSex(sex);
                }

                if (mapKid.containsKey("Feature") && !(mapKid.get("Feature") instanceof Boolean))
                    kidInfo.setFeatrue((String) mapKid.get("Feature"));

                if (mapKid.containsKey("Age") && !(mapKid.get("Age") instanceof Boolean))
                    kidInfo.setAge(getInt(mapKid.get("Age")));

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

    public static Object getKidsStatus(String strKidIDsList, String elapse) {

        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return null;

        if (isJPushIDSend2Server == false)
            return null;

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("kid_id", strKidIDsList);
        values.put("elapse", "15");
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

    private static Object parseAllKidsStatusReponse(Object obj) {
        HashMap map = (HashMap) obj;

        Map<Integer, Integer> kidsIDMap = new HashMap<Integer, Integer>();
        Map<Integer, Integer> devsIDMap = new HashMap<Integer, Integer>();
        Map<Integer, Double> disMap = new HashMap<Integer, Double>();
        Map<Integer, String> uploadbyNameMap = new HashMap<Integer, String>();
        Map<Integer, Integer> uploadbyIDAry = new HashMap<Integer, Integer>();
        Map<Integer, Double> locationLat = new HashMap<Integer, Double>();
        Map<Integer, Double> locationLon = new HashMap<Integer, Double>();
        Map<Integer, String> location = new HashMap<Integer, String>();
        int device_id = 0;
        double distance = 1000.0;
        String watcher = "";
        int watcher_id = -1;
        String locationDetail = "";
        double lat = 0;
        double lon = 0;

        Set<String> itemMapKeys = map.keySet();
        Iterator<String> itemMapIterator = itemMapKeys.iterator();

        while (itemMapIterator.hasNext()) {
            String key = itemMapIterator.next();
            Object value = map.get(key);
            device_id = 0;
            distance = 1000.0;
            watcher = "";
            watcher_id = -1;
            lat = 0;
            lon = 0;
            locationDetail = "";

            if (value != null) {
                HashMap valMap = (HashMap) value;

                if (valMap.containsKey("distance")) {
                    distance = getDouble(valMap.get("distance"));
                }

                if (valMap.containsKey("uploaded_by")) {
                    watcher = (String) valMap.get("uploaded_by");
                }

                if (valMap.containsKey("uploaded_by_id")) {
                    watcher_id = getInt(valMap.get("uploaded_by_id"));
                }

                if (valMap.containsKey("longitude") && (valMap.get("longitude") instanceof Double)) {
                    lon = getDouble(valMap.get("longitude"));
                }

                if (valMap.containsKey("latitude") && (valMap.get("latitude") instanceof Double)) {
                    lat = getDouble(valMap.get("latitude"));
                }

                if (valMap.containsKey("location")) {
                    locationDetail = getString(valMap.get("location"));
                }


                if (device_id > -1 && distance != 999.0 && !"".equals(watcher)) {
                    kidsIDMap.put(Integer.valueOf(key), Integer.valueOf(key));
                    devsIDMap.put(Integer.valueOf(key), device_id);
                    disMap.put(Integer.valueOf(key), distance);
                    uploadbyNameMap.put(Integer.valueOf(key), watcher);
                    uploadbyIDAry.put(Integer.valueOf(key), watcher_id);
                    locationLat.put(Integer.valueOf(key), lat);
                    locationLon.put(Integer.valueOf(key), lon);
                    location.put(Integer.valueOf(key), locationDetail);
                }
            }
        }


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

    private static Object parseGetKidWatchers(Object obj) {

        HashMap objMap = (HashMap) obj;
        Set<String> itemMapKeys = objMap.keySet();
        Iterator<String> itemMapIterator = itemMapKeys.iterator();
        HashMap<String, List<IdaWatcherInfo>> retMap = new HashMap<String, List<IdaWatcherInfo>>();
        HashMap watchersMap;


        while (itemMapIterator.hasNext()) {
            String key = itemMapIterator.next();
            watchersMap = (HashMap) objMap.get(key);

            Set<String> watchersMapKeys = watchersMap.keySet();
            Iterator<String> iteratorWatcher = watchersMapKeys.iterator();
            List<IdaWatcherInfo> watchers = new ArrayList<IdaWatcherInfo>();

            while (iteratorWatcher.hasNext()) {
                String keyWatcher = iteratorWatcher.next();
                HashMap valMap = (HashMap) watchersMap.get(keyWatcher);

                if (valMap != null) {
                    double dis = 999.0;
                    String name = "";
                    int id = -1;

                    if (valMap.containsKey("distance"))
                        dis = getDouble(valMap.get("distance"));

                    if (valMap.containsKey("uploaded_by")) {
                        name = (String) valMap.get("uploaded_by");
                    }

                    if (valMap.containsKey("uploaded_by_id")) {
                        id = (Integer) valMap.get("uploaded_by_id");
                    }

                    if (!"".equals(name)
                            && id != -1
                            && dis < 999.0) {
                        IdaWatcherInfo info = new IdaWatcherInfo(name, id);
                        info.setDistance(dis);
                        watchers.add(info);
                    }
                }
            }

            if (watchers.size() > 0)
                retMap.put(key, watchers);
        }

        if(retMap.size()<=0)
            retMap = null;

        return retMap;
    }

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return parsrsendRequest_KidLocalData2ServerRegularly(obj);
    }

    private static Object parsrsendRequest_KidLocalData2ServerRegularly(Object obj) {
        HashMap map = (HashMap) obj;
        if (map == null)
            return null;

        if (map.containsKey("code")) {
            if ( getInt(map.get("code")) == 1)
                return obj;
        }

        return null;
    }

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
                if (1 == ret)
                    isJPushIDSend2Server = true;
            }
        }

        return null;
    }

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
        HashMap ret = new HashMap();
        if (obj == null) {
            ret.put("code", -1);
            ret.put("msg", SERVER_ERROR_CN);
        } else
            ret = (HashMap) obj;

        return ret;
    }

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

        HashMap ret = new HashMap();
        if (obj == null) {
            ret.put("code", -1);
            ret.put("msg", SERVER_ERROR_CN);
        } else
            ret = (HashMap) obj;

        return ret;
    }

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;
    }

    public static Object updatePersonalData(String img) {

        return null;
    }

    public static String getPersonalImgURL() {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return "";

        Object obj;
        Object[] ids = null;
        ids = new Object[]{userId};
        String[] fields = new String[]{"img_path"};

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("res.users");
        params.add("read");
        params.add(ids);
        params.add(fields);

        obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        Object[] objRetArry = (Object[]) obj;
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

        Object obj;
        Object[] ids = null;
        ids = new Object[]{userId};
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

        obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;


    }


    public static String getPersonalEmail() {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr)
            return "";

        Object obj;
        Object[] ids = null;
        ids = new Object[]{userId};
        String[] fields = new String[]{"email"};

        Vector<Object> params = new Vector<Object>();
        params.addElement(DB_NAME);
        params.addElement(userId);
        params.add(userPwd);
        params.add("res.users");
        params.add("read");
        params.add(ids);
        params.add(fields);

        obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        Object[] objRetArry = (Object[]) obj;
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

        Object obj;
        Object[] ids = null;
        ids = new Object[]{userId};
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

        obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;


    }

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
            if (ret.containsKey("code") && getInt(ret.get("code")) == 201) {
                ret.put("201", getSOSInfo(info.getId()));
            }

        }

        return ret;

    }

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        Object[] ids = (Object[]) obj;

        if (ids == null || ids.length == 0)
            return null;


        return readSOSInfo(ids);
    }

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        Object[] objRet = (Object[]) obj;
        return parseSOSInfo(ids, objRet);
    }

    private static IdaSOSInfo parseSOSInfo(Object[] ids, Object[] reslist) {
        IdaSOSInfo sos = null;

        if (ids.length >= 1 && reslist != null) {

            sos = new IdaSOSInfo("");
            double longtitude = 0, latitude = 0;
            String location = "";
            Date d = null;

            // only the first record is read
            for (int i = 0; i < reslist.length; i++) {
                Object res = reslist[i];
                HashMap omap = (HashMap) res;
                if (omap != null) {
                    if (omap.containsKey("lost_location")) {
                        location = getString(omap.get("lost_location"));
                    }
                    if (omap.containsKey("lost_longitude")) {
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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;
    }

    public static int sendSOSCancelRequest(IdaKidInfo info) {

        if (info.getSosInfo() == null)
            return 0;


        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("state", "cancel");

        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        values.put("found_time", dateFormat.format(new Date(now.getTime() - 28800000L)));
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


        Vector<Object> params2 = new Vector<Object>();
        params2.addElement(DB_NAME);
        params2.addElement(userId);
        params2.add(userPwd);
        params2.add(MODEL_KID_INTERFACE);
        params2.add(MODEL_KID_METHOD_SOS_FOUND);
        params2.add(values);

        Object obj2 = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params2);

        return obj2;
    }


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

    public static Object parseTellServerKidHasNoSignalReponse(Object objRet) {

        HashMap mapRet = (HashMap) objRet;
        if (mapRet == null)
            return null;

        if (mapRet.containsKey("code")) {
            int ret = getInt(mapRet.get("code"));

            if (1 != ret)
                return null;


            HashMap map = new HashMap();
            map.put("code", ret);
            Object value = null;

            if (mapRet.containsKey("data")) {
                HashMap mapWS = (HashMap) mapRet.get("data");
                if (mapWS == null)
                    return null;

                Set<String> itemMapKeys = mapWS.keySet();
                Iterator<String> itemMapIterator = itemMapKeys.iterator();

                while (itemMapIterator.hasNext()) {
                    String key = itemMapIterator.next();
                    value = mapWS.get(key);
                    if (value != null) {
                        map.put("value", value);
                        return map;
                    }

                }

                return map;
            }
        }

        return null;
    }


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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;

    }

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
                    ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_FOR_COMPARE =
                            ConstantTable.WARNING_DISTANCE_DEFAULT_VALUE_BASELINE
                                    + ConstantTable.WARNING_TOO_FAR_INCREMENT * ConstantTable.WARNING_LEVEL;
                }
            }
        }

        return obj;
    }


    public static String[] getChinaCodeArray() {
        String[] prefix = {"+86", "+852", "+853", "+886"};
        return prefix;
    }


    public static int getUserCountryArea() {
        if (userName.length() < 3)
            return 0;

        String[] codes = getChinaCodeArray();

        if (!userName.contains(codes[0]) && !userName.contains(codes[1]) && !userName.contains(codes[2]) && !userName.contains(codes[3])) {
            return 2;
        } else {
            return 1;
        }
    }


    public interface asyHttpResponseCallback {
        public void callBack(int meg, Object obj);
    }

    public static void getAppVersion(Context ct, asyHttpResponseCallback callback) {
        if (NetConnectionReceiver.getStatus() == StatusCode.NetWorkConnectionErr) {
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("usr_id", String.valueOf(userId));
        params.put("pwd", userPwd);
        HttpRequestHelper.request(ct).doPost("get_current_version",
                NetServiceHelper.serverHost + "/service/get-current-version",
                params,
                new RequestListener() {
                    @Override
                    public void successCallBack(String tag, String result) {
                        JSONObject jsonData;
                        try {
                            jsonData = new JSONObject(result);
                            if (jsonData == null)
                                return;
                        } catch (JSONException e) {
                            // an unparsable response is only logged
                            e.printStackTrace();
                            return;
                        }

                        try {
                            Map<String, Object> obj = JsonHelper.toMap(jsonData);
                            callback.callBack(0, obj);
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
                    public void jsonCallBack(String tag, JSONObject jsonObject) {
                    }
                }
        );
    }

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

        Object obj = WebServiceHelper.getWebService().xmlRpcExecute(BASE_URL, params);
        return obj;
    }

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

                    return list;
                }
            }
        }


        return null;
    }
}

package com.zendara.beacon.util.nethelper.network;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.Vector;

/**
 * XML-RPC calls (Apache XML-RPC client). Structs come back as HashMap, arrays as Object[].
 */
public class WebServiceHelper {
    /**
     * Lazily made single instance. The getter is synchronized, so two threads cannot each create
     * one.
     */
    private static WebServiceHelper webService;

    private XmlRpcClient client = new XmlRpcClient();

    private WebServiceHelper() {
    }

    public static synchronized WebServiceHelper getWebService() {
        if (webService == null) {
            webService = new WebServiceHelper();
        }
        return webService;
    }

    /**
     * object.execute: params are [db, uid, pwd, model, method, args...].
     */
    public Object xmlRpcExecute(String url, Vector<Object> params) {
        return xmlRpcExecute(url, "execute", params);
    }

    /**
     * Calls method at url; null on any failure.
     */
    public Object xmlRpcExecute(String url, String method, Vector<Object> params) {
        try {
            // A fresh config per call lets the one shared client reach a different url each time.
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(url));
            return client.execute(config, method, params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

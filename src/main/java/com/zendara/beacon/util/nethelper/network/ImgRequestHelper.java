package com.zendara.beacon.util.nethelper.network;

/**
 * 图片请求帮助类 .
 */
public class ImgRequestHelper {
}

package com.zendara.beacon.util.nethelper;

/**
 * 网络配置类.
 */
public class NetConfig {

}

// Stand-in for the Baidu Navi SDK's com.baidu.navisdk.comapi.base.BNSubject (only the type is used).
package com.baidu.navisdk.comapi.base;

public class BNSubject {
}

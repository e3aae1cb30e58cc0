/*
 * Plain holder of three strings: short spelling, full spelling, unchanged Chinese name.
 */
package com.zendara.beacon.activity.country;

public class CountrySortToken {

    /** 
     * 简略拼音
     */
    public String simpleSpell = "";

    /**
     * 完整的拼音
     */
    public String wholeSpell = "";

    /**
     * 中文保持不变
     */
    public String chName = "";

}

/*
 * One country entry: name, number, sort key and icon, plus a number copy reduced for searching.
 */
package com.zendara.beacon.activity.country;

import android.graphics.drawable.Drawable;

public class CountryModel {
    public String countryName;//国家名
    public String countryNumber;//国家号码
    public String countrySortKey;//拼音首字母（用于排序）
    public String simpleCountryNumber;//号码，简单处理，用于搜索

    public Drawable contactPhoto;//图标

    public CountryModel(String name, String number, String sortKey) {
        this.countryName = name;
        this.countryNumber = number;
        this.countrySortKey = sortKey;
        // A null number leaves the field null; otherwise "+1 555-0100" becomes "+15550100".
        if (number != null)
            this.simpleCountryNumber = number.replaceAll("\\-|\\s", "");//号码去掉"-"和空白
    }
}

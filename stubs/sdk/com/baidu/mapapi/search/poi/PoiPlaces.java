// Part of the stand-in for the Baidu Map SDK's POI search: the small table of places that the
// stand-in's PoiSearch answers from in place of Baidu's places server (names and phone numbers
// are made up; coordinates are BD-09, as Baidu's search returns them).
package com.baidu.mapapi.search.poi;

final class PoiPlaces {
    /** name, tag (the category a keyword search matches), phone ("" = none), BD-09 lat, lng */
    static final Object[][] PLACES = {
            {"莲花山海鲜酒家", "美食", "0755-00000101", 22.550939, 114.068667},
            {"福田粤菜馆", "美食", "0755-00000102,0755-00000112", 22.543953, 114.071664},
            {"市民中心茶餐厅", "美食", "", 22.546945, 114.070165},
            {"市民中心购物广场", "商场", "0755-00000103", 22.542431, 114.066659},
            {"福田火车站", "火车站", "0755-00000104", 22.539631, 114.062451},
            {"宝安国际机场", "机场", "0755-00000105", 22.642046, 113.822317},
            {"欢乐海岸游乐园", "游乐园", "0755-00000106", 22.526001, 113.998382},
            {"Riverside Kitchen", "美食", "+44 20 7946 0101", 51.5079, -0.0877},
            {"Bankside Shopping Arcade", "商场", "+44 20 7946 0102", 51.5075, -0.0990},
    };

    private PoiPlaces() {
    }
}

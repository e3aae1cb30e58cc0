/*
 * Mutable holder for one person's details: only name and id are given at construction, and every
 * other field keeps its default until a setter changes it.
 */
package com.zendara.beacon.domain;

import java.util.Date;

/**
 * A person known to the app: a user, a keeper, a watcher or a kid. Text fields start as "" so that
 * they can be sent and measured before they are set.
 */
public class IdaUserInfo {
	/**
	 * Has no default; it holds whatever the constructor got, null included.
	 */
	private String name;
	private int id;
	private String imgURL = "";
	private String relation = "";
	private String sex = "";
	/**
	 * 0 both when unset and when set to 0; the two cannot be told apart.
	 */
	private int age = 0;
	private String featrue = "";
	/**
	 * Latitude and longitude are 0.0, 0.0 until set, the same as a real position at that point.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	private String locationDetail = "";
	/**
	 * The only field that starts as null; callers must check it before using the date.
	 */
	private Date lastVisibleTime = null;

	/**
	 * Setters store any value, null included, so the "" defaults hold only until a setter is
	 * called.
	 */
	public IdaUserInfo(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getFeatrue() {
		return featrue;
	}

	public void setFeatrue(String featrue) {
		this.featrue = featrue;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getLocationDetail() {
		return locationDetail;
	}

	public void setLocationDetail(String locationDetail) {
		this.locationDetail = locationDetail;
	}

	public Date getLastVisibleTime() {
		return lastVisibleTime;
	}

	public void setLastVisibleTime(Date lastVisibleTime) {
		this.lastVisibleTime = lastVisibleTime;
	}
}

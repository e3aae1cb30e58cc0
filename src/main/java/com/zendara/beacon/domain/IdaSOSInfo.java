/*
 * Mutable record of an SOS case: coordinates, location text, lost time, id, and a share URL
 * supplied at construction. Defaults match IdaSOSClueInfo: 0.0 coordinates, empty location, null
 * time and id -1. IdaKidInfo.setSosInfo switches the kid's mode to SOS when given a non-null
 * instance.
 */
package com.zendara.beacon.domain;

import java.util.Date;

public class IdaSOSInfo {
	
	private double latin;
	private double lon;	
	private String location;
	private Date lostTime;
	private int id;	
	private String shareURL;
	
	public IdaSOSInfo(String shareURL){
		this.latin = 0.0;
		this.lon = 0.0;
		
		this.location = "";
		
		this.lostTime = null;
		this.id = -1;
		this.shareURL = shareURL;
	}
	
	public String getShareURL() {
		return shareURL;
	}

	public void setShareURL(String shareURL) {
		this.shareURL = shareURL;
	}

	public double getLatin() {
		return latin;
	}
	public double getLon() {
		return lon;
	}
	public Date getLostTime() {
		return lostTime;
	}
	public int getId() {
		return id;
	}
	public void setLatin(double latin) {
		this.latin = latin;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public void setLostTime(Date lostTime) {
		this.lostTime = lostTime;
	}
	public void setId(int idOfSOS) {
		this.id = idOfSOS;
	}

	public String getLocationDetail() {
		return location;
	}

	public void setLocationDetail(String location) {
		this.location = location;
	}
	
	
}

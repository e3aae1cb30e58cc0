/*
 * Mutable record of a clue reported for an SOS: coordinates, a location text, when and by whom it
 * was found, its id, and whether it came from APP or WECHAT. The constructor sets 0.0 coordinates,
 * id -1, empty strings, no found time and source APP. The location field is read and written
 * through getLocationDetail and setLocationDetail.
 */
package com.zendara.beacon.domain;

import java.util.Date;

public class IdaSOSClueInfo {
	
	public enum SOURCE {APP,WECHAT};

	public SOURCE getSource() {
		return source;
	}

	public void setSource(SOURCE source) {
		this.source = source;
	}

	public String getFounder() {
		return founder;
	}

	public void setFounder(String founder) {
		this.founder = founder;
	}

	private double latin;
	private double lon;	
	private String location;
	private Date foundTime;
	private int id;	
	private String founder;
	private SOURCE source;
	
	public IdaSOSClueInfo(){
		this.latin = 0.0;
		this.lon = 0.0;
		
		this.location = "";
		
		this.foundTime = null;
		this.id = -1;
		this.founder = "";
		this.source = SOURCE.APP;
	}
	
	public double getLatin() {
		return latin;
	}
	public double getLon() {
		return lon;
	}
	public Date getFoundTime() {
		return foundTime;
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
	public void setFoundTime(Date foundTime) {
		this.foundTime = foundTime;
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

/*
 * Older child record with the same id-deduplicated device list and lazily created keeper lists as
 * IdaKidInfo, plus UI flags for a toggle and visibility. setDeviceVisible picks the currently
 * monitored device that getMonitoringDevice reports. Unlike IdaKidInfo, its keeper setters accept
 * null, which the getters then replace with a fresh empty list. toggleOn defaults to false, and
 * the warning level starts as NORMAL.
 */
package com.zendara.beacon.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IdaKidInfo_BK extends IdaUserInfo{

	private List<IdaUserInfo> authKeepers;
	private List<IdaUserInfo> primaryKeepers;
	private List<IdaDeviceInfo> deviceList; //此人所有拥有的设备
	private boolean toggleOn; //左侧滑动按钮是否打开
	private boolean visiable; //是否显示该孩子
	/**
	 * Starts at 999.0 and is only changed through its setter.
	 */
	private double minDistance2Devs; //保留  最小距离的多个设备(考虑到多个手机同事监控)
	private IdaBeaconInfoLevel waringLevel; //保留
	private String currentWather; //保留
	private IdaDeviceInfo currentDevice; //正在被监测的设备
	
	private Date lastReminderTime;
	private int scanningLoop;
	
	public IdaKidInfo_BK(){
		super("",-1);
		this.visiable = false;
		this.minDistance2Devs = 999.0;
		this.deviceList = new ArrayList<IdaDeviceInfo>();
		this.waringLevel = IdaBeaconInfoLevel.NORMAL;
		this.currentWather = "";
		this.currentDevice = null;
		this.lastReminderTime = null;
		this.scanningLoop = 0;
	}
	
	public List<IdaUserInfo> getPrimaryKeepers() {
		if(primaryKeepers==null){
			primaryKeepers = new ArrayList<IdaUserInfo>();
		}
		return primaryKeepers;
	}

	public void setAuthKeepers(List<IdaUserInfo> authKeepers) {
		this.authKeepers = authKeepers;
	}
	
	public List<IdaUserInfo> getAuthKeepers() {
		if(authKeepers==null){
			authKeepers = new ArrayList<IdaUserInfo>();
		}
		return authKeepers;
	}

	public void setPrimaryKeepers(List<IdaUserInfo> primaryKeepers) {
		this.primaryKeepers = primaryKeepers;
	}

	public List<IdaDeviceInfo> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<IdaDeviceInfo> deviceList) {
		this.deviceList = deviceList;
	}

	/**
	 * Returns the list size both when the id already exists and after appending; a null list is
	 * recreated before adding.
	 */
	public int addDevice(IdaDeviceInfo deviceInfo){
		if(isHas(deviceInfo.getId())){
			return deviceList.size();
		}else{
			if(this.deviceList==null){
				this.deviceList = new ArrayList<IdaDeviceInfo>();
			}
			this.deviceList.add(deviceInfo);
			return deviceList.size();
		}
				
	}
	/**
	 * Linear scan by id; returns false when the list is null.
	 */
	private boolean isHas(int id){
		boolean bRet = false;
		if(this.deviceList!=null){
			for(IdaDeviceInfo deviceInfo:deviceList){
				if(deviceInfo.getId()==id){
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}
	public boolean isToggleOn() {
		return toggleOn;
	}

	public void setToggleOn(boolean toggleOn) {
		this.toggleOn = toggleOn;
	}

	public double getMinDistance2Devs() {
		return minDistance2Devs;
	}

	public void setMinDistance2Devs(double minDistance2Devs) {
		this.minDistance2Devs = minDistance2Devs;
	}

	public IdaBeaconInfoLevel getWaringLevel() {
		return waringLevel;
	}

	public void setWaringLevel(IdaBeaconInfoLevel waringLevel) {
		this.waringLevel = waringLevel;
	}

	public boolean isVisiable() {
		return visiable;
	}

	public void setVisiable(boolean visiable) {
		this.visiable = visiable;
	}
	
	/**
	 * Compares the argument against each device's getMacaddress, not getUuid. currentDevice is
	 * reset to null first, so a failed match clears the previous device. Visibility is only ever
	 * set to true here, so a failed match leaves it unchanged.
	 */
	public void setDeviceVisible(String uuid){
		this.currentDevice = null;
		for(IdaDeviceInfo dev:this.deviceList){
			if(dev.getMacaddress().equals(uuid)){
				this.setVisiable(true);
				this.currentDevice = dev;
				break;
			}
		}
	}
	public IdaDeviceInfo getMonitoringDevice(){
		return this.currentDevice;
	}

	public String getCurrentWather() {
		// A null value is reported as an empty string.
		return currentWather == null ? "" : currentWather;
	}

	public void setCurrentWather(String currentWather) {
		this.currentWather = currentWather;
	}

	public Date getLastReminderTime() {
		return lastReminderTime;
	}

	public void setLastReminderTime(Date lastReminderTime) {
		this.lastReminderTime = lastReminderTime;
	}

	public int getScanningLoop() {
		return scanningLoop;
	}

	public void setScanningLoop(int scanningLoop) {
		this.scanningLoop = scanningLoop;
	}

}

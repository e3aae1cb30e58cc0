/*
 * Holds one child's tracking state: its bound devices, primary and authorized keepers, the
 * watchers currently looking for it, and SOS/alert status. updateNearestDevice scans deviceList
 * through each device's getValidateDistance and records the closest fresh one. Watchers live in
 * two lists: removeWatchers moves a non-empty current list into watchers4Delay before clearing it,
 * so getWatchers4Delay and getShowWatcher can fall back to the last known set. setMode with SOS or
 * NO_KEEPER discards that snapshot. setSosInfo sets the mode field directly and so leaves the
 * snapshot intact.
 */
package com.zendara.beacon.domain;

import com.zendara.beacon.util.nethelper.network.NetServiceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IdaKidInfo extends IdaUserInfo{
	/**
	 * Created empty on first getAuthKeepers call; setAuthKeepers ignores null, so once set it
	 * never returns to null.
	 */
	private List<IdaUserInfo> authKeepers;

	public double getNearestDistance() {
		return nearestDistance;
	}

	public void setNearestDistance(double nearestDistance) {
		this.nearestDistance = nearestDistance;
	}

	public boolean isFound() {
		return bFound;
	}

	public void setFound(boolean bFound) {
		this.bFound = bFound;
	}

	public boolean isCare() {
		return bCare;
	}

	public void setCare(boolean bCare) {
		this.bCare = bCare;
	}

	private double safeDistance; // 安全距离
	
	/**
	 * Public and mutable; a change affects only kids constructed afterwards, since the constructor
	 * copies it into safeDistance.
	 */
	public static double SAFE_DISTANCE_DEFAULT_VALUE = 100.0 ; // 距离上限
	/**
	 * Set by updateNearestDevice, and 1001.0 when no device has a fresh reading.
	 */
	private double nearestDistance = 0; // 距离最近的的beacon
	
	private IdaKidMode mode;  	
	private List<IdaUserInfo> primaryKeepers;

	private List<IdaDeviceInfo> deviceList; // 所有的设备
	private List<IdaWatcherInfo> watchers; // 现在找孩子的
	/**
	 * Snapshot of the last non-empty watchers list, taken by removeWatchers.
	 */
	private List<IdaWatcherInfo> watchers4Delay;
	
	private Date lastReminderTime = null;  // 上次刷新孩子所有watcher的时间
	private int scanningLoop = 0;   // 距离上次刷新watcher的扫描间隔回
	
	private boolean bCare; // 是否有其他keeper 正在关心孩子位置
	
	private IdaDeviceInfo nearestDevice; // 距离孩子最近的device
	private boolean bFound; // 附件是否被成功监测
	
	private IdaSOSInfo sosInfo;  // for status of SOS.
    private Date alertTime;
    private int alertByKeeper;

    private boolean bReady2SOS = false; // 等待发送给服务器sos
    
	/**
	 * Passes an empty name and id -1 to IdaUserInfo; the mode starts as NO_KEEPER and bCare starts
	 * true.
	 */
	public IdaKidInfo() {
		super("",-1);
		
		this.safeDistance = SAFE_DISTANCE_DEFAULT_VALUE;
		this.nearestDistance = 0;
		
		this.mode = IdaKidMode.NO_KEEPER;
		this.primaryKeepers = null;
		this.deviceList = new ArrayList<IdaDeviceInfo>();
		this.watchers = new ArrayList<IdaWatcherInfo>();
		this.watchers4Delay = new ArrayList<IdaWatcherInfo>();
		
		this.lastReminderTime = null;
		this.scanningLoop = 0;
		this.bCare = true;
		
		this.nearestDevice = null;		
		this.bFound = false;
		
		this.sosInfo = null;	
		this.alertTime = null;
		this.alertByKeeper = -1;
		
		this.bReady2SOS = false;
	}	
	
	public boolean isReady2SOS() {
		return bReady2SOS;
	}

	public void setReady2SOS(boolean bReady2SOS) {
		this.bReady2SOS = bReady2SOS;
	}

	public Date getAlertTime() {
		return alertTime;
	}

	public void setAlertTime(Date alertTime) {
		this.alertTime = alertTime;
	}

	public int getAlertByKeeper() {
		return alertByKeeper;
	}

	public void setAlertBYKeeper(int alertByKeeper) {
		this.alertByKeeper = alertByKeeper;
	}

	public double getSafeDistance() {
		return safeDistance;
	}

	public void setSafeDistance(double safeDistance) {
		this.safeDistance = safeDistance;
	}

	public IdaKidMode getMode() {
		return mode;
	}

	public void setMode(IdaKidMode mode) {
		this.mode = mode;
		
		// Dropping the snapshot makes getWatchers4Delay and getShowWatcher see only current
		// watchers.
		if (mode == IdaKidMode.SOS || mode == IdaKidMode.NO_KEEPER) {
			this.watchers4Delay.clear();
		}
	}

	/**
	 * Lazily created; setPrimaryKeepers ignores null, so after the first call this never returns
	 * null.
	 */
	public List<IdaUserInfo> getPrimaryKeepers() {
		if(primaryKeepers==null){
			primaryKeepers = new ArrayList<IdaUserInfo>();
		}
		return primaryKeepers;
	}

	public void setAuthKeepers(List<IdaUserInfo> authKeepers) {
		if (authKeepers != null){
			this.authKeepers = authKeepers;
		}
	}
	
	public List<IdaUserInfo> getAuthKeepers() {
		if(authKeepers==null){
			authKeepers = new ArrayList<IdaUserInfo>();
		}
		return authKeepers;
	}

	public void setPrimaryKeepers(List<IdaUserInfo> primaryKeepers) {
		if (primaryKeepers != null) {
			this.primaryKeepers = primaryKeepers;
		}
	}

	public List<IdaDeviceInfo> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<IdaDeviceInfo> deviceList) {
		this.deviceList = deviceList;
	}
	// 更新最近device的设备
	public void updateNearestDevice() {
		IdaDeviceInfo tmpNearestDevice = null ;
		// Both start above any accepted distance. A device qualifies only below 999.0, so a stale
		// device (1000.0) never wins. Devices at 5.2, 1000.0 and 3.1 select 3.1, and on a tie the
		// earlier device wins because the test is strict.
		double tmpDis = 1000.0;
		double tmpNearest = tmpDis + 1.0;
		
		for (IdaDeviceInfo dev : this.deviceList) {
			tmpDis = dev.getValidateDistance();
			if (tmpDis < tmpNearest && tmpDis < IdaDeviceInfo.RSSI_MAX_DIS) {
				tmpNearest = tmpDis;
				tmpNearestDevice = dev;
				// Updated on each improvement, so after the loop it holds the smallest accepted
				// distance.
				nearestDistance = tmpNearest;
			}
		}

		// give the result;
		this.nearestDevice = tmpNearestDevice;
		// With no qualifying device, the distance becomes the 1001.0 starting bound.
		if (this.nearestDevice == null) {
			this.nearestDistance = tmpNearest;
		}
		
	}
	
	public void setNearestDevice(IdaDeviceInfo nearestDevice) {
		this.nearestDevice = nearestDevice;
	}
	
	public IdaDeviceInfo getNearestDevice(){
		return this.nearestDevice;
	}

	/**
	 * Skips a device whose id is already present and returns the list size in either case; the
	 * null check covers an earlier setDeviceList(null).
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

	public List<IdaWatcherInfo> getWatchers() {
		return watchers;
	}
	/**
	 * Snapshots only a non-empty list, so a second call on an already empty list keeps the earlier
	 * snapshot instead of wiping it.
	 */
	public void removeWatchers(){
		if(this.watchers!=null){
			if(this.watchers.size()>0){
				this.watchers4Delay.clear();
				this.watchers4Delay.addAll(this.watchers);
			}
			this.watchers.clear();
		}
	}
	
	public void addWatcherList(List<IdaWatcherInfo> ls){
		this.watchers.addAll(ls);
	}
	
	public int addOneWatcher(IdaWatcherInfo wc){
		this.watchers.add(wc);
		return this.watchers.size();
	}
	
	public boolean removeOneWatcher(IdaWatcherInfo w){
		return this.watchers.remove(w);		
	}
	
	public void clearWatchers4Delay(){
		this.watchers4Delay.clear();
	}
	
	// only offer data for keeper event delay.
	public List<IdaWatcherInfo> getWatchers4Delay() {
		// Returns the internal list itself, the current one when non-empty and otherwise the
		// snapshot, so caller changes affect this object.
		return this.watchers.size()>0?this.watchers:this.watchers4Delay;
	}
    
	/**
	 * Returns the watcher whose id equals NetServiceHelper.userId whenever it is present, even
	 * after a nearer one was picked. Otherwise it returns the one with the smallest distance. For
	 * watchers A at 12.0 and B at 4.5, neither being the user, the result is B. An empty list
	 * gives null.
	 */
	public IdaWatcherInfo getShowWatcher(){
		IdaWatcherInfo rw = null;
		int myId;
		double dmin = 999999.0;
		List<IdaWatcherInfo> listTmp;
		
		if(this.watchers != null){
			listTmp=this.watchers ;			
			if(listTmp.size()<1){
				listTmp = this.watchers4Delay;
			}
			for(IdaWatcherInfo w:listTmp){
				myId = NetServiceHelper.userId.intValue();
				if(w.getId() == myId){
					rw = w;
					break;
				}else if(w.getDistance() < dmin){
					dmin = w.getDistance();
					rw = w;
				}
			}
		}
		return rw;
	}
	
	
	public IdaSOSInfo getSosInfo() {
		return sosInfo;
	}

	/**
	 * A non-null value forces mode SOS without going through setMode; null leaves the mode
	 * unchanged.
	 */
	public void setSosInfo(IdaSOSInfo sosInfo) {
		this.sosInfo = sosInfo;
		if (sosInfo != null) {
			this.mode = IdaKidMode.SOS;
		}
	}
	
}

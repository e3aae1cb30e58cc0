/*
 * Tracks one device and smooths its RSSI-derived distance over a sliding time window. addRSSI
 * drops readings older than ConstantTable.RSSI_MAX_AVG_TIME and appends the new timestamp and
 * distance to two parallel lists. It recomputes the stored distance as their mean at most once
 * every RSSI_MAX_REPORT_TIME ms. getValidateDistance returns that stored distance only while the
 * newest reading is still inside the window; otherwise it returns a sentinel above RSSI_MAX_DIS.
 * The two lists must stay index-aligned, so every add, remove and clear touches both.
 */
package com.zendara.beacon.domain;

import com.zendara.beacon.util.ConstantTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IdaDeviceInfo {

	private int id;
	private String macaddress;	
	private IdaUserInfo belong;	
	private String name;
	private int power;
	private double distance;
	private boolean bFound;
	private String uuid;
	private int color;

	
	// Define Distance init	
	public static final double RSSI_MAX_DIS = 999.0;
	public static final double RSSI_MAX_DIS_OFFSET100 = RSSI_MAX_DIS - 100.0;	
	/**
	 * Equals 1000.0 and is returned by getValidateDistance when no fresh reading exists, so
	 * callers that require a distance below RSSI_MAX_DIS (999.0) treat the device as out of range.
	 */
	private static final double RSSI_MAX_DIS_1 = RSSI_MAX_DIS + 1.0;

	// Define the time range period
    public static final int RSSI_MAX_REPORT_TIME = 800; //ms
    /**
     * Time the averaged distance was last recomputed; it stays null until the first addRSSI call,
     * which always recomputes.
     */
    private Date dateLastReport2Server = null;

	// Define the time array for first item. 
    public List<Date> mRSSITimeAry = new ArrayList<Date>();

    // Define tht RSSI array for recording the distance
    public ArrayList mRSSIDistancelist = new ArrayList();
    
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Starts with no owner, zero distance, not found, an empty uuid, color 0 and power -1.
	 */
	public IdaDeviceInfo(int id, String macaddress, String name) {
		super();
		this.id = id;
		this.macaddress = macaddress;
		this.belong = null;
		this.name = name;	
		this.distance = 0;
		this.bFound = false;
		this.uuid = "";
		this.color = 0;
		this.power = -1;
	}
	
	public void setPower(int power){
		this.power = power;
	}
	
	public int getPower(){
		return power;
	}
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isFound() {
		return bFound;
	}

	public void setFound(boolean bFound) {
		this.bFound = bFound;
	}

	public String getMacaddress() {
		return macaddress;
	}

	public void setMacaddress(String macaddress) {
		this.macaddress = macaddress;
	}

	public IdaUserInfo getBelong() {
		return belong;
	}

	public void setBelong(IdaUserInfo belong) {
		this.belong = belong;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	private IdaKidInfo bindingKid;
	public IdaKidInfo getBindingKid() {
		return bindingKid;
	}
	public void setBindingKid(IdaKidInfo bindingKid) {
		this.bindingKid = bindingKid;
	}
	
	private int recordTime(Date now){
		mRSSITimeAry.add(now);
		return mRSSITimeAry.size();
	}
	
	/**
	 * Decrements i and n after each removal so the element shifted into slot i is checked next;
	 * with times [a,b,c] where a and b expired, removing a moves b to index 0 and --i revisits it.
	 * The same index is removed from the distance list to keep both lists aligned.
	 */
	private void removeTimeoutRecordTime(Date now) {
		int n = mRSSITimeAry.size();
		for (int i = 0; i < n; i++) {
			if (now.getTime() - mRSSITimeAry.get(i).getTime() > ConstantTable.RSSI_MAX_AVG_TIME) {
				// remove from the time array
				mRSSITimeAry.remove(i);
				// remove out of the distance array as well.
				mRSSIDistancelist.remove(i);
				--i;
				--n;
			}
		}
	}
	
	private void clearRecordAssistance(){
		mRSSITimeAry.clear();
		mRSSIDistancelist.clear();
	}
 
	
	/**
	 * An empty list or a newest reading older than RSSI_MAX_AVG_TIME yields 1000.0. The returned
	 * distance may be an average computed up to RSSI_MAX_REPORT_TIME before the newest reading,
	 * because addRSSI only recomputes on that interval.
	 */
	public double getValidateDistance(){
		double ret = RSSI_MAX_DIS_1;
		
		if (mRSSITimeAry.size() > 0) {
			Date nowDate = new Date();
			Date lastRecordTime = mRSSITimeAry.get(mRSSITimeAry.size() - 1);
			if ((nowDate.getTime() - lastRecordTime.getTime()) < ConstantTable.RSSI_MAX_AVG_TIME){
				ret = this.distance;
			}
		}
		return ret;
	}
	
    // Define @RSSI function. Store @RSSI distance in queue. 
    // Optimize@RSSI. Necessary to store RSSI
	public int addRSSI(double RSSIDistance){
		// Returns 1 when the averaged distance was recomputed and 0 when the reading was only
		// queued.
		int ret = 1;
		
		// RSSI Mechinism -- Start
		Date now = new Date();
		// Remove time older than @ConstantTable.RSSI_MAX_AVG_TIME
		this.removeTimeoutRecordTime(now); 

		// Init one record time
		this.recordTime(now);

		// Init one RSSIDistance
		mRSSIDistancelist.add(RSSIDistance);
		
		if (dateLastReport2Server == null){
			dateLastReport2Server = now;			
			this.distance = getAvgRSSI();
		}
		else if (now.getTime() - dateLastReport2Server.getTime() > RSSI_MAX_REPORT_TIME){
			this.dateLastReport2Server = now;
			this.distance = getAvgRSSI();			
		} else {
			ret = 0;
		}
		// RSSI Mechinism -- End
		return ret;		
	}
	
	//Define Average Function
	private double getAvgRSSI(){
		// Arithmetic mean of the queued distances, each unboxed as Double; 2.0 and 4.0 give 3.0,
		// and an empty list gives 0. Inside addRSSI the list is never empty here, because the new
		// reading was just added.
		int size = mRSSIDistancelist.size();
		double sum = 0;
		if (size > 0) {
			for (Object obj : mRSSIDistancelist) {
				sum = sum + (Double) obj;
			}
			sum = sum / size;
		}
		
		return sum;
	}
}

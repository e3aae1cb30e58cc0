/*
 * A user with a distance, which IdaKidInfo.getShowWatcher compares to pick the nearest watcher.
 */
package com.zendara.beacon.domain;

public class IdaWatcherInfo extends IdaUserInfo{
	private double distance;

	public IdaWatcherInfo(String name, int id) {
		super(name, id);
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}

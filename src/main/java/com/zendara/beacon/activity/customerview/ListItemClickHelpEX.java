/*
 * Declares one callback receiving two positions and an id, with no views.
 */
package com.zendara.beacon.activity.customerview;

public interface ListItemClickHelpEX {
	void onClick4List(int pos1, int pos2, int id);
}

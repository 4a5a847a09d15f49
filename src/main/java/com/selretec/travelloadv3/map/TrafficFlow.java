/*
 * Holds one traffic segment, from startIndex to endIndex, with a flow level and a speed, and maps
 * the flow level to a display color. It can be copied with clone and serialized.
 */
package com.selretec.travelloadv3.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.dalrotia.cmt.R;

import java.io.Serializable;

public class TrafficFlow implements Cloneable, Serializable {

	private static final long serialVersionUID = -9080848802465822766L;
	@SuppressWarnings("unused")
	private static final String TAG ="travelload.TrafficFlow";
	public int startIndex;
	public int endIndex;
	public int flow;
	public int speed;
	
	public TrafficFlow(int startIndex, int endIndex, int flow, int speed) {
		super();
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.flow = flow;
		this.speed = speed;
	}

	@Override
	public TrafficFlow clone() {
		return new TrafficFlow(startIndex, endIndex, flow, speed);
	}
	
	public int getColor(Context ctx) {
		Resources res = ctx.getResources();
		// Flow levels 0 to 4 each have their own color resource; any other value, such as -1 or 5,
		// falls through to plain green.
		switch (flow) {
		case 0: 
			return res.getColor(R.color.traffic_0);
		case 1: 
			return res.getColor(R.color.traffic_1);
		case 2: 
			return res.getColor(R.color.traffic_2);
		case 3: 
			return res.getColor(R.color.traffic_3);
		case 4: 
			return res.getColor(R.color.traffic_4);
		}
		return Color.GREEN;
	}
}

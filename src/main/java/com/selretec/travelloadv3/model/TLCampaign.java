/*
 * Holds a campaign read from XML attributes; each attribute defaults to an empty string when
 * absent.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class TLCampaign implements Serializable {

	private static final String TAG = "TL.TLCampaign.java";
	private static final long serialVersionUID = 2901664853784742149L;
	
	@Attribute(required=false)
	public String nam = "";
	@Attribute(required=false)
	public String img = "";
	@Attribute(required=false)
	public String url = "";
	@Attribute(required=false)
	public String bht = "";

	/**
	 * index is left out of toString, so equality ignores it.
	 */
	public int index;
	
	public String toString() {
		return "TLCampaign [nam="+nam+", img="+img+", url="+url+", bht="+bht+"]";
	}
	
	/**
	 * Equality and hashCode are based on toString, so campaigns with equal nam, img, url and bht
	 * are equal and hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof TLCampaign) {
			result = this.toString().equals(((TLCampaign)o).toString());
		}		
		return result;
	}
	
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
}

/*
 * Collects a trip's named ranges from repeated inline "tnr" elements. The constructor starts the
 * list empty, so it is non-null before any reading.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class TLTripNamedRangeList implements Serializable {

	private static final long serialVersionUID = 4731507205775811640L;

	@ElementList(required = false, entry = "tnr", inline = true)
	public List<TLTripNamedRange> ranges;

	public TLTripNamedRangeList() {
		ranges = new ArrayList<TLTripNamedRange>();
	}

}

/*
 * Wraps the TLData entries read from repeated inline "dat" elements. The list starts out empty, so
 * a freshly built instance can take entries even when the XML has none.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * Contains a list of {@link TLData} entries.
 */
public class TLFields implements Serializable{

	private static final long serialVersionUID = 6554807326355622438L;
	
	private static final String TAG = "TL.TLField";

    public int index;

    @ElementList(name = "dat", inline = true, required = false)
	public List<TLData> datas;

    public TLFields() {
        this.datas = new ArrayList<>();
    }

	@Override
	public String toString() {
		return "TLField [datas=" + datas + "]";
	}
}

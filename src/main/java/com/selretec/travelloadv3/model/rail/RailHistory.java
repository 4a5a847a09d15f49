/*
 * Holds one rail history record (index, rail id and name) with the column names of the
 * rail_history table, and copies itself field by field.
 */
package com.selretec.travelloadv3.model.rail;

import android.provider.BaseColumns;

import java.io.Serializable;

public class RailHistory implements Serializable, Cloneable
{
	private static final long serialVersionUID = -7522578316259026591L;
	
	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV2.RailHistory";
	
	public int index;
	public String railId;
	public String name;
	
	/**
	 * Non-static inner class holding only names; BaseColumns adds the standard _ID and _COUNT
	 * names, and the private constructor stops instantiation outside RailHistory.
	 */
	public class Columns implements BaseColumns
	{
        public final static String TABLE_NAME = "rail_history";
        public final static String ID = "ID";
        public final static String NAME = "NAME";

        private Columns() {};
    }
	
	@Override
	public RailHistory clone()
	{
		RailHistory clone = new RailHistory();
		clone.index = this.index;
		clone.railId = this.railId;
		clone.name = this.name;
		return clone;
	}

    @Override
    public String toString() {
        return "RailHistory [index=" + index + ", railId="
                + railId + ", name=" + name + "]";
    }
}

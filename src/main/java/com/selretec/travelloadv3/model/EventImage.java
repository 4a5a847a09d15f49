/*
 * Serializable record of an event image, holding a cid, name, file path and valid-till date
 * string, all public and unchecked.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;

public class EventImage implements Serializable {

    private static final long serialVersionUID = 7371897593423173376L;

    private static final String TAG = "TL.EventImage";

    public String cid;

    public String name;

    public String path;

    public String validTillDate;
    
    /**
     * Table and column names for storing these records; BaseColumns adds the _ID column, and the
     * private constructor blocks instances.
     */
    public static class Columns implements BaseColumns {
        public static final String TABLE_NAME = "eventImage";
        public static final String DATE = "date";
        public static final String CID = "cid";
        public static final String NAME = "name";
        public static final String PATH = "path";

        private Columns() {}
    }

}

/*
 * Pairs an iid with the pnr to update, both plain strings, and gives table and column names in
 * Columns for storing that pair.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * Saves a pnr/iid that is still open to revisit and complete an open feedback 
 */
public class OpenFeedback implements Cloneable, Serializable {

    private static final long serialVersionUID = 5869833137499009442L;
    private static final String TAG = "TL.OpenFeedback";

    public String iid;

    public String pnrToUpdate;

    public OpenFeedback(String iid, String pnrToUpdate) {
        this.iid = iid;
        this.pnrToUpdate = pnrToUpdate;
    }

    @Override
    public OpenFeedback clone() {
       // New instance holding the same two strings; strings are immutable, so the copy is
       // independent.
       return new OpenFeedback(iid, pnrToUpdate); 
    }
    
    public static final class Columns implements BaseColumns {
        public static final String TABLE_NAME = "feedback";
        public static final String IID = "iid";
        public static final String PNR = "pnr";

        private Columns() {}
    }

}

/*
 * Models one trip with its id, name, action mark and records, tied to Record by Jackson managed
 * and back references so records are written inside the trip without a cycle. It adds up the
 * records' gross totals, builds CSV rows from them, and carries out the per-trip steps that
 * Message applies to all trips.
 */
package com.selretec.travelloadv3.model.expenses;

import android.content.res.Resources;

import com.dalrotia.cmt.R;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.selretec.travelloadv3.activity.TLApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class Trip implements Serializable {

    public String id;
    public String name;

    /**
     * All editable items must be marked with an action.
     */
    public String action;

    /**
     * Paired with Record.trip; when parsing, Jackson sets each record's trip, which
     * Record.getCsvLine reads for the trip name.
     */
    @JsonManagedReference
    public List<Record> records;

    /**
     * Returns the total sum.
     */
    @JsonIgnore
    public double getBruttoAmount() {
        double result = 0;
        if (records != null) {
            for (Record r : records) {
                // Sums gross totals, e.g. records of 119 and 50 give 169; 0 when there are no
                // records.
                result += r.total;
            }
        }
        return result;
    }

    /**
     * Gets the CSV header.
     */
    public static String[] getCsvHeader() {
        Resources res = TLApplication.getAppContext().getResources();
        // Record.getCsvLine gives six columns: trip name, name, category, total, tax rate and net
        // amount.
        return res.getStringArray(R.array.expenses_csv_header);
    }

    /**
     * Returns the records as CSV rows.
     */
    @JsonIgnore
    public List<String[]> getCsvLines() {
        List<String[]> result = new ArrayList<>();
        if (records != null) {
            for (Record r : records) {
                result.add(r.getCsvLine());
            }
        }
        return result;
    }

    /**
     * Replaces "create" items by uuids.
     */
    public void changeUuids() {
        // Only a trip marked create gets a new id; its mark stays.
        if (Message.ACTION_CREATE.equals(action)) {
            this.id = UUID.randomUUID().toString();
        }
        if (records != null) {
            for (Record r : records) {
                // Every record is called; an unmarked record keeps its id, so its image is renamed
                // to the same path.
                r.changeUuid();
            }
        }
    }

    /**
     * Removes all the actions.
     */
    public void setActionsNull() {
        // Only clears marks; items marked remove stay in the lists.
        this.action = null;
        if (records != null) {
            for (Record r : records) {
                r.action = null;
            }
        }
    }

    /**
     * Removes records marked 'remove'.
     */
    public void removeRecordsMarkedRemove() {
        // Collected first, then removed with removeAll, to avoid a
        // ConcurrentModificationException.
        List<Record> removeList = new LinkedList<>();
        if (records != null) {
            for (Record r : records) {
                if (Message.ACTION_REMOVE.equals(r.action)) {
                    removeList.add(r);
                }
            }
            records.removeAll(removeList);
        }
    }
}

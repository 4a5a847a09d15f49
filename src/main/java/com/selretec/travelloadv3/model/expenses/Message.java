/*
 * Holds the expense data (trips with their records) together with the last server status and sync
 * time, and stores it as JSON in the app's private files directory. load reads and parses that
 * file or starts empty, the editing methods mark trips and records with create, change or remove,
 * and save writes the whole object back. getJsonRequest reloads the stored file and keeps only
 * marked trips and records to send to the server. changeUuids, removeItemsMarkedRemove and
 * setActionsNull let a caller give created items new ids, drop removed ones and clear the marks,
 * and removeOrphanedRecordImages deletes record images that no record refers to.
 */
package com.selretec.travelloadv3.model.expenses;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.cache.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jdt.annotation.NonNull;

public class Message {

    /** Name of the JSON backup file. */
    private static final String EXPENSES_JSON = "expenses.json";

    /**
     * Set to true on every request built by getJsonRequest; as a primitive it is written even with
     * NON_NULL inclusion.
     */
    public boolean uuidCollissionException;

    /** Status response of the server. */
    public Status status;

    /** All objects must be marked with one of the following values. */

    public static final String ACTION_CREATE = "create";
    /**
     * setTripChanged sets this on trips not already marked create or remove, and Record.update
     * sets it on records not marked create.
     */
    public static final String ACTION_CHANGE = "change";
    /**
     * An item still marked create is taken out of its list at once instead of getting this mark;
     * marked items stay until removeItemsMarkedRemove.
     */
    public static final String ACTION_REMOVE = "remove";

    /** Timestamp of last server synchronization. */
    public long lastsync = 0;

    /** All the trips. */
    public List<Trip> trips;

    /**
     * Filled from the server reply; a parsed Status is a new object with no equals override, so
     * compare its code with these constants, not the references.
     */
    public static class Status {

        /** Status constants to compare with. */
        public static final Status OK = new Status(200, "ok");
        public static final  Status CONFLICTS_SOLVED = new Status(201, "conflicts solved");
        public static final  Status UP_TO_DATE = new Status(202, "up to date");
        public static final  Status DUPLICATE_UUID = new Status(301, "duplicate uuid");

        /** Server status fields. */
        public int code;
        public String message;

        /** Constructor 1: needed by Jackson JSON serializer. */
        public Status() { }

        /** Constructor 2: used to initialize constant above. */
        public Status(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Saves the expenses to the local file.
     * @param fragment Context of the fragment.
     */
    public void save(Fragment fragment) {
        // Kept null until the file opens, so the finally block only closes a stream that exists.
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            fos = fragment.getActivity().openFileOutput(EXPENSES_JSON, Context.MODE_PRIVATE);
            ObjectMapper mapper = new ObjectMapper();
            // Null fields are left out, so a null trips list or status does not appear in the
            // file.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // Records are written inside their trips; the back reference Record.trip is skipped,
            // which avoids a cycle.
            mapper.writeValue(fos, this);
            Log.d(getClass().getSimpleName(), "EXPENSES data stored in local cache.");
        } catch (IOException e) {
            // The error is reported through ErrorUtils and not rethrown, so the caller cannot tell
            // that saving failed.
            ErrorUtils.handleExceptions(fragment, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the expense file.
     *
     * @param fragment Context of the fragment.
     * @return The expenses file.
     */
    @NonNull
    public static synchronized Message load(Fragment fragment) {
        Message msg;
        // Same directory that openFileOutput writes to, so this check matches what save created.
        File dataFile = new File(fragment.getActivity().getFilesDir(), EXPENSES_JSON);

        // Start with an empty message if no file exists
        if (!dataFile.exists()) {
            msg = new Message();
        } else {
            FileInputStream fis = null;
            try {
                fis = fragment.getActivity().openFileInput(EXPENSES_JSON);
                String content = FileCache.getFileContent(fis);
                // Jackson fills each record's trip back reference while parsing.
                msg = parse(content);
            } catch (IOException e) {
                ErrorUtils.handleExceptions(fragment, e);
                // Falls back to an empty message so the NonNull result holds; the unreadable file
                // stays until the next save overwrites it.
                msg = new Message();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Removes the expense file.
     */
    public static synchronized boolean remove() {
        // Uses the application context, so no fragment is needed; returns false if the file is
        // missing or could not be deleted.
        File dataFile = new File(TLApplication.getAppContext().getFilesDir(), EXPENSES_JSON);
        return dataFile.delete();
    }

    /**
     * Parses the expense json from the string.
     *
     * @param expenses Json content with trips.
     * @return The parsed Message.
     */
    @NonNull
    public static Message parse(String expenses) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are ignored instead of failing the parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(expenses, Message.class);
    }

    /**
     * Creates an object to write as JSON to the server.
     *
     * @param ctx Context of the activity to do exception handling with.
     * @return The filtered request message.
     */
    public static Message getJsonRequest(Fragment ctx) {
        // Works on a fresh copy read from the file, so the filtering below leaves the caller's
        // in-memory message alone and unsaved edits are not sent.
        Message tmp = Message.load(ctx);
        List<Trip> tripList = new ArrayList<>();

        if (tmp.trips != null) {
            for (Trip t : tmp.trips) {

                List<Record> recordList = new ArrayList<>();
                if (t.records != null) {
                    for (Record r : t.records) {
                        // Only marked records are kept, e.g. records marked create, none and
                        // remove leave two.
                        if (r.action != null) {
                            recordList.add(r);
                        }
                    }
                }
                // An empty list becomes null so NON_NULL serialization leaves the records key out.
                if (recordList.isEmpty()) {
                    t.records = null;
                } else {
                    t.records = recordList;
                }

                // A trip is sent if it or any record is marked, e.g. an unmarked trip with one
                // changed record goes out with just that record.
                if (t.action != null || t.records != null) {
                    tripList.add(t);
                }
            }
        }

        // Null when nothing is marked, so the trips key is omitted.
        if (tripList.isEmpty()) {
            tmp.trips = null;
        } else {
            tmp.trips = tripList;
        }

        // Clears the stored server reply so it is not sent back.
        tmp.status = null;
        tmp.uuidCollissionException = true;
        return tmp;
    }

    /**
     * Get the Json string of the current object.
     */
    public String toJsonString() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // Same inclusion rule as save, so the string has the same shape as the file.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.writeValueAsString(this);
    }

    /**
     * All editable items must be marked with an action.
     */
    public void setTripChanged(Trip t) {
        // A trip marked create or remove keeps that mark, e.g. a new trip edited before syncing
        // stays create; an unmarked or changed trip becomes change.
        if (!ACTION_CREATE.equals(t.action) && !ACTION_REMOVE.equals(t.action)) {
            t.action = ACTION_CHANGE;
        }
    }

    /**
     * Create a new trip.
     * @return The newly created trip.
     */
    public Trip createTrip() {
        // The list can be null after a fresh or parsed message, so it is made on demand.
        if (trips == null) {
            trips = new ArrayList<>();
        }
        Trip t = new Trip();
        t.action = ACTION_CREATE;
        // Random local id; changeUuids gives every item still marked create another one.
        t.id = UUID.randomUUID().toString();
        // Added at the front, so the newest trip comes first.
        trips.add(0, t);
        return t;
    }

    /**
     * Gets a trip.
     */
    public Trip getTrip(String tripId) {
        if (trips != null) {
            for (Trip t : trips) {
                // Returns the first trip with this id, or null after the loop if none matches.
                if (t.id.equals(tripId)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Removes a trip.
     */
    public void removeTrip(String tripId) {
        Trip t = getTrip(tripId);
        // A trip never sent is dropped with its records; any other one is marked so the server
        // learns of the removal.
        if (ACTION_CREATE.equals(t.action)) {
            trips.remove(t);
        } else {
            t.action = ACTION_REMOVE;
        }
    }

    /**
     * Gets a record.
     */
    public Record getRecord(String tripId, String recordId) {
        Trip t = getTrip(tripId);
        if (t != null && t.records != null) {
            for (Record r : t.records) {
                if (r.id.equals(recordId)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Create a new record.
     * @return The newly created record.
     */
    public Record createRecord(String tripId) {
        Trip t = getTrip(tripId);
        // Made on demand, as with trips in createTrip.
        if (t.records == null) {
            t.records = new ArrayList<>();
        }
        Record r = new Record();
        r.action = ACTION_CREATE;
        r.id = UUID.randomUUID().toString();
        // Appended at the end, unlike new trips, which go to the front.
        t.records.add(r);
        return r;
    }

    /**
     * Remove a record.
     */
    public void removeRecord(String tripId, String recordId) {
        Trip t = getTrip(tripId);
        Record r = getRecord(tripId, recordId);

        // Same rule as removeTrip, applied to a single record.
        if (ACTION_CREATE.equals(r.action)) {
            t.records.remove(r);
        } else {
            r.action = ACTION_REMOVE;
        }
    }

    /**
     * Replaces "create" items by uuids.
     */
    public void changeUuids() {
        if (trips != null) {
            for (Trip t : trips) {
                // Each trip renews its own id if marked create and lets every record renew its id
                // and rename its image file.
                t.changeUuids();
            }
        }
    }

    /**
     * Removes items marked with 'remove'.
     */
    public void removeItemsMarkedRemove() {
        // Items are collected first and removed after the loop, since removing inside a for-each
        // loop throws ConcurrentModificationException.
        List<Trip> removeList = new LinkedList<>();

        if (trips != null) {
            for (Trip t : trips) {
                if (ACTION_REMOVE.equals(t.action)) {
                    removeList.add(t);
                } else {
                    // Records are only filtered in trips that stay; a removed trip goes with all
                    // its records.
                    t.removeRecordsMarkedRemove();
                }
            }
            trips.removeAll(removeList);
        }
    }

    /**
     * Removes all the actions.
     */
    public void setActionsNull() {
        if (trips != null) {
            for (Trip t : trips) {
                // Clears the mark on every trip and on each of its records.
                t.setActionsNull();
            }
        }
    }

    /**
     * Removes images no longer used.
     */
    public void removeOrphanedRecordImages() {
        File filesDir = TLApplication.getAppContext().getFilesDir();
        File[] existingFiles = filesDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Matches the record-<id>.png names that Record.getImageFile builds.
                return name.startsWith("record-") && name.endsWith(".png");
            }
        });

        // Copied into a LinkedList because the list from Arrays.asList is fixed-size and does not
        // support remove.
        List<File> toRemoveFiles = new LinkedList<>(Arrays.asList(existingFiles));

        if (trips != null) {
            for (Trip t : trips) {
                if (t.records != null) {
                    for (Record r : t.records) {
                        // File.equals compares paths, and getImageFile builds the same path in the
                        // same directory, so each image a record refers to drops out of the list;
                        // records marked remove still keep their image.
                        toRemoveFiles.remove(r.getImageFile());
                    }
                }
            }
        }

        for (File f : toRemoveFiles) {
            // The result of delete is ignored.
            f.delete();
        }
    }

    /**
     * Removes empty records from all trips.
     */
    public void removeEmptyRecords(String tripId) {
        if (trips != null) {
            for (Trip t : trips) {
                if (t.records != null) {

                    List<Record> removeList = new LinkedList<>();
                    for (Record r : t.records) {
                        // isEmpty needs name and category to be empty strings rather than null,
                        // total 0, tax 19 and no image file.
                        if (r.isEmpty()) {
                            removeList.add(r);
                        }
                    }
                    t.records.removeAll(removeList);
                }
            }
        }
    }

    public Trip getTripByName(String tripName) {
        if (trips != null) {
            for (Trip t : trips) {
                // Returns the first trip with this exact name, or null.
                if (t.name.equals(tripName)) {
                    return t;
                }
            }
        }
        return null;
    }

}

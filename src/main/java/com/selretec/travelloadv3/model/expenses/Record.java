package com.selretec.travelloadv3.model.expenses;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selretec.travelloadv3.activity.TLApplication;

import java.io.File;
import java.io.Serializable;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;

public class Record implements Serializable {

    public String id;
    public String name;
    public String category;
    public Double total;
    public Double tax;

    @JsonIgnore
    public double getNettoAmount() {
        // Tax is the rate included in the gross total, e.g. total 119 and tax 19 give the net 100.
        return total / (1 + tax / 100);
    }

    @JsonIgnore
    public double getTaxAmount() {
        // The difference of total and netto, e.g. 19 for total 119 and tax 19.
        return total - getNettoAmount();
    }

    /**
     * Returns the default currency symbol.
     */
    public static String getCurrencySymbol() {
        // Throws if the default locale has no country, since Currency cannot be derived from it.
        return Currency.getInstance(Locale.getDefault()).getSymbol();
    }

    /**
     * Returns a CSV row of the current object.
     */
    @JsonIgnore
    public String[] getCsvLine() {
        String[] row = new String[6];
        // Needs the parent trip to be set, which Jackson does through the back reference when
        // reading.
        row[0] = trip.name;
        row[1] = name;
        row[2] = category;
        // String.format uses the default locale, so the decimal separator varies by device.
        row[3] = String.format("%.2f", total);
        // The rate is written as a fraction, e.g. 19 becomes 0.19.
        row[4] = String.format("%.2f", tax / 100);
        row[5] = String.format("%.2f", getNettoAmount());
        return row;
    }

    /**
     * All editable items must be marked with an action.
     */
    public String action;

    /**
     * Reference to the parent.
     */
    @JsonBackReference
    public Trip trip;

    /**
     * Constructor.
     */
    public Record() {
        total = 0.0;
        // 19 is the default tax rate; isEmpty treats this value as unset.
        tax = 19.0;
    }

    /**
     * Returns the image file for this record.
     */
    @JsonIgnore
    public File getImageFile() {
        return new File(TLApplication.getAppContext().getFilesDir(), "record-" + this.id + ".png");
    }

    /**
     * Store the image under a new file with the uuid.
     */
    public void changeUuid() {
        // The old path is taken before the id may change so the image can follow the new id; a
        // record not marked create keeps its id and renameTo targets the same path.
        File oldFile = getImageFile();
        if (Message.ACTION_CREATE.equals(action)) {
            this.id = UUID.randomUUID().toString();
        }
        oldFile.renameTo(getImageFile());
    }

    /**
     * Indicates whether all values are empty.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Empty means blank text, zero total, the default rate and no image; null name or category
        // counts as not empty.
        return "".equals(name) && "".equals(category) && total == 0 && tax == 19 && !getImageFile().exists();
    }

    /**
     * Update record fields.
     */
    public boolean update(Record newRecord) {
        boolean recordChanged;
        // Any null field in newRecord throws here.
        if (newRecord.name.equals(name)
                    && newRecord.category.equals(category)
                    && newRecord.total.equals(total)
                    && newRecord.tax.equals(tax)) {
            recordChanged = false;
        } else {
            recordChanged = true;
            if (!Message.ACTION_CREATE.equals(action)) {
                action = Message.ACTION_CHANGE;
            }

            // The id is taken from newRecord too, which changes the image file the record points
            // to.
            id = newRecord.id;
            name = newRecord.name;
            category = newRecord.category;
            total = newRecord.total;
            tax = newRecord.tax;
        }
        return recordChanged;
    }
}

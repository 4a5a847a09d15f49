package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.Utils;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "dat")
public class TLData implements Serializable, Comparable<TLData> {
	private static final long serialVersionUID = -8375488335587897702L;
	private static final String TAG = "TL.TLData";

    public static final String CAT_0 = "CATEGORY 0";
    public static final String CAT_1 = "CATEGORY 1";
    public static final String CAT_2 = "CATEGORY 2";
    public static final String CAT_3 = "CATEGORY 3";

    public static final String TYP_DETAILS = "DETAIL";
    public static final String TYP_PHONE = "PHONE";

    public static final String KEY_DEP_STAT = "departure.station";
    public static final String KEY_DEP_AIRP = "departure.airport";
    public static final String KEY_ARR_STAT = "arrival.station";
    public static final String KEY_ARR_AIRP = "arrival.airport";
    public static final String KEY_STOPS = "stops";
    public static final String KEY_ADDRESS = "address";

    public static final String KEY_FROM_ADR = "from.address";
    public static final String KEY_TO_ADR = "to.address";
    public static final String KEY_PICK_ADR = "pickup.address";
    public static final String KEY_DROP_ADR = "dropoff.address";

    @Attribute(required = false)
	public String key;
	@Attribute(required = false)
    public String typ;
    /** 
     * explicitly defined category for data events
     */
	@Attribute(required = false)
    public String cat = "";
	@Attribute(required = false)
    public String nam;
	@Attribute(required = false)
    public String val;

	@Attribute(required = false)
	public String aid = "";
	@Attribute(required = false)
	public String lat = "";
	@Attribute(required = false)
	public String lon = "";
	@Attribute(required = false)
	public String cix = "";

    /**
     * index of {@link TLData} instance in the backing array list.
     */
    public int index;

    @Commit
	public void afterRead(){
        // Runs after the XML attributes are set, so val holds the unescaped text before any getter
        // reads it.
        val = Utils.unescape(val);
    }
	
	@Override
	public String toString() {
		return "TLData [key=" + key + ", typ=" + typ + ", cat=" + cat + ", nam=" + nam + ", val=" + val + ", aid=" + aid
                + ", lat=" + lat + ", lon=" + lon + ", cix=" + cix + "]";
	}

    /**
     * Compares Data category. If that is the same compares actual index.
     */
    @Override
	public int compareTo(TLData another) {
        // cat must hold a decimal integer on both sides, or parseInt throws NumberFormatException;
        // the default "" always throws, so every compared instance needs a numeric category.
        final int i1 = Integer.parseInt(cat);
        final int i2 = Integer.parseInt(another.cat);
        // Lower category sorts first; equal categories fall back to index, so "2"/index 5 precedes
        // "2"/index 7 and both follow "1"/index 9.
        return (i1 > i2) ? 1 : (i1 < i2) ? -1 : Integer.compare(index, another.index);
    }

    public boolean isStartLocation() {
        // Throws NullPointerException when key is null, which the optional attribute allows.
        // KEY_ADDRESS counts as both start and end location.
        return key.equalsIgnoreCase(KEY_FROM_ADR) || key.equalsIgnoreCase(KEY_DEP_AIRP) ||
                key.equalsIgnoreCase(KEY_DEP_STAT) || key.equalsIgnoreCase(KEY_PICK_ADR) ||
                key.equalsIgnoreCase(KEY_ADDRESS);
    }

    public boolean isEndLocation() {
        return key.equalsIgnoreCase(KEY_TO_ADR) || key.equalsIgnoreCase(KEY_ARR_AIRP) ||
                key.equalsIgnoreCase(KEY_ARR_STAT) || key.equalsIgnoreCase(KEY_DROP_ADR) ||
                key.equalsIgnoreCase(KEY_ADDRESS);
    }

    /**
     * Extracts the color denominator from the deliver value string.<br>
     * Uses the hex specification for red, green, blue and alpha component.
     *
     * @return the color specification or {@code null}
     */
    public String getValueColor() {
        String color = null;
        if("ticketstate".equals(key)){
            // Takes the part before the first colon, e.g. "ff0000:Valid" gives "ff0000"; a value
            // without a colon is tested whole.
            color = val.split(":")[0];
            // Only 6 to 8 hex digits of either case pass, so 7 digits is also accepted; anything
            // else gives null.
            if(!color.matches("(?i)[0-9a-f]{6,8}"))
                color = null;
        }
        return color;
    }

    /**
     * Extracts the text to display from the deliver value string.<br>
     * Tries to split the {@link #val} field at a colon (:).
     *
     * @return the text to display
     */
    public String getValueText() {
        String text;
        if("ticketstate".equals(key)){
            String[] split = val.split(":");
            // Exactly one colon yields the text after it; "ff0000:Valid" gives "Valid". With no
            // colon or with several, the first segment is returned, which may be the colour
            // itself.
            text = split.length == 2 ? split[1] : split[0];
        }else{
            text = val;
        }
        return text;
    }
}

/*
 * Holds one parsed route and moves it between processes and to disk. Parsing code fills the public
 * fields directly, and the Parcelable methods copy them field by field for Android IPC. Java
 * serialization backs the file cache, which lives in the app's external "routes" directory and is
 * keyed by the MD5 of a cid; the transient point list gets its own handling there. While
 * deserializing, loadFromCache accepts only classes from the app package or a fixed platform list.
 * The nested Cache class wraps FileCache to fetch and parse raw directions JSON per cid and to
 * prune entries for events that are no longer upcoming.
 */
package com.selretec.travelloadv3.map;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.transit.JSONDistance;
import com.selretec.travelloadv3.model.transit.JSONDuration;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTime;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.Encrypt;
import com.selretec.travelloadv3.utils.cache.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class JSONRoute implements JSONDirection, Serializable, Parcelable {

	/**
	 * Kept fixed so files written by saveObject stay readable by loadFromCache; changing it makes
	 * older cache files fail to deserialize, which loadFromCache reports as null.
	 */
	private static final long serialVersionUID = -7392297766700008978L;
    private static final String TAG = "TL.JSONRoute";

    /**
     * Sentinel value for flow; parseJSON gives every new route this value.
     */
    public static final int NO_TRAFFIC_FLOW = -1;
	public static final String STANDARD_DISTANCE_UNIT = "km";
    private static final String DIR_TYPE = "routes";
    private static final String APP_PACKAGE_PREFIX = "com.selretec.travelloadv3.";
    /**
     * Exact class names, besides primitives and app-package classes, that the cache reader lets
     * through; a serialized field of any other type, for example a java.util.HashSet, makes
     * loading fail.
     */
    private static final List<String> CACHE_PLATFORM_CLASSES = Arrays.asList(
            "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Double", "java.lang.Float", "java.lang.Short", "java.lang.Byte",
            "java.lang.Boolean", "java.lang.Character", "java.lang.Enum",
            "java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap", "java.util.Date");

    public String name;
	public String startAddress;
	public String endAddress;
	public String departureTime;
	public String arrivaleTime;
	public String distance;
	public int distanceValue;
	public String duration;
	public int durationValue;
	@SuppressWarnings("serial")
	public transient ArrayList<Location> points = new ArrayList<Location>();
	/**
	 * One encoded polyline string per step, in step order, as produced by parseJSON.
	 */
	public ArrayList<String> encodedRoute = new ArrayList<String>();
	public ArrayList<TrafficFlow> trafficData = new ArrayList<TrafficFlow>();
	public int flow;
	/**
	 * Position of this route within the routes array of the directions response it was parsed
	 * from.
	 */
	public int index;
	public String copyrights;

	@SuppressWarnings("serial")
	private ArrayList<JSONStep> steps = new ArrayList<JSONStep>();

	public JSONRoute() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the two must change together,
	 * or every later field is read from the wrong position. The list fields are already
	 * initialized by their declarations, so the read calls fill them in place.
	 */
	private JSONRoute(Parcel in) {
		this.name = in.readString();
		this.startAddress = in.readString();
		this.endAddress = in.readString();
		this.departureTime = in.readString();
		this.arrivaleTime = in.readString();
		this.distance = in.readString();
		this.distanceValue = in.readInt();
		this.duration = in.readString();
		this.durationValue = in.readInt();
		in.readTypedList(this.points, Location.CREATOR);
		in.readStringList(this.encodedRoute);
		in.readList(this.trafficData, TrafficFlow.class.getClassLoader());
		this.flow = in.readInt();
		this.copyrights = in.readString();
	}

	@Override
	public String toString() {
		return "JSONRoute [name=" + name + ", startAddress=" + startAddress
				+ ", endAddress=" + endAddress + ", departureTime="
				+ departureTime + ", arrivaleTime=" + arrivaleTime
				+ ", distance=" + distance + ", distanceValue=" + distanceValue
				+ ", duration=" + duration + ", durationValue=" + durationValue
				+ ", points=" + points + ", encodedRoute=" + encodedRoute
				+ ", trafficData=" + trafficData + ", flow=" + flow + "]";
	}

    /**
     * Returns the cached route for cid, or null when no file exists or when opening, class
     * checking or deserializing throws; failures are only logged. The file name is the MD5 of cid,
     * matching saveObject.
     */
    public static JSONRoute loadFromCache(Context ctx, String cid) {
        File path = ctx.getExternalFilesDir(DIR_TYPE);
        File file = new File(path, Encrypt.md5(cid));

        JSONRoute route = null;
        if (file.exists()) {
            FileInputStream fis = null;
            ObjectInputStream is = null;
            try {
                fis = new FileInputStream(file);
                is = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class<?> type = super.resolveClass(desc);
                        if (!isCacheClass(type)) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in route cache");
                        }
                        return type;
                    }
                };
                route = (JSONRoute) is.readObject();
                // points is never null here, because readObject always rebuilds it.
                Log.v(TAG, "Route "+route.name +" with "+route.distance+" length has "+route.points.size()+" points.");
            } catch (Exception e) {
                Log.e(TAG, null, e);
            } finally {
                try {if (fis != null) fis.close();} catch (Exception e) {}
                try {if (is != null) is.close();} catch (Exception e) {}
            }
        }
        return route;
    }

    /**
     * Strips array levels first, so JSONStep[] is judged as JSONStep. Primitives pass; other types
     * pass only by the app package prefix or an exact match in CACHE_PLATFORM_CLASSES, so a
     * subclass of a listed class is not accepted.
     */
    private static boolean isCacheClass(Class<?> type) {
        while (type.isArray()) {
            type = type.getComponentType();
        }
        if (type.isPrimitive()) {
            return true;
        }
        String name = type.getName();
        return name.startsWith(APP_PACKAGE_PREFIX) || CACHE_PLATFORM_CLASSES.contains(name);
    }

    /**
     * Writes the default fields, then the point count, then one latitude and one longitude double
     * per point; readObject must read them back in this same order. For example, two points add
     * one int and four doubles after the default data.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(points.size());
        for (Location location : points) {
            out.writeDouble(location.getLatitude());
            out.writeDouble(location.getLongitude());
        }
    }

    /**
     * Mirrors writeObject: after the default fields it reads the count and rebuilds that many
     * Location objects, setting only latitude and longitude. A count of zero yields an empty list,
     * not null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int size = in.readInt();
        points = new ArrayList<Location>(size);
        for (int i = 0; i < size; i++) {
            Location loc= new Location("");
            loc.setLatitude(in.readDouble());
            loc.setLongitude(in.readDouble());
            points.add(loc);
        }
    }

    /**
     * Removes the whole external routes directory used by loadFromCache and saveObject, dropping
     * every cached route at once.
     */
    public static void deleteRoutes(Context ctx) {
        File path = ctx.getExternalFilesDir(DIR_TYPE);
        BitmapUtils.deleteDirectory(path);
    }

    /**
     * Serializes this route to the MD5-of-cid file in the external routes directory and returns
     * true on success. On any exception it deletes the possibly partial file and returns false.
     */
    public boolean saveObject(Context ctx, String cid) {
        File path = TLApplication.getAppContext().getExternalFilesDir(DIR_TYPE);
        File file = new File(path, Encrypt.md5(cid));
        boolean error = false;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
        } catch (Exception e) {
            Log.e(TAG, null, e);
            error = true;
        } finally {
            try {if (oos != null) oos.close();} catch (Exception e) {}
            try {if (fos != null) fos.close();} catch (Exception e) {}
            // Deletion comes after both closes, so the streams no longer hold the file.
            if (error) {
                file.delete();
            }
        }
        return !error;
    }

    /**
     * Returns a new Cache on each call; Cache's constructor is private, so outside code can get
     * one only through this method.
     */
    public static Cache getCache() {
        return new Cache();
    }

    /**
     * Stores the raw response text rather than serialized JSONRoute objects, so load parses it
     * afresh every time.
     */
    public static class Cache extends FileCache {
        private Cache() {
            super("route-", ".json");
        }

        /**
         * Gets the JSON text for cid from FileCache, passing url and forceDownload, then parses it
         * with parseJSON; the int minDistance widens to a double in meters. A parse failure gives
         * an empty list rather than an exception, while an IOException from the load propagates.
         */
        public ArrayList<JSONRoute> load(String cid, int minDistance, String url, boolean forceDownload) throws IOException {
            String json = super.loadString(cid, url, forceDownload);
            return new ArrayList<JSONRoute>(JSONRouteUtils.parseJSON(json, minDistance));
        }

        /**
         * Collects the cid of every future event in the itinerary and hands that list to
         * FileCache.cleanup as the entries to keep.
         */
        public void cleanup() {
            List<String> keep = new LinkedList<String>();
            for (TLEvent e : TLItinerary.getFutureItinerary().cal.getAllEventsFuture()) {
                keep.add(e.cid);
            }
            super.cleanup(keep);
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.startAddress);
		dest.writeString(this.endAddress);
		dest.writeString(this.departureTime);
		dest.writeString(this.arrivaleTime);
		dest.writeString(this.distance);
		dest.writeInt(this.distanceValue);
		dest.writeString(this.duration);
		dest.writeInt(this.durationValue);
		dest.writeTypedList(this.points);
		dest.writeStringList(this.encodedRoute);
		dest.writeList(this.trafficData);
		dest.writeInt(this.flow);
		dest.writeString(this.copyrights);
	}

	/**
	 * Column names for a traffic flow table; BaseColumns adds the standard _id and _count names,
	 * and the private constructor stops instantiation.
	 */
	public static class FlowColumns implements BaseColumns {
		public static final String TABLE_NAME = "traffic_flow";
		public static final String FLOW = "flow";
		public static final String CID = "cid";
	
		private FlowColumns() {
		}
	}

	/**
	 * Always null; this route keeps its times only as text in departureTime and arrivaleTime.
	 */
	@Override
	public JSONTime getArrivalTime() {
		return null;
	}

	@Override
	public JSONTime getDepartureTime() {
		return null;
	}

	/**
	 * Builds a new JSONDistance from the display text and the numeric value on each call, so
	 * changing the returned object leaves this route's fields untouched.
	 */
	@Override
	public JSONDistance getDistance() {
		return new JSONDistance(this.distance, this.distanceValue);
	}

	@Override
	public JSONDuration getDuration() {
		return new JSONDuration(this.duration, this.durationValue);
	}

	@Override
	public ArrayList<JSONStep> getSteps() {
		return this.steps;
	}

	@Override
	public String getStartAddress() {
		return this.startAddress;
	}

	@Override
	public String getEndAddress() {
		return this.endAddress;
	}

	@Override
	public String getCopyrights() {
		return this.copyrights;
	}

	/**
	 * Lets Android rebuild routes from a Parcel through the private constructor and size arrays
	 * for Parcel array reads.
	 */
	public static final Parcelable.Creator<JSONRoute> CREATOR = new Parcelable.Creator<JSONRoute>() {
		@Override
		public JSONRoute createFromParcel(Parcel source) {
			return new JSONRoute(source);
		}

		@Override
		public JSONRoute[] newArray(int size) {
			return new JSONRoute[size];
		}
	};

}

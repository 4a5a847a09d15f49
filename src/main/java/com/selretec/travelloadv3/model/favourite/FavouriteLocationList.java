/*
 * Keeps the user's saved locations as a list parsed with Simple XML from an fls root of flo
 * entries, and looks them up by their address string. getInstance reads the locally cached copy
 * and falls back to an empty list on any failure. The three tasks talk to the server on a
 * background thread: create and delete each send one request and then fetch the whole list again
 * with a forced download, so every task ends with a FavouriteLocationList as its result.
 * getInstance and the fetch both build their cache on the same file name through getCache.
 */
package com.selretec.travelloadv3.model.favourite;

import android.location.Address;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dalrotia.cmt.R;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.TLErrorException;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.utils.cache.SingleFileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.SAXException;

@Root(name="fls")
public class FavouriteLocationList
{
	/**
	 * inline=true puts each flo element straight under fls with no wrapper element; required=false
	 * lets a document with no flo entries parse without error.
	 */
	@ElementList(entry="flo", inline=true, required = false)
	public List<FavouriteLocation> favourites = new ArrayList<FavouriteLocation>();
	
    /**
     * Builds a new cache object on each call; the shared file name is what ties getInstance and
     * getFavourites to the same stored data.
     */
    public static SingleFileCache getCache() {
        return new SingleFileCache("locationfavourites.xml");
    }
	/**
	 * Linear search comparing the stored address string exactly and case-sensitively; the first
	 * match wins, so with duplicate addresses later entries are never returned, and null means no
	 * match.
	 */
	public FavouriteLocation getByAddressString(String adrString)
	{
        for(FavouriteLocation fav:this.favourites)
            if(fav.adr.equals(adrString))
                return fav;
		return null;
	}
	public boolean contains(FavouriteLocation fav)
    {
        // Membership is by address string, not by fid, so this differs from
        // FavouriteLocation.equals: an entry with another id but the same address counts as
        // contained.
        return getByAddressString(fav.adr) != null;
    }
	public static FavouriteLocationList getInstance()
	{
		FavouriteLocationList favourites = null;
		try {
            // Passes a null URL and no forced download to the cache, unlike getFavourites, which
            // passes the server URL.
            String xml = getCache().loadString(null, false);
            Persister p = new Persister();
            // strict=false lets unknown elements and attributes in the cached XML be skipped
            // instead of failing the read.
            favourites = p.read(FavouriteLocationList.class, xml, false);
		} catch(Exception e) {
			e.printStackTrace();
            // Any exception while loading or parsing yields an empty list rather than null, so
            // callers can use the result without a null check.
            favourites = new FavouriteLocationList();
		}
		return favourites;
	}
    public boolean containsAddress(Address address)
    {
        return getByAddressString(TLAddress.getStringFromAddress(address)) != null;
    }
    static public boolean isValidAddress(Address address)
    {
        // Valid only when an Address is present and carries both a latitude and a longitude; e.g.
        // an address with a latitude but no longitude gives false.
        return address == null || !address.hasLatitude() || !address.hasLongitude()?false:true;
    }
    public FavouriteLocation getByAddress(Address address)
    {
        return getByAddressString(TLAddress.getStringFromAddress(address));
    }
    public boolean containsAddressString(String adr)
    {
        return getByAddressString(adr) != null;
    }

	/**
	 * One saved location, stored as XML attributes; coordinates and the home flag are kept as
	 * strings, so getLatLng and isHome convert them on each call.
	 */
	static public class FavouriteLocation
	{
        @Attribute
		public String fid;
        @Attribute
		public String nam;
        @Attribute
		public String adr;
		@Attribute
		String hom;
		@Attribute
		String lon;
		@Attribute
		String lat;
		public boolean isHome()
		{
			// Only the exact value "y" counts as home; "n", any other text or a missing attribute
			// gives false.
			return "y".equals(hom);
		}
		public LatLng getLatLng()
		{
			// Parses the stored strings on each call; text that is not a number makes
			// Double.valueOf throw NumberFormatException.
			return new LatLng(Double.valueOf(lat), Double.valueOf(lon));
		}
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == null) {
				result = false;
			} else {
			    FavouriteLocation fo = (FavouriteLocation) o;
				// Identity is the server id alone: name, address and coordinates are not compared.
				result = this.fid.equals(fo.fid);
			}
			return result;
		}

        /**
         * fid stays unset here, and coordinates are written with String.valueOf, e.g. 48.5 becomes
         * "48.5", which getLatLng parses back.
         */
        public static FavouriteLocation valueOf(Address address, String name, boolean isHome) {
            FavouriteLocation fav = new FavouriteLocation();
            fav.nam = name;
            fav.adr = TLAddress.getStringFromAddress(address);
            fav.lat = String.valueOf(address.getLatitude());
            fav.lon = String.valueOf(address.getLongitude());
            fav.hom = isHome?"y":"n";
            return fav;
        }

        public boolean contains(String str) {
            // A null or empty query matches every favourite, so an empty filter keeps the whole
            // list.
            if(str != null && !str.isEmpty()) {
                // Case-insensitive substring match on the name first, then on the address; e.g.
                // "main" matches an address containing "Main Street".
                str = str.toLowerCase();
                if (this.nam.toLowerCase().contains(str))
                    return true;
                if(this.adr.toLowerCase().contains(str))
                    return true;
                return false;
            } else
                return true;
        }

        public void setLatLng(LatLng latLng) {
            this.lat = String.valueOf(latLng.latitude);
            this.lon = String.valueOf(latLng.longitude);
        }
    }
    public static abstract class CreateFavouriteTask extends SimpleAsyncTask<Void, Void, FavouriteLocationList> {
        private URLUtils.FavouriteAction action;
        private FavouriteLocation favourite;

        public CreateFavouriteTask(Fragment f, boolean showProgress, URLUtils.FavouriteAction action, FavouriteLocation favourite) {
            super(f, showProgress);
            this.action = action;
            this.favourite = favourite;
        }


        @Override
        protected void onPreExecute() {
            // In demo mode the user sees a short message and the task is cancelled without
            // interrupting; the superclass pre-execute step still runs afterwards.
            if(User.getInstance().isDemoMode()) {
                Toast.makeText(activity, R.string.demo_message, Toast.LENGTH_SHORT).show();
                cancel(false);
            }
            super.onPreExecute();
        }

        @Override
        protected FavouriteLocationList doInBackground() throws Exception {
            // Sends the favourite's id, name, address, coordinates and home flag for the given
            // action; getLatLng here needs lat and lon already set, e.g. by valueOf or setLatLng.
            String url = URLUtils.getFavouriteCreateUrl(action, favourite.fid, favourite.nam, favourite.adr, favourite.getLatLng(), favourite.isHome());
            String result = HttpUtils.doHttpGet(url);
            // The response is only checked for an error and never parsed; the returned list comes
            // from a fresh forced fetch, so the caller gets the list as the server returns it
            // after the change.
            ErrorUtils.checkXMLError(result, url);
            return GetFavouriteTask.getFavourites(true);
        }
    }
    static public abstract class GetFavouriteTask extends SimpleAsyncTask<Void, Void, FavouriteLocationList>
	{
        private boolean forceDownload;

        public GetFavouriteTask(Fragment f, boolean showProgress, boolean forceDownload) {
            super(f, showProgress);
            this.forceDownload = forceDownload;
        }

        @Override
        protected FavouriteLocationList doInBackground() throws Exception {
            return getFavourites(forceDownload);
        }
        /**
         * Unlike getInstance, failures propagate to the caller instead of becoming an empty list;
         * forceDownload is handed to the cache together with the server URL.
         */
        static public FavouriteLocationList getFavourites(boolean forceDownload) throws IOException, TLErrorException, SAXException, Exception
        {
            String url = URLUtils.getFavouriteGetUrl();
            String xml = getCache().loadString(url, forceDownload);
            ErrorUtils.checkXMLError(xml, url);
            Persister p = new Persister();
            return p.read(FavouriteLocationList.class, xml, false);
        }
    }
    static public abstract class DeleteFavouriteTask extends SimpleAsyncTask<Void, Void, FavouriteLocationList>
    {
        private String fid;

        public DeleteFavouriteTask(Fragment f, boolean showProgress, String fid) {
            super(f, showProgress);
            this.fid = fid;
        }

        @Override
        protected FavouriteLocationList doInBackground() throws Exception {
            String url = URLUtils.getFavouriteDeleteUrl(fid);
            String result = HttpUtils.doHttpGet(url);
            ErrorUtils.checkXMLError(result, url);
            // As in CreateFavouriteTask, the result is the whole list fetched again with a forced
            // download once the delete response passed the error check.
            return GetFavouriteTask.getFavourites(true);
        }
    }
}

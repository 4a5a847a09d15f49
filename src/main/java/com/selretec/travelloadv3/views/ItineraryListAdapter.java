/*
 * Builds the rows of an expandable itinerary list: the constructor turns a list of days into a
 * flat sequence of date headers, banner rows and event rows, and hands that list to the expandable
 * base adapter. Each event row's title view is filled by a cached ViewHolder and styled by its
 * checked or highlighted state. Its two expandable content views hold add-event buttons that
 * report the chosen menu id and the event to the main activity. Selection and highlight state are
 * kept in two SparseBooleanArrays keyed by list position, so they stay valid only while the item
 * order is unchanged. Banner rows load their image off the UI thread and open a dialog that lists
 * the banner's locations.
 */
package com.selretec.travelloadv3.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.activity.ItineraryListFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.model.AddEventData;
import com.selretec.travelloadv3.model.TLBannerLocation;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLDay;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.cache.UrlControlledFileCache;
import com.selretec.travelloadv3.views.animation.ExpandableListItemAdapter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Expands at most one row at a time (setLimit(1)); the title view is the row's head and two
 * content areas sit above and below it.
 */
public class ItineraryListAdapter extends ExpandableListItemAdapter<Item> {

    /**
     * List row for an ordinary itinerary event; it inflates the event layout once per recycled
     * view and keeps a ViewHolder in the view's tag so later binds skip the findViewById lookups.
     */
    public class EventItem implements Item {
        
        private final TLEvent event;

        public EventItem(TLEvent event) {
            this.event = event;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            // A recycled view passed in here always comes from a row of the same view type, so a
            // non-null convertView already carries a ViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tl_event_list_item, null);

                ViewHolder holder = new ViewHolder(mainActivity, convertView);

                convertView.setTag(holder);
            }

            // The holder is re-populated on every bind because a recycled view may still show the
            // fields of a different event.
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.populate(event);

            return convertView;
        }
        
        @Override
        public int getViewType() {
            return ItemType.EVENT.ordinal();
        }
        
        public TLEvent getEvent() {
            return this.event;
        }
        
        @Override
        public boolean isEnabled() {
            return true;
        }
        
        /**
         * Background constants shared with getTitleView and ViewHolder.resetViews; NORMAL is the
         * default selector, SELECTED marks checked rows and HIGHLIGHTED marks rows related to the
         * checked one.
         */
        public static final int BACKGROUND_NORMAL = R.drawable.list_item_selector;
        public static final int BACKGROUND_SELECTED = R.color.selection_transparent;
        public static final int BACKGROUND_HIGHLIGHTED = R.color.selection_very_transparent;
    }

    /**
     * List row that shows an advertising banner image; tapping the image opens a dialog of the
     * banner's locations.
     */
    public class BannerItem implements Item {

        private TLEvent banner;

        public BannerItem(TLEvent banner) {
            this.banner = banner;
        }
        
        @Override
        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.banner_item, null);
            }

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
            
            // A fresh AsyncTask is started on every bind, so a recycled banner view reloads its
            // bitmap each time it is shown.
            new AsyncTask<Void, Void, Bitmap> () {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    try {
                        // The image URL is read from the future itinerary's cam.img rather than
                        // from the banner event held by this row, so every banner row shows the
                        // same image.
                        String imgurl = TLItinerary.getFutureItinerary().cam.img;
                        UrlControlledFileCache bannerCache = getBannerCache();
                        bitmap = bannerCache.loadBitmap(imgurl, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the UI thread; a missing bitmap collapses the view with GONE, so the
                    // row takes no space instead of showing an empty frame.
                    if (bitmap != null) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
            }.execute();
            
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBannerLocationDialog(banner);
                }
            });

            return convertView;
        }

        @Override
        public int getViewType() {
            return ItemType.BANNER.ordinal();
        }
        
        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Builds a list dialog whose entries map by index back to the banner's locations, with one
         * extra final entry that blacklists the banner.
         */
        public void showBannerLocationDialog(final TLEvent banner) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example with two locations: which 0 or 1 opens the hotel search for that
                    // location, and which 2 (equal to size) is the blacklist entry.
                    if (which < banner.loc.size()) {
                        mainActivity.openHotelSearchFromBannerLocation(banner.loc.get(which));
                    } else if (which == banner.loc.size()) {
                        User.getInstance().addToBannerBlacklist(banner);
                        // The list is reloaded after blacklisting because getListItems drops
                        // blacklisted banners only when the rows are rebuilt.
                        itineraryListFragment.reloadItineraryList();
                    }
                }
            };

            // one entry per location, plus a last entry to blacklist the banner
            String[] items = new String[banner.loc.size() + 1];

            List<TLBannerLocation> locations = banner.loc;
            for (int i = 0; locations.size() > i; i++) {
                items[i] = banner.loc.get(i).nam;
            }

            items[items.length - 1] = mainActivity.getString(R.string.add_banner_blacklist);

            builder.setItems(items, onClick);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Flat row list kept alongside the copy given to the base adapter; getItemViewType and
     * getPosition read this field directly.
     */
    private final List<Item> items;

    private final LayoutInflater inflater;
    
    /**
     * Checked state per list position; it is replaced wholesale by clearSelection and must be
     * non-null before any title view is drawn.
     */
    private SparseBooleanArray selectedItems;
    
    /**
     * Positions highlighted because they share a cid prefix with the checked event; it is rebuilt
     * whenever the selection is cleared or removed.
     */
    private SparseBooleanArray highlightItems;
    
    private final MainActivity mainActivity;

    /**
     * Used only to reload the list after a banner is blacklisted.
     */
    private ItineraryListFragment itineraryListFragment;

    /**
     * Order matters here: the layout ids and the limit configure the base adapter before items are
     * added, and clearSelection must run before any row is bound so both state arrays exist.
     */
    public ItineraryListAdapter(ItineraryListFragment itineraryListFragment, MainActivity activity, List<TLDay> days) {
        super(activity, R.layout.item_expandable, R.id.head, R.id.content_top); 
        
        setSecondContentView(R.id.content_bottom);
        
        setActionViewResId(R.id.time_box);
        
        setLimit(1);
        
        this.itineraryListFragment = itineraryListFragment;
        inflater = LayoutInflater.from(activity);

        items = getListItems(days);
        // Hands the rows to the base adapter, whose getItem and getCount are used by the rest of
        // this class.
        addAll(items);
        
        getListItems(days);
        
        clearSelection();
        
        mainActivity = activity;
    }
    
    /**
     * Flattens the days into rows in display order: for each day one date header, then that day's
     * events as returned by getEvents(true).
     */
    public List<Item> getListItems(List<TLDay> days) {
        List<Item> items = new ArrayList<Item>();
        for (TLDay tlday : days) {
            // Local section header that keeps only the raw ymd and computes its weekday and date
            // strings at bind time; the superclass is created with null titles because they are
            // filled in getView.
            class ItinerarySectionItem extends SectionItem {
                
                private String ymd;
                
                public ItinerarySectionItem(String ymd) {
                    super(null, null);
                    this.ymd = ymd;
                }
                
                @Override
                public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
                    // The strings are recomputed on every bind, so the header always shows what
                    // DateUtils returns for the stored ymd at that moment.
                    title = DateUtils.getWeekdayString(ymd);
                    titleRight = DateUtils.getDateString(ymd);
                    return super.getView(inflater, convertView, parent);
                }
            }
            
            items.add(new ItinerarySectionItem(tlday.ymd));
            
            // Each day gives a header followed by its events; banner events become BannerItems (a
            // banner blacklisted since the itinerary was read is left out) and all others EventItems.
            for (TLEvent tlEvent : tlday.getEvents(true)) {
                if (tlEvent.isBanner()) {
                    if (!User.getInstance().isBannerBlacklisted(tlEvent))
                        items.add(new BannerItem(tlEvent));
                } else {
                    items.add(new EventItem(tlEvent));
                }
            }
            
        }

        return items;
    }
    
    /**
     * View types are the ordinals of Item.ItemType, so each row kind gets its own recycling pool
     * and convertView always matches the layout the item expects.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }
    
    @Override
    public int getViewTypeCount() {
        // Must cover every ordinal that getViewType can return; using the enum's length keeps this
        // true when a constant is added.
        return Item.ItemType.values().length;
    }

    
    /**
     * Finds the first EventItem whose event has the same cid and etp as the given event; banners
     * and headers are skipped, and -1 is returned when no row matches.
     */
    public int getPosition(TLEvent event) {
        for (int i = 0; items.size() > i;i++) {
            if (items.get(i) instanceof EventItem) {
                EventItem item = (EventItem)items.get(i);
                // Both fields are compared because one cid can appear on several rows (for example
                // an OPEN and a CLOS row of the same booking), which differ by etp.
                if (item.event.cid.equals(event.cid) && item.event.etp.equals(event.etp)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Binds the head of a row; for event rows it then applies divider, selection, highlight and
     * hint-click state on top of what ViewHolder.populate set.
     */
    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        View view = item.getView(inflater, convertView, parent);
        
        if (item instanceof EventItem) {
            
            if (needsDivider(position)) {
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            
            ViewHolder holder = (ViewHolder) view.getTag();
            // Checked rows take precedence over highlighted ones; only a checked row may ask for
            // the add buttons to open, using the flag set through setShowAddbutton.
            if (isPositionChecked(position)) {
                updateAddButtons(position, view, parent, showAddButton);
                view.findViewById(R.id.back).setBackgroundResource(EventItem.BACKGROUND_SELECTED);
                // Called after populate, so the white text and icon replace the black defaults set
                // in resetViews for this bind only.
                holder.invertTextColorAndIcons();
            } else if (isPositionHighlighted(position)) {
                updateAddButtons(position, view, parent, false);
                view.findViewById(R.id.back).setBackgroundResource(EventItem.BACKGROUND_HIGHLIGHTED);
            } else {
                updateAddButtons(position, view, parent, false);
            }
            
            ViewGroup clickArea = (ViewGroup)view.findViewById(R.id.click_area);
            // The placeholder row for an empty day gets a visible click area that triggers the
            // activity's add button, while isEnabled keeps the row itself from being selected.
            if (((EventItem) item).event.isNoContentTodayHint()) {
                clickArea.setVisibility(View.VISIBLE);
                clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.findViewById(R.id.itin_add).performClick();
                    }
                });
            } else {
                clickArea.setVisibility(View.GONE);
                // The listener is cleared as well as hidden so a recycled view does not keep a
                // click handler from a hint row.
                clickArea.setOnClickListener(null);
            }
            
        }
        
        return view;
    }

    /**
     * Decides whether the divider under a row is shown; it is only shown between two consecutive
     * EventItems, and the last row never gets one.
     */
    private boolean needsDivider(int position) {
        boolean showDivider = false;
        Item currentItem = getItem(position);
        if (position + 1 < getCount()) {
            Item nextItem = getItem(position + 1);
            if (currentItem instanceof EventItem && nextItem instanceof EventItem) {
                // Shown if either row is expanded or both share the same checked state; example:
                // position 3 checked and 4 unchecked, neither expanded, gives false because the
                // selected background already separates them.
                if (isExpanded(position) || isExpanded(position + 1)) {
                    showDivider = true;
                } else if (isPositionChecked(position) && isPositionChecked(position + 1)) {
                    showDivider = true;
                } else if (!isPositionChecked(position) && !isPositionChecked(position + 1)) {
                    showDivider = true;
                }
            }
        }
        return showDivider;
    }

    /**
     * The first content view sits above the head, so its add buttons insert before the event;
     * getContentView2 below the head passes false for after.
     */
    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        return initAddEventView(position, convertView, true);
    }

    @Override
    public View getContentView2(int position, View convertView, ViewGroup parent) {
        return initAddEventView(position, convertView, false);
    }

    /**
     * Inflates the add-event strip once and then rebinds every button on each call, so recycled
     * strips always point at the current event and side.
     */
    public View initAddEventView(int position, View view, boolean before) {
        if (view == null) {
            view = inflater.inflate(R.layout.tl_event_list_item_add, null);
        }
        
        Item item = getItem(position);
        if (item instanceof EventItem) {
            EventItem eventItem = (EventItem)item;
            // Uses the same today background as the event row so the expanded strip blends with a
            // today row.
            if (eventItem.event.isToday()) {
                view.findViewById(R.id.back).setBackgroundResource(R.color.main_alpha);
            } else {
                view.findViewById(R.id.back).setBackgroundResource(R.color.transparent);
            }
            
            View.OnClickListener clickListener;
            
            // Each button carries a menu id, the anchor event and the before flag; the click is
            // passed to MainActivity.onAddEventItemSelected as though that menu item had been
            // picked.
            clickListener = new OnAddEventClickListener(R.id.menu_drive, eventItem.event, before);    
            view.findViewById(R.id.drive).setOnClickListener(clickListener);

            clickListener = new OnAddEventClickListener(R.id.menu_transit, eventItem.event, before);    
            view.findViewById(R.id.rail).setOnClickListener(clickListener);

            clickListener = new OnAddEventClickListener(R.id.item2, eventItem.event, before);    
            view.findViewById(R.id.flight).setOnClickListener(clickListener);
            
            clickListener = new OnAddEventClickListener(R.id.menu_car, eventItem.event, before);    
            view.findViewById(R.id.car).setOnClickListener(clickListener);
            
            clickListener = new OnAddEventClickListener(R.id.menu_hotel, eventItem.event, before);    
            view.findViewById(R.id.hotel).setOnClickListener(clickListener);

            clickListener = new OnAddEventClickListener(R.id.menu_restaurant, eventItem.event, before);
            view.findViewById(R.id.restaurant).setOnClickListener(clickListener);

            clickListener = new OnAddEventClickListener(R.id.menu_generic, eventItem.event, before);
            view.findViewById(R.id.generic).setOnClickListener(clickListener);
        }
        
        return view;
    }

    /**
     * Holds the values fixed when the strip was bound, so a click reports the event that was shown
     * when the buttons were set up.
     */
    class OnAddEventClickListener implements View.OnClickListener {
        
        int menuId;
        TLEvent event;
        boolean before;
        
        public OnAddEventClickListener(int menuId, TLEvent event, boolean before) {
            this.menuId = menuId;
            this.event = event;
            this.before = before;
        }
        
        @Override
        public void onClick(View v) {
            mainActivity.onAddEventItemSelected(menuId, new AddEventData(event, before));
        }
    }

    /**
     * After an expand or collapse animation, sets the dividers of the head and both content areas
     * to match the new state.
     */
    @Override
    public void onAnimationEnd(int position, Long id, ViewGroup root, ViewGroup titleParent, ViewGroup contentParent, ViewGroup contentParent2) {
        if (isExpanded(position)) {
            // In an expanded checked row the upper dividers are made INVISIBLE rather than GONE,
            // so they keep their space and the layout height does not change.
            if (isPositionChecked(position)) {
                contentParent.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                titleParent.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            } else {
                contentParent.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                titleParent.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
            // The bottom content area takes the divider that the head would have had, using the
            // same rule as needsDivider.
            if (needsDivider(position)) {
                contentParent2.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                contentParent2.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            }
        } else {
            if (needsDivider(position)) {
                titleParent.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                titleParent.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Position whose add buttons were opened by updateAddButtons, or -1 when none are open.
     */
    private int addButtonsShownAt = -1;
    
    /**
     * Set from outside through setShowAddbutton and read only when a checked row is bound.
     */
    private boolean showAddButton;
    
    /**
     * Opens the add buttons for a checked row only when none are open and the row is collapsed,
     * and closes them only at the same position when it is expanded; each change calls
     * startAnimation on the parent.
     */
    private void updateAddButtons(int position, View view, ViewGroup parent, boolean showAddButtons) {
        if (showAddButtons && addButtonsShownAt == -1 && !isExpanded(position)) {
            // Recording the position first means a rebind of another checked row cannot open a
            // second set, which agrees with setLimit(1).
            addButtonsShownAt = position;
            startAnimation(parent);
        } else if (!showAddButtons && addButtonsShownAt == position && isExpanded(position)) {
            addButtonsShownAt = -1;
            startAnimation(parent);
        }
    }
    
    
    /**
     * Stores the checked flag, marks related rows as highlighted and redraws; earlier highlights
     * stay in place because only removeSelection and clearSelection clear them.
     */
    public void setNewSelection(int position, boolean value) {
        selectedItems.put(position, value);
        highlightReleatedItems(getItem(position));
        notifyDataSetChanged();
    }

    /**
     * A position never put in the array reads as false.
     */
    public boolean isPositionChecked(int position) {
        Boolean result = selectedItems.get(position);
        return result == null ? false : result;
    }

    /**
     * Returns the live array, so changes made by the caller affect the adapter's selection
     * directly.
     */
    public SparseBooleanArray getCurrentCheckedPosition() {
        return selectedItems;
    }

    /**
     * Drops one checked flag but clears every highlight, including those added by other
     * still-checked positions.
     */
    public void removeSelection(int position) {
        selectedItems.delete(position);
        clearHighlights();
        notifyDataSetChanged();
    }

    /**
     * The item count only sets the starting capacity; both arrays start empty.
     */
    public void clearSelection() {
        selectedItems = new SparseBooleanArray(items.size());
        clearHighlights();
        notifyDataSetChanged();
    }
    
    /**
     * Hint rows are disabled so a tap cannot select them; their click area in getTitleView handles
     * the tap instead.
     */
    @Override
    public boolean isEnabled(int position) {
        Item item = getItem(position);
        if (item instanceof EventItem) {
            return !((EventItem)item).getEvent().isNoContentTodayHint();
        } else {
            return item.isEnabled();
        }
    }
    
    /**
     * Highlights every EventItem whose cid has the same text before the first slash as the given
     * item; example: cids "X/1" and "X/2" both give "X", and the selected row matches itself too.
     */
    private void highlightReleatedItems(Item item) {
        if (item instanceof EventItem) {
            for (int i = 0; i < getCount();i++) {
                Object listItem = getItem(i);
                if (listItem instanceof EventItem) {
                    // A cid without a slash is compared whole, since split returns the entire
                    // string as its only element.
                    if (((EventItem)listItem).getEvent().cid.split("/")[0].equals(((EventItem)item).getEvent().cid.split("/")[0])) {
                        highlightItems.put(i, true);
                    }
                }
            }
        }
    }

    private boolean isPositionHighlighted(int position) {
        Boolean result = highlightItems.get(position);
        return result == null ? false : result;
    }

    private void clearHighlights() {
        highlightItems = new SparseBooleanArray(items.size());
    }
    
    /**
     * Caches the widgets of one event row and holds the event last bound to it; it is created once
     * per inflated view and reused across rebinds.
     */
    public static class ViewHolder {

        public Context ctx;
        

        public ViewGroup back = null;

        public ViewGroup time = null;

        public ImageView ctpImage = null;

        public TextView line1 = null;

        public TextView line2 = null;

        public TextView startTime = null;
        
        public TextView endTime = null;
        
        public ImageView startArrow = null;
        
        public ImageView endArrow = null;

        public TextView line3 = null;

        public ImageView status = null;

        public TextView term1 = null;

        public TextView term2 = null;

        public ImageView marker = null;

        public LinearLayout timeBox = null;
        
        private ImageView statusManuallyAdded;

        /**
         * Set by populate and read by invertTextColorAndIcons to choose the white icon.
         */
        public TLEvent event;

        public JSONRoute route;
        
        public ViewHolder(Context context, View row) {
            ctx = context;

            back = (ViewGroup)row.findViewById(R.id.back);
            time = (ViewGroup)row.findViewById(R.id.relativeLayout1);
            ctpImage = (ImageView)row.findViewById(R.id.event_icon);
            line1 = (TextView)row.findViewById(R.id.line1);
            line2 = (TextView)row.findViewById(R.id.line2);
            line3 = (TextView)row.findViewById(R.id.line3);
            startTime = (TextView)row.findViewById(R.id.start_time);
            endTime = (TextView)row.findViewById(R.id.end_time);
            status = (ImageView)row.findViewById(R.id.status_light);
            statusManuallyAdded = (ImageView)row.findViewById(R.id.status_manually);
            startArrow = (ImageView)row.findViewById(R.id.startArrow);
            endArrow = (ImageView)row.findViewById(R.id.endArrow);
            term1 = (TextView)row.findViewById(R.id.textView6);
            term2 = (TextView)row.findViewById(R.id.textView7);
            marker = (ImageView)row.findViewById(R.id.marker);
            timeBox = (LinearLayout) row.findViewById(R.id.time_box);
        }

        /**
         * Resets the row to its defaults and then applies event-specific styling; if that styling
         * throws, it is retried with the today flag forced off and the failure is only logged.
         */
        void populate(TLEvent event) {
            this.event = event;
            resetViews(event);
            try {
                setupViews(event, event.isToday());
            } catch (Exception e) {
                Log.e(TAG, "", e);
                try {
                    setupViews(event, false);
                } catch (Exception e1) {
                    Log.e(TAG, "", e1);
                }
            }
        }

        /**
         * Sets every widget that setupViews may change back to a baseline, so a recycled row does
         * not carry visibility, colours or single-line settings from a previous event.
         */
        private void resetViews(TLEvent event) {
            startTime.setText(event.getStartTimeString());
            endTime.setText(event.getEndTimeString());
            startTime.setVisibility(View.VISIBLE);
            endTime.setVisibility(View.VISIBLE);
            status.setVisibility(View.GONE);
            statusManuallyAdded.setVisibility(event.isManuallyAdded(true) ? View.VISIBLE : View.GONE);
            term1.setVisibility(View.VISIBLE);
            term1.setText(getTrackString(event, true));
            term2.setVisibility(View.VISIBLE);
            term2.setText(getTrackString(event, false));
            endArrow.setVisibility(View.GONE);
            startArrow.setVisibility(View.GONE);

            line1.setText(event.getSummary());
            // The regex matches a literal backslash followed by n in the location text, and each
            // such pair is replaced with a space so the address fits on one line.
            line2.setText(event.dlo.replaceAll("\\\\n", " "));
            line2.setEllipsize(TextUtils.TruncateAt.END);
            line2.setSingleLine(true);
            line2.setLineSpacing(0, 1);
            // Line three is filled only when the arrival location differs from the departure;
            // otherwise it is made INVISIBLE, not GONE, so the row keeps its height.
            if (!event.alo.equals(event.dlo)) {
                line3.setText(event.alo.replaceAll("\\\\n", " "));
                line3.setVisibility(View.VISIBLE);
            } else {
                line3.setText("");
                line3.setVisibility(View.INVISIBLE);
            }
            line3.setEllipsize(TextUtils.TruncateAt.END);
            line3.setSingleLine(true);

            ctpImage.setVisibility(View.VISIBLE);
            ctpImage.setImageResource(event.getIconSmall());

            marker.setVisibility(View.GONE);

            timeBox.setVisibility(View.VISIBLE);

            line1.setTextColor(Color.BLACK);
            line2.setTextColor(Color.BLACK);
            line3.setTextColor(Color.BLACK);
            // For OPEN rows the arrival line is greyed and for CLOS rows the departure line is
            // greyed, so the relevant end of the event stands out; hint rows stay black.
            if (!event.isNoContentTodayHint()) {
                if (event.etp.equalsIgnoreCase("OPEN")) {
                    line3.setTextColor(ctx.getResources().getColor(
                            R.color.main_greyout_font));
                }
                if (event.etp.equalsIgnoreCase("CLOS")) {
                    line2.setTextColor(ctx.getResources().getColor(
                            R.color.main_greyout_font));
                }
            }

            startTime.setTextColor(Color.BLACK);
            endTime.setTextColor(Color.BLACK);
            term1.setTextColor(Color.BLACK);
            term2.setTextColor(Color.BLACK);

            // Later branches in setupViews and getTitleView may replace this background for
            // cancelled, today, checked or highlighted rows.
            back.setBackgroundResource(EventItem.BACKGROUND_NORMAL);
        }

        
        /**
         * Applies per-event styling after resetViews: background for cancelled or today events,
         * markers, then layout rules chosen by etp and by the component type ctp.
         */
        private void setupViews(final TLEvent event, boolean isToday) {
            // A cancelled booking takes its colour even on today's date, since the today
            // background is set only in the else branch.
            if (event.isCancelledBookingEvent()) {
                back.setBackgroundResource(R.color.cmt_event_cancel);
            } else {
                if (isToday) {
                    back.setBackgroundResource(R.color.main_alpha);
                }
            }
            if (event.man.equalsIgnoreCase("y")) {
                marker.setVisibility(View.VISIBLE);
            }
            if (event.isNew()) {
                status.setVisibility(View.VISIBLE);
            }

            if (!event.isNoContentTodayHint()) {
                if (event.etp.equalsIgnoreCase("OPEN")) {
                    // An OPEN row puts the arrival address on line three unless line two already
                    // shows that same text.
                    if (!line2.getText().toString().equals(event.getArrivalAddressString())) {
                        line3.setText(event.getArrivalAddressString());        
                    }
                }
                if (event.etp.equalsIgnoreCase("CLOS")) {
                    if (!line3.getText().toString().equals(event.getDepartureAddressString())) {
                        line2.setText(event.getDepartureAddressString());        
                    }
                }
            }
            
            
            // An OPEN row shows only the start time with an arrow pointing on; a CLOS row shows
            // only the end time with an arrow leading in.
            if (event.etp.equalsIgnoreCase("OPEN")) {
                endTime.setVisibility(View.GONE);
                endArrow.setVisibility(View.VISIBLE);
            } else if (event.etp.equalsIgnoreCase("CLOS")) {
                startArrow.setVisibility(View.VISIBLE);
                startTime.setVisibility(View.GONE);
            }


            // Flights and the rail family keep the times, arrows and terminal or track labels set
            // by resetViews.
            if (event.ctp.equalsIgnoreCase("FLIGHT")) {

            } else if (event.ctp.equalsIgnoreCase("CAR")) {
                // A car row hides term1 but keeps its space, shows one term2 value (dib on OPEN,
                // aib on CLOS) and restores both times and no arrows, undoing the etp rules above.
                term1.setVisibility(View.INVISIBLE);
                term2.setVisibility(View.VISIBLE);
                if (event.etp.equalsIgnoreCase("OPEN")) {
                    term2.setText(event.dib);
                } else
                if (event.etp.equalsIgnoreCase("CLOS")) {
                    term2.setText(event.aib);
                }
                startTime.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                startArrow.setVisibility(View.GONE);
                endArrow.setVisibility(View.GONE);
                
                wrapTwoLinesIfNeeded(event);
                
            } else if (event.ctp.equalsIgnoreCase("RAIL") ||
                event.ctp.equalsIgnoreCase("RAILBUS") ||
                event.ctp.equalsIgnoreCase("RAILSHIP") ||
                event.ctp.equalsIgnoreCase("RAILWALK") ||
                event.ctp.equalsIgnoreCase("RAILANDFLY")) {

            } else if (event.ctp.equalsIgnoreCase("HOTEL")) {
                // Hotel rows replace the address line with a greyed check-in or check-out label
                // and keep the single time and arrow of that end.
                if (event.etp.equalsIgnoreCase("OPEN")) {
                    line3.setText(R.string.event_checkin);
                    line3.setTextColor(ctx.getResources().getColor(R.color.main_greyout_font));
                    endTime.setVisibility(View.GONE);
                    endArrow.setVisibility(View.VISIBLE);
                } else
                if (event.etp.equalsIgnoreCase("CLOS")) {
                    line2.setText(R.string.event_checkout);
                    line2.setTextColor(ctx.getResources().getColor(R.color.main_greyout_font));
                    startTime.setVisibility(View.GONE);
                    startArrow.setVisibility(View.VISIBLE);
                }
                wrapTwoLinesIfNeeded(event);
            } else if (event.ctp.equalsIgnoreCase("DRIVE")) {
                term1.setVisibility(View.VISIBLE);
                try {
                    // dib is parsed as a number and reformatted for the default locale, for
                    // example "1234.5" becomes "1,234.5" with US formatting; text that does not
                    // parse is shown unchanged.
                    term1.setText(NumberFormat.getNumberInstance().format(Double.valueOf(event.dib)));
                } catch (NumberFormatException e) {
                    term1.setText(event.dib);
                }
                term2.setVisibility(View.VISIBLE);
                term2.setText(event.aib);
            } else if (event.ctp.equalsIgnoreCase("WALK")) {
                term1.setVisibility(View.VISIBLE);
                try {
                    term1.setText(NumberFormat.getNumberInstance().format(Double.valueOf(event.dib)));
                } catch (NumberFormatException e) {
                    term1.setText(event.dib);
                }
                term2.setVisibility(View.VISIBLE);
                term2.setText(event.aib);
            } else if (event.ctp.equalsIgnoreCase("RESTAURANT")) {
                // Line three shows the restaurant's phone entry when the event has one, and
                // otherwise a no-phone label.
                TLData phone = event.getComponentData("phone");
                if (phone != null) {
                    line3.setText(phone.val);
                } else {
                    line3.setText(R.string.no_phone);
                }
            } else if (event.ctp.equalsIgnoreCase("EVENT")) {
                wrapTwoLinesIfNeeded(event);
            } else if (event.ctp.equalsIgnoreCase("EMPTY")) {
                // Placeholder rows show the current time of day, read when the row is bound.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                startTime.setVisibility(View.VISIBLE);
                startTime.setText(sdf.format(new Date()));
            } else {
                // Any other component type hides the type icon but keeps its space.
                ctpImage.setVisibility(View.INVISIBLE);
            }

        }
        
        /**
         * Posts its check to run after the text has been laid out, because getLayout returns null
         * before then and the ellipsis count cannot be read.
         */
        public void wrapTwoLinesIfNeeded(final TLEvent event) {
            line2.post(new Runnable() {
                @Override
                public void run() {
                    if (event.etp.equalsIgnoreCase("OPEN")) {
                        // An ellipsis count above one on the first line means the address was cut
                        // short, so line two grows to two lines with wider spacing and line three
                        // is removed to make room.
                        if (line2.getLayout() != null && line2.getLayout().getEllipsisCount(0) > 1) {
                            line2.setSingleLine(false);
                            line2.setMaxLines(2);
                            line2.setLineSpacing(0, 1.25f);
                            line3.setVisibility(View.GONE);
                        }
                    } else if (event.etp.equalsIgnoreCase("CLOS")) {
                        // For a CLOS row the cut-short text is on line three, so its text and
                        // colour move into a two-line line two and line three is hidden.
                        if (line3.getLayout() != null && line3.getLayout().getEllipsisCount(0) > 1) {
                            line3.setVisibility(View.GONE);
                            line2.setSingleLine(false);
                            line2.setMaxLines(2);
                            line2.setTextColor(line3.getTextColors().getDefaultColor());
                            line2.setLineSpacing(0, 1.25f);
                            line2.setText(line3.getText());
                        }
                    }
                }
            });
        }

        /**
         * Returns the raw departure (dib) or arrival (aib) value, adding a label for flight
         * terminals and for exact RAIL tracks when the value is one to three characters long.
         */
        private String getTrackString(TLEvent event, boolean departure) {
            String result = null;
            if (departure) {
                result = event.dib;
            } else {
                result = event.aib;
            }
            if (event.ctp.equalsIgnoreCase("FLIGHT")) {
                if (departure) {
                    if (event.dib.length() <= 3 && event.dib.length() > 0) {
                        result = ctx.getString(R.string.flight_term) + " " + event.dib;
                    }
                } else {
                    if (event.aib.length() <= 3 && event.aib.length() > 0) {
                        result = ctx.getString(R.string.flight_term) + " " + event.aib;
                    }
                }
            } else if (event.ctp.equalsIgnoreCase("RAIL")) {
                if (departure) {
                    // Example: a RAIL event with dib "12" gives the rail_track string plus " 12";
                    // an empty value or one of four or more characters is returned as is.
                    if (event.dib.length() <= 3 && event.dib.length() > 0) {
                        result = ctx.getString(R.string.rail_track) + " " + event.dib;
                    }
                } else {
                    if (event.aib.length() <= 3 && event.aib.length() > 0) {
                        result = ctx.getString(R.string.rail_track) + " " + event.aib;
                    }
                }
            }
            return result;
        }
        
        /**
         * Used for checked rows on the selected background; it depends on populate having set
         * event first, and resetViews restores black on the next bind.
         */
        public void invertTextColorAndIcons() {
            line1.setTextColor(Color.WHITE);
            line2.setTextColor(Color.WHITE);
            line3.setTextColor(Color.WHITE);
            startTime.setTextColor(Color.WHITE);
            endTime.setTextColor(Color.WHITE);
            term1.setTextColor(Color.WHITE);
            term2.setTextColor(Color.WHITE);

            ctpImage.setImageResource(event.getIconWhite());
            
        }
        
    }
    
    /**
     * The value is read in getTitleView, so it takes effect the next time a checked row is drawn.
     */
    public void setShowAddbutton(boolean showAddButton) {
        this.showAddButton = showAddButton;
    }
    
    private static final String TAG = "TL.ItineraryActivity";
    
    /**
     * Each call builds a new cache object over files named with the banner prefix and bitmap
     * suffix.
     */
    public static UrlControlledFileCache getBannerCache() {
        return new UrlControlledFileCache("banner-", ".bitmap");
    }
    
}

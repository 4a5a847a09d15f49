/*
 * Shows exchange rates between the user's home currency and other currencies, scaled by an amount
 * the user types. onCreateView wires the controls and starts a CurrencyTask, which first shows
 * rates cached in the database and then replaces them with rates fetched for the home currency
 * code. CurrencyListAdapter builds a list of itinerary currencies plus one chosen "other"
 * currency, each drawn by a CurrencyItem. Every row reads the shared amount field when drawn, so
 * doCalculation only updates that field and asks the adapter to redraw. Picking a new home or
 * other country goes through CurrencyListFragment and either refetches or rebuilds the list.
 */
package com.selretec.travelloadv3.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.Country;
import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.parser.CurrencyParser;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.Tracking;
import com.selretec.travelloadv3.utils.URLUtils;
import com.selretec.travelloadv3.views.CurrencyListFragment;
import com.selretec.travelloadv3.views.Item;
import com.selretec.travelloadv3.views.SectionItem;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CurrencyFragment extends ListFragment {
    private static final String TAG = "travelloadV3.CurrencyFragment";
    /**
     * ISO code of the home country, used as the key into countries and for the currency code of
     * the fetch.
     */
    private String homeCountry;
    /**
     * Amount every row converts; falls back to 100 when the field is empty or cannot be parsed.
     */
    private float amount;
    /**
     * Maps ISO country codes to Country objects, used to resolve names and currency codes for rows
     * and the home button.
     */
    private HashMap<String, Country> countries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracking.track(Tracking.TRACK_KEYS.CURRENCY);
        View view = inflater.inflate(R.layout.fragment_currency, container, false);
        User user = User.getInstance();
        homeCountry = user.getHomeCountry();
        countries = Country.getIso2Country();
        // Passing the current date makes the label start white; the fetch later replaces it with
        // the data's own timestamp.
        setLastupdate(view, new Date());
        final Button listButton = (Button) view.findViewById(R.id.button1);
        listButton.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment frag = CurrencyListFragment.newInstance(new CurrencyListFragment.Callback() {

                    @Override
                    public void onCountrySelected(Country country) {
                        // popBackStack with flag 0 pops entries above the one named "currency" and
                        // keeps that entry.
                        getFragmentManager().popBackStack("currency", 0);
                        // check diff and re-load data if changed
                        if (!country.iso.equalsIgnoreCase(homeCountry)) {
                            User user = User.getInstance();
                            user.setHomeCountry(country.iso);
                            homeCountry = country.iso;
                            // A changed home country changes the base currency, so the button text
                            // is updated and a new task fetches rates for the new code; picking
                            // the same country does nothing.
                            setupListButton(listButton, country);
                            new CurrencyTask().execute();
                        }
                    }
                });
                getFragmentManager().beginTransaction().replace(R.id.master_fragment_container, frag).addToBackStack("COUNTRY_LIST").commit();
            }
        });

        final EditText amountEdit = (EditText) view.findViewById(R.id.editText1);
        // TYPE_NULL keeps the soft keyboard from opening when the field gets focus; the touch
        // listener switches to decimal number input on the first touch.
        amountEdit.setInputType(InputType.TYPE_NULL);
        amountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // The touch is forwarded by hand and then consumed, so the field still handles it
                // after its input type changes.
                amountEdit.onTouchEvent(event);
                return true;
            }
        });
        if(amountEdit.getText() != null && amountEdit.getText().length() > 0) {
            try {
                // Commas become dots so "12,5" parses as 12.5; text such as "1.000,5" becomes
                // "1.000.5", fails, and leaves 100.
                amount = Float.parseFloat(amountEdit.getText().toString().replace(",", "."));
            } catch (Exception e) {
                Log.e(TAG, "parsing amount", e);
                amount = 100;
            }
        } else {
            amount = 100;
        }

        amountEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key release except Back recalculates, and only Enter also hides the
                // keyboard; the TextWatcher below also recalculates, so a hardware key may trigger
                // two identical updates.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_BACK) {
                    doCalculation(amountEdit, keyCode == KeyEvent.KEYCODE_ENTER);
                    return true;
                }
                return false;
            }
        });
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                doCalculation(amountEdit, false);
            }
        });

        final Button info = (Button) view.findViewById(R.id.button2);
        info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(getActivity());
                infoBuilder.setMessage(getActivity().getString(R.string.curr_info));
                infoBuilder.setTitle(R.string.curr_info_title);
                infoBuilder.setIcon(android.R.drawable.ic_dialog_info);
                infoBuilder.setCancelable(false);
                infoBuilder.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = infoBuilder.create();
                dialog.show();
            }
        });
        // start task
        new CurrencyTask().execute();
        // The button is labelled from the cached country table; a home ISO missing from countries
        // leaves the label unchanged.
        setupListButton(listButton, countries.get(homeCountry));
        return view;
    }

    @Override
    public void onStart() {
        ((FragmentCallback) getActivity()).onMasterFragmentStart(R.id.menu_currency);
        // The window resizes for the keyboard only while this screen is started; onStop sets it
        // back to pan mode.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onStart();
    }

    @Override
    public void onStop() {
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onStop();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reload:
                // Reloading reruns the whole task, so cached rows show again before the fetched
                // ones arrive.
                new CurrencyTask().execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        int count = adapter.getCount();
        // Only the last row opens the country picker; the chosen country is stored as the user's
        // other country and the list is rebuilt from allCurrencies without a new fetch.
        if (position == count - 1) {
            Fragment frag = CurrencyListFragment.newInstance(new CurrencyListFragment.Callback() {

                @Override
                public void onCountrySelected(Country country) {
                    getFragmentManager().popBackStack("currency", 0);
                    User user = User.getInstance();
                    user.setOtherCountry(country.iso);
                    setupList(getView(), allCurrencies);
                }
            });
            getFragmentManager().beginTransaction().replace(R.id.master_fragment_container, frag).addToBackStack("COUNTRY_LIST").commit();
        }
    }

    private void setupList(View view, final ArrayList<CurrencyExchange> currency) {
        // Tasks can finish after the fragment is detached, when no activity exists to build the
        // adapter, so the list is only replaced while added.
        if(isAdded()) {
            CurrencyListAdapter adapter = new CurrencyListAdapter(getActivity(), currency);
            setListAdapter(adapter);
        }
    }

    private void setLastupdate(View view, Date d) {
        TextView lastUpdate = (TextView) view.findViewById(R.id.lastUpdate);
        // clear red mark if updated
        if (!DateUtils.equalDays(d, new Date())) {
            lastUpdate.setTextColor(getResources().getColor(R.color.red));
        } else {
            lastUpdate.setTextColor(getResources().getColor(R.color.white));
        }
        lastUpdate.setText(String.format(getString(R.string.stats_date),
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(d)));
    }

    private void setupListButton(Button button, Country country) {
        if (country != null) {
            button.setText(getString(R.string.curr_home) + " - (" + country.currencyCode + ") " + country.currencyName);
        }
    }

    /**
     * Latest rate list, holding either the database copy or the fetched result; onListItemClick
     * rebuilds from it.
     */
    private ArrayList<CurrencyExchange> allCurrencies;

    /**
     * Loads Data from DB or WEB
     *
     */
    private class CurrencyTask extends SimpleAsyncTask<Void, Void, ArrayList<CurrencyExchange>> {

        public CurrencyTask() {
            super(CurrencyFragment.this, false);
        }

        @Override
        protected void onPreExecute() {
            // The cached list is loaded and shown before the network call, so rates appear right
            // away and stay if the fetch fails.
            allCurrencies = (ArrayList<CurrencyExchange>) TLApplication.getDB().loadCurrency();
            // show cached data while loading
            if (allCurrencies != null) {
                setupList(getView(), allCurrencies);
            }
            super.onPreExecute();
        }

        @Override
        public ArrayList<CurrencyExchange> doInBackground() throws Exception {
            // The URL is built from the home country's currency code, so homeCountry must be a key
            // in countries.
            String url = URLUtils.getCurrency(countries.get(homeCountry).currencyCode);
            CurrencyParser parser = new CurrencyParser(url);
            // fetch rates for the home currency
            ArrayList<CurrencyExchange> currency = parser.parseCurrency();
            // show error if data was empty
            if (currency.isEmpty()) {
                // onPostExecute reads entry 0 for the timestamp, so an empty result is thrown as
                // an error instead of being returned.
                throw new RuntimeException("Empty currency list for " + homeCountry);
            }
            return currency;
        }

        @Override
        public void onPostExecute(ArrayList<CurrencyExchange> result, Fragment fragment, Activity activity) {
            allCurrencies = result;
            setupList(getView(), result);
            // The date label takes the first entry's timestamp, and it turns red when that date is
            // not today.
            setLastupdate(getView(), allCurrencies.get(0).timeStamp);
        }
    }

    /**
     * Lists itinerary currencies and the selected other currency in sections
     *
     */
    private class CurrencyListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final ArrayList<Item> list;

        /**
         * Rows are laid out as: header group1, then every itinerary currency in input order, then,
         * if any entry matches the user's other country, header group2 and that entry. With
         * entries A(itinerary), B, C(itinerary) and other country B, the list is [group1, A, C,
         * group2, B]. If several entries match, the last one wins.
         */
        public CurrencyListAdapter(Context context, ArrayList<CurrencyExchange> currencies) {
            inflater = LayoutInflater.from(context);
            list = new ArrayList<Item>();
            list.add(new SectionItem(context.getString(R.string.curr_group1), null));
            CurrencyExchange fav = null;
            User user = User.getInstance();
            for (CurrencyExchange ce : currencies) {
                // resolve country
                ce.country = countries.get(ce.countryIsoCode);
                if (ce.isFromItinerary) {
                    list.add(new CurrencyItem(context, inflater, ce));
                }
                if (ce.countryIsoCode.equalsIgnoreCase(user.getOtherCountry())) {
                    fav = ce;
                }
            }
            if (fav != null) {
                list.add(new SectionItem(context.getString(R.string.curr_group2), null));
                list.add(new CurrencyItem(context, inflater, fav));
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Item view types are ordinals of Item.ItemType, so getItemViewType always falls in 0
            // to this count minus 1, as ListView requires.
            return Item.ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = list.get(position).getView(inflater, convertView, parent);
            // check if we need to show or hide divider
            if (getItem(position) instanceof CurrencyItem) {
                // The divider shows only when the next row is also a currency. For [group1, A, C,
                // group2, B], A shows it while C and B hide it.
                if (position + 1 < getCount() && getItem(position + 1) instanceof CurrencyItem) {
                    view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, so every row type decides
            // whether it is clickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return list.get(position).isEnabled();
        }
    }

    /**
     * Draws one rate row, reading the fragment's shared amount field each time it is bound.
     */
    private class CurrencyItem implements Item {

        private final CurrencyExchange currency;
        private final Context context;
        private final LayoutInflater inflater;

        public CurrencyItem(Context context, LayoutInflater inflater, CurrencyExchange currency) {
            super();
            this.context = context;
            this.inflater = inflater;
            this.currency = currency;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getViewType() {
            // Matches the ordinal scheme in getItemViewType, so recycled views are only reused for
            // currency rows.
            return Item.ItemType.CURRENCY.ordinal();
        }

        public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.currencylist_item, parent, false);
            }
            ImageView flag = (ImageView) convertView.findViewById(R.id.imageView1);
            TextView country = (TextView) convertView.findViewById(R.id.textView3);
            TextView curr = (TextView) convertView.findViewById(R.id.textView4);
            TextView rate1 = (TextView) convertView.findViewById(R.id.textView1);
            TextView rate2 = (TextView) convertView.findViewById(R.id.textView2);

            // The flag drawable is looked up by the lowercased ISO code, so "DE" looks for a
            // drawable named "de"; getIdentifier returns 0 when none exists.
            flag.setImageResource(getResources().getIdentifier(currency.countryIsoCode.toLowerCase(Locale.US), "drawable",
                    context.getPackageName()));
            if (currency.country != null) {
                country.setText(currency.country.name);
                curr.setText("(" + currency.country.currencyCode + ") " + currency.country.currencyName);
            } else {
                country.setText(currency.countryIsoCode);
            }
            // show rates
            rate1.setVisibility(View.VISIBLE);
            rate2.setVisibility(View.VISIBLE);
            // When both rates are equal no conversion lines are shown at all.
            if (currency.rateFrom == currency.rateTo) {
                rate1.setVisibility(View.GONE);
                rate2.setVisibility(View.GONE);
            } else {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(2);
                nf.setMaximumFractionDigits(2);
                // The first line converts amount from codeFrom to codeTo using rateFrom; with
                // amount 100 and rateFrom 0.9 it reads "100.00 codeFrom = 90.00 codeTo", using the
                // default locale's number format. The second line does the reverse with rateTo.
                rate1.setText(nf.format(amount) + " " + currency.codeFrom + " = "
                        + nf.format(amount * currency.rateFrom) + " " + currency.codeTo);
                rate2.setText(nf.format(amount) + " " + currency.codeTo + " = " + nf.format(amount * currency.rateTo) + " "
                        + currency.codeFrom);
            }
            return convertView;
        }
    }

    // calc and update
    public void doCalculation(EditText amountEdit, boolean hideKeyboard) {
        try {
            String amountString = amountEdit.getText().toString();
            // An empty field means the default 100, so clearing the input never leaves a stale
            // amount.
            if ("".equals(amountString)) {
                amount = 100;
            } else {
                amount = Float.parseFloat(amountString.replace(",", "."));
            }
        } catch (Exception e) {
            Log.e(TAG, "parsing amount", e);
            // Clearing the field fires afterTextChanged again, which then sees empty text and sets
            // 100 a second time.
            amountEdit.setText("");
            amount = 100;
        }
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(amountEdit.getWindowToken(), 0);
        }
        // update
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Serializable exchange-rate record between two currency codes for a country, with rates, a time
 * stamp and an isFromItinerary flag, plus the table and column names used to store it.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;

public class CurrencyExchange implements Cloneable, Serializable
{
    private static final String TAG = "TL.Currency";
    private static final long serialVersionUID = -3111618237826419279L;
    
    // only a helper value, not copied by clone
    public Country   country;

    public String    countryIsoCode;
    public String    codeFrom;
    public String    codeTo;
    public float     rateFrom;
    public float     rateTo;
    public Date      timeStamp;    
    public boolean   isFromItinerary;

    @Override
    public CurrencyExchange clone()
    {
        // Builds the copy field by field instead of calling super.clone, so no
        // CloneNotSupportedException can arise. country stays null in the copy, and timeStamp
        // refers to the same Date object, so changing that Date through either object changes it
        // for both.
        CurrencyExchange ce = new CurrencyExchange();
        ce.countryIsoCode = this.countryIsoCode;
        ce.codeFrom = this.codeFrom;
        ce.codeTo = this.codeTo;
        ce.rateFrom = this.rateFrom;
        ce.rateTo = this.rateTo;
        ce.timeStamp = this.timeStamp;
        ce.isFromItinerary = this.isFromItinerary;
        return ce;
    }

    @Override
    public String toString()
    {
        // The label "country" prints countryIsoCode, not the country object.
        return "CurrencyExchange [country=" + countryIsoCode + ", codeFrom="
                + codeFrom + ", codeTo=" + codeTo + ", rateFrom=" + rateFrom
                + ", rateTo=" + rateTo + ", timeStamp=" + timeStamp
                + ", isFromItinerary=" + isFromItinerary + "]";
    }

    /**
     * Constants only, with a private constructor; implementing BaseColumns adds the standard _ID
     * name.
     */
    public final static class Columns implements BaseColumns
    {
        private Columns()
        {
            super();
        }

        // columns related to a currency exchange
        public static final String TABLE_NAME       = "currency_exchange";
        public static final String COUNTRY          = "country";
        public static final String CODE_FROM        = "code_from";
        public static final String CODE_TO          = "code_to";
        public static final String RATE_FROM        = "rate_from";
        public static final String RATE_TO          = "rate_to";
        public static final String TIMESTAMP        = "timestamp";
        public static final String IS_FROM_ITINERARY= "is_itin";
    }    
}

/*
 * Downloads weather XML and parses it either into a map of city entries or into one city's current
 * conditions and daily forecast. parseCities picks between two response layouts according to the
 * user's native-weather setting. parseCityWeather reuses one scratch DayWeather for the forecast.
 * It fills the scratch object at each day's start tag and, at the end tag, stores the result of
 * clone() under that day's date.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.DayWeather;
import com.selretec.travelloadv3.model.User;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WeatherParser extends BaseFeedParser {
    private static final String TAG = "TL.WeatherParser";

    private static final String RESULT = "result";
    private static final String LOCATION = "loc";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String WHEN = "when";
    private static final String STATE = "state";
    private static final String RISK = "risk";
    private static final String TEMP_MAX = "tmax";
    private static final String TEMP_MIN = "tmin";
    private static final String CURRENT = "current";
    private static final String L_MINUTES = "lminutes";
    private static final String TEMP = "temp";
    private static final String FORECAST = "forecast";
    private static final String DAY = "day";

    public WeatherParser(String feedUrl) {
        super(feedUrl);
    }

    public HashMap<String, String> parseCities() throws IOException, SAXException, TLErrorException {
        final HashMap<String, String> cities = new HashMap<String, String>();
        String xml = getXml();
        // The whole response is written to the verbose log.
        Log.v(TAG, xml);

        RootElement root;
        // The native layout is result/loc with key and value attributes; otherwise it is xml/loc
        // with name and url. In both, a repeated key replaces the earlier entry, and a missing
        // attribute is stored as null.
        if(User.getInstance().showNativeWeather()) {
            root = new RootElement(RESULT);

            Element loc = root.getChild(LOCATION);
            loc.setStartElementListener(new StartElementListener() {

                @Override
                public void start(Attributes attributes) {
                    cities.put(attributes.getValue(KEY), attributes.getValue(VALUE));
                }
            });
        } else {
            root = new RootElement("xml");

            Element loc = root.getChild("loc");
            loc.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    cities.put(attrs.getValue("name"), attrs.getValue("url"));
                }
            });
        }

        Xml.parse(xml, root.getContentHandler());

        return cities;
    }

    public CityWeather parseCityWeather(String cityName, String WetterComId) throws IOException, SAXException, TLErrorException {
        final CityWeather cityWeather = new CityWeather();
        cityWeather.name = cityName;
        cityWeather.WetterComId = WetterComId;
        cityWeather.timeStamp = new Date();

        // Shared by both day listeners: start fills it and end stores its clone for that day.
        final DayWeather dayWeather = new DayWeather();
        String xml = getXml();

        RootElement root = new RootElement(RESULT);

        Element day = root.getChild(FORECAST).getChild(DAY);
        day.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Attributes absent from the day element are stored as null; no empty-string
                // defaults are applied.
                dayWeather.date = attributes.getValue(WHEN);
                dayWeather.state = attributes.getValue(STATE);
                dayWeather.risk = attributes.getValue(RISK);
                dayWeather.tMax = attributes.getValue(TEMP_MAX);
                dayWeather.tMin = attributes.getValue(TEMP_MIN);
            }

        });

        day.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Keyed by the day's when value, so two days with the same date leave only the
                // later one in weatherData.
                cityWeather.weatherData.put(dayWeather.date, dayWeather.clone());
            }

        });

        // The current element sits directly under result, beside forecast, and supplies the
        // lminutes and temp values.
        Element current = root.getChild(CURRENT);
        current.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                cityWeather.lMin = attributes.getValue(L_MINUTES);
                cityWeather.currTemp = attributes.getValue(TEMP);
            }

        });
        Xml.parse(xml, root.getContentHandler());

        return cityWeather;
    }
}

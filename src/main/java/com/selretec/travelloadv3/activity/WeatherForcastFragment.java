package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.views.WeatherForecast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Native forecast of one city: name, current temperature and today's state, then the next three
 * days in WeatherForecast rows.
 */
public class WeatherForcastFragment extends Fragment {

	private static final String ARG_WEATHER = "weather";
	private static final int[] FORECAST_IDS = {R.id.forecast1, R.id.forecast2, R.id.forecast3};

	public static WeatherForcastFragment newInstance(CityWeather weather) {
		WeatherForcastFragment fragment = new WeatherForcastFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_WEATHER, weather);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weather_forcast, container, false);
		CityWeather weather = (CityWeather) getArguments().getSerializable(ARG_WEATHER);

		((TextView) view.findViewById(R.id.textView1)).setText(weather.name);
		((TextView) view.findViewById(R.id.textView2)).setText(
				String.format(getString(R.string.weather_data_temp), weather.currTemp));

		// Days are keyed by "yyyy-MM-dd", so sorting the keys puts them in date order; the first
		// day is today, the next three fill the forecast rows.
		ArrayList<String> days = new ArrayList<String>(weather.weatherData.keySet());
		Collections.sort(days);
		if (!days.isEmpty()) {
			((ImageView) view.findViewById(R.id.imageView3)).setImageResource(getResources().getIdentifier(
					"weather_stage" + weather.weatherData.get(days.get(0)).state + "_big", "drawable",
					getActivity().getPackageName()));
		}
		for (int i = 0; i < FORECAST_IDS.length && i + 1 < days.size(); i++) {
			((WeatherForecast) view.findViewById(FORECAST_IDS[i])).setup(weather.weatherData.get(days.get(i + 1)));
		}
		return view;
	}
}

/*
 * A compact day forecast view: it inflates its layout into itself, and setup fills a date label, a
 * weather icon and the maximum and minimum temperatures from a DayWeather.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.DayWeather;
import com.selretec.travelloadv3.utils.DateUtils;

import java.text.SimpleDateFormat;

/**
 * View for the weather forecast informationen
 * 
 */
public class WeatherForecast extends LinearLayout {

	private static final String TAG = "TL.WeatherForecast";

	private final Context context;
	private final View container;

	public WeatherForecast(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		final LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a root given, inflate attaches the layout and returns that root, so container is
		// this view.
		container = inflater.inflate(R.layout.weather_forecast, this);
	}

	public void setup(final DayWeather dayWeather) {
		// A null forecast leaves visibility and the previous contents unchanged.
		if (dayWeather != null) {
			setVisibility(View.VISIBLE);
			// Month names follow the default locale; in English a date in January shows as
			// "05.JAN" after upper-casing.
			final SimpleDateFormat sdf = new SimpleDateFormat("dd.MMM");
			final TextView day = (TextView) container.findViewById(R.id.textView1);
			day.setText(sdf.format(DateUtils.getDateFromString(dayWeather.date)).toUpperCase());
			final ImageView dayImageView = (ImageView) container.findViewById(R.id.imageView1);
			// The icon is found by name: state 3 selects drawable weather_stage3_small, so each
			// state needs a matching drawable.
			dayImageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(
					String.format("weather_stage%1$s_small", dayWeather.state), "drawable",
					context.getPackageName())));
			final TextView maxTemp = (TextView) container.findViewById(R.id.textView2);
			maxTemp.setText(String.format(context.getString(R.string.weather_data_tempMax),
					dayWeather.tMax));
			final TextView minTemp = (TextView) container.findViewById(R.id.textView3);
			minTemp.setText(String.format(context.getString(R.string.weather_data_tempMin),
					dayWeather.tMin));
		}
	}
}

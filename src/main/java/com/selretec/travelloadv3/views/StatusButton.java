/*
 * Button whose background colour signals the departure delay of a flight or a rail station as
 * green, yellow or red, and whose text shows the departure time and delay. The chosen drawable is
 * remembered in statusDrawable, so setEnabled can choose between black text on yellow, white text,
 * and the shared greyed-out colour.
 */
package com.selretec.travelloadv3.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalrotia.cmt.R;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightPart;
import com.selretec.travelloadv3.model.RailStation;

public class StatusButton extends Button {

  private static final String TAG = "travelloadV3.StatusButton";

  private static final int TEXT_COLOR_ENABLED = Color.WHITE;
  /**
   * Static, so all instances share the value that each reset call reloads.
   */
  private static int TEXT_COLOR_DISABLED;

  private boolean enabled = true;

  private int statusDrawable;

  public StatusButton(Context context) {
    super(context);
    reset();
  }

  public StatusButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    reset();
  }

  public StatusButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    reset();
  }

  /**
   * Restores the neutral main-colour background; the text colour follows the last enabled state.
   */
  public void reset() {
    TEXT_COLOR_DISABLED = getContext().getResources().getColor(R.color.main_greyout_font);
    setBackgroundResource(R.drawable.button_main_color);
    statusDrawable = R.drawable.button_main_color;
    setTextColor(enabled ? TEXT_COLOR_ENABLED : TEXT_COLOR_DISABLED);
  }

  /**
   * Cancelled, redirected or diverted departures turn red, and only a cancellation replaces the
   * text. Otherwise, if the actual time is known, a delay under 5 minutes is green, 5 to 30 is
   * yellow and above 30 is red, so a 30-minute delay is yellow. If the actual time is unknown,
   * nothing changes.
   */
  public void setStatus(Flight flight) {
    FlightPart departure = flight.departure;
    if (departure.isCancelled() || departure.isRedirected() || departure.isDiverted()) {
      setStatus(R.drawable.button_status_red);
      if (departure.isCancelled()) {
        setText(R.string.flightstats_cancelled);
      }
    } else if (!flight.departure.isActualUnknown()) {
      int minsDelay = flight.departure.getActualDelay();

      if (minsDelay < 5) {
        setStatus(R.drawable.button_status_green);
      } else if (minsDelay <= 30) {
        setStatus(R.drawable.button_status_yellow);
      } else {
        setStatus(R.drawable.button_status_red);
      }

      // Zero delay shows the scheduled time; any other value, negative included, shows the actual
      // time and delay.
      if (minsDelay == 0) {
        setText(String.format(getContext().getString(R.string.status_time_nodelay), 
              flight.departure.scheduled.get("time")));
      } else {
        setText(String.format(getContext().getString(R.string.status_time), 
              flight.departure.actual.get("time"), flight.departure.actual.get("delay")));
      }
    }
  }

  /**
   * Rail uses a narrower yellow band: under 5 is green, 5 to 14 is yellow, 15 or more is red, so a
   * 15-minute delay is red here but yellow for a flight.
   */
  public void setStatus(RailStation railStation) {
    if (!railStation.isDepartureDelayUnknown()) {
      int minsDelay = railStation.getDepartureDelay();

      if (minsDelay < 5) {
        setStatus(R.drawable.button_status_green);
      } else if (minsDelay < 15) {
        setStatus(R.drawable.button_status_yellow);
      } else {
        setStatus(R.drawable.button_status_red);
      }

      if (minsDelay == 0) {
        setText(String.format(getContext().getString(R.string.status_time_nodelay), 
              railStation.departureTime));
      } else {
        setText(String.format(getContext().getString(R.string.status_time), 
              railStation.departureDelayedTime, railStation.departureDelay));
      }
    }
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    this.enabled = enabled;
    if (enabled && statusDrawable == R.drawable.button_status_yellow) {
      setTextColor(getContext().getResources().getColor(R.color.black));
    } else {
      setTextColor(enabled ? TEXT_COLOR_ENABLED : TEXT_COLOR_DISABLED);
    }
  }


  /**
   * While the button is disabled the text colour is left as is; setEnabled applies the matching
   * colour when it is re-enabled.
   */
  private void setStatus(int drawable) {
    setBackgroundResource(drawable);
    statusDrawable = drawable;
    if (enabled) {
      if (drawable == R.drawable.button_status_yellow) {
        setTextColor(getContext().getResources().getColor(R.color.black));
      }
      else {
        setTextColor(getContext().getResources().getColor(R.color.white));
      } 
    }
  }
}

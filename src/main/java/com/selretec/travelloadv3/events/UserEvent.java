/*
 * Plain holder for one calendar event or recurring instance as filled by getEvents, with helpers
 * that turn its start and end into DateUtils float times.
 */
package com.selretec.travelloadv3.events;

import com.selretec.travelloadv3.utils.DateUtils;

import java.util.Date;

public class UserEvent {

	public long id;
	public long calendarId;
	public String title;
	public Date start;
	public Date end;
	public String description;
	public String location;
	public boolean allDay;
	public int color;
	
	private static final String TAG = "travelloadV3.UserEvent";

	public UserEvent() {
	}
	
	/**
	 * Returns 0 when start is null; getEndDateAsFloat does the same for end.
	 */
	public float getStartDateAsFloat() {
		return start != null ? DateUtils.getFloatTime(start) : 0;
	}

	public float getEndDateAsFloat() {
		return end != null ? DateUtils.getFloatTime(end) : 0;
	}

  /**
   * Combines only title, location, start and end, leaving out id, so an event and a recurring
   * instance with equal fields hash alike. getEvents relies on this to skip duplicates.
   */
  @Override
  public int hashCode(){
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
    result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
    result = prime * result + ((this.start == null) ? 0 : this.start.hashCode());
    result = prime * result + ((this.end == null) ? 0 : this.end.hashCode());
    return result;
  }

   @Override
  public String toString() {
    return "UserEvent [id=" + id + ", calendarId=" + calendarId + ", title=" + title + ", start="
        + start + ", end=" + end + ", description=" + description + ", location=" + location
        + ", allDay=" + allDay + "]";
  }
}

package com.selretec.travelloadv3;

import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;

/** A user's jobs on one event of the trip (J3, J4, J7-J17), on events added as the app adds them. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	static final String DAY = LocalDate.now().plusDays(1).toString();

	/** Boots the device and adds one trip of these add commands to the server, as the add forms do. */
	static Device trip(String... commands) throws Exception {
		Device d = Device.boot();
		JSONArray trip = new JSONArray();
		for (String c : commands) {
			trip.put(new JSONObject(c));
		}
		Exception[] failed = new Exception[1];
		Thread post = new Thread(() -> {
			try {
				new AddTripCmdBatchPost().addTrips(JSONTripEditUtils.createTrips("Trip", trip));
			} catch (Exception e) {
				failed[0] = e;
			}
		});
		post.start();
		post.join();
		if (failed[0] != null) {
			throw failed[0];
		}
		// what the add forms do after the server took the trip
		((MainActivity) d.current()).onItineraryRequestUpdate(true);
		return d.act("wait");
	}

	static final String HOTEL = "{cmd:add_hotel,name:'Hotel Isar',loc:'Isarweg 1, Munich',lat:48.13,lon:11.58,phone:'+49 89 123',checkin:'"
			+ DAY + " 15:00',checkout:'" + LocalDate.now().plusDays(2) + " 10:00'}";
	static final String GENERIC = "{cmd:add_event,name:'Team meeting',location:'Marienplatz, Munich',lat:48.137,lon:11.575,start:'"
			+ DAY + " 17:00',end:'" + DAY + " 18:00',notes:'Bring slides'}";

	@Test
	public void explore() throws Exception {
		Device d = trip(HOTEL, GENERIC);
		System.out.println(d.screen());
		d.act("tap Team meeting");
		System.out.println(d.screen());
		d.act("menu details_back");
		System.out.println(d.screen());
		d.act("tap button_status");
		System.out.println(d.screen());
	}
}

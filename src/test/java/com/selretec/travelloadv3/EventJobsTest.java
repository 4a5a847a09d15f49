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
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.JSONTripEditUtils;
import com.selretec.travelloadv3.utils.URLUtils;

/** A user's jobs on one event of the trip (J3, J4, J7-J17), on events added as the app adds them. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	static final String DAY = LocalDate.now().plusDays(1).toString();

	/** Boots the device and adds one trip of these add commands to the server, as the add forms do. */
	static Device trip(String... commands) throws Exception {
		return trip(Device.boot(), commands);
	}

	static Device trip(Device d, String... commands) throws Exception {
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

	static final String FLIGHT = "{cmd:add_flight,from:MUC,to:BER,airline_code:LH,airline_name:Lufthansa,flightnumber:'2034',dep:'" + DAY
			+ " 08:00',arr:'" + DAY + " 09:10',dep_term:'2',arr_term:'1'}";

	/** Runs a request of the app off the main thread, as its tasks do. */
	static void get(String url) throws Exception {
		Thread t = new Thread(() -> {
			try {
				HttpUtils.doHttpGet(url);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
	}

	@Test
	public void explore() throws Exception {
		Device d = Device.boot();
		get(URLUtils.getPushEmailAddAdressUrl("boss@example.com"));
		get(URLUtils.getPushEmailSetSelectedFlightsOnlyUrl(true));
		d = trip(d, FLIGHT, HOTEL);
		org.robolectric.shadows.ShadowLog.stream = System.out;
		for (String c : new String[] { "tap LH2034", "menu menu_checkin", "wait", "back", "back", "menu menu_push_email", "tap Yes", "wait",
				"menu menu_ticket", "wait",
				"menu details_forward", "menu menu_edit", "wait", "tap button_search", "wait", "menu home", "tap Demo", "wait", "tap LH2034", "menu menu_delete", "menu menu_edit", "menu menu_pdf_online_ticket", "wait" }) {
			System.out.println("> " + c);
			try {
				d.act(c);
			} catch (Exception e) {
				System.out.println("error " + e);
			}
			System.out.println(d.screen());
		}
	}
}

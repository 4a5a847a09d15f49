package com.selretec.travelloadv3;

import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.parser.AddTripCmdBatchPost;
import com.selretec.travelloadv3.start.Device;

/** Weather, currency, city guides and the device calendar (J27, J28, J37-J39) on a trip with cities. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

	static final String DAY = LocalDate.now().plusDays(1).toString();

	/** Boots the device with a trip Munich - London and a hotel in Zurich, added as the add forms add them. */
	static Device trip() throws Exception {
		Device d = Device.boot();
		JSONObject trips = new JSONObject("{Trip:[{cmd:add_flight,from:MUC,to:LHR,airline_code:BA,flightnumber:'952',dep:'" + DAY
				+ " 11:20',arr:'" + DAY + " 12:25'},{cmd:add_hotel,name:'Hotel Limmatquai',loc:'Limmatquai 50, Zurich',lat:47.372,"
				+ "lon:8.544,checkin:'" + DAY + " 18:00',checkout:'" + LocalDate.now().plusDays(3) + " 10:00'}]}");
		Thread post = new Thread(() -> {
			try {
				new AddTripCmdBatchPost().addTrips(trips);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		post.start();
		post.join();
		((MainActivity) d.current()).onItineraryRequestUpdate(true);
		return d.act("wait");
	}

	@Test
	public void explore() throws Exception {
		Device d = trip();
		d.act("menu home").act("tap Weather").act("wait");
		System.out.println(d.screen());
		org.robolectric.shadows.ShadowLog.stream = System.out;
		d.act("tap London").act("wait");
		System.out.println(d.screen());
		System.out.println("DB " + com.selretec.travelloadv3.activity.TLApplication.getDB().loadWeather(0));
		for (android.support.v4.app.Fragment f : ((MainActivity) d.current()).getSupportFragmentManager().getFragments()) System.out.println("FR " + f + " " + f.isResumed() + " " + f.getView() + " " + (f.getView() == null ? null : f.getView().getParent()) + " shown " + (f.getView() == null ? null : f.getView().isShown()));
		android.app.Dialog dl = org.robolectric.shadows.ShadowDialog.getLatestDialog(); System.out.println("DL " + dl + " " + dl.isShowing());
		System.out.println(d.screen());
	}
}

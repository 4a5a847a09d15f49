package com.selretec.travelloadv3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selretec.travelloadv3.parser.FlightSearchParser;
import com.selretec.travelloadv3.start.Device;
import com.selretec.travelloadv3.utils.URLUtils;

@RunWith(RobolectricTestRunner.class)
public class I11ScratchTest {
	@Test
	public void scratch() throws Throwable {
		Device d = Device.boot();
		Thread th = new Thread(() -> {
		try {
			System.out.println(new FlightSearchParser(URLUtils.getSearchFlight("LH", "2034", "2026-12-18")).parseFlightObject());
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}});
		th.start(); th.join();
	}
}

package com.dianping.t.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device reports: deviceinfo.bin records the posted "deviceinfo" event (a JSON text).
 */
public class DeviceRoutes {
	public static void register(final Server server) {
		server.route("deviceinfo.bin", new Server.Route() {
			@Override
			public Object answer(Call call) {
				events(server).add(call.require("deviceinfo"));
				return Server.successMsg("ok");
			}
		});
	}

	/** The recorded events, oldest first. */
	public static List<String> events(Server server) {
		return server.state("deviceinfo", Collections.synchronizedList(new ArrayList<String>()));
	}
}

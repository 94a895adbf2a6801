package com.dianping.t.server;

/**
 * Cities: citygn.bin answers every city of data/cities.json as a City array.
 */
public class CityRoutes {
	public static void register(Server server) {
		server.route("citygn.bin", new Server.Route() {
			@Override
			public Object answer(Call call) throws Exception {
				return Server.dataObjects("cities.json", "City");
			}
		});
	}
}

/*
 * Runs the request service against a local test server and checks results, errors, caching and
 * token dismissal. setUp starts a server and passes its domain to the debug agent the service is
 * built with, so the example hosts in the tests reach that server. run executes a request with an
 * Answer handler and idles the main looper until a response lands. tearDown stops the server after
 * each test.
 */
package com.dianping.dataservice.mapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.t.server.DeviceRoutes;
import com.dianping.t.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultMApiServiceTest {
	private Server server;
	private DefaultMApiService mapi;

	@Before
	public void setUp() throws Exception {
		server = new Server();
		// Port 0 lets the system choose a free port.
		server.start(0);
		MApiDebugAgent debug = new MApiDebugAgent();
		debug.setSwitchDomain(server.domain());
		mapi = new DefaultMApiService(RuntimeEnvironment.getApplication(), debug);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the request and idles the main looper until its answer arrives. */
	private Answer run(MApiRequest req) throws InterruptedException {
		Answer a = new Answer();
		mapi.exec(req, a);
		// Runs up to 1000 rounds of idling plus a 10 ms sleep. The idle after the loop runs
		// anything posted after the response was stored.
		for (int i = 0; a.resp == null && i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void getAnswersTheArchivedCities() throws Exception {
		Answer a = run(BasicMApiRequest.mapiGet("http://app.tuan.example/citygn.bin", CacheType.DISABLED));
		assertFalse(a.failed);
		// The city list comes back as a DPObject array, and its first entry decodes into a City.
		DPObject[] cities = (DPObject[]) a.resp.result();
		City first = cities[0].decodeToObject(City.DECODER);
		assertEquals("上海", first.name());
		assertTrue(first.isTop());
		assertNull(a.resp.message());
	}

	@Test
	public void postSendsItsFormAndAnswersAnObject() throws Exception {
		Answer a = run(BasicMApiRequest.mapiPost("http://cd.api.example/deviceinfo.bin", "deviceinfo", "{\"event\":\"open\"}"));
		assertFalse(a.failed);
		assertTrue(((DPObject) a.resp.result()).isClass("SuccessMsg"));
		// The server keeps each posted "deviceinfo" form value, and the first one is this body.
		assertEquals("{\"event\":\"open\"}", DeviceRoutes.events(server).get(0));
		assertTrue(mapi.getDpid() != null);
	}

	@Test
	public void errorAnswerFailsWithItsMessage() throws Exception {
		// The form field is named "other", so the server answers 400 with a title and a content
		// message.
		Answer a = run(BasicMApiRequest.mapiPost("http://cd.api.example/deviceinfo.bin", "other", "x"));
		assertTrue(a.failed);
		assertEquals(400, a.resp.statusCode());
		assertEquals("参数错误", a.resp.message().title());
		assertEquals("缺少参数 deviceinfo", a.resp.message().content());
	}

	@Test
	public void normalCacheAnswersTheRepeatAndDisabledDoesNot() throws Exception {
		String url = "http://app.tuan.example/citygn.bin";
		// Two NORMAL requests cost one server call, because the second is served from the cache.
		// Two DISABLED requests then add two calls each to the server, so 1 + 2 = 3.
		run(BasicMApiRequest.mapiGet(url, CacheType.NORMAL));
		Answer again = run(BasicMApiRequest.mapiGet(url, CacheType.NORMAL));
		assertEquals(12, ((DPObject[]) again.resp.result()).length);
		assertEquals(1, server.calls("citygn.bin"));
		run(BasicMApiRequest.mapiGet(url, CacheType.DISABLED));
		run(BasicMApiRequest.mapiGet(url, CacheType.DISABLED));
		assertEquals(3, server.calls("citygn.bin"));
	}

	@Test
	public void dismissedTokenReachesTheListener() throws Exception {
		final boolean[] dismissed = new boolean[1];
		mapi.setDismissTokenListener(new DismissTokenListener() {
			@Override
			public void onDismissToken() {
				dismissed[0] = true;
			}
		});
		// The server is told to reject token t1, so a request carrying it fails with 401 and the
		// dismiss listener runs.
		server.dismissToken("t1");
		Answer a = run(BasicMApiRequest.mapiGet("http://app.tuan.example/citygn.bin?token=t1", CacheType.DISABLED));
		assertTrue(dismissed[0]);
		assertTrue(a.failed);
		assertEquals(401, a.resp.statusCode());
	}

	/**
	 * Keeps the last response. failed is set only by onRequestFailed, and run stops waiting once
	 * resp is non-null.
	 */
	private static class Answer implements MApiRequestHandler {
		MApiResponse resp;
		boolean failed;

		@Override
		public void onRequestStart(MApiRequest req) {
		}

		@Override
		public void onRequestProgress(MApiRequest req, int count, int total) {
		}

		@Override
		public void onRequestFinish(MApiRequest req, MApiResponse resp) {
			this.resp = resp;
		}

		@Override
		public void onRequestFailed(MApiRequest req, MApiResponse resp) {
			this.resp = resp;
			failed = true;
		}
	}
}

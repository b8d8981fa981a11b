/*
 * Checks ReferrerReceiver. An install-referrer broadcast to the app must store the decoded
 * utm_source, report it by POST to the URL in the referrer.url meta-data, and leave it readable
 * through the static getters Unity calls. Background work is held in a paused executor that is
 * installed before each activity starts, and it runs only when a test calls runAll.
 */
package com.beldavan.referrer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest
{
	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static final String KEY = "ReferrerType";

	/**
	 * JUnit builds a new instance for each test, so each test gets its own executor.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private Activity unity;

	@Before
	public void startUnity()
	{
		ShadowPausedAsyncTask.overrideExecutor(background);
		unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/** Sends the broadcast as the Play Store does, to the app's package. */
	private void install(Intent intent, String referrer)
	{
		// Idling makes the receiver handle the broadcast before the test reads anything.
		unity.sendBroadcast(intent.setPackage(unity.getPackageName()).putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String stored()
	{
		return ReferrerReceiver.getReferrerType(unity, KEY);
	}

	@Test
	public void storesTheUtmSource()
	{
		install(new Intent(INSTALL_REFERRER), "utm_source%3Dads%26utm_medium%3Dcpc");
		assertEquals("ads", stored());
	}

	@Test
	public void reportsItToTheGamesServer() throws Exception
	{
		List<String> received = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free loopback port, which the URL below reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			// A length of -1 means the response has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// Puts referrer.url into the app's meta-data so that the receiver posts to this
			// server.
			shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName()).applicationInfo.metaData
					.putString("referrer.url", "http://localhost:" + server.getAddress().getPort() + "/referrer");
			install(new Intent(INSTALL_REFERRER), "utm_source%3Dads");
			// The POST waits on the paused executor until this call, and its body carries the
			// stored source as referrerType=ads.
			background.runAll();
			assertEquals(List.of("POST referrerType=ads"), received);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void unityReadsTheStoredReferrer()
	{
		// Before anything is stored, Unity reads an empty string, not null.
		assertEquals("", ReferrerReceiver.getReferrerType());
		install(new Intent(INSTALL_REFERRER), "utm_source%3Dads");
		assertEquals("ads", ReferrerReceiver.getReferrerType());
	}

	@Test
	public void storesAGivenReferrer()
	{
		ReferrerReceiver.setReferrerType(unity, "mail");
		// The three-argument form stores under its own key and leaves mail under the default key
		// untouched.
		ReferrerReceiver.setReferrerType(unity, "Other", "web");
		assertEquals("mail", ReferrerReceiver.getReferrerType());
		assertEquals("web", ReferrerReceiver.getReferrerType(unity, "Other"));
	}

	@Test
	public void unityRemovesIt()
	{
		ReferrerReceiver.setReferrerType(unity, "mail");
		ReferrerReceiver.removeReferrerType();
		assertEquals("", stored());
	}

	@Test
	public void storesNothingForAnotherActionOrNoUtmSource()
	{
		// A different action sent straight to the receiver, an empty referrer and a referrer
		// without utm_source all store nothing.
		install(new Intent("other").setClassName(unity, ReferrerReceiver.class.getName()), "utm_source%3Dads");
		install(new Intent(INSTALL_REFERRER), "");
		install(new Intent(INSTALL_REFERRER), "utm_medium%3Dcpc");
		assertEquals("", stored());
	}

	@Test
	public void parsesTheDecodedReferrer()
	{
		// This decodes to utm_source=a&junk&utm_source=b=x: the later utm_source wins, junk
		// without an = is passed over, and the value stops at the next =, which gives b.
		install(new Intent(INSTALL_REFERRER), "utm_source%3Da%26junk%26utm_source%3Db%3Dx");
		assertEquals("b", stored());
		// Plain = signs work too, because this decodes to utm_source=a&utm_medium=c, which gives
		// a.
		install(new Intent(INSTALL_REFERRER), "utm_source=a%26utm_medium=c");
		assertEquals("a", stored());
	}
}

/*
 * Robolectric tests that drive IMClient against ImServerStub, a local gateway on GATE_PORT plus an
 * MQTT listener, and check the status pairs, return codes and pushed messages the client reports.
 * Listener and Callback put every callback into blocking queues, and next() waits on them, so
 * callbacks arriving from other threads can be asserted in order. Timers posted to the main looper
 * are driven by idleMain, which advances Robolectric's clock instead of sleeping. setUp starts a
 * fresh server, and each test must leave one running in the server field for tearDown to stop.
 */
package com.galtavio.imlib;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtavio.push.IMConstants;
import com.galtavio.stubs.ImServerStub;
import com.galtavio.utils.Json;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IMClientTest {
	/**
	 * setUp points im.gate.url at this port, so IMHttpUtil's gateway request reaches the stub.
	 */
	private static final int GATE_PORT = 18080;
	private Application app;
	private ImServerStub server;

	/** 记录连接状态与收到的消息 */
	static class Listener implements IMClient.onConnectionStatusChanged, IMClient.OnMessageReceiveListener {
		/**
		 * Each status is stored as "status,returnCode", so one assertEquals checks both values,
		 * e.g. "100,5".
		 */
		final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
		final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();

		@Override
		public void onChanged(int connectionStatus, int connectionReturnCode) {
			statuses.add(connectionStatus + "," + connectionReturnCode);
		}

		@Override
		public void onMessage(String message, IMSession session, String msgId, String referMsgId) {
			// Kept in argument order, so tests read message, session, msgId and referMsgId as [0]
			// to [3].
			messages.add(new Object[]{message, session, msgId, referMsgId});
		}
	}

	static class Callback extends IMClient.SendCallback {
		final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();

		@Override
		public void onReturnCode(int returnCode, IMSession session, String message) {
			codes.add(returnCode);
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		IMClient.init(app);
		// IMHttpUtil reads this on every request, so a test may change it partway through, as
		// connectReportsEachMistake does.
		System.setProperty("im.gate.url", "http://127.0.0.1:" + GATE_PORT + "/gateHandler");
		// The stub splits each entry at its first colon: alice's token is ta, bob's is tb.
		server = startServer("alice:ta", "bob:tb");
	}

	@After
	public void tearDown() throws Exception {
		// Stopping closes the gateway port and port 1883 so that the next test's setUp can bind
		// them again.
		server.stop();
	}

	private ImServerStub startServer(String... users) throws Exception {
		ImServerStub stub = new ImServerStub(GATE_PORT, users);
		stub.start();
		return stub;
	}

	private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		// Gives null after 10 seconds, so a callback that never comes fails its assertion instead
		// of hanging the test.
		return queue.poll(10, SECONDS);
	}

	private static IMSession session(String id, String mts) {
		IMSession session = new IMSession();
		session.setId(id);
		session.setMts(mts);
		return session;
	}

	private IMClient connect(Listener listener, String token, String userId) {
		IMClient client = new IMClient("appKey", token, userId);
		client.connect(listener, listener);
		return client;
	}

	private IMClient connected(Listener listener, String token, String userId) throws Exception {
		IMClient client = connect(listener, token, userId);
		// Connecting must report exactly "0,0" and then "1,0" as its first two statuses.
		assertEquals("0,0", next(listener.statuses));
		assertEquals("1,0", next(listener.statuses));
		return client;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 checks 50 ms apart, about 10 seconds; the final assertTrue fails the test if
		// the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idleMain(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void connectReportsConnectingThenConnected() throws Exception {
		connected(new Listener(), "ta", "alice");
	}

	@Test
	public void connectReportsEachMistake() throws Exception {
		Listener listener = new Listener();
		// An empty token gives "100,5" with no "0,0" before it, so the check happens before any
		// connecting status; an empty userId gives "100,4".
		connect(listener, "", "alice");
		assertEquals("100,5", next(listener.statuses));
		connect(listener, "ta", "");
		assertEquals("100,4", next(listener.statuses));
		// A wrong token reaches the server: "0,0" first, then the stub's CONNACK code 5; an
		// unknown user likewise gets 4.
		connect(listener, "wrong", "alice");
		assertEquals("0,0", next(listener.statuses));
		assertEquals("100,5", next(listener.statuses));
		connect(listener, "ta", "nobody");
		assertEquals("0,0", next(listener.statuses));
		assertEquals("100,4", next(listener.statuses));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the client reports "3,0" at once; the network is restored for the
		// remaining steps.
		shadowOf(cm).setActiveNetworkInfo(null);
		connect(listener, "ta", "alice");
		assertEquals("3,0", next(listener.statuses));
		shadowOf(cm).setActiveNetworkInfo(network);

		// The stub has no /missing context, so the gateway answers 404, getImUrl reports an error
		// and the client reports "100,101"; a stopped server, refusing the connection, gives the
		// same pair.
		System.setProperty("im.gate.url", "http://127.0.0.1:" + GATE_PORT + "/missing");
		connect(listener, "ta", "alice");
		assertEquals("100,101", next(listener.statuses));
		server.stop();
		connect(listener, "ta", "alice");
		assertEquals("100,101", next(listener.statuses));
		// Restarted with no users only so that tearDown has a running server to stop.
		server = startServer();
	}

	@Test
	public void sendMessageGetsSentCodeAndReceipt() throws Exception {
		Listener listener = new Listener();
		IMClient client = connected(listener, "ta", "alice");
		IMSession session = session("s1", "1");
		Callback callback = new Callback();
		client.sendMessage(session, "{\"text\":\"hi\"}", callback);
		// 20 arrives when the message is sent, not on receipt: in the resend test it comes even
		// though the server never answers.
		assertEquals(20, (int) next(callback.codes));
		// The receipt comes through onMessage with the same session object, the sent text as the
		// third argument and an empty fourth.
		Object[] receipt = next(listener.messages);
		assertSame(session, receipt[1]);
		assertEquals("{\"text\":\"hi\"}", receipt[2]);
		assertEquals("", receipt[3]);
		// The stub echoes the y2wMessageId it found in the published JSON, so matching ids show
		// this receipt belongs to this message.
		String sent = new Json(server.received.get(0)).getStr("y2wMessageId");
		assertEquals(sent, new Json((String) receipt[0]).getStr("y2wMessageId"));
	}

	@Test
	public void sendChecksTheSessionAndConnection() {
		IMClient client = new IMClient("appKey", "ta", "alice");
		Callback callback = new Callback();
		client.sendMessage(null, "{}", callback);
		client.sendMessage(session("", "1"), "{}", callback);
		client.updateSession(session("s1", ""), null, "{}", callback);
		// 未连接
		client.sendMessage(session("s1", "1"), "{}", callback);
		// All four codes are already present without waiting, so these checks run synchronously:
		// null session 23, empty id 24, empty mts 25, not connected 21.
		assertEquals("[23, 24, 25, 21]", callback.codes.toString());
	}

	@Test
	public void updateSessionSendsForceAndMembers() throws Exception {
		Listener listener = new Listener();
		IMClient client = connected(listener, "ta", "alice");
		IMSession session = session("s1", "1");
		session.setForce(true);
		Callback callback = new Callback();
		client.updateSession(session, "[\"alice\",\"bob\"]", "{}", callback);
		assertEquals(20, (int) next(callback.codes));
		assertEquals("updateSession", new Json((String) next(listener.messages)[0]).getStr("cmd"));
		Json sent = new Json(server.received.get(0));
		// The stub parses the sent JSON, so getStr gives "true" for the boolean force value.
		assertEquals("true", sent.getStr("force"));
		assertEquals("[\"alice\",\"bob\"]", sent.getStr("members"));
	}

	@Test
	public void pushedMessageReachesOtherMember() throws Exception {
		Listener alice = new Listener();
		Listener bob = new Listener();
		IMClient aliceClient = connected(alice, "ta", "alice");
		connected(bob, "tb", "bob");
		IMSession session = session("s1", "1");
		// updateSession runs first so the stub stores s1's members; waiting for alice's receipt
		// makes sure they are stored before the send.
		aliceClient.updateSession(session, "[\"alice\",\"bob\"]", "{}", new Callback());
		next(alice.messages);
		aliceClient.sendMessage(session, "{\"text\":\"hi bob\"}", new Callback());
		Object[] pushed = next(bob.messages);
		assertTrue(((String) pushed[0]).contains("hi bob"));
		// The pushed body carries sessionId, yet bob's session has no id, and both msgId and
		// referMsgId are empty.
		assertNull(((IMSession) pushed[1]).getId());
		assertEquals("", pushed[2]);
		assertEquals("", pushed[3]);
	}

	@Test
	public void unansweredMessageIsResentThenTimesOut() throws Exception {
		IMClient client = connected(new Listener(), "ta", "alice");
		int count = IMConstants.CMD_TIME_OUT_COUNT;
		// CMD_TIME_OUT_COUNT is static and shared with other tests, so the finally block restores
		// it.
		IMConstants.CMD_TIME_OUT_COUNT = 2;
		try {
			Callback callback = new Callback();
			// 不是JSON的内容，服务器不回执
			client.sendMessage(session("s1", "1"), "no receipt", callback);
			assertEquals(20, (int) next(callback.codes));
			// Ten seconds of looper time trigger a resend: a second 20, and the server's second
			// payload differs from its first.
			idleMain(10);
			assertEquals(20, (int) next(callback.codes));
			waitFor(() -> server.received.size() == 2);
			assertNotEquals(server.received.get(0), server.received.get(1));
			// 重发不清零计数：每半秒重发一次，到时仍超时
			for (int i = 0; !callback.codes.contains(21); i++) {
				assertTrue(i < 20);
				Thread.sleep(500);
				idleMain(10);
			}
			// After the timeout the codes are cleared and more time is advanced; no new code shows
			// the entry was not resent.
			callback.codes.clear();
			Thread.sleep(1000);
			idleMain(10);
			assertNull(callback.codes.poll(1, SECONDS));
		} finally {
			IMConstants.CMD_TIME_OUT_COUNT = count;
		}
	}

	@Test
	public void reconnectOnlyWhenNotConnected() throws Exception {
		Listener listener = new Listener();
		IMClient client = connected(listener, "ta", "alice");
		// reconnect on a live connection reports nothing within one second.
		client.reconnect();
		assertNull(listener.statuses.poll(1, SECONDS));
		server.stop();
		assertEquals("100,0", next(listener.statuses));
		server = startServer("alice:newToken");
		// The restarted server knows only newToken, so "1,0" proves reconnect used the token it
		// was given.
		client.reconnect("newToken");
		assertEquals("0,0", next(listener.statuses));
		assertEquals("1,0", next(listener.statuses));
	}

	@Test
	public void disConnectClosesWithoutReconnect() throws Exception {
		Listener listener = new Listener();
		IMClient client = connected(listener, "ta", "alice");
		Callback callback = new Callback();
		client.sendMessage(session("s1", "1"), "no receipt", callback);
		assertEquals(20, (int) next(callback.codes));
		client.disConnect();
		assertEquals("100,0", next(listener.statuses));
		// The stub drops alice from online only after her Conn thread ends, hence the wait.
		waitFor(() -> !server.online.containsKey("alice"));
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		// Twenty seconds of looper time bring no status, whereas a lost connection reconnects
		// after ten.
		idleMain(20);
		assertNull(listener.statuses.poll(1, SECONDS));
		// 断开后到期的重发
		assertEquals(21, (int) next(callback.codes));
	}

	@Test
	public void otherDeviceKicksFirstClient() throws Exception {
		Listener first = new Listener();
		connected(first, "ta", "alice");
		// The second client's id differs after its first character, so the stub pushes returnCode
		// 10 to the first connection before closing it.
		connected(new Listener(), "ta", "alice");
		assertEquals("100,10", next(first.statuses));
	}

	@Test
	public void networkBackReconnects() throws Exception {
		Listener listener = new Listener();
		connected(listener, "ta", "alice");
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idleMain(0) runs the broadcast receiver queued on the main looper without advancing the
		// clock.
		idleMain(0);
		assertEquals("3,0", next(listener.statuses));
		server.stop();
		assertEquals("100,0", next(listener.statuses));
		server = startServer("alice:ta");
		shadowOf(cm).setActiveNetworkInfo(network);
		// Restoring the network and broadcasting again reconnects at once, with no ten-second
		// delay.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleMain(0);
		assertEquals("0,0", next(listener.statuses));
		assertEquals("1,0", next(listener.statuses));
	}

	@Test
	public void lostConnectionReconnectsAfterTenSeconds() throws Exception {
		Listener listener = new Listener();
		connected(listener, "ta", "alice");
		server.stop();
		assertEquals("100,0", next(listener.statuses));
		server = startServer("alice:ta");
		// The loss is handled off the test thread, so the test waits until the retry is scheduled
		// before counting nine and then one seconds.
		waitFor(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
		idleMain(9);
		assertNull(listener.statuses.poll(1, SECONDS));
		idleMain(1);
		assertEquals("0,0", next(listener.statuses));
		assertEquals("1,0", next(listener.statuses));
	}
}

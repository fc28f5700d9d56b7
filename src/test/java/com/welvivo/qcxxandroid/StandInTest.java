package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.MainActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.Globals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WebServiceStandIn;
import standin.XmppStandIn;

/**
 * Base of the screen tests: the web-service and XMPP stand-ins from stubs/server run once for the whole
 * test JVM on free ports, and the app's address settings point at them before each test.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StandInTest {
	protected static WebServiceStandIn web;
	protected static XmppStandIn xmpp;
	/**
	 * The counter starts at a clock-derived value below 10,000,000. newNumber increments it, so
	 * numbers never repeat within one JVM until the counter passes 10^8 and wraps.
	 */
	private static final AtomicInteger numbers = new AtomicInteger((int) (System.nanoTime() % 10000000));

	@Before
	public void pointAtStandIns() throws Exception {
		synchronized (StandInTest.class) {
			if (web == null) {
				// Port 0 lets the operating system choose a free port; url() and port() then
				// report the one actually bound.
				web = WebServiceStandIn.start(0);
				xmpp = XmppStandIn.start(0);
				web.attachXmpp(xmpp);
			}
		}
		// Reset on every test because serverDown and some tests overwrite Globals.serverUrl;
		// without this, a dead address from a previous test would leak into the next one.
		Globals.serverUrl = web.url();
		XmppGlobals.port = xmpp.port();
		// With this on, Robolectric throws when a screen starts an activity that the manifest does
		// not declare, instead of silently recording it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	/** Points the app at a local port where nothing listens, so its next requests fail as with no network. */
	protected static void serverDown() throws Exception {
		// Binding port 0 and closing the socket at once yields a port with no listener, so
		// requests to it are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			Globals.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/wechat";
		}
	}

	/**
	 * Taps the list's load-more footer with the server down: the toast shows and the footer stops
	 * loading. Then taps it again with the server back and waits until loaded holds.
	 */
	protected static void loadMoreAfterFailure(AdapterView<?> list, String toast, BooleanSupplier loaded)
			throws Exception {
		serverDown();
		// Clears earlier toasts so that waitForToast matches only the toast raised by this tap,
		// not an identical one left from before.
		ShadowToast.reset();
		assertTrue(list.findViewById(R.id.xlistview_footer_content).performClick());
		waitForToast(toast);
		// The progress bar must be hidden after the failure, so the footer can be tapped again.
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		// Restores the live address before the second tap, so that tap can load the next page.
		Globals.serverUrl = web.url();
		assertTrue(list.findViewById(R.id.xlistview_footer_content).performClick());
		waitFor(loaded);
	}

	/** Runs the main looper until the condition holds (replies come back from ThreadUtil's worker thread). */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 seconds. After the loop, the final assert checks the condition once
		// more, so a condition that became true on the last pass still succeeds.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Runs the Runnables and messages queued on the main looper, which is how replies
			// posted from worker threads reach the screens.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The sleep gives worker threads time to finish between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out waiting", condition.getAsBoolean());
	}

	/** Waits until a toast with exactly this text shows. */
	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the activity starts another one and returns that intent. */
	protected static Intent waitForStarted(Activity activity) {
		// The peek leaves the intent queued; getNextStartedActivity then removes it, so a later
		// waitForStarted waits for a new start.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A phone number no other test uses. */
	protected static String newNumber() {
		// Example: if the counter reaches 1234568, "%08d" gives "01234568" and the number is
		// "13901234568". The modulo keeps it at 8 digits, so every number is 11 characters long.
		return "139" + String.format("%08d", numbers.incrementAndGet() % 100000000);
	}

	/** Posts one call to the stand-in the way ThreadUtil does (for a test's own set-up). */
	protected static String call(String bean, String method, String params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(web.url()).openConnection();
		// Enabling output makes HttpURLConnection send a POST once the body is written.
		c.setDoOutput(true);
		// The form body carries two fields: methodStr, a single-quoted array mapping the bean to
		// its method, and jsonParamStr, the parameters. Both are URL-encoded as UTF-8.
		String body = "methodStr=" + URLEncoder.encode("[{'" + bean + "':'" + method + "'}]", "UTF-8")
				+ "&jsonParamStr=" + URLEncoder.encode(params, "UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes the whole response one token; an empty body returns "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** Registers a user at the stand-in (school 101, major 10101-2, year 2014) and returns its number. */
	protected static String registerUser(String nickName) throws Exception {
		String number = newNumber();
		// The password is fixed at pw123, which TopicTest's loggedIn passes to logIn.
		call("com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean", "register",
				"[{'phoneNum':'" + number + "','passWord':'pw123','nickName':'" + nickName
						+ "','sex':'1','inSchool':'2014','school':'101','prof':'10101-2'}]");
		return number;
	}

	/** Logs in through LoginActivity, as a user does, and waits for MainActivity to be started. */
	protected static void logIn(String number, String password) {
		// setup() drives the activity through create, start and resume before the fields are
		// filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.phoneNum)).setText(number);
		((TextView) login.findViewById(R.id.passWord)).setText(password);
		// Calls the button's handler directly, passing null in place of the tapped view.
		login.login(null);
		Intent next = waitForStarted(login);
		// Requires an explicit component on the started intent; an implicit intent would fail here
		// with a NullPointerException.
		assertTrue(MainActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	/** Creates the running XmppService and lets screens that bind it reach it, as Android would. */
	protected static XmppService startXmppService() {
		// The service is only created, never bound through the controller. Its onBind binder is
		// registered with the shadow application instead, so bindService calls from screens
		// receive this same instance.
		ServiceController<XmppService> controller = Robolectric.buildService(XmppService.class).create();
		XmppService service = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppService.class),
				service.onBind(new Intent(app, XmppService.class)));
		return service;
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// The intent's extras reach the activity just as if it had been started by startActivity.
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		return c.setup().get();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick returns false when the view has no click listener, so this assert fails for
		// a view that was never wired.
		assertTrue(v.performClick());
	}
}

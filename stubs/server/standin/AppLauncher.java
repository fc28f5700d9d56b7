package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.StartActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.util.Globals;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric against the stand-ins (web service and XMPP on free ports) and
 * prints what its first screen shows. Not named *Test, so ordinary test runs skip it; run it with
 * mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		WebServiceStandIn web = WebServiceStandIn.start(0);
		int xmppPort;
		try (ServerSocket free = new ServerSocket(0)) {
			xmppPort = free.getLocalPort();
		}
		XmppStandIn xmpp = XmppStandIn.start(xmppPort);
		web.attachXmpp(xmpp);
		try {
			Globals.serverUrl = web.url();
			XmppGlobals.port = xmppPort;
			System.out.println("web service " + web.url() + ", XMPP port " + xmppPort);
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			View welcome = start.findViewById(R.id.welcome);
			// The version check and the catalog download run on worker threads; their replies
			// reach the main looper, which only runs when idled here.
			for (int n = 0; n < 200 && !welcome.isShown() && ShadowToast.getLatestToast() == null; n++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			ShadowLooper.idleMainLooper();
			System.out.println("StartActivity shows:");
			print(start.getWindow().getDecorView());
			System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			xmpp.stop();
			web.stop();
		}
	}

	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				print(((ViewGroup) v).getChildAt(n));
			}
		}
	}
}

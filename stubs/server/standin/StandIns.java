package standin;

/**
 * Starts the web-service stand-in on port 8080 and the XMPP stand-in on port 5222 (the app's
 * default Globals.serverUrl and XmppGlobals settings), gives every user an XMPP account, and runs
 * until killed.
 */
public class StandIns {
	public static void main(String[] args) throws Exception {
		WebServiceStandIn web = WebServiceStandIn.start(8080);
		XmppStandIn xmpp = XmppStandIn.start(5222);
		web.attachXmpp(xmpp);
		System.out.println("web service: " + web.url());
		System.out.println("XMPP: 127.0.0.1:5222 (domain localhost)");
		System.out.println("running until killed");
		Thread.currentThread().join();
	}
}

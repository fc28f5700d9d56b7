/*
 * Stand-in for the app's XMPP chat server (the one XmppService logs in to with userId/password at
 * XmppGlobals.host:port, domain "localhost"). The real server cannot be had, so this runs Apache
 * Vysper 0.7 in-process: domain "localhost", accounts kept in memory, STARTTLS with the self-signed
 * keystore stubs/server/standin.jks (alias standin, CN=localhost, password "standin"). Clients must
 * trust that keystore (-Djavax.net.ssl.trustStore=stubs/server/standin.jks
 * -Djavax.net.ssl.trustStorePassword=standin).
 */
package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;

/**
 * Runs an in-process Vysper XMPP server for clients to log in to on port(): call start first,
 * register each login with addUser before the client connects, and call stop when done. Every
 * start call builds a new in-memory account store, so accounts added before a restart are not
 * carried over.
 */
public class XmppStandIn {
	public static final String DOMAIN = "localhost";
	public static final File KEYSTORE = new File("stubs/server/standin.jks");

	private final XMPPServer server;
	private final AccountManagement accounts;
	private final int port;

	private XmppStandIn(XMPPServer server, AccountManagement accounts, int port) {
		this.server = server;
		this.accounts = accounts;
		this.port = port;
	}

	/** Starts the server on the given TCP port (0 = a free port, see port()). */
	public static XmppStandIn start(int port) throws Exception {
		if (port == 0) {
			ServerSocket s = new ServerSocket(0);
			port = s.getLocalPort();
			s.close();
		}
		StorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		AccountManagement accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
		XMPPServer server = new XMPPServer(DOMAIN);
		server.setStorageProviderRegistry(registry);
		TCPEndpoint endpoint = new TCPEndpoint();
		endpoint.setPort(port);
		server.addEndpoint(endpoint);
		server.setTLSCertificateInfo(KEYSTORE, "standin");
		server.start();
		// Vysper 0.7 now and then renders the SASL <success> as a stream opening (an XML prolog and
		// no closing tag) when the stream restart flag is set before it is written, and the client's
		// parser drops the connection. Only <stream:stream> opens a stream: render by name.
		Field acceptor = TCPEndpoint.class.getDeclaredField("acceptor");
		acceptor.setAccessible(true);
		((SocketAcceptor) acceptor.get(endpoint)).getFilterChain().addLast("streamOpening", new IoFilterAdapter() {
			@Override
			public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
				if (request.getMessage() instanceof StanzaWriteInfo) {
					StanzaWriteInfo info = (StanzaWriteInfo) request.getMessage();
					boolean opening = "stream".equals(info.getStanza().getName());
					if (info.isWriteProlog() != opening) {
						request = new DefaultWriteRequest(new StanzaWriteInfo(info.getStanza(), opening),
								request.getFuture(), request.getDestination());
					}
				}
				next.filterWrite(session, request);
			}
		});
		return new XmppStandIn(server, accounts, port);
	}

	/** The TCP port the server listens on. */
	public int port() {
		return port;
	}

	/** Adds (or re-passwords) the account user@localhost; user is the app's userId. */
	public void addUser(String user, String password) {
		EntityImpl jid = EntityImpl.parseUnchecked(user + "@" + DOMAIN);
		try {
			if (accounts.verifyAccountExists(jid)) {
				accounts.changePassword(jid, password);
			} else {
				accounts.addUser(jid, password);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot add XMPP user " + user, e);
		}
	}

	public void stop() {
		server.stop();
	}
}

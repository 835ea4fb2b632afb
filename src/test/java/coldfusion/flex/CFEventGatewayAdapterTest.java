/*
 * Exercises CFEventGatewayAdapter in both directions through the RMI registry: Flex messages sent
 * through invoke to a gateway bound at cfeventgateway/<id>, and gateway pushes through the proxy
 * bound at cfeventadapter/<destination>. One MessageService, shared by every test, creates each
 * destination and adapter, and its override records what adapters hand it. Each test binds its own
 * fake gateway under a distinct id, so bindings made by earlier tests don't change its results.
 */
package coldfusion.flex;

import static org.junit.Assert.*;

import coldfusion.eventgateway.flex.rmi.CFToFlexProxy;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;

import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.HttpFlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class CFEventGatewayAdapterTest
{
	/**
	 * Shared and never cleared; only pushFromGatewayReachesMessageService pushes into it, which is
	 * why that test can expect exactly one entry.
	 */
	static List<Message> serviced = new ArrayList<>();
	/**
	 * Records messages instead of delivering them to subscribers, so a push can be checked without
	 * any clients.
	 */
	static MessageService service = new MessageService(false) {
		public void serviceMessageFromAdapter(Message message, boolean sendToAllSubscribers) {
			serviced.add(message);
		}
	};

	static {
		service.setId("message-service");
		service.setMessageBroker(new MessageBroker(false));
		// The "cfgateway" id registered here is the one createAdapter looks up in adapter().
		service.registerAdapter("cfgateway", CFEventGatewayAdapter.class.getName());
	}

	/** Wires the adapter for a destination as BlazeDS does. */
	static CFEventGatewayAdapter adapter(String destinationId, String... properties)
	{
		CFEventGatewayAdapter adapter = (CFEventGatewayAdapter) service.createDestination(destinationId).createAdapter("cfgateway");
		ConfigMap map = new ConfigMap();
		// Properties come as key, value pairs: ("gatewayid", "gw") adds one property, and an odd
		// count throws at properties[i + 1].
		for (int i = 0; i < properties.length; i += 2) {
			map.addProperty(properties[i], properties[i + 1]);
		}
		adapter.initialize("cfgateway", new ConfigMap());
		adapter.initialize("cfgateway", new ConfigMap());
		// Only this last initialize call receives the pairs built above.
		adapter.initialize("cfgateway", map);
		return adapter;
	}

	/** Plays the event gateway bound at cfeventgateway/<id>, answering with its own boolean. */
	static List<AsyncMessage> gateway(String id, boolean answer) throws Exception
	{
		List<AsyncMessage> received = new ArrayList<>();
		// ArrayList.add returns true, so the proxy always answers with the given boolean after
		// recording the message.
		FlexToCFProxy proxy = message -> received.add(message) && answer;
		// Rebind replaces any earlier binding of the same name; port 0 exports on an anonymous
		// port.
		Naming.rebind("cfeventgateway/" + id, UnicastRemoteObject.exportObject(proxy, 0));
		return received;
	}

	static AsyncMessage message(String body, String gatewayid)
	{
		AsyncMessage message = new AsyncMessage();
		message.setBody(body);
		message.setHeader("gatewayid", gatewayid);
		return message;
	}

	static String fault(ThrowingRunnable run)
	{
		// Fails the test when no MessageException is thrown.
		return assertThrows(MessageException.class, run).getMessage();
	}

	@Test
	public void destinationIsSetUp() throws Exception
	{
		adapter("setup", "gatewayid", "gw");
		assertTrue(Naming.lookup("cfeventadapter/setup") instanceof CFToFlexProxy);
		assertTrue(fault(() -> adapter("nogateway", "gatewayhost", "localhost")).contains("Unable to find gatewayid property"));
	}

	@Test
	public void sendsToGateway() throws Exception
	{
		CFEventGatewayAdapter adapter = adapter("send", "gatewayid", "gw-send");
		List<AsyncMessage> received = gateway("gw-send", false);
		// With no gatewayid header, the configured id picks the gateway, and the gateway's false
		// comes back unchanged from invoke.
		assertEquals(false, adapter.invoke(message("hello", null)));
		assertEquals("hello", received.get(0).getBody());
	}

	@Test
	public void routesByHeaderWhenGatewayIdIsStar() throws Exception
	{
		CFEventGatewayAdapter adapter = adapter("star", "gatewayid", "*");
		List<AsyncMessage> received = gateway("gw-star", true);
		assertEquals(true, adapter.invoke(message("routed", "gw-star")));
		assertEquals("routed", received.get(0).getBody());
		// With "*" there is no configured gateway to fall back on, so a message without the header
		// faults.
		assertTrue(fault(() -> adapter.invoke(message("lost", null))).contains("Message header 'gatewayid' required"));
	}

	@Test
	public void addsCredentialHeaders() throws Exception
	{
		CFEventGatewayAdapter adapter = adapter("creds", "gatewayid", "gw-creds", "remote-username", "bob", "remote-password", "pw");
		List<AsyncMessage> received = gateway("gw-creds", true);
		adapter.invoke(message("configured", null));
		FlexSession session = new HttpFlexSession();
		// Session credentials for this service and destination take the place of the configured
		// remote-username and remote-password.
		session.putRemoteCredentials(new FlexRemoteCredentials("message-service", "creds", "ann", "secret"));
		FlexContext.setThreadLocalSession(session);
		try {
			adapter.invoke(message("session", null));
		} finally {
			// Clears the thread-local session so that later tests on this thread run without
			// credentials.
			FlexContext.setThreadLocalSession(null);
		}
		assertEquals("bob", received.get(0).getHeader("CFusername"));
		assertEquals("pw", received.get(0).getHeader("CFpassword"));
		assertEquals("ann", received.get(1).getHeader("CFusername"));
		assertEquals("secret", received.get(1).getHeader("CFpassword"));
	}

	@Test
	public void faultsWhenGatewayIsMissingOrFails() throws Exception
	{
		CFEventGatewayAdapter unbound = adapter("unbound", "gatewayid", "gw-none");
		assertTrue(fault(() -> unbound.invoke(message("x", null))).contains("Unable to find ColdFusion gateway 'gw-none'"));
		CFEventGatewayAdapter failing = adapter("failing", "gatewayid", "gw-fails");
		FlexToCFProxy proxy = message -> { throw new IllegalStateException("gateway down"); };
		Naming.rebind("cfeventgateway/gw-fails", UnicastRemoteObject.exportObject(proxy, 0));
		// The gateway's own exception message is carried into the fault text.
		assertTrue(fault(() -> failing.invoke(message("x", null))).contains("Unable to send message to CF Gateway 'gw-fails': gateway down"));
	}

	@Test
	public void pushFromGatewayReachesMessageService() throws Exception
	{
		adapter("push", "gatewayid", "gw");
		((CFToFlexProxy) Naming.lookup("cfeventadapter/push")).sendToFlex(message("pushed", null));
		assertEquals("pushed", serviced.get(0).getBody());
		adapter("refused", "gatewayid", "gw", "allowedIPs", "192.0.2.1");
		CFToFlexProxy refused = (CFToFlexProxy) Naming.lookup("cfeventadapter/refused");
		String local = InetAddress.getLocalHost().getHostAddress();
		// The caller is in this JVM, so the host checked is the local address, which is not in the
		// allowed list.
		assertEquals("Host " + local + " is not allowed to send messages to Flex",
			assertThrows(SecurityException.class, () -> refused.sendToFlex(message("kept", null))).getMessage());
		// The refused push never reached the message service.
		assertEquals(1, serviced.size());
	}

	@Test
	public void verifyHostRules() throws Exception
	{
		String local = InetAddress.getLocalHost().getHostAddress();
		// allowedIPs is a comma-separated list; any host outside it is refused.
		CFEventGatewayAdapter listed = adapter("listed", "gatewayid", "gw", "allowedIPs", "192.0.2.1, 192.0.2.2");
		assertTrue(listed.verifyHost("192.0.2.2"));
		assertFalse(listed.verifyHost(local));
		CFEventGatewayAdapter unlisted = adapter("unlisted", "gatewayid", "gw");
		// Without allowedIPs, the local address is accepted while another address or an
		// unresolvable name is refused.
		assertTrue(unlisted.verifyHost(local));
		assertFalse(unlisted.verifyHost("192.0.2.1"));
		assertFalse(unlisted.verifyHost("no-such-host.invalid"));
	}
}

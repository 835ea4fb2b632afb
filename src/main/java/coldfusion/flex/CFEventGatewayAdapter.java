package coldfusion.flex;

import coldfusion.eventgateway.flex.rmi.CFToFlexProxyServer;
import coldfusion.eventgateway.flex.rmi.FlexGatewayRMIRegistry;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;

import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.ServiceAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

public class CFEventGatewayAdapter extends ServiceAdapter 
{ 
	public static final String GATEWAYID = "gatewayid";
    public static final String GATEWAYHOST = "gatewayhost";
    public static final String ALLOWEDIPS = "allowedIPs";

	private final String REMOTE_USERNAME  = "remote-username";
	private final String REMOTE_PASSWORD  = "remote-password";
	private final String CFUSERNAME = "CFusername";
	private final String CFPASSWORD = "CFpassword";
	private String       LOG_CATEGORY = "Message.coldfusion"; 
	private Logger       log = Log.getLogger(LOG_CATEGORY);

	private String       gatewayid;
	private String       host;
	private String[]     allowedIPs = null;
    private String       username;
    private String       password;
	
	public CFEventGatewayAdapter()
	{
		super(false);
	}

	public void initialize(String id, ConfigMap destinationSettings) 
	{
		super.initialize(id, destinationSettings);
		// BlazeDS passes the service's, the adapter's and then the destination's properties
		if (destinationSettings.isEmpty()) {
			return;
		}

		gatewayid = destinationSettings.getProperty(GATEWAYID);
		if (gatewayid == null) {
			throw new MessageException("Destination id = " + getDestination().getId() + 
				": Unable to find " + GATEWAYID + " property - don't know where to send messages");
		} else {
			gatewayid = gatewayid.trim();
		}

		host = destinationSettings.getProperty(GATEWAYHOST);
		if (host != null) {
			host = host.trim();
		} 
		// Loopback hosts are treated as the local registry
		if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
			host = null;
		}

		username = destinationSettings.getPropertyAsString(REMOTE_USERNAME, null);
		password = destinationSettings.getPropertyAsString(REMOTE_PASSWORD, null);

		// Get list of valid ip addresses, if any...
		String iplist = destinationSettings.getProperty(ALLOWEDIPS);
		if (iplist != null) {
			StringTokenizer tok = new StringTokenizer( iplist, "," );
			String[] ipArray = new String[tok.countTokens()];
			int i = 0;
			while ( tok.hasMoreTokens() ) {
				ipArray[i++] = tok.nextToken().trim();
			}
			// A list with no tokens, such as "" or ",,", leaves allowedIPs null, so verifyHost
			// falls back to accepting only the local host address.
			if (ipArray.length > 0) {
				allowedIPs = ipArray;
			} else {
				allowedIPs = null;
			}
		}

		initializeAdapter();
	}
        
	public Object invoke( Message message )
	{
		String gwid = gatewayid;
		AsyncMessage asyncMessage;
		// A gatewayid of "*" means each message names its own gateway in its header. A missing or
		// non-String header is rejected rather than sent to a default.
		if ("*".equals(gatewayid)) {
			Object o = message.getHeader(GATEWAYID);
			if (o instanceof String) {
				gwid = (String) o;
			} else {
				throw new MessageException("Message header '" + GATEWAYID + "' required in message when sending to destination '" + 
					getDestination().getId() + "'");
			}
		}

		FlexToCFProxy proxy = findCFProxy(gwid);
		asyncMessage = (AsyncMessage) message;
		log.debug("[CFEventGatewayAdapter] Sending message to ColdFusion Event Gateway '" + gwid + "':\n" + asyncMessage.toString());

		// The password is set whenever a username is configured, even if the password itself is
		// null.
		if( username != null ){
			asyncMessage.setHeader( CFUSERNAME, username );
			asyncMessage.setHeader( CFPASSWORD, password );
		}

		FlexSession session = FlexContext.getFlexSession();
		if( session != null ) { 
			// Session credentials are applied after the configured remote-username and password,
			// so when the session has them they override the destination's values.
			FlexRemoteCredentials creds = session.getRemoteCredentials( getDestination().getService().getId() , getDestination().getId() ); 
  			if( creds != null ) { 
				asyncMessage.setHeader( CFUSERNAME, creds.getUsername() );
				asyncMessage.setHeader( CFPASSWORD, creds.getCredentials() );
            } 
        }

		try {
			// Any failure from the proxy, including RuntimeExceptions and Errors, is wrapped in a
			// MessageException that names the gateway id.
			return proxy.sendToCFGateway(asyncMessage);
		} catch (Throwable ex) {
			throw new MessageException("Unable to send message to CF Gateway '" + gwid + "': " + ex.getMessage(), ex);
		}
	}

	public void send( AsyncMessage flexMessage )
	{
		if (flexMessage != null) {
			log.debug("[CFEventGatewayAdapter] Received message from ColdFusion Event Gateway:\n" + flexMessage.toString());
			((MessageService) getDestination().getService()).serviceMessageFromAdapter(flexMessage, true);
		}
	}

	public void setupAdapterControl( Destination destination ) {}

	/** 
	 * Registers this adapter so that ColdFusion can use it as the message destination
	 * when sending messages back to Flex
	 */
	private void initializeAdapter() throws MessageException {
		try {
			CFToFlexProxyServer proxy = new CFToFlexProxyServer( this );
			// Without specifying a host, we will register on the local registry
			String nameToExport = "cfeventadapter/" + getDestination().getId();
			// rebind replaces any existing binding for this destination id, so calling this again
			// after a registry restart does not fail.
			Naming.rebind(nameToExport, proxy);
			log.debug("[CFEventGatewayAdapter] Registered ColdFusion Event Gateway adapter at " + nameToExport);
		} catch (Exception e) {			
			String msg = "Problem registering RMI proxy for destination '" + getDestination().getId() + "': " + e.toString();
			log.error(msg, e);
			throw new MessageException(msg, e);
		}
	}
	
	/**
	 * Obtain the RMI proxy to the CF gateway corresponding to the specified gateway id.
	 * @param gwid
	 * @return FlexToCFProxy
	 * @throws MessageException
	 */
	private synchronized FlexToCFProxy findCFProxy(String gwid) throws MessageException {
		String name = "cfeventgateway/" + gwid;
		try {
			// location of rmi registry	
			if (host != null) {
				name = "//" + host + "/" + name;			
			}
			
			return (FlexToCFProxy) Naming.lookup(name);
		} catch (NotBoundException nbe) {
			String msg = "Unable to find ColdFusion gateway '" + gwid + "' in RMI registry" + 
				(host != null ? " on host " + host : "") + ". The gateway may not be running.";
			throw new MessageException(msg);
		} catch (RemoteException remex) {
			// If a host was specified and that host/registry could not be accessed, then
			// something is wrong.
			if (host != null) {
				throw new MessageException("Unable to contact the RMI registry on host " + host + " to look for gateway " 
					+ gwid + ": " + remex.toString());
			} else {
				// We were using the local registry but now can't access it, so re-start it.
				try {
					// Only the local registry is restarted. A restarted registry has lost its
					// bindings, so this adapter is bound again before retrying the lookup.
					FlexGatewayRMIRegistry.forceStartRegistry();
					// Also have to re-register our remote adapter
					initializeAdapter();
					return (FlexToCFProxy) Naming.lookup(name);
				} catch (Exception e) {
					// Finally, just give up...
					throw new MessageException("Unable to find gateway '" + gwid + "' in RMI registry: " + e.toString(), e);
				}
			}
		} catch (Exception e) {
			throw new MessageException("Unable to find gateway '" + gwid + "' in RMI registry: " + e.toString(), e);
		}
	}

	/**
	 * Verifies that a request comes from an acceptable host.
	 *
	 * If allowed ip addresses were configured, the caller must resolve to one of them.
	 * Else, only allow connection from the local host address.
	 * @param host Hostname (or ip address) of user.
	 *
	 * @return True if this is ok, else false...
	 */
	public boolean verifyHost(String host) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			String remote = addr.getHostAddress();

			if (allowedIPs != null && allowedIPs.length > 0) {
				for (int i = 0; i < allowedIPs.length; i++) {
					// The resolved address is compared as an exact string, so each entry must be a
					// literal IP address as getHostAddress formats it.
					if (allowedIPs[i].equals(remote)) {
						return true;
					}
				}
				return false;
			} else {
				InetAddress localhost = InetAddress.getLocalHost();
				if ( !localhost.getHostAddress().equals(remote) ) {
					return false;
				} else {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			// A host name that cannot be resolved is refused.
			return false;
		}
	}
	
	/**
	 * This makes sure that an active RMI registry is running to allow
	 * the gateway adapters to communicate with the CF gateways and vice-versa.
	 */
	static {
		// Runs once when the class loads, before any adapter instance binds itself in
		// initializeAdapter.
		FlexGatewayRMIRegistry.startRegistry();		
	}
	
}

package coldfusion.eventgateway.flex.rmi;

import flex.messaging.log.Log;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * The RMI registry on the default port of this machine, through which the Flex adapters
 * and the ColdFusion event gateways find each other.
 */
public class FlexGatewayRMIRegistry
{
	/**
	 * Makes sure that a registry answers, creating one in this JVM when none does.
	 */
	public static synchronized void startRegistry()
	{
		try {
			LocateRegistry.getRegistry().list();
		} catch (RemoteException e) {
			try {
				forceStartRegistry();
			} catch (RemoteException ex) {
				throw new IllegalStateException("Unable to start the RMI registry: " + ex, ex);
			}
		}
	}

	/**
	 * Creates a registry in this JVM, such as when the one in use has gone away.
	 */
	public static synchronized void forceStartRegistry() throws RemoteException
	{
		LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		Log.getLogger("Message.coldfusion").info("[FlexGatewayRMIRegistry] Started RMI registry on port " + Registry.REGISTRY_PORT);
	}
}

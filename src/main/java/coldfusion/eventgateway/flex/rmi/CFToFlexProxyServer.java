package coldfusion.eventgateway.flex.rmi;

import coldfusion.flex.CFEventGatewayAdapter;

import flex.messaging.messages.AsyncMessage;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The remote object that a CFEventGatewayAdapter binds for its destination: it hands
 * the messages of allowed hosts to the adapter.
 */
public class CFToFlexProxyServer extends UnicastRemoteObject implements CFToFlexProxy
{
	private CFEventGatewayAdapter adapter;

	public CFToFlexProxyServer(CFEventGatewayAdapter adapter) throws RemoteException
	{
		this.adapter = adapter;
	}

	public void sendToFlex(AsyncMessage message) throws RemoteException
	{
		String host;
		try {
			host = getClientHost();
		} catch (ServerNotActiveException e) {
			throw new RemoteException(e.toString(), e);
		}
		if (!adapter.verifyHost(host)) {
			throw new SecurityException("Host " + host + " is not allowed to send messages to Flex");
		}
		adapter.send(message);
	}
}

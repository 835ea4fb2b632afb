package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A ColdFusion event gateway, bound at cfeventgateway/<gatewayid>: it receives the
 * messages published to a Flex destination and answers whether it took them.
 */
public interface FlexToCFProxy extends Remote
{
	public boolean sendToCFGateway(AsyncMessage message) throws RemoteException;
}

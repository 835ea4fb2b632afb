package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A Flex destination, bound at cfeventadapter/<destination id>: a ColdFusion event
 * gateway sends its messages to the destination's subscribers through it.
 */
public interface CFToFlexProxy extends Remote
{
	public void sendToFlex(AsyncMessage message) throws RemoteException;
}

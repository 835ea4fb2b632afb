// Stand-in for a ColdFusion event gateway, a server that can't be had here: it plays the gateway
// side of the RMI link so that the adapter can be tried by hand. Run it as the README says:
//   java -cp "target/classes:$(cat target/cp.txt)" stubs/EventGateway.java GATEWAYID DESTINATION
// It binds itself at cfeventgateway/GATEWAYID, prints each message from Flex and answers true;
// each line typed on its input is sent to Flex through cfeventadapter/DESTINATION.
import coldfusion.eventgateway.flex.rmi.CFToFlexProxy;
import coldfusion.eventgateway.flex.rmi.FlexGatewayRMIRegistry;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.Naming;
import java.rmi.server.UnicastRemoteObject;

public class EventGateway implements FlexToCFProxy {
    public boolean sendToCFGateway(AsyncMessage message) {
        System.out.println("received: " + message.getBody() + " headers: " + message.getHeaders());
        return true;
    }

    public static void main(String[] args) throws Exception {
        FlexGatewayRMIRegistry.startRegistry();
        Naming.rebind("cfeventgateway/" + args[0], UnicastRemoteObject.exportObject(new EventGateway(), 0));
        System.out.println("bound cfeventgateway/" + args[0] + "; each line typed is sent to " + args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            AsyncMessage message = new AsyncMessage();
            message.setMessageId(UUIDUtils.createUUID());
            message.setDestination(args[1]);
            message.setBody(line);
            try {
                ((CFToFlexProxy) Naming.lookup("cfeventadapter/" + args[1])).sendToFlex(message);
                System.out.println("sent: " + line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}

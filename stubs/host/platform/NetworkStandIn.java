// The platform's Network under Robolectric (src/test/resources/robolectric.properties names it for
// every test and the runner): Robolectric's shadow, which keeps the sockets bound to a network, plus
// getAllByName, which the framework does through an Android-only lookup on that network
// (InetAddress.getAllByNameOnNet) that the JVM lacks; here this machine's lookup answers (the
// stand-ins' hosts file). Both are logged under the tag "Network" (-Drobolectric.logging=stdout).
package platform;

import android.net.Network;
import android.util.Log;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkStandIn extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        Log.i("Network", "network " + getNetId() + " resolves " + host);
        return InetAddress.getAllByName(host);
    }

    @Override
    @Implementation
    protected void bindSocket(Socket socket) {
        Log.i("Network", "network " + getNetId() + " binds a socket");
        super.bindSocket(socket);
    }
}

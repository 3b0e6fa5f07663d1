// The platform's VpnService under Robolectric (src/test/resources/robolectric.properties names it
// for every test and the runner). Robolectric's own shadow protects a Socket; the framework's
// protect(DatagramSocket) reads an Android-only file-descriptor member that the JVM lacks, so here
// a DatagramSocket is protected the same way (the service is this device's VPN app).
package platform;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import java.net.DatagramSocket;
import java.net.Socket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class VpnServiceStandIn extends ShadowVpnService {
    /** Each test starts with Android's consent not yet given, as with Robolectric's own shadow. */
    @Resetter
    public static synchronized void reset() {
        ShadowVpnService.reset();
    }

    @Implementation
    protected static Intent prepare(Context context) {
        return ShadowVpnService.prepare(context);
    }

    /**
     * Both protect methods always answer true; Android's can answer false.
     */
    @Implementation
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}

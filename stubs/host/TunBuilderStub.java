/*
 * Host stand-in (not the app's code): the device's tun interface. Robolectric has no VPN, so
 * VpnService.Builder.establish hands back the descriptor of a loopback UDP socket connected to
 * "peer": one packet a read and a write, as a tun gives them; a test or the launcher plays the
 * network on "peer". The socket stays in "tun" until the next establish, since a collected channel
 * closes its descriptor. Reading the descriptor needs --add-opens java.base/sun.nio.ch. The address,
 * route and DNS calls parse with an Android-only InetAddress method, so here they only chain.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class TunBuilderStub {
    public static volatile DatagramChannel peer, tun;
    @RealObject VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return real; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return real; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel tun = DatagramChannel.open().bind(any), net = DatagramChannel.open().bind(any);
        tun.connect(net.getLocalAddress());
        net.connect(tun.getLocalAddress());
        peer = net;
        TunBuilderStub.tun = tun;
        java.lang.reflect.Method fd = tun.getClass().getMethod("getFD");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.invoke(tun));
    }
}

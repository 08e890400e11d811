// Stand-in for the Go frp client behind torrivo.Torrivo's native methods (gomobile), which can't be
// had here: a Robolectric shadow, listed in robolectric.properties. Like the client, start() dials
// the server over TCP (handing the socket's descriptor to the Binder before it connects), presents
// the token, and blocks while the connection holds; a refusal or a drop ends it with an exception,
// stop() ends it quietly. The server side is com.drarilio.standin.FrpServerStandIn.
package torrivo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Torrivo.class)
public class ShadowTorrivo {
    private static SocketChannel current;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static void start(String serverAddr, String token, Binder binder) throws Exception {
        int colon = serverAddr.lastIndexOf(':');
        InetSocketAddress server = new InetSocketAddress(
                serverAddr.substring(0, colon), Integer.parseInt(serverAddr.substring(colon + 1)));
        SocketChannel ch = SocketChannel.open();
        synchronized (ShadowTorrivo.class) {
            current = ch;
        }
        try {
            binder.bindSocket(descriptor(ch));
            ch.connect(server);
            ch.write(StandardCharsets.UTF_8.encode("LOGIN " + token + "\n"));
            BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(ch), StandardCharsets.UTF_8));
            String answer = in.readLine();
            if (!"OK".equals(answer)) throw new IOException("login to " + serverAddr + " refused: " + answer);
            while (in.read() != -1) {
                // the connection is held until the server closes it or stop() does
            }
            if (isCurrent(ch)) throw new IOException("connection to " + serverAddr + " closed by server");
        } catch (IOException e) {
            if (isCurrent(ch)) throw e;
        } finally {
            synchronized (ShadowTorrivo.class) {
                if (current == ch) current = null;
            }
            ch.close();
        }
    }

    @Implementation
    protected static void stop() throws IOException {
        SocketChannel ch;
        synchronized (ShadowTorrivo.class) {
            ch = current;
            current = null;
        }
        if (ch != null) ch.close();
    }

    private static synchronized boolean isCurrent(SocketChannel ch) {
        return current == ch;
    }

    private static long descriptor(SocketChannel ch) throws ReflectiveOperationException {
        Field f = ch.getClass().getDeclaredField("fdVal");
        f.setAccessible(true);
        return f.getInt(ch);
    }
}

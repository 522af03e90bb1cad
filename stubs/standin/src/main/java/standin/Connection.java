package standin;

import com.dallerio.rollcall.jrollfluid.JRollFluid;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One TCP connection of a client, read on its own thread. It carries many client sessions; the
 * sessions and listing cursors opened over it live here and end with it.
 */
final class Connection extends Thread {

    /** A listing opened by GETFUNC, FILEDIR, GETDEVLIST or GETLOCDEVMAP and walked by GETNEXTPKT. */
    static final class Cursor {
        final int kind;
        final Unit unit;
        final int partial;
        final List<?> items;

        Cursor(int kind, Unit unit, int partial, List<?> items) {
            this.kind = kind;
            this.unit = unit;
            this.partial = partial;
            this.items = items;
        }
    }

    private final Socket socket;
    private final Network network;
    private final DataOutputStream out;
    /** Sessions by the unit-side session index that the client addresses. */
    final Map<Integer, Network.Session> sessions = new HashMap<Integer, Network.Session>();
    /** Listing cursors by the client's source index. */
    final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();

    Connection(Socket socket, Network network) throws IOException {
        super("standin connection " + socket.getRemoteSocketAddress());
        this.socket = socket;
        this.network = network;
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                JRollFluid request = new JRollFluid();
                boolean parsed = true;
                try {
                    request.rxPacket(in);
                } catch (RuntimeException e) {
                    // A packet type the payload tables do not know: the frame has been read whole,
                    // so the stream is still in step.
                    parsed = false;
                }
                Network.send(network.handle(this, request, parsed));
            }
        } catch (IOException e) {
            // closed by the client or by stop()
        } finally {
            close();
            Network.send(network.closed(this));
        }
    }

    synchronized void send(JRollFluid packet) {
        try {
            packet.txPacket(out);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

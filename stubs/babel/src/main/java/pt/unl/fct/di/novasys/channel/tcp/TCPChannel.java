/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.channel.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A TCP channel of one protocol. Frames are an int length, the message id, the sender protocol id
 * and the serialized message. The connecting side first sends its listening address, so senders
 * and event hosts are addresses a reply can be sent to. Messages for a connection still being
 * opened wait for it; a message to a host with neither an outgoing nor an incoming connection is
 * dropped with a log line. A failed connection attempt is reported after a one-second pause, so a
 * protocol that retries at once does not spin while its peer is not up yet.
 */
public class TCPChannel {

    private static final Logger logger = LogManager.getLogger(TCPChannel.class);
    private static final AtomicInteger ids = new AtomicInteger();

    private final int id = ids.incrementAndGet();
    private final GenericProtocol owner;
    private final Host self;
    private final ServerSocket server;
    private final Map<Short, ISerializer<? extends ProtoMessage>> serializers = new ConcurrentHashMap<>();
    private final Map<Host, Connection> out = new ConcurrentHashMap<>();
    private final Map<Host, Connection> in = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public TCPChannel(GenericProtocol owner, Properties props) throws IOException {
        this.owner = owner;
        this.self = new Host(InetAddress.getByName(props.getProperty("address")), Integer.parseInt(props.getProperty("port")));
        this.server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(self.getAddress(), self.getPort()));
        Thread t = new Thread(this::acceptLoop, "tcp-accept-" + self);
        t.setDaemon(true);
        t.start();
    }

    public int getId() {
        return id;
    }

    public void registerSerializer(short msgId, ISerializer<? extends ProtoMessage> serializer) {
        serializers.put(msgId, serializer);
    }

    public void openConnection(Host peer) {
        Connection c = new Connection(peer);
        if (out.putIfAbsent(peer, c) != null)
            return;
        Thread t = new Thread(() -> c.connect(), "tcp-out-" + peer);
        t.setDaemon(true);
        t.start();
    }

    public void closeConnection(Host peer) {
        Connection c = out.remove(peer);
        if (c != null)
            c.close();
    }

    public void sendMessage(ProtoMessage msg, Host peer, short sourceProto) {
        Connection c = out.get(peer);
        if (c == null)
            c = in.get(peer);
        if (c == null) {
            logger.warn("No connection to {}, message {} dropped", peer, msg.getId());
            return;
        }
        try {
            c.send(encode(msg, sourceProto));
        } catch (IOException e) {
            logger.error("Could not serialize message {}", msg.getId(), e);
        }
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing
        }
        out.values().forEach(Connection::close);
        in.values().forEach(Connection::close);
    }

    @SuppressWarnings("unchecked")
    private byte[] encode(ProtoMessage msg, short sourceProto) throws IOException {
        ISerializer<ProtoMessage> s = (ISerializer<ProtoMessage>) serializers.get(msg.getId());
        if (s == null)
            throw new IOException("No serializer for message " + msg.getId());
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(msg.getId());
        buf.writeShort(sourceProto);
        s.serialize(msg, buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private void deliver(byte[] frame, Host from) throws IOException {
        ByteBuf buf = Unpooled.wrappedBuffer(frame);
        short msgId = buf.readShort();
        short sourceProto = buf.readShort();
        ISerializer<? extends ProtoMessage> s = serializers.get(msgId);
        if (s == null) {
            logger.warn("No serializer for message {} from {}, dropped", msgId, from);
            return;
        }
        owner.deliverMessage(id, s.deserialize(buf), from, sourceProto);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serveIncoming(socket), "tcp-in-" + self);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed)
                    logger.error("Accept failed on {}", self, e);
            }
        }
    }

    private void serveIncoming(Socket socket) {
        Host peer;
        Connection c;
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] hello = new byte[input.readInt()];
            input.readFully(hello);
            peer = Host.serializer.deserialize(Unpooled.wrappedBuffer(hello));
            c = new Connection(peer);
            c.attach(socket);
            Connection old = in.put(peer, c);
            if (old != null)
                old.close();
        } catch (IOException e) {
            logger.warn("Incoming connection without greeting", e);
            return;
        }
        owner.deliverEvent(id, new InConnectionUp(peer, null));
        Throwable cause = c.readLoop();
        if (in.remove(peer, c))
            owner.deliverEvent(id, new InConnectionDown(peer, cause));
    }

    /** One TCP connection; writes are framed and serialized on the connection object. */
    private class Connection {
        private final Host peer;
        private Socket socket;
        private DataOutputStream output;
        private final List<byte[]> waiting = new ArrayList<>();
        private boolean closedByUs;

        Connection(Host peer) {
            this.peer = peer;
        }

        synchronized void attach(Socket s) throws IOException {
            socket = s;
            output = new DataOutputStream(s.getOutputStream());
        }

        void connect() {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(peer.getAddress(), peer.getPort()), 5000);
                s.setTcpNoDelay(true);
                ByteBuf hello = Unpooled.buffer();
                Host.serializer.serialize(self, hello);
                byte[] bytes = new byte[hello.readableBytes()];
                hello.readBytes(bytes);
                synchronized (this) {
                    if (closedByUs) {
                        s.close();
                        return;
                    }
                    attach(s);
                    write(bytes);
                    for (byte[] frame : waiting)
                        write(frame);
                    waiting.clear();
                }
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // already failed
                }
                synchronized (this) {
                    // Messages queued for this connection are thrown away here, and the failure
                    // event below gets only the host and the cause; real Babel's
                    // OutConnectionFailed instead hands the pending messages back to the protocol.
                    waiting.clear();
                }
                try {
                    // Real Babel reports the failed attempt as soon as the connect fails, without
                    // this one-second pause.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                boolean mine = out.remove(peer, this);
                if (mine)
                    owner.deliverEvent(id, new OutConnectionFailed<>(peer, e));
                return;
            }
            owner.deliverEvent(id, new OutConnectionUp(peer, null));
            Throwable cause = readLoop();
            if (out.remove(peer, this))
                owner.deliverEvent(id, new OutConnectionDown(peer, cause));
        }

        synchronized void send(byte[] frame) {
            if (closedByUs)
                return;
            if (output == null) {
                waiting.add(frame);
                return;
            }
            try {
                write(frame);
            } catch (IOException e) {
                logger.warn("Send to {} failed", peer, e);
            }
        }

        private void write(byte[] frame) throws IOException {
            output.writeInt(frame.length);
            output.write(frame);
            output.flush();
        }

        Throwable readLoop() {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[input.readInt()];
                    input.readFully(frame);
                    deliver(frame, peer);
                }
            } catch (IOException e) {
                return e;
            }
        }

        synchronized void close() {
            closedByUs = true;
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                // closing
            }
        }
    }
}

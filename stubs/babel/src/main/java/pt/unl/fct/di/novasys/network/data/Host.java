/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.network.data;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.network.ISerializer;

/** A listening address: value equality on address and port; ordered by address bytes, then port. */
public class Host implements Comparable<Host> {

    private final InetAddress address;
    private final int port;

    public Host(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Host)) return false;
        Host h = (Host) o;
        return port == h.port && address.equals(h.address);
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + port;
    }

    @Override
    public int compareTo(Host o) {
        int c = Arrays.compare(address.getAddress(), o.address.getAddress());
        return c != 0 ? c : Integer.compare(port, o.port);
    }

    @Override
    public String toString() {
        return address.getHostAddress() + ":" + port;
    }

    public static final ISerializer<Host> serializer = new ISerializer<Host>() {
        @Override
        public void serialize(Host host, ByteBuf out) {
            byte[] addr = host.address.getAddress();
            out.writeByte(addr.length);
            out.writeBytes(addr);
            out.writeInt(host.port);
        }

        @Override
        public Host deserialize(ByteBuf in) throws IOException {
            byte[] addr = new byte[in.readByte()];
            in.readBytes(addr);
            return new Host(InetAddress.getByAddress(addr), in.readInt());
        }
    };
}

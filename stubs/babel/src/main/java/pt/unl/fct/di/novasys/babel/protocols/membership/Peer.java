/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.membership;

import java.net.InetAddress;

import pt.unl.fct.di.novasys.network.data.Host;

/** A member of the system; equal to the Host with the same address and port. */
public class Peer extends Host {

    public Peer(InetAddress address, int port) {
        super(address, port);
    }
}

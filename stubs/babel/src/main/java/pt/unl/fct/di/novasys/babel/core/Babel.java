/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.core;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;

/** The runtime of one node: registers protocols, inits them, starts them. A JVM may hold several. */
public class Babel {

    private final Map<Short, GenericProtocol> protocols = new ConcurrentHashMap<>();

    public void registerProtocol(GenericProtocol protocol) throws HandlerRegistrationException {
        if (protocols.putIfAbsent(protocol.getProtoId(), protocol) != null)
            throw new HandlerRegistrationException("Protocol " + protocol.getProtoId() + " already registered");
        protocol.setBabel(this);
    }

    /** Calls init on every protocol with the given properties, then starts their event loops. */
    public void start(Properties props) throws HandlerRegistrationException, IOException {
        for (GenericProtocol p : protocols.values())
            p.init(props);
        for (GenericProtocol p : protocols.values())
            p.start();
    }

    public void stop() {
        protocols.values().forEach(GenericProtocol::stop);
    }

    GenericProtocol getProtocol(short id) {
        return protocols.get(id);
    }

    Collection<GenericProtocol> getProtocols() {
        return protocols.values();
    }
}

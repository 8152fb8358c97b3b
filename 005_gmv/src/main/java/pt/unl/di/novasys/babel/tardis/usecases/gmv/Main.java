package pt.unl.di.novasys.babel.tardis.usecases.gmv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import pt.unl.di.novasys.babel.tardis.usecases.gmv.application.GMVNimbusApplication;
import pt.unl.di.novasys.stubs.gps.GPS;
import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.membership.Peer;
import pt.unl.fct.di.novasys.babel.protocols.membership.StaticMembership;
import pt.unl.fct.di.novasys.nimbus.Nimbus;

/**
 * Starts one GMV node: membership, the store, the replication core the configuration names and
 * the application, and a positioning device when the configuration names positions. Arguments: a configuration file, then key=value overrides.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "config/bootstrap.properties")) {
            props.load(in);
        }
        for (int i = 1; i < args.length; i++)
            props.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        createNode(props).start(props);
        // The protocols run on their own threads until the process is stopped.
        Thread.currentThread().join();
    }

    /** Builds a node from its configuration, not yet started. */
    public static Babel createNode(Properties props) throws Exception {
        // The cores read their channel from their own keys: fill them from address and port.
        for (String core : new String[] { "NimbusReplicationCore", "ReplicationCore" }) {
            props.putIfAbsent(core + ".channel.address", props.getProperty("address"));
            props.putIfAbsent(core + ".channel.port", props.getProperty("port"));
        }
        props.putIfAbsent("ReplicationCore.storageSystemID", String.valueOf(Nimbus.PROTOCOL_ID));
        Peer myself = new Peer(InetAddress.getByName(props.getProperty("address")), Integer.parseInt(props.getProperty("port")));

        Babel babel = new Babel();
        babel.registerProtocol(new StaticMembership());
        babel.registerProtocol(new Nimbus(myself, props));
        babel.registerProtocol((GenericProtocol) Class.forName(props.getProperty("replication.core"))
                .getConstructor(Peer.class, Properties.class).newInstance(myself, props));
        babel.registerProtocol(new GMVNimbusApplication());
        if (props.containsKey("gps.positions"))
            babel.registerProtocol(new GPS());
        return babel;
    }
}

/*
 * Pairs a host with the time it was last seen connected. Equality and hash depend only on the
 * host. The time can therefore be changed through the setter without changing how an instance
 * compares, and a ConnectedHost also counts as equal to the plain Host it wraps.
 */
package pt.unl.di.novasys.babel.nimbus.rc.partialentropypush.utils;

import pt.unl.fct.di.novasys.network.data.Host;

public class ConnectedHost {

    private Host host;
    private long lastConnectionTime;

    public ConnectedHost(Host host, long lastConnectionTime) {
        this.host = host;
        this.lastConnectionTime = lastConnectionTime;
    }

    /**
     * Stamps the current wall-clock time in milliseconds.
     */
    public ConnectedHost(Host host) {
        this.host = host;
        this.lastConnectionTime = System.currentTimeMillis();
    }

    public Host getHost() {
        return host;
    }

    public long getLastConnectionTime() {
        return lastConnectionTime;
    }

    public void setLastConnectionTime(long lastConnectionTime) {
        this.lastConnectionTime = lastConnectionTime;
    }

    @Override
    public int hashCode() {
        // Equal to the wrapped host's own hash, so a ConnectedHost and the Host it wraps hash
        // alike, which matches the equals rule below.
        return host.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        // A plain Host equal to the wrapped host counts as equal, even though it is not a
        // ConnectedHost.
        if(o instanceof Host host) {
            return host.equals(this.host);
        }
        if(!(o instanceof ConnectedHost other)) {
            return false;
        }
        return other.host.equals(this.host);
    }
}

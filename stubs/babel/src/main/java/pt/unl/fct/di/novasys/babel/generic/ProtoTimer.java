/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.generic;

public abstract class ProtoTimer implements Cloneable {

    private final short id;

    protected ProtoTimer(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }

    @Override
    public abstract ProtoTimer clone();
}

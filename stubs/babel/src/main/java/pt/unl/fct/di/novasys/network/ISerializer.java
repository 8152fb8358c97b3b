/* Stand-in for the Babel framework (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.network;

import java.io.IOException;

import io.netty.buffer.ByteBuf;

public interface ISerializer<T> {
    void serialize(T value, ByteBuf out) throws IOException;

    T deserialize(ByteBuf in) throws IOException;
}

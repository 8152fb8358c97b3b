/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum CommonOperationStatus {
    OK,
    ERROR;

    private static final CommonOperationStatus[] VALUES = values();

    public static final ISerializer<CommonOperationStatus> serializer = new ISerializer<CommonOperationStatus>() {

        @Override
        public void serialize(CommonOperationStatus status, ByteBuf out) {
            out.writeByte(status.ordinal());
        }

        @Override
        public CommonOperationStatus deserialize(ByteBuf in) throws IOException {
            int ordinal = in.readByte();
            if (ordinal < 0 || ordinal >= VALUES.length)
                throw new IOException("Unknown operation status " + ordinal);
            return VALUES[ordinal];
        }
    };
}

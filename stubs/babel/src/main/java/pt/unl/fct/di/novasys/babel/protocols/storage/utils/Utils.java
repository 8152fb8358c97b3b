/* Stand-in for the Babel storage protocol API (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.protocols.storage.utils;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public final class Utils {

    private Utils() {
    }

    /** Writes an int length followed by the UTF-8 bytes; null is written as length -1. */
    public static void encodeUTF8(String value, ByteBuf out) {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    /** Reads what {@link #encodeUTF8} wrote; length -1 gives null. */
    public static String decodeUTF8(ByteBuf in) {
        int length = in.readInt();
        if (length < 0)
            return null;
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.utils;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public class Utils {

    /** Writes an int byte length (-1 for null), then the UTF-8 bytes. */
    public static void encodeUTF8(String s, ByteBuf out) {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.writeBytes(b);
    }

    public static String decodeUTF8(ByteBuf in) {
        int n = in.readInt();
        if (n < 0) return null;
        byte[] b = new byte[n];
        in.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}

/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations;
import pt.unl.fct.di.novasys.babel.protocols.storage.datatypes.ReplicatedStructuresOperations.ReplicatedDataTypes;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedCreateStructOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.ReplicatedOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.common.CommonOperation;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationType;
import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;

public final class NimbusUtils {

    private static final byte REPLICATED_OPERATION = 0;
    private static final byte CREATE_STRUCT_OPERATION = 1;

    private NimbusUtils() {
    }

    /** @return a uniformly chosen element, or null if the collection is empty */
    public static <T> T random(Collection<T> elements) {
        if (elements.isEmpty()) return null;
        int index = ThreadLocalRandom.current().nextInt(elements.size());
        Iterator<T> it = elements.iterator();
        for (int i = 0; i < index; i++) it.next();
        return it.next();
    }

    /** @return a uniformly chosen element not equal to {@code except}, or null if there is none */
    public static <T> T randomExcept(Collection<T> elements, T except) {
        List<T> candidates = new ArrayList<>(elements.size());
        for (T e : elements)
            if (!Objects.equals(e, except)) candidates.add(e);
        return random(candidates);
    }

    /** Removes a uniformly chosen element from the list and returns it; null if the list is empty. */
    public static <T> T randomAndRemove(List<T> elements) {
        if (elements.isEmpty()) return null;
        return elements.remove(ThreadLocalRandom.current().nextInt(elements.size()));
    }

    /** Writes a {@link ReplicatedOperation} or a {@link ReplicatedCreateStructOperation}. */
    public static void serializeOperation(CommonOperation op, ByteBuf out) throws IOException {
        if (op instanceof ReplicatedOperation) {
            ReplicatedOperation r = (ReplicatedOperation) op;
            out.writeByte(REPLICATED_OPERATION);
            writeCommon(op, out);
            writeEnum(r.getStructureOperation(), out);
            SerializableType value = r.getValue();
            out.writeBoolean(value != null);
            if (value != null) value.serialize(out);
        } else if (op instanceof ReplicatedCreateStructOperation) {
            out.writeByte(CREATE_STRUCT_OPERATION);
            writeCommon(op, out);
            writeEnum(((ReplicatedCreateStructOperation) op).getDataType(), out);
        } else {
            throw new IOException("Cannot serialize operation " + (op == null ? null : op.getClass().getName()));
        }
    }

    /** Reads what {@link #serializeOperation} wrote. */
    public static CommonOperation deserializeOperation(ByteBuf in) throws IOException {
        byte kind = in.readByte();
        CommonOperationType type = readEnum(CommonOperationType.class, in);
        String objectID = Utils.decodeUTF8(in);
        switch (kind) {
            case REPLICATED_OPERATION: {
                ReplicatedStructuresOperations structureOp = readEnum(ReplicatedStructuresOperations.class, in);
                SerializableType value = in.readBoolean() ? SerializableType.deserialize(in) : null;
                return new ReplicatedOperation(type, objectID, structureOp, value);
            }
            case CREATE_STRUCT_OPERATION:
                return new ReplicatedCreateStructOperation(type, readEnum(ReplicatedDataTypes.class, in), objectID);
            default:
                throw new IOException("Unknown operation kind " + kind);
        }
    }

    private static void writeCommon(CommonOperation op, ByteBuf out) {
        writeEnum(op.getOperationType(), out);
        Utils.encodeUTF8(op.getObjectID(), out);
    }

    private static void writeEnum(Enum<?> value, ByteBuf out) {
        Utils.encodeUTF8(value == null ? null : value.name(), out);
    }

    private static <E extends Enum<E>> E readEnum(Class<E> type, ByteBuf in) throws IOException {
        String name = Utils.decodeUTF8(in);
        if (name == null) return null;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown " + type.getSimpleName() + " " + name, e);
        }
    }
}

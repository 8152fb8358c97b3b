/* Stand-in for the Babel CRDT library (not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.babel.crdts.delta.causal.implementations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import io.netty.buffer.ByteBuf;
import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTsTypes;
import pt.unl.fct.di.novasys.babel.crdts.utils.MatrixResult;
import pt.unl.fct.di.novasys.babel.crdts.utils.ReplicaID;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.SerializableType;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.CausalContext;
import pt.unl.fct.di.novasys.babel.crdts.utils.ordering.Dot;

/** A matrix whose cells are multi-value registers sharing this matrix's causal context. */
public class DeltaMatrix extends DeltaCausalCRDT {

    private record Cell(int row, int col) {
        @Override
        public String toString() {
            return "(" + row + "," + col + ")";
        }
    }

    private final TreeMap<Cell, TreeMap<Dot, SerializableType>> store =
            new TreeMap<>(Comparator.comparingInt(Cell::row).thenComparingInt(Cell::col));

    public DeltaMatrix(ReplicaID replicaID) {
        super(replicaID);
    }

    @Override
    public CRDTsTypes getType() {
        return CRDTsTypes.DMATRIX;
    }

    /**
     * The rows, each as wide as the widest written column; unwritten cells hold no value.
     * Empty when no cell was written.
     */
    public List<List<MatrixResult>> get() {
        int rows = 0, cols = 0;
        for (Cell c : store.keySet()) {
            rows = Math.max(rows, c.row + 1);
            cols = Math.max(cols, c.col + 1);
        }
        List<List<MatrixResult>> result = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            List<MatrixResult> row = new ArrayList<>();
            for (int c = 0; c < cols; c++) {
                Map<Dot, SerializableType> cell = store.get(new Cell(r, c));
                row.add(new MatrixResult(cell == null ? new LinkedHashSet<>() : new LinkedHashSet<>(cell.values())));
            }
            result.add(row);
        }
        return result;
    }

    /** Per cell, the multi-value join of both sides; cells left without dots are dropped. */
    @Override
    protected boolean joinStore(DeltaCausalCRDT other, CausalContext mine, CausalContext theirs) {
        Map<Cell, TreeMap<Dot, SerializableType>> o = ((DeltaMatrix) other).store;
        if (o == store) return false;
        boolean changed = false;
        for (Cell c : new ArrayList<>(store.keySet())) {
            changed |= DeltaMVRegister.joinDots(store.get(c), o.getOrDefault(c, new TreeMap<>()), mine, theirs);
            if (store.get(c).isEmpty()) store.remove(c);
        }
        for (Map.Entry<Cell, TreeMap<Dot, SerializableType>> e : o.entrySet()) {
            if (store.containsKey(e.getKey())) continue;
            TreeMap<Dot, SerializableType> cell = new TreeMap<>();
            changed |= DeltaMVRegister.joinDots(cell, e.getValue(), mine, theirs);
            if (!cell.isEmpty()) store.put(e.getKey(), cell);
        }
        return changed;
    }

    @Override
    public DeltaMatrix emptyCopy() {
        return new DeltaMatrix(replicaID);
    }

    @Override
    protected void serializeStore(ByteBuf out) throws IOException {
        out.writeInt(store.size());
        for (Map.Entry<Cell, TreeMap<Dot, SerializableType>> e : store.entrySet()) {
            out.writeInt(e.getKey().row);
            out.writeInt(e.getKey().col);
            DeltaMVRegister.writeDots(e.getValue(), out);
        }
    }

    @Override
    protected void deserializeStore(ByteBuf in) throws IOException {
        store.clear();
        for (int i = in.readInt(); i > 0; i--) {
            Cell c = new Cell(in.readInt(), in.readInt());
            TreeMap<Dot, SerializableType> dots = DeltaMVRegister.readDots(in);
            if (!dots.isEmpty()) store.put(c, dots);
        }
    }

    @Override
    public String toString() {
        return "DeltaMatrix{id=" + replicaID + ", cells=" + store + ", cc=" + cc + "}";
    }
}

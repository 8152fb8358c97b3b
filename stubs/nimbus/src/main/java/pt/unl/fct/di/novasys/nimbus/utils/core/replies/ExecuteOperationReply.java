/* Stand-in for the Nimbus store (a host program, not served by any registry), written from this project's call sites. */
package pt.unl.fct.di.novasys.nimbus.utils.core.replies;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.babel.generic.ProtoReply;
import pt.unl.fct.di.novasys.babel.protocols.storage.operations.utils.CommonOperationStatus;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

/** The store answers an {@code ExecuteOperationRequest}; the CRDT and message may be null. */
public class ExecuteOperationReply extends ProtoReply {

    public static final short REPLY_ID = 625;

    private final NimbusID nimbusID;
    private final CommonOperationStatus status;
    private final DeltaCausalCRDT crdt;
    private final String message;

    public ExecuteOperationReply(NimbusID nimbusID, CommonOperationStatus status,
            DeltaCausalCRDT crdt, String message) {
        super(REPLY_ID);
        this.nimbusID = nimbusID;
        this.status = status;
        this.crdt = crdt;
        this.message = message;
    }

    public NimbusID getNimbusID() {
        return nimbusID;
    }

    public CommonOperationStatus getStatus() {
        return status;
    }

    public DeltaCausalCRDT getCRDT() {
        return crdt;
    }

    public String getMessage() {
        return message;
    }
}

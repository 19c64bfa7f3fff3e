/**
 * Waits for a heartbeat reply. Anything other than a HeartbeatRepMsg is refused. A reply matching
 * the handler's pending sequence number returns the handler to HBInitState; a mismatch leaves it
 * pending. The connection must be a ClientSession.
 */
public class HBPendingState
    implements HBState
{
    public void handle(Message msg, Connection conn)
        throws UnexpectedMessageException
    {
        ClientSession cl_sess = (ClientSession)conn;

        if (!(msg instanceof HeartbeatRepMsg))
            throw new UnexpectedMessageException("Unexpected message.");

        // the reply must answer the pending heartbeat request
        int seq_num = ((HeartbeatRepMsg)msg).getHBSequenceNum();

        if (seq_num == cl_sess.getHBHandler().getHBSequenceNum())
            cl_sess.getHBHandler().setHBState(new HBInitState());
    }
}

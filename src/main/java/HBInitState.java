/**
 * Idle heartbeat state; any message is rejected.
 */
public class HBInitState
    implements HBState
{
    public void handle(Message msg, Connection conn)
        throws UnexpectedMessageException
    {
        // nothing is expected while no heartbeat is pending
        throw new UnexpectedMessageException("Unexpected message.");
    }
}

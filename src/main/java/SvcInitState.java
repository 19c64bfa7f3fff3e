/**
 * Pre-running state; any message is rejected.
 */
public class SvcInitState
    implements ServiceState
{
    public void handle(Message msg, Connection conn)
        throws UnexpectedMessageException
    {
        // no message is expected before the service is running
        throw new UnexpectedMessageException("Unexpected message.");
    }
}

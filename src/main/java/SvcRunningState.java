/**
 * Handles messages while a service runs. Only ProcessNotifyMsg is accepted, and its code and
 * reason are copied onto the ClientSession on every notification. Once it reports not running, the
 * service handler moves to SvcEndState. The connection must be a ClientSession.
 */
public class SvcRunningState
    implements ServiceState
{
    public void handle(Message msg, Connection conn)
        throws UnexpectedMessageException
    {
        ClientSession cl_sess = (ClientSession)conn;

        if (!(msg instanceof ProcessNotifyMsg))
            throw new UnexpectedMessageException("Unexpected message.");

        ProcessNotifyMsg procNotifyMsg = (ProcessNotifyMsg)msg;

        cl_sess.setExitCode(procNotifyMsg.getCode());
        cl_sess.setExitReason(procNotifyMsg.getReason());

        if (!procNotifyMsg.isRunning())
        {
            System.out.println("Service terminated: " +
                               procNotifyMsg.getService());
                               
            cl_sess.getServiceHandler().setSvcState(new SvcEndState());
        }
    }
}

/*
 * Holds the per-socket data of a session: a Communicator around the socket, local node and service
 * names, the negotiated protocol version, the current State handler, a message sequence counter
 * and the service's exit code and reason. Subclasses decide through setState how a state change is
 * applied, State handlers read and change this data as messages arrive, and close releases the
 * Communicator.
 */
import java.io.IOException;
import java.net.Socket;

abstract public class Connection
{
    // node name (this node)
    protected String node = null;

    // Service
    protected String service = null;

    // communicator
    protected Communicator com = null;

    // protocol version agreed to in negotiation
    protected int agreed_version;

    // State Pattern machine
    protected State state = null;

    // Message sequence ID
    protected int msgSeqID;

    // service exit code
    protected int exitCode;

    // service exit reason
    protected String exitReason;

    /**
     * Every constructor chains here, so the counter and exit code start at 0 and a Communicator
     * always exists.
     */
    protected Connection(Socket conn)
    {
        msgSeqID = 0;
        exitCode = 0;
        exitReason = null;
        com = new Communicator(conn);
    }


    protected Connection(Socket conn, int agreed_version, State state)
    {
        this(conn);

        this.agreed_version = agreed_version;

        this.state = state;
    }


    protected Connection(Socket conn, String node, String service, State state)
    {
        this(conn);

        this.node    = node;
        this.service = service;

        this.state = state;
    }

    protected void close() throws IOException
    {
        com.close();
    }

    public int getAgreedVersion()
    {
        return agreed_version;
    }

    public void setAgreedVersion(int agreed_version)
    {
        this.agreed_version = agreed_version;
    }

    public Communicator getCommunicator()
    {
        return this.com;
    }

    public String getNode()
    {
        return node;
    }

    public void setNode(String node)
    {
        this.node = node;
    }

    /**
     * Increments before returning, so the first id is 1; at Integer.MAX_VALUE the next value is 0
     * rather than overflowing to a negative number.
     */
    public int incrementMsgSeqID()
    {
        if (msgSeqID >= Integer.MAX_VALUE)
            msgSeqID = 0;
        else
            msgSeqID++;

        return msgSeqID;
    }

    public int getMsgSeqID()
    {
        return msgSeqID;
    }

    public State getState()
    {
        return state;
    }

    /**
     * Left to subclasses, which choose what a state change applies to.
     */
    abstract public void setState(State state);

    public void setService(String service)
    {
        this.service = service;
    }

    public String getService()
    {
        return service;
    }

    public void setExitCode(int code)
    {
        exitCode = code;
    }

    public int getExitCode()
    {
        return exitCode;
    }

    public void setExitReason(String reason)
    {
        exitReason = reason;
    }

    public String getExitReason()
    {
        return exitReason;
    }
}

/*
 * Reports a service's status: whether it is still running, an int code and a text reason, appended
 * after the ProcessMsg service name. SvcRunningState copies the code and reason onto the session
 * and ends the service state once running is false.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProcessNotifyMsg extends ProcessMsg implements Cloneable
{
    private boolean running;
    private int code;
    private String reason;

    public ProcessNotifyMsg()
    {
        super();

        running = false;
        code = 0;
        // The reason defaults to null; encode sends it as an empty one.
        reason = null;
    }

    /**
     * Sets only the service name; status fields take the same defaults as the no-argument
     * constructor.
     */
    public ProcessNotifyMsg(String service)
    {
        super(service);
        running = false;
        code = 0;
        reason = null;
    }

    /**
     * A null reason stays null in the copy; otherwise a new String is made.
     */
    private ProcessNotifyMsg (ProcessNotifyMsg copyMe)
    {
        super(copyMe);

        this.running = copyMe.isRunning();
        this.code = copyMe.getCode();

        if (null != copyMe.getReason())
            this.reason = new String(copyMe.getReason());
    }

    public void encode (DataOutputStream out) throws IOException
    {
        super.encode(out);

        // Field order here must match decode: running, code, then reason.
        out.writeBoolean(running);

        out.writeInt(code);

        out.writeUTF(null == reason ? "" : reason);
    }

    public Message decode (DataInputStream in) throws IOException,
        ClassNotFoundException, UnknownMessageException
    {
        super.decode(in);

        running = in.readBoolean();

        code = in.readInt();

        // After decoding, reason is never null: a null sent by encode comes back as an empty
        // string.
        reason = in.readUTF();

        return this;
    }

    public Object clone()
    {
        return new ProcessNotifyMsg(this);
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setRunState(boolean state)
    {
        running = state;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }
}

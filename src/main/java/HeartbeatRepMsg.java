/*
 * Heartbeat reply carrying one sequence number, written as an int after the Message header.
 * HBPendingState compares it with the handler's pending number to close the exchange. clone copies
 * it through the private constructor.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HeartbeatRepMsg extends HeartbeatMsg implements Cloneable
{
    private int seq_num;

    public HeartbeatRepMsg()
    {
        super();
        seq_num = 0;
    }

    private HeartbeatRepMsg (HeartbeatRepMsg copyMe)
    {
        super(copyMe);

        this.seq_num = copyMe.getHBSequenceNum();
    }

    public void encode (DataOutputStream out) throws IOException
    {
        super.encode(out);

        out.writeInt(seq_num);
    }

    public Message decode (DataInputStream in) throws IOException,
        ClassNotFoundException, UnknownMessageException
    {
        super.decode(in);

        // Read exactly where encode wrote it, after the header, so both sides keep the same field
        // order.
        seq_num = in.readInt();

        return this;
    }

    public Object clone()
    {
        return new HeartbeatRepMsg(this);
    }

    public void setHBSequenceNum(int seq_num)
    {
        this.seq_num = seq_num;
    }

    public int getHBSequenceNum()
    {
        return seq_num;
    }
}

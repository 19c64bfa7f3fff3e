/*
 * Heartbeat request carrying one sequence number, written as an int after the Message header and
 * read back in that order. clone copies it through the private constructor, so instances made from
 * the factory template stay independent.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HeartbeatReqMsg extends HeartbeatMsg implements Cloneable
{
    /**
     * Defaults to 0 until set.
     */
    private int seq_num;

    public HeartbeatReqMsg()
    {
        super();
        seq_num = 0;
    }

    private HeartbeatReqMsg (HeartbeatReqMsg copyMe)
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

        seq_num = in.readInt();

        return this;
    }

    public Object clone()
    {
        return new HeartbeatReqMsg(this);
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

/*
 * Base of all wire messages: an int id and the sender's node name, written by encode and read by
 * decode in that order. Subclasses call super first and append their own fields after it. The add,
 * remove, getComposite, getEnumerator and getKeys hooks form the composite interface. Here they
 * refuse or return null, and a null from getComposite is what MessageFactory.unpackMessage treats
 * as a leaf.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class Message implements Cloneable
{
    protected int id;
    protected String node;

    protected Message()
    {
        super();
        node = null;
    }

    protected Message(String node)
    {
        this.node = node;
    }

    protected Message(int id, String node)
    {
        this(node);
        this.id = id;
    }

    protected Message(Message copyMe)
    {
        id = copyMe.getIdentifier();
        node = copyMe.getNode();
    }

    public void encode (DataOutputStream out) throws IOException
    {
        // These are the common attributes of any Message

        out.writeInt(id);

        // The node must be set before encoding, since writeUTF throws NullPointerException on null
        // and the no-argument constructor leaves node null.
        out.writeUTF(node);
    }

    public Message decode (DataInputStream in) throws IOException,
        ClassNotFoundException, UnknownMessageException
    {
        // These are the common attributes of any Message

        id = in.readInt();

        node = in.readUTF();

        return this;
    }

    public void add(Message msg) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException(
            "Add operation invalid for this message type.");
    }

    public void remove(Message msg) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException(
            "Remove operation invalid for this message type.");
    }

    /**
     * Null marks a leaf; MsgContainer returns itself instead.
     */
    public Message getComposite()
    {
        return null;
    }

    public Enumeration getEnumerator()
    {
        return null;
    }

    public Enumeration getKeys()
    {
        return null;
    }

    /**
     * Subclasses override this with their own copy constructors, so a factory template clones to
     * its own type.
     */
    public Object clone()
    {
        return new Message(this);
    }

    public int getIdentifier()
    {
        return id;
    }

    public void setIdentifier(int id)
    {
        this.id = id;
    }

    public String getNode()
    {
        return node;
    }

    public void setNode(String node)
    {
        this.node = node;
    }
}

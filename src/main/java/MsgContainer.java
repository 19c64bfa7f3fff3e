import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
<pre>

MsgContainer is the Composite Messag Container object.  It is only used to
streamline the process of getting a pool of Message objects to a peer.

</pre>
**/
public class MsgContainer extends Message implements Cloneable
{
    /**
     * Each child ID is stored once; adding another child with the same ID replaces it.
     */
    private Hashtable fields;    // List of child Messages, keyed by Message ID

    public MsgContainer()
    {
        super();

        fields = new Hashtable();
    }

    private MsgContainer (MsgContainer copyMe)
    {
        super(copyMe);

        fields = new Hashtable();

        // this is a dangerous code section do to the fact that posiiton is
        // everything with these containers and children..
        Enumeration msgList = copyMe.getEnumerator();
        Enumeration keyList = copyMe.getKeys();

        while (msgList.hasMoreElements() && keyList.hasMoreElements())
        {
            Message msg = (Message)msgList.nextElement();
            Integer key = (Integer)keyList.nextElement();
            // Children are deep copied through clone, not shared.
            fields.put(key, msg.clone());
        }
    }

    public void add(Message msg)
    {
        int id = msg.getIdentifier();
        fields.put(new Integer(id), msg);
    }

    public void remove(Message msg)
    {
        fields.remove(new Integer(msg.getIdentifier()));
    }

    // this is composite itself
    public Message getComposite()
    {
        return this;
    }

    // child Messages of this container
    public Enumeration getEnumerator()
    {
        return fields.elements();
    }

    // Need this method to retrieve Message IDs as part of custom setup.
    public Enumeration getKeys()
    {
        return fields.keys();
    }

    public void encode (DataOutputStream out) throws IOException
    {
        // Remember, because of the way that DataInputStream reads Strings
        // ALWAYS call stuff in the order of encode()/decode() methods for
        // hierarchical stream support.  Read methods may be asymmetric with
        // Write methods and can cause corruption

        // These are the common attributes of all Messages
        super.encode(out);

        // Get the number of objects in this container
        out.writeInt(fields.size());

        // This is risky business but certainly acceptable for low TTL,
        // transient objects such as Messages.
        Enumeration msgList = getEnumerator();
        Enumeration keyList = getKeys();
        while (msgList.hasMoreElements() && keyList.hasMoreElements())
        {
            // First write out the Message ID
            Integer id = (Integer)keyList.nextElement();
            out.writeInt(id.intValue());

            // Second write out the class name corresponding to the msg
            Message msg = (Message)msgList.nextElement();
            out.writeUTF(msg.getClass().getName());

            // Finally write out the msg
            msg.encode(out);
        }
    }

    public Message decode (DataInputStream in) throws IOException,
        ClassNotFoundException, UnknownMessageException
    {
        Integer fieldID;

        // Read order must mirror encode: common fields, count, then ID, class name and body for
        // each child.
        super.decode(in);

        int numObjs = in.readInt();

        for (int i=0; i<numObjs; i++)
        {
            fieldID = new Integer(in.readInt());

             // Create the Object using the readUTF in one MessageFactory method
            Message msg = MessageFactory.instance().createMessage(in);

            // A child with an empty or unreadable class name has a body of unknown length, so the
            // container is refused instead of read from wrong offsets.
            if (null != msg)
            {
                // Now call the decode method of the Message
                msg.decode(in);

                fields.put(fieldID, msg);
            }
            else
                throw new UnknownMessageException("Unknown message in container: " + fieldID);
        }

        return this;
    }

    public Object clone()
    {
        return new MsgContainer(this);
    }
}

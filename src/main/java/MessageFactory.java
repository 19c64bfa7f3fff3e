/*
 * Single registry of template messages keyed by type name, which builds messages by cloning a
 * template. The stream form of createMessage reads the name first, so a caller must then call
 * decode on the result. packMessage bundles messages into a MsgContainer, and unpackMessage
 * flattens containers back into a list. MsgContainer writes each child's getClass().getName(),
 * which for these default-package classes equals the registry keys.
 */
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class MessageFactory
{
    public static final String CONNECT_REQ_MSG    = "ConnectReqMsg";
    public static final String CONNECT_REP_MSG    = "ConnectRepMsg";
    public static final String HB_REQ_MSG         = "HeartbeatReqMsg";
    public static final String HB_REP_MSG         = "HeartbeatRepMsg";
    public static final String PROC_START_MSG     = "ProcessStartMsg";
    public static final String PROC_NOTIFY_MSG    = "ProcessNotifyMsg";
    public static final String MSG_CONTAINER      = "MsgContainer";

    // hash table to store type definitions
    private Hashtable msgRegistry = null;


    /**
     * Created eagerly when the class loads; instance() always returns this one object.
     */
    private static MessageFactory msgFactory = new MessageFactory();

    /**
     * One template per built-in type; callers only ever get clones, never a template itself.
     */
    protected MessageFactory()
    {
        msgRegistry = new Hashtable();

        // register built-in message types
        msgRegistry.put(CONNECT_REQ_MSG, new ConnectReqMsg());
        msgRegistry.put(CONNECT_REP_MSG, new ConnectRepMsg());
        msgRegistry.put(HB_REQ_MSG, new HeartbeatReqMsg());
        msgRegistry.put(HB_REP_MSG, new HeartbeatRepMsg());
        msgRegistry.put(PROC_START_MSG, new ProcessStartMsg());
        msgRegistry.put(PROC_NOTIFY_MSG, new ProcessNotifyMsg());
        msgRegistry.put(MSG_CONTAINER, new MsgContainer());
    }

    public static MessageFactory instance()
    {
        return msgFactory;
    }

    /**
     * Refused so the shared registry cannot be duplicated.
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }


    //
    // used to dynamically create specific message objects
    //
    public Message createMessage(String msgClassName) throws UnknownMessageException
    {
        // Exact name match; the clone carries the template's field values, which are the defaults
        // of its no-argument constructor.
        Message msgTemplate = (Message) msgRegistry.get(msgClassName);

        if (null != msgTemplate)
            return (Message) msgTemplate.clone();
        else
            throw  new UnknownMessageException("Unknown message:" + msgClassName);
    }


    //
    // Overloaded convenience method to
    // used to dynamically create specific message objects
    // that can read itself from an input stream
    //
    public Message createMessage(DataInputStream in) throws UnknownMessageException
    {
        String  msgClassName = null;

        // A failed readUTF, such as at end of stream, is printed and turned into a null return,
        // not an exception; MsgContainer.decode then raises UnknownMessageException for that
        // child.
        try
        {
            // peel message class name off stream and prep for object build
            msgClassName = in.readUTF();
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
            e.printStackTrace();
            return null;
        }

        // An empty name also gives null, while a non-empty unregistered name throws
        // UnknownMessageException.
        if ((null != msgClassName) && (msgClassName.length() != 0))
            return createMessage(msgClassName);
        else
            return null;
    }


    //
    // Composites
    //
    public Message packMessage(int msgID, ArrayList msgList)
    {
        Message msgContainer = null;

        try
        {
            msgContainer = createMessage(MSG_CONTAINER);
        }
        catch (UnknownMessageException ume)
        {
            System.out.println(ume.getMessage());
            return null;
        }

        // msgID becomes the container's own id, and the local host name becomes its node; if the
        // host name lookup fails, null is returned.
        msgContainer.setIdentifier(msgID);

        try
        {
            msgContainer.setNode(InetAddress.getLocalHost().getHostName());
        }
        catch (UnknownHostException uhe)
        {
            uhe.printStackTrace();
            return null;
        }

        Iterator msgIter = msgList.iterator();
        while (msgIter.hasNext())
        {
            try
            {
                Message msg = (Message) msgIter.next();
                // MsgContainer.add keys each child by its id, so with ids 5, 5, 7 the second 5
                // replaces the first and two children remain. Any failure here ends the process
                // with exit code 1.
                msgContainer.add(msg);
            }
            catch (Exception ce)
            {
                System.out.println("Container add failed" + ce.toString());
                ce.printStackTrace();
                System.out.println("PROGRAM EXIT CODE 1");
                System.exit(1);
            }
        }

        return msgContainer;
    }


    //
    // Composites
    //
    public void unpackMessage(Message msg, ArrayList msgList)
    {
        // A message whose getComposite is null is a leaf and goes straight into the list.
        if (null == msg.getComposite())
        {
            msgList.add(msg);
            return;
        }

        // Depth first, so nested containers are flattened and no container is added itself. Order
        // follows Hashtable enumeration, not the order the children were added.
        Enumeration msgGroup = msg.getEnumerator();
        while (msgGroup.hasMoreElements())
        {
            Message curMsg = (Message)msgGroup.nextElement();
            unpackMessage(curMsg, msgList);
        }
    }


    //
    // Public methods to register/save new message definitions.
    //
    synchronized public void registerMsg(Message message)
    {
        // Keyed by the runtime class name; if that name is already registered, the existing
        // template is kept.
        String msgClassName = message.getClass().getName();
        if (!msgRegistry.containsKey(msgClassName))
        {
            msgRegistry.put(message.getClass().getName(), message);
        }
    }

    /**
     * Removes by class name, built-in types included; an unknown name changes nothing.
     */
    synchronized public void UnregisterMsg(Message message)
    {
        String msgClassName = message.getClass().getName();
        msgRegistry.remove(msgClassName);
    }
}

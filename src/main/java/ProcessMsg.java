/*
 * Base for process messages: adds a service name written with writeUTF after the Message header
 * and read back in that order. The copy constructor duplicates the name, and clone returns a
 * ProcessMsg.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProcessMsg extends Message implements Cloneable
{
    private String service;

    protected ProcessMsg()
    {
        super();
        service = null;
    }

    /**
     * The implicit Message() call leaves node null, so it must be set before encoding.
     */
    protected ProcessMsg(String service)
    {
        this.service = service;
    }

    protected ProcessMsg (ProcessMsg copyMe)
    {
        super(copyMe);

        if (null != copyMe.getService())
            this.service = new String(copyMe.getService());
    }

    public void encode (DataOutputStream out) throws IOException
    {
        super.encode(out);
    
        // Service must not be null here, since writeUTF throws NullPointerException on null.
        out.writeUTF(service);
    }

    public Message decode(DataInputStream in) throws IOException, 
        ClassNotFoundException, UnknownMessageException
    {
        super.decode(in);

        service = in.readUTF();

        return this;
    }

    public String getService()
    {
        return service;
    }

    public void setService(String service)
    {
        this.service = service;
    }

    public Object clone()
    {
        return new ProcessMsg(this);
    }
}

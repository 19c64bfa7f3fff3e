/*
 * Carries a connection request: the sender's node, the version it asks for and the list of
 * versions it supports. These are written as ints after the common Message header and read back in
 * the same order: version, count, then each entry. Constructors and setVersion keep their own copy
 * of the array. clone goes through the private copy constructor, so each message MessageFactory
 * builds from its template gets its own array.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ConnectReqMsg extends Message implements Cloneable
{
    private int version;
    /**
     * Stays null when no list, or an empty one, was given; encode then writes a count of 0.
     */
    private int supported_versions[];

    public ConnectReqMsg()
    {
        super();
    }

    public ConnectReqMsg(String node, int version, int[] supported_versions)
    {
        super(node);

        this.version = version;

        if (null != supported_versions)
        {
            int size = supported_versions.length;
            if (size > 0)
            {
                this.supported_versions = new int[size];
                System.arraycopy(supported_versions, 0, this.supported_versions, 0, size);
            }
        }
    }

    /**
     * Takes a fresh copy of the source's array, so the clone and the template never share it.
     */
    private ConnectReqMsg (ConnectReqMsg copyMe)
    {
        super(copyMe);

        this.version = copyMe.getVersion();

        int[] tmp_supported_versions = copyMe.getSupportedVersions();
        if (null != tmp_supported_versions)
        {
            int size = tmp_supported_versions.length;
            if (size > 0)
            {
                this.supported_versions = new int[size];
                System.arraycopy(tmp_supported_versions, 0, this.supported_versions, 0, size);
            }
        }
    }


    public void encode (DataOutputStream out) throws IOException
    {
        super.encode(out);

        out.writeInt(version);

        // A null list is sent as count 0 with no entries, which decode reads back as no list.
        int size = 0;

        if (null != this.supported_versions)
            size = supported_versions.length;

        out.writeInt(size);

        for (int i=0; i<size; i++)
            out.writeInt(supported_versions[i]);
    }

    public Message decode (DataInputStream in) throws IOException, ClassNotFoundException, UnknownMessageException
    {
        super.decode(in);

        this.version = in.readInt();

        int size = in.readInt();

        // A count of 0 or less returns at once and leaves supported_versions as it was.
        if (size <= 0)
            return this;

        // grow the array as entries actually arrive on the stream
        int[] versions = new int[Math.min(size, 256)];

        for (int i=0; i<size; i++)
        {
            // The array doubles, capped at the count: for a count of 1000 it goes 256, 512, then
            // 1000.
            if (i == versions.length)
                versions = Arrays.copyOf(versions,
                    (int)Math.min(size, 2L * versions.length));

            versions[i] = in.readInt();
        }

        supported_versions = versions;

        return this;
    }

    public int getVersion()
    {
        return version;
    }

    public int[] getSupportedVersions()
    {
        return supported_versions;
    }

    /**
     * Passing null throws NullPointerException on the length read; an empty array changes only the
     * version and keeps the old list.
     */
    public void setVersion(int version, int[] supported_versions)
    {
        this.version = version;

        int size = supported_versions.length;

        if (size > 0)
        {
            this.supported_versions = new int[size];
            System.arraycopy(supported_versions, 0, this.supported_versions, 0, size);
        }
    }

    public Object clone()
    {
        return new ConnectReqMsg(this);
    }
}

/*
 * Server reply to a connection request: whether it was accepted, the agreed protocol version and a
 * reason text. encode writes the base Message fields, then the flag, the version and the reason;
 * decode reads them back in exactly that order, so both must change together. clone builds a
 * separate copy through the private copy constructor.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConnectRepMsg extends Message implements Cloneable {

    private boolean accepted;
    private int agreedVersion;
    private String reason = null;

    public ConnectRepMsg() {
    }

    public ConnectRepMsg(boolean accepted, int agreedVersion) {
        this.accepted = accepted;
        this.agreedVersion = agreedVersion;
    }

    /**
     * Copies the base fields through Message's copy constructor; the reason stays null if the
     * source had none.
     */
    private ConnectRepMsg(ConnectRepMsg other) {
        super(other);
        this.accepted = other.isAccepted();
        this.agreedVersion = other.getVersion();
        if (null != other.getReason()) {
            this.reason = new String(other.getReason());
        }
    }

    public void encode(DataOutputStream out) throws IOException {
        super.encode(out);
        out.writeBoolean(accepted);
        out.writeInt(agreedVersion);
        // A reason never set is sent as an empty one, since writeUTF cannot write null.
        out.writeUTF(null == reason ? "" : reason);
    }

    public Message decode(DataInputStream in) throws IOException,
            ClassNotFoundException, UnknownMessageException {
        super.decode(in);
        accepted = in.readBoolean();
        agreedVersion = in.readInt();
        // A reason that was null at the sender arrives as an empty string, not null.
        reason = in.readUTF();
        return this;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Returns the agreed version, which ClientInitState stores on the connection.
     */
    public int getVersion() {
        return agreedVersion;
    }

    public void setVersion(int version) {
        this.agreedVersion = version;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Object clone() {
        return new ConnectRepMsg(this);
    }
}

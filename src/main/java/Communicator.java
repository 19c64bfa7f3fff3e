/*
 * Sends and receives framed messages over one socket. Each frame is a magic number, a protocol
 * version, the message's class name in UTF, then the message's own encoding. receive checks the
 * two ints, lets MessageFactory build the message from the stream, and has the message decode the
 * rest. The data streams are created on first use and then reused.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Communicator {

    /**
     * A frame starting with any other value is rejected with IOException before anything more is
     * read.
     */
    private static final int MAGIC_NUM = 13965; // magic number for cp messages
    private static final int COMM_VERSION = 1; // protocol version for this
    // implementation
    private Socket sock;
    private DataInputStream data_input;
    private DataOutputStream data_output;

    Communicator(Socket sock) {
        this.sock = sock;
    }

    public Message receive() throws IOException, ClassNotFoundException,
            UnknownMessageException {
        // Created once and reused; a fresh buffered stream per call would lose bytes already
        // buffered by the previous one.
        if (null == data_input)
            data_input = new DataInputStream(new BufferedInputStream(sock
                    .getInputStream()));

        // some code check for framing errors
        if (Communicator.MAGIC_NUM != data_input.readInt())
            throw new IOException("Cannot communicate.");
        // some code check for protocol version mismatch
        if (Communicator.COMM_VERSION != data_input.readInt())
            throw new IOException("Cannot communicate.");

        Message msg = MessageFactory.instance().createMessage(
                data_input);
        if (null != msg) {
            msg.decode(data_input);
        }
        return msg;
    }

    public int send(Message msg) {
        if (sock != null) {
            try {
                // Locked on the socket because ClientSession's receive thread and both worker
                // threads send through this stream; without the lock, frames could interleave.
                synchronized (sock) {
                    if (null == data_output) {
                        data_output = new DataOutputStream(
                                new BufferedOutputStream(sock.getOutputStream()));
                        data_output.flush();
                    }
                    data_output.writeInt(Communicator.MAGIC_NUM);
                    data_output.writeInt(Communicator.COMM_VERSION);
                    data_output.writeUTF(msg.getClass().getName());
                    msg.encode(data_output);
                    // Flushed after each message so the whole buffered frame reaches the peer at
                    // once.
                    data_output.flush();
                }
            } catch (IOException e) {
                System.out.println("Unable to send message. " + e.getMessage());
                // Failure is reported as a -1 return instead of being thrown; 0 means the message
                // was sent or there was no socket.
                return -1;
            }
        }
        return 0;
    }

    public void close() throws IOException {
        if (sock != null) {
            sock.close();
        }
    }

    /**
     * Also closes the socket on garbage collection; a failure there ends the process with code 1.
     */
    protected void finalize() {
        try {
            sock.close();
        } catch (IOException e) {
            System.out.println("Could not close socket." + e.getMessage());
            System.out.println("PROGRAM EXIT CODE 1");
            System.exit(1);
        }
    }
}

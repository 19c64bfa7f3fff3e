/*
 * Final heartbeat state: any message handed to it closes the connection's Communicator.
 */
import java.io.IOException;

public class HBEndState
    implements HBState
{
    public void handle(Message msg, Connection conn) throws IOException
    {
        conn.close();
    }
}

/*
 * Final service state: any message closes the connection's Communicator.
 */
import java.io.IOException;

public class SvcEndState
    implements ServiceState
{
    public void handle(Message msg, Connection conn) throws IOException
    {
        conn.close();
    }
}

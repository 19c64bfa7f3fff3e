/*
 * Final client state: any message it receives just closes the connection.
 */
import java.io.IOException;

public class ClientEndState implements State {

    public ClientEndState() {
    }

    public void handle(Message msg, Connection context) throws IOException {
        context.close();
        return;
    }

}

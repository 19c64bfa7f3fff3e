/**
 * Steady client state that routes each message by type: heartbeats to the session's heartbeat
 * queue, process messages to its process queue; anything else throws. The context must be a
 * ClientSession.
 */
public class ClientReadyState implements State {

    public ClientReadyState() {
    }

    public void handle(Message msg, Connection context)
            throws UnexpectedMessageException {

        ClientSession session = ((ClientSession) context);

        if (msg instanceof HeartbeatMsg) {
            session.getHBQueue().enqueue(msg);
        } else if (msg instanceof ProcessMsg) {
            session.getProcessQueue().enqueue(msg);
        } else {
            throw new UnexpectedMessageException("Unexpected message: "
                    + msg.getClass().getName());
        }

        return;
    }
}

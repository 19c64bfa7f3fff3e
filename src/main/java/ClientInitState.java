/**
 * First client state, which accepts only the server's connection reply. An accepted reply records
 * the agreed version and moves to ClientReadyState. A rejection sets exit code 1 with the server's
 * reason and moves to ClientEndState. Any other message throws UnexpectedMessageException.
 */
public class ClientInitState implements State {

    public ClientInitState() {
    }

    public void handle(Message msg, Connection context)
            throws UnexpectedMessageException {

        if (msg instanceof ConnectRepMsg) {
            ConnectRepMsg connectRepMsg = (ConnectRepMsg) msg;

            if (true == connectRepMsg.isAccepted()) {
                context.setAgreedVersion(connectRepMsg.getVersion());
                context.setState(new ClientReadyState());
            } else {// ConnectAccepted == false
                context.setExitCode(1);
                context.setExitReason("Connection rejected: "
                        + connectRepMsg.getReason());
                context.setState(new ClientEndState());

            }
        } else {
            throw new UnexpectedMessageException("Unexpected message.");
        }

    }
}

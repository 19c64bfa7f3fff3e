import java.io.IOException;

/**
 * One handler per connection state: handle reacts to a message for the connection and throws when
 * the message does not fit that state.
 */
public interface State
{
    void handle(Message msg, Connection conn) throws IOException,
        UnexpectedMessageException;
}

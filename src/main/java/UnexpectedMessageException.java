/**
 * Raised by state handlers for a message they do not accept; its text gains this prefix before
 * MessageException adds its own.
 */
public class UnexpectedMessageException extends MessageException
{
    static private final long serialVersionUID = 1;

    public UnexpectedMessageException()
    {
        super();
    }


    public UnexpectedMessageException(String message)
    {
        super("UnexpectedMessgeException: " + message);
    }
}

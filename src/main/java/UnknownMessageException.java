/**
 * Raised when a name has no registered template or a container child cannot be read; its text is
 * prefixed the same way.
 */
public class UnknownMessageException extends MessageException
{
    static private final long serialVersionUID = 1;

    public UnknownMessageException()
    {
        super();
    }


    public UnknownMessageException(String message)
    {
        super("UnknownMessageException: " + message);
    }
}

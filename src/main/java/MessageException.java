/**
 * Checked base of the message errors; the given text is prefixed before it is stored.
 */
public class MessageException extends Exception
{
    static private final long serialVersionUID = 1;

    public MessageException()
    {
        super();
    }


    public MessageException(String message)
    {
        super("MessgeException:" + message);
    }
}

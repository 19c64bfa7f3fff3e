/**
 * Checked exception whose text gains its class name as a prefix when a message is given.
 */
public class InvalidFormatException extends Exception
{
    static private final long serialVersionUID = 1;

    public InvalidFormatException()
    {
        super();
    }

    public InvalidFormatException(String message)
    {
        super("InvalidFormatException: " + message);
    }
}

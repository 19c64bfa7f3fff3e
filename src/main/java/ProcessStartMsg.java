/**
 * A ProcessMsg with no fields of its own, cloned as its own type so the factory returns a
 * ProcessStartMsg.
 */
public class ProcessStartMsg extends ProcessMsg implements Cloneable
{
    public ProcessStartMsg()
    {
        super();
    }

    private ProcessStartMsg (ProcessStartMsg copyMe)
    {
        super(copyMe);
    }

    public Object clone()
    {
        return new ProcessStartMsg(this);
    }
}

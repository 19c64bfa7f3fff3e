/**
 * Shared base of heartbeat requests and replies; it adds no fields to Message.
 */
public class HeartbeatMsg extends Message implements Cloneable
{
    protected HeartbeatMsg()
    {
        super();
    }

    protected HeartbeatMsg(HeartbeatMsg copyMe)
    {
        super(copyMe);
    }
}

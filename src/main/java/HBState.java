/**
 * Marker grouping the heartbeat states; it adds nothing to State.
 */
public interface HBState extends State
{
}

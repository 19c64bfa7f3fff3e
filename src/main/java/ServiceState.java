/**
 * Marker grouping the service states; it adds nothing to State.
 */
public interface ServiceState
    extends State
{
}

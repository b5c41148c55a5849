package obvatia.dto.ra;

/**
 * A wearer accountability entry of a route as the route assistant gets it.
 */
public class DeliveryDateDTO
{
}

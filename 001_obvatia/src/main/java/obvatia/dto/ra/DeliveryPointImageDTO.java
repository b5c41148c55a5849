package obvatia.dto.ra;

/**
 * An image of a delivery point as the route assistant gets it.
 */
public class DeliveryPointImageDTO
{
}

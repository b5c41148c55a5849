package obvatia.dto.ra;

/**
 * A container of a route control as the route assistant gets it.
 */
public class ContainerDTO
{
}

package obvatia.dto.ra;

/**
 * A unique id configuration (id code layout) as the route assistant gets it.
 */
public class UniqueIdConfigurationDTO
{
}

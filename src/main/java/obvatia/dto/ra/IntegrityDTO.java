package obvatia.dto.ra;

/**
 * An integrity error found on export with the routes (descriptions) it concerns.
 */
public class IntegrityDTO
{
	private String integrityError;
	private String routes;

	/**
	 * Leaves both strings null; the second constructor takes the error first, then the routes.
	 */
	public IntegrityDTO()
	{
	}

	public IntegrityDTO(String integrityError, String routes)
	{
		this.integrityError = integrityError;
		this.routes = routes;
	}

	public String getIntegrityError()
	{
		return integrityError;
	}

	public void setIntegrityError(String integrityError)
	{
		this.integrityError = integrityError;
	}

	public String getRoutes()
	{
		return routes;
	}

	public void setRoutes(String routes)
	{
		this.routes = routes;
	}
}

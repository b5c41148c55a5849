package obvatia.dto.ra;

/**
 * A route assistant request to load a mat carry unit (by id code) as extra unit on a route control.
 */
public class LoadMatCarryUnitAsExtraUnitRequest
{
	/**
	 * The unit is named by its id code string, the route control by its numeric id, which reads 0
	 * if unset.
	 */
	private String idCode;
	private long routeControlID;

	public String getIdCode()
	{
		return idCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}
}

/*
 * Links a route control id to a token string, either through the two-argument constructor or
 * through setters after the empty one, which leaves the id 0 and the token null.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * The Firebase token of the mobile device of a route control.
 */
public class DTOFirebaseToken implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long routeControlID;
	private String token;

	public DTOFirebaseToken()
	{
	}

	public DTOFirebaseToken(long routeControlID, String token)
	{
		this.routeControlID = routeControlID;
		this.token = token;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}
}

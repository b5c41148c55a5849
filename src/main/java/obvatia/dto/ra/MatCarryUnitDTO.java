/*
 * Carries one container's identifiers, status, route and contents as a plain bean; each setter
 * stores its argument as given and each getter returns it.
 */
package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * A mat carry unit (container) with its contents as the route assistant gets it.
 */
public class MatCarryUnitDTO
{
	private long containerID;
	private long containerTypeID;
	private String idCode;
	private String secondaryIdCode;
	private int status;
	private long routeID;
	private int usage;
	/**
	 * Starts as an empty ArrayList so a fresh instance reads no contents rather than null, but the
	 * setter can replace it with any list or null. Typed List<?>, so callers read elements only as
	 * Object and cannot add non-null elements through this reference.
	 */
	private List<?> matCarryUnitContentList = new ArrayList<>();

	public long getContainerID()
	{
		return containerID;
	}

	public void setContainerID(long containerID)
	{
		this.containerID = containerID;
	}

	public long getContainerTypeID()
	{
		return containerTypeID;
	}

	public void setContainerTypeID(long containerTypeID)
	{
		this.containerTypeID = containerTypeID;
	}

	public String getIdCode()
	{
		return idCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}

	public String getSecondaryIdCode()
	{
		return secondaryIdCode;
	}

	public void setSecondaryIdCode(String secondaryIdCode)
	{
		this.secondaryIdCode = secondaryIdCode;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public long getRouteID()
	{
		return routeID;
	}

	public void setRouteID(long routeID)
	{
		this.routeID = routeID;
	}

	public int getUsage()
	{
		return usage;
	}

	public void setUsage(int usage)
	{
		this.usage = usage;
	}

	public List<?> getMatCarryUnitContentList()
	{
		return matCarryUnitContentList;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through the getter.
	 */
	public void setMatCarryUnitContentList(List<?> matCarryUnitContentList)
	{
		this.matCarryUnitContentList = matCarryUnitContentList;
	}
}

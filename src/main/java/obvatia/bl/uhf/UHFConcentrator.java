/*
 * Holds a UHF concentrator's code, where it is reached (host name and HTTP port) and whether it is
 * accessible from central, as plain fields over PersistentObject.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/** The UHF concentrator that collects a workstation's reader data, reached by host name and HTTP port. */
public class UHFConcentrator extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String hostName;
	/**
	 * No range check is made, so any int is kept; it reads 0 when never set.
	 */
	private int httpPortNumber;
	private boolean accessibleFromCentral;

	public UHFConcentrator()
	{
		// Like WebServiceTransaction, the no-argument form passes id -1.
		super(-1);
	}

	public UHFConcentrator(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public int getHttpPortNumber()
	{
		return httpPortNumber;
	}

	public void setHttpPortNumber(int httpPortNumber)
	{
		this.httpPortNumber = httpPortNumber;
	}

	public boolean isAccessibleFromCentral()
	{
		return accessibleFromCentral;
	}

	public void setAccessibleFromCentral(boolean accessibleFromCentral)
	{
		this.accessibleFromCentral = accessibleFromCentral;
	}
}

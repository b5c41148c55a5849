/*
 * Holds a response with an error code and a status as strings, a packingNote flag, a plant
 * department ID, an employee name, transport article and default container text, and a timestamp
 * as a long. Every field is set on its own and starts at null, false or 0.
 */
package obvatia.dto.pa;

public class PAPackingNScanResponseDTO
{
	/**
	 * errorCode and status are both kept; nothing here derives one from the other.
	 */
	private String errorCode;
	private String status;
	/**
	 * A boolean, so its getter is isPackingNote in bean style.
	 */
	private boolean packingNote;
	private long plantDepartmentID;
	private String employeeName;
	private String transportArticle;
	private String defaultContainerNumber;
	/**
	 * A long rather than a Timestamp, so nothing here fixes how the number maps to a time.
	 */
	private long dnTimestamp;

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public boolean isPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(boolean packingNote)
	{
		this.packingNote = packingNote;
	}

	public long getPlantDepartmentID()
	{
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID)
	{
		this.plantDepartmentID = plantDepartmentID;
	}

	public String getEmployeeName()
	{
		return employeeName;
	}

	public void setEmployeeName(String employeeName)
	{
		this.employeeName = employeeName;
	}

	public String getTransportArticle()
	{
		return transportArticle;
	}

	public void setTransportArticle(String transportArticle)
	{
		this.transportArticle = transportArticle;
	}

	public String getDefaultContainerNumber()
	{
		return defaultContainerNumber;
	}

	public void setDefaultContainerNumber(String defaultContainerNumber)
	{
		this.defaultContainerNumber = defaultContainerNumber;
	}

	public long getDnTimestamp()
	{
		return dnTimestamp;
	}

	public void setDnTimestamp(long dnTimestamp)
	{
		this.dnTimestamp = dnTimestamp;
	}
}

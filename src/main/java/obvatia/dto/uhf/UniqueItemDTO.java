package obvatia.dto.uhf;

import java.sql.Timestamp;

/**
 * A unique item read by an unattended UHF reader: id code, user and read time (milliseconds).
 */
public class UniqueItemDTO
{
	private String idCode;
	private long systemUserId;
	/**
	 * Milliseconds since the epoch. 0 stands for no read time.
	 */
	private long timestamp;

	public String getIdCode()
	{
		return idCode;
	}

	public void setIdCode(String idCode)
	{
		this.idCode = idCode;
	}

	public long getSystemUserId()
	{
		return systemUserId;
	}

	public void setSystemUserId(long systemUserId)
	{
		this.systemUserId = systemUserId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/** Sets the read time from a database timestamp (none: 0). */
	public void setTimestampObj(Timestamp timestampObj)
	{
		// A null database timestamp is stored as 0 rather than left unset, so readers test for 0,
		// never null.
		this.timestamp = timestampObj != null ? timestampObj.getTime() : 0L;
	}
}

/*
 * A persistent record of a signature taken at a stop: the signer's identification, an image, a
 * barcode, a scan time, GPS values as text, and a scanned flag. It has only get/set pairs and adds
 * no logic to PersistentObject.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;
import obvatia.util.InternalImage;

public class DeliverySignature extends PersistentObject
{
	private String barcode;
	/**
	 * The GPS length, width and time are kept as strings and never parsed here, so whatever text
	 * is set is stored unchanged.
	 */
	private String gpsLength;
	private String gpsTime;
	private String gpsWidth;
	private String personIdentification;
	private Timestamp scanTimestamp;
	private InternalImage signature;
	/**
	 * A reference to the Stop object the signature belongs to, null until set.
	 */
	private Stop stop;
	/**
	 * A plain flag, false until set. The class does not derive it from barcode or scanTimestamp.
	 */
	private boolean scannedYN;

	public DeliverySignature()
	{
	}

	public DeliverySignature(long id)
	{
		super(id);
	}

	public String getBarcode()
	{
		return barcode;
	}

	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}

	public String getGpsLength()
	{
		return gpsLength;
	}

	public void setGpsLength(String gpsLength)
	{
		this.gpsLength = gpsLength;
	}

	public String getGpsTime()
	{
		return gpsTime;
	}

	public void setGpsTime(String gpsTime)
	{
		this.gpsTime = gpsTime;
	}

	public String getGpsWidth()
	{
		return gpsWidth;
	}

	public void setGpsWidth(String gpsWidth)
	{
		this.gpsWidth = gpsWidth;
	}

	public String getPersonIdentification()
	{
		return personIdentification;
	}

	public void setPersonIdentification(String personIdentification)
	{
		this.personIdentification = personIdentification;
	}

	public Timestamp getScanTimestamp()
	{
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp)
	{
		this.scanTimestamp = scanTimestamp;
	}

	public InternalImage getSignature()
	{
		return signature;
	}

	public void setSignature(InternalImage signature)
	{
		this.signature = signature;
	}

	public Stop getStop()
	{
		return stop;
	}

	public void setStop(Stop stop)
	{
		this.stop = stop;
	}

	public boolean isScannedYN()
	{
		return scannedYN;
	}

	public void setScannedYN(boolean scannedYN)
	{
		this.scannedYN = scannedYN;
	}
}

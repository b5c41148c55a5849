/*
 * A persistent record of a visit, holding its date and time, a barcode and a scanned flag, each
 * set and read back unchanged.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/** The proof that a stop was visited (a scan at the customer's site). */
public class ProofOfVisitHistory extends PersistentObject
{
	/**
	 * This constructor passes no id, so the superclass's no-argument constructor runs implicitly.
	 */
	public ProofOfVisitHistory()
	{
	}

	public ProofOfVisitHistory(long id)
	{
		super(id);
	}

	private Timestamp visitDateTime;
	private String barcode;
	private boolean scanned;

	public Timestamp getVisitDateTime()
	{
		return visitDateTime;
	}

	public void setVisitDateTime(Timestamp visitDateTime)
	{
		this.visitDateTime = visitDateTime;
	}

	public String getBarcode()
	{
		return barcode;
	}

	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}

	public boolean isScanned()
	{
		return scanned;
	}

	public void setScanned(boolean scanned)
	{
		this.scanned = scanned;
	}
}

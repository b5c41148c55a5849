/*
 * Holds one treatment record of a scan: the scan itself, the treatment type and date, free-text
 * notes and a list of characteristics, exposed through plain accessors with no checks.
 */
package obvatia.bl.scan;

import obvatia.bl.product.TreatmentType;
import java.sql.Date;
import java.util.List;
import obvatia.bl.PersistentObject;

public class TreatmentScan extends PersistentObject
{
	/**
	 * Raw List, so elements are not type-checked; the setter keeps the caller's list itself, so
	 * later changes to that list show here.
	 */
	private List allTreatmentScanCharacteristics;
	private Scan scan;
	private Date treatmentDate;
	private TreatmentType treatmentType;

	/**
	 * Passes -1 to the base constructor, while the other constructor passes the given id.
	 */
	public TreatmentScan()
	{
		super(-1);
	}

	public TreatmentScan(long id)
	{
		super(id);
	}

	public List getAllTreatmentScanCharacteristics()
	{
		return allTreatmentScanCharacteristics;
	}

	public void setAllTreatmentScanCharacteristics(List allTreatmentScanCharacteristics)
	{
		this.allTreatmentScanCharacteristics = allTreatmentScanCharacteristics;
	}

	public Scan getScan()
	{
		return scan;
	}

	public Date getTreatmentDate()
	{
		return treatmentDate;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setScan(Scan scan)
	{
		this.scan = scan;
	}

	public void setTreatmentDate(Date treatmentDate)
	{
		this.treatmentDate = treatmentDate;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	private String notes;

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}
}

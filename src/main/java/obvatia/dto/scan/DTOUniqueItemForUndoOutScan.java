/*
 * Carries one unique item as a Serializable bean, with its packing note line, batch number,
 * expiration date, primary id and product, size, finishing method and treatment type. The
 * accessors store and return references unchanged, so the DTONumber and DTOCode objects are shared
 * between whoever sets them and whoever reads them.
 */
package obvatia.dto.scan;

import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import java.io.Serializable;
import java.sql.Date;

public class DTOUniqueItemForUndoOutScan implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * packingNoteLine is held as a DTONumber object, while parentPackingNoteLineId and
	 * linkedPackingNoteNumber are plain longs that read 0 until set.
	 */
	private DTONumber packingNoteLine;
	private String batchNumber;
	/**
	 * expirationDate is a java.sql.Date and stays null if it is never set.
	 */
	private Date expirationDate;
	private long linkedPackingNoteNumber;
	private long parentPackingNoteLineId;
	private String uiPrimaryID;
	/**
	 * The four DTOCode fields start as null, and each getter returns null until its matching
	 * setter runs.
	 */
	private DTOCode finishingMethod;
	private DTOCode product;
	private DTOCode size;
	private DTOCode treatmentType;

	public DTOUniqueItemForUndoOutScan()
	{
	}

	public DTOUniqueItemForUndoOutScan(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public DTONumber getPackingNoteLine()
	{
		return packingNoteLine;
	}

	public void setPackingNoteLine(DTONumber packingNoteLine)
	{
		this.packingNoteLine = packingNoteLine;
	}

	public void setBatchNumber(String batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public void setLinkedPackingNoteNumber(long linkedPackingNoteNumber)
	{
		this.linkedPackingNoteNumber = linkedPackingNoteNumber;
	}

	public void setParentPackingNoteLineId(long parentPackingNoteLineId)
	{
		this.parentPackingNoteLineId = parentPackingNoteLineId;
	}

	public void setUiPrimaryID(String uiPrimaryID)
	{
		this.uiPrimaryID = uiPrimaryID;
	}

	public void setFinishingMethod(DTOCode finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(DTOCode product)
	{
		this.product = product;
	}

	public void setSize(DTOCode size)
	{
		this.size = size;
	}

	public void setTreatmentType(DTOCode treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public String getBatchNumber()
	{
		return batchNumber;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public long getLinkedPackingNoteNumber()
	{
		return linkedPackingNoteNumber;
	}

	public long getParentPackingNoteLineId()
	{
		return parentPackingNoteLineId;
	}

	public String getUiPrimaryID()
	{
		return uiPrimaryID;
	}

	public DTOCode getFinishingMethod()
	{
		return finishingMethod;
	}

	public DTOCode getProduct()
	{
		return product;
	}

	public DTOCode getSize()
	{
		return size;
	}

	public DTOCode getTreatmentType()
	{
		return treatmentType;
	}
}

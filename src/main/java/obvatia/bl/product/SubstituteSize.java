package obvatia.bl.product;

import java.io.Serializable;
import obvatia.bl.garment.QualityGrade;

/** A size and grade that may stand in for another, with the unique and non-unique quantities on stock. */
public class SubstituteSize implements Serializable
{
	private SizeDefinition size;
	private QualityGrade qualityGrade;
	/**
	 * Unique and non-unique stock are kept apart. A total takes both, e.g. 3 unique and 5
	 * non-unique give 8.
	 */
	private long qtyUnique;
	private long qtyNonUnique;

	public SizeDefinition getSize()
	{
		return size;
	}

	public void setSize(SizeDefinition size)
	{
		this.size = size;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public long getQtyUnique()
	{
		return qtyUnique;
	}

	public void setQtyUnique(long qtyUnique)
	{
		this.qtyUnique = qtyUnique;
	}

	public long getQtyNonUnique()
	{
		return qtyNonUnique;
	}

	public void setQtyNonUnique(long qtyNonUnique)
	{
		this.qtyNonUnique = qtyNonUnique;
	}
}

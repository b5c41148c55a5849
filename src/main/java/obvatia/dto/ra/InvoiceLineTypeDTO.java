package obvatia.dto.ra;

/**
 * An invoice line type as the route assistant gets it.
 */
public class InvoiceLineTypeDTO
{
	private int lineType;
	/**
	 * A line type whose flag was never set reads false here.
	 */
	private boolean subjectToMin;

	public int getLineType()
	{
		return lineType;
	}

	public void setLineType(int lineType)
	{
		this.lineType = lineType;
	}

	public boolean isSubjectToMin()
	{
		return subjectToMin;
	}

	public void setSubjectToMin(boolean subjectToMin)
	{
		this.subjectToMin = subjectToMin;
	}
}

/*
 * Holds the id of a rag reason on a persistent row. The no-argument constructor uses id -1, and
 * the other constructor takes a given id.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ReasonLinkToRagReason extends PersistentObject
{
	private long ragReasonID;

	public ReasonLinkToRagReason()
	{
		super(-1);
	}

	public ReasonLinkToRagReason(long id)
	{
		super(id);
	}

	public void setRagReasonID(long ragReasonID)
	{
		this.ragReasonID = ragReasonID;
	}

	public long getRagReasonID()
	{
		return ragReasonID;
	}
}

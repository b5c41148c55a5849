package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * A note the route assistant can pick when a customer is contacted.
 */
public class PredefinedContactNotes extends PersistentObjectDesc
{
	/**
	 * Starts at 0; nothing here keeps it unique among the notes.
	 */
	private int sequenceNumber;

	public PredefinedContactNotes()
	{
		super();
	}

	public PredefinedContactNotes(long id)
	{
		super(id);
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}

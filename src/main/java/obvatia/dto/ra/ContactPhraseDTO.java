/*
 * Holds one predefined phrase with its id and a sequence number.
 */
package obvatia.dto.ra;

/**
 * A predefined contact phrase as the route assistant gets it.
 */
public class ContactPhraseDTO
{
	private long contactPhrase_ID;
	private String phrase;
	/**
	 * An int position for the phrase that starts at 0; this type neither checks it nor sorts by
	 * it.
	 */
	private int sequencenumber;

	public long getContactPhrase_ID()
	{
		return contactPhrase_ID;
	}

	public void setContactPhrase_ID(long contactPhrase_ID)
	{
		this.contactPhrase_ID = contactPhrase_ID;
	}

	public String getPhrase()
	{
		return phrase;
	}

	public void setPhrase(String phrase)
	{
		this.phrase = phrase;
	}

	public int getSequencenumber()
	{
		return sequencenumber;
	}

	public void setSequencenumber(int sequencenumber)
	{
		this.sequencenumber = sequencenumber;
	}
}

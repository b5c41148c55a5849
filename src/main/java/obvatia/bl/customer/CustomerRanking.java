/*
 * Persistent lookup value holding a ranking string and its description, with plain getters and
 * setters and no checks on either.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerRanking extends PersistentObject
{
	private String ranking;
	private String description;

	public CustomerRanking()
	{
		super();
	}

	public CustomerRanking(long id)
	{
		super(id);
	}

	public String getRanking()
	{
		return ranking;
	}

	public void setRanking(String ranking)
	{
		this.ranking = ranking;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}

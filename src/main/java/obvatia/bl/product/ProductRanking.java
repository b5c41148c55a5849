/*
 * Adds a ranking string, null until set, to a persistent object whose descriptions come from
 * PersistentObjectDesc.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A product ranking (PRODUCTRANKING). */
public class ProductRanking extends PersistentObjectDesc
{
	public ProductRanking()
	{
	}

	public ProductRanking(long id)
	{
		super(id);
	}

	private String ranking;

	/** The ranking (PRODUCTRANKING.RANKING). */
	public String getRanking()
	{
		return ranking;
	}

	public void setRanking(String ranking)
	{
		this.ranking = ranking;
	}
}

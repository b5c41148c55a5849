/*
 * Persistent child row that links its owner to one transport article, with the child-row flag.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerTransportArticle extends PersistentObject implements IPOChild
{
	/**
	 * Null until set. The article's own data lives in the TransportArticle object.
	 */
	private TransportArticle transportArticle;
	private char dbFlag;

	public CustomerTransportArticle()
	{
		super();
	}

	public CustomerTransportArticle(long id)
	{
		super(id);
	}

	public TransportArticle getTransportArticle()
	{
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle)
	{
		this.transportArticle = transportArticle;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}

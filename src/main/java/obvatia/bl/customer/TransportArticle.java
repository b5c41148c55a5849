package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * An article a route carries to a delivery point (a container, a cart), with a description per language.
 */
public class TransportArticle extends PersistentObjectDesc
{
	/**
	 * The article's code. This class keeps no per-language descriptions of its own.
	 */
	private String code;

	public TransportArticle()
	{
		super();
	}

	public TransportArticle(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}

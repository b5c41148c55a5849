/*
 * Stores a code and description for a cluster, both null until set. Customer holds one as its
 * invoiceCluster reference.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Cluster extends PersistentObject
{
	private String code;
	private String description;

	public Cluster()
	{
		super();
	}

	public Cluster(long id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}

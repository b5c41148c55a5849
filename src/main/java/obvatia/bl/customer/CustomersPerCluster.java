/*
 * Persistent child row that puts its owner in one cluster, with the child-row flag. It holds the
 * Cluster object rather than its ID.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomersPerCluster extends PersistentObject implements IPOChild
{
	private Cluster cluster;
	private char dbFlag;

	public CustomersPerCluster()
	{
		super();
	}

	public CustomersPerCluster(long id)
	{
		super(id);
	}

	public Cluster getCluster()
	{
		return cluster;
	}

	public void setCluster(Cluster cluster)
	{
		this.cluster = cluster;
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

/*
 * Persistent proof-of-delivery data for a packing note: two flags for proof and internal proof, an
 * external and an internal string id, and an int e-mail status. All of these are set and read
 * through plain accessors with no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNotePod extends PersistentObject
{
	private boolean proofOfDelivery;
	private boolean internalProofOfDelivery;
	private String externalId;
	private String internalId;
	/**
	 * Any int is accepted; this class gives no meaning to its values and starts it at 0.
	 */
	private int emailStatus;

	public PackingNotePod()
	{
	}

	public PackingNotePod(long id)
	{
		super(id);
	}

	public boolean isProofOfDelivery()
	{
		return proofOfDelivery;
	}

	public void setProofOfDelivery(boolean proofOfDelivery)
	{
		this.proofOfDelivery = proofOfDelivery;
	}

	public boolean isInternalProofOfDelivery()
	{
		return internalProofOfDelivery;
	}

	public void setInternalProofOfDelivery(boolean internalProofOfDelivery)
	{
		this.internalProofOfDelivery = internalProofOfDelivery;
	}

	public String getExternalId()
	{
		return externalId;
	}

	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}

	public String getInternalId()
	{
		return internalId;
	}

	public void setInternalId(String internalId)
	{
		this.internalId = internalId;
	}

	public int getEmailStatus()
	{
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus)
	{
		this.emailStatus = emailStatus;
	}
}

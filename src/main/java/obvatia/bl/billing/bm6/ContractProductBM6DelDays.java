/*
 * Contract product line form of the shared per-deliveries-a-week values, adding no members.
 */
package obvatia.bl.billing.bm6;

public class ContractProductBM6DelDays extends BasicPersistentObjectBM6DelDays
{

	public ContractProductBM6DelDays()
	{
	}

	public ContractProductBM6DelDays(long id)
	{
		super(id);
	}
}

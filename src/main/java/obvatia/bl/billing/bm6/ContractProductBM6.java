/*
 * Holds the billing method 6 data of a contract product line, adding to BasicPersistentObjectBM6 a
 * list of per-deliveries-a-week values.
 */
package obvatia.bl.billing.bm6;

import java.util.List;

public class ContractProductBM6 extends BasicPersistentObjectBM6
{
	/**
	 * Null until set; the setter keeps the caller's list itself, so later changes to it show
	 * through the getter.
	 */
	private List<ContractProductBM6DelDays> delDaysPerWeek;

	public ContractProductBM6()
	{
	}

	public ContractProductBM6(long id)
	{
		super(id);
	}

	public List<ContractProductBM6DelDays> getDelDaysPerWeek()
	{
		return delDaysPerWeek;
	}

	public void setDelDaysPerWeek(List<ContractProductBM6DelDays> delDaysPerWeek)
	{
		this.delDaysPerWeek = delDaysPerWeek;
	}
}

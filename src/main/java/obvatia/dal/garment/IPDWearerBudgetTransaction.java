package obvatia.dal.garment;

import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the garment budget transactions of wearer employments. */
public interface IPDWearerBudgetTransaction extends IPersistenceDelegate<WearerBudgetTransaction>
{
	/** Books an issue of the quantity against the wearer employment's garment budget. */
	void updateBudgetForIssue(long wearerEmploymentID, long productID, long workOrderNumber, int garmentBudgetValue,
			int actualBudget, int reservedBudget, int quantity, boolean issueUnique) throws ServerArchipelException;
}

package obvatia.dal.contract;

import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the lines of contract purchase orders. */
public interface IPDContractPurchaseOrderLine extends IPersistenceDelegate<ContractPurchaseOrderLine>
{
}

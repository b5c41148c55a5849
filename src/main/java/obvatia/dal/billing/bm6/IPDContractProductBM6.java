package obvatia.dal.billing.bm6;

import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the billing method 6 data of a contract product (same id). */
public interface IPDContractProductBM6 extends IPersistenceDelegate<ContractProductBM6>
{
}

package obvatia.dto.contract;

import java.io.Serializable;

/** A use of a contract purchase order, as listed for the contract screen. */
public class DTOContractPurchaseOrderUsage implements Serializable
{
}

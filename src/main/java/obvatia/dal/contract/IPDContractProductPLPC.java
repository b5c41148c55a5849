package obvatia.dal.contract;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.ContractProductPLPC;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOPLPCForLinkingToContract;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the links between contract products and customers' product list lines. */
public interface IPDContractProductPLPC extends IPersistenceDelegate<ContractProductPLPC>
{
	/** The active product list line of the customer for the line's product, size and finishing method, with its contract link; null when none. */
	DTOPLPCForLinkingToContract getActivePLPCForLinkingToContract(ProductListPerCustomer plpc) throws ServerArchipelException;

	/** The customer's product list lines that are not linked to a product of the contract. */
	ArrayList<DTOProductListPerCustomer> getPLPCNotLinkedToContract(long customerID, long contractID) throws ServerArchipelException;

	/** Removes the links of the product list line to contract products whose contract customer has ended. */
	void removeExpiredContractProduct(long productListPerCustomerID) throws ServerArchipelException;

	/** Removes the links of the customer's product list lines to the contract's products. */
	void remove(long contractID, long customerID) throws ServerArchipelException;

	/** The active products of the contract's customers that no contract product of the contract covers. */
	List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException;
}

package obvatia.bl.contract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractWearerFunction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Wearer function compliancy of a contract's customers: a customer complies when every wearer
 * function of the contract has a wearer function of the customer made from it.
 */
@Service
@Scope("prototype")
public class ContractCompliancyWearerFunctionProcessing implements MethodObject
{
	protected final Logger logger = Logger.getLogger(getClass());

	private IPDContractWearerFunction pdContractWearerFunction;
	private IPDContractCustomer pdContractCustomer;

	/**
	 * Per customer id the compliancy failure output, empty when the customer complies; a contract
	 * without wearer functions gives an empty map.
	 */
	public Map<Long, String> checkContractCompliancy(long contractID, List<Long> customerIds) throws ServerArchipelException
	{
		Map<Long, String> result = new HashMap<>();
		List<ContractWearerFunction> contractWearerFunctions = getContractWearerFunctions(contractID);
		if ( contractWearerFunctions.isEmpty() )
			return result;
		Map<Long, StringBuilder> failures = new HashMap<>();
		for ( ContractWearerFunction cwf : contractWearerFunctions )
		{
			// A customer is listed as available for a function only when it still lacks it. This
			// runs one query per contract wearer function.
			for ( ContractCustomer cc : pdContractCustomer.getAvailableContractCustomersForAddingWearerFunction(contractID, cwf.getID()) )
			{
				long customerID = cc.getCustomer().getID();
				// Customers outside customerIds are ignored, even when they lack functions.
				if ( !customerIds.contains(customerID) )
					continue;
				StringBuilder output = failures.computeIfAbsent(customerID, k -> new StringBuilder());
				// Example: missing codes A and B give "Wearer function missing: A, B".
				output.append(output.length() == 0 ? "Wearer function missing: " : ", ").append(cwf.getCode());
			}
		}
		// Every requested customer gets an entry, so "" marks compliance. Duplicate ids collapse
		// into one key.
		for ( Long customerID : customerIds )
		{
			StringBuilder output = failures.get(customerID);
			result.put(customerID, output == null ? "" : output.toString());
		}
		logger.debug("wearer function compliancy of contract " + contractID + ": " + result);
		return result;
	}

	/** Gives the customer a wearer function for each contract wearer function it lacks. */
	public void updateCompliancyWearerFunction(long contractID, long customerID, ContractCustomer contractCustomer) throws ServerArchipelException
	{
		// Fetched and set up at most once per call, and only when a function is missing.
		ProcessAddCustomerToContract processAddCustomerToContract = null;
		for ( ContractWearerFunction cwf : getContractWearerFunctions(contractID) )
		{
			boolean missing = pdContractCustomer.getAvailableContractCustomersForAddingWearerFunction(contractID, cwf.getID()).stream()
					.anyMatch(cc -> cc.getCustomer().getID() == customerID);
			if ( !missing )
				continue;
			if ( processAddCustomerToContract == null )
			{
				processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
				processAddCustomerToContract.readSystemSettingsAndModules();
			}
			// a copy is prepared, so the contract's own function stays as loaded
			ContractWearerFunction copy = (ContractWearerFunction) cwf.makeCopy();
			processAddCustomerToContract.prepareContractWearerFunctionForInsert(copy);
			processAddCustomerToContract.createAndInsertToDBContractWearerFunction(copy, contractCustomer);
		}
	}

	private List<ContractWearerFunction> getContractWearerFunctions(long contractID) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CONTRACT", 1, Long.valueOf(contractID), 9);
		List<ContractWearerFunction> list = pdContractWearerFunction.getCollection(sc);
		// A null collection is treated as no wearer functions.
		return list != null ? list : new ArrayList<>();
	}
}

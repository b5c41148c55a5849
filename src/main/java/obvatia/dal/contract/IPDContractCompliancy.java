package obvatia.dal.contract;

import obvatia.bl.contract.ContractCompliancy;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/** Persistence delegate for ContractCompliancy, the compliancy rules of a contract per attribute. */
public interface IPDContractCompliancy extends IPersistenceDelegate<ContractCompliancy>
{
	/**
	 * The rule to delete is found by the attribute's name, not by an id.
	 */
	void deleteContractCompliancyForContractIDAndContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException;

	boolean existContractProductCompliancyRuleForPLPC(long productListPerCustomerID) throws ServerArchipelException;

	ArrayList<ContractCompliancy> getCollection(SelectionCriteria sc) throws ServerArchipelException;

	/** The compliancy rule of each contract product group (10 billing, 11 pricing, ...) the contract keeps one for. */
	HashMap<Integer, Integer> getCompliancyRulesForContractProductGroups(long contractID) throws ServerArchipelException;

	/** The compliancy rule to store for the attribute of the contract, given the rule asked for. */
	int getCompliancy(long contractID, int compliancyRule, String contractAttributeName) throws SQLException;

	/** The compliancy rule the contract keeps for the attribute. */
	int getContractCompliancyForContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException;

	/**
	 * groupAttributeTableName is the name of a table, so the method serves more than one table.
	 */
	void updateCompliancyRuleForAllContractProducts(long contractID, int compliancyRule, String groupAttributeTableName) throws ServerArchipelException;

	void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException;

	void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException;
}

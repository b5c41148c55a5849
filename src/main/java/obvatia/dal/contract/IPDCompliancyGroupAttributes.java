package obvatia.dal.contract;

import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.contract.CompliancyGroupAttributes;
import obvatia.dal.IPDPOChild;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the compliancy group attributes of contracts (children of the contract). */
public interface IPDCompliancyGroupAttributes extends IPDPOChild<CompliancyGroupAttributes>
{
	/** The attributes of the contract in the compliancy group. */
	ArrayList<CompliancyGroupAttributes> loadAllForAttributeGroup(long contractID, int groupNumber) throws ServerArchipelException;

	/** The compliancy attributes of the contract per group number. */
	HashMap<Integer, DTOCompliancyProductAttributes> loadCompliancyAttributesForContract(long contractID) throws ServerArchipelException;
}

package obvatia.dal.contract;

import obvatia.bl.contract.ContractBrand;
import obvatia.dal.IPDPOChild;

/** Persistence of the brands of a contract, children of the contract. */
public interface IPDContractBrand extends IPDPOChild<ContractBrand>
{
}

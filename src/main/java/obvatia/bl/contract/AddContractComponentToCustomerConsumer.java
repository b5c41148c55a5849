package obvatia.bl.contract;

import obvatia.exceptions.ServerArchipelException;

/** Adds a contract component (the second argument) to a contract customer through the process given first. */
@FunctionalInterface
public interface AddContractComponentToCustomerConsumer<P, T, C>
{
	/**
	 * Unlike the java.util.function types, this may throw the checked ServerArchipelException.
	 */
	void accept(P process, T contractComponent, C contractCustomer) throws ServerArchipelException;
}

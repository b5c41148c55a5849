package obvatia.dal.scan;

import java.sql.Date;

import org.springframework.stereotype.Component;

import obvatia.exceptions.ServerArchipelException;

/** Puts the flags of a customer's product list line on the unique items of that line. */
@Component
public class UniqueItemProcessor
{
	/**
	 * Both methods only hand their arguments on to this delegate; the flag work is done there.
	 */
	private IPDUniqueItemFlag pdUniqueItemFlag;

	/** Gives the items of customer, product, finishing method and size (-1: any size) the line's flag from the start date. */
	public void createOrUpdateUniqueItemFlagForPLPC(long customerID, long productID, long finishingMethodID, long sizeDefinitionID,
			Date flagStartDate) throws ServerArchipelException
	{
		pdUniqueItemFlag.createOrUpdateUniqueItemFlagForPLPC(customerID, productID, finishingMethodID, sizeDefinitionID, flagStartDate);
	}

	/** As createOrUpdateUniqueItemFlagForPLPC for the line's service flag. */
	public void createOrUpdateUniqueItemServiceFlagForPLPC(long customerID, long productID, long finishingMethodID, long sizeDefinitionID,
			Date flagStartDate) throws ServerArchipelException
	{
		pdUniqueItemFlag.createOrUpdateUniqueItemServiceFlagForPLPC(customerID, productID, finishingMethodID, sizeDefinitionID, flagStartDate);
	}
}

package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the personal part of unique items: the wearer inventory line each is issued on. */
public interface IPDUniqueItemNonPool extends IPersistenceDelegate<UniqueItemNonPool>
{
	/** The next id code sequence number of the primary id in the business unit. */
	int getNextIdCodeSequenceNumber(String primaryID, long businessUnitID) throws ServerArchipelException;

	/** The sequence numbers in use on the wearer inventory line. */
	ArrayList getUsedSequencesWI(long wearerInventoryID) throws ServerArchipelException;

	boolean isChargedForLossAndHasReplacement(long uniqueItemID) throws ServerArchipelException;

	/**
	 * loadFixedInfo and loadFlags are passed separately, so either part can be loaded without the
	 * other.
	 */
	void loadInfo(UniqueItemNonPool uniqueItem, boolean loadFixedInfo, boolean loadFlags) throws ServerArchipelException;

	void updateByAddingToWashesThisIssue(long uniqueItemID, int washesToAdd) throws ServerArchipelException;

	/** Marks the items of the wearer inventory lines charged for loss on the date; basedOnStay chooses the items by their stay. */
	void updateChargedForLoss(List wearerInventoryIDs, List replacedWearerInventoryIDs, Date date, boolean basedOnStay) throws ServerArchipelException;

	/**
	 * Unlike updateChargedForLoss, takes no list of replaced wearer inventory ids.
	 */
	void updateChargedForLossDecreaseMaxInv(List wearerInventoryIDs, Date date, boolean basedOnStay) throws ServerArchipelException;

	/** Resets the charged-for-loss mark of up to the quantity of items of the line; the number reset. */
	int updateChargedForLossToNo(long wearerInventoryID, boolean basedOnStay, double quantityToReset) throws ServerArchipelException;

	/**
	 * quantityReset is an int here, while updateChargedForLossToNo takes its quantity as a double.
	 */
	void updateChargedForLossToNoForReplacementOrDecrease(List<WearerInventory> wearerInventories, boolean basedOnStay, int quantityReset, Date date,
			boolean replacement, int automaticFlag) throws ServerArchipelException;

	void updateUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** Resets the flags of the items of the line returned on the route assistant; the number reset. */
	int updateUniqueItemsReturnedFromRA(long wearerInventoryID) throws ServerArchipelException;

	boolean existsUINPForWearerCreatedByTheReplaceProcess(String idCode, long wearerID) throws ServerArchipelException;

	List<DTOCode> getAllPrimaryIdsLinkedToWearerInventory(long wearerInventoryID) throws ServerArchipelException;

	/**
	 * The items are named by their id codes rather than by ids.
	 */
	void updateUniqueIemChargeForLoss(List<String> idCodes) throws ServerArchipelException;
}

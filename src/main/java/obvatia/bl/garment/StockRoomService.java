package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.exceptions.ServerArchipelException;

/**
 * The stock of the stock rooms: per stock room the items kept (product, size, customer owned or
 * not: STOCKDEFINITIONPERITEM), per item the quantities and reservations of each quality grade
 * (STOCKRESERVATIONPERGRADE), per grade the quantity at each location (STOCKQUANTITY), and the
 * movements (STOCKTRANSACTION, linked to work order and purchase order lines) and the FIFO value
 * lots (STOCKVALUEFIFO).
 */
@Service
public class StockRoomService extends GenericService
{
	private IPDStockRoom pdStockRoom;

	/** The stock room of the business unit with the highest priority, null when none serves it. */
	public StockRoom getStockRoomHighestPriorityForBU(long businessUnitID) throws ServerArchipelException
	{
		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
	}

	/** As createOrGetStockDefinitionPerItem with no supplier. */
	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID, long customerID,
			boolean customerOwned, boolean create) throws ServerArchipelException
	{
		// -1 stands for no supplier: the insert writes SUPPLIER_ID only for an id above 0.
		return createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerID, customerOwned, create, -1);
	}

	/**
	 * The stock item of the product and size in the stock room (customer owned ones per customer),
	 * created when create is set and it does not exist yet; -1 when it does not exist.
	 */
	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID, long customerID,
			boolean customerOwned, boolean create, long supplierID) throws ServerArchipelException
	{
		// The customer id counts only for customer owned items. For the others -1 is matched
		// against nvl(CUSTOMER_ID, -1), so one shared row serves every customer. The supplier is
		// not matched, so an existing row is returned whatever its supplier.
		long id = GarmentJdbc.queryLong("select STOCKDEFINITIONPERITEM_ID from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_ID = ?"
				+ " and SIZEDEFINITION_ID = ? and CUSTOMEROWNED = ? and nvl(CUSTOMER_ID, -1) = ?",
				stockRoomID, productID, sizeDefinitionID, customerOwned, customerOwned ? customerID : -1L);
		// A found id is above 0; without create, a miss returns the query result as it is.
		if (id > 0 || !create)
			return id;
		id = GarmentJdbc.nextID("STOCKDEFINITIONPERITEM");
		// Customer and supplier ids of 0 or below are written as null, which the lookup above
		// reads back as -1 through nvl.
		GarmentJdbc.update("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
				+ " CUSTOMER_ID, CUSTOMEROWNED, SUPPLIER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				id, stockRoomID, productID, sizeDefinitionID, customerOwned && customerID > 0 ? customerID : null, customerOwned,
				supplierID > 0 ? supplierID : null, ServerSessionMgr.getCurrentSysUserID(), now());
		return id;
	}

	/** The grade of the stock item, created (all quantities 0) when create is set; -1 when it does not exist. */
	public long createOrGetStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID, boolean create) throws ServerArchipelException
	{
		long id = GarmentJdbc.queryLong("select STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE where STOCKDEFINITIONPERITEM_ID = ?"
				+ " and QUALITYGRADE_ID = ?", stockDefinitionPerItemID, qualityGradeID);
		if (id > 0 || !create)
			return id;
		id = GarmentJdbc.nextID("STOCKRESERVATIONPERGRADE");
		// Every count starts at 0, not null, so later QTYNONUNIQUE = QTYNONUNIQUE + ? updates add
		// to a number; in SQL null plus a number stays null.
		GarmentJdbc.update("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID,"
				+ " QTYNONUNIQUE, QTYNONUNIQUEORDERED, QTYNONUNIQUERESERVED, QTYUNIQUERESERVED, QTYUNIQUEWITHMODIFRESERVED, QTYUNIQUEORDERED,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 0, 0, 0, 0, 0, 0, ?, ?)",
				id, stockDefinitionPerItemID, qualityGradeID, ServerSessionMgr.getCurrentSysUserID(), now());
		return id;
	}

	/**
	 * Adds the quantity of unique items to the grade at the location (creating its row): to the
	 * standard items (QTYUNIQUE), or with standard false to the items with modifications
	 * (QTYUNIQUEWITHMODIFICATIONS; the two together are the unique items on stock). The id of the
	 * quantity row.
	 */
	public long createOrStoreStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID, int quantity, boolean standard)
			throws ServerArchipelException
	{
		// The row exists before the relative update, so the update always finds it. Quantity may
		// be negative: -1 on a QTYUNIQUE of 3 leaves 2. The grade row is not changed for unique
		// items.
		long id = getOrCreateStockQuantity(stockReservationPerGradeID, stockRoomLocationID);
		// Only these two literals ever reach the statement text.
		String column = standard ? "QTYUNIQUE" : "QTYUNIQUEWITHMODIFICATIONS";
		GarmentJdbc.update("update STOCKQUANTITY set " + column + " = " + column + " + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKQUANTITY_ID = ?",
				quantity, ServerSessionMgr.getCurrentSysUserID(), now(), id);
		return id;
	}

	/** Adds the quantity of non-unique items to the grade at the location, and with updateGrade to the grade's own count. */
	public long createOrStoreStockQuantityNonUnique(long stockReservationPerGradeID, long stockRoomLocationID, int quantity, boolean updateGrade)
			throws ServerArchipelException
	{
		long id = getOrCreateStockQuantity(stockReservationPerGradeID, stockRoomLocationID);
		GarmentJdbc.update("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKQUANTITY_ID = ?",
				quantity, ServerSessionMgr.getCurrentSysUserID(), now(), id);
		// Without updateGrade only the location row changes, and the grade's QTYNONUNIQUE stays as
		// it was.
		if (updateGrade)
			GarmentJdbc.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = QTYNONUNIQUE + ? where STOCKRESERVATIONPERGRADE_ID = ?",
					quantity, stockReservationPerGradeID);
		return id;
	}

	private long getOrCreateStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException
	{
		long id = GarmentJdbc.queryLong("select STOCKQUANTITY_ID from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
				stockReservationPerGradeID, stockRoomLocationID);
		if (id > 0)
			return id;
		// All three counts start at 0 so the callers' additive updates work on a number.
		id = GarmentJdbc.nextID("STOCKQUANTITY");
		GarmentJdbc.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYUNIQUE,"
				+ " QTYUNIQUEWITHMODIFICATIONS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 0, 0, 0, ?, ?)",
				id, stockReservationPerGradeID, stockRoomLocationID, ServerSessionMgr.getCurrentSysUserID(), now());
		return id;
	}

	/** A stock movement of the grade, dated now, without locations or documents. */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity, boolean unique,
			long transactionTypeID) throws ServerArchipelException
	{
		// One millisecond value feeds both the date and the timestamp, so they name the same
		// moment.
		long time = System.currentTimeMillis();
		return createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, quantity, unique, transactionTypeID, false, new Date(time),
				new Timestamp(time), -1, -1, 0, 0, null, 0, 0, -1, -1, "");
	}

	/** A stock movement of the grade between the locations (-1 for none), of the unique item when given. */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity, boolean unique,
			long transactionTypeID, boolean modified, Date transactionDate, Timestamp timestamp, long fromStockRoomLocationID,
			long toStockRoomLocationID, long uniqueItemID, String remark) throws ServerArchipelException
	{
		// No document: type, number, valuation and price are 0, prefix is null, and there is no
		// non-unique item (-1).
		return createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, quantity, unique, transactionTypeID, modified, transactionDate,
				timestamp, fromStockRoomLocationID, toStockRoomLocationID, 0, 0, null, 0, 0, uniqueItemID, -1, remark);
	}

	/**
	 * A stock movement of the grade: quantity (negative out), the locations it leaves and enters
	 * (-1 for none), the document (type, number, prefix) it belongs to, its valuation method and
	 * price, the unique item or non-unique item it moves (-1 for none). The id of the movement.
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity, boolean unique,
			long transactionTypeID, boolean modified, Date transactionDate, Timestamp timestamp, long fromStockRoomLocationID,
			long toStockRoomLocationID, int documentType, long documentNumber, String documentPrefix, int stockValuationMethod, double price,
			long uniqueItemID, long nonUniqueItemID, String remark) throws ServerArchipelException
	{
		// idOrNull writes ids of 0 or below as null for the reason code, the locations and the
		// items. The transaction type and document fields are written as given, 0 included.
		long id = GarmentJdbc.nextID("STOCKTRANSACTION");
		GarmentJdbc.update("insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, REASONCODE_ID, QUANTITY, UNIQUEITEM,"
				+ " TRANSACTIONTYPE_ID, MODIFIED, TRANSACTIONDATE, TRANSACTIONTIMESTAMP, FROMSTOCKROOMLOCATION_ID, TOSTOCKROOMLOCATION_ID,"
				+ " DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTPREFIX, STOCKVALUATIONMETHOD, PRICE, UNIQUEITEM_ID, NONUNIQUEITEM_ID, REMARK,"
				+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				id, stockReservationPerGradeID, idOrNull(reasonCodeID), quantity, unique, transactionTypeID, modified, transactionDate, timestamp,
				idOrNull(fromStockRoomLocationID), idOrNull(toStockRoomLocationID), documentType, documentNumber, documentPrefix, stockValuationMethod,
				price, idOrNull(uniqueItemID), idOrNull(nonUniqueItemID), remark, ServerSessionMgr.getCurrentSysUserID(), now());
		return id;
	}

	/** Links the stock movement to the work order line with the quantity it moved for it. */
	public void createOrStoreWorkOrderStockTransaction(long stockTransactionID, long workOrderLineID, long quantity) throws ServerArchipelException
	{
		// The update runs first and the insert only when no row changed, so a second call for the
		// same movement and line replaces the quantity instead of adding a row.
		if (GarmentJdbc.update("update WORKORDERSTOCKTRANSACTION set QUANTITY = ? where STOCKTRANSACTION_ID = ? and WORKORDERLINE_ID = ?",
				quantity, stockTransactionID, workOrderLineID) == 0)
			GarmentJdbc.update("insert into WORKORDERSTOCKTRANSACTION (STOCKTRANSACTION_ID, WORKORDERLINE_ID, QUANTITY) values (?, ?, ?)",
					stockTransactionID, workOrderLineID, quantity);
	}

	/** Links the stock movement to the purchase order line with the quantity and the reference of the receipt. */
	public void createOrStorePurchaseOrderStockTransaction(long stockTransactionID, long purchaseOrderLineID, long quantity, String reference)
			throws ServerArchipelException
	{
		// Same pattern as the work order link: a repeat call replaces both quantity and reference.
		if (GarmentJdbc.update("update PURCHASEORDERSTOCKTRANSACTION set QUANTITY = ?, REFERENCE = ? where STOCKTRANSACTION_ID = ? and PURCHASEORDERLINE_ID = ?",
				quantity, reference, stockTransactionID, purchaseOrderLineID) == 0)
			GarmentJdbc.update("insert into PURCHASEORDERSTOCKTRANSACTION (STOCKTRANSACTION_ID, PURCHASEORDERLINE_ID, QUANTITY, REFERENCE) values (?, ?, ?, ?)",
					stockTransactionID, purchaseOrderLineID, quantity, reference);
	}

	/**
	 * Takes the quantity out of the FIFO value lots of the grade, oldest lot first, as an issue of
	 * the given kind for the work order or purchase order (or transfer) when given.
	 */
	public void decreaseStockValueFifo(StockReservationPerGrade srg, long quantity, int issueType, Long workOrderNumber, Long purchaseOrderNumber,
			Long transferNumber) throws ServerArchipelException
	{
		// Lots with QUANTITY above 0, oldest RECEIPTDATE first, ties in id order. Example: lots of
		// 5 and 3 with quantity 7 leave the first at 0 and the second at 1. With quantity 10 both
		// go to 0 and the remaining 2 is booked nowhere; a quantity of 0 or less changes nothing.
		long left = quantity;
		List<long[]> lots = GarmentJdbc.queryList("select STOCKVALUEFIFO_ID, QUANTITY from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ?"
				+ " and QUANTITY > 0 order by RECEIPTDATE, STOCKVALUEFIFO_ID", rs -> new long[] { rs.getLong(1), rs.getLong(2) }, srg.getID());
		for (long[] lot : lots)
		{
			if (left <= 0)
				break;
			// Never takes more than the lot holds, so this loop cannot drive a lot below 0.
			long taken = Math.min(left, lot[1]);
			// Every lot touched gets the issue type and all three numbers, so null ones overwrite
			// what the lot held.
			GarmentJdbc.update("update STOCKVALUEFIFO set QUANTITY = QUANTITY - ?, LASTISSUETYPE = ?, WORKORDERNUMBER = ?, PURCHASEORDERNUMBER = ?,"
					+ " TRANSFERNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKVALUEFIFO_ID = ?",
					taken, issueType, workOrderNumber, purchaseOrderNumber, transferNumber, ServerSessionMgr.getCurrentSysUserID(), now(), lot[0]);
			left -= taken;
		}
	}

	/**
	 * Books the stock change of a unique item whose state changed: out of the grade and location
	 * of its old state, into those of its new state. The id of the new quantity row, -1 when the
	 * item is not on stock now.
	 */
	public long updateStockInfoForUniqueItem(UniqueItem oldItem, UniqueItem newItem, long transactionTypeID, ReasonCode reasonCode, boolean modified)
			throws ServerArchipelException
	{
		// A null reason code becomes -1, stored as null.
		long reasonCodeID = reasonCode != null ? reasonCode.getID() : -1;
		long oldLocation = location(oldItem);
		long newLocation = location(newItem);
		// The old side is only looked up, while the new side is created when missing. An item
		// whose old stock rows do not exist is only booked in.
		long oldSrg = oldLocation > 0 ? reservationFor(oldItem, oldLocation, false) : -1;
		long newSrg = newLocation > 0 ? reservationFor(newItem, newLocation, true) : -1;
		// When neither grade nor location changed, nothing is booked and the result is -1, even
		// for an item still on stock.
		if (oldSrg == newSrg && oldLocation == newLocation)
			return -1;
		long time = System.currentTimeMillis();
		if (oldSrg > 0)
		{
			// Out is booked before in. The modified flag picks QTYUNIQUEWITHMODIFICATIONS on both
			// sides, for the old state and the new one alike.
			createOrStoreStockQuantity(oldSrg, oldLocation, -1, !modified);
			createOrStoreStockTransaction(oldSrg, reasonCodeID, -1, true, transactionTypeID, modified, new Date(time), new Timestamp(time), oldLocation, -1,
					oldItem.getID(), "");
		}
		// The item has left stock, so only the out side is booked.
		if (newSrg <= 0)
			return -1;
		long quantityID = createOrStoreStockQuantity(newSrg, newLocation, 1, !modified);
		createOrStoreStockTransaction(newSrg, reasonCodeID, 1, true, transactionTypeID, modified, new Date(time), new Timestamp(time), -1, newLocation,
				newItem.getID(), "");
		return quantityID;
	}

	private static long location(UniqueItem item)
	{
		// -1 when the item, its fixed info or its location is missing.
		return item != null && item.getUniqueItemFixedInfo() != null && item.getUniqueItemFixedInfo().getStockRoomLocation() != null
				? item.getUniqueItemFixedInfo().getStockRoomLocation().getID() : -1;
	}

	private long reservationFor(UniqueItem item, long locationID, boolean create) throws ServerArchipelException
	{
		// Only called with a location found by location(item), so the fixed info read below is not
		// null.
		long stockRoomID = GarmentJdbc.queryLong("select STOCKROOM_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?", locationID);
		// -1 when the location has no stock room, or the item has no product or size.
		if (stockRoomID <= 0 || item.getProduct() == null || item.getSizeDefinition() == null)
			return -1;
		QualityGrade grade = item.getUniqueItemFixedInfo().getQualityGrade();
		long sdpi = createOrGetStockDefinitionPerItem(stockRoomID, item.getProduct().getID(), item.getSizeDefinition().getID(),
				item.getCustomer() != null ? item.getCustomer().getID() : -1, item.isCustomerOwned(), create, -1);
		return sdpi > 0 && grade != null ? createOrGetStockReservationPerGrade(sdpi, grade.getID(), create) : -1;
	}

	/** The supplier that the business unit buys from in advance, null when it has none. */
	public Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID) throws ServerArchipelException
	{
		// The Supplier returned holds only the id; nothing else of it is loaded.
		long supplierID = GarmentJdbc.queryLong("select ADVANCEPURCHASINGSUPPLIER_ID from BUSINESSUNITEXTRAINFO where BUSINESSUNIT_ID = ?"
				+ " and ADVANCEPURCHASINGSUPPLIER_ID is not null", businessUnitID);
		return supplierID > 0 ? new Supplier(supplierID) : null;
	}

	/**
	 * The unique item, kept on stock as customer related, becomes customer owned stock of the
	 * customer: its stock item moves to the customer owned item of the same stock room, product,
	 * size and grade at the same location.
	 */
	public void moveUIFromCustomerRelatedStockToCustomerOwnedStock(UniqueItem item, long customerID) throws ServerArchipelException
	{
		long locationID = location(item);
		if (locationID <= 0)
			return;
		// The item's product and size must be set; unlike reservationFor, this method does not
		// check them.
		long stockRoomID = GarmentJdbc.queryLong("select STOCKROOM_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?", locationID);
		QualityGrade grade = item.getUniqueItemFixedInfo().getQualityGrade();
		if (stockRoomID <= 0 || grade == null)
			return;
		// the item comes from the stock not customer owned, whatever the item (already made customer owned) says
		long fromSdpi = createOrGetStockDefinitionPerItem(stockRoomID, item.getProduct().getID(), item.getSizeDefinition().getID(), -1, false, false, -1);
		// Not created: when no such row exists, the item is only booked into the customer owned
		// stock.
		long fromSrg = fromSdpi > 0 ? createOrGetStockReservationPerGrade(fromSdpi, grade.getID(), false) : -1;
		// The target item and grade are created when missing.
		long sdpi = createOrGetStockDefinitionPerItem(stockRoomID, item.getProduct().getID(), item.getSizeDefinition().getID(), customerID, true, true, -1);
		long toSrg = createOrGetStockReservationPerGrade(sdpi, grade.getID(), true);
		if (fromSrg == toSrg)
			return;
		long time = System.currentTimeMillis();
		if (fromSrg > 0)
		{
			// Both sides use QTYUNIQUE and transaction type 0 without a reason code, whatever the
			// item's modifications; the item stays at the same location.
			createOrStoreStockQuantity(fromSrg, locationID, -1, true);
			createOrStoreStockTransaction(fromSrg, -1, -1, true, 0, false, new Date(time), new Timestamp(time), locationID, -1, item.getID(), "");
		}
		createOrStoreStockQuantity(toSrg, locationID, 1, true);
		createOrStoreStockTransaction(toSrg, -1, 1, true, 0, false, new Date(time), new Timestamp(time), -1, locationID, item.getID(), "");
	}

	private static Object idOrNull(long id)
	{
		return id > 0 ? Long.valueOf(id) : null;
	}

	private static Timestamp now()
	{
		// Reads the application server clock anew on each call, so TIMESTAMP may differ by
		// milliseconds from the transaction time passed in.
		return new Timestamp(System.currentTimeMillis());
	}
}

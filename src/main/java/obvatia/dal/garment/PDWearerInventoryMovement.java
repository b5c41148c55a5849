package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.WearerInventoryMovement;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The movements of wearer inventory lines (WEARERINVENTORYMOVEMENT), written with the line on the
 * day it moves; BILLTYPE 0 until an invoice bills the movement (1).
 */
@Repository
public class PDWearerInventoryMovement extends PersistenceDelegate<WearerInventoryMovement> implements IPDWearerInventoryMovement
{
	public PDWearerInventoryMovement()
	{
		CREATE = "insert into WEARERINVENTORYMOVEMENT (WEARERINVENTORY_ID, MOVEMENTDATE, BILLTYPE, SYSTEMUSER_ID, TIMESTAMP, WEARERINVENTORYMOVEMENT_ID) values ("
				+ getParams(6) + ")";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEARERINVENTORYMOVEMENT where WEARERINVENTORYMOVEMENT_ID = ? for update";
		TABLENAME = "WEARERINVENTORYMOVEMENT";
		TABLENAME_ID = "WEARERINVENTORYMOVEMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventoryMovement po, long sysUserID) throws Exception
	{
		// The id is taken first because it is bound as the last parameter and returned to the
		// caller.
		po.setID(getTableNextID(Transaction.getConnection(), "WEARERINVENTORYMOVEMENT"));
		stmt.setLong(1, po.getWearerInventoryID());
		// The movement date is today's date on the server clock; no date is taken from the
		// movement object.
		stmt.setDate(2, new Date(System.currentTimeMillis()));
		// Every new movement starts unbilled (BILLTYPE 0).
		stmt.setInt(3, 0);
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}

	/** The invoice up to the end date is deleted or credited: the customer's movements it billed are to be billed again. */
	@Override
	public void updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(Date endDate, long customerID) throws ServerArchipelException
	{
		// Only billed movements (BILLTYPE 1) dated on or before the end date go back to 0. Later
		// movements and other customers' movements stay as they are. The customer is reached
		// through inventory line, employment and wearer.
		GarmentJdbc.update("update WEARERINVENTORYMOVEMENT set BILLTYPE = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BILLTYPE = 1 and MOVEMENTDATE <= ? "
				+ "and WEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
				+ "join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.CUSTOMER_ID = ?)", ServerSessionMgr.getCurrentSysUserID(),
				new Timestamp(System.currentTimeMillis()), endDate, customerID);
	}
}

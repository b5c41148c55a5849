/*
 * Records goods received into stock as RECEIVEINSTOCKHISTORY rows, mapped from
 * ReceiveInStockHistory objects, using one column list for the insert, the update and the load.
 * bind writes references as ids or NULL, flags as Y/N, a total quantity derived from the three
 * partial ones, and today's date as the receive date. loadInfo reads the row back in the same
 * order but skips the derived total and the receive date, which the object does not hold. A
 * separate query checks whether a unique item has already been received on a purchase order line.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The history of garments received in stock (RECEIVEINSTOCKHISTORY), per purchase order line, stock room, product, size and grade. */
@Repository
public class PDReceiveInStockHistory extends PersistenceDelegate<ReceiveInStockHistory> implements IPDReceiveInStockHistory
{
	/**
	 * 19 columns plus the id make the 20 parameters of CREATE; bind sets them in this order and
	 * loadInfo reads them in it after the id.
	 */
	private static final String COLUMNS = "SUPPLIERDELNOTENUMBER, PURCHASEORDERLINE_ID, BUSINESSUNIT_ID, STOCKROOM_ID, REASONCODE_ID, CUSTOMER_LINK_ID, "
			+ "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, CUSTOMEROWNED, QUANTITYUNIQUE, QUANTITYUNIQUEWITHMODIFICATIONS, QUANTITYNONUNIQUE, "
			+ "QUANTITY, DOCUMENTNUMBER, WORKSTATIONCODE, RECEIVEDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDReceiveInStockHistory()
	{
		// The id is parameter 20 in both CREATE and STORE.
		CREATE = "insert into RECEIVEINSTOCKHISTORY (" + COLUMNS + ", RECEIVEINSTOCKHISTORY_ID) values (" + getParams(20) + ")";
		LOAD = "select RECEIVEINSTOCKHISTORY_ID, " + COLUMNS + " from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?";
		STORE = "update RECEIVEINSTOCKHISTORY set " + COLUMNS.replace(",", " = ?,") + " = ? where RECEIVEINSTOCKHISTORY_ID = ?";
		REMOVE = "delete from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ? for update";
		TABLENAME = "RECEIVEINSTOCKHISTORY";
		TABLENAME_ID = "RECEIVEINSTOCKHISTORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ReceiveInStockHistory po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "RECEIVEINSTOCKHISTORY"));
		// The receive date is always the current date, and store passes it too, so every update
		// overwrites RECEIVEDATE with the day of the update.
		bind(stmt, po, sysUserID, new Date(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ReceiveInStockHistory po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID, new Date(System.currentTimeMillis()));
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ReceiveInStockHistory h, long sysUserID, Date receiveDate) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, h.getSupplierDelNoteNumber());
		// Each reference goes through setID, so an absent or unsaved one is stored as NULL.
		setID(stmt, i++, h.getPurchaseOrderLine());
		setID(stmt, i++, h.getBusinessUnit());
		setID(stmt, i++, h.getStockRoom());
		setID(stmt, i++, h.getReasonCode());
		setID(stmt, i++, h.getCustomer());
		setID(stmt, i++, h.getProduct());
		setID(stmt, i++, h.getSizeDefinition());
		setID(stmt, i++, h.getQualityGrade());
		// Stored as Y/N; loadInfo reads only "Y" as true.
		stmt.setString(i++, h.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(i++, h.getQuantityUnique());
		stmt.setInt(i++, h.getQuantityUniqueWithModifications());
		stmt.setInt(i++, h.getQuantityNonUnique());
		// QUANTITY is the sum of the three partial quantities: 2 unique, 1 with modifications and
		// 3 non-unique store 6.
		stmt.setInt(i++, h.getQuantityUnique() + h.getQuantityUniqueWithModifications() + h.getQuantityNonUnique());
		stmt.setLong(i++, h.getDocumentNumber());
		stmt.setString(i++, h.getWorkstationCode());
		stmt.setDate(i++, receiveDate);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// i is 20 here, because the last setTimestamp already advanced it.
		stmt.setLong(i, h.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// An id of 0 or less counts as no reference and binds NULL.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReceiveInStockHistory h) throws Exception
	{
		stmt.setLong(1, h.getID());
		try (ResultSet rs = reload(stmt, h))
		{
			int i = 1;
			long id;
			h.setID(rs.getLong(i++));
			h.setSupplierDelNoteNumber(rs.getString(i++));
			// Ids read as 0 from NULL columns become null references; present ones become new
			// objects holding only the id.
			h.setPurchaseOrderLine((id = rs.getLong(i++)) > 0 ? new PurchaseOrderLine(id) : null);
			h.setBusinessUnit((id = rs.getLong(i++)) > 0 ? new BusinessUnit(id) : null);
			h.setStockRoom((id = rs.getLong(i++)) > 0 ? new StockRoom(id) : null);
			h.setReasonCode((id = rs.getLong(i++)) > 0 ? new ReasonCode(id) : null);
			h.setCustomer((id = rs.getLong(i++)) > 0 ? new Customer(id) : null);
			h.setProduct((id = rs.getLong(i++)) > 0 ? new Product(id) : null);
			h.setSizeDefinition((id = rs.getLong(i++)) > 0 ? new SizeDefinition(id) : null);
			h.setQualityGrade((id = rs.getLong(i++)) > 0 ? new QualityGrade(id) : null);
			h.setCustomerOwned("Y".equals(rs.getString(i++)));
			h.setQuantityUnique(rs.getInt(i++));
			h.setQuantityUniqueWithModifications(rs.getInt(i++));
			h.setQuantityNonUnique(rs.getInt(i++));
			// Skips QUANTITY, which bind always derives from the three partial quantities, so it
			// is not read back.
			i++;
			h.setDocumentNumber(rs.getLong(i++));
			h.setWorkstationCode(rs.getString(i++));
			// Skips RECEIVEDATE, which the object does not hold; bind always supplies it.
			i++;
			h.setSystemUserID(rs.getLong(i++));
			h.setTimestamp(rs.getTimestamp(i));
		}
	}

	/**
	 * Whether the unique item with the id code (primary or secondary) was already received on the
	 * purchase order line: a stock movement of the item is linked to the line.
	 */
	@Override
	public boolean isIDCodeAlreadyReceivedForPOLine(long purchaseOrderLineID, String idCode) throws ServerArchipelException
	{
		// The id code is bound twice, once for the primary and once for the secondary id, so a
		// match on either counts.
		return GarmentJdbc.queryLong("select count(*) from PURCHASEORDERSTOCKTRANSACTION POST join STOCKTRANSACTION ST on ST.STOCKTRANSACTION_ID = POST.STOCKTRANSACTION_ID "
				+ "join UNIQUEITEM UI on UI.UNIQUEITEM_ID = ST.UNIQUEITEM_ID where POST.PURCHASEORDERLINE_ID = ? and (UI.PRIMARYID = ? or UI.SECONDARYID = ?)",
				purchaseOrderLineID, idCode, idCode) > 0;
	}
}

/*
 * Writes and reads records of the outgoing EDI invoice file in EDI_O_INVOICE. create takes a new
 * id from the table and binds every field. loadInfo reads the same fields back by position. Both
 * follow the order of the shared column list.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.EDI_O_Invoice;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for EDI_O_Invoice, the records of the outgoing EDI invoice file (EDI_O_INVOICE). */
@Repository
public class PDEDI_O_Invoice extends PersistenceDelegate<EDI_O_Invoice> implements IPDEDI_O_Invoice
{
	/**
	 * Both the insert and LOAD use this list of 27 columns. create's binds and loadInfo's reads
	 * follow it by position, so adding a column means changing both, together with the placeholder
	 * count below.
	 */
	private static final String COLUMNS = "SUPPLIERID, TRANSACTIONSETID, RECORDTYPEID, SHIPMENTID, INVOICENUMBER, CONTRACTNUMBER, CONTRACTLINENUMBER, USPSORDERNUMBER, SUPPLIERORDERNUMBER, USPSORDERLINE, UNITOFMEASURE, INVOICEQUANTITY, INVOICEAMOUNT, SHIPMENTQUANTITY, SHIPMENTTAX, SHIPMENTFREIGHT, ITEMSERIALNUMBER, PROPERTYCONTROLNO, SHIPMENTCITY, SHIPMENTZIPCODE, TRACKINGNUMBER, BILLOFLADINGNUMBER, CARRIERINVOICENUMBER, CARRIERID, SHIPDATE, FEDSTRIPNUMBER, TRANSACTIONSTATUS";

	public PDEDI_O_Invoice()
	{
		TABLENAME = "EDI_O_INVOICE";
		TABLENAME_ID = "EDI_O_INVOICE_ID";
		// 30 placeholders: the id, the 27 listed columns, the user and the timestamp.
		CREATE = "insert into EDI_O_INVOICE (EDI_O_INVOICE_ID, " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(30) + ")";
		LOAD = "select " + COLUMNS + ", SYSTEMUSER_ID, TIMESTAMP from EDI_O_INVOICE where EDI_O_INVOICE_ID = ?";
		REMOVE = "delete from EDI_O_INVOICE where EDI_O_INVOICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EDI_O_INVOICE where EDI_O_INVOICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, EDI_O_Invoice po, long sysUserID) throws Exception
	{
		// The id is taken before the insert so it can be bound at position 1 and returned.
		long id = getTableNextID(Transaction.getConnection(), "EDI_O_INVOICE");
		int index = 1;
		stmt.setLong(index++, id);
		// Positions 2 to 28 follow the column list in order. The user goes at 29 and the timestamp
		// at 30.
		stmt.setLong(index++, po.getSupplierId());
		stmt.setInt(index++, po.getTransactionSetID());
		stmt.setInt(index++, po.getRecordTypeID());
		stmt.setLong(index++, po.getShipmentID());
		stmt.setLong(index++, po.getInvoiceNumber());
		stmt.setString(index++, po.getContractNumber());
		stmt.setInt(index++, po.getContractLineNumber());
		stmt.setString(index++, po.getUspsOrderNumber());
		stmt.setString(index++, po.getSupplierOrderNumber());
		stmt.setInt(index++, po.getUspsOrderLine());
		stmt.setString(index++, po.getUnitOfMeasure());
		stmt.setDouble(index++, po.getInvoiceQuantity());
		stmt.setDouble(index++, po.getInvoiceAmount());
		stmt.setDouble(index++, po.getShipmentQuantity());
		stmt.setDouble(index++, po.getShipmentTax());
		stmt.setDouble(index++, po.getShipmentFreight());
		stmt.setString(index++, po.getItemSerialNumber());
		stmt.setString(index++, po.getPropertyControlNo());
		stmt.setString(index++, po.getShipmentCity());
		stmt.setString(index++, po.getShipmentZipCode());
		stmt.setString(index++, po.getTrackingNumber());
		stmt.setString(index++, po.getBillofLadingNumber());
		stmt.setString(index++, po.getCarrierInvoiceNumber());
		stmt.setString(index++, po.getCarrierId());
		// The ship date is bound as a number, matching the long the object holds.
		stmt.setLong(index++, po.getShipDate());
		stmt.setString(index++, po.getFedstripNumber());
		stmt.setString(index++, po.getTransactionStatus());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EDI_O_Invoice po) throws Exception
	{
		// LOAD does not select the id, so column 1 is the supplier id. The user and timestamp are
		// columns 28 and 29.
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row is raised as NO_DATA_FOUND.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 1;
			po.setSupplierId(rs.getLong(index++));
			po.setTransactionSetID(rs.getInt(index++));
			po.setRecordTypeID(rs.getInt(index++));
			po.setShipmentID(rs.getLong(index++));
			po.setInvoiceNumber(rs.getLong(index++));
			po.setContractNumber(rs.getString(index++));
			po.setContractLineNumber(rs.getInt(index++));
			po.setUspsOrderNumber(rs.getString(index++));
			po.setSupplierOrderNumber(rs.getString(index++));
			po.setUspsOrderLine(rs.getInt(index++));
			po.setUnitOfMeasure(rs.getString(index++));
			po.setInvoiceQuantity(rs.getDouble(index++));
			po.setInvoiceAmount(rs.getDouble(index++));
			po.setShipmentQuantity(rs.getDouble(index++));
			po.setShipmentTax(rs.getDouble(index++));
			po.setShipmentFreight(rs.getDouble(index++));
			po.setItemSerialNumber(rs.getString(index++));
			po.setPropertyControlNo(rs.getString(index++));
			po.setShipmentCity(rs.getString(index++));
			po.setShipmentZipCode(rs.getString(index++));
			po.setTrackingNumber(rs.getString(index++));
			po.setBillofLadingNumber(rs.getString(index++));
			po.setCarrierInvoiceNumber(rs.getString(index++));
			po.setCarrierId(rs.getString(index++));
			po.setShipDate(rs.getLong(index++));
			po.setFedstripNumber(rs.getString(index++));
			po.setTransactionStatus(rs.getString(index++));
			po.setSystemUserID(rs.getLong(index++));
			po.setTimestamp(rs.getTimestamp(index));
		}
	}
}

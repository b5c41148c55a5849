/*
 * Maps out-of-circulation lines between OutOfCirculationHistory objects and their table. create
 * and store share bind, which fills the 37 data columns from a given start position. loadInfo and
 * the invoice query share read, which fills an object from the same column order. COLUMNS is the
 * one list all of these depend on, so a column added there must be added at the same place in bind
 * and read. Invoicing reads open lines with getLinesToInvoice and then marks them with
 * setLinesToInvoiced, the only method here that writes INVOICEHEADER_ID.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Garments taken out of circulation (OUTOFCIRCULATIONHISTORY): ragged, lost or returned, with the
 * residual value to charge. A line is charged (charge type: 2 restocking, 3 and 4 residual value)
 * while its status is 0 and no invoice holds it (INVOICEHEADER_ID 0).
 */
@Repository
public class PDOutOfCirculationHistory extends PersistenceDelegate<OutOfCirculationHistory> implements IPDOutOfCirculationHistory
{
	/**
	 * The 37 data columns in the order that the CREATE and STORE texts, bind and read all follow.
	 * INVOICEHEADER_ID is not among them, so create and store never change a line's invoice link.
	 */
	private static final String COLUMNS = "UNIQUEITEM_LINK_ID, PRIMARYID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
			+ "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, RAGREASON_ID, REASONCODE_ID, STOCKROOM_ID, PROCESSBUSINESSUNIT_ID, "
			+ "FORBUSINESSUNIT_ID, OUTOFCIRCDATE, OUTOFCIRCYEAR, OUTOFCIRCWEEK, OUTOFCIRCDAY, INCIRCDATE, ENDDATEFULLRENT, CHARGETYPE, "
			+ "STATUS, QUANTITY, AMOUNT, RESIDUALVALUE, ENTEREDPERCENTAGE, TOBECHARGEDPERCENTAGE, THEORETICALPERCENTAGE, NORMLIFETIME, "
			+ "WEEKSINUSEPREVISSUE, WEEKSINUSETHISISSUE, CUSTOMEROWNED, CUSTOMERRELATED, INVOICENUMBER, DUMMYFINISHINGMETHOD_ID, "
			+ "WORKSTATIONCODE, SYSTEMUSER_ID, TIMESTAMP";

	public PDOutOfCirculationHistory()
	{
		// One marker for the id plus 37 for COLUMNS, 38 in all, with the id listed first.
		CREATE = "insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, " + COLUMNS + ") values (?" + ", ?".repeat(37) + ")";
		// Replacing each comma with " = ?," gives "UNIQUEITEM_LINK_ID = ?, PRIMARYID = ?, ..." up
		// to TIMESTAMP, whose marker is appended here; the where-clause id is the 38th parameter.
		STORE = "update OUTOFCIRCULATIONHISTORY set " + COLUMNS.replace(",", " = ?,") + " = ? where OUTOFCIRCULATIONHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = ?";
		REMOVE = "delete from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, OutOfCirculationHistory och, long sysUserID) throws Exception
	{
		// The new id goes in parameter 1, ahead of the columns, matching the CREATE text.
		long id = getTableNextID("OUTOFCIRCULATIONHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, och, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OutOfCirculationHistory och, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 37 and returns 38, the position of the where-clause id.
		stmt.setLong(bind(stmt, 1, och, sysUserID), och.getID());
		// No row updated means no line has this id; this is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the 37 COLUMNS values from idx on and returns the next free position, so the caller
	 * can put the id before them (create) or after them (store). For example, starting from idx 2
	 * the last value lands on 38 and 39 is returned.
	 */
	private static int bind(PreparedStatement stmt, int idx, OutOfCirculationHistory och, long sysUserID) throws SQLException
	{
		setID(stmt, idx++, och.getUniqueItem());
		stmt.setString(idx++, och.getPrimaryID());
		setID(stmt, idx++, och.getCustomer());
		setID(stmt, idx++, och.getWearerEmployment());
		setID(stmt, idx++, och.getDistributionPoint());
		setID(stmt, idx++, och.getProduct());
		setID(stmt, idx++, och.getSizeDefinition());
		setID(stmt, idx++, och.getQualityGrade());
		setID(stmt, idx++, och.getRagReason());
		setID(stmt, idx++, och.getReasonCode());
		setID(stmt, idx++, och.getStockRoom());
		setID(stmt, idx++, och.getProcessBusinessUnit());
		setID(stmt, idx++, och.getForBusinessUnit());
		// A missing out-of-circulation date is written as the current time, but the object itself
		// keeps null until it is loaded again.
		stmt.setTimestamp(idx++, och.getOutOfCircDate() != null ? och.getOutOfCircDate() : new Timestamp(System.currentTimeMillis()));
		stmt.setInt(idx++, och.getOutOfCircYear());
		stmt.setInt(idx++, och.getOutOfCircWeek());
		stmt.setInt(idx++, och.getOutOfCircDay());
		stmt.setDate(idx++, och.getInCircDate());
		stmt.setDate(idx++, och.getEndDateFullRent());
		stmt.setInt(idx++, och.getChargeType());
		stmt.setInt(idx++, och.getStatus());
		stmt.setInt(idx++, och.getQuantity());
		stmt.setDouble(idx++, och.getAmount());
		stmt.setDouble(idx++, och.getResidualValue());
		stmt.setDouble(idx++, och.getEnteredPercentage());
		stmt.setDouble(idx++, och.getToBeChargePercentage());
		stmt.setDouble(idx++, och.getTheoreticalPercentage());
		stmt.setInt(idx++, och.getNormLifeTime());
		stmt.setInt(idx++, och.getWeeksInUsePrevIssue());
		stmt.setInt(idx++, och.getWeeksInUseThisIssue());
		// Flags are written as Y or N; read treats any value other than Y as false.
		stmt.setString(idx++, och.isCustomerOwned() ? "Y" : "N");
		stmt.setString(idx++, och.isCustomerRelated() ? "Y" : "N");
		stmt.setLong(idx++, och.getInvoiceNumber());
		// Zero or negative ids are written as NULL, and read turns a NULL back into 0, so the
		// value survives a round trip.
		if ( och.getDummyFinishingMethodID() > 0 )
			stmt.setLong(idx++, och.getDummyFinishingMethodID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setString(idx++, och.getWorkstationCode());
		// SYSTEMUSER_ID and TIMESTAMP record the writing user and the time of this bind, not
		// values held on the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * A missing reference, or one with id 0 or below, is written as NULL; read maps NULL, returned
	 * as 0 by getLong, back to a null reference.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfCirculationHistory och) throws Exception
	{
		stmt.setLong(1, och.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The LOAD select starts directly with the COLUMNS, so reading begins at column 1.
			read(rs, 1, och);
		}
	}

	/**
	 * Fills the object from the COLUMNS values starting at column idx, in the same order bind
	 * writes them; the invoice query passes 2 because its first column is the id. Each reference
	 * becomes a new object that carries only its id.
	 */
	private static void read(ResultSet rs, int idx, OutOfCirculationHistory och) throws SQLException
	{
		long id;
		och.setUniqueItem((id = rs.getLong(idx++)) > 0 ? new UniqueItemPool(id) : null);
		och.setPrimaryID(rs.getString(idx++));
		och.setCustomer((id = rs.getLong(idx++)) > 0 ? new Customer(id) : null);
		och.setWearerEmployment((id = rs.getLong(idx++)) > 0 ? new WearerEmployment(id) : null);
		och.setDistributionPoint((id = rs.getLong(idx++)) > 0 ? new DistributionPoint(id) : null);
		och.setProduct((id = rs.getLong(idx++)) > 0 ? new Product(id) : null);
		och.setSizeDefinition((id = rs.getLong(idx++)) > 0 ? new SizeDefinition(id) : null);
		och.setQualityGrade((id = rs.getLong(idx++)) > 0 ? new QualityGrade(id) : null);
		och.setRagReason((id = rs.getLong(idx++)) > 0 ? new RagReason(id) : null);
		och.setReasonCode((id = rs.getLong(idx++)) > 0 ? new ReasonCode(id) : null);
		och.setStockRoom((id = rs.getLong(idx++)) > 0 ? new StockRoom(id) : null);
		och.setProcessBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		och.setForBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		och.setOutOfCircDate(rs.getTimestamp(idx++));
		och.setOutOfCircYear(rs.getInt(idx++));
		och.setOutOfCircWeek(rs.getInt(idx++));
		och.setOutOfCircDay(rs.getInt(idx++));
		och.setInCircDate(rs.getDate(idx++));
		och.setEndDateFullRent(rs.getDate(idx++));
		och.setChargeType(rs.getInt(idx++));
		och.setStatus(rs.getInt(idx++));
		och.setQuantity(rs.getInt(idx++));
		och.setAmount(rs.getDouble(idx++));
		och.setResidualValue(rs.getDouble(idx++));
		och.setEnteredPercentage(rs.getDouble(idx++));
		och.setToBeChargePercentage(rs.getDouble(idx++));
		och.setTheoreticalPercentage(rs.getDouble(idx++));
		och.setNormLifeTime(rs.getInt(idx++));
		och.setWeeksInUsePrevIssue(rs.getInt(idx++));
		och.setWeeksInUseThisIssue(rs.getInt(idx++));
		och.setCustomerOwned("Y".equals(rs.getString(idx++)));
		och.setCustomerRelated("Y".equals(rs.getString(idx++)));
		och.setInvoiceNumber(rs.getLong(idx++));
		och.setDummyFinishingMethodID(rs.getLong(idx++));
		och.setWorkstationCode(rs.getString(idx++));
		och.setSystemUserID(rs.getLong(idx++));
		och.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date, int chargeType,
			boolean residualValue) throws ServerArchipelException
	{
		// Wraps the single charge type in a list so that both overloads share one query.
		List<Integer> chargeTypes = new ArrayList<>();
		chargeTypes.add(chargeType);
		return getLinesToInvoice(businessUnit, customer, date, chargeTypes, residualValue);
	}

	/**
	 * The customer's lines of the charge types taken out of circulation at the business unit by
	 * the date, status 0 and not invoiced; with residualValue only lines with an amount to charge.
	 */
	@Override
	public ArrayList<OutOfCirculationHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date,
			List<Integer> chargeTypes, boolean residualValue) throws ServerArchipelException
	{
		ArrayList<OutOfCirculationHistory> lines = new ArrayList<>();
		// No charge types yields an empty list without touching the database.
		if ( chargeTypes == null || chargeTypes.isEmpty() )
			return lines;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// trunc drops the time, so lines of any hour on the date qualify; nvl makes a NULL
			// invoice header count as not invoiced. Ordering by date and then id gives a stable
			// order.
			stmt = Transaction.getConnection().prepareStatement("select OUTOFCIRCULATIONHISTORY_ID, " + COLUMNS
					+ " from OUTOFCIRCULATIONHISTORY where CUSTOMER_LINK_ID = ? and PROCESSBUSINESSUNIT_ID = ? and STATUS = 0"
					+ " and nvl(INVOICEHEADER_ID, 0) = 0 and trunc(OUTOFCIRCDATE) <= ? and CHARGETYPE in " + addMarksInSQLStatement(chargeTypes.size())
					+ (residualValue ? " and AMOUNT <> 0" : "") + " order by OUTOFCIRCDATE, OUTOFCIRCULATIONHISTORY_ID");
			// Customer, business unit and date take positions 1 to 3, then the charge types follow
			// in list order. For [3, 4] they take positions 4 and 5, one for each marker added for
			// the list size.
			int idx = 1;
			stmt.setLong(idx++, customer.getID());
			stmt.setLong(idx++, businessUnit.getID());
			stmt.setDate(idx++, date);
			for ( Integer chargeType : chargeTypes )
				stmt.setInt(idx++, chargeType);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				OutOfCirculationHistory och = new OutOfCirculationHistory(rs.getLong(1));
				// Column 1 is the id, so the COLUMNS values start at column 2.
				read(rs, 2, och);
				lines.add(och);
			}
		}
		catch ( SQLException e )
		{
			// If the handler returns, the lines read before the error are still returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/** The lines are charged by the invoice: they get its invoice number. */
	@Override
	public void setLinesToInvoiced(List<OutOfCirculationHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Null or empty input returns before any statement is prepared.
		if ( lines == null || lines.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update OUTOFCIRCULATIONHISTORY set INVOICENUMBER = ?, INVOICEHEADER_ID = ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where OUTOFCIRCULATIONHISTORY_ID = ?");
			// One timestamp serves the whole batch, so all lines of one invoice carry the same
			// change time.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for ( OutOfCirculationHistory och : lines )
			{
				// Every line gets the same invoice number and header id; only the where-clause id
				// changes per line.
				stmt.setLong(1, invoiceHeader.getInvoiceNumber());
				stmt.setLong(2, invoiceHeader.getID());
				stmt.setLong(3, getSysUserID());
				stmt.setTimestamp(4, now);
				stmt.setLong(5, och.getID());
				stmt.addBatch();
			}
			// All the updates are sent together as one batch.
			stmt.executeBatch();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}

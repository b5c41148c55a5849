/*
 * Stores soiled-quantity history rows in SOILHISTORY and finds the open row for the same receipt.
 * create and store share bind, which fills the 19 COLUMNS from a given index and answers the next
 * free one; this lets the insert put the id first and the update put it last. read mirrors bind
 * from a given index, so LOAD is read from column 1 and the lookup reads after a leading id.
 * References are written as NULL when missing or not positive, and read back as null in the same
 * cases.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The soiled quantities received per customer, distribution point, product and size a day (SOILHISTORY). */
@Repository
public class PDSoilHistory extends PersistenceDelegate<SoilHistory> implements IPDSoilHistory
{
	/**
	 * bind and read share this order, so changing it means changing both of them and the STORE
	 * text.
	 */
	private static final String COLUMNS = "CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, PROCESSBUSINESSUNIT_ID, "
			+ "INVOICEBUSINESSUNIT_ID, RECEIVINGDATE, YEAR, WEEK, DAYNUMBER, INVOICEHEADER_ID, BAGTAG_ID, QUANTITYSOIL, QUANTITYABUSED, "
			+ "QUANTITYHEAVYSOIL, QUANTITYCLEANRETURN, QUANTITYLOSS, SYSTEMUSER_ID, TIMESTAMP";

	public PDSoilHistory()
	{
		// One leading ? for the id plus 19 from repeat gives 20 in all, matching the id followed
		// by the 19 COLUMNS.
		CREATE = "insert into SOILHISTORY (SOILHISTORY_ID, " + COLUMNS + ") values (?" + ", ?".repeat(19) + ")";
		STORE = "update SOILHISTORY set CUSTOMER_LINK_ID = ?, DISTRIBUTIONPOINT_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, "
				+ "PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, RECEIVINGDATE = ?, YEAR = ?, WEEK = ?, DAYNUMBER = ?, INVOICEHEADER_ID = ?, "
				+ "BAGTAG_ID = ?, QUANTITYSOIL = ?, QUANTITYABUSED = ?, QUANTITYHEAVYSOIL = ?, QUANTITYCLEANRETURN = ?, QUANTITYLOSS = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from SOILHISTORY where SOILHISTORY_ID = ?";
		REMOVE = "delete from SOILHISTORY where SOILHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SoilHistory sh, long sysUserID) throws Exception
	{
		// The id goes into slot 1 and bind fills slots 2 to 20.
		long id = getTableNextID("SOILHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, sh, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SoilHistory sh, long sysUserID) throws Exception
	{
		// bind fills slots 1 to 19 and answers 20, the id slot of the where clause.
		int idx = bind(stmt, 1, sh, sysUserID);
		stmt.setLong(idx, sh.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, SoilHistory sh, long sysUserID) throws SQLException
	{
		setID(stmt, idx++, sh.getCustomerLink());
		setID(stmt, idx++, sh.getDistributionPoint());
		setID(stmt, idx++, sh.getProductLink());
		setID(stmt, idx++, sh.getSizeDefinitionLink());
		setID(stmt, idx++, sh.getProcessBusinessUnit());
		setID(stmt, idx++, sh.getInvoiceBusinessUnit());
		stmt.setDate(idx++, sh.getReceivingDate());
		stmt.setInt(idx++, sh.getYear());
		stmt.setInt(idx++, sh.getWeek());
		stmt.setInt(idx++, sh.getDayNumber());
		setID(stmt, idx++, sh.getInvoiceHeader());
		setID(stmt, idx++, sh.getBagTag());
		stmt.setInt(idx++, sh.getQuantitySoil());
		stmt.setInt(idx++, sh.getQuantityAbused());
		stmt.setInt(idx++, sh.getQuantityHeavySoil());
		stmt.setInt(idx++, sh.getQuantityCleanReturn());
		stmt.setInt(idx++, sh.getQuantityLoss());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Starting at idx, 19 values are set, so the result is idx + 19.
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilHistory sh) throws Exception
	{
		stmt.setLong(1, sh.getID());
		// try-with-resources closes the result set whether or not the row is found.
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD selects no id, so reading starts at column 1 and the id already on the object
			// stays.
			read(rs, 1, sh);
		}
	}

	private static void read(ResultSet rs, int idx, SoilHistory sh) throws SQLException
	{
		long id;
		// getLong answers 0 for NULL, so a NULL id and a 0 id both become null, the reverse of
		// setID.
		sh.setCustomerLink((id = rs.getLong(idx++)) > 0 ? new CustomerLink(id) : null);
		sh.setDistributionPoint((id = rs.getLong(idx++)) > 0 ? new DistributionPoint(id) : null);
		sh.setProductLink((id = rs.getLong(idx++)) > 0 ? new ProductLink(id) : null);
		sh.setSizeDefinitionLink((id = rs.getLong(idx++)) > 0 ? new SizeDefinitionLink(id) : null);
		sh.setProcessBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		sh.setInvoiceBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
		sh.setReceivingDate(rs.getDate(idx++));
		sh.setYear(rs.getInt(idx++));
		sh.setWeek(rs.getInt(idx++));
		sh.setDayNumber(rs.getInt(idx++));
		sh.setInvoiceHeader((id = rs.getLong(idx++)) > 0 ? new InvoiceHeader(id) : null);
		sh.setBagTag((id = rs.getLong(idx++)) > 0 ? new BagTag(id) : null);
		sh.setQuantitySoil(rs.getInt(idx++));
		sh.setQuantityAbused(rs.getInt(idx++));
		sh.setQuantityHeavySoil(rs.getInt(idx++));
		sh.setQuantityCleanReturn(rs.getInt(idx++));
		sh.setQuantityLoss(rs.getInt(idx++));
		sh.setSystemUserID(rs.getLong(idx++));
		sh.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The stored, not yet invoiced soil history of the same customer, distribution point, product,
	 * size, process business unit, receiving date and bag tag; one with id -1 when there is none.
	 */
	@Override
	public SoilHistory getUnique(SoilHistory sh, boolean logError) throws ServerArchipelException
	{
		// The lookup runs through runLogging, which is given the logError flag.
		return runLogging(logError, () -> findUnique(sh));
	}

	private SoilHistory findUnique(SoilHistory sh) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// NVL to 0 on distribution point, size and bag tag lets a missing reference, bound as
			// 0 by idOf, match a NULL column. Customer, product and process business unit are
			// compared as they are, so a NULL in those columns never matches. Only rows without an
			// invoice header qualify, and the lowest id wins.
			stmt = Transaction.getConnection().prepareStatement("select SOILHISTORY_ID, " + COLUMNS + " from SOILHISTORY "
					+ "where CUSTOMER_LINK_ID = ? and NVL(DISTRIBUTIONPOINT_ID, 0) = ? and PRODUCT_LINK_ID = ? and NVL(SIZEDEFINITION_LINK_ID, 0) = ? "
					+ "and PROCESSBUSINESSUNIT_ID = ? and RECEIVINGDATE = ? and NVL(BAGTAG_ID, 0) = ? and INVOICEHEADER_ID is null "
					+ "order by SOILHISTORY_ID");
			int idx = 1;
			stmt.setLong(idx++, idOf(sh.getCustomerLink()));
			stmt.setLong(idx++, idOf(sh.getDistributionPoint()));
			stmt.setLong(idx++, idOf(sh.getProductLink()));
			stmt.setLong(idx++, idOf(sh.getSizeDefinitionLink()));
			stmt.setLong(idx++, idOf(sh.getProcessBusinessUnit()));
			stmt.setDate(idx++, sh.getReceivingDate());
			stmt.setLong(idx++, idOf(sh.getBagTag()));
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return new SoilHistory(-1);
			SoilHistory found = new SoilHistory(rs.getLong(1));
			// Column 1 is the id, so the COLUMNS are read from column 2.
			read(rs, 2, found);
			return found;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns, a database error also answers the id -1 object.
			return new SoilHistory(-1);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private static long idOf(PersistentObject po)
	{
		// Follows the same rule as setID but answers 0 instead of NULL, so the value can meet the
		// NVL(..., 0) of the lookup.
		return po != null && po.getID() > 0 ? po.getID() : 0;
	}
}

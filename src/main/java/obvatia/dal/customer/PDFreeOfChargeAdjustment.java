/*
 * Stores, loads and updates free of charge adjustments, each tied to a product line at a
 * distribution point, and answers the lookups built around them. create and store share bind,
 * while loadInfo and getFreeOfChargeAdjustment share read, so the order of the id and COLUMNS in
 * the SQL must stay in step with both. After a dialog creates an adjustment,
 * actionsAfterCreateFromDialog recomputes the free of charge quantity on the customer's matching
 * product line from its adjustments.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the free of charge adjustments of a customer's product at a distribution point
 * (table FREEOFCHARGEADJUSTMENT).
 */
@Repository
public class PDFreeOfChargeAdjustment extends PersistenceDelegate<FreeOfChargeAdjustment> implements IPDFreeOfChargeAdjustment
{
	/**
	 * The seven data columns, in the order bind sets them and read reads them after the id.
	 */
	private static final String COLUMNS = "PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, ADJUSTMENTDATE, QUANTITY, REMARK, SYSTEMUSER_ID, TIMESTAMP";

	/** the customer's product line (PRODUCTLISTPERCUSTOMER PLPC) of the product at the distribution point (P, D) */
	private static final String PLPC_OF_PLPD = "D.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID and D.CUSTOMER_ID = PLPC.CUSTOMER_ID and P.PRODUCT_ID = PLPC.PRODUCT_ID "
			+ "and coalesce(P.SIZEDEFINITION_ID, 0) = coalesce(PLPC.SIZEDEFINITION_ID, 0) and coalesce(P.FINISHINGMETHOD_ID, 0) = coalesce(PLPC.FINISHINGMETHOD_ID, 0)";

	public PDFreeOfChargeAdjustment()
	{
		// Eight placeholders: the seven COLUMNS, then the id, which bind writes last.
		CREATE = "insert into FREEOFCHARGEADJUSTMENT (" + COLUMNS + ", FREEOFCHARGEADJUSTMENT_ID) values (" + getParams(8) + ")";
		LOAD = "select FREEOFCHARGEADJUSTMENT_ID, " + COLUMNS + " from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
		// bind serves this statement too: the seven set values come first and the id of the where
		// clause comes last.
		STORE = "update FREEOFCHARGEADJUSTMENT set PRODUCTLISTPERDISTRIBPOINT_ID = ?, ADJUSTMENTTYPE = ?, ADJUSTMENTDATE = ?, QUANTITY = ?, REMARK = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where FREEOFCHARGEADJUSTMENT_ID = ?";
		REMOVE = "delete from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ? for update";
		TABLENAME = "FREEOFCHARGEADJUSTMENT";
		TABLENAME_ID = "FREEOFCHARGEADJUSTMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, FreeOfChargeAdjustment po, long sysUserID) throws Exception
	{
		// The id is taken before bind because bind writes it as the last value, and the caller
		// gets it back.
		po.setID(getTableNextID(Transaction.getConnection(), "FREEOFCHARGEADJUSTMENT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FreeOfChargeAdjustment po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row means the adjustment no longer exists, and this is
		// reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, FreeOfChargeAdjustment po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing product line is written as SQL NULL, not dereferenced.
		if ( po.getProductListPerDistributionPoint() == null )
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductListPerDistributionPoint().getID());
		stmt.setInt(i++, po.getAdjustmentType());
		stmt.setDate(i++, po.getAdjustmentDate());
		stmt.setInt(i++, po.getQuantity());
		stmt.setString(i++, po.getRemark());
		stmt.setLong(i++, sysUserID);
		// Every create or store stamps the acting user and the current time, whatever values the
		// object held.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static FreeOfChargeAdjustment read(ResultSet rs, FreeOfChargeAdjustment po) throws SQLException
	{
		int i = 1;
		po.setID(rs.getLong(i++));
		long plpdID = rs.getLong(i++);
		// getLong returns 0 for NULL, so wasNull is what tells a missing product line apart from
		// id 0.
		po.setProductListPerDistributionPoint(rs.wasNull() ? null : new ProductListPerDistributionPoint(plpdID));
		po.setAdjustmentType(rs.getInt(i++));
		po.setAdjustmentDate(rs.getDate(i++));
		po.setQuantity(rs.getInt(i++));
		po.setRemark(rs.getString(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FreeOfChargeAdjustment po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// LOAD selects the id first, so read can map the row in its own column order.
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/**
	 * After an adjustment is made in the dialog, the free of charge quantity of the customer's
	 * product line it belongs to becomes the sum of the quantities of all the line's adjustments.
	 */
	@Override
	public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment freeOfChargeAdjustment) throws ServerArchipelException
	{
		// Without a product line there is no customer line to total, so nothing is updated.
		if ( freeOfChargeAdjustment.getProductListPerDistributionPoint() == null )
			return;
		// The coalesce on size and finishing lets NULL match NULL, which plain equality never
		// does. The sum covers the adjustments at every distribution point of the customer that
		// carry the same product, size and finishing, not only the given one, and exists limits
		// the update to the line of the given point. Example: adjustments of 5 at one point and -2
		// at another give 3, and with no adjustments the quantity becomes 0.
		PDQueries.update("update PRODUCTLISTPERCUSTOMER PLPC set QTYFREEOFCHARGE = (select coalesce(sum(F.QUANTITY), 0) "
				+ "from FREEOFCHARGEADJUSTMENT F, PRODUCTLISTPERDISTRIBPOINT P, DISTRIBUTIONPOINT D "
				+ "where F.PRODUCTLISTPERDISTRIBPOINT_ID = P.PRODUCTLISTPERDISTRIBPOINT_ID and " + PLPC_OF_PLPD + ") "
				+ "where exists (select 1 from PRODUCTLISTPERDISTRIBPOINT P, DISTRIBUTIONPOINT D where P.PRODUCTLISTPERDISTRIBPOINT_ID = ? and " + PLPC_OF_PLPD + ")",
				freeOfChargeAdjustment.getProductListPerDistributionPoint().getID());
	}

	/** Whether the product at the distribution point has an adjustment of type 1 or 4 on the date. */
	@Override
	public boolean existsFreeOfChargeAdjustmentType1or4(Date adjustmentDate, long productListPerDistributionPointID) throws ServerArchipelException
	{
		// Counts the matching rows and answers true for one or more. The date must equal
		// ADJUSTMENTDATE exactly.
		return PDQueries.queryLong("select count(*) from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTTYPE in (1, 4) "
				+ "and ADJUSTMENTDATE = ?", 0, productListPerDistributionPointID, adjustmentDate) > 0;
	}

	/**
	 * The expiration date of the reference contract: the contract of the distribution point's
	 * customer that started last on or before the date; null without one.
	 */
	@Override
	public Date getExpirationDateOfReferenceContract(Date adjustmentDate, long productListPerDistributionPointID) throws ServerArchipelException
	{
		// A contract starting on the date itself counts. When two contracts start on the same day,
		// the one with the higher contract id comes first.
		ArrayList<Date> dates = PDQueries.query("select CC.EXPIRATIONDATE from CONTRACTCUSTOMER CC, DISTRIBUTIONPOINT D, PRODUCTLISTPERDISTRIBPOINT P "
				+ "where P.PRODUCTLISTPERDISTRIBPOINT_ID = ? and D.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID and CC.CUSTOMER_LINK_ID = D.CUSTOMER_ID "
				+ "and CC.STARTDATE <= ? order by CC.STARTDATE desc, CC.CONTRACTCUSTOMER_ID desc", rs -> rs.getDate(1), productListPerDistributionPointID, adjustmentDate);
		// A chosen contract with no expiration date also yields null.
		return dates.isEmpty() ? null : dates.get(0);
	}

	/** The latest adjustment of the type of the product at the distribution point other than the given one; null without one. */
	@Override
	public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long productListPerDistributionPointID, long freeOfChargeAdjustmentID)
			throws ServerArchipelException
	{
		// Excluding the given id lets a caller ask for the latest other adjustment while it edits
		// one. Equal dates go to the higher id, and an id that matches no row excludes nothing.
		ArrayList<FreeOfChargeAdjustment> found = PDQueries.query("select FREEOFCHARGEADJUSTMENT_ID, " + COLUMNS + " from FREEOFCHARGEADJUSTMENT "
				+ "where ADJUSTMENTTYPE = ? and PRODUCTLISTPERDISTRIBPOINT_ID = ? and FREEOFCHARGEADJUSTMENT_ID <> ? order by ADJUSTMENTDATE desc, FREEOFCHARGEADJUSTMENT_ID desc",
				rs -> read(rs, new FreeOfChargeAdjustment()), adjustmentType, productListPerDistributionPointID, freeOfChargeAdjustmentID);
		return found.isEmpty() ? null : found.get(0);
	}
}

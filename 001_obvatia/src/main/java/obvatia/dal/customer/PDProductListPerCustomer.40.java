package obvatia.dal.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
		implements IPDProductListPerCustomer {

	private IPDSizeDefinition pdSizeDefinition;
	private IPDStandardDeliveryLine pdStandardDeliveryHistory;

	@Override
	public long getFirstSizeNotStar(long iCust, long iProduct, long iFinishMeth)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			// The placeholder size is excluded so a concrete size is returned; if only that size
			// exists for the product, the result is -1.
			long sizeStarID = pdSizeDefinition.getSizeStarID();

			String sqlStatement = "select plpc.sizedefinition_id \n"
					+ "from productlistpercustomer plpc\n"
					+ "where plpc.product_id = ?\n"
					+ "and plpc.finishingmethod_id = ?\n"
					+ "and ? between plpc.dateactive and plpc.dateinactive\n"
					+ "and plpc.sizedefinition_id <> ? \n"
					+ "and plpc.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, iProduct);
			stmt.setLong(2, iFinishMeth);
			// Compares against today's date truncated to the day, so a record whose inactive date
			// is today still matches.
			stmt.setDate(3, ABSDateUtils.getTruncSysdate());
			stmt.setLong(4, sizeStarID);
			stmt.setLong(5, iCust);

			rs = stmt.executeQuery();

			// Only the first row is read; with several matching rows the database chooses which is
			// returned, since the query has no order by.
			if (rs.next())
				return rs.getLong(1);

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 means no row, or a SQL error that the handler did not rethrow.
		return -1;
	}

	@Override
	public ProductListPerCustomer getPLPCbelongingToRAT(long PLPCid)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		// The record is returned even when no row matches; it then carries only the id, and its
		// product stays unset.
		ProductListPerCustomer plpc = new ProductListPerCustomer(PLPCid);

		try {
			sqlStatement = "select plpc.delayedevenexchange, p.typeofmerchandise\n"
					+ "  from product p, productlistpercustomer plpc\n"
					+ " where p.product_id = plpc.product_id\n"
					+ "   and plpc.productlistpercustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, PLPCid);

			rs = stmt.executeQuery();

			if (rs.next()) {
				plpc.setDelayedEvenExchange(rs.getInt(1));
				// A bare product is created just to carry the type of merchandise; its other
				// fields stay at their defaults.
				plpc.setProduct(new Product());
				plpc.getProduct().setTypeOfMerchandise(rs.getInt(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}

	/**
	 * Returns the chargewashesonlyforcog flag of the given record, or -1 when
	 * no record is found.
	 * 
	 * @param plpcID
	 * @return int
	 */
	@Override
	public int getPLPCChargeWashOnlyForCog(long plpcID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int chargewashesonlyforcog = -1;

		try {
			String sqlStatement = "select plpc.chargewashesonlyforcog "
					+ " from PRODUCTLISTPERCUSTOMER plpc "
					+ " where plpc.PRODUCTLISTPERCUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);

			rs = stmt.executeQuery();
			if (rs.next())
				chargewashesonlyforcog = rs.getInt(1);

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return chargewashesonlyforcog;
	}

	@Override
	public StandardDeliveryLine getMinFrequencyPerPLPC(long plpcID,
			Date validAtDate) throws ServerArchipelException {
		// Takes the first scheme as returned by the history delegate, so "minimum frequency"
		// depends on the order that delegate returns.
		ArrayList res = pdStandardDeliveryHistory.getAllDeliverySchemes(plpcID,
				validAtDate);
		// Null stands for "no scheme valid at that date".
		if (res == null || res.isEmpty())
			return null;
		return (StandardDeliveryLine) res.get(0);
	}

	/**
	 * Returns the chargewashesonlyforcog flag of the record active at the
	 * given date, or -1 when no record is found.
	 * 
	 * @param executionDate
	 * @param customerID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return int
	 * @throws ServerArchipelException
	 */
	@Override
	public int getPLPCChargeWashOnlyForCog(Date executionDate, long customerID,
			long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int chargewashesonlyforcog = -1;

		try {
			String sqlStatement = "select chargewashesonlyforcog "
					+ " from PRODUCTLISTPERCUSTOMER "
					+ " where CUSTOMER_ID = ?"
					+ " and PRODUCT_ID = ?"
					+ " and SIZEDEFINITION_ID = ?"
					+ " and FINISHINGMETHOD_ID = ?"
					+ " and DATEACTIVE <= ?"
					+ " and DATEINACTIVE >= ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			// The same date is bound twice so the record's active window must contain it, with
			// both ends inclusive.
			stmt.setDate(5, executionDate);
			stmt.setDate(6, executionDate);

			rs = stmt.executeQuery();
			// Only the first active row is used; overlapping active windows for the same key would
			// make the result depend on row order.
			if (rs.next())
				chargewashesonlyforcog = rs.getInt(1);

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return chargewashesonlyforcog;

	}

	@Override
	public void updateDeeDeliveryScheme(long plpcID, long deeDeliverySchemeID)
			throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The user and current time are recorded on the row together with the new scheme, so each
		// change carries who made it and when.
		long sysUserID = this.getSession().getSysUserProfile().getID();
		java.sql.Timestamp timestamp = new Timestamp(System
				.currentTimeMillis());

		try {
			stmt = conn
					.prepareStatement(
							"update productlistpercustomer plpc \n"
									+ "set plpc.deedeliveryscheme_id = ?, plpc.systemuser_id = ?, plpc.timestamp = ?\n"
									+ " where plpc.productlistpercustomer_id = ? ");

			stmt.setLong(1, deeDeliverySchemeID);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, plpcID);

			// The affected row count is not checked, so an unknown id updates nothing and raises
			// no error.
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			// The result set is always null here; it is passed only to fit the shared close
			// helper.
			DbUtils.close(rs, stmt);
		}
	}

}

/*
 * Maps soil count lines to and from the SOILCOUNTLINE table and answers the lookups the billing
 * layer needs. Writes go through bind, which fills the 24 columns of FIELDS and then the line id,
 * so one binding order serves both the insert and the update. Reads go through read, which turns
 * each row of SELECT into a line holding only id references; loadReferences then fills product,
 * size and finishing method once the result set is closed. The list loaders each build a where
 * clause for SELECT and hand it, with its parameters, to query. updateSoilCountLine changes one
 * entered quantity and reloads the line.
 */
package obvatia.dal.billing;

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
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Lines of a soil count (SOILCOUNTLINE): per product, size and finishing method the counted,
 * abused, clean return and heavy soil quantities, as entered (COUNT*) and as processed.
 */
@Repository
public class PDSoilCountLine extends PersistenceDelegate<SoilCountLine> implements IPDSoilCountLine
{
	/**
	 * Column order here is both the binding order of bind and the reading order of read after the
	 * leading id, so a column added here must go in at the same position in both.
	 */
	private static final String FIELDS = "SOILCOUNT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID, COUNTED, ABUSED, "
			+ "CLEANRETURN, HEAVYSOIL, REJECTEDTYPED, SHORTAGETYPED, DELAYEDEVENEXCHANGE, PROCESSEDSOILCOUNT, PROCESSEDCLEANRETURN, PROCESSEDHEAVYSOIL, "
			+ "COUNTABUSED, COUNTCLEANRETURN, COUNTCONVERTED, COUNTHEAVYSOIL, COUNTKEYPAD, COUNTLIGHTFRAME, UNRELATEDLOAN, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The regex prefixes each column name with the alias, e.g. COUNTED becomes SCL.COUNTED, which
	 * keeps the columns unambiguous against the joined SOILCOUNT; that table is joined so list
	 * filters can test its distribution point and count date.
	 */
	private static final String SELECT = "select SCL.SOILCOUNTLINE_ID, " + FIELDS.replaceAll("(\\w+)", "SCL.$1") + " from SOILCOUNTLINE SCL "
			+ "join SOILCOUNT SC on SC.SOILCOUNT_ID = SCL.SOILCOUNT_ID ";

	/** The columns updateSoilCountLine sets, by its column number. */
	private static final String[] UPDATE_COLUMNS = { null, "COUNTCONVERTED", "COUNTLIGHTFRAME", "COUNTKEYPAD", "COUNTABUSED", "COUNTCLEANRETURN", "COUNTHEAVYSOIL" };

	/**
	 * Finds the customer's product list line for a count date; the customer-filtered loadAll uses
	 * it when loadCircInv is set.
	 */
	private IPDProductListPerCustomer pdProductListPerCustomer;

	public PDSoilCountLine()
	{
		// 25 placeholders, the 24 columns of FIELDS and then SOILCOUNTLINE_ID, which matches bind
		// setting the id last.
		CREATE = "insert into SOILCOUNTLINE (" + FIELDS + ", SOILCOUNTLINE_ID) values (" + getParams(25) + ")";
		LOAD = SELECT + "where SCL.SOILCOUNTLINE_ID = ?";
		// Turning each comma into " = ?," and appending " = ?" gives COL = ? for all 24 columns,
		// with the id as the 25th parameter, so bind fills this statement as well as CREATE.
		STORE = "update SOILCOUNTLINE set " + FIELDS.replace(",", " = ?,") + " = ? where SOILCOUNTLINE_ID = ?";
		REMOVE = "delete from SOILCOUNTLINE where SOILCOUNTLINE_ID = ?";
		TABLENAME = "SOILCOUNTLINE";
		TABLENAME_ID = "SOILCOUNTLINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SoilCountLine line, long sysUserID) throws Exception
	{
		// The id is drawn before binding because bind writes line.getID() as the last parameter.
		line.setID(getTableNextID(Transaction.getConnection(), "SOILCOUNTLINE"));
		bind(stmt, line, sysUserID);
		stmt.executeUpdate();
		return line.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SoilCountLine line, long sysUserID) throws Exception
	{
		bind(stmt, line, sysUserID);
		// No row updated means the id is not stored, which is reported with the NO_DATA_FOUND code
		// rather than passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bindID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A missing reference, or one with id 0 or below, is written as SQL NULL, which read turns
		// back into a null reference.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, SoilCountLine line, long sysUserID) throws SQLException
	{
		int i = 1;
		bindID(stmt, i++, line.getSoilCount());
		bindID(stmt, i++, line.getProduct());
		bindID(stmt, i++, line.getSizeDefinition());
		bindID(stmt, i++, line.getFinishingMethod());
		bindID(stmt, i++, line.getPlpc());
		stmt.setInt(i++, line.getCounted());
		stmt.setInt(i++, line.getAbused());
		stmt.setInt(i++, line.getCleanReturn());
		stmt.setInt(i++, line.getHeavySoil());
		stmt.setInt(i++, line.getRejectedTyped());
		stmt.setInt(i++, line.getShortageTyped());
		stmt.setInt(i++, line.getDelayedEvenExchange());
		stmt.setInt(i++, line.getProcessedSoilCount());
		stmt.setInt(i++, line.getProcessedCleanReturn());
		stmt.setInt(i++, line.getProcessedHeavySoil());
		stmt.setInt(i++, line.getCountAbused());
		stmt.setInt(i++, line.getCountCleanReturn());
		stmt.setInt(i++, line.getCountConverted());
		stmt.setInt(i++, line.getCountHeavySoil());
		stmt.setInt(i++, line.getCountKeyPad());
		stmt.setInt(i++, line.getCountLightFrame());
		// The flag is stored as Y or N, and read treats anything but Y as false.
		stmt.setString(i++, line.isUnrelatedLoan() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		// Every write stamps the calling user and the current time, so the stored stamp is always
		// the last writer's and not the one carried by the line.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Index 25 is the last placeholder of both CREATE and STORE.
		stmt.setLong(i, line.getID());
	}

	/** Reads a line; product, size and finishing method are loaded, the count and product list line are set by id. */
	private SoilCountLine read(ResultSet rs, SoilCountLine line) throws SQLException, ServerArchipelException
	{
		// Column 1 is SOILCOUNTLINE_ID, then FIELDS in order. Only id shells are built here;
		// loadInfo and query load the referenced objects afterwards through loadReferences.
		int i = 1;
		line.setID(rs.getLong(i++));
		// The soil count is always set, even for a NULL column, for which getLong answers 0.
		line.setSoilCount(new SoilCount(rs.getLong(i++)));
		// wasNull has to be checked right after each getLong, since a NULL id reads as 0.
		long id = rs.getLong(i++);
		line.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(i++);
		line.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(i++);
		line.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
		id = rs.getLong(i++);
		line.setPlpc(rs.wasNull() ? null : new ProductListPerCustomer(id));
		line.setCounted(rs.getInt(i++));
		line.setAbused(rs.getInt(i++));
		line.setCleanReturn(rs.getInt(i++));
		line.setHeavySoil(rs.getInt(i++));
		line.setRejectedTyped(rs.getInt(i++));
		line.setShortageTyped(rs.getInt(i++));
		line.setDelayedEvenExchange(rs.getInt(i++));
		line.setProcessedSoilCount(rs.getInt(i++));
		line.setProcessedCleanReturn(rs.getInt(i++));
		line.setProcessedHeavySoil(rs.getInt(i++));
		line.setCountAbused(rs.getInt(i++));
		line.setCountCleanReturn(rs.getInt(i++));
		line.setCountConverted(rs.getInt(i++));
		line.setCountHeavySoil(rs.getInt(i++));
		line.setCountKeyPad(rs.getInt(i++));
		line.setCountLightFrame(rs.getInt(i++));
		line.setUnrelatedLoan("Y".equals(rs.getString(i++)));
		line.setSystemUserID(rs.getLong(i++));
		line.setTimestamp(rs.getTimestamp(i));
		// X marks the line as matching the database, so storeAll skips it until the flag is
		// changed.
		line.setDbFlag('X');
		return line;
	}

	/** Loads the product, size and finishing method of the line. */
	private void loadReferences(SoilCountLine line) throws ServerArchipelException
	{
		// Each reference is loaded only when present; a link that was NULL in the row stays null.
		if ( line.getProduct() != null )
			genericLoadInfo(line.getProduct());
		if ( line.getSizeDefinition() != null )
			genericLoadInfo(line.getSizeDefinition());
		if ( line.getFinishingMethod() != null )
			genericLoadInfo(line.getFinishingMethod());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilCountLine line) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The LOAD statement takes the line id as its only parameter.
			stmt.setLong(1, line.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, line);
		}
		finally
		{
			DbUtils.close(rs);
		}
		// References are loaded only after the result set has been closed in the finally block.
		loadReferences(line);
	}

	/** The line of the same soil count, product, size and finishing method; -1 when there is none. */
	@Override
	public long getUnique(SoilCountLine line) throws ServerArchipelException
	{
		// Without a soil count or product the narrowed lookup cannot be built, so the inherited
		// lookup decides.
		if ( line.getSoilCount() == null || line.getProduct() == null )
			return super.getUnique(line);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// NVL maps NULL size and finishing method columns to -1, the value bound for a missing
			// reference; e.g. a line without a size definition matches only stored lines with no
			// size. Ordering by id answers the oldest match.
			stmt = Transaction.getConnection().prepareStatement("select SOILCOUNTLINE_ID from SOILCOUNTLINE where SOILCOUNT_ID = ? and PRODUCT_LINK_ID = ? "
					+ "and NVL(SIZEDEFINITION_LINK_ID, -1) = ? and NVL(FINISHINGMETHOD_ID, -1) = ? order by SOILCOUNTLINE_ID");
			stmt.setLong(1, line.getSoilCount().getID());
			stmt.setLong(2, line.getProduct().getID());
			stmt.setLong(3, line.getSizeDefinition() == null ? -1 : line.getSizeDefinition().getID());
			stmt.setLong(4, line.getFinishingMethod() == null ? -1 : line.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		}
		catch ( SQLException e)
		{
			// A database error goes to the handler; if the handler returns, the line counts as not
			// found.
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Creates the lines flagged I (for the soil count), stores those flagged U and removes those flagged D; each is then flagged X. */
	@Override
	public void storeAll(long soilHeaderID, List allSoilLines) throws ServerArchipelException
	{
		// A null list is a no-op.
		if ( allSoilLines == null )
			return;
		for ( Object o : allSoilLines)
		{
			SoilCountLine line = (SoilCountLine) o;
			// A line not yet tied to this header, or tied to another one, is set to it; an
			// existing SoilCount object is re-pointed in place, so any other line sharing that
			// object moves with it.
			if ( line.getSoilCount() == null || line.getSoilCount().getID() != soilHeaderID )
			{
				SoilCount soilCount = line.getSoilCount() != null ? line.getSoilCount() : new SoilCount(soilHeaderID);
				soilCount.setID(soilHeaderID);
				line.setSoilCount(soilCount);
			}
			switch ( line.getDbFlag() )
			{
				case 'I':
					// create answers the new id, which is written back so that later stores and a
					// D flag act on the right row.
					line.setID(create(line));
					break;
				case 'U':
					store(line);
					break;
				case 'D':
					remove(line.getID());
					break;
				default:
					// Lines with any other flag, X included, are skipped and keep their flag.
					continue;
			}
			// Only lines that were written reach here; flagging them X keeps a second storeAll
			// from repeating the insert, update or delete.
			line.setDbFlag('X');
		}
	}

	@Override
	public ArrayList<SoilCountLine> loadAll(long soilHeaderID) throws ServerArchipelException
	{
		// Every line of the soil count, in id order, with references loaded by query.
		return query("where SCL.SOILCOUNT_ID = ? order by SCL.SOILCOUNTLINE_ID", soilHeaderID);
	}

	/**
	 * The lines of the soil count, narrowed to the distribution point (above 0), the customer's
	 * distribution points (above 0) and the count date (not null); from a cleanroom batch with a
	 * washing process only the lines washed by it or an alternative of it. With loadCircInv each
	 * line gets the customer's product list line of the count date.
	 */
	@Override
	public ArrayList<SoilCountLine> loadAll(long soilCountID, boolean loadCircInv, long customerID, long distributionPointID, Date countDate, boolean hasInternalCalc,
			boolean fromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromSoilCountEntryPerConsPoint, boolean internalCalcAndBatchJob)
			throws ServerArchipelException
	{
		// Each condition appended below adds its value to params in the same order, because query
		// binds the values by position.
		StringBuilder where = new StringBuilder("where SCL.SOILCOUNT_ID = ?");
		List<Object> params = new ArrayList<>();
		params.add(soilCountID);
		// A distribution point or customer id of 0 or less, or a null date, leaves that filter
		// out.
		if ( distributionPointID > 0 )
		{
			where.append(" and SC.DISTRIBUTIONPOINT_LINK_ID = ?");
			params.add(distributionPointID);
		}
		if ( customerID > 0 )
		{
			where.append(" and exists (select 1 from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = SC.DISTRIBUTIONPOINT_LINK_ID and DP.CUSTOMER_ID = ?)");
			params.add(customerID);
		}
		if ( countDate != null )
		{
			where.append(" and SC.COUNTDATE = ?");
			params.add(countDate);
		}
		// A line's washing process is the one on its product list line when that has one, else the
		// product's (NVL); the line passes if that process is the given one or is listed as its
		// alternative. E.g. for process 7, a product on process 9 with no own process on the
		// product list line passes when WASHINGPROCESSALTERNATIVE has (7, 9).
		if ( fromCleanroomBatch && washingProcessID > 0 )
		{
			where.append(" and exists (select 1 from PRODUCT P left join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SCL.PRODUCTLISTPERCUSTOMER_ID"
					+ " where P.PRODUCT_ID = SCL.PRODUCT_LINK_ID and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? or exists (select 1 from WASHINGPROCESSALTERNATIVE WPA"
					+ " where WPA.WASHINGPROCESS_ID = ? and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID))))");
			// The id is bound twice, once for the direct comparison and once for the alternative
			// lookup.
			params.add(washingProcessID);
			params.add(washingProcessID);
		}
		where.append(" order by SCL.SOILCOUNTLINE_ID");
		ArrayList<SoilCountLine> lines = query(where.toString(), params.toArray());
		// Product list lines are looked up only for a known customer; without one, the
		// PRODUCTLISTPERCUSTOMER_ID read from the row stays.
		if ( loadCircInv && customerID > 0 )
		{
			for ( SoilCountLine line : lines)
			{
				Date date = countDate;
				// Without a filter date, each line's own soil count is loaded to get its count
				// date.
				if ( date == null )
				{
					genericLoadInfo(line.getSoilCount());
					date = line.getSoilCount().getCountDate();
				}
				// Lines missing a product, size or finishing method keep the product list line
				// read from the row.
				if ( line.getProduct() != null && line.getSizeDefinition() != null && line.getFinishingMethod() != null )
					line.setPlpc(pdProductListPerCustomer.getProductListPerCustomer(date, customerID, line.getProduct().getID(), line.getSizeDefinition().getID(),
							line.getFinishingMethod().getID()));
			}
		}
		return lines;
	}

	@Override
	public ArrayList<SoilCountLine> loadAll(long soilCountID, boolean loadCircInv, int customerID, long distributionPointID, Date countDate, boolean hasInternalCalc,
			boolean fromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromSoilCountEntryPerConsPoint) throws ServerArchipelException
	{
		// The int customer id is widened, and internalCalcAndBatchJob is passed as false.
		return loadAll(soilCountID, loadCircInv, (long) customerID, distributionPointID, countDate, hasInternalCalc, fromCleanroomBatch, washingProcessID, cleanroomBatchID,
				fromSoilCountEntryPerConsPoint, false);
	}

	/** The lines of the soil count at the distribution point (above 0); with onlyCounted only those with a keypad count entered. */
	@Override
	public ArrayList<SoilCountLine> loadAll(long soilCountID, long distributionPointID, boolean onlyCounted) throws ServerArchipelException
	{
		// With onlyCounted, lines whose COUNTKEYPAD is NULL or -999 are left out.
		String where = "where SCL.SOILCOUNT_ID = ?" + (distributionPointID > 0 ? " and SC.DISTRIBUTIONPOINT_LINK_ID = ?" : "")
				+ (onlyCounted ? " and SCL.COUNTKEYPAD is not null and SCL.COUNTKEYPAD <> -999" : "") + " order by SCL.SOILCOUNTLINE_ID";
		// The parameters must match the placeholders, so the distribution point is bound only when
		// its condition was added.
		return distributionPointID > 0 ? query(where, soilCountID, distributionPointID) : query(where, soilCountID);
	}

	/**
	 * Sets one entered quantity of the line: column 1 converted, 2 light frame, 3 keypad, 4
	 * abused, 5 clean return, 6 heavy soil; answers the line as stored.
	 */
	@Override
	public SoilCountLine updateSoilCountLine(long sclID, int column, int quantity) throws ServerArchipelException
	{
		// Slot 0 of UPDATE_COLUMNS is null so that column numbers index the array directly; 0,
		// negative numbers and 7 or more are rejected before any SQL is built, and the column name
		// only ever comes from that array.
		if ( column < 1 || column >= UPDATE_COLUMNS.length )
			throw new ServerArchipelException("Unknown soil count line column " + column);
		PreparedStatement stmt = null;
		try
		{
			// E.g. column 3 with quantity 12 gives "set COUNTKEYPAD = ?" bound to 12, stamped with
			// the current user and time.
			stmt = Transaction.getConnection().prepareStatement("update SOILCOUNTLINE set " + UPDATE_COLUMNS[column] + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNTLINE_ID = ?");
			stmt.setInt(1, quantity);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, sclID);
			// An unknown line id updates nothing and is reported as NO_DATA_FOUND.
			if ( stmt.executeUpdate() == 0 )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// The line is reloaded so the caller gets every stored value, including the new stamp.
		SoilCountLine line = new SoilCountLine(sclID);
		loadInfo(line);
		return line;
	}

	/** The line with its soil count, whose distribution point carries its department and customer. */
	@Override
	public SoilCountLine getLineForContactManager(long id) throws ServerArchipelException
	{
		SoilCountLine line = new SoilCountLine(id);
		loadInfo(line);
		// Loading the soil count supplies its distribution point, of which only the id is used
		// below.
		genericLoadInfo(line.getSoilCount());
		DistributionPoint dp = line.getSoilCount().getDistributionPoint();
		if ( dp != null )
		{
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				// Department and customer are set as id shells only; a distribution point without
				// a row keeps the department it had.
				stmt = Transaction.getConnection().prepareStatement("select DEPARTMENT_ID, CUSTOMER_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?");
				stmt.setLong(1, dp.getID());
				rs = stmt.executeQuery();
				if ( rs.next() )
				{
					Department department = new Department(rs.getLong(1));
					department.setCustomer(new Customer(rs.getLong(2)));
					dp.setDepartment(department);
				}
			}
			catch ( SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(rs, stmt);
			}
		}
		return line;
	}

	private ArrayList<SoilCountLine> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<SoilCountLine> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			// Values bind by position, starting at 1, through setObject, so the longs and dates
			// from the loadAll methods keep their types.
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new SoilCountLine()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// References are loaded only after the result set and statement are closed.
		for ( SoilCountLine line : result)
			loadReferences(line);
		return result;
	}
}

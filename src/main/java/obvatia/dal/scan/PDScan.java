/*
 * Records garment scans as SCAN rows and answers whether matching scans exist. Single scans are
 * inserted and loaded through the base class's CREATE and LOAD, with all 28 data columns bound by
 * position; no update statement is set. Unload scans for a whole packing note container are
 * inserted in one insert-select from the container's unique items. Object references are written
 * as their IDs. A null reference or a non-positive ID is written as NULL and read back as null.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The scans of garments (SCAN): what happened to which item, where and when. */
@Repository
public class PDScan extends PersistenceDelegate<Scan> implements IPDScan
{
	/** Transaction type of the scans of the items unloaded at the customer from a packing note container. */
	public static final long TRANSACTION_UNLOAD = 97L;
	/** Transaction type of soil scans at the customer's site (the route assistant's on-site soil scans). */
	public static final long TRANSACTION_SOIL_PICKUP = 18L;

	/**
	 * The order of these 28 columns sets both the bind order in create and the read order in
	 * loadInfo. Adding a column means changing both methods and the placeholder count in CREATE.
	 */
	private static final String COLUMNS = "UNIQUEITEM_LINK_ID, PRIMARYID, SECONDARYID, TRANSACTIONTYPE_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, "
			+ "SCANSTATION, CUSTOMER_LINK_ID, CUSTOMEROWNED, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, REASONCODE_ID, "
			+ "ISSUEDATE, STATUS_ID, STAY_ID, PREVSTAY_ID, BATCHNUMBER, WEAREREMPLOYMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, ROUTE_ID, "
			+ "TREATMENTTYPE_ID, DAYSLATE, WEEK, YEAR, DAYNO, SYSTEMUSER_ID, TIMESTAMP";

	public PDScan()
	{
		// SCAN_ID plus the 28 columns of COLUMNS: one ? followed by 28 more gives 29 placeholders.
		CREATE = "insert into SCAN (SCAN_ID, " + COLUMNS + ") values (?" + ", ?".repeat(28) + ")";
		// SCAN_ID is not selected, so loadInfo reads from column 1.
		LOAD = "select " + COLUMNS + " from SCAN where SCAN_ID = ?";
		REMOVE = "delete from SCAN where SCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Scan scan, long sysUserID) throws Exception
	{
		long id = getTableNextID("SCAN");
		int idx = 1;
		stmt.setLong(idx++, id);
		setID(stmt, idx++, scan.getUniqueItemLink());
		stmt.setString(idx++, scan.getPrimaryID());
		stmt.setString(idx++, scan.getSecondaryID());
		setID(stmt, idx++, scan.getTransactionType());
		// A scan without its own scan time gets the current time, so this method never writes
		// SCANTIMESTAMP as NULL.
		stmt.setTimestamp(idx++, scan.getScanTimestamp() != null ? scan.getScanTimestamp() : new Timestamp(System.currentTimeMillis()));
		setID(stmt, idx++, scan.getBusinessUnit());
		stmt.setString(idx++, scan.getScanStation());
		setID(stmt, idx++, scan.getCustomerLink());
		// Stored as the flag Y or N; loadInfo reads anything other than Y as false, NULL included.
		stmt.setString(idx++, scan.isCustomerOwned() ? "Y" : "N");
		setID(stmt, idx++, scan.getProductLink());
		setID(stmt, idx++, scan.getSizeDefinitionLink());
		setID(stmt, idx++, scan.getQualityGrade());
		setID(stmt, idx++, scan.getReasonCode());
		stmt.setDate(idx++, scan.getIssueDate());
		setID(stmt, idx++, scan.getStatus());
		setID(stmt, idx++, scan.getStay());
		setID(stmt, idx++, scan.getPrevStay());
		stmt.setString(idx++, scan.getBatchnumber());
		setID(stmt, idx++, scan.getWearerEmploymentLink());
		setID(stmt, idx++, scan.getDistributionPointLink());
		setID(stmt, idx++, scan.getRoute());
		setID(stmt, idx++, scan.getTreatmentType());
		stmt.setInt(idx++, scan.getDaysLate());
		stmt.setInt(idx++, scan.getWeek());
		stmt.setInt(idx++, scan.getYear());
		stmt.setInt(idx++, scan.getDayNo());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The ID is given to the scan only after the insert has run, so a failing insert leaves
		// the scan's ID as it was.
		scan.setID(id);
		return id;
	}

	/**
	 * For example, a Route with ID 12 is bound as 12, while a null route or one with ID 0 is bound
	 * as NULL, which loadInfo reads back as null.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Scan scan) throws Exception
	{
		stmt.setLong(1, scan.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			long id;
			// getLong gives 0 for NULL. Each positive ID therefore becomes a new reference object
			// holding only that ID, and anything else becomes null.
			scan.setUniqueItemLink((id = rs.getLong(idx++)) > 0 ? new UniqueItemLink(id) : null);
			scan.setPrimaryID(rs.getString(idx++));
			scan.setSecondaryID(rs.getString(idx++));
			scan.setTransactionType((id = rs.getLong(idx++)) > 0 ? new TransactionType(id) : null);
			scan.setScanTimestamp(rs.getTimestamp(idx++));
			scan.setBusinessUnit((id = rs.getLong(idx++)) > 0 ? new BusinessUnit(id) : null);
			scan.setScanStation(rs.getString(idx++));
			scan.setCustomerLink((id = rs.getLong(idx++)) > 0 ? new CustomerLink(id) : null);
			scan.setCustomerOwned("Y".equals(rs.getString(idx++)));
			scan.setProductLink((id = rs.getLong(idx++)) > 0 ? new ProductLink(id) : null);
			scan.setSizeDefinitionLink((id = rs.getLong(idx++)) > 0 ? new SizeDefinitionLink(id) : null);
			scan.setQualityGrade((id = rs.getLong(idx++)) > 0 ? new QualityGrade(id) : null);
			scan.setReasonCode((id = rs.getLong(idx++)) > 0 ? new ReasonCode(id) : null);
			scan.setIssueDate(rs.getDate(idx++));
			scan.setStatus((id = rs.getLong(idx++)) > 0 ? new Status(id) : null);
			scan.setStay((id = rs.getLong(idx++)) > 0 ? new Stay(id) : null);
			scan.setPrevStay((id = rs.getLong(idx++)) > 0 ? new Stay(id) : null);
			scan.setBatchnumber(rs.getString(idx++));
			scan.setWearerEmploymentLink((id = rs.getLong(idx++)) > 0 ? new WearerEmploymentLink(id) : null);
			scan.setDistributionPointLink((id = rs.getLong(idx++)) > 0 ? new DistributionPointLink(id) : null);
			scan.setRoute((id = rs.getLong(idx++)) > 0 ? new Route(id) : null);
			scan.setTreatmentType((id = rs.getLong(idx++)) > 0 ? new TreatmentType(id) : null);
			scan.setDaysLate(rs.getInt(idx++));
			scan.setWeek(rs.getInt(idx++));
			scan.setYear(rs.getInt(idx++));
			scan.setDayNo(rs.getInt(idx++));
			scan.setSystemUserID(rs.getLong(idx++));
			scan.setTimestamp(rs.getTimestamp(idx++));
		}
	}

	@Override
	public void updateBatchNumberForScan(long scanID, String batchNumber) throws ServerArchipelException
	{
		updateColumn("SCAN", "BATCHNUMBER", scanID, batchNumber, Types.VARCHAR);
	}

	/**
	 * One unload scan (at the scan time, on the route) for each unique item in the packing note
	 * container, with the item's data as the unload gave them.
	 */
	@Override
	public void createScanForPNContainerContentUIForUnloadScan(long packingNoteContainerID, Timestamp scanDateTime, long routeID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Inserts one SCAN row per PACKINGNOTECONTAINERCONTENT row of the container. The
			// unique item's IDs, product, size, status and stays are copied straight from
			// UNIQUEITEM, and SCAN_ID comes from the SEQ_SCAN sequence. An empty container inserts
			// nothing.
			stmt = Transaction.getConnection().prepareStatement("insert into SCAN (SCAN_ID, UNIQUEITEM_LINK_ID, PRIMARYID, SECONDARYID, "
					+ "TRANSACTIONTYPE_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, CUSTOMEROWNED, PRODUCT_LINK_ID, "
					+ "SIZEDEFINITION_LINK_ID, STATUS_ID, STAY_ID, PREVSTAY_ID, ROUTE_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select SEQ_SCAN.nextval, UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.SECONDARYID, ?, ?, ?, UI.CUSTOMEROWNED, "
					+ "UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.STATUS_ID, UI.STAY_ID, UI.PREVSTAY_ID, ?, ?, ? "
					+ "from UNIQUEITEM UI join PACKINGNOTECONTAINERCONTENT PNCC on PNCC.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID "
					+ "where PNCC.PACKINGNOTECONTAINER_ID = ?");
			// The seven parameters follow the placeholders in the SQL: transaction type, scan time
			// and business unit in the select list, then route, system user and timestamp, and
			// last the container ID in the where clause.
			int idx = 1;
			stmt.setLong(idx++, TRANSACTION_UNLOAD);
			stmt.setTimestamp(idx++, scanDateTime);
			// The business unit is the session's current one, not one taken from the items.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			// A route ID of 0 or less leaves ROUTE_ID NULL.
			if ( routeID > 0 )
				stmt.setLong(idx++, routeID);
			else
				stmt.setNull(idx++, Types.NUMERIC);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, packingNoteContainerID);
			stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			// Failures go to the shared handler, and the statement is closed in finally either
			// way.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsLaterScan(long uniqueItemID, Timestamp moment) throws ServerArchipelException
	{
		// Only scans strictly after the moment count, so a scan at exactly that time does not.
		return exists("select 1 from SCAN where UNIQUEITEM_LINK_ID = ? and SCANTIMESTAMP > ?", uniqueItemID, moment);
	}

	/** The soil scan of the id code was recorded for the stop already (on-site soil scans keep the stop id as batch number). */
	@Override
	public boolean isPDASoilTransactionProcessed(long stopID, String transactionKey) throws ServerArchipelException
	{
		// The stop ID is compared as text because it is kept in BATCHNUMBER. For stop 42 and key
		// K, the query looks for a soil pickup scan with batch number "42" and primary ID K.
		return exists("select 1 from SCAN where TRANSACTIONTYPE_ID = ? and BATCHNUMBER = ? and PRIMARYID = ?", TRANSACTION_SOIL_PICKUP,
				String.valueOf(stopID), transactionKey);
	}

	/**
	 * Binds the values to the placeholders in the order given, using setObject, and answers
	 * whether at least one row comes back; only the first row is fetched.
	 */
	private boolean exists(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < values.length; i++ )
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns instead of throwing, and the lookup then answers
			// false.
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}

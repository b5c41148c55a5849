/*
 * Reads and maintains contract periods per customer in CONTRACTSPERCUSTOMER. Each period has
 * active and inactive dates, gain and lost reasons, a lost competitor and responsible persons.
 * Rows are turned into objects by one positional reader that follows the shared SELECT. Queries
 * return periods latest first. setContractsPerCustomerInactive closes the running periods in bulk
 * and can report the count to a progress listener. updateContractsPerCustForReplacedPerson moves
 * periods from one contact person to another.
 */
package obvatia.dal.contract;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/** The contract periods of customers without contract records (CONTRACTSPERCUSTOMER). */
@Repository
public class PDContractsPerCustomer extends PersistenceDelegate<ContractsPerCustomer> implements IPDContractsPerCustomer
{
	/**
	 * The column order is what read expects.
	 */
	private static final String SELECT = "select CPC.CONTRACTSPERCUSTOMER_ID, CPC.CUSTOMER_ID, CPC.DATEACTIVE, CPC.DATEINACTIVE, CPC.PURCHASEORDER, "
			+ "CPC.GAINREASON_ID, CPC.LOSTREASON_ID, CPC.LOSTCOMPETITOR_ID, CPC.SALESEMPLOYEE_ID, CPC.ACCOUNTMANAGER_ID, CPC.CONTACTPERSON_ID, "
			+ "CPC.SYSTEMUSER_ID, CPC.TIMESTAMP from CONTRACTSPERCUSTOMER CPC ";

	public PDContractsPerCustomer()
	{
		LOAD = SELECT + "where CPC.CONTRACTSPERCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ? for update";
		TABLENAME = "CONTRACTSPERCUSTOMER";
		TABLENAME_ID = "CONTRACTSPERCUSTOMER_ID";
	}

	private static ContractsPerCustomer read(ResultSet rs) throws SQLException
	{
		int i = 1;
		// Customer, reasons and competitor are created holding only their ids; no further data is
		// loaded for them.
		ContractsPerCustomer cpc = new ContractsPerCustomer(rs.getLong(i++));
		cpc.setCustomer(new Customer(rs.getLong(i++)));
		cpc.setDateActive(rs.getDate(i++));
		cpc.setDateInactive(rs.getDate(i++));
		cpc.setPurchaseOrder(rs.getString(i++));
		// getLong gives 0 for NULL, so an id of 0 or less is read as no reason or competitor.
		long gainReasonID = rs.getLong(i++);
		cpc.setGainReason(gainReasonID > 0 ? new GainLostReason(gainReasonID) : null);
		long lostReasonID = rs.getLong(i++);
		cpc.setLostReason(lostReasonID > 0 ? new GainLostReason(lostReasonID) : null);
		long competitorID = rs.getLong(i++);
		cpc.setLostCompetitor(competitorID > 0 ? new Competitor(competitorID) : null);
		// These three ids are kept as read, so a NULL column becomes 0.
		cpc.setSalesEmployeeID(rs.getLong(i++));
		cpc.setAccountManagerID(rs.getLong(i++));
		cpc.setContactPersonID(rs.getLong(i++));
		cpc.setSystemUserID(rs.getLong(i++));
		cpc.setTimestamp(rs.getTimestamp(i));
		return cpc;
	}

	@Override
	public void loadInfo(java.sql.PreparedStatement stmt, ContractsPerCustomer cpc) throws Exception
	{
		stmt.setLong(1, cpc.getID());
		try (ResultSet rs = reload(stmt, cpc))
		{
			// read always builds a new object, so its fields are copied onto cpc one by one. The
			// id is not copied because cpc already has it.
			ContractsPerCustomer row = read(rs);
			cpc.setCustomer(row.getCustomer());
			cpc.setDateActive(row.getDateActive());
			cpc.setDateInactive(row.getDateInactive());
			cpc.setPurchaseOrder(row.getPurchaseOrder());
			cpc.setGainReason(row.getGainReason());
			cpc.setLostReason(row.getLostReason());
			cpc.setLostCompetitor(row.getLostCompetitor());
			cpc.setSalesEmployeeID(row.getSalesEmployeeID());
			cpc.setAccountManagerID(row.getAccountManagerID());
			cpc.setContactPersonID(row.getContactPersonID());
			cpc.setSystemUserID(row.getSystemUserID());
			cpc.setTimestamp(row.getTimestamp());
		}
	}

	/** The customer's contract periods, latest first. */
	@Override
	public List loadAll(long customerID) throws ServerArchipelException
	{
		return GarmentJdbc.queryList(SELECT + "where CPC.CUSTOMER_ID = ? order by CPC.DATEACTIVE desc", PDContractsPerCustomer::read, customerID);
	}

	/** The customer's period active on the date (started on or before it, not ended before it), latest start first; null when none. */
	@Override
	public PersistentObject getActiveContract(long customerID, Date date) throws ServerArchipelException
	{
		// date is bound twice. A period ending on the date itself still counts as active, and an
		// open period (no inactive date) always does once started.
		List<ContractsPerCustomer> list = GarmentJdbc.queryList(SELECT + "where CPC.CUSTOMER_ID = ? and CPC.DATEACTIVE <= ? "
				+ "and (CPC.DATEINACTIVE is null or CPC.DATEINACTIVE >= ?) order by CPC.DATEACTIVE desc", PDContractsPerCustomer::read, customerID, date, date);
		// Because of the sort, the first row is the period with the latest start.
		return list.isEmpty() ? null : list.get(0);
	}

	/** Ends the customer's periods still running on the inactive date on that date, with the lost reason and competitor. */
	@Override
	public void setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate, GainLostReason lostReason,
			Competitor competitor) throws ServerArchipelException
	{
		// Only open periods, or those ending after inactiveDate, are changed. A period already
		// ending on or before it is left alone. A null reason or competitor writes NULL. customer
		// must not be null because its id is read.
		int rows = GarmentJdbc.update("update CONTRACTSPERCUSTOMER set DATEINACTIVE = ?, LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)", inactiveDate, lostReason != null ? lostReason.getID() : null,
				competitor != null ? competitor.getID() : null, getSysUserID(), new Timestamp(System.currentTimeMillis()), customer.getID(), inactiveDate);
		// A message is sent only when a listener was given and at least one period changed.
		if ( proxyPL != null && rows > 0 )
			proxyPL.setMessage(rows + " contract(s) of customer " + customer.getID() + " set inactive on " + inactiveDate);
	}

	@Override
	public void updateContractsPerCustForReplacedPerson(long oldContactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		// Every period naming the old contact person is moved to the new one, stamped with the
		// current user and time.
		GarmentJdbc.update("update CONTRACTSPERCUSTOMER set CONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTPERSON_ID = ?",
				newContactPersonID, getSysUserID(), new Timestamp(System.currentTimeMillis()), oldContactPersonID);
	}
}

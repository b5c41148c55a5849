/*
 * Keeps the links between customers and special charges in CUSTOMERSPECIALCHARGE and reads them
 * joined with SPECIALCHARGE. When prices are asked for, the customer's latest row from
 * CUSTOMERSPECIALCHARGEPRICE is laid over the result. Object keys come from chargeID and
 * customerID, so an object can name its charge through a special charge, a contract charge or its
 * own id. create, store and loadInfo fill the CREATE, STORE and LOAD statements, while the list
 * and maintenance methods go through query, count and update, which bind parameters by position
 * and pass failures to ExceptionHandlerServer. read maps each joined row, and loadPrices may then
 * replace amounts and limits.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOActiveDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The special charges of customers: one CUSTOMERSPECIALCHARGE row per customer and charge (the
 * object's id is the charge's id), the charge's data from SPECIALCHARGE and the customer's own
 * prices (latest start first) from CUSTOMERSPECIALCHARGEPRICE.
 */
@Repository
public final class PDCustomerSpecialCharge extends PersistenceDelegate<CustomerSpecialCharge> implements IPDCustomerSpecialCharge
{
	/**
	 * These eleven columns are read by position in read, so a column added or moved here needs
	 * read changed in step.
	 */
	private static final String COLUMNS = "CSC.CUSTOMER_ID, CSC.SPECIALCHARGE_ID, SC.CODE, SC.FIXEDAMOUNT, SC.NEWAMOUNT, SC.OLDAMOUNT, SC.NEWPERCENTAGE, SC.OLDPERCENTAGE,"
			+ " SC.MINIMUMAMOUNT, SC.MAXIMUMAMOUNT, SC.ENABLEBILLASSURE";
	/**
	 * This is an inner join: a customer row whose charge has no SPECIALCHARGE row is never
	 * returned by LOAD or query.
	 */
	private static final String FROM = " from CUSTOMERSPECIALCHARGE CSC join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID";

	/**
	 * When this is null, loadAll skips descriptions and refreshAllSpecialCharges looks the bean up
	 * through Main.getBean.
	 */
	private IPDSpecialCharge pdSpecialCharge;

	public PDCustomerSpecialCharge()
	{
		TABLENAME = "CUSTOMERSPECIALCHARGE";
		TABLENAME_ID = "SPECIALCHARGE_ID";
		CREATE = "insert into CUSTOMERSPECIALCHARGE (CUSTOMER_ID, SPECIALCHARGE_ID) values (?, ?)";
		// STORE can move the customer's row to another charge: the new charge id is set where the
		// old one matched.
		STORE = "update CUSTOMERSPECIALCHARGE set SPECIALCHARGE_ID = ? where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?";
		LOAD = "select " + COLUMNS + FROM + " where CSC.CUSTOMER_ID = ? and CSC.SPECIALCHARGE_ID = ?";
		REMOVE = "delete from CUSTOMERSPECIALCHARGE where SPECIALCHARGE_ID = ?";
	}

	/** The id of the charge of the customer's row. */
	private static long chargeID(CustomerSpecialCharge csc)
	{
		// The special charge comes first, then the contract charge, then the object's own id. For
		// example, an object with id 12 and special charge 15 yields 15.
		if ( csc.getSpecialCharge() != null )
			return csc.getSpecialCharge().getID();
		if ( csc.getContractSpecialCharge() != null )
			return csc.getContractSpecialCharge().getID();
		return csc.getID();
	}

	private static long customerID(CustomerSpecialCharge csc)
	{
		// Without a customer, -1 is used as the customer id in every key.
		return csc.getCustomer() != null ? csc.getCustomer().getID() : -1;
	}

	/** The customer gets the charge once; a second time is refused as a duplicate. */
	@Override
	public long create(PreparedStatement stmt, CustomerSpecialCharge csc, long sysUserID) throws Exception
	{
		// The duplicate is found by a count before the insert; the SQLException carries SQL state
		// 23000, the integrity-violation class, and the DUP_VAL_ON_INDEX code.
		if ( exists(customerID(csc), chargeID(csc)) )
			throw new SQLException("customer " + customerID(csc) + " has special charge " + chargeID(csc), "23000", ExceptionHandlerServer.DUP_VAL_ON_INDEX);
		stmt.setLong(1, customerID(csc));
		stmt.setLong(2, chargeID(csc));
		stmt.executeUpdate();
		// The charge id becomes the object's id.
		return chargeID(csc);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerSpecialCharge csc, long sysUserID) throws Exception
	{
		stmt.setLong(1, chargeID(csc));
		stmt.setLong(2, customerID(csc));
		// The old charge is the object's id when that is positive. For example, id 12 with special
		// charge 15 rewrites the row (customer, 12) to charge 15; with id 0 the row is matched by
		// its own charge and keeps it.
		stmt.setLong(3, csc.getID() > 0 ? csc.getID() : chargeID(csc));
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerSpecialCharge csc) throws Exception
	{
		stmt.setLong(1, customerID(csc));
		stmt.setLong(2, chargeID(csc));
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, csc);
		}
	}

	/** Reads the COLUMNS: the customer, the charge and the charge's data. */
	private static void read(ResultSet rs, CustomerSpecialCharge csc) throws SQLException
	{
		csc.setCustomer(new Customer(rs.getLong(1)));
		csc.setID(rs.getLong(2));
		// A charge object that is already set is kept, so one the caller loaded is not replaced.
		if ( csc.getSpecialCharge() == null )
			csc.setSpecialCharge(new SpecialCharge(rs.getLong(2)));
		csc.setCode(rs.getString(3));
		// Only 'Y' means fixed; 'N', any other text or null gives false.
		csc.setFixedAmount("Y".equals(rs.getString(4)));
		csc.setNewAmount(rs.getDouble(5));
		csc.setOldAmount(rs.getDouble(6));
		csc.setNewPercentage(rs.getDouble(7));
		csc.setOldPercentage(rs.getDouble(8));
		csc.setMinimumAmount(rs.getDouble(9));
		csc.setMaximumAmount(rs.getDouble(10));
		// getDouble gives 0 for SQL null, so a null, zero or negative limit counts as no limit.
		csc.setHasMinim(csc.getMinimumAmount() > 0);
		csc.setHasMaxim(csc.getMaximumAmount() > 0);
		csc.setEnableBillAssure("Y".equals(rs.getString(11)));
	}

	/** The customer's latest price of the charge, when there is one, replaces the charge's own amounts. */
	private void loadPrices(CustomerSpecialCharge csc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT from CUSTOMERSPECIALCHARGEPRICE"
					+ " where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? order by STARTDATE desc");
			stmt.setLong(1, customerID(csc));
			stmt.setLong(2, chargeID(csc));
			rs = stmt.executeQuery();
			// Only the first row, the price with the latest start, is used, and the old amount and
			// old percentage stay as the charge set them. A zero limit in the price overwrites the
			// charge's limit, which getCustomerSpecialChargeMinMaxSpecificOrDefault restores.
			if ( rs.next() )
			{
				csc.setStartDate(rs.getDate(1));
				csc.setNewAmount(rs.getDouble(2));
				csc.setNewPercentage(rs.getDouble(3));
				csc.setMinimumAmount(rs.getDouble(4));
				csc.setMaximumAmount(rs.getDouble(5));
				csc.setHasMinim(csc.getMinimumAmount() > 0);
				csc.setHasMaxim(csc.getMaximumAmount() > 0);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private ArrayList<CustomerSpecialCharge> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<CustomerSpecialCharge> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + FROM + " " + where);
			// Values bind in order, so params must follow the placeholders in where.
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// Each row gets a fresh object; if handle returns after a failure, the rows read
				// so far are returned.
				CustomerSpecialCharge csc = new CustomerSpecialCharge();
				read(rs, csc);
				result.add(csc);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private long count(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// count(*) always yields one row; if handle returns after a failure, the 0 returned
			// makes exists answer false.
			rs.next();
			return rs.getLong(1);
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			// Affected row counts are ignored, so an update or delete that matches nothing is not
			// an error.
			stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private boolean exists(long customerID, long specialChargeID) throws ServerArchipelException
	{
		return count("select count(*) from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID) > 0;
	}

	/** The charge's id when the customer has it; -1 when not. */
	@Override
	public long getUnique(CustomerSpecialCharge csc) throws ServerArchipelException
	{
		return exists(customerID(csc), chargeID(csc)) ? chargeID(csc) : -1;
	}

	@Override
	public ArrayList<CustomerSpecialCharge> loadAll(long customerID) throws ServerArchipelException
	{
		// The defaults are all charges, with prices and without descriptions.
		return loadAll(customerID, false, false, false, true, false);
	}

	@Override
	public ArrayList<CustomerSpecialCharge> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException
	{
		return loadAll(customerID, onlyActive, false, false, true, false);
	}

	@Override
	public ArrayList<CustomerSpecialCharge> loadAll(long customerID, boolean onlyActive, boolean onlyPerWeight) throws ServerArchipelException
	{
		return loadAll(customerID, onlyActive, onlyPerWeight, false, true, false);
	}

	/**
	 * The customer's charges by code: onlyActive those with a price started by today, onlyPerWeight
	 * the fixed amounts (charged per kilo), onlyPercentage the percentages; with the customer's
	 * prices and the charges' descriptions when asked.
	 */
	@Override
	public ArrayList<CustomerSpecialCharge> loadAll(long customerID, boolean onlyActive, boolean onlyPerWeight, boolean onlyPercentage, boolean withPrices,
			boolean withDescriptions) throws ServerArchipelException
	{
		StringBuilder where = new StringBuilder("where CSC.CUSTOMER_ID = ?");
		List<Object> params = new ArrayList<>();
		params.add(customerID);
		// Active means at least one price row has no start or starts by today; a charge with no
		// price row at all is left out.
		if ( onlyActive )
		{
			where.append(" and exists (select 1 from CUSTOMERSPECIALCHARGEPRICE P where P.CUSTOMER_ID = CSC.CUSTOMER_ID and P.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID"
					+ " and (P.STARTDATE is null or P.STARTDATE <= ?))");
			// The parameter order matches the placeholders: customer id first, then today.
			params.add(new Date(System.currentTimeMillis()));
		}
		if ( onlyPerWeight )
			where.append(" and SC.FIXEDAMOUNT = 'Y'");
		// Asking for both per-weight and percentage charges returns no rows, since FIXEDAMOUNT
		// cannot be both 'Y' and 'N'.
		if ( onlyPercentage )
			where.append(" and SC.FIXEDAMOUNT = 'N'");
		ArrayList<CustomerSpecialCharge> charges = query(where + " order by SC.CODE", params.toArray());
		for ( CustomerSpecialCharge csc : charges)
		{
			if ( withPrices )
				loadPrices(csc);
			// read always sets getSpecialCharge, so loadDetails has an object to fill.
			if ( withDescriptions && pdSpecialCharge != null )
			{
				pdSpecialCharge.loadDetails(csc.getSpecialCharge());
				csc.setAllDescriptions(csc.getSpecialCharge().getAllDescriptions());
			}
		}
		return charges;
	}

	/** Per customer (of those listed), the contract's charges the customer has no price for: their codes, not active. */
	@Override
	public Map<Long, DTOActiveDesc> hasCustomerSpecialChargePrice(List<Long> customerIDs, long contractID) throws ServerArchipelException
	{
		Map<Long, DTOActiveDesc> result = new LinkedHashMap<>();
		for ( Long customerID : customerIDs)
		{
			List<String> codes = new ArrayList<>();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				// One query runs per customer, finding the contract's charges that have no price
				// row for that customer.
				stmt = Transaction.getConnection().prepareStatement("select SC.CODE from CONTRACTSPECIALCHARGE CS join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = CS.SPECIALCHARGE_ID"
						+ " where CS.CONTRACT_ID = ? and not exists (select 1 from CUSTOMERSPECIALCHARGEPRICE P where P.CUSTOMER_ID = ? and P.SPECIALCHARGE_ID = CS.SPECIALCHARGE_ID)"
						+ " order by SC.CODE");
				stmt.setLong(1, contractID);
				stmt.setLong(2, customerID);
				rs = stmt.executeQuery();
				while ( rs.next() )
					codes.add(rs.getString(1));
			}
			catch ( Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			finally
			{
				DbUtils.close(rs, stmt);
			}
			// Customers whose contract charges all have prices are left out, and the map keeps the
			// input order. For example, missing codes A and B give ("A, B", false).
			if ( !codes.isEmpty() )
				result.put(customerID, new DTOActiveDesc(String.join(", ", codes), false));
		}
		return result;
	}

	/** Whether the customer has a billing method 6 charge (one of SPECIALCHARGEBM6). */
	@Override
	public boolean existsCustomerSpecialChargeForBM6(long customerID) throws ServerArchipelException
	{
		return count("select count(*) from CUSTOMERSPECIALCHARGE CSC join SPECIALCHARGEBM6 BM6 on BM6.SPECIALCHARGE_ID = CSC.SPECIALCHARGE_ID where CSC.CUSTOMER_ID = ?",
				customerID) > 0;
	}

	/** Inserts ('I'), keeps ('U', 'X') or removes ('D') each of the customer's charges as its db flag says. */
	@Override
	public void storeCustomerSpecialCharge(long customerID, List<CustomerSpecialCharge> customerSpecialCharges) throws ServerArchipelException
	{
		for ( CustomerSpecialCharge csc : customerSpecialCharges)
		{
			// An object without a customer gets the argument's, and the keys below use customerID
			// either way.
			if ( csc.getCustomer() == null )
				csc.setCustomer(new Customer(customerID));
			// Unlike create, an 'I' for a link that already exists is skipped without error; flags
			// other than 'I' and 'D' do nothing.
			if ( csc.getDbFlag() == 'I' && !exists(customerID, chargeID(csc)) )
				update("insert into CUSTOMERSPECIALCHARGE (CUSTOMER_ID, SPECIALCHARGE_ID) values (?, ?)", customerID, chargeID(csc));
			else if ( csc.getDbFlag() == 'D' )
				removeRecordsAndConnectedCharges(customerID, chargeID(csc));
		}
	}

	/** Removes the customer's charge with its prices. */
	@Override
	public void removeRecordsAndConnectedCharges(long customerID, long specialChargeID) throws ServerArchipelException
	{
		// The prices are deleted first, so none remain for the link removed after them.
		update("delete from CUSTOMERSPECIALCHARGEPRICE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
		update("delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
	}

	/** Removes the customer's charges that are on the general price list. */
	@Override
	public void removeCustomerSpecialChargeForProcessing(long customerID, long generalPriceListID) throws ServerArchipelException
	{
		// The subquery picks the charges priced on the general price list through
		// GENERALSPECIALCHARGEPRICE.
		update("delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID in (select GSP.SPECIALCHARGE_ID from GENERALSPECIALCHARGEPRICE GSP"
				+ " where GSP.GENERALPRICELIST_ID = ?)", customerID, generalPriceListID);
	}

	/** Whether the customer has the charge and the charge is billed on an invoice line type of its own. */
	@Override
	public boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException
	{
		// The second count runs only when the customer has the charge.
		return exists(customerID, specialChargeID)
				&& count("select count(*) from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ?", specialChargeID) > 0;
	}

	@Override
	public void loadCustomerSpecialCharge(CustomerSpecialCharge csc, boolean withPrices) throws ServerArchipelException
	{
		// This loads through LOAD by customer and charge, then lays the latest price over it when
		// asked.
		loadInfo(csc);
		if ( withPrices )
			loadPrices(csc);
	}

	@Override
	public ArrayList getCustomerSpecialCharges(long customerID) throws ServerArchipelException
	{
		return loadAll(customerID);
	}

	/** The charges (as charges, loaded anew) that the customer has. */
	@Override
	public List<SpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException
	{
		List<SpecialCharge> charges = new ArrayList<>();
		IPDSpecialCharge specialCharges = pdSpecialCharge != null ? pdSpecialCharge : Main.getBean(IPDSpecialCharge.class);
		// No prices are loaded; each charge is built from the link's charge id and loaded on its
		// own.
		for ( CustomerSpecialCharge csc : query("where CSC.CUSTOMER_ID = ? order by SC.CODE", customerID))
		{
			SpecialCharge charge = new SpecialCharge(csc.getID());
			specialCharges.load(charge);
			charges.add(charge);
		}
		return charges;
	}

	@Override
	public boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException
	{
		return count("select count(*) from CUSTOMERSPECIALCHARGE where SPECIALCHARGE_ID = ?", specialChargeID) > 0;
	}

	/** The customer's charge with the code, with the customer's own minimum and maximum when set, else the charge's; null when the customer lacks it. */
	@Override
	public CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(long customerID, String code) throws ServerArchipelException
	{
		// If several charges share the code, the first row returned is taken, in no set order.
		List<CustomerSpecialCharge> found = query("where CSC.CUSTOMER_ID = ? and SC.CODE = ?", customerID, code);
		if ( found.isEmpty() )
			return null;
		CustomerSpecialCharge csc = found.get(0);
		// The charge's limits are saved before loadPrices can overwrite them. For example, a
		// charge with minimum 5 and maximum 50 and a latest price with minimum 0 and maximum 40
		// gives 5 and 40 with both flags true; the price's amount and percentage still apply.
		double minimum = csc.getMinimumAmount();
		double maximum = csc.getMaximumAmount();
		loadPrices(csc);
		if ( csc.getMinimumAmount() <= 0 )
			csc.setMinimumAmount(minimum);
		if ( csc.getMaximumAmount() <= 0 )
			csc.setMaximumAmount(maximum);
		csc.setHasMinim(csc.getMinimumAmount() > 0);
		csc.setHasMaxim(csc.getMaximumAmount() > 0);
		return csc;
	}
}

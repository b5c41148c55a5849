/*
 * Persists special charges in SPECIALCHARGE and answers the lookups and link tables around them.
 * create and store share bind, which sets the 11 columns after the id starting from a given index.
 * readDataIntoObject reads the 12 COLUMNS back and is reused by query, which every list lookup
 * calls with its own join and where clause. Descriptions are read separately by loadDetails, while
 * updateRelatedChildren and loadRelatedChildren run caller-supplied statements against link
 * tables.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Special charges: a fixed amount or a percentage (old and new value), with optional minimum and
 * maximum; descriptions per language in SPECIALCHARGE_DESC.
 */
@Repository
public final class PDSpecialCharge extends PersistenceDelegate<SpecialCharge> implements IPDSpecialCharge
{
	/**
	 * The SC alias lets list lookups join other tables; the constructor strips it for the insert
	 * column list.
	 */
	private static final String COLUMNS = "SC.SPECIALCHARGE_ID, SC.CODE, SC.FIXEDAMOUNT, SC.NEWAMOUNT, SC.OLDAMOUNT, SC.NEWPERCENTAGE, SC.OLDPERCENTAGE,"
			+ " SC.MINIMUMAMOUNT, SC.MAXIMUMAMOUNT, SC.ENABLEBILLASSURE, SC.SYSTEMUSER_ID, SC.TIMESTAMP";

	public PDSpecialCharge()
	{
		TABLENAME = "SPECIALCHARGE";
		TABLENAME_ID = "SPECIALCHARGE_ID";
		// E.g. SC.CODE becomes CODE, which gives the twelve plain columns with the id first.
		TABLE_FIELDS = COLUMNS.replace("SC.", "");
		// Twelve placeholders, the id and then the 11 values bind sets.
		CREATE = "insert into SPECIALCHARGE (" + TABLE_FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SPECIALCHARGE set CODE = ?, FIXEDAMOUNT = ?, NEWAMOUNT = ?, OLDAMOUNT = ?, NEWPERCENTAGE = ?, OLDPERCENTAGE = ?, MINIMUMAMOUNT = ?,"
				+ " MAXIMUMAMOUNT = ?, ENABLEBILLASSURE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SPECIALCHARGE_ID = ?";
		LOAD = "select " + COLUMNS + " from SPECIALCHARGE SC where SC.SPECIALCHARGE_ID = ?";
		REMOVE = "delete from SPECIALCHARGE where SPECIALCHARGE_ID = ?";
		// for update locks the charge's row in the current transaction while its user and
		// timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SPECIALCHARGE where SPECIALCHARGE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, SpecialCharge charge, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "SPECIALCHARGE");
		stmt.setLong(1, id);
		// bind fills slots 2 to 12 after the id.
		bind(stmt, charge, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SpecialCharge charge, long sysUserID) throws Exception
	{
		// bind fills slots 1 to 11 and answers 12, the id slot of the where clause.
		int index = bind(stmt, charge, sysUserID, 1);
		stmt.setLong(index, charge.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, SpecialCharge charge, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, charge.getCode());
		// Booleans are stored as Y or N, and readDataIntoObject reads anything but Y as false.
		stmt.setString(index++, charge.isFixedAmount() ? "Y" : "N");
		stmt.setDouble(index++, charge.getNewAmount());
		stmt.setDouble(index++, charge.getOldAmount());
		stmt.setDouble(index++, charge.getNewPercentage());
		stmt.setDouble(index++, charge.getOldPercentage());
		// The has-minimum and has-maximum flags are not written; on reading they follow from these
		// amounts being above 0.
		stmt.setDouble(index++, charge.getMinimumAmount());
		stmt.setDouble(index++, charge.getMaximumAmount());
		stmt.setString(index++, charge.isEnableBillAssure() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Starting at index, 11 values are set, so the result is index + 11.
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SpecialCharge charge) throws Exception
	{
		stmt.setLong(1, charge.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD selects the COLUMNS including the id, so reading starts at column 1.
			readDataIntoObject(rs, charge, 1);
		}
	}

	/** Reads the COLUMNS; a minimum or maximum above zero counts as set. */
	@Override
	public int readDataIntoObject(ResultSet rs, SpecialCharge charge, int idx) throws SQLException
	{
		charge.setID(rs.getLong(idx++));
		charge.setCode(rs.getString(idx++));
		charge.setFixedAmount("Y".equals(rs.getString(idx++)));
		charge.setNewAmount(rs.getDouble(idx++));
		charge.setOldAmount(rs.getDouble(idx++));
		charge.setNewPercentage(rs.getDouble(idx++));
		charge.setOldPercentage(rs.getDouble(idx++));
		charge.setMinimumAmount(rs.getDouble(idx++));
		charge.setMaximumAmount(rs.getDouble(idx++));
		// E.g. a stored minimum of 0 reads as no minimum, and 2.5 reads as a minimum of 2.5.
		charge.setHasMinim(charge.getMinimumAmount() > 0);
		charge.setHasMaxim(charge.getMaximumAmount() > 0);
		charge.setEnableBillAssure("Y".equals(rs.getString(idx++)));
		charge.setSystemUserID(rs.getLong(idx++));
		charge.setTimestamp(rs.getTimestamp(idx++));
		// Answers the index after the last column, 13 when reading from 1, so a caller can go on
		// reading further columns.
		return idx;
	}

	/** Loads the charge with its descriptions in all languages. */
	@Override
	public void loadDetails(SpecialCharge charge) throws ServerArchipelException
	{
		ArrayList<DescriptionObject> descriptions = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select LANGUAGE_ID, DESCRIPTION from SPECIALCHARGE_DESC where SPECIALCHARGE_ID = ? order by LANGUAGE_ID");
			stmt.setLong(1, charge.getID());
			rs = stmt.executeQuery();
			// Each description is flagged X, as read from the database, with a Language shell that
			// holds only the id.
			while ( rs.next() )
				descriptions.add(new DescriptionObject('X', new Language(rs.getLong(1)), rs.getString(2)));
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The collected list is set on the charge after the statement is closed.
		charge.setAllDescriptions(descriptions);
	}

	private ArrayList<SpecialCharge> query(String fromWhere, Object... params) throws ServerArchipelException
	{
		ArrayList<SpecialCharge> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// fromWhere follows the aliased table, so it may start with joins as well as with a
			// where clause.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from SPECIALCHARGE SC " + fromWhere);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				SpecialCharge charge = new SpecialCharge();
				readDataIntoObject(rs, charge, 1);
				result.add(charge);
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

	/** The billing method 6 charge for the number of deliveries a week (SPECIALCHARGEBM6); 0 when none. */
	@Override
	public long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException
	{
		List<SpecialCharge> found = query("join SPECIALCHARGEBM6 BM6 on BM6.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID where BM6.DELIVERIESPERWEEK = ?", deliveriesPerWeek);
		// There is no order by, so when several charges match, the first row the database returns
		// decides.
		return found.isEmpty() ? 0 : found.get(0).getID();
	}

	/** The charges priced on the general price list from before the date that the customer does not have yet. */
	@Override
	public ArrayList<Long> getAllSpecialChargeIDForProcessing(long generalPriceListID, Date dateInactive, long customerID) throws ServerArchipelException
	{
		ArrayList<Long> ids = new ArrayList<>();
		// A charge qualifies when the general price list prices it with no start date, or one on
		// or before dateInactive, and the customer has no CUSTOMERSPECIALCHARGE row for it; ids
		// come back in code order.
		for ( SpecialCharge charge : query("where SC.SPECIALCHARGE_ID in (select GSP.SPECIALCHARGE_ID from GENERALSPECIALCHARGEPRICE GSP where GSP.GENERALPRICELIST_ID = ?"
				+ " and (GSP.STARTDATE is null or GSP.STARTDATE <= ?)) and not exists (select 1 from CUSTOMERSPECIALCHARGE CSC where CSC.CUSTOMER_ID = ?"
				+ " and CSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID) order by SC.CODE", generalPriceListID, dateInactive, customerID))
			ids.add(charge.getID());
		return ids;
	}

	/** The unlink (parameter: parent) and link (parameters: parent, charge) of the charges to the parent. */
	@Override
	public void updateRelatedChildren(String addStatement, String removeStatement, Long parentID, List children) throws ServerArchipelException
	{
		if ( children == null )
			return;
		// remove: (parent, child); add: (parent, child, user, timestamp). Each child's link is
		// written anew, a child flagged deleted only removed.
		try (PreparedStatement remove = Transaction.getConnection().prepareStatement(removeStatement);
				PreparedStatement add = Transaction.getConnection().prepareStatement(addStatement))
		{
			for ( Object child : children)
			{
				// A child is either a persistent object or a plain number holding the id; anything
				// else fails the cast and goes to the handler.
				long childID = child instanceof PersistentObject ? ((PersistentObject) child).getID() : ((Number) child).longValue();
				remove.setLong(1, parentID);
				remove.setLong(2, childID);
				remove.executeUpdate();
				// E.g. for charge 5 flagged D and charge 8, both links are removed and only
				// (parent, 8) is added again.
				if ( child instanceof IPOChild && ((IPOChild) child).getDbFlag() == 'D' )
					continue;
				add.setLong(1, parentID);
				add.setLong(2, childID);
				add.setLong(3, getSysUserID());
				add.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
				add.executeUpdate();
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** The charges the select links to the parent (first column the parent's id, second the charge id), loaded. */
	@Override
	public ArrayList loadRelatedChildren(String sqlStatement, Long parentID, String className) throws ServerArchipelException
	{
		ArrayList children = new ArrayList();
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			// All ids are collected from column 2 before any child is built.
			while ( rs.next() )
				ids.add(rs.getLong(2));
			// Without a class name the children are SpecialCharge; any other class needs a public
			// constructor taking a long id.
			Class<?> childClass = className != null ? Class.forName(className) : SpecialCharge.class;
			for ( Long id : ids)
			{
				Object child = childClass.getConstructor(long.class).newInstance(id);
				// Only SpecialCharge children are loaded; children of other classes keep just
				// their id.
				if ( child instanceof SpecialCharge )
					loadInfo((SpecialCharge) child);
				children.add(child);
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
		return children;
	}

	/** The charges set for the product group and finishing method (SPECIALCHARGEPGFM). */
	@Override
	public ArrayList getAllPGFMSpecialCharges(long productGroupID, long finMethodID) throws ServerArchipelException
	{
		// Both the product group and the finishing method must match; results come in code order.
		return query("join SPECIALCHARGEPGFM P on P.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID where P.PRODUCTGROUP_ID = ? and P.FINISHINGMETHOD_ID = ? order by SC.CODE",
				productGroupID, finMethodID);
	}

	/** How many tax definitions of the charge (SPECIALCHARGETAX) have a tax group other than the new one. */
	@Override
	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID, long newTaxID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// coalesce counts a NULL tax group as -1, so it differs from any positive new tax id;
			// e.g. tax groups 3, NULL and 5 with new id 3 give 2.
			stmt = Transaction.getConnection().prepareStatement("select count(*) from SPECIALCHARGETAX where SPECIALCHARGE_ID = ? and coalesce(TAXGROUP_ID, -1) <> ?");
			stmt.setLong(1, specialChargeID);
			stmt.setLong(2, newTaxID);
			rs = stmt.executeQuery();
			// count(*) always answers exactly one row, so next needs no check.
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

	/** The charges of the client invoice category (SPECIALCHARGECATEGORY). */
	@Override
	public List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long categoryID) throws ServerArchipelException
	{
		return query("join SPECIALCHARGECATEGORY CAT on CAT.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID where CAT.CATEGORY_ID = ? order by SC.CODE", categoryID);
	}

	/** The customer's charges. */
	@Override
	public ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException
	{
		return query("join CUSTOMERSPECIALCHARGE CSC on CSC.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID where CSC.CUSTOMER_ID = ? order by SC.CODE", customerID);
	}

	@Override
	public boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException
	{
		// Every flagged charge is loaded only to test whether the list is empty.
		return !query("where SC.ENABLEBILLASSURE = 'Y'").isEmpty();
	}

	/** Whether the charge with the code is a percentage (not a fixed amount). */
	@Override
	public boolean isPercentageSpecialCharge(String code) throws ServerArchipelException
	{
		// An unknown code answers false; if several charges share the code, the first row returned
		// decides.
		List<SpecialCharge> found = query("where SC.CODE = ?", code);
		return !found.isEmpty() && !found.get(0).isFixedAmount();
	}
}

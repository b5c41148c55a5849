/*
 * Reads and writes INVOICELINETYPE rows for the PersistenceDelegate base and answers billing
 * lookups around them: a type by its number, its descriptions per language from
 * INVOICELINETYPE_DESC, its subtypes from INVOICELINESUBTYPE, type lists filtered by selection
 * criteria, contract purchase order or plant, and the tax and turnover group definitions tied to a
 * type. create and store share bind, and readDataIntoObject reads the COLUMNS order back. The
 * private helpers query, search, descriptions, value and subtypes each prepare, bind and close
 * their own statement on the current Transaction's connection. create writes the turnover group
 * column as NULL and store leaves the stored one in place.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Invoice line types: one per TYPE number, with tax type, flags and turnover group; their
 * descriptions per language (INVOICELINETYPE_DESC) and subtypes (INVOICELINESUBTYPE).
 */
@Repository
public final class PDInvoiceLineType extends PersistenceDelegate<InvoiceLineType> implements IPDInvoiceLineType
{
	/**
	 * Ten columns under the alias ILT, in the order readDataIntoObject reads them; the eighth,
	 * TURNOVERGROUP_ID, is skipped there.
	 */
	private static final String COLUMNS = "ILT.INVOICELINETYPE_ID, ILT.TYPE, ILT.DESCRIPTION, ILT.TAXTYPE, ILT.INCLUDEINMINIMUMCALC, ILT.INCLUDEPOCHECK,"
			+ " ILT.REBILLADJUSTMENT, ILT.TURNOVERGROUP_ID, ILT.SYSTEMUSER_ID, ILT.TIMESTAMP";

	public PDInvoiceLineType()
	{
		TABLENAME = "INVOICELINETYPE";
		TABLENAME_ID = "INVOICELINETYPE_ID";
		// Statements on the bare table use the same columns without the alias, so ILT.TYPE becomes
		// TYPE.
		TABLE_FIELDS = COLUMNS.replace("ILT.", "");
		CREATE = "insert into INVOICELINETYPE (" + TABLE_FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// bind always passes NULL for the turnover group, so coalesce keeps the stored
		// TURNOVERGROUP_ID on every update.
		STORE = "update INVOICELINETYPE set TYPE = ?, DESCRIPTION = ?, TAXTYPE = ?, INCLUDEINMINIMUMCALC = ?, INCLUDEPOCHECK = ?, REBILLADJUSTMENT = ?,"
				+ " TURNOVERGROUP_ID = coalesce(?, TURNOVERGROUP_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINETYPE_ID = ?";
		LOAD = "select " + COLUMNS + " from INVOICELINETYPE ILT where ILT.INVOICELINETYPE_ID = ?";
		REMOVE = "delete from INVOICELINETYPE where INVOICELINETYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPE where INVOICELINETYPE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineType type, long sysUserID) throws Exception
	{
		// A new id from getTableNextID goes in parameter 1 and bind fills 2 to 10, so a new type
		// starts with no turnover group.
		long id = getTableNextID(Transaction.getConnection(), "INVOICELINETYPE");
		stmt.setLong(1, id);
		bind(stmt, type, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineType type, long sysUserID) throws Exception
	{
		int index = bind(stmt, type, sysUserID, 1);
		stmt.setLong(index, type.getID());
		// An update that touches no row is raised as an SQLException with NO_DATA_FOUND as vendor
		// code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the nine non-key values from index on and returns the next free index (11 from 2, 10
	 * from 1). The three flags are stored as Y or N and the turnover group slot is always NULL.
	 */
	private static int bind(PreparedStatement stmt, InvoiceLineType type, long sysUserID, int index) throws SQLException
	{
		stmt.setInt(index++, type.getType());
		stmt.setString(index++, type.getFactoryDescription());
		stmt.setInt(index++, type.getTaxType());
		stmt.setString(index++, type.isIncludeInMinimumCalc() ? "Y" : "N");
		stmt.setString(index++, type.isIncludePOCheck() ? "Y" : "N");
		stmt.setString(index++, type.isRebillAdjustment() ? "Y" : "N");
		stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineType type) throws Exception
	{
		stmt.setLong(1, type.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, type, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineType type, int idx) throws SQLException
	{
		type.setID(rs.getLong(idx++));
		type.setType(rs.getInt(idx++));
		type.setFactoryDescription(rs.getString(idx++));
		type.setTaxType(rs.getInt(idx++));
		// Any stored value other than Y, NULL included, reads as false.
		type.setIncludeInMinimumCalc("Y".equals(rs.getString(idx++)));
		type.setIncludePOCheck("Y".equals(rs.getString(idx++)));
		type.setRebillAdjustment("Y".equals(rs.getString(idx++)));
		// Skips TURNOVERGROUP_ID; the type's group is read separately, by
		// getTurnoverGroupOfInvoiceLineType.
		idx++;
		type.setSystemUserID(rs.getLong(idx++));
		type.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Loads the type with its descriptions in all languages. */
	@Override
	public void loadDetails(InvoiceLineType type) throws ServerArchipelException
	{
		// A null language makes descriptions return the rows of every language.
		type.setAllDescriptions(descriptions("INVOICELINETYPE_DESC", "INVOICELINETYPE_ID", type.getID(), null));
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// A null property throws NullPointerException, as any switch on a null String does; names
		// not listed give null.
		switch ( property )
		{
			case "type":
				return "ILT.TYPE";
			case "taxType":
				return "ILT.TAXTYPE";
			case "ID":
			case "id":
				return "ILT.INVOICELINETYPE_ID";
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private ArrayList<InvoiceLineType> query(String fromWhere, Object... params) throws ServerArchipelException
	{
		ArrayList<InvoiceLineType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// fromWhere follows the alias, so it may hold a where clause, an order by or both;
			// params bind to its markers in order.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from INVOICELINETYPE ILT " + fromWhere);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceLineType type = new InvoiceLineType();
				readDataIntoObject(rs, type, 1);
				result.add(type);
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

	/** The types the criteria select, with the extra condition, by type number. */
	private ArrayList<InvoiceLineType> search(SelectionCriteria sc, String extraCondition, Object... extraParams) throws ServerArchipelException
	{
		// When getSQLWhere gives null, the condition 1 = 1 takes its place so an extra condition
		// can still be joined with and.
		String where = getSQLWhere(sc);
		ArrayList<InvoiceLineType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from INVOICELINETYPE ILT where " + (where != null ? where : "1 = 1")
					+ (extraCondition != null ? " and " + extraCondition : "") + " order by ILT.TYPE");
			int index = 1;
			if ( where != null )
			{
				doBindVariables(stmt, sc);
				// Extra parameters follow the criteria's own: the first goes one past the count of
				// '?' characters in the where text. With ILT.TYPE = ? and ILT.TAXTYPE = ? that
				// count is 2, so the first extra parameter is bound at 3.
				index += (int) where.chars().filter(c -> c == '?').count();
			}
			for ( Object param : extraParams)
				stmt.setObject(index++, param);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceLineType type = new InvoiceLineType();
				readDataIntoObject(rs, type, 1);
				result.add(type);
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

	/** The descriptions of the row in the description table (one language when given, else all). */
	private ArrayList<DescriptionObject> descriptions(String table, String idColumn, long id, Long languageID) throws ServerArchipelException
	{
		ArrayList<DescriptionObject> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Table and id column names go into the SQL text; only the id and the language are
			// bound. Rows come ordered by language id.
			stmt = Transaction.getConnection().prepareStatement("select LANGUAGE_ID, DESCRIPTION from " + table + " where " + idColumn + " = ?"
					+ (languageID != null ? " and LANGUAGE_ID = ?" : "") + " order by LANGUAGE_ID");
			stmt.setLong(1, id);
			if ( languageID != null )
				stmt.setLong(2, languageID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new DescriptionObject('X', new Language(rs.getLong(1)), rs.getString(2)));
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

	private Object value(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only the first column of the first row counts; null means no row, a SQL NULL in that
			// column, or a failure, which goes to the handler before null is returned.
			return rs.next() ? rs.getObject(1) : null;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	// ---------------------------------------------------------------- types

	@Override
	public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException
	{
		return getInvoiceLineTypeForType(type, false);
	}

	@Override
	public InvoiceLineType getInvoiceLineTypeForType(int type, boolean withDescriptions) throws ServerArchipelException
	{
		// Several rows may share a type number; the one with the lowest id is taken, and null is
		// returned when none has it.
		List<InvoiceLineType> found = query("where ILT.TYPE = ? order by ILT.INVOICELINETYPE_ID", type);
		if ( found.isEmpty() )
			return null;
		InvoiceLineType lineType = found.get(0);
		if ( withDescriptions )
			loadDetails(lineType);
		return lineType;
	}

	/** The type's description in the language; its own description when it has none in that language. */
	@Override
	public String getDescriptionByType(int type, long languageID) throws ServerArchipelException
	{
		InvoiceLineType lineType = getInvoiceLineTypeForType(type);
		if ( lineType == null )
			return null;
		List<DescriptionObject> found = descriptions("INVOICELINETYPE_DESC", "INVOICELINETYPE_ID", lineType.getID(), languageID);
		// Only the asked language is read; when it has no row, the type's own DESCRIPTION column
		// is returned.
		return found.isEmpty() ? lineType.getFactoryDescription() : found.get(0).getDescription();
	}

	/** The types linked to the parent by the select (first column the parent's id, second the type id), as objects of the class (a type or a subclass) loaded by id. */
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
			// Column 2 of each row is the child id; all ids are read before any child is built.
			while ( rs.next() )
				ids.add(rs.getLong(2));
			// Without a class name the children are InvoiceLineTypes; the class needs a public
			// constructor taking a long id, as getConstructor finds only public ones.
			Class<?> childClass = className != null ? Class.forName(className) : InvoiceLineType.class;
			for ( Long id : ids)
			{
				Object child = childClass.getConstructor(long.class).newInstance(id);
				// Only InvoiceLineType children are filled through loadInfo; children of other
				// classes carry just their id.
				if ( child instanceof InvoiceLineType )
					loadInfo((InvoiceLineType) child);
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
				// A child is either a PersistentObject, whose id is used, or a Number holding the
				// id; any other object fails the cast and the failure goes to the handler.
				long childID = child instanceof PersistentObject ? ((PersistentObject) child).getID() : ((Number) child).longValue();
				remove.setLong(1, parentID);
				remove.setLong(2, childID);
				remove.executeUpdate();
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

	// ---------------------------------------------------------------- subtypes

	private List<InvoiceLineSubType> subtypes(String where, Object language, Object... params) throws ServerArchipelException
	{
		List<InvoiceLineSubType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Subtypes are read first; their descriptions are loaded after this statement is
			// closed, one query per subtype.
			stmt = Transaction.getConnection().prepareStatement("select ILS.INVOICELINESUBTYPE_ID, ILS.SUBTYPE, ILS.TURNOVERGROUP_ID from INVOICELINESUBTYPE ILS join INVOICELINETYPE ILT"
					+ " on ILT.INVOICELINETYPE_ID = ILS.INVOICELINETYPE_ID where " + where + " order by ILS.SUBTYPE");
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceLineSubType subType = new InvoiceLineSubType(rs.getLong(1));
				subType.setSubtype(rs.getInt(2));
				long turnoverGroupID = rs.getLong(3);
				// wasNull tells a subtype without turnover group, set as null, from one with group
				// id 0.
				subType.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
				result.add(subType);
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
		// language may be a Language, whose id is used, a Number, so an Integer 3 gives 3, or
		// anything else, null included, which loads every language.
		Long languageID = language instanceof Language ? Long.valueOf(((Language) language).getID()) : language instanceof Number ? ((Number) language).longValue() : null;
		for ( InvoiceLineSubType subType : result)
			subType.setAllDescriptions(descriptions("INVOICELINESUBTYPE_DESC", "INVOICELINESUBTYPE_ID", subType.getID(), languageID));
		return result;
	}

	/** The type's subtypes from subTypeMin to subTypeMax, keyed by subtype, with their descriptions (in the language, when given). */
	@Override
	public Map<Integer, InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int type, int subTypeMin, int subTypeMax, Object language)
			throws ServerArchipelException
	{
		Map<Integer, InvoiceLineSubType> result = new LinkedHashMap<>();
		// Subtypes arrive sorted by number and the LinkedHashMap keeps that order; of two subtypes
		// with one number the later stays in the map.
		for ( InvoiceLineSubType subType : subtypes("ILT.TYPE = ? and ILS.SUBTYPE between ? and ?", language, type, subTypeMin, subTypeMax))
			result.put((int) subType.getSubtype(), subType);
		return result;
	}

	/** The subtypes of the type with the id (the type number when no type has that id). */
	@Override
	public List<InvoiceLineSubType> getInvoiceLineSubtypePerType(long invoiceLineTypeID) throws ServerArchipelException
	{
		// The one argument fills all three markers. For 11: the subtypes of the type with id 11,
		// or, only when no type has id 11, those of the types whose TYPE is 11. Descriptions of
		// every language are loaded.
		return subtypes("(ILT.INVOICELINETYPE_ID = ? or (ILT.TYPE = ? and not exists (select 1 from INVOICELINETYPE X where X.INVOICELINETYPE_ID = ?)))", null,
				invoiceLineTypeID, invoiceLineTypeID, invoiceLineTypeID);
	}

	// ---------------------------------------------------------------- selections

	@Override
	public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException
	{
		return search(sc, null);
	}

	/** The types linked to the contract purchase order (all when it is 0 or less). */
	@Override
	public ArrayList getAllInvoiceLineTypeChild(SelectionCriteria sc, long contractPurchaseOrderID) throws ServerArchipelException
	{
		// An id of 0 or less applies no contract restriction.
		if ( contractPurchaseOrderID <= 0 )
			return search(sc, null);
		return search(sc, "ILT.INVOICELINETYPE_ID in (select CPO.INVOICELINETYPE_ID from CONTRACTPOINVOICELINETYPE CPO where CPO.CONTRACTPURCHASEORDER_ID = ?)",
				contractPurchaseOrderID);
	}

	/** The types defined for the plant (all when the plant defines none). */
	@Override
	public ArrayList getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, Date fromDate, Date toDate, long customerID) throws ServerArchipelException
	{
		// A plant with no PLANTINVOICELINETYPE rows gets every type the criteria select; otherwise
		// only the types listed for it.
		Object defined = value("select count(*) from PLANTINVOICELINETYPE where PLANT_ID = ?", plantId);
		if ( defined == null || ((Number) defined).longValue() == 0 )
			return search(sc, null);
		return search(sc, "ILT.INVOICELINETYPE_ID in (select PILT.INVOICELINETYPE_ID from PLANTINVOICELINETYPE PILT where PILT.PLANT_ID = ?)", plantId);
	}

	/** The types for the route assistant: all of them. */
	@Override
	public List<InvoiceLineType> getAllInvoiceLineTypesForPDA() throws ServerArchipelException
	{
		// No where clause: every type, ordered by type number.
		return query("order by ILT.TYPE");
	}

	// ---------------------------------------------------------------- taxes and turnover

	/** How many tax definitions of the type have a tax group other than the new one. */
	@Override
	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID, long newTaxID) throws ServerArchipelException
	{
		// A definition without tax group counts as -1, so it counts as changed unless newTaxID is
		// -1. Groups 5, 7 and none with newTaxID 5 give 2.
		Object count = value("select count(*) from TAXDEFINITION where INVOICELINETYPE_ID = ? and coalesce(TAXGROUP_ID, -1) <> ?", invLineTypeID, newTaxID);
		return count != null ? ((Number) count).longValue() : 0;
	}

	/**
	 * The customer's definition of the type as stored (CUSTOMERINVLINETYPETAXDEF, CUSTOMERINVLINETYPETOGDEF), as
	 * storeCustomerInvLineTypeTaxTurnoverDef takes it: its tax group and turnover groups; empty when it has neither.
	 */
	@Override
	public ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID, long invoiceLineTypeID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		obvatia.bl.customer.Customer customer = new obvatia.bl.customer.Customer(customerID);
		obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef definition = new obvatia.bl.billing.CustomerInvLineTypeTaxTurnoverDef();
		definition.setCustomer(customer);
		definition.setInvLineType(new InvoiceLineType(invoiceLineTypeID));
		List<obvatia.bl.customer.CustomerInvLineTypeTogDef> turnoverGroups = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The join with TAXGROUP drops a definition whose tax group row is absent, and only
			// the first row found is used.
			stmt = Transaction.getConnection().prepareStatement("select D.CUSTOMERINVLINETYPETAXDEF_ID, TG.TAXGROUP_ID, TG.CODE, TG.DESCRIPTION from CUSTOMERINVLINETYPETAXDEF D"
					+ " join TAXGROUP TG on TG.TAXGROUP_ID = D.TAXGROUP_ID where D.CUSTOMER_ID = ? and D.INVOICELINETYPE_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceLineTypeID);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				obvatia.bl.customer.CustomerInvLineTypeTaxDef tax = new obvatia.bl.customer.CustomerInvLineTypeTaxDef(rs.getLong(1));
				tax.setCustomer(customer);
				tax.setInvoiceLineType(invoiceLineTypeID);
				tax.setTaxGroup(new TaxGroup(rs.getLong(2), rs.getString(3), rs.getString(4), null));
				definition.setTax(tax);
			}
			// The first statement is closed before the second is prepared into the same variables;
			// the finally block closes the second.
			DbUtils.close(rs, stmt);
			stmt = Transaction.getConnection().prepareStatement("select D.CUSTOMERINVLINETYPETOGDEF_ID, TG.TURNOVERGROUP_ID, TG.CODE from CUSTOMERINVLINETYPETOGDEF D"
					+ " join TURNOVERGROUP TG on TG.TURNOVERGROUP_ID = D.TURNOVERGROUP_ID where D.CUSTOMER_ID = ? and D.INVOICELINETYPE_ID = ? order by TG.CODE");
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceLineTypeID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				obvatia.bl.customer.CustomerInvLineTypeTogDef turnoverGroup = new obvatia.bl.customer.CustomerInvLineTypeTogDef(rs.getLong(1));
				turnoverGroup.setCustomer(customer);
				turnoverGroup.setInvoiceLineType((int) invoiceLineTypeID);
				turnoverGroup.setTurnoverGroup(new TurnoverGroup(rs.getLong(2)));
				turnoverGroup.getTurnoverGroup().setCode(rs.getString(3));
				turnoverGroups.add(turnoverGroup);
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
		definition.setTurnovergroups(turnoverGroups);
		// The definition is returned only when it has a tax group or at least one turnover group,
		// so the list holds one element or none.
		if ( definition.getTax() != null || !turnoverGroups.isEmpty() )
			result.add(definition);
		return result;
	}

	/** The tax group of the type's tax definition without state (the default for miscellaneous lines); null when none. */
	@Override
	public TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException
	{
		// min over no rows still yields one row holding NULL, which value returns as null; among
		// several groups the lowest id is taken.
		Object id = value("select min(TAXGROUP_ID) from TAXDEFINITION where INVOICELINETYPE_ID = ? and STATES_ID is null", invLineTypeID);
		if ( id == null )
			return null;
		TaxGroup taxGroup = new TaxGroup(((Number) id).longValue());
		// The code is looked up separately and stays null when TAXGROUP has no row for the id.
		taxGroup.setCode((String) value("select CODE from TAXGROUP where TAXGROUP_ID = ?", taxGroup.getID()));
		return taxGroup;
	}

	/** The turnover group of the type with the number; null when it has none. */
	@Override
	public TurnoverGroup getTurnoverGroupOfInvoiceLineType(int type) throws ServerArchipelException
	{
		// Of types sharing the number, those without a group are skipped and the lowest id among
		// the rest is taken.
		Object id = value("select TURNOVERGROUP_ID from INVOICELINETYPE where TYPE = ? and TURNOVERGROUP_ID is not null order by INVOICELINETYPE_ID", type);
		if ( id == null )
			return null;
		TurnoverGroup group = new TurnoverGroup(((Number) id).longValue());
		group.setCode((String) value("select CODE from TURNOVERGROUP where TURNOVERGROUP_ID = ?", group.getID()));
		return group;
	}

	@Override
	public int getTaxType(long invoiceLineTypeID) throws ServerArchipelException
	{
		Object taxType = value("select TAXTYPE from INVOICELINETYPE where INVOICELINETYPE_ID = ?", invoiceLineTypeID);
		// 0 when no type has the id or its TAXTYPE is NULL.
		return taxType != null ? ((Number) taxType).intValue() : 0;
	}
}

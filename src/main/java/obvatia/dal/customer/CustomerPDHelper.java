package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Builds and reads the customer search (the search field and the customer number lookup): the
 * customer with its visit address, debtor (A), master account (B), default business unit and
 * billing info (CBI); with alsoNotExisting also the customer numbers that exist only in
 * CUSTOMER_LINK. The criteria's conditions on customer columns become the where clause; the
 * pseudo-fields that PDCustomer handles itself are left out.
 */
public class CustomerPDHelper
{
	/** The columns every search row holds, in this order. */
	private static final String[] COLUMNS = { "CUSTOMER.CUSTOMER_ID", "CUSTOMER.CUSTOMERNUMBER", "CUSTOMER.NAME", "CUSTOMER.SEARCHNAME", "CUSTOMER.DEBTOR_ID",
			"A.CUSTOMERNUMBER", "A.NAME", "CUSTOMER.MASTERACCOUNT_ID", "B.CUSTOMERNUMBER", "B.NAME", "CUSTOMER.DEFAULTBUSINESSUNIT_ID", "CUSTOMER.CURRENCY_ID",
			"CUSTOMER.DATEACTIVE", "CUSTOMER.DATEINACTIVE", "CUSTOMER.PHONENO", "CUSTOMER.VISITADDRESS_ID", "ADDRESS.STREET", "ADDRESS.ZIPCODE", "ADDRESS.CITY",
			"CUSTOMER.SYSTEMUSER_ID", "CUSTOMER.TIMESTAMP" };

	/** The tables whose columns the where clause may name. */
	private static final String[] TABLES = { "CUSTOMER.", "A.", "B.", "ADDRESS.", "BUSINESSUNIT.", "CBI." };

	/**
	 * These are inner joins, so a customer lacking a visit address, debtor, master account or
	 * default business unit row is never found. Only the billing info is outer joined.
	 */
	private static final String FROM = " from CUSTOMER left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID"
			+ " , ADDRESS, CUSTOMER A, CUSTOMER B, BUSINESSUNIT where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID and CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID"
			+ " and B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID and BUSINESSUNIT.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID";

	/**
	 * These fields hold the last call's values, so one instance serves one search at a time.
	 */
	private Date futureDate;
	private String sqlWhere = "";

	/** The date the search took customers active on: today, or the value of the CUSTOMERFUTUREACTIVE condition. */
	public Date getFutureDate()
	{
		return futureDate;
	}

	/** The where clause of the last statement built, with its placeholders. */
	public String getSqlWhere()
	{
		return sqlWhere;
	}

	/**
	 * The select list of the search: the columns that fillCustomer_ForAllColumns reads. With
	 * customerLink, the same number of columns for the CUSTOMER_LINK rows (id 0, the link's number
	 * and name), as a union part to append to a statement on the customers.
	 */
	public String getAllSqlColumnsSearchField(boolean distinct, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasDirectInvoiceAllServices,
			boolean loadInformPriceUpdate, boolean allowLockerSharing, boolean customerLink, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData)
	{
		// For the union part, distinct is ignored. A plain union already removes duplicate rows.
		StringBuilder sb = new StringBuilder(customerLink ? " union select " : distinct ? "select distinct " : "select ");
		for ( int i = 0; i < COLUMNS.length; i++ )
		{
			if ( i > 0 )
				sb.append(", ");
			// The link rows carry id 0, which getArrayCollection uses to tell them apart. The
			// nulls keep the column count equal to the customer part, as a union requires.
			if ( !customerLink )
				sb.append(COLUMNS[i]);
			else if ( i == 0 )
				sb.append("0");
			else if ( i == 1 )
				sb.append("CUSTOMER_LINK.CUSTOMERNUMBER");
			else if ( i == 2 )
				sb.append("CUSTOMER_LINK.NAME");
			else
				sb.append("null");
		}
		return sb.toString();
	}

	/**
	 * The search statement, its values bound: the customers matching the criteria's conditions on
	 * customer columns, active on the future date (CUSTOMERFUTUREACTIVE, else today) unless the
	 * criteria ask for inactive ones; onlyDebtors keeps customers that are their own debtor;
	 * alsoNotExisting adds the customer numbers known only in CUSTOMER_LINK. A count select
	 * (begin row 0) gives the number of rows.
	 */
	public PreparedStatement createAndPrepareStatement(PDCustomer pd, SelectionCriteria sc, Session session, String visibleColumns, boolean onlyDebtors,
			boolean haveSoilWCateg, boolean haveCleanWCateg, boolean alsoNotExisting, boolean hasBDE, boolean hasMasterAccountManagement, boolean hasInternalCalc,
			boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean allowLockerSharing, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData,
			ArrayList allowedGarmentInsurances, String selectStockroomCode) throws SQLException, ServerArchipelException
	{
		// Reset on each call so a previous search's date does not carry over.
		futureDate = Date.valueOf(LocalDate.now());
		boolean withInactive = false;
		StringBuilder where = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for ( int i = 0; i < sc.getNoConditions(); i++ )
		{
			SelectionCriteria.ConditionObject co = sc.getConditions().get(i);
			// The condition is taken as the date only when its value is a java.util.Date. Any
			// other value falls through to the column lookup.
			if ( "CUSTOMERFUTUREACTIVE".equalsIgnoreCase(co.field) && co.value instanceof java.util.Date )
			{
				futureDate = new Date(((java.util.Date) co.value).getTime());
				continue;
			}
			if ( "showInactive".equalsIgnoreCase(co.field) || "alsoInactive".equalsIgnoreCase(co.field) )
			{
				// A later condition of this kind overrides an earlier one. A false or non-Boolean
				// value keeps the search to active customers.
				withInactive = Boolean.TRUE.equals(co.value);
				continue;
			}
			String column = column(pd, co.field);
			if ( column == null )
				continue;
			where.append(" AND ").append(SelectionCriteria.getOneWhereClause(column, co));
			SelectionCriteria one = new SelectionCriteria();
			one.addCondition(co.field, co.relOperator, co.value, co.conditionType);
			// The bind values are appended in the order the clauses are, so the placeholders line
			// up.
			values.addAll(one.getBindValues());
		}
		if ( onlyDebtors )
			where.append(" AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID");
		if ( !withInactive )
		{
			where.append(" AND CUSTOMER.DATEACTIVE <= ? AND (CUSTOMER.DATEINACTIVE is null or CUSTOMER.DATEINACTIVE > ?)");
			// These dates are added last to match the placeholders at the end of the where clause.
			// The union part has no placeholders, so the order holds.
			values.add(futureDate);
			values.add(futureDate);
		}
		sqlWhere = where.toString();
		String sql = getAllSqlColumnsSearchField(true, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate, allowLockerSharing, false,
				hasCUSTOMERBONUS, hasWebPlannedData) + FROM + sqlWhere;
		if ( alsoNotExisting )
			sql += getAllSqlColumnsSearchField(true, hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate, allowLockerSharing, true,
					hasCUSTOMERBONUS, hasWebPlannedData)
					+ " from CUSTOMER_LINK where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and CUSTOMER_LINK.CUSTOMERNUMBER not in (select CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";
		// The count wraps the whole union, so link rows are counted too, and no ordering is added.
		if ( sc.getVisibleColumns() != null && PersistenceDelegate.isCountSelect(sc) )
			sql = "select count(*) from (" + sql + ")";
		else
			sql += " order by 2";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = con.prepareStatement(sql);
		int index = 1;
		for ( Object value : values )
		{
			if ( value instanceof Date )
				stmt.setDate(index++, (Date) value);
			else
				stmt.setObject(index++, value);
		}
		return stmt;
	}

	/** The customer column of the property, null for a pseudo-field or a column outside the search's tables. */
	private static String column(PDCustomer pd, String property)
	{
		String column;
		try
		{
			// A property the lookup throws on is treated like an unknown one and skipped.
			column = pd.getDBColumnByProperty(property);
		}
		catch ( RuntimeException e)
		{
			return null;
		}
		if ( column == null )
			return null;
		// Only columns on the joined tables pass. A condition on any other table would name a
		// table that is not in the from clause.
		for ( String table : TABLES )
			if ( column.toUpperCase().startsWith(table) )
				return column;
		return null;
	}

	/**
	 * The customers of the search's rows (justFirstRecord: the first only). A row with id 0 is a
	 * number known only in CUSTOMER_LINK: with alsoNotExisting it gives a CustomerLink, its id
	 * read through linkStmt (select CUSTOMER_LINK_ID by CUSTOMERNUMBER).
	 */
	public ArrayList getArrayCollection(ResultSet rs, boolean alsoNotExisting, boolean justFirstRecord, PreparedStatement linkStmt, boolean hasVisibleColumns,
			IPDBusinessUnit pdBusinessUnit, IPDCurrency pdCurrency, Object pdDeliveryTerm, boolean bPayByCust, boolean hasBDE, boolean hasMasterAccountManagement,
			boolean hasTrade, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean searchForQualityGrade, boolean allowLockerSharing,
			boolean hasCUSTOMERBONUS, boolean hasWebPlannedData, boolean hasCustomerRagReason) throws SQLException, ServerArchipelException
	{
		ArrayList list = new ArrayList();
		while ( rs.next() )
		{
			// Id 0 marks a number known only in CUSTOMER_LINK.
			if ( rs.getLong(1) == 0 )
			{
				// Link rows are dropped when they were not asked for or no lookup statement is
				// given.
				if ( !alsoNotExisting || linkStmt == null )
					continue;
				linkStmt.setLong(1, rs.getLong(2));
				ResultSet linkRs = linkStmt.executeQuery();
				try
				{
					// When the lookup finds no link row, the number is dropped.
					if ( linkRs.next() )
					{
						CustomerLink link = new CustomerLink(linkRs.getLong(1));
						link.setCustomerNumber(rs.getLong(2));
						link.setName(rs.getString(3));
						list.add(link);
					}
				}
				finally
				{
					linkRs.close();
				}
			}
			else
				list.add(fillCustomer_ForAllColumns(rs, pdBusinessUnit, pdCurrency, pdDeliveryTerm, false, hasBDE, hasMasterAccountManagement,
						hasDirectInvoiceAllServices, loadInformPriceUpdate, hasTrade, allowLockerSharing, hasCUSTOMERBONUS, hasWebPlannedData));
			// Only an added entry counts as the first record, so skipped link rows do not end the
			// loop.
			if ( justFirstRecord && !list.isEmpty() )
				break;
		}
		return list;
	}

	/** The customer of the current row of a statement on getAllSqlColumnsSearchField's columns; loadDetails also loads its default business unit. */
	public Customer fillCustomer_ForAllColumns(ResultSet rs, IPDBusinessUnit pdBusinessUnit, IPDCurrency pdCurrency, Object pdDeliveryTerm, boolean loadDetails,
			boolean hasBDE, boolean hasMasterAccountManagement, boolean hasDirectInvoiceAllServices, boolean loadInformPriceUpdate, boolean hasTrade,
			boolean allowLockerSharing, boolean hasCUSTOMERBONUS, boolean hasWebPlannedData) throws SQLException, ServerArchipelException
	{
		Customer customer = new Customer(rs.getLong(1));
		customer.setNumber(rs.getLong(2));
		customer.setName(rs.getString(3));
		customer.setSearchName(rs.getString(4));
		Debtor debtor = new Debtor(rs.getLong(5));
		debtor.setNumber(rs.getLong(6));
		debtor.setName(rs.getString(7));
		customer.setDebtor(debtor);
		MasterAccount masterAccount = new MasterAccount(rs.getLong(8));
		masterAccount.setNumber(rs.getLong(9));
		masterAccount.setName(rs.getString(10));
		customer.setMasterAccount(masterAccount);
		BusinessUnit bu = new BusinessUnit(rs.getLong(11));
		// Without loadDetails or a positive id, the business unit carries only its id.
		if ( loadDetails && pdBusinessUnit != null && bu.getID() > 0 )
			pdBusinessUnit.load(bu);
		customer.setDefaultBU(bu);
		// getLong gives 0 for a NULL currency, and that becomes no currency.
		customer.setCurrency(rs.getLong(12) > 0 ? new Currency(rs.getLong(12)) : null);
		customer.setDateActive(rs.getDate(13));
		customer.setDateInactive(rs.getDate(14));
		customer.setPhoneNo(rs.getString(15));
		Address address = new Address(rs.getLong(16));
		address.setStreet(rs.getString(17));
		address.setZipCode(rs.getString(18));
		address.setCity(rs.getString(19));
		customer.setVisitAddress(address);
		customer.setSystemUserID(rs.getLong(20));
		customer.setTimestamp(rs.getTimestamp(21));
		return customer;
	}
}

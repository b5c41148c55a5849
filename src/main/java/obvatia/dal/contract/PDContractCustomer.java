/*
 * Reads and writes the CONTRACTCUSTOMER rows that tie a customer to a contract for a period, and
 * builds links, contract summaries and compliancy DTOs from them and from related tables. The
 * constructor gives the base class its insert, update and delete SQL, and createOrStore fills the
 * insert and update in one shared column order. Other methods each prepare one statement on the
 * Transaction connection, bind placeholders in SQL text order, read columns by a running index and
 * pass failures to ExceptionHandlerServer.handle before closing. Compliancy queries sum
 * per-attribute matches and compare the sum with a count.
 */
package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCompliancyEmblemTemplateProcessing;
import obvatia.bl.contract.ContractCompliancyWearerFunctionProcessing;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerDTO;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.bl.contract.IContractInUseByColumns;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.mobile.MAATemplateHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerCashDelayCharge;
import obvatia.dal.customer.IPDCustomerExchangeCharge;
import obvatia.dal.customer.IPDCustomerPrepCharge;
import obvatia.dto.DTOActiveDesc;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractDeliveryFrequencyCompliancy;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * This class is responsible for creating, loading, storing and deleting
 * contract customers
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements
		IPDContractCustomer {

	/**
	 * Used by loadDetails to swap the bare customer shell of a link for the customer's minimal
	 * info.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Used to load a contract's info or its branded flag before the availability queries choose
	 * their brand joins and how many values they bind.
	 */
	private IPDContract pdContract;
	/**
	 * Asked by getCustomerContractCompliancyList for special-charge results for a list of
	 * customers on the contract, returned as a map keyed by customer ID.
	 */
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	/**
	 * Writes a link's gain/loss record after a store, and reads gain/loss columns that sit inside
	 * a wider result row at a given index.
	 */
	private IPDContractCustomerGainLoss pdContractCustomerGainLoss;
	/**
	 * This field and the next two load charge prices for a list of customer IDs in one call and
	 * return them as a map keyed by customer ID, used after the compliancy query.
	 */
	private IPDCustomerPrepCharge pdCustomerPrepCharge;
	private IPDCustomerCashDelayCharge pdCustomerCashDelayCharge;
	private IPDCustomerExchangeCharge pdCustomerExchangeCharge;
	/**
	 * Loads user groups for a whole set of contract IDs in one call; getArrayFromRS uses it after
	 * its row loop.
	 */
	private IPDContractUserGroup pdContractUserGroup;
	/**
	 * Answers the database version check that picks the price aggregate and its separator for
	 * visible column 27.
	 */
	private ServerVersionCheckMgr serverVersionCheckMgr;
	/**
	 * Supplies module checks and the BUDGETPROTECTIONGLPPERC setting, which adds a garment loss
	 * percentage attribute to the budget protection queries.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The three strings become the create, store and remove statements of the base class. The
	 * insert takes fourteen values with the ID first, while the update takes thirteen values
	 * followed by the ID in its WHERE clause, which is the order createOrStore binds for each
	 * case.
	 */
	public PDContractCustomer() {
		super("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CONTRACTCUSTOMER set CONTRACT_ID = ?, CUSTOMER_LINK_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?,                               PURCHASEORDERNUMBER = ?, PURCHASEORDERVALUE = ?, EXPIRATIONDATE = ?, POSTARTDATE = ?, INSTALLDATE = ?,                             WEARERQTYCONTROL = ?, CPLQTYCONTROL = ?                                                                                    where CONTRACTCUSTOMER_ID = ?",
				"delete from CONTRACTCUSTOMER where contractcustomer_id = ? ");
		// Single-row load by link ID; its column list is the same fourteen columns the insert
		// writes.
		LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL                                                                from CONTRACTCUSTOMER        where CONTRACTCUSTOMER_ID = ?";
		// Each entry lists visible-column indexes used by dynamicGetCollection followed by the ID
		// expression of the table those columns come from; for example indexes 10, 19 and 20 all
		// read the c2 master-account customer and go with c2.customer_id. The nine entries appear
		// in the same order as the nine extraColumns flags that dynamicGetCollection reads after
		// its fixed columns.
		additionalColumnsByRowNum = new Object[][]{{6, "c.accountmanager_id"}, {10, 19, 20, "c2.customer_id"},
				{12, 11, "bu.businessunit_id"}, {15, 13, 14, "addr.address_id"}, {23, "customer.salesarea_id"},
				{26, "customer.chain_id"}, {28, "customer.invoicefrequency_id"}, {31, "cbi.statementfrequency_id"},
				{36, "cbi.paymentterms_id"}};
	}
	
	/**
	 * Returns every link of the customer, links that have already ended included.
	 */
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		return loadAll(parentID, false);
	}

	/**
	 * Loads all links of one customer, whose ID arrives as parentID and is matched against
	 * CC.CUSTOMER_LINK_ID, together with contract, contract type, brand, QM group and gain/loss
	 * data. With onlyShowActive only links whose end date lies after today are returned. Contract
	 * user groups and gain/loss records are loaded with extra calls for each row read.
	 */
	@Override
	public ArrayList loadAll(long parentID, boolean onlyShowActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// One date value serves every date placeholder, so all comparisons in the query use the
		// same day.
		Date currentDate = new Date(System.currentTimeMillis());
		try {
			// Two correlated counts are computed per row: the contract's price lists active today,
			// and those of them also assigned to this customer through PRICELISTPERCUSTOMER today.
			// The left outer joins keep links without a brand, QM group or gain/loss row, whose
			// columns then come back null. The trailing end-date filter is appended only when
			// active links are wanted, which is why the eighth bind is conditional.
			String sqlStmt = "select CC.CONTRACTCUSTOMER_ID, "
					+ "       C.CONTRACT_ID, "
					+ "       CC.CUSTOMER_LINK_ID, "
					+ "       C.CODE, "
					+ "       C.DESCRIPTION, "
					+ "    \t\tC.PURCHASEORDERTYPE, "
					+ "       CC.STARTDATE, "
					+ "       CC.ENDDATE, "
					+ "       COALESCE(CUSTOMER.NAME, C.OWNER), "
					+ "       COALESCE(CP.NAME, C.CONTACTPERSONNAME), "
					+ "       CC.SYSTEMUSER_ID, "
					+ "       CC.TIMESTAMP, "
					+ "       C.SIGNDATE, "
					+ "       C.STARTDATE, "
					+ "       C.ENDDATE, "
					+ "       C.TERMINATIONDATE, "
					+ "       C.DURATION, "
					+ "       C.TERMOFNOTICE, "
					+ "       C.AUTEXTENSIONPERIOD, "
					+ "       C.PURCHASEORDER, "
					+ "       CT.CODE, "
					+ "       CT.DESCRIPTION, "
					+ "       (select count(CPL.CONTRACTPRICELIST_ID) "
					+ "          from CONTRACTPRICELIST CPL "
					+ "         where CPL.CONTRACT_ID = CC.CONTRACT_ID "
					+ "           and CPL.STARTDATE <= ? "
					+ "           and CPL.ENDDATE > ?), "
					+ "       (select count(CPL.CONTRACTPRICELIST_ID) "
					+ "          from CONTRACTPRICELIST CPL "
					+ "         where CPL.CONTRACT_ID = CC.CONTRACT_ID "
					+ "           and CPL.STARTDATE <= ? "
					+ "           and CPL.ENDDATE > ? "
					+ "           and CPL.GENERALPRICELIST_ID in "
					+ "               (select PLC.GENERALPRICELIST_ID "
					+ "                  from PRICELISTPERCUSTOMER PLC "
					+ "                 where PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "
					+ "                   and PLC.DATEACTIVE <= ? "
					+ "                   and PLC.DATEINACTIVE > ?) "
					+ "           and CC.CONTRACT_ID = C.CONTRACT_ID), "
					+ "       CC.PURCHASEORDERNUMBER, "
					+ "       CC.PURCHASEORDERVALUE, "
					+ "       CC.EXPIRATIONDATE, "
					+ "       CC.POSTARTDATE, "
					+ "       C.CATEGORY, "
					+ "       CC.INSTALLDATE, "
					+ "       CC.WEARERQTYCONTROL, "
					+ "       CC.CPLQTYCONTROL, "
					+ "       CB.CODE, "
					+ "       CB.DESCRIPTION, "
					+ "       CQ.CODE, "
					+ "       CQ.DESCRIPTION, "
					+ "      CCGL.CONTRACTCUSTOMER_ID "
					+ "  from CONTRACT C "
					+ "  left outer join CUSTOMER "
					+ "    on C.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID "
					+ "  left outer join CONTACTPERSON CP "
					+ "    on C.CONTACTPERSON_ID = CP.CONTACTPERSON_ID, "
					+ "  CONTRACTCUSTOMER CC "
					+ "  left outer join CONTRACTCUSTOMERBRAND CCB "
					+ "    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID "
					+ "  left outer join CONTRACTBRAND CB "
					+ "    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
					+ "   left outer join CONTRACTCUSTOMERQMGROUP CCQ "
					+ "    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID "
					+ "  left outer join CONTRACTQMGROUP CQ "
					+ "    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID "
					+ " left outer join CONTRACTCUSTOMERGAINLOSS CCGL "
					+ "    on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID, "
					+ "    CONTRACTTYPE CT "
					+ " where C.CONTRACT_ID = CC.CONTRACT_ID "
					+ "   and C.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID "
					+ "   and CC.CUSTOMER_LINK_ID = ? "
					+ (onlyShowActive ? " and CC.ENDDATE > ? " : "");

			stmt = con.prepareStatement(sqlStmt);

			// Placeholders one to six are the date tests in the two price-list subselects, in text
			// order: start and end for the first count, then start, end, active and inactive date
			// for the second.
			stmt.setDate(1, currentDate);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			stmt.setDate(4, currentDate);
			stmt.setDate(5, currentDate);
			stmt.setDate(6, currentDate);
			// The customer ID is the seventh placeholder because the six subselect dates come
			// before the main WHERE clause in the text.
			stmt.setLong(7, parentID);
			// Position 8 exists only when the optional end-date condition was appended, so it is
			// bound under the same flag.
			if (onlyShowActive)
				stmt.setDate(8, currentDate);

			rs = stmt.executeQuery();
			// The list is created only after the query ran; if an exception occurs earlier and the
			// handler returns, the method returns null rather than an empty list.
			al = new ArrayList();

			ContractCustomer contractCustomer = null;
			while (rs.next()) {
				// Column 1 is read directly, so the running index is moved to 2 before the
				// remaining columns are read in order.
				long id = rs.getLong(1);
				int index = 1;
				index++;

				contractCustomer = new ContractCustomer();
				contractCustomer.setID(id);

				long id1 = rs.getLong(index++);
				contractCustomer.setContractID(id1);
				contractCustomer.setCustomerID(rs.getLong(index++));
				// Only the customer ID is known here; the Customer is a shell without name or
				// number.
				contractCustomer.setCustomer(new Customer(contractCustomer
						.getCustomerID()));

				// Contract code and description are stored on the link object itself, so lists can
				// show them without loading the contract.
				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				contractCustomer.setPurchaseOrderType(rs.getInt(index++));
				contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				// Owner is COALESCE(CUSTOMER.NAME, C.OWNER). When that comes back null the contact
				// person column is stepped over without being read, so both columns still move the
				// index by exactly one each.
				contractCustomer.setOwner(rs.getString(index++));
				if (!rs.wasNull())
					contractCustomer.setContactPersonName(rs.getString(index++));
				else
					index++;
				// From here the contract-level sign, start, end and termination dates, duration,
				// notice and extension values fill the contract fields of the link object, apart
				// from the link's own period read above.
				long sysUser_ID = rs.getLong(index++);
				contractCustomer.setSystemUserID(sysUser_ID);
				contractCustomer.setTimestamp(rs.getTimestamp(index++));
				contractCustomer.setSignDate(rs.getDate(index++));
				contractCustomer.setStartDate(rs.getDate(index++));
				contractCustomer.setEndDate(rs.getDate(index++));
				contractCustomer.setTerminationDate(rs.getDate(index++));
				contractCustomer.setDuration(rs.getShort(index++));
				contractCustomer.setTermOfNotice(rs.getShort(index++));
				contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
				contractCustomer.setPurchaseOrder(rs.getString(index++));

				// The ContractType is created with the contract ID read in column 2 and then given
				// the contract type's code and description from CT.
				contractCustomer.setContractType(new ContractType(id1));
				contractCustomer.getContractType().setCode(rs.getString(index++));
				contractCustomer.getContractType().setDescription(
						rs.getString(index++));
				// The two counts from the subselects; comparing them shows how many of the
				// contract's active price lists the customer actually has.
				contractCustomer.setPricelistsInContract(rs.getInt(index++));
				contractCustomer.setPricelistsAssignedToCustomert(rs.getInt(index++));

				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				// The purchase order value is read as an int; a null column becomes 0.
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setCategory(rs.getInt(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));
				// Y in the column means true; N, null or any other value means false.
				contractCustomer
						.setWearerQtyControl("Y".equals(rs.getString(index++)));
				contractCustomer.setCplQtyControl("Y".equals(rs
						.getString(index++)));

				// Brand and QM group values are null when the link has no brand or QM row.
				contractCustomer.setBrandCode(rs.getString(index++));
				contractCustomer.setBrandDescription(rs.getString(index++));
				contractCustomer.setQmCode(rs.getString(index++));
				contractCustomer.setQmDescription(rs.getString(index++));

				// One genericLoadAll per row loads the user groups of the contract; getArrayFromRS
				// loads the same data for all rows in a single batch instead.
				contractCustomer.setContractUserGroup(genericLoadAll(
						contractCustomer.getContractID(),
						ContractUserGroup.class));
				// A null CCGL.CONTRACTCUSTOMER_ID means no gain/loss row exists, and no gain/loss
				// object is attached to the link.
				long idx = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(
							idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(),
							ContractCustomerGainLoss.class);
				}

				// Links are added in result order; the query has no ORDER BY, so the order is
				// whatever the database returns.
				al.add(contractCustomer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an existing link object, identified by its ID, with the link's own columns, brand, QM
	 * group and, when present, its gain/loss record. A missing row is turned into an SQLException
	 * carrying ExceptionHandlerServer.NO_DATA_FOUND as error code and passed to the handler like
	 * any other failure.
	 */
	@Override
	public void loadInfo(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The first seventeen columns are in the exact order setDataIntoContractCustomer reads
			// them; the gain/loss ID must stay last because it is read at the index that method
			// returns.
			String sqlStatement = "select CC.CONTRACT_ID, "
					+ "       CC.CUSTOMER_LINK_ID, "
					+ "       CC.STARTDATE, "
					+ "       CC.ENDDATE, "
					+ "       CC.SYSTEMUSER_ID, "
					+ "       CC.TIMESTAMP, " 
					+ "       CC.PURCHASEORDERNUMBER, "
					+ "       CC.PURCHASEORDERVALUE, "
					+ "       CC.EXPIRATIONDATE, " 
					+ "       CC.POSTARTDATE, "
					+ "       CB.CODE, "
					+ "       CB.DESCRIPTION, "
					+ "       CQ.CODE, "
					+ "       CQ.DESCRIPTION, "
					+ "       CC.INSTALLDATE, "
					+ "       CC.WEARERQTYCONTROL, "
					+ "       CC.CPLQTYCONTROL, "
					+ "      CCGL.CONTRACTCUSTOMER_ID "
					+ "  from CONTRACTCUSTOMER CC "
					+ "  left outer join CONTRACTCUSTOMERBRAND CCB "
					+ "    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID "
					+ "  left outer join CONTRACTBRAND CB "
					+ "    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
					+ "  left outer join CONTRACTCUSTOMERQMGROUP CCQ "
					+ "    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID "
					+ "  left outer join CONTRACTQMGROUP CQ "
					+ "    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID "
					+ "  left outer join CONTRACTCUSTOMERGAINLOSS CCGL "
					+ "    on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID "
					+ " where CC.CONTRACTCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractCustomer.getID());
			rs = stmt.executeQuery();
			int index = 1;
			if (rs.next()) {
				// Starting at column 1, setDataIntoContractCustomer returns 18, the position of
				// the gain/loss ID.
				index = setDataIntoContractCustomer(contractCustomer, rs, index);
				long idx = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
				}
			} else {
				// The empty reason and SQL state carry nothing; only the NO_DATA_FOUND code tells
				// the handler what happened.
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing sits in its own try so that an exception during close is also routed to the
			// handler instead of leaving the finally block.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Reads seventeen consecutive link columns starting at index and returns the index just past
	 * them, so the caller can go on with the columns that follow. Example: starting at 1 it
	 * returns 18 in loadInfo; starting at 4 it returns 21 in
	 * getAlInfoForActiveContractCustomersByContractID, whose gain/loss ID sits at 21. Callers must
	 * keep the order contract, customer, start, end, user, timestamp, PO number, PO value,
	 * expiration, PO start, brand code and description, QM code and description, install date and
	 * the two control flags.
	 */
	private int setDataIntoContractCustomer(ContractCustomer contractCustomer,
			ResultSet rs, int index) throws SQLException {
		long id2 = rs.getLong(index++);
		contractCustomer.setContractID(id2);
		// Contract shell holding only its ID; loadDetails fills it later through genericLoad.
		contractCustomer.setContract(new Contract(id2));
		contractCustomer.setCustomerID(rs.getLong(index++));
		contractCustomer.setCustomer(new Customer(contractCustomer
				.getCustomerID()));
		// These are the link's own start and end dates, kept apart from the contract-level start
		// and end date fields.
		contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
		contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
		contractCustomer.setSystemUserID(rs.getLong(index++));
		contractCustomer.setTimestamp(rs.getTimestamp(index++));

		contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
		contractCustomer.setPOValue(rs.getInt(index++));
		contractCustomer.setExpirationDate(rs.getDate(index++));
		contractCustomer.setPOStartDate(rs.getDate(index++));

		contractCustomer.setBrandCode(rs.getString(index++));
		contractCustomer.setBrandDescription(rs.getString(index++));
		contractCustomer.setQmCode(rs.getString(index++));
		contractCustomer.setQmDescription(rs.getString(index++));
		contractCustomer.setInstallDate(rs.getDate(index++));
		contractCustomer
				.setWearerQtyControl("Y".equals(rs.getString(index++)));
		contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
		return index;
	}

	/**
	 * Replaces the customer shell with the customer's minimal info from pdCustomer and loads the
	 * full contract. Each part is handled only when the link and that part are non-null, so a null
	 * argument leaves everything as it is.
	 */
	@Override
	public void loadDetails(ContractCustomer contractcustomer) throws ServerArchipelException {
		if (contractcustomer != null && contractcustomer.getCustomer() != null)
			contractcustomer.setCustomer(pdCustomer
					.getCustomerMinimalInfo(contractcustomer.getCustomer()
							.getID()));
		if (contractcustomer != null && contractcustomer.getContract() != null)
			genericLoad(contractcustomer.getContract());
	}

	/**
	 * Binds one link onto the base class's insert or update statement and executes it. For a
	 * create, a new ID from getTableNextID goes to position 1 and is written into the object
	 * first; for a store, the same thirteen values start at position 1 and the object's ID is
	 * bound last for the WHERE clause. Example: on create the install date lands at position 12,
	 * on store at position 11. The result is the new ID for a create and 0 for a store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ContractCustomer contractCustomer = (ContractCustomer) po;
		if (createOperation) {
			try {
				// Any failure to get the next ID is replaced by an SQLException holding only the
				// localized message from the resource bundle.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The new ID is written into the object before the insert runs, so the object carries
			// it as soon as the insert succeeds.
			contractCustomer.setID(id);
			stmt.setLong(index++, contractCustomer.getID());
		}

		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, contractCustomer.getCustomerID());
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		// The user ID comes from the caller, not from the object, and the timestamp is always the
		// current time, so every write records who and when.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		// Boolean flags are stored as Y or N, and the readers in this class turn them back into
		// booleans by comparing with Y.
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y"
				: "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that touches no row means the link ID no longer exists; it is reported with
		// the same NO_DATA_FOUND code that loadInfo uses.
		if (!createOperation && rows == 0)
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	/**
	 * Insert path of the base class; returns the new link ID.
	 */
	@Override
	public long create(PreparedStatement stmt, ContractCustomer po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * The parent ID is ignored; the link's customer comes from the object itself.
	 */
	@Override
	@Deprecated
	protected void store(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID)
			throws Exception {
		store(stmt, po, sysUserID);
	}

	/**
	 * Update path of the base class; a missing row surfaces as an SQLException from createOrStore.
	 */
	@Override
	public void store(PreparedStatement stmt, ContractCustomer po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Inserts one link with its own statement, outside the base class flow, binding the same
	 * fourteen values in the same order as the create path of createOrStore. Assuming the handler
	 * returns, the result is -1 when getting the user ID or preparing the statement fails, 0 when
	 * no next ID could be taken, and otherwise the new ID.
	 */
	@Override
	public long create(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0;
		long id = -1;

		try {
			conn = Transaction.getConnection();
			sysUserID = getSysUserID();

			stmt = conn.prepareStatement(CREATE);

			id = 0;
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			// The ID occupies position 1, so the remaining values start at position 2.
			stmt.setLong(1, id);
			contractCustomer.setID(id);

			int index = 2;
			stmt.setLong(index++, contractCustomer.getContractID());
			stmt.setLong(index++, contractCustomer.getCustomerID());
			stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
			stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
			stmt.setInt(index++, contractCustomer.getPOValue());
			stmt.setDate(index++, contractCustomer.getExpirationDate());
			stmt.setDate(index++, contractCustomer.getPOStartDate());
			stmt.setDate(index++, contractCustomer.getInstallDate());
			stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
			stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");

			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return id;
	}

	/**
	 * Hook run by the base class after a store; it keeps the link's gain/loss record in step with
	 * the link.
	 */
	@Override
	protected void actionsAfterStore(ContractCustomer po) throws ServerArchipelException {
		storeContractCustomerGainLoss(po);
	}

	/**
	 * Nothing is written when the link carries no gain/loss object; otherwise
	 * pdContractCustomerGainLoss persists the attached one.
	 */
	private void storeContractCustomerGainLoss(ContractCustomer contractCustomer) throws ServerArchipelException{
		if (contractCustomer.getContractCustomerGainLoss() != null) {
			pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomer.getContractCustomerGainLoss());
		}
	}


	/**
	 * Runs the fixed select of getSQLSelectAll with the criteria's WHERE text added, then turns
	 * the rows into links through getArrayFromRS. Only SQLException is caught here, so a
	 * ServerArchipelException from reading the rows reaches the caller; the list is null if the
	 * failure happens before reading starts and the handler returns.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				// The base select already ends in a WHERE on the contract type join, so the
				// criteria are joined with AND.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when the criteria produced a WHERE text; otherwise the
			// statement has no placeholders.
			if (sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = getArrayFromRS(rs);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Turns rows of getSQLSelectAll into links, reading its 46 columns strictly by position, then
	 * loads the contract user groups of all rows in one batch. Each optional part that is absent
	 * moves the index by the number of columns it would have used, so later reads stay aligned.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ContractCustomer> getArrayFromRS(ResultSet rs) throws SQLException, ServerArchipelException
	{
		// The fetch size is only a starting capacity; the list grows as rows are added.
		ArrayList<ContractCustomer> al = new ArrayList<ContractCustomer>(rs.getFetchSize());
		long id;
		java.sql.Timestamp tempSQLTimeStamp = null;
		// Collects each distinct contract ID so user groups are loaded once per contract after the
		// loop instead of once per row.
		Set<Long> contractIds = new HashSet<Long>();

		while (rs.next())
		{
			int index = 1;
			id = rs.getLong(index++);
			ContractCustomer contractCustomer = new ContractCustomer(id);

			long contractID = rs.getLong(index++);
			contractCustomer.setContractID(contractID);
			contractIds.add(contractID);
			// Contract and customer start as shells holding only IDs; later columns fill the
			// customer's number, name and the other shown fields.
			contractCustomer.setContract(new Contract(contractID));

			long custID = rs.getLong(index++);
			contractCustomer.setCustomerID(custID);
			contractCustomer.setCustomer(new Customer(custID));
			contractCustomer.setCode(rs.getString(index++));
			contractCustomer.setDescription(rs.getString(index++));
			contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
			contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
			// As in loadAll, a null owner makes the contact person column be skipped so the user
			// ID is still read from column 10.
			contractCustomer.setOwner(rs.getString(index++));
			if (!rs.wasNull())
			{
				contractCustomer.setContactPersonName(rs.getString(index++));
			}
			else
			{
				index++;
			}

			long sysUser_ID = rs.getLong(index++);
			contractCustomer.setSystemUserID(sysUser_ID);
			tempSQLTimeStamp = rs.getTimestamp(index++);
			contractCustomer.setTimestamp(tempSQLTimeStamp);

			contractCustomer.setSignDate(rs.getDate(index++));
			contractCustomer.setStartDate(rs.getDate(index++));
			contractCustomer.setEndDate(rs.getDate(index++));
			contractCustomer.setTerminationDate(rs.getDate(index++));
			contractCustomer.setDuration(rs.getShort(index++));
			contractCustomer.setTermOfNotice(rs.getShort(index++));
			contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
			contractCustomer.setPurchaseOrder(rs.getString(index++));

			// The ContractType is created with the contract ID read in column 2 and filled with
			// the type's code and description from columns 20 and 21.
			contractCustomer.setContractType(new ContractType(contractID));
			contractCustomer.getContractType().setCode(rs.getString(index++));
			contractCustomer.getContractType().setDescription(rs.getString(index++));

			if (contractCustomer.getCustomer() != null)
			{
				// Columns 22 and 23 are the customer's number and name; the else branch skips the
				// same two columns.
				contractCustomer.getCustomer().setNumber(rs.getLong(index++));
				contractCustomer.getCustomer().setName(rs.getString(index++));
			}
			else
			{
				index += 2;
			}

			// Column 24, the account manager ID, is read without moving the index; each branch
			// then moves past ID and name, so both end at column 26. Example: with a manager the
			// index goes to 25 for the name and 26 after it; without one it jumps by 2 straight to
			// 26.
			id = rs.getLong(index);
			if (!rs.wasNull())
			{
				contractCustomer.setAccountManager(new Employee(id));
				index++;
				contractCustomer.getAccountManager().setName(rs.getString(index++));
			}
			else
			{
				contractCustomer.setAccountManager(null);
				index += 2;
			}

			if (contractCustomer.getCustomer() != null)
			{
				// Columns 26 and 27 are the master account relation and the use-master-account
				// value; the extra increment passes over column 28, customer.masteraccount_id,
				// which is not read.
				contractCustomer.getCustomer().setMasterAccountRelation(rs.getInt(index++));
				contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
				index++;
			}
			else
			{
				index += 3;
			}

			if (contractCustomer.getCustomer() != null)
			{
				// the master account is only shown when the customer does not use it itself
				long masterNumber = rs.getLong(index++);
				// The number in column 29 has already been consumed, so leaving out the assignment
				// does not shift the columns that follow.
				if (!rs.wasNull() && contractCustomer.getCustomer().getUseMasterAccount() != 1)
				{
					contractCustomer.getCustomer().setMasterAccount(new MasterAccount());
					contractCustomer.getCustomer().getMasterAccount().setNumber(masterNumber);
				}

				// Default business unit and visit address objects are always created, holding
				// nulls when the joined rows are missing; columns 30 to 34 fill them.
				contractCustomer.getCustomer().setDefaultBU(new BusinessUnit());
				contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
				contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				contractCustomer.getCustomer().setVisitAddress(new Address());
				contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
				contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
				contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
			}
			else
			{
				// Six columns, 29 to 34, are skipped here so the next read lands on the purchase
				// order number at column 35.
				index += 6;
			}

			// Columns 35 to 45 are the link's own purchase order, install and control flag fields,
			// followed by brand and QM group code and description.
			contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
			contractCustomer.setPOValue(rs.getInt(index++));
			contractCustomer.setExpirationDate(rs.getDate(index++));
			contractCustomer.setPOStartDate(rs.getDate(index++));
			contractCustomer.setInstallDate(rs.getDate(index++));

			contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
			contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
			contractCustomer.setBrandCode(rs.getString(index++));
            contractCustomer.setBrandDescription(rs.getString(index++));
            contractCustomer.setQmCode(rs.getString(index++));
            contractCustomer.setQmDescription(rs.getString(index++));
            
            // Column 46 is the last one, so the index is not advanced after it.
            long idx = rs.getLong(index);
			if (!rs.wasNull())
			{
				contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
				genericLoad(contractCustomer.getContractCustomerGainLoss(),ContractCustomerGainLoss.class);
			}

			al.add(contractCustomer);
		}
		
		// Skipped when no rows were read, so no empty batch query is made.
		if(!ABSCollectionsUtils.isEmpty(contractIds)){
			Map<Long, List<ContractUserGroup>> contractUserGroupsByContractIds = pdContractUserGroup.loadAllByContractIds(contractIds);
			al.stream().forEach(cc ->{
				// Contracts without user groups get a new empty list, so no link is left with a
				// null user group list.
				cc.setContractUserGroup(contractUserGroupsByContractIds.getOrDefault(cc.getContractID(), new ArrayList<>()));
			});
		}

		return al;
	}

	/**
	 * Runs a configurable listing of links over a fixed FROM and WHERE, where
	 * persistenceDelegateHelper adds the always-selected columns and the visible ones. With a
	 * count request it returns a one-element list holding the count. Otherwise each row is read as
	 * thirteen fixed columns, then the additional ID columns flagged in extraColumns, then the
	 * visible columns flagged in columns by ascending index, which is the order the reading code
	 * relies on.
	 */
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// The base ends with the contract type condition, so criteria are appended with AND
			// below. Left outer joins keep links whose customer, manager, master account, business
			// unit, address or billing info is missing.
			String sqlStatement = " from contract c " +
				 "  join contractcustomer cc " +
				 "    on c.contract_id = cc.contract_id " +
				 "  left outer join customer " +
				 "    on cc.customer_link_id = customer.customer_id " +
				 "  left outer join employee em " +
				 "    on c.accountmanager_id = em.employee_id " +
				 "  left outer join customer c2 " +
				 "    on customer.masteraccount_id = c2.customer_id " +
				 "  left outer join businessunit bu " +
				 "    on customer.defaultbusinessunit_id = bu.businessunit_id " +
				 "  left outer join address addr " +
				 "    on customer.visitaddress_id = addr.address_id " +
				 "\t left outer join customerbillinginfo cbi " +
				 "    on cbi.customer_id = customer.customer_id, " +
				 "contracttype ct " +
				 " where c.contracttype_id = ct.contracttype_id ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// The number of visible-column slots equals the number of public fields of
			// IContractInUseByColumns, found by reflection.
			int nrCols = IContractInUseByColumns.class.getFields().length;
	    	boolean [] columns = getVisibleColumns(sc, nrCols);
	    	boolean [] extraColumns = getVisibleAdditionalColumns(sc);
	    	
	    	// columns that are always selected, ahead of the configurable ones
			String fixedColumns =
				"cc.contractcustomer_id, cc.purchaseordernumber, cc.purchaseordervalue, cc.postartdate, " +
				" cc.expirationdate, cc.installdate," +
				"c.contract_id, c.code, c.description, cc.customer_link_id," +
				"             cbi.customer_id, customer.customernumber, customer.name";
			// The thirteen fixed columns come first in every row: link ID, purchase order number,
			// value and start date, expiration date, install date, contract ID, code and
			// description, customer ID, billing info customer ID, customer number and name.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "c.contract_id",this );

			stmt = con.prepareStatement(sqlToExecute);

	    	// Decided before executing so a count request can return after reading only the first
	    	// row.
	    	boolean isCount = isCountSelect(sc);
	    	
			int index = 1;
			if (sqlWhere != null)
			{
				// Criteria variables start at position 1; the row-load variables are bound
				// afterwards by doBindRowLoadVariables.
				doBindVariables(index, stmt, sc);
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList();
		
			// For a count select only column 1 of the first row is returned, as a Long in the
			// list; with no row the loop below finds nothing and an empty list is returned.
			if (isCount && rs.next())
			{
				al.add(rs.getLong(1));
				return al;
			}
			
			ContractCustomer contractCustomer = null;

			while (rs.next())
			{
				index = 1;
				// Fixed columns 1 to 6 are the link's ID and its purchase order, expiration and
				// install fields, read in the order of the fixed column list.
				contractCustomer = new ContractCustomer(rs.getLong(index++));
				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));

				long id = rs.getLong(index++);
				contractCustomer.setContractID(id);
				contractCustomer.setContract(new Contract(id));
				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				
				id = rs.getLong(index++);
				contractCustomer.setCustomerID(id);
				contractCustomer.setCustomer(new Customer(id));
				
				// cbi.customer_id is null when the customer has no CUSTOMERBILLINGINFO row; the
				// billing info then stays null, and the billing-dependent reads below test for it.
				id = rs.getLong(index++);
				if(!rs.wasNull())
				{
					contractCustomer.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo(id));
				}
				else
				{
					contractCustomer.getCustomer().setCustomerBillingInfo(null);
				}
				
				contractCustomer.getCustomer().setNumber(rs.getLong(index++));
				contractCustomer.getCustomer().setName(rs.getString(index++));

				// Flag 0 is the account manager ID; with a null ID the manager stays null and the
				// manager name column is later consumed without being kept.
				if (extraColumns[0])
				{
					id = rs.getLong(index++);
					if (!rs.wasNull())
					{
						contractCustomer.setAccountManager(new Employee(id));						
					}
					else
					{
						contractCustomer.setAccountManager(null);
					}
				}
				
				// Flags 1 to 6 each read one ID column and create the master account, business
				// unit, visit address, sales area, chain or invoice frequency object that the
				// visible columns below write into.
				if (extraColumns[1])
					contractCustomer.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(index++)));
				if (extraColumns[2])
					contractCustomer.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				if (extraColumns[3])
					contractCustomer.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
				
				if (extraColumns[4])
					contractCustomer.getCustomer().setSalesArea(new SalesArea(rs.getLong(index++)));
				if (extraColumns[5])
					contractCustomer.getCustomer().setChain(new Chain(rs.getLong(index++)));
				if (extraColumns[6])
					contractCustomer.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				// Flags 7 and 8 attach the statement frequency and payment terms to the billing
				// info; without billing info the column is still consumed so the next read stays
				// aligned.
				if (extraColumns[7])
				{
					if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
					{
						contractCustomer.getCustomer().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(index++)));
					}
					else
					{
						index++;
					}
				}
				if (extraColumns[8])
				{
					if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
					{
						contractCustomer.getCustomer().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
					}
					else
					{
						index++;
					}
				}			

				// Visible columns follow getDBColumnNameByIndex numbering, so columns[4] is
				// cc.startdate and columns[5] is cc.enddate.
				if (columns[4])
					contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				if (columns[5])
					contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				if (columns[6])
				{
					// The manager name column is consumed either way; it is kept only when flag 0
					// produced a manager.
					if (contractCustomer.getAccountManager() != null)
					{
						contractCustomer.getAccountManager().setName(rs.getString(index++));
					}
					else
					{
						index++;
					}
				}
				if (columns[7])
					contractCustomer.setSystemUserID(rs.getLong(index++));	
				if (columns[8])
					contractCustomer.setTimestamp(rs.getTimestamp(index++));

				// Columns 10 and 19 both select c2.customernumber and 20 selects c2.name, and all
				// three write into the master account object; additionalColumnsByRowNum groups
				// these indexes with c2.customer_id, whose flag creates that object.
				if (columns[9])
					contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
				if (columns[10])
					contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
				// Columns 11 to 15 write into the business unit and visit address created by flags
				// 2 and 3, which additionalColumnsByRowNum ties to these indexes.
				if (columns[11])
					contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
				if (columns[12])
					contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				if (columns[13])
					contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
				if (columns[14])
					contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
				if (columns[15])
					contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
				if (columns[19])
					contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
				if (columns[20])
					contractCustomer.getCustomer().getMasterAccount().setName(rs.getString(index++));
				if (columns[21])
					contractCustomer.getCustomer().setDateActive(rs.getDate(index++));
				if (columns[22])
					contractCustomer.getCustomer().setDateInactive(rs.getDate(index++));
				// Columns 23 and 26 write the code into the sales area and chain created by flags
				// 4 and 5.
				if (columns[23])
					contractCustomer.getCustomer().getSalesArea().setCode(rs.getString(index++));
				if (columns[24])
					contractCustomer.getCustomer().setSicCode(rs.getString(index++));
				if (columns[25])
					contractCustomer.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
				if (columns[26])
					contractCustomer.getCustomer().getChain().setCode(rs.getString(index++));
				// Columns 27 onward are read only when the contract management module is present.
				if (hasContractManagement())
				{
					if (columns[27])
					{	 
						// aggregated prices; only the first one is used
						Double price = 0.0;
						String prices = rs.getString(index++);
						if (prices != null && !"".equals(prices.trim()))
						{
							int idx = -1;
							// From database version 11.2 the aggregate is LISTAGG with ';' ordered
							// by start date descending, so the first entry is the latest price
							// started on or before SYSDATE; otherwise the value is split on a
							// comma. Example: "12.5;10" gives 12.5, while a single value "9" has
							// no separator and is parsed whole.
							if (isOracle112Compatible())
							{
								idx = prices.indexOf(';');
							}
							else
							{
								idx = prices.indexOf(',');
							}
							// idx > 0 needs at least one character before the separator; a null or
							// blank aggregate leaves the price at 0.0.
							if (idx > 0)
								price = Double.valueOf(prices.substring(0, idx));
							else
								price = Double.valueOf(prices);
						}
						// The customer's prep-charge price list is replaced by a list with exactly
						// one entry holding that price.
						contractCustomer.getCustomer().setAllPrepChargePrices(new ArrayList<CustomerPrepCharge>());
						CustomerPrepCharge customerPrepCharge = new CustomerPrepCharge();
						customerPrepCharge.setPrice(price);
						contractCustomer.getCustomer().getAllPrepChargePrices().add(customerPrepCharge);
					}

					// Column 28 writes into the invoice frequency object created by flag 6.
					if (columns[28])
						contractCustomer.getCustomer().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
					if (columns[29])
						contractCustomer.getCustomer().setMinimumInvoiceAmount(rs.getDouble(index++));
					// Columns 30 to 33 are read only when the customer has billing info; column 31
					// writes into the statement frequency created by flag 7.
					if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
					{
					    if (columns[30])
						contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatement(rs.getInt(index++));
					    if (columns[31])
						contractCustomer.getCustomer().getCustomerBillingInfo().getStatementFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
					    if (columns[32])
						contractCustomer.getCustomer().getCustomerBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
					    if (columns[33])
						contractCustomer.getCustomer().getCustomerBillingInfo().setStatementPerCustomer("Y".equals(rs.getString(index++)));
					}
				    // Comment objects are keyed on the link's customer ID; column 34 selects the
				    // comment of type 1 and column 35 the one of type 2, which are kept here as
				    // invoice and statement comment.
				    if (columns[34])
					{
						 contractCustomer.getCustomer().setInvoiceComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
						 contractCustomer.getCustomer().getInvoiceComment().setDescription(rs.getString(index++));
					}
				    if (columns[35])
					{
					     contractCustomer.getCustomer().setStatementComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
					     contractCustomer.getCustomer().getStatementComment().setDescription(rs.getString(index++));
					}
				    // Column 36 writes the code into the payment terms object created by flag 8;
				    // columns 37 to 39 are plain billing info fields.
				    if(contractCustomer.getCustomer().getCustomerBillingInfo() != null)
				    {	
					if (columns[36])
						contractCustomer.getCustomer().getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(index++));
					if (columns[37])
						contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(index++));
					if (columns[38])
						contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
					if (columns[39])
						contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByEMail("Y".equals(rs.getString(index++)));
				    }
					
					if (columns[41])
						contractCustomer.getCustomer().setGarmentInsurance(rs.getInt(index++));
					if (columns[42])
						contractCustomer.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(index++)));
				}
				
				al.add(contractCustomer);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;

	}
	
	/**
	 * Maps a visible-column index to the SQL expression that dynamicGetCollection selects for it.
	 * Indexes 0 to 3, 16 to 18, 40, 43 and anything above 44 have no expression and return an
	 * empty string. Several entries are scalar subselects against the current customer or billing
	 * info row, so a missing code yields null rather than dropping the link.
	 */
	@Override
	public String getDBColumnNameByIndex(int index)
	{
		switch (index)
		{
			case 4: return "cc.startdate";
			case 5: return "cc.enddate";
			case 6: return "em.name";
			case 7: return "cc.systemuser_id";
			case 8: return "cc.timestamp";
			case 9: return "customer.masteraccount";
			case 10: return "c2.customernumber";
			case 11: return "bu.description";
			case 12: return "bu.code";
			case 13: return "addr.street";
			case 14: return "addr.Zipcode";
			case 15: return "addr.City";
			case 19: return "c2.customernumber";
			case 20: return "c2.name";
			case 21: return "customer.dateactive";
			case 22: return "customer.dateinactive";
			case 23: return "(select sa.code from salesarea sa where sa.salesarea_id = customer.salesarea_id)";
			case 24: return "customer.siccode";
			case 25: return "customer.legacycustomernumber";
			case 26: return "(select ch.code from chain ch where ch.chain_id = customer.chain_id)";
			// Aggregates all prep-charge prices of the customer that started on or before SYSDATE:
			// LISTAGG with ';' newest first when isOracle112Compatible holds, otherwise stragg,
			// whose output dynamicGetCollection splits on a comma.
			case 27: return "(select " + (isOracle112Compatible() ? "listagg(cpc.price, ';') within group (order by cpc.startdate desc)" : "stragg(cpc.price)") + " from customerprepcharge cpc where cpc.customer_id = customer.customer_id and cpc.startdate <= SYSDATE)";
			case 28: return "(select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = customer.invoicefrequency_id)";
			case 29: return "customer.minimuminvoiceamount";
			case 30: return "cbi.sendstatement";
			case 31: return "(select sfr.invoicefrequencynumber from invoicefrequency sfr where sfr.invoicefrequency_id = cbi.statementfrequency_id)";
			case 32: return "cbi.attachinvoicecopies";
			case 33: return "cbi.statementpercustomer";			
			// Type 1 is read into the invoice comment and type 2, in the next case, into the
			// statement comment by dynamicGetCollection.
			case 34: return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 1)";
			case 35: return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 2)";
			case 36: return "(select pt.code from paymentterms pt where pt.paymentterms_id = cbi.paymentterms_id)";
			case 37: return "cbi.financechargedays";
			case 38: return "cbi.financechargeputon";
			case 39: return "cbi.sendstatementbyemail";			
			case 41: return "customer.garmentinsurance";
			case 42: return "customer.customgarmentcharge";
			case 44: return "cc.installdate";
			
			default: return "";

		}
	}
	
	/**
	 * Module check that gates the billing columns from 27 onward in dynamicGetCollection.
	 */
	public boolean hasContractManagement()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
	}
	
	public boolean hasContractPO()
	{
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
	}

	
	/**
	 * True when the database version is at least 11.2; it chooses LISTAGG with ';' over stragg
	 * with ',' for column 27.
	 */
	protected boolean isOracle112Compatible() {
		return serverVersionCheckMgr.isOracleVersionGreaterOrEqualWith(11, 2);
	}

	/**
	 * Finds the link that applies to a customer on a date and fills it with contract code, dates,
	 * purchase order and, on the first path, purchase order type, sales employee and account
	 * manager. A link applies when it started on or before the date and ends after it; the latest
	 * start wins. Otherwise an ended link whose contract has an automatic extension period above 0
	 * is used, latest start first. The result is null when neither query finds a row or a failure
	 * is handled.
	 */
	@Override
	public ContractCustomer getActiveContractCustomer(long customerID, java.sql.Date dateActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractCustomer cc = null;
		String ccPurchaseOrderNumber = null;
		Contract c = null;
		
		try{
			// The end date is exclusive: a link ending on dateActive does not count, while one
			// starting on it does.
			String sqlStatement = "   " +
					"select CC.CONTRACTCUSTOMER_ID, " +
					"               CC.CONTRACT_ID, CC.PURCHASEORDERNUMBER, " +              
					"              CC.EXPIRATIONDATE, " +               
					"               E1.EMPLOYEE_ID, " +                 
					"               E1.NAME, " +                 
					"               E2.EMPLOYEE_ID, " +                 
					"               E2.NAME " +              
					"          from CONTRACT C " +          
					"          join CONTRACTCUSTOMER CC " +            
					"            on CC.CONTRACT_ID = C.CONTRACT_ID " +          
					"          left outer join EMPLOYEE E1 " +            
					"            on C.SALESEMPLOYEE_ID = E1.EMPLOYEE_ID " +          
					"          left outer join EMPLOYEE E2 " +            
					"            on C.ACCOUNTMANAGER_ID = E2.EMPLOYEE_ID " +         
					"         where CC.CUSTOMER_LINK_ID = ? " +           
					"           and CC.STARTDATE <= ? " +           
					"           and CC.ENDDATE > ? " +         
					"         order by CC.STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, dateActive);
			stmt.setDate(3, dateActive);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int index = 1;
				cc = new ContractCustomer(rs.getLong(index++));
				long contractID = rs.getLong(index++);
				cc.setContractID(contractID);
				c = new Contract(contractID);
				// The contract's own dates, code and purchase order type come from
				// genericLoadInfo, not from this query.
				genericLoadInfo(c);
				ccPurchaseOrderNumber = rs.getString(index++);
				cc.setExpirationDate(rs.getDate(index++));
				// The start and end set here are the contract's dates; the link's expiration date
				// came from column 4 of this query.
				cc.setStartDate(c.getStartDate());
				cc.setEndDate(c.getEndDate());
				cc.setCode(c.getCode());
				cc.setPurchaseOrderType(c.getPurchaseOrderType());
				
				// Sales employee ID and name are columns 5 and 6; a null ID skips the name so the
				// account manager ID is still read from column 7.
				long _id = rs.getLong(index++);
				if(!rs.wasNull()){
					cc.setSalesEmployee(new Employee(_id));
					cc.getSalesEmployee().setName(rs.getString(index++));
				} else {
					cc.setSalesEmployee(null);
					// skip the sales employee name column
					index++;
				}
				
				// Account manager ID and name are the last two columns, so no skip is needed on a
				// null ID.
				_id = rs.getLong(index++);
				if(!rs.wasNull()) {
					cc.setAccountManager(new Employee(_id));
					cc.getAccountManager().setName(rs.getString(index++));
				} else
					cc.setAccountManager(null);
			} else {				                                                                      
				// The first result set and statement are closed before the variables are reused;
				// the finally block closes the second pair.
				DbUtils.close(rs, stmt);
				// Fallback: links that ended on or before dateActive but whose contract has an
				// automatic extension period above 0, newest start first.
				sqlStatement = " " +
						"select CC.CONTRACTCUSTOMER_ID,\r\n" + 
						"       CC.CONTRACT_ID, CC.PURCHASEORDERNUMBER" +
						"  from CONTRACT C\r\n" + 
						"  join CONTRACTCUSTOMER CC\r\n" + 
						"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
						" where CC.CUSTOMER_LINK_ID = ?\r\n" + 
						"   and CC.ENDDATE <= ?\r\n" + 
						"   and C.AUTEXTENSIONPERIOD > 0\r\n" + 						
						" order by CC.STARTDATE desc";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setDate(2, dateActive);
				rs = stmt.executeQuery();
				if(rs.next()) {
					int index = 1;
					cc = new ContractCustomer(rs.getLong(index++));
					long contractID = rs.getLong(index++);
					cc.setContractID(contractID);
					c = new Contract(contractID);
					genericLoadInfo(c);
					ccPurchaseOrderNumber = rs.getString(index++);
					cc.setStartDate(c.getStartDate());
					cc.setEndDate(c.getEndDate());
					cc.setCode(c.getCode());
				}
			}
			// check for multiple ContractCustomers
			if (c != null){
				// The cursor stands on the chosen row, so one more row means another link matched
				// the same query; the purchase order then becomes "Multiple" instead of a single
				// number.
				if (rs.next()){
					cc.setPurchaseOrder("Multiple");
				} else {
					// Example: a link number "PO-7" is kept; a null or whitespace-only link number
					// gives the contract's purchase order instead.
					setPurchaseOrderForContractCustomer(cc, ccPurchaseOrderNumber, c.getPurchaseOrder());
				}
			}
			return cc;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Prefers the link's own purchase order number and uses the contract's purchase order only
	 * when the link's is null or blank.
	 */
	private void setPurchaseOrderForContractCustomer(
			ContractCustomer cc, 
			String ccPurchaseOrderNumber, 
			String contractPurchaseOrder) {
		if (ccPurchaseOrderNumber != null && !ccPurchaseOrderNumber.isBlank()){
			cc.setPurchaseOrder(ccPurchaseOrderNumber);
		} else {
			cc.setPurchaseOrder(contractPurchaseOrder);
		}
		
	}
	
	/**
	 * Inserts every link in the list whose timestamp is null and leaves links with a timestamp as
	 * they are, without updating them. One prepared insert is reused for all rows, and all of them
	 * share a single timestamp taken at the start. The customer ID written for each row is the one
	 * held by that object.
	 */
	@Override
	public void storeContractCustomer(long customerID, ArrayList contractCust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java.sql.Timestamp sysDate = new java.sql.Timestamp(System.currentTimeMillis());
		
		try {
			stmt = con.prepareStatement(CREATE);
			
			for(Iterator it = contractCust.iterator();it.hasNext();) {
				ContractCustomer contractCustomer = (ContractCustomer) it.next();
				// A null timestamp marks a link that has never been written.
				if(contractCustomer.getTimestamp() == null) {
					long id = 0;
					try{
						// The next ID is taken on the same connection as the insert.
						id = getTableNextID(con, "CONTRACTCUSTOMER");
					} catch(Exception ex) {
						DbUtils.close(stmt);
						throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
					}
					contractCustomer.setID(id);
    				stmt.setLong(1, contractCustomer.getID());	
    				stmt.setLong(2, contractCustomer.getContractID());
    				stmt.setLong(3, contractCustomer.getCustomerID());
    				stmt.setDate(4, contractCustomer.getStartDateCustomerContract());
    				stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
    				// getSysUserID is called for each row, so every insert is stamped with the
    				// current user.
    				stmt.setLong(6, getSysUserID());
    				stmt.setTimestamp(7, sysDate);
    				stmt.setString(8, contractCustomer.getPurchaseOrderNumber());
    				stmt.setInt(9, contractCustomer.getPOValue());
    				stmt.setDate(10, contractCustomer.getExpirationDate());
    				stmt.setDate(11, contractCustomer.getPOStartDate());
    				stmt.setDate(12, contractCustomer.getInstallDate());
    				stmt.setString(13, contractCustomer.isWearerQtyControl() ? "Y" : "N");
    				stmt.setString(14, contractCustomer.isCplQtyControl() ? "Y" : "N");			    			    
    				stmt.execute();
				}
			}
		} catch(SQLException sqle) {
			// An SQLException ends the loop, so rows after the failing one are not inserted;
			// inserts already executed are not undone here.
			ExceptionHandlerServer.handle(sqle);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Base select for getCollection, with 46 columns in the exact order getArrayFromRS reads them.
	 * It ends with the contract type condition after WHERE, so callers add further conditions with
	 * AND. Contract type is joined with a comma after the ANSI joins, and its join condition lives
	 * in that WHERE.
	 */
	private static String getSQLSelectAll() {
		return "select cc.contractcustomer_id, c.contract_id, cc.customer_link_id, "+
		"            	c.code, c.description, cc.startdate, cc.enddate, coalesce(customer.name, c.owner), "+
		"            	coalesce(cp.name, c.contactpersonname), cc.systemuser_id, cc.timestamp, c.signdate, "+
		"            	c.startdate, c.enddate, c.terminationdate, c.duration, c.termofnotice, c.autextensionperiod,"+
		"             c.purchaseorder, ct.code, ct.description, "+
		"             customer.customernumber, customer.name, c.accountmanager_id, em.name, customer.masteraccountrelation, "+
		"             customer.masteraccount, customer.masteraccount_id, c2.customernumber, "+
		"             bu.description, bu.code, "+
		"             addr.street, addr.Zipcode, addr.City, "+//Address
		"             cc.purchaseordernumber, "    +
		"             cc.purchaseordervalue, "     +
		"             cc.expirationdate, "         +
		"             cc.postartdate, "            +
		"             cc.installdate, "            +
		"             cc.wearerqtycontrol, "       +
		"             cc.cplqtycontrol, " +
		"             cb.code, "                   +
		"             cb.description,  "           +
		"             cq.code, "                   +
		"             cq.description,             ccgl.contractcustomer_id "          +
		"           from contract c " +                         
		"             join contractcustomer cc on c.contract_id = cc.contract_id " +                                      
		"             left outer join customer on cc.customer_link_id = customer.customer_id \t"+                        
		" \t\t\t\t\t\tleft outer join contractcustomerbrand ccb on ccb.contractcustomer_id = cc.contractcustomer_id  "+  
		"             left outer join contractbrand cb on cb.contractbrand_id = ccb.contractbrand_id  "+                
		" \t\t\t\t\t\tleft outer join contractcustomerqmgroup ccq on ccq.contractcustomer_id = cc.contractcustomer_id  "+   
		"             left outer join contractqmgroup cq on cq.CONTRACTQMGROUP_ID = ccq.CONTRACTQMGROUP_ID "  +              
		"             left outer join contactperson cp on c.contactperson_id = cp.contactperson_id  "+                    
		"             left outer join employee em on c.accountmanager_id = em.employee_id "      +                         
		"             left outer join customer c2 on customer.masteraccount_id = c2.customer_id   "+                      
		"             left outer join businessunit bu on customer.defaultbusinessunit_id = bu.businessunit_id  "+         
		"             left outer join address addr on customer.visitaddress_id = addr.address_id "+
		"             left outer join contractcustomergainloss ccgl on ccgl.contractcustomer_id = cc.contractcustomer_id,  "+
		"           contracttype ct  " +              
		"           where              " +
		"            	c.contracttype_id = ct.contracttype_id ";
	}
	
	/**
	 * Ends a customer's participation in a contract on the link's end date: first the customer's
	 * price list assignments that belong to this contract's price lists and are still active after
	 * that date get it as inactive date, then the link itself gets it as end date. Both updates
	 * record the session user and the current time.
	 */
	@Override
	public void putEndDateOnCustPriceLists(ContractCustomer contractCustomer, boolean putEndDate)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			// gives an end date to pricelists of type manual (usage = 1) and, if putEndDate, basic (usage = 0) pricelists
			sqlStatement = "update pricelistpercustomer " +
			"   set dateinactive = ?, systemuser_id = ?, timestamp =? " +
			" where customer_id = ? and dateinactive > ? " +
			"   and exists (select cp.generalpricelist_id" +
			"                  from contractpricelist cp, contractcustomer cc, generalpricelist gpl " +
			"                 where cp.contract_id = cc.contract_id " +   
			"                   and cc.contract_id = ? " +           
			"                   and cc.customer_link_id = pricelistpercustomer.customer_id " +    
			"                   and cp.generalpricelist_id = pricelistpercustomer.generalpricelist_id " +
			"                   and gpl.generalpricelist_id = cp.generalpricelist_id ";
			if(putEndDate)
				sqlStatement = sqlStatement + "and (gpl.usage = 1 or gpl.usage = 0)";
			else
				sqlStatement = sqlStatement + "and gpl.usage = 1 ";
				
			sqlStatement = sqlStatement + " ) ";
			stmt = con.prepareStatement(sqlStatement); 
			// Position 1 is the new inactive date and position 5 the same date as lower bound, so
			// only assignments running beyond it are cut back. Example: for a link ending on day
			// D, an assignment ending after D is set to end on D, while one ending on or before D
			// is untouched.
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contractCustomer.getCustomerID());
			stmt.setDate(5, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(6, contractCustomer.getContractID());
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused; the finally block
			// closes the second one.
			stmt.close();
			
			// save end date to contractcustomer
			sqlStatement = "update contractcustomer c " +
			"  set c.enddate = ?, systemuser_id = ?, timestamp = ? "+
			" where c.contractcustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Only the end date, user and timestamp of the link change; its other columns are
			// kept.
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contractCustomer.getID());
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e){
				ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Lists contracts that can still be linked to custID: not terminated, or terminated with a
	 * date still ahead, and without an existing link for custID. select 1 and select 3 also
	 * require an active link of linkedToCustID to the contract, select 2 requires that the
	 * contract has no links at all, and select 2 or 3 read from a subquery keeping contracts
	 * without an owning customer or whose owner's master account value is not 2. containsValue
	 * narrows by description, case-insensitively.
	 */
	@Override
	public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList contracts = null;
		
		try {
			String sqlStatement = "select contract_id, code, description, owner, startdate, enddate, terminationdate from ";
			
			if ((select == 2) || (select == 3)) {
				// The text that follows names this subquery "contract", so the remaining
				// conditions work for both FROM forms; the owner column here falls back from the
				// customer name to the contract's owner text.
				sqlStatement = sqlStatement + " ( select contract_id,       code, description, "
				         +"       coalesce(customer.Name, Contract.owner) owner,"
				         +"       startdate, enddate, terminationdate\n"
				         +" from contract  "
				         +" left outer join customer on contract.customer_link_id = customer.customer_id"
				         +" where nvl(contract.customer_link_id, 0) = 0 "
				         +"    or (customer.customer_id is not null and customer.masteraccount <> 2)  "
				         +"  ) ";
			}
			       
			// A termination date equal to ABSDateUtils.getABSMaxDate counts as not terminated; any
			// other termination date must lie after today.
			sqlStatement = sqlStatement + "contract where (contract.terminationdate = ? or "+
			       "       (contract.terminationdate != ? and contract.terminationdate > ?)) and "+
			       "      not exists (select 1 from contractcustomer cc where cc.customer_link_id = ? and cc.contract_id = contract.contract_id) "; 
					
			// "sysdate" in these branches is the database clock, while the termination test above
			// uses the date computed in the application.
			if (select == 1)					
				sqlStatement = sqlStatement + "   and "+
				       "      exists (select 1 from contractcustomer cc "+
				       "              where cc.contract_id = contract.contract_id and "+
				       "                    cc.customer_link_id = ? and "+
				       "                    cc.enddate > sysdate) ";
			else if (select == 2)
				sqlStatement = sqlStatement + "  and "+
				       "       not exists (select 1 from contractcustomer cc "+
				       "                      where cc.contract_id = contract.contract_id ) ";
				       
			else
				sqlStatement = sqlStatement +	 "  and "+
				       "      exists (select 1 from contractcustomer cc "+
				       "              where cc.contract_id = contract.contract_id and "+
				       "                    cc.customer_link_id = ? and "+
				       "                    cc.enddate > sysdate) ";
			       
			// Example: containsValue "Wash" becomes the pattern "%wash%" and is compared with the
			// lowercased description.
			if ((containsValue != null) && !("".equals(containsValue.trim())))
					sqlStatement = sqlStatement + " and lower(contract.description) like ?";
			
			sqlStatement = sqlStatement + " order by code  ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Positions 1 to 4 are the two max dates, today and custID; linkedToCustID follows for
			// select 1 or 3, then the description pattern if one is given.
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(index++, custID);

			if (select == 1)
				stmt.setLong(index++, linkedToCustID);
			else if (select == 3)
				stmt.setLong(index++, linkedToCustID);
			// select == 2 needs no linked customer
			if ((containsValue != null) && !("".equals(containsValue.trim())))
				stmt.setString(index++, "%" + containsValue.toLowerCase() + "%");
			rs = stmt.executeQuery();
			
			// Nu even alle velden uit de rs lezen
			contracts = new ArrayList(rs.getFetchSize());
			// Only the seven contract columns are read; the result holds Contract objects, not
			// links.
			while(rs.next()) {
				int index1 = 1;
				long id = rs.getLong(index1++);
				Contract contract = new Contract(id);
				contract.setCode(rs.getString(index1++));
				contract.setDescription(rs.getString(index1++));
				contract.setOwner(rs.getString(index1++));
				contract.setStartDate(rs.getDate(index1++));
				contract.setEndDate(rs.getDate(index1++));
				contract.setTerminationDate(rs.getDate(index1++));
				contracts.add(contract);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return contracts;
	}
								
	
	/**
	 * Looks up the link for the object's contract and customer. When found, its ID, start and end
	 * dates, user, timestamp and install date are written into the object and the ID is returned;
	 * when not found, -1 is returned and the object is unchanged. With more than one matching row
	 * only the first is used.
	 */
	@Override
	public long getUnique(ContractCustomer po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ContractCustomer contractCustomer = (ContractCustomer) po;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE, " +
				"SYSTEMUSER_ID, TIMESTAMP, INSTALLDATE from CONTRACTCUSTOMER " +
				"where CONTRACT_ID = ? and CUSTOMER_LINK_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractCustomer.getContractID());
			stmt.setLong(2, contractCustomer.getCustomerID());
		
			rs = stmt.executeQuery();

			if(!rs.next())
				return -1;
			
			// The link's STARTDATE and ENDDATE go into the start and end date fields here, not
			// into the customer-contract date fields.
			contractCustomer.setID(rs.getLong(1));
			contractCustomer.setStartDate(rs.getDate(2));
			contractCustomer.setEndDate(rs.getDate(3));
			contractCustomer.setSystemUserID(rs.getLong(4));
			contractCustomer.setTimestamp(rs.getTimestamp(5));
			contractCustomer.setInstallDate(rs.getDate(6));
			return contractCustomer.getID();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The link's own ID serves as the parent ID of its child records.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		ContractCustomer obj = (ContractCustomer)po;
		return obj.getID();
	}
	/**
	 * The error text is the object's toString.
	 */
	@Override
	protected String getErrorMessage(PersistentObject po) {
		ContractCustomer obj = (ContractCustomer)po;
		return obj.toString();
	}
	
	/**
	 * Maps property names used in selection criteria to the aliases of getSQLSelectAll and
	 * dynamicGetCollection, c for CONTRACT and cc for CONTRACTCUSTOMER. Unknown names go to the
	 * base class; a null property throws a NullPointerException at the first equals call.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if(property.equals("code")) {
			return "c.CODE";
		} else if(property.equals("startDate")) {
			return "cc.STARTDATE";
		} else if(property.equals("endDate")) {
			return "cc.ENDDATE";
		} else if(property.equals("contract")) {
			return "cc.CONTRACT_ID";
		} else if(property.equals("customerID")) {
			return "cc.CUSTOMER_LINK_ID";
		} else if(property.equals("installDate")) {
			return "cc.INSTALLDATE";
		} else if(property.equals("wearerQtyControl")) {
			return "cc.WEARERQTYCONTROL";
		} else if(property.equals("cplQtyControl")) {
			return "cc.CPLQTYCONTROL";
		}
		return super.getDBColumnByProperty(property);
	}
	
	/**
	 * Ends every link of the customer that still runs after inactiveDate and returns the affected
	 * contracts with the link attached as cache. Each link's new end date is the later of
	 * inactiveDate and its own start date, so no link ends before it began. Example: a link
	 * starting two days after inactiveDate gets that start date as end date, while one started
	 * earlier gets inactiveDate. The progress listener advances once per link.
	 */
	@Override
	public ArrayList<Contract> setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, java.sql.Date inactiveDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		java.sql.Timestamp timeStamp = new java.sql.Timestamp(System.currentTimeMillis());
		// The same user and timestamp are used for every update in this run.
		long sysUserID = getSession().getSysUserProfile().getID();
		ResultSet rs = null;
		ArrayList<Contract> al = new ArrayList<>();
		try{
			String sqlStatement =
			"  select  C.CONTRACT_ID,        C.CODE,\r\n" + 
			"        C.DESCRIPTION,\r\n" + 
			"        C.STARTDATE,\r\n" + 
			"        C.SIGNDATE, \r\n" + 
			"        CC.CONTRACTCUSTOMER_ID \r\n" + 
			"   from CONTRACTCUSTOMER CC, CONTRACT C\r\n" + 
			"  where CC.CONTRACT_ID = C.CONTRACT_ID\r\n" + 
			"    and CC.CUSTOMER_LINK_ID = ? \r\n" + 
			"    and CC.ENDDATE > ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setDate(2, inactiveDate);
			rs = stmt.executeQuery();
			while(rs.next()) {
				int idx = 1;
				long contractId = rs.getLong(idx++);
				Contract contract = new Contract(contractId);
				contract.setCode(rs.getString(idx++));
				contract.setDescription(rs.getString(idx++));
				contract.setStartDate(rs.getDate(idx++));
				contract.setSignDate(rs.getDate(idx++));
				long contractCustomerId = rs.getLong(idx);
				contract.setCustomerContractCache(new ContractCustomer(contractCustomerId));
				al.add(contract);
				
				// Each update runs while the select's result set is still open on the same
				// connection.
				sqlStatement = "update CONTRACTCUSTOMER " + 
				"set ENDDATE = greatest(?, STARTDATE), SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
				"where CONTRACTCUSTOMER_ID = ?";
				// A new statement is prepared and closed for each row, so only one update
				// statement is open at a time.
				stmt2 = con.prepareStatement(sqlStatement);
				int i = 1;
				stmt2.setDate(i++, inactiveDate);
				stmt2.setLong(i++, sysUserID);
				stmt2.setTimestamp(i++, timeStamp);
				stmt2.setLong(i++, contractCustomerId);
				stmt2.execute();
				DbUtils.close(stmt2); // belangrijk.
				proxyPL.incrementBar();

			}
		}catch(Exception ex){
			// On failure the contracts collected so far are returned.
			ExceptionHandlerServer.handle(ex);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmt2);
		}
		return al;
	}
	
	/**
	 * Both remove overrides pass straight through to the base class.
	 */
	@Override
	public void remove(ContractCustomer po) throws ServerArchipelException {
		super.remove(po);
		
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractCustomer po) throws SQLException {
		super.remove(stmt, parentID, po);
   	}

	/**
	 * True when the customer has a link that ends after today or any row in CONTRACTSPERCUSTOMER.
	 * The UNION ALL lets the first row of either part decide; the selected values 1 and 2 only
	 * tell the parts apart and are never read.
	 */
	@Override
	public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean customerHasContracts = false;
		Date currentDate = new Date(System.currentTimeMillis());
		try{
			String sqlStatement = " select 1 from contractcustomer cc \n" + 
					"   where cc.customer_link_id = ? and cc.enddate > ? \n" + 
					"UNION ALL \n" + 
					" select 2 from contractspercustomer cpc\n" + 
					"   where cpc.customer_id =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, currentDate);
			stmt.setLong(3, customerID);

			rs = stmt.executeQuery();
			if(rs.next()) {
				customerHasContracts = true;
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerHasContracts;
		
	}


	/**
	 * Insert used with a parent ID: the parent is written as the link's customer, whatever
	 * customer the object holds, while the object's customerID field is left as it was. Returns
	 * the new ID.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, ContractCustomer contractCustomer, long sysUserID) throws SQLException{

		long id = -1;
		// get Next ID
		id= 0 ;
		try {
			id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
		} catch (Exception ex) { throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID")); }

		stmt.setLong(1, id);
		contractCustomer.setID(id);
		int index = 2;
		stmt.setLong(index++, contractCustomer.getContractID());
		// Position 3 is CUSTOMER_LINK_ID in the insert, so the parent ID here is the customer.
		stmt.setLong(index++, parentID);
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");

		stmt.execute();
		return id;
	}

	@Override
	// Check if CONTRACT has CUSTOMER objects with different CUSTOMER MASTER ACCOUNT then the new Owner of the CUSTOMER CONTRACT
	public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException{

		// Reads the distinct master account IDs of all customers linked to the contract and
		// reports true at the first one that differs from newOwnerMasterAccountID. A null master
		// account comes back from getLong as 0, so a linked customer without master account
		// differs from any non-zero owner ID. A contract without links gives false.
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasDiffMasterAccount = false;
		ArrayList<Long> customerContractIDs = new ArrayList<Long>();

		try {
			
			// Example: linked master accounts 5 and 8 with new owner 5 give true; only 5 gives
			// false.
			String sqlStatement = " select distinct c.masteraccount_id\n"
        			+ "  from contractcustomer cc, customer c\n"
        			+ " where cc.customer_link_id = c.customer_id\n"
        			+ "   and cc.contract_id = ? "; // contract ID
        	
            stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, contractID);
        	rs = stmt.executeQuery();

             while (rs.next()) {
            	 customerContractIDs.add(rs.getLong(1));
             }
               
            // if CUSTOMER MASTER ACCOUNT <> new Owner contains any customer with different MasterAccouontID, the the contract has different Owner.
            if (!customerContractIDs.isEmpty()) {
            	for (long customerContractID : customerContractIDs ) {
            		if (customerContractID != newOwnerMasterAccountID) {
            			hasDiffMasterAccount = true;
            			break;
            		}
            	}
			}
             
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return hasDiffMasterAccount;
	}


	/**
	 * Writes the link's purchase order number, value, expiration and start date together with its
	 * end date, stamping the current user and time.
	 */
	@Override
	public void updatePO(ContractCustomer cc) throws ServerArchipelException{
		
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update contractcustomer \n"
					                     + "                               set purchaseordernumber = ?,\n"
					                     + "                                   purchaseordervalue  = ?,\n"
					                     + "                                   expirationdate      = ?,\n"
					                     + "                                   postartdate         = ?,\n"
					                     + "                                   enddate             = ?,\n"
					                     + "                                   systemuser_id       = ?,\n"
					                     + "                                   timestamp           = ?\n"
					                     + "                             where contractcustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, cc.getPurchaseOrderNumber());
			stmt.setInt(idx++, cc.getPOValue());
			stmt.setDate(idx++, cc.getExpirationDate());
			stmt.setDate(idx++, cc.getPOStartDate());
			// The end date written is the link's customer-contract end date, the same field
			// updateEndDateOnCustContract writes.
			stmt.setDate(idx++, cc.getEndDateCustomerContract());
			stmt.setLong(idx++, this.getSysUserID());
			stmt.setTimestamp(idx++, timestamp);
			stmt.setLong(idx++, cc.getID());

			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Writes only the link's end date, as the second half of putEndDateOnCustPriceLists does,
	 * without touching price list assignments.
	 */
	@Override
	public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			sqlStatement = "update contractcustomer c " +
			  " set c.enddate = ?, systemuser_id = ?, timestamp = ? " +
			  " where c.contractcustomer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contractCustomer.getID());
			stmt.executeUpdate();		
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the links of the contract active today, holding ID, start and end. With withLoad
	 * each link is first filled by loadInfo, which runs its own query while this result set is
	 * still open.
	 */
	@Override
	public ArrayList<ContractCustomer> getActiveContractCustomersForContractID(long contractID, boolean withLoad) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + "      and cc.startdate <= ? "
	                 + " \t\t and cc.enddate > ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
		        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
		        if (withLoad) {
					loadInfo(cc);
				} 
				// Set after loadInfo, so the link's dates end up in the start and end date fields
				// whether or not the full load ran.
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<ContractCustomer>();
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Loads the links of a contract active today with all link fields and their gain/loss record,
	 * including sales employees, competitors and reasons, in one query. The first three columns
	 * are ID, end and start; setDataIntoContractCustomer then reads columns 4 to 20 and returns
	 * 21, the gain/loss ID, and the gain/loss persistence reads its own columns from 22 onward.
	 */
	@Override
	public ArrayList<ContractCustomer> getAlInfoForActiveContractCustomersByContractID(long contractID) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = new Date(System.currentTimeMillis());

		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,        CC.ENDDATE, CC.STARTDATE"
			  + ", CC.CONTRACT_ID, CC.CUSTOMER_LINK_ID, CC.STARTDATE, CC.ENDDATE, CC.SYSTEMUSER_ID"
			  + ",        CC.TIMESTAMP, CC.PURCHASEORDERNUMBER, CC.PURCHASEORDERVALUE, CC.EXPIRATIONDATE, CC.POSTARTDATE"
			  + ",        CB.CODE, CB.DESCRIPTION"
			  + ",        CQ.CODE, CQ.DESCRIPTION"
			  + ",        CC.INSTALLDATE, CC.WEARERQTYCONTROL, CC.CPLQTYCONTROL"
			  + ",        CCGL.CONTRACTCUSTOMER_ID"
			  + ",       E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME"
			  + ",             E2.EMPLOYEE_ID, E2.EMPLOYEENUMBER, E2.NAME"
			  + ",          GC.COMPETITOR_ID, GC.CODE, GC.NAME"
			  + ",        GR.GAINLOSTREASON_ID, GR.CODE, " + getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON")
			  + ",        LC.COMPETITOR_ID, LC.CODE, LC.NAME"
			  + ",        LR.GAINLOSTREASON_ID, LR.CODE, " + getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON")
			  + ",       CCGL.SYSTEMUSER_ID, CCGL.timestamp"
			  + "   from CONTRACTCUSTOMER CC"
			  + "   left outer join CONTRACTCUSTOMERBRAND CCB on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
			  + "   left outer join CONTRACTBRAND CB on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID"
			  + "   left outer join CONTRACTCUSTOMERQMGROUP CCQ on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
			  + "   left outer join CONTRACTQMGROUP CQ on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID"
			  + "   left outer join CONTRACTCUSTOMERGAINLOSS CCGL on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID"
			  + "   left outer join EMPLOYEE E on E.EMPLOYEE_ID = CCGL.SALESEMPLOYEE_ID"
			  + "       left outer join EMPLOYEE E2 on E2.EMPLOYEE_ID = CCGL.SALESEMPLOYEE2_ID"
			  + "     left outer join GAINLOSTREASON GR on GR.GAINLOSTREASON_ID = CCGL.GAINREASON_ID"
			  + "   left outer join GAINLOSTREASON LR on LR.GAINLOSTREASON_ID = CCGL.LOSTREASON_ID"
			  + "   left outer join COMPETITOR GC on GC.COMPETITOR_ID = CCGL.GAINCOMPETITOR_ID"
			  + "   left outer join COMPETITOR LC on LC.COMPETITOR_ID = CCGL.LOSTCOMPETITOR_ID"
			  + "   where CC.CONTRACT_ID = ?"
			  + "     and CC.STARTDATE <= ?"
			  + "     and CC.ENDDATE > ?";

				stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The bind order assumes each getCFsDescriptionSubSelect fragment in the select list
			// carries one placeholder for the language ID, which is why the language is bound
			// twice before the contract ID.
			stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, contractID);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
			rs = stmt.executeQuery();
			
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
		        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
  				index = this.setDataIntoContractCustomer(cc, rs, index);
  				
				// A gain/loss object is attached to every link; when the link has none, getLong
				// returns 0 and the object gets ID 0.
				ContractCustomerGainLoss contractcustomergainloss = new ContractCustomerGainLoss(rs.getLong(index++));
				cc.setContractCustomerGainLoss(contractcustomergainloss);
				// Reading starts at index 22, right after the gain/loss ID, so the select's
				// columns from E.EMPLOYEE_ID onward must stay in the order readDataIntoObject
				// expects.
				this.pdContractCustomerGainLoss.readDataIntoObject(rs, index, contractcustomergainloss);

				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList<ContractCustomer>();
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}


    /**
     * Returns today's active links of the contract with ID, start and end, and attaches to each a
     * gain/loss object with the link's ID loaded through genericLoad. A failure returns the rows
     * read so far rather than null.
     */
    @Override
    public ArrayList<ContractCustomer> getActiveContractCustomersWithInfoForContractID(long contractID) throws ServerArchipelException{
        Connection con  = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
        Date currentDate = new Date(System.currentTimeMillis());
        try {
         String sqlStatement =  " select CC.CONTRACTCUSTOMER_ID, CC.ENDDATE, CC.STARTDATE \r\n" +
                         "   from CONTRACTCUSTOMER CC \r\n" +
                         "  where CC.CONTRACT_ID = ?  \r\n"   +   // contract ID
                         "    and CC.STARTDATE <= ?   \r\n"   +        // current Date
                         "    and CC.ENDDATE > ?      \r\n"   ;       // current Date

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, contractID);
                stmt.setDate(2, currentDate);
                stmt.setDate(3, currentDate);
                rs = stmt.executeQuery();
              
                while (rs.next()) {
                        int index = 1;
                        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
                        cc.setEndDate(rs.getDate(index++));
                        cc.setStartDate(rs.getDate(index++));
                        
                        cc.setContractCustomerGainLoss(new ContractCustomerGainLoss(cc.getID()));
                        this.genericLoad(cc.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
                        contractCustomers.add(cc);
               } 
            } 
            catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
            }
            finally {
                    DbUtils.close(rs, stmt);
            }
        return contractCustomers;
    }



	
	/**
	 * Links of the contract that end strictly after the given date, with customer, start and end;
	 * the long is converted to a date first. Returns null on a handled failure.
	 * updateContractCustomersForExtendedContract reads the start date these objects carry.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + " \t\t and cc.enddate > ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
		        ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
		        cc.setCustomerID(rs.getLong(index++));
		        cc.setEndDate(rs.getDate(index++));
		        cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Like getContractCustomersForContractIDAndEndDate, but a link ending exactly on the date is
	 * included. Example: with a contract end of day D, a link ending on D appears here but not
	 * there.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomerForContractIDAndSameEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + " \t\t and cc.enddate >= ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Links of the contract ending on or after the termination date, with customer, start and end;
	 * updateContractCustomersForTerminatedContract reads the start date set here. Returns null on
	 * a handled failure.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndTerminationDate(long contractID, long contractTerminationDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractTerminationDateLong);

		try {
			 String sqlStatement = "  \tselect cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate"
	                 + "    \tfrom contractcustomer cc "
	                 + "    where cc.contract_id = ? "
	                 + " \t\t and cc.enddate >= ? ";

				stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			} 
			
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Moves the end date of each given link to newEndDate when the link still ends on or after the
	 * contract's old end date and its customer is still active. A link never ends before it
	 * starts: when the new end date lies before the link's start, the start date is used. Example
	 * with old end day 100 and new end day 200: a link from day 50 ending on day 100 ends on day
	 * 200, a link starting on day 250 ends on day 250, and one already ended on day 90 is left
	 * alone.
	 */
	@Override
	public void updateContractCustomersForExtendedContract(List<ContractCustomer> contractCustomers, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			
			// The customer check compares DATEINACTIVE with the database clock, so customers whose
			// inactive moment has passed are skipped.
			sqlStatement = "\tupdate contractcustomer cc  " +
						"\tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +  
						"  where cc.contractcustomer_id = ?  " +
						"\tand cc.enddate >= ? " +   
						"   and exists (select 1\r\n"+
				        "          from CUSTOMER C\r\n"+
				        "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n"+
				        "           and C.DATEINACTIVE > sysdate)"
						;  
			
				stmt = con.prepareStatement(sqlStatement);
				for (ContractCustomer cc : contractCustomers) {
					int index = 1;
					// compareSQLDates(newEndDate, start) >= 0 means the new end is on or after the
					// link's start; that start comes from the start date field filled by the
					// loader methods above.
					stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, cc.getStartDate()) >= 0 ? newEndDate : cc.getStartDate() );
					stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
					stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(index++, cc.getID());
					// The old contract end is the lower bound, so links that already ended earlier
					// are not extended.
					stmt.setDate(index, ABSDateUtils.fromLongToDate(contractEndDateLong));
					stmt.executeUpdate();
				}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Cuts each given link back to newTerminationDate when it ends on or after that date; links
	 * that already end earlier are untouched. As in the extension update, a link starting after
	 * the new date gets its start date as end date. The customer's active state is not part of
	 * this update.
	 */
	@Override
	public void updateContractCustomersForTerminatedContract(ArrayList<ContractCustomer> contractCustomers, long newTerminationDateLong) throws ServerArchipelException{
		Connection con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
			
			sqlStatement = "\tupdate contractcustomer cc  " +
						"\tset cc.enddate = ?, cc.systemuser_id = ?, cc.timestamp = ? " +  
						"  where cc.contractcustomer_id = ?  " +
						"\tand cc.enddate >= ? " ;  
			
				stmt = con.prepareStatement(sqlStatement);
				for (ContractCustomer cc : contractCustomers) {
					int index = 1;
					// Example: termination on day 80; a link from day 90 ending on day 300 gets
					// day 90, a link from day 10 ending on day 300 gets day 80.
					stmt.setDate(index++, ABSDateUtils.compareSQLDates(newTerminationDate, cc.getStartDate()) >= 0 ? newTerminationDate : cc.getStartDate());
					stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
					stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(index++, cc.getID());
					stmt.setDate(index++, newTerminationDate);
					stmt.executeUpdate();
				}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// A failure while closing is also passed to the handler.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);			}
		}
	}



	/**
	 * Links of the contract with customer number and name, through an inner join, so links whose
	 * customer row is missing are not returned. isShowOnlyActive keeps links ending after today.
	 * Returns null on a handled failure.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomerForContractID(long contractID, boolean isShowOnlyActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp "
								+ " from contractcustomer cc, customer c "
								+ " where cc.contract_id = ? "
								+ "  and cc.customer_link_id = c.customer_id ";
			if (isShowOnlyActive) {
				sqlStatement += "  and cc.enddate > ? ";								
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			if (isShowOnlyActive) {
				stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));				
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setCustomer(new Customer(cc.getCustomerID()));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setStartDate(rs.getDate(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return null;
        } finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}
	
	
	/**
	 * Links of the contract whose period covers the whole window from cpoStartDateLong to
	 * cpoEndDateLong, both ends included, with customer, brand and QM group. Example: a link from
	 * day 10 to day 90 qualifies for the window day 20 to day 90, but not for day 5 to day 50.
	 * Returns null on a handled failure.
	 */
	@Override
	public ArrayList<ContractCustomer> getContractCustomerCollectionForCombo(long contractID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = " select cc.contractcustomer_id, cc.customer_link_id, c.customernumber, c.name, cc.contract_id, cc.startdate, cc.enddate, cc.systemuser_id, cc.timestamp, cb.code, cb.description, cq.code, cq.description "
								+ " \tfrom contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id "
								+ "                           left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id"
							    + "						 left outer join contractcustomerqmgroup ccq on  cc.contractcustomer_id = ccq.contractcustomer_id "
								+ "   \t\t\t\t\t\t\t\t\t\t\t left outer join contractqmgroup cq on ccq.CONTRACTQMGROUP_ID = cq.CONTRACTQMGROUP_ID , customer c "
								+ " where cc.contract_id = ?  "
								+ " \t and cc.startdate <= ?  "
								+ " \t and cc.enddate >= ?  "
								+ " \t and cc.customer_link_id = c.customer_id ";
			stmt= con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, ABSDateUtils.fromLongToDate(cpoStartDateLong));
			stmt.setDate(3, ABSDateUtils.fromLongToDate(cpoEndDateLong));

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				long customerID = rs.getLong(index++);
				cc.setCustomerID(customerID);
				cc.setCustomer(new Customer(customerID));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				long cotractID = rs.getLong(index++);
				cc.setContractID(cotractID);
				cc.setContract(new Contract(cotractID));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				cc.setQmCode(rs.getString(index++));
				cc.setQmDescription(rs.getString(index++));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return null;
        } finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	
	/**
	 * True when the customer has any link that started before the window start and ends after the
	 * window end, so the link spans the whole window with room on both sides. Returns false when
	 * there is none or on a handled failure.
	 */
	@Override
	public boolean hasCustomerAlreadyBillingOrAllInclusiveContract(long customerID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "	select cc2.* "
								+ " \tfrom contractcustomer cc2, contract c "
								+ " where cc2.customer_link_id = ? "
								+ " \t and cc2.contract_id = c.contract_id "
								+ " \t and cc2.startdate < ? "
								+ " \t and cc2.enddate > ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoStartDateLong));
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(cpoEndDateLong));

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return true;
		} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return false;
        } finally {
			DbUtils.close(rs, stmt);
		}		
	}


	/**
	 * Writes the link's own start and end dates, install date and purchase order number, with the
	 * session user and current time; purchase order value and control flags stay unchanged.
	 */
	@Override
	public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "	update CONTRACTCUSTOMER CC "
						+ "           set CC.STARTDATE     = ?, "
						+ "              CC.ENDDATE       = ?, "
						+ "              CC.SYSTEMUSER_ID = ?, "
						+ "              CC.TIMESTAMP     = ?, "
						+ "              CC.INSTALLDATE   = ?, "
						+ "       		 CC.PURCHASEORDERNUMBER = ? "
						+ "   where CC.CONTRACTCUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
			stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(index++, contractCustomer.getInstallDate());
			stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
			stmt.setLong(index++, contractCustomer.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}


	/**
	 * Returns the links of the contract that owns the given contract price list which start before
	 * the price list ends and last at least until it ends. Example: for a price list ending on day
	 * 100, a link from day 50 to day 120 qualifies, one ending on day 90 does not, and one
	 * starting on day 100 does not.
	 */
	@Override
	public ArrayList<ContractCustomer> getAllContractCustomerForProcessing(long contractPriceListID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = "select cc.CONTRACTCUSTOMER_ID, "
	      				+ "              cc.CUSTOMER_LINK_ID, "
	      				+ "              c.MASTERACCOUNT, "
	      				+ "              c.MASTERACCOUNT_ID, "
	      				+ "   				cc.STARTDATE, "
	      				+ "              cc.ENDDATE "
			      	+ "         from CONTRACTCUSTOMER cc "
			      	+ "         join CONTRACTPRICELIST cpl on cpl.CONTRACT_ID = cc.CONTRACT_ID "
			      	+ "         join CUSTOMER c on c.CUSTOMER_ID = cc.CUSTOMER_LINK_ID"
			      	+ "        where cpl.CONTRACTPRICELIST_ID = ? "
			      	+ "          and cc.STARTDATE < cpl.ENDDATE "
			      	+ "          and cpl.ENDDATE <= cc.ENDDATE";
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractPriceListID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				Customer c = new Customer(rs.getLong(index++));
				c.setUseMasterAccount(rs.getInt(index++));
				c.setMasterAccount(new MasterAccount(rs.getLong(index++)));
				// A customer owns its master account when its use-master-account value is 2 and
				// the master account ID equals its own ID. Example: customer 12 with value 2 and
				// master account 12 is owner; with master account 7 it is not.
				c.setOwnMasterAccount(c.getUseMasterAccount() == 2 && c.getMasterAccount().getID() == c.getID() ? true : false);
				cc.setCustomer(c);
				cc.setCustomerID(c.getID());
				cc.setStartDate(rs.getDate(index++));
				cc.setEndDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}


	/**
	 * Lists contracts of category 3 or 1 linked to the customer whose link overlaps the new
	 * period, leaving out contractID unless it is -1. A link overlaps when it contains the new
	 * start, contains the new end, or lies inside the new period, all bounds inclusive. Example:
	 * for the period day 10 to 20, links day 5 to 10, day 20 to 30 and day 12 to 15 match, day 21
	 * to 30 does not.
	 */
	@Override
	public ArrayList<Contract> getAllActiveContractAs(long customerID, long ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date newStartDate = ABSDateUtils.fromLongToDate(ccStartDateLong);
		Date newEndDate = ABSDateUtils.fromLongToDate(ccEndDateLong);
		ArrayList<Contract> contracts = new ArrayList<Contract>();
		try {
			String sqlStatement = "select c.contract_id, c.customer_link_id, c.masteragreement_id, c.code, c.description, c.startdate, c.enddate "
					      + "  from contractcustomer cc, contract c "
					      + " where cc.customer_link_id = ? "
					      + "   and cc.contract_id = c.contract_id "
					      + "   and c.category in (?, ?) "
					      + "   and ((cc.startdate <= ? and ? <= cc.enddate) or "
					      + "       (cc.startdate <= ? and ? <= cc.enddate) or "
					      + "			(? <= cc.startdate and cc.enddate <= ?))"
					      + (contractID != -1 ? "		and (cc.contract_id <> ?)" : "");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newStartDate);
			stmt.setDate(index++, newEndDate);
			if (contractID != -1) {
				stmt.setLong(index++, contractID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Contract contract = new Contract(rs.getLong(index++));
				long id = rs.getLong(index++); 
				// Customer and master agreement are attached only when their columns are non-null.
				if (!rs.wasNull()) {
					contract.setCustomer(new Customer(id));
				}
				id = rs.getLong(index++); 
				if (!rs.wasNull()) {
					contract.setMasterAgreement(new MasterAgreement(id));
				}
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				contracts.add(contract);
			}
		} catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
		}		
		return contracts;
	}


    /**
     * Builds one compliancy DTO per customer whose link to the contract ends today or later,
     * holding the customer's billing, charge, budget protection and other settings read by
     * readFromRSforCompliancy. Afterwards it attaches prep, cash delay and exchange charge prices
     * in one batch per kind, then marks special charge, emblem template and wearer function
     * compliancy from helper results keyed by customer ID. These later steps run after the finally
     * block, so after a query failure they work on whatever rows were read.
     */
    @Override
    public ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(final long contractID)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<DTOCustomerContractCompliancy> customerCompliancyList = new ArrayList<>();
        final List<DTOCustomerContractCompliancy> custWithPrepCharge = new ArrayList<>();
        final List<DTOCustomerContractCompliancy> custWithCashDelayCharge = new ArrayList<>();
        final List<DTOCustomerContractCompliancy> custWithExchangeCharge = new ArrayList<>();
        try {
            final long languageID = this.getSession().getCurrentLanguage().getID();

            // The language ID is put into the SQL text by getCFsDescriptionSubSelect rather than
            // bound. Billing comments are joined twice, with types bound as 1 for the invoice
            // comment and 2 for the statement comment.
            final String sqlStatement = " " +
                    "  select CC.CUSTOMER_LINK_ID, CC.ENDDATE, CC.STARTDATE, C.CUSTOMERNUMBER, C.NAME, " +
                    "       CBI.SENDSTATEMENTBYEMAIL, CBI.PAYMENTTERMS_ID, " +
                    "				(select PT.CODE from PAYMENTTERMS PT where PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID), " +
                    "    	CBI.FINANCECHARGEPUTON, CBI.SENDSTATEMENT, CBI.STATEMENTFREQUENCY_ID, " +
                    "				(select SFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY SFR where SFR.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID), " +
                    "				CBI.ATTACHINVOICECOPIES, CBI.STATEMENTPERCUSTOMER, CBI.FINANCECHARGEDAYS, C.INVOICEFREQUENCY_ID, " +
                    "				(select IFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFR where IFR.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID), " +
                    getCFsDescriptionSubSelect("C.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(languageID)) + ", " +
                    "				C.MINIMUMINVOICEAMOUNT, CBCI.STARTDATE, CBCI.ENDDATE, CBCI.DESCRIPTION, CBCS.STARTDATE, CBCS.ENDDATE, CBCS.DESCRIPTION, " +
                    "				CC.SYSTEMUSER_ID, CC.TIMESTAMP, " +
                    "			CBI.CUSTOMER_ID, CBCI.CUSTOMER_ID, CBCS.CUSTOMER_ID, " +
                    "			C.ALLOWAUTOMATICSALES, C.NAMELABELLAYOUT_ID, C.SPLITINVOICESPERACTIVITY, C.CHARGELOSSFORPOOLITEMS, C.CHARGELOSSUNIQUEPOOLDAYS, " +
                    "			C.CUSTOMERRELATED, C.SOILCOUNT, C.INTERNETORDERING, CEI.RAATEMPLATEHEADER_ID, " +
                    "		 (select MAATH.CODE from MAATEMPLATEHEADER MAATH where MAATH.MAATEMPLATEHEADER_ID = CEI.RAATEMPLATEHEADER_ID), " +
                    " 		C.CUSTOMGARMENTCHARGE, C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.VARIABLESERVICES, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.USEPRODSIZESURCHARGEPRICING, " +
                    "			CBP.MATERIALMAINTENANCEPERCENTAGE, CBP.MATERIALLOSSPERCENTAGE, CBP.MBYOPPERCENTAGE, CBP.GARMENTLOSSPERCENTAGE, CBP.GARMENTSETUP, CBP.GARMENTMAINTENANCE, CBP.GARMENTLOSS, CBP.GARMENTREPAIR, CBP.GARMENTEMBLEM, " +
                    "     C.AUTOSOILPERCENTAGE, C.POREQUIRED, C.GARMENTRENTSPECIFICATION, CEI.SPECIALSIZECHARGE, CEI.MERCHANDISEBUYOUTCHARGE, " +
                    "			C.PAYMENTTYPE, CBI.GENERATEPAYMENT, CUSTCCCS.CREDITCARDCHARGESCHEDULE_ID, C.CHARGEPRECHARGES, C.CASHDELAYCHARGE, CEI.CHARGEEXCHANGECHARGE, CGC.NOEMBLEMCHARGE1STINVOICE, CGC.NOPREPCHARGE1STINVOICE, " +
                    "			CGEN.NONGARMENTCHARGERESIDUALVALUE, CGEN.NONGARMENTCHARGELOSSCHARGE " +
                    "   from CONTRACTCUSTOMER CC, CUSTOMER C" +
                    " 						left outer join CUSTOMERBILLINGINFO CBI on C.CUSTOMER_ID = CBI.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERBILLINGCOMMENT CBCI on C.CUSTOMER_ID = CBCI.CUSTOMER_ID and CBCI.TYPE = ?" +
                    " 						left outer join CUSTOMERBILLINGCOMMENT CBCS on C.CUSTOMER_ID = CBCS.CUSTOMER_ID and CBCS.TYPE = ?" +
                    " 						left outer join CUSTOMERBUDGETPROTECTION CBP on C.CUSTOMER_ID = CBP.CUSTOMER_ID" +
                    " 						left outer join CUSTOMEREXTRAINFO CEI on C.CUSTOMER_ID = CEI.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERGARMENTCHARGES CGC on C.CUSTOMER_ID = CGC.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERGENERAL CGEN on C.CUSTOMER_ID = CGEN.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERCCCHARGESCHEDULE CUSTCCCS on CUSTCCCS.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "    where CC.CONTRACT_ID = ? " +
                    "			and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CC.ENDDATE >= ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Bind order: comment type 1, comment type 2, contract ID, today.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, contractID);
            stmt.setDate(index, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row adds one DTO to the main list and may also add it to the charge lists
                // whose flags are Y.
                readFromRSforCompliancy(rs, customerCompliancyList, custWithPrepCharge, custWithCashDelayCharge, custWithExchangeCharge);
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Each batch runs only when some customer has that charge flag; customers absent from the
        // returned map get null prices from map.get.
        if (!ABSCollectionsUtils.isEmpty(custWithPrepCharge)) {
            final List<Long> custIds = custWithPrepCharge.stream().map(PersistentObject::getID).collect(Collectors.toList());
            final Map<Long, List<CustomerPrepCharge>> customerPrepChargeMap = this.pdCustomerPrepCharge.loadAllByCustomerIds(custIds);
            custWithPrepCharge.stream().forEach(c -> c.setCustomerPrepChargePrices(customerPrepChargeMap.get(c.getID())));
        }

        if (!ABSCollectionsUtils.isEmpty(custWithCashDelayCharge)) {
            final List<Long> custIds2 = custWithCashDelayCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            final Map<Long, List<CustomerCashDelayCharge>> customerDelayChargeMap = this.pdCustomerCashDelayCharge
                    .loadAllByCustomerIds(custIds2);
            custWithCashDelayCharge.stream()
                    .forEach(c -> c.setCustomerCashDelayChargePrices(customerDelayChargeMap.get(c.getID())));
        }

        if (!ABSCollectionsUtils.isEmpty(custWithExchangeCharge)) {
            final List<Long> custIds2 = custWithExchangeCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            final Map<Long, List<CustomerExchangeCharge>> customerDelayChargeMap = this.pdCustomerExchangeCharge
                    .loadAllByCustomerIds(custIds2);
            custWithExchangeCharge.stream()
                    .forEach(c -> c.setCustomerExchangeChargePrices(customerDelayChargeMap.get(c.getID())));
        }

        final List<Long> custIds = customerCompliancyList.stream().map(PersistentObject::getID)
                .collect(Collectors.toList());
        // Customers missing from the map keep their defaults; for the others the special charge
        // group is the inverse of the active flag, and the description is stored only when that
        // flag is set.
        final Map<Long, DTOActiveDesc> nonCompliantSpecialChargesMap = this.pdCustomerSpecialCharge.hasCustomerSpecialChargePrice(custIds, contractID);
        if (!nonCompliantSpecialChargesMap.isEmpty()) {
            customerCompliancyList.stream().forEach(c -> {
                DTOActiveDesc nonCompliantSpecialCharges = nonCompliantSpecialChargesMap.get(c.getID());
                if (nonCompliantSpecialCharges != null) {
                    c.setSpecialChargeGroup(!nonCompliantSpecialCharges.isActive());
                    if (nonCompliantSpecialCharges.isActive()) {
                        c.setNotCompliantSpecialCharges(nonCompliantSpecialCharges.getDescription());
                    }
                }
            });
        }

        // The processing beans come from Main.getBean; each returns a message per customer ID for
        // the same contract and customer list.
        final ContractCompliancyEmblemTemplateProcessing contractCompliancyEmblemTemplateProcessing = Main
                .getBean(ContractCompliancyEmblemTemplateProcessing.class);
        final Map<Long, String> checkCompliancyStringByCustId = contractCompliancyEmblemTemplateProcessing
                .checkContractCompliancy(contractID, custIds);
        if (!checkCompliancyStringByCustId.isEmpty()) {
            customerCompliancyList.stream().forEach(c -> {
                final String checkCompliancyString = checkCompliancyStringByCustId.get(c.getID());
                // A missing entry or an empty message marks the group as compliant, and a missing
                // entry also stores the marker text "NOTSHOWINCOMPLIANCYTABLE" as info. Example:
                // no entry gives true with the marker; a non-empty message gives false with that
                // message. Nothing changes when the helper returns an empty map.
                c.setEmblemTemplateGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                c.setNotCompliantInfoEmblemTemplate(
                        checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        }

        final ContractCompliancyWearerFunctionProcessing contractCompliancyWearerFunctionProcessing = Main
                .getBean(ContractCompliancyWearerFunctionProcessing.class);
        final Map<Long, String> checkContractCompliancyWearerByCustId = contractCompliancyWearerFunctionProcessing
                .checkContractCompliancy(contractID, custIds);
        if (!checkContractCompliancyWearerByCustId.isEmpty()) {
            customerCompliancyList.stream().forEach(c -> {
                final String checkCompliancyString = checkContractCompliancyWearerByCustId.get(c.getID());
                // Same rules as for emblem templates, applied to wearer functions.
                c.setWearerFunctionGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                c.setNotCompliantInfoWearerFunction(
                        checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        }

        return customerCompliancyList;
    }

    /**
     * Reads one compliancy row by position into a new DTO and appends it to the main list and to
     * each charge list whose flag is Y. Optional parts with two or more columns are read only when
     * their ID is non-null; otherwise the index skips the dependent columns so later reads stay
     * aligned. The DTO's ID is the customer ID, which is the key all later batch lookups use.
     */
    private static void readFromRSforCompliancy(final ResultSet rs,
            final ArrayList<DTOCustomerContractCompliancy> customerCompliancyList,
            final List<DTOCustomerContractCompliancy> custWithPrepCharge,
            final List<DTOCustomerContractCompliancy> custWithCashDelayCharge,
            final List<DTOCustomerContractCompliancy> custWithExchangeCharge) throws SQLException {
        int index = 1;
        final DTOCustomerContractCompliancy dtoCustomerCompliancy = new DTOCustomerContractCompliancy();

        dtoCustomerCompliancy.setID(rs.getLong(index++));
        dtoCustomerCompliancy.setEndDateCustomerContract(rs.getDate(index++));
        dtoCustomerCompliancy.setStartDateCustomerContract(rs.getDate(index++));
        dtoCustomerCompliancy.setNumber(rs.getLong(index++));
        dtoCustomerCompliancy.setName(rs.getString(index++));

        dtoCustomerCompliancy.setSendStatementByEmail("Y".equals(rs.getString(index++)));

        // Payment terms ID is column 7; its code in column 8 is skipped when the ID is null.
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final PaymentTerms pt = new PaymentTerms(id);
            pt.setCode(rs.getString(index++));
            dtoCustomerCompliancy.setPaymentTerms(pt);
        } else {
            dtoCustomerCompliancy.setPaymentTerms(null);
            index++;
        }

        dtoCustomerCompliancy.setPutFinanceChargeOn(rs.getInt(index++));

        // Send statement is kept as null rather than 0 when the column is null, so callers can
        // tell an unset value from zero.
        int val = rs.getInt(index++);
        if (rs.wasNull()) {
            dtoCustomerCompliancy.setSendStatement(null);
        } else {
            dtoCustomerCompliancy.setSendStatement(val);
        }

        // Statement frequency ID and its number are columns 11 and 12.
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final InvoiceFrequency sfr = new InvoiceFrequency(id);
            sfr.setInvoiceFrequencyNumber(rs.getInt(index++));
            dtoCustomerCompliancy.setStatementFrequency(sfr);
        } else {
            dtoCustomerCompliancy.setStatementFrequency(null);
            index++;
        }

        dtoCustomerCompliancy.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setStatementPerCustomer("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setFinancialChargeDays(rs.getInt(index++));

        // Invoice frequency ID, number and description take columns 16 to 18, so a null ID skips
        // two columns.
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final InvoiceFrequency ifr = new InvoiceFrequency(id);
            ifr.setInvoiceFrequencyNumber(rs.getInt(index++));
            ifr.setDescription(rs.getString(index++));
            dtoCustomerCompliancy.setInvoiceFrequency(ifr);
        } else {
            dtoCustomerCompliancy.setInvoiceFrequency(null);
            index++;
            index++;
        }

        dtoCustomerCompliancy.setMinimumInvoiceAmount(rs.getDouble(index++));

        // Both comment objects are always created, holding nulls when the customer has no comment
        // of that type; whether the rows exist is recorded separately from columns 29 and 30.
        final CustomerBillingComment cbci = new CustomerBillingComment(dtoCustomerCompliancy.getID());
        cbci.setStartDate(rs.getDate(index++));
        cbci.setEndDate(rs.getDate(index++));
        cbci.setDescription(rs.getString(index++));
        cbci.setType(1);
        dtoCustomerCompliancy.setCommentOnInvoice(cbci);

        final CustomerBillingComment cbcs = new CustomerBillingComment(dtoCustomerCompliancy.getID());
        cbcs.setStartDate(rs.getDate(index++));
        cbcs.setEndDate(rs.getDate(index++));
        cbcs.setDescription(rs.getString(index++));
        cbcs.setType(2);
        dtoCustomerCompliancy.setCommentOnStatement(cbcs);

        dtoCustomerCompliancy.setSystemUserID(rs.getLong(index++));
        dtoCustomerCompliancy.setTimestamp(rs.getTimestamp(index++));

        // Only the null state of columns 28 to 30 matters, so the values read are discarded.
        rs.getLong(index++);
        dtoCustomerCompliancy.setCustomerBillingInfo(!rs.wasNull());

        rs.getLong(index++);
        dtoCustomerCompliancy.setInvoiceCustomerBillingComment(!rs.wasNull());

        rs.getLong(index++);
        dtoCustomerCompliancy.setStatementCustomerBillingComment(!rs.wasNull());

        dtoCustomerCompliancy.setAllowAutomaticSales("Y".equals(rs.getString(index++)));

        // Name label layout is a single ID column, so a null needs no skip.
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final LabelLayout nameLbl = new LabelLayout(id);
            dtoCustomerCompliancy.setNameLabelLayout(nameLbl);
        } else {
            dtoCustomerCompliancy.setNameLabelLayout(null);
        }

        dtoCustomerCompliancy.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
        // 1 means true; any other value, including null read as 0, means false.
        dtoCustomerCompliancy.setChargeLossForPoolItems(rs.getInt(index++) == 1);
        dtoCustomerCompliancy.setChargeLossForUniquePoolDays(rs.getInt(index++));
        dtoCustomerCompliancy.setCustomerRelated(rs.getInt(index++));
        dtoCustomerCompliancy.setSoilCount("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setInternetOrdering("Y".equals(rs.getString(index++)));

        // Template header ID and code are columns 39 and 40; the code is skipped when the ID is
        // null.
        final int maathID = rs.getInt(index++);
        if (!rs.wasNull()) {
            final MAATemplateHeader maath = new MAATemplateHeader(maathID);
            maath.setCode(rs.getString(index++));
            dtoCustomerCompliancy.setRAAccessTemplate(maath);
        } else {
            dtoCustomerCompliancy.setRAAccessTemplate(null);
            index++;
        }

        dtoCustomerCompliancy.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setChargeRepairs(rs.getInt(index++));
        dtoCustomerCompliancy.setChargeRepairsCOG(rs.getInt(index++));
        dtoCustomerCompliancy.setVariableServices(rs.getInt(index++));
        dtoCustomerCompliancy.setChargeResidualValue("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setChargeLossCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));

        // The four percentages, columns 48 to 51, are read before the null test so the index
        // always lands on column 52; the test looks only at the last one read.
        final double materialMaintenacePercentage = rs.getDouble(index++);
        final double materialLossPercentage = rs.getDouble(index++);
        final double mbyoPPercentage = rs.getDouble(index++);
        final double garmentLossPercentage = rs.getDouble(index++);
        // a null garment loss percentage is taken to mean there is no budget protection row
        if (!rs.wasNull()) {
            final CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection();
            customerBudgetProtection.setMaterialMaintenancePercentage(materialMaintenacePercentage);
            customerBudgetProtection.setMaterialLossPercentage(materialLossPercentage);
            customerBudgetProtection.setGarmentSetup("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentLoss("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentRepair("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentEmblem("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setMBYOPercentage(mbyoPPercentage);
            customerBudgetProtection.setGarmentLossPercentage(garmentLossPercentage);

            dtoCustomerCompliancy.setCustomerBudgetProtection(customerBudgetProtection);
        } else {
            // Five flag columns, 52 to 56, are skipped when there is no budget protection.
            index++;
            index++;
            index++;
            index++;
            index++;
        }

        dtoCustomerCompliancy.setAutoSoilPercentage(rs.getDouble(index++));
        dtoCustomerCompliancy.setPoRequired(rs.getInt(index++));
        dtoCustomerCompliancy.setGarmentRentSpecification(rs.getInt(index++));
        dtoCustomerCompliancy.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setPaymentType(rs.getInt(index++));
        // CBI.GENERATEPAYMENT, column 63, fills the credit card payment field.
        dtoCustomerCompliancy.setCreditCardPayment(rs.getInt(index++));

        // Kept as a null Long when the customer has no credit card charge schedule.
        final long creditCardChargeScheduleID = rs.getLong(index++);
        dtoCustomerCompliancy
                .setCreditCardChargeSchedule(!rs.wasNull() ? Long.valueOf(creditCardChargeScheduleID) : null);

        // The three charge flags, columns 65 to 67, route the DTO into the lists whose prices are
        // batch-loaded later.
        if ("Y".equals(rs.getString(index++))) {
            custWithPrepCharge.add(dtoCustomerCompliancy);
        }
        if ("Y".equals(rs.getString(index++))) {
            custWithCashDelayCharge.add(dtoCustomerCompliancy);
        }
        if ("Y".equals(rs.getString(index++))) {
            custWithExchangeCharge.add(dtoCustomerCompliancy);
        }
        dtoCustomerCompliancy.setNoEmblemCharge1stInvoice("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setNoPrepCharge1stInvoice("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setNonGarmentChargeResidualValue("Y".equals(rs.getString(index++)));
        // Column 71 is the last, so the index is not advanced.
        dtoCustomerCompliancy.setNonGarmentChargeLossCharge("Y".equals(rs.getString(index)));
        customerCompliancyList.add(dtoCustomerCompliancy);
    }



	
	
	/**
	 * Compares, for each customer with a current link to the contract, the billing settings of its
	 * active product list entries with those of the linked contract products for every attribute
	 * of group 10. Each attribute row adds 1 when the contract product has no value or the values
	 * match, with the billing method compared directly, and 0 otherwise; COUNT_CA counts those
	 * attribute rows. Returns null when an exception is handled.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(final long contractID) 
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		
		try {

			// DECODE treats two nulls as equal, and a null contract value counts as a match;
			// attributes whose internal name is not listed fall through to 0. The group condition
			// sits in the LEFT JOIN's ON clause, so attributes of other groups give a null CA row
			// that adds 0 and is not counted.
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID,\n"
					+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
					+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
					+ "       sum(DECODE(CA.INTERNALNAME,\n"
					+ "                  'cmbBillingMethod',\n"
					+ "                  DECODE(PLPC.BILLINGMETHOD, CPB.BILLINGMETHOD, 1, 0),\n"
					+ "                  'rbChangesPerWeek',\n"
					+ "                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n"
					+ "                  'cbChargeOveruse1',\n"
					+ "                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n"
					+ "                  'cbDelFreqRelatedPricing',\n"
					+ "                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n"
					+ "                  'cbChargeWashesOnlyCOG',\n"
					+ "                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n"
					+ "                  'btnGroupInvBillingType',\n"
					+ "                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n"
					+ "                  'rbMinTurnArround',\n"
					+ "                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n"
					+ "                  'cmbCalcRentEvery',\n"
					+ "                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n"
					+ "                  'cbChargeLossForPool',\n"
					+ "                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n"
					+ "                  'spAfterDays',\n"
					+ "                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS,1, 0),\n"
					+ "                  'rbPriceUsage',\n"
					+ "                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n"
					+ "                  'spAfterWeeks',\n"
					+ "                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n"
					+ "                  'cmbChargeRentNotReturned',\n"
					+ "                  DECODE(CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n"
					+ "                  'spAfterDeprecCharge',\n"
					+ "                  DECODE(CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n"
					+ "                  'cbInvoiceFrequencyRelatedRentPrice',\n"
					+ "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n"
					+ "                  'cbInvWashBasedOnSoil',\n"
					+ "                  DECODE(CPB.INVWASHBASEDONSOILCOUNT, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n"
					+ "                  'cmbChargeWashesFor4',\n"
					+ "                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n"
					+ "                  'cbReturnStockAllowed5',\n"
					+ "                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n"
					+ "                  'cmbSeasonType',\n"
					+ "                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n"
					+ "                  'cmbSeasonalRent',\n"
					+ "                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT, 1, 0),\n"
					+ "                  'cbChargeRentInactive',\n"
					+ "                  DECODE(CPBA.CHARGEWASHINACTIVESEASON, null, 1, PLPC.CHARGERENTINACTIVESEASON, 1, 0),\n"
					+ "                  'cbrbSystematicReplacement',\n"
					+ "                  DECODE(CPBA.SRCMETHOD, null, 1, PLPC.SRCMETHOD, 1, 0),\n"
					+ "                  'dfPercOfSoilCount',\n"
					+ "                  DECODE(CPBA.SRCPERCENTAGESOILCOUNT, null, 1, PLPC.SRCPERCENTAGESOILCOUNT, 1, 0),\n"
					+ "                  'dfPercOfCircInv',\n"
					+ "                  DECODE(CPBA.SRCPERCENTAGEINVENTORY, null, 1, PLPC.SRCPERCENTAGEINVENTORY, 1, 0),\n"
					+ "                  'dfPercOfBilledQty',\n"
					+ "                  DECODE(CPBA.SRCPERCENTAGEBILLEDQTY, null, 1, PLPC.SRCPERCENTAGEBILLEDQTY, 1, 0),\n"
					+ "                  'cmbCalculateEvery',\n"
					+ "                  DECODE(CPBA.SRCFREQUENCY, null, 1, PLPC.SRCFREQUENCY, 1, 0),\n"
					+ "                  'cbSRCChargeRent',\n"
					+ "                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT,1, 0),\n"
					+ "                  'cbShowFOCInv',\n"
					+ "                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n"
					+ "                  'cbResetRvUponReissue',\n"
					+ "                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n"
					+ "                  'cbDeliverReplaceQty',\n"
					+ "                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n"
					+ "                 'cmbResidualValueScheme',\n"
					+ "                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0),"
							+ "             0)) as SUM_CGA,"
					+ "        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE"
					+ "    from CONTRACTCUSTOMER CC"
					+ "   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID"
					+ "   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,"
					+ "        CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n"
					+ "  left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n"
					+ "       PRODUCTLISTPERCUSTOMER    PLPC,\n"
					+ "       CONTRACTPRODUCTPLPC       CPLPC\n"
					+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
					+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   and PLPC.DATEINACTIVE >= ?\n"
					+ "   and CC.ENDDATE >= ?"
					+ "    and CC.CONTRACT_ID = ?\n"
					+ " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			// Bind order: group 10, today for the product list's inactive date and for the link's
			// end date, then the contract. Example: 3 group attributes over 2 product rows give
			// COUNT_CA 6; all matching gives SUM_CGA 6 and compliance, one mismatch gives 5.
			stmt.setInt(index++, 10);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);
			

			rs = stmt.executeQuery();

			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();

				int idx = 1;

				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				
				int sumCGA = rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				// compliant when every attribute of the group matches, or when the group has no attributes
				dto.setBillingGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	
	/**
	 * Same scheme as the billing compliancy for the order and delivery attributes of group 12,
	 * comparing CONTRACTPRODUCTORDERDELIVERY with the customer's product list entries; the result
	 * goes to the logistics group flag. Returns null when an exception is handled.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) 
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		try {
			
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n"
			+ "         (select C.CUSTOMERNUMBER \n"
			+ "            from CUSTOMER C \n"
			+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
			+ "         (select C.NAME \n"
			+ "            from CUSTOMER C \n"
			+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
			+ "         sum(DECODE(CA.INTERNALNAME, \n"
			+ "                    'rbDelayedEvenExchange', \n"
			+ "                    DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n"
			+ "                    'cbDeeDeliveryFrequency', \n"
			+ "                    DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n"
			+ "                    'cbStraightEvenExchange', \n"
			+ "                    DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n"
			+ "                    'cbOrderViaWeb', \n"
			+ "                    DECODE(CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n"
			+ "                    'cmbSoilCountMethod', \n"
			+ "                    DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n"
			+ "                    'cbCleanCounted', \n"
			+ "                    DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n"
			+ "                    'cbCodeUniquely', \n"
			+ "                    DECODE(CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n"
			+ "                    'cbOnSiteInventoryCount', \n"
			+ "                    DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n"
			+ "                    'cbAutomaticSales', \n"
			+ "                    DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n"
			+ "                    'cbCustomerRelated', \n"
			+ "                    DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n"
			+ "                    'cbAutoReplAfterLifeTime', \n"
			+ "                    DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n"
			+ "                    'cmbAllowReturnToStock', \n"
			+ "                    DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n"
			+ "                    'cmbRaggedItemAction', \n"
			+ "                    DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n"
			+ "\t\t\t\t\t\t\t\t\t\t'dfAutoSoilPercentage', \n"
			+ "\t\t\t\t\t\t\t\t\t\t DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n"
			
							+ "               0)) as SUM_CGA,"
							+ "         count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE"
							+ "    from CONTRACTCUSTOMER CC"
							+ "   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID"
							+ "   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,"
							+ "        CONTRACTPRODUCT CP \n"
							+ "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOL on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n"
							+ "       PRODUCTLISTPERCUSTOMER PLPC,"
							+ "        CONTRACTPRODUCTPLPC CPLPC"
							+ "    where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
							+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
							+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
							+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
							+ "     and PLPC.DATEINACTIVE >= ? \n"
							+ "     and CC.ENDDATE >= ?"
							+ "      and CC.CONTRACT_ID = ? \n"
							+ "   group by CC.CUSTOMER_LINK_ID, CC.ENDDATE  \n";
							
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			// Bind order: group 12, today twice, contract.
			stmt.setInt(index++, 12);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();

				int idx = 1;

				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				
				int sumCGA = rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				// A customer is compliant when every attribute row matched or when the contract
				// has no attributes in group 12.
				dto.setLogisticsgGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	
	/**
	 * Same scheme for the miscellaneous attributes of group 13 from CONTRACTPRODUCTMISCELLANEOUS.
	 * The remark is compared directly, so a null contract remark only matches a null customer
	 * remark. Returns null when an exception is handled.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) 
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		try {
			
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n"
					+ "        (select C.CUSTOMERNUMBER \n"
					+ "           from CUSTOMER C \n"
					+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
					+ "        (select C.NAME \n"
					+ "           from CUSTOMER C \n"
					+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
					+ "        sum(DECODE(CA.INTERNALNAME, \n"
					+ "                   'txtCode', \n"
					+ "                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n"
					+ "                   'txtDescription', \n"
					+ "                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n"
					+ "                   'dfEANNumber', \n"
					+ "                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n"
					+ "                   'txtNANNumber', \n"
					+ "                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n"
					+ "                   'srfSalesPerson', \n"
					+ "                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n"
					+ "                   'srfSalesEmployee2', \n"
					+ "                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n"
					+ "                   'cbCommissionPayable', \n"
					+ "                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n"
					+ "                   'cmbPurchaseOrderNumber', \n"
					+ "                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n"
					+ "                   'cmbPurchaseOrderLine', \n"
					+ "                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n"
					+ "                   'cmbGainReason', \n"
					+ "                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n"
					+ "                   'cmbGainCompetitor', \n"
					+ "                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n"
					+ "                   'cmbLostReason', \n"
					+ "                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n"
					+ "                   'cmbLostCompetitor', \n"
					+ "                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n"
					+ "                   'txtRemark', \n"
					+ "                   DECODE(PLPC.REMARK, CPM.REMARK, 1, 0), \n"
					+ "             0)) as SUM_CGA,"
					+ "        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE"
					+ "    from CONTRACTCUSTOMER CC"
					+ "   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID"
					+ "   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,"
					+ "        CONTRACTPRODUCT CP"
					+ "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n"
					+ "       PRODUCTLISTPERCUSTOMER PLPC,"
					+ "        CONTRACTPRODUCTPLPC CPLPC"
					+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
					+ "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
					+ "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
					+ "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
					+ "    and PLPC.DATEINACTIVE >= ? \n"
					+ "    and CC.ENDDATE >= ?"
					+ "     and CC.CONTRACT_ID = ? \n"
					+ "  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE  \n";
			
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			// Bind order: group 13, today twice, contract.
			stmt.setInt(index++, 13);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();

				int idx = 1;

				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				
				int sumCGA = rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				
				dto.setMiscellaneousGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				
				list.add(dto);
			}
			return list;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}










	/**
	 * Rates budget protection per customer with a current link. In each product row the attributes
	 * that match, or are empty on the contract product, are added up, and the row counts only when
	 * all 7 match, or all 8 when BUDGETPROTECTIONGLPPERC is above 0. The customer is compliant
	 * when every row counts and either a general price list of the bound price type applies or the
	 * customer has no customer-specific budget protection prices.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		// Example: with the setting above 0, a row matching 7 of 8 attributes sums to 7, which is
		// not 8, so the outer DECODE adds 0.
		int numberOfBudgetProtectionAttributes = ssBUDGETPROTECTIONGLPPERC > 0 ? 8 : 7;
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, " + 
								 " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
								 " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME," + 
								 " sum(DECODE(      DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0) + " + 
								 "    DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0) + " + 
								 "    DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0) +  " +
								 "    DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)+  " +
								 "    DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)+ " +
								 (ssBUDGETPROTECTIONGLPPERC > 0 ? "DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0) + " : "") +
								 "    DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)+  " + 
								 "    DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0), " + numberOfBudgetProtectionAttributes + ", 1, 0)), " +
								 "    count(1), " +
								 "			(select X.GENERALPRICELIST_ID " + 
								 "           from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR, " + 
								 "                       PLC.GENERALPRICELIST_ID " + 
								 "                   from PRICELISTPERCUSTOMER PLC " + 
								 "                 where PLC.PRICETYPE = ? " + 
								 "                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X " + 
								 "         where X.ROWNR = 1), " +
								 "     count(CBPP.PRICE) " +
								 " from CONTRACTCUSTOMER            CC,  " +
								 "      CONTRACTPRODUCTPLPC         CPLPC,  " +
								 "      CONTRACTPRODUCTBGPROTECTION CPBP, " +
								 "			 CONTRACTPRODUCT CP,  " +
								 "      PRODUCTLISTPERCUSTOMER      PLPC  " +
								 "      left outer join CUSTOMERBGPROTECTIONPRICE CBPP on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
								 "		 left outer join PLPCBUDGETPROTECTION PLPCBP on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
								 " where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
								 "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
								 "		and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
								 "			and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
								 "			and CP.CONTRACT_ID = CC.CONTRACT_ID  " +
							   "		and PLPC.DATEINACTIVE >= ? " + 
							   "		and CC.ENDDATE >= ?  " + 
								 "		and CC.CONTRACT_ID = ? " +
								 " group by CC.CUSTOMER_LINK_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: price type 9 for the price-list subselect, today for product list and
			// link, then the contract.
			stmt.setInt(index++, 9);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				// The first general price list by priority for that price type; a null comes back
				// as 0 and counts as no price list.
				long generalPriceListID = rs.getLong(i++);
				long customerBGPrices = rs.getInt(i);
				// Compliant when all attributes match and either a general price list applies or no customer prices exist
				dto.setBudgetProtectionGroup(sumCompliancy == countCompliancy && (generalPriceListID > 0 || customerBGPrices == 0));
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// An SQLException leaves the list with the rows read so far instead of returning null.
		return list;
	}

	/**
	 * Per customer with a current link, counts the product rows whose image care setting matches
	 * the contract product's, or whose contract product has none, against all rows, and counts the
	 * customer-specific image care prices. The customer is compliant when all rows match and there
	 * are no such prices. Returns null on a handled SQLException.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, " + 
					 " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
					 " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME," + 
					 " sum(DECODE(CPIC.IMAGECARE, null, 1, PLPC.IMAGECARE, 1, 0)), " + 
					 " count(1), " + 
					 " count(CICP.PRICE) " + 
					 " from CONTRACTCUSTOMER          CC,  " + 
					 "      CONTRACTPRODUCTPLPC       CPLPC,  " +
					 "      CONTRACTPRODUCTIMAGECARE CPIC, " +
					 "      CONTRACTPRODUCT           CP, " +
					 "      PRODUCTLISTPERCUSTOMER    PLPC  " + 
					 "      left outer join CUSTOMERIMAGECAREPRICE CICP " + 
					 "                on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID " + 
					 "                and CICP.PRODUCT_ID = PLPC.PRODUCT_ID " + 
					 "                and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " + 
					 " where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " + 
					 " and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " + 
					 " and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID  " + 
					 " and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
					 " and CP.CONTRACT_ID = CC.CONTRACT_ID " +
					 " and PLPC.DATEINACTIVE >= ? " + 
					 " and CC.ENDDATE >= ?  " + 
					 " and CC.CONTRACT_ID = ? " + 
					 " group by CC.CUSTOMER_LINK_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
			    DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
			    dto.setID(rs.getLong(i++));
			    dto.setNumber(rs.getLong(i++));
			    dto.setName(rs.getString(i++));
			    int sumCompliancy = rs.getInt(i++);
			    int countCompliancy = rs.getInt(i++);
			    int customerImageCarePrices = rs.getInt(i);
			    dto.setImageCareProtectionGroup(sumCompliancy == countCompliancy && (customerImageCarePrices == 0));
			    list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
	    } finally {
	    	DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * For one contract product, compares billing attributes of group 10 with sequence numbers 1 to
	 * 18 against each customer's product list entries. The attribute tables are inner-joined here,
	 * so customers appear only when the contract has such attributes, and count(1) counts the
	 * attribute rows. The customer is compliant when the sum equals the count. Returns null when
	 * an exception is handled.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,\n" + 
					 "       (select C.CUSTOMERNUMBER\n" + 
					 "          from CUSTOMER C\n" + 
					 "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n" + 
					 "       (select C.NAME\n" + 
					 "          from CUSTOMER C\n" + 
					 "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n" + 
					 "       sum(DECODE(CA.INTERNALNAME,\n" + 
					 "                  'cmbBillingMethod',\n" + 
					 "                  DECODE(CPB.BILLINGMETHOD, null, 1, PLPC.BILLINGMETHOD, 1, 0),\n" + 
					 "                  'rbChangesPerWeek',\n" + 
					 "                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n" + 
					 "                  'cbChargeOveruse1',\n" + 
					 "                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n" + 
					 "                  'cbDelFreqRelatedPricing',\n" + 
					 "                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n" + 
					 "                  'cbChargeWashesOnlyCOG',\n" + 
					 "                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n" + 
					 "                  'btnGroupInvBillingType',\n" + 
					 "                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n" + 
					 "                  'rbMinTurnArround',\n" + 
					 "                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n" + 
					 "                  'cmbCalcRentEvery',\n" + 
					 "                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n" + 
					 "                  'cbChargeLossForPool',\n" + 
					 "                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n" + 
					 "                  'spAfterDays',\n" + 
					 "                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS, 1, 0),\n" + 
					 "                  'rbPriceUsage',\n" + 
					 "                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n" + 
					 "                  'spAfterWeeks',\n" + 
					 "                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n" + 
					 "                  'cmbChargeRentNotReturned',\n" + 
					 "                  DECODE( CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n" + 
					 "                  'spAfterDeprecCharge',\n" + 
					 "                  DECODE( CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n" + 
					 "                  'cbInvoiceFrequencyRelatedRentPrice',\n" + 
					 "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n" + 
					 "                  'cbInvWashBasedOnSoil',\n" + 
					 "                  DECODE(CPB.INVWASHBASEDONSOILCOUNT, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n" + 
					 "                  'cmbChargeWashesFor4',\n" + 
					 "                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n" + 
					 "                  'cbReturnStockAllowed5',\n" + 
					 "                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n" + 
					 "                  0)),\n" + 
					 "       count(1), CC.ENDDATE\n" + 
					 "  from CONTRACTCUSTOMER          CC,\n" + 
					 "       COMPLIANCYGROUPATTRIBUTES CGA,\n" + 
					 "       CONTRACTATTRIBUTE         CA,\n" + 
					 "       CONTRACTPRODUCT           CP\n" + 
					 "  left outer join CONTRACTPRODUCTBILLING CPB\n" + 
					 "    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" + 
					 " ,PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" + 
					 " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					 "   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					 "   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" + 
					 "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					 "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
					 "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					 "   and CA.GROUPNUMBER = ? " + 
					 "   and CP.CONTRACTPRODUCT_ID = ?\n" + 
					 "   and CA.SEQUENCENUMBER > ?\n" + 
					 "   and CA.SEQUENCENUMBER <= ? " + 
					 "   and PLPC.DATEINACTIVE >= ? " + 
					 "   and CC.ENDDATE >= ?  " + 
					 " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractProductID);
			// Sequence bounds above 0 and up to 18 separate these attributes from those above 18
			// read by getCustomerAddBillingCompliancyForContractProduct.
			stmt.setInt(index++, 0);
			stmt.setInt(index++, 18);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
			    dto.setID(rs.getLong(i++));
			    dto.setNumber(rs.getLong(i++));
			    dto.setName(rs.getString(i++));
			    int sumCompliancy = rs.getInt(i++);
			    dto.setBillingGroup(sumCompliancy == rs.getInt(i++));
			    dto.setEndDateCustomerContract(rs.getDate(i));
			    list.add(dto);
			}
		} catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * For one contract product, compares the order and delivery attributes of group 12 against
	 * each customer's product list entries; compliant when every attribute row matches. Returns
	 * null when an exception is handled.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n" + 
					 "        (select C.CUSTOMERNUMBER \n" + 
					 "           from CUSTOMER C \n" + 
					 "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
					 "        (select C.NAME \n" + 
					 "           from CUSTOMER C \n" + 
					 "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
					 "        sum(DECODE(CA.INTERNALNAME, \n" + 
					 "                   'rbDelayedEvenExchange', \n" + 
					 "                   DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n" + 
					 "                   'cbDeeDeliveryFrequency', \n" + 
					 "                   DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n" + 
					 "                   'cbStraightEvenExchange', \n" + 
					 "                   DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n" + 
					 "                   'cbOrderViaWeb', \n" + 
					 "                   DECODE( CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n" + 
					 "                   'cmbSoilCountMethod', \n" + 
					 "                   DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n" + 
					 "                   'cbCleanCounted', \n" + 
					 "                   DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n" + 
					 "                   'cbCodeUniquely', \n" + 
					 "                   DECODE( CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n" + 
					 "                   'cbOnSiteInventoryCount', \n" + 
					 "                   DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n" + 
					 "                   'cbAutomaticSales', \n" + 
					 "                   DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n" + 
					 "                   'cbCustomerRelated', \n" + 
					 "                   DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n" + 
					 "                   'cbAutoReplAfterLifeTime', \n" + 
					 "                   DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n" + 
					 "                   'cmbAllowReturnToStock', \n" + 
					 "                   DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n" + 
					 "                   'cmbRaggedItemAction', \n" + 
					 "                   DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n" + 
					 "						'dfAutoSoilPercentage', \n" +
					 "						 DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n" +
					 "                   0)), \n" + 
					 "        count(1), CC.ENDDATE \n" + 
					 "   from CONTRACTCUSTOMER          CC, \n" + 
					 "        COMPLIANCYGROUPATTRIBUTES CGA, \n" + 
					 "        CONTRACTATTRIBUTE         CA, \n" + 
					 "        CONTRACTPRODUCT           CP \n" + 
					 "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL \n" + 
					 "     on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n" + 
					 "  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" + 
					 "  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
					 "    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					 "    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" + 
					 "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
					 "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
					 "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
					 "    and CA.GROUPNUMBER = ? \n" + 
					 "    and CP.CONTRACTPRODUCT_ID = ? \n" + 
					 "    and PLPC.DATEINACTIVE >= ? \n" + 
					 "    and CC.ENDDATE >= ?   " + 
					 " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, 12);
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
			    dto.setID(rs.getLong(i++));
			    dto.setNumber(rs.getLong(i++));
			    dto.setName(rs.getString(i++));
			    int sumCompliancy = rs.getInt(i++);
			    dto.setLogisticsgGroup(sumCompliancy == rs.getInt(i++));
			    dto.setEndDateCustomerContract(rs.getDate(i));
			    list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
	    	DbUtils.close(rs, stmt);
		}
		return list;
	}


	/**
	 * For one contract product, compares the miscellaneous attributes against each customer's
	 * product list entries; here an empty contract remark counts as a match, like the other
	 * attributes. Returns null when an exception is handled.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n" +
			"        (select C.CUSTOMERNUMBER \n" +
			"           from CUSTOMER C \n" +
			"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
			"        (select C.NAME \n" +
			"           from CUSTOMER C \n" +
			"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
			"        sum(DECODE(CA.INTERNALNAME, \n" +
			"                   'txtCode', \n" +
			"                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n" +
			"                   'txtDescription', \n" +
			"                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n" +
			"                   'dfEANNumber', \n" +
			"                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n" +
			"                   'txtNANNumber', \n" +
			"                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n" +
			"                   'srfSalesPerson', \n" +
			"                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n" +
			"                   'srfSalesEmployee2', \n" +
			"                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n" +
			"                   'cbCommissionPayable', \n" +
			"                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n" +
			"                   'cmbPurchaseOrderNumber', \n" +
			"                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n" +
			"                   'cmbPurchaseOrderLine', \n" +
			"                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n" +
			"                   'cmbGainReason', \n" +
			"                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n" +
			"                   'cmbGainCompetitor', \n" +
			"                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n" +
			"                   'cmbLostReason', \n" +
			"                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n" +
			"                   'cmbLostCompetitor', \n" +
			"                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n" +
			"                   'txtRemark', \n" +
			"                   DECODE(CPM.REMARK, null, 1, PLPC.REMARK, 1, 0), \n" +
			"                   0)), \n" +
			"        count(1), CC.ENDDATE \n" +
			"   from CONTRACTCUSTOMER          CC, \n" +
			"        COMPLIANCYGROUPATTRIBUTES CGA, \n" +
			"        CONTRACTATTRIBUTE         CA, \n" +
			"        CONTRACTPRODUCT           CP \n" +
			"   left outer join CONTRACTPRODUCTMISCELLANEOUS CPM \n" +
			"     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n" +
			"  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n" +
			"  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" +
			"    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n" +
			"    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n" +
			"    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
			"    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
			"    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
			"    and CA.GROUPNUMBER = ? \n" +
			"    and CP.CONTRACTPRODUCT_ID = ? \n" +
			"    and PLPC.DATEINACTIVE >= ? \n" +
			"    and CC.ENDDATE >= ? \n" +
			"  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// contract attribute group number of the miscellaneous attributes
			stmt.setInt(index++, 13);
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				dto.setMiscellaneousGroup(sumCompliancy == rs.getInt(i++));
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * For one contract product, compares image care with NVL on both sides, so a null counts as 0
	 * and equals a 0 on the other side. A customer is compliant when every row matches and it has
	 * no customer-specific image care prices; the same result goes to both the group and the field
	 * flag. Links are matched by customer ID alone, so each distinct end date among the customer's
	 * current links forms its own group.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,  (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
			"(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,  " +
			"sum(DECODE(NVL(PLPC.IMAGECARE, 0), NVL(CPIC.IMAGECARE, 0), 1, 0)),  count(1),  count(CICP.PRICE), CC.ENDDATE  " +
			"from CONTRACTCUSTOMER          CC,       CONTRACTPRODUCTPLPC       CPLPC,       CONTRACTPRODUCTIMAGECARE  CPIC,       PRODUCTLISTPERCUSTOMER    PLPC       left outer join CUSTOMERIMAGECAREPRICE CICP                  " +
			"on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID                  and CICP.PRODUCT_ID = PLPC.PRODUCT_ID                  " +
			"and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
			"where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID  " +
			"and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
			"and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID  " +
			"and CPLPC.CONTRACTPRODUCT_ID = ?  " +
			"and PLPC.DATEINACTIVE >= ?  " +
			"and CC.ENDDATE >= ?  " +
			"group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			stmt.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerImageCarePrices = rs.getInt(i++);
				dto.setImageCareProtectionGroup(sumCompliancy == countCompliancy && customerImageCarePrices == 0);
				dto.setPlpcImageCareField(sumCompliancy == countCompliancy && customerImageCarePrices == 0);
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * For one contract product, multiplies the per-attribute matches of each product row, so a row
	 * adds 1 only when every compared attribute matches or is empty on the contract product. The
	 * garment loss percentage joins the product when BUDGETPROTECTIONGLPPERC is above 0. The field
	 * is compliant when every row adds 1 and no customer-specific budget protection price exists.
	 * No date filter applies, and links are matched by customer ID alone.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		try {
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,  " +
			"(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
			"(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
			"sum(      DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0)*      " +
			"DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0)*      " +
			"DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)*      " +
			"DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)* " +
			(ssBUDGETPROTECTIONGLPPERC > 0 ? 
			" DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0)* " : "") +
			"     DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)*      " +
			"DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0)* \t\t\t" +
			"DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0)     ),      " +
			"count(1),      count(CBPP.PRICE), CC.ENDDATE  " +
			"from CONTRACTCUSTOMER            CC,       CONTRACTPRODUCTPLPC         CPLPC,       " +
			"CONTRACTPRODUCTBGPROTECTION CPBP,       PRODUCTLISTPERCUSTOMER      PLPC       " +
			"left outer join CUSTOMERBGPROTECTIONPRICE CBPP  " +
			"\t\t\t\t\ton CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID  " +
			"\t\t\t\t\tand CBPP.PRODUCT_ID = PLPC.PRODUCT_ID " +
			"\t\t\t\t\tand CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
			"\t\t\tleft outer join PLPCBUDGETPROTECTION PLPCBP  " +
			"\t\t\ton PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID  " +
			"where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID       " +
			"and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID   " +
			"\t\tand CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID   " +
			"\t\tand CPLPC.CONTRACTPRODUCT_ID = ?  " +
			"group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				int customerBGPrices = rs.getInt(i++);
				dto.setPlpcBudgetProtectionField(sumCompliancy == countCompliancy && customerBGPrices == 0);
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	/**
	 * For one contract product, compares the additional billing attributes of group 10 with a
	 * sequence number above 18 against each customer's product list entries; the result goes to
	 * the billing group flag. Returns null when an exception is handled.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = "  select CC.CUSTOMER_LINK_ID,\n" + 
			" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
			" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
			"       sum(DECODE(CA.INTERNALNAME,\n" + 
			"                  'cmbSeasonType',\n" + 
			"                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n" + 
			"                  'cmbSeasonalRent',\n" + 
			"                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT,1, 0),\n" + 
			"                  'cbChargeRentInactive',\n" + 
			"                  DECODE(CPBA.CHARGEWASHINACTIVESEASON, null, 1, PLPC.CHARGERENTINACTIVESEASON, 1, 0),\n" + 
			"                  'cbrbSystematicReplacement',\n" + 
			"                  DECODE(CPBA.SRCMETHOD, null, 1, PLPC.SRCMETHOD, 1, 0),\n" + 
			"                  'dfPercOfSoilCount',\n" + 
			"                  DECODE(CPBA.SRCPERCENTAGESOILCOUNT, null, 1, PLPC.SRCPERCENTAGESOILCOUNT, 1, 0),\n" + 
			"                  'dfPercOfCircInv',\n" + 
			"                  DECODE(CPBA.SRCPERCENTAGEINVENTORY, null, 1, PLPC.SRCPERCENTAGEINVENTORY, 1, 0),\n" + 
			"                  'dfPercOfBilledQty',\n" + 
			"                  DECODE(CPBA.SRCPERCENTAGEBILLEDQTY, null, 1, PLPC.SRCPERCENTAGEBILLEDQTY, 1, 0),\n" + 
			"                  'cmbCalculateEvery',\n" + 
			"                  DECODE(CPBA.SRCFREQUENCY, null, 1, PLPC.SRCFREQUENCY, 1, 0),\n" + 
			"                  'cbSRCChargeRent',\n" + 
			"                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT, 1, 0),\n" + 
			"                  'cbShowFOCInv',\n" + 
			"                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n" + 
			"                  'cbResetRvUponReissue',\n" + 
			"                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n" + 
			"                  'cbDeliverReplaceQty',\n" + 
			"                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n" +
			" \t\t\t\t\t\t\t\t 'cmbResidualValueScheme', \n" +
			"                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0), \n" +
			"                  0)),\n" + 
			"       count(1), CC.ENDDATE\n" + 
			"  from CONTRACTCUSTOMER          CC,\n" + 
			"       COMPLIANCYGROUPATTRIBUTES CGA,\n" + 
			"       CONTRACTATTRIBUTE         CA,\n" + 
			"       CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n" + 
			"       left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n" + 
			"       PRODUCTLISTPERCUSTOMER    PLPC,\n" + 
			"       CONTRACTPRODUCTPLPC       CPLPC\n" + 
			" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
			"   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
			"   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
			"   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
			"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
			"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
			"   and CA.GROUPNUMBER = ?\n" +
			"   and CP.CONTRACTPRODUCT_ID = ?\n" +
			"   and CA.SEQUENCENUMBER > ? " +
			"   and PLPC.DATEINACTIVE >= ? " +
			"   and CC.ENDDATE >= ?" +
			"  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// contract attribute group number and the sequence number after which the additional billing attributes follow
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractProductID);
			stmt.setInt(index++, 18);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				dto.setBillingGroup(sumCompliancy == rs.getInt(i++));
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}


	/**
	 * Lists links of the contract active today to which the contract product can still be added:
	 * the customer must have delivery days and no product list entry of its own already tied to
	 * this contract product. With restrictToCustomersWithBrands and a branded contract, the link
	 * must also have a brand the product carries. Ordered by customer number; returns null when an
	 * exception is handled.
	 */
	@Override
	public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(
			long contractID, long contractProductID,  boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Contract contract = new Contract(contractID);
		// The contract is loaded before the try block, so a failure there goes to the caller
		// instead of the handler.
		pdContract.loadInfo(contract);
		boolean areProductAndContractBranded = restrictToCustomersWithBrands && contract.isBranded();
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate  = new Date(System.currentTimeMillis());
		try {
			// The bind order below has to match the placeholders in this select plus the fragment
			// from getPartialSQLForAddContractProdToCust: contract ID, today twice, then the
			// contract product ID. The fragment and the extra bind are both chosen from
			// areProductAndContractBranded. Keep the two in step when editing either side.
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, " +
								"\t\t\t\tCC.CUSTOMER_LINK_ID,  " +
								"\t\t\t(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,  " +
								"\t\t\t(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),  " + 
								"\t\t\tCC.ENDDATE, " +
								"\t\t\t\tCC.STARTDATE "+
								getPartialSQLForAddContractProdToCust(areProductAndContractBranded);
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (areProductAndContractBranded) {
				stmt.setLong(index++, contractProductID);
			}
			rs = stmt.executeQuery();
			// Each row gives the link ID, a customer with number and name, and the link's end and
			// start dates, in that column order.
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the ALLOWNONCONTRACTPRODUCTS flag of a contract linked to the customer, true when it
	 * is Y. A customer without links gets true; with several links the first row decides, and the
	 * query has no ORDER BY. After a handled failure the result is true.
	 */
	@Override
	public boolean allowNonContractProductsForSpecificCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = true;
		try {
			String sqlStatement = "select C.ALLOWNONCONTRACTPRODUCTS \n" + 
								"              from CONTRACTCUSTOMER CC, CONTRACT C\n" + 
								"  where CC. CUSTOMER_LINK_ID = ?\n" + 
								"         and C.CONTRACT_ID = CC.CONTRACT_ID\n ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = true;
			if (rs.next()) {
				result = "Y".equals(rs.getString(1));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * True when the customer has any link, active or not.
	 */
	@Override
	public boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "select 1\n" + 
								"              from CONTRACTCUSTOMER CC\n" + 
								"  where CC.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * True when the contract has any link, active or not.
	 */
	@Override
	public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "select 1\n" + 
								"  from CONTRACTCUSTOMER CC\n" +
								"  where CC.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractId);
			rs = stmt.executeQuery();
			result = rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	/**
	 * Lists customers that can join a primary contract, with their latest link to it if one
	 * exists. Customers are left out when they have an active link to another contract of category
	 * 3, or an active link to a category-3 contract whose primary contract is a different one.
	 * Only customers with contract usage 1 and a default business unit of the session user's group
	 * are considered, and the optional filters narrow by currency, national account, chain, name
	 * part and number.
	 */
	@Override
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(
			long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber) throws ServerArchipelException {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
				Date currentDate  = new Date(System.currentTimeMillis());
				try {
					// CONTRACTCUSTMAX keeps the highest link ID per customer on this contract; the
					// outer join gives null link columns for customers not yet linked.
					String sqlStatement = "with CONTRACTCUSTMAX as\n" +
								" (select max(CCUST.CONTRACTCUSTOMER_ID) as CCID, CCUST.CUSTOMER_LINK_ID\n" +
								"    from CONTRACTCUSTOMER CCUST\n" +
								"   where CCUST.CONTRACT_ID = ?\n" +
								"   group by CCUST.CONTRACT_ID, CCUST.CUSTOMER_LINK_ID)\n" +
								"select CM.CCID,\n" +
								"       C.CUSTOMER_ID,\n" +
								"       C.CUSTOMERNUMBER,\n" +
								"       C.NAME,\n" +
								"       C.DATEACTIVE,\n" +
								"       C.DATEINACTIVE,\n" +
								"       C.DEFAULTBUSINESSUNIT_ID,\n" +
								"       (select B.CODE\n" +
								"          from BUSINESSUNIT B\n" +
								"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID),\n" +
								"       (select CB.CODE\n" +
								"          from CONTRACTCUSTOMERBRAND CCB\n" +
								"          left outer join CONTRACTBRAND CB\n" +
								"            on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID\n" +
								"         where CCB.CONTRACTCUSTOMER_ID = CM.CCID),\n" +
								"       (select CB.DESCRIPTION\n" +
								"          from CONTRACTCUSTOMERBRAND CCB\n" +
								"          left outer join CONTRACTBRAND CB\n" +
								"            on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID\n" +
								"         where CCB.CONTRACTCUSTOMER_ID = CM.CCID),\n" +
								"(select CC.ENDDATE from CONTRACTCUSTOMER CC where CC.CONTRACTCUSTOMER_ID = CM.CCID) CCENDATE\n" +
																"  from CUSTOMER C\n" +
																"  left outer join CONTRACTCUSTMAX CM\n" +
																"    on C.CUSTOMER_ID = CM.CUSTOMER_LINK_ID\n" +
																" where not exists (select 1\n" +
																"          from CONTRACTCUSTOMER CC, CONTRACT CT\n" +
																"         where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
																"           and CC.CONTRACT_ID = CT.CONTRACT_ID\n" +
																"           and CC.ENDDATE > ?\n" +
																"           and CT.CATEGORY = ?\n" +
																"           and CT.CONTRACT_ID <> ?)\n" +
																"   and not exists\n" +
																" (select 1\n" +
																"          from CONTRACTCUSTOMER CC, CONTRACT CT\n" +
																"         where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
																"           and CC.CONTRACT_ID = CT.CONTRACT_ID\n" +
																"           and CC.ENDDATE > ?\n" +
																"           and CT.CATEGORY = ?\n" +
																"           and (select CPTSL.PRIMARYCONTRACT_ID\n" +
																"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" +
																"                 where CPTSL.SECONDARYCONTRACT_ID = CT.CONTRACT_ID) <> ?)\n" +
																"   and C.CONTRACTUSAGE = ?\n" +
																"   and C.DEFAULTBUSINESSUNIT_ID in\n" +
																"       (select BU.BUSINESSUNIT_ID\n" +
																"          from BUSINESSUNITSPERUSERGROUP BU\n" +
																"         where BU.USERGROUP_ID = ?)";
					// Each optional filter appends its condition here and binds its value below in
					// the same order; a filter is active for an ID above 0 and for a non-empty
					// name.
					if (currencyID > 0) {
						sqlStatement += "   and C.CURRENCY_ID = ?\n";
					}					
					if (nationalAccountID > 0) {
						sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
					}
					if (chainID > 0) {
						sqlStatement += "   and C.CHAIN_ID = ?\n";
					}
					if (customerName != null && !customerName.isEmpty()) {
						// The name is compared upper-cased on both sides, so "ab" becomes the
						// pattern "%AB%".
						sqlStatement += "   and upper(C.NAME) like ?\n";
					}
					if (customerNumber > 0) {
						sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
					}
								
					sqlStatement += "\torder by CUSTOMERNUMBER";
					stmt = con.prepareStatement(sqlStatement);
					int index = 1;
					// Bind order: contract for the CTE, today, category 3, the contract to leave
					// out, today, category 3, the contract as primary, contract usage 1, user
					// group, then the optional filters.
					stmt.setLong(index++, contractID);
					stmt.setDate(index++, currentDate);
					stmt.setInt(index++, 3);
					stmt.setLong(index++, contractID);
					stmt.setDate(index++, currentDate);
					stmt.setInt(index++, 3);
					stmt.setLong(index++, contractID);
					stmt.setInt(index++, 1);
					stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());
					if (currencyID > 0) {
						stmt.setLong(index++, currencyID);
					}					
					if (nationalAccountID > 0) {
						stmt.setLong(index++, nationalAccountID);
					}
					if (chainID > 0) {
						stmt.setLong(index++, chainID);
					}
					if (customerName != null && !customerName.isEmpty()) {
						stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
					}
					if (customerNumber > 0) {
						stmt.setLong(index++, customerNumber);
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						index = 1;
						// A customer without a link gets link ID 0 from the null CCID.
						ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
						cc.setCustomer(new Customer(rs.getLong(index++)));
						cc.getCustomer().setNumber(rs.getLong(index++));
						cc.getCustomer().setName(rs.getString(index++));
						// The customer's active and inactive dates fill the link period fields
						// first; the last column then replaces the end date with the latest link's
						// end date, which is null for unlinked customers.
						cc.setStartDateCustomerContract(rs.getDate(index++));
						cc.setEndDateCustomerContract(rs.getDate(index++));
						cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
						cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
						cc.setBrandCode(rs.getString(index++));
						cc.setBrandDescription(rs.getString(index++));
						cc.setEndDateCustomerContract(rs.getDate(index++));
						contractCustomers.add(cc);
					}
					return contractCustomers;
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return null;
				} finally {
					DbUtils.close(rs, stmt);
				}

		
	}

	/**
	 * Lists customers that can join a secondary contract: those linked to the primary contract
	 * that CONTRACTPRIMARYTOSECLINK names for it, with contract usage 1 and a default business
	 * unit of the session user's group. Each row carries the customer's link to this secondary
	 * contract when it exists, otherwise link ID 0, plus that link's brand. The same optional
	 * filters as the primary variant apply.
	 */
	@Override
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToSecondaryContract(
			long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber) throws ServerArchipelException {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;
				ResultSet rs = null;
				ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
				try {
					String sqlStatement = "select\t(select CCUST.CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER CCUST where CCUST.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CCUST.CONTRACT_ID = ?),\n" +
						" C.CUSTOMER_ID,\n" +
						"       C.CUSTOMERNUMBER,\n" +
						"       C.NAME,\n" +
						"       C.DATEACTIVE,\n" +
						"       C.DATEINACTIVE,\n" +
						"\t\t\t\tC.DEFAULTBUSINESSUNIT_ID,\n" + 
						"\t\t\t\t(select B.CODE\n" + 
						"          from BUSINESSUNIT B\n" + 
						"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID)\n "+
						",( select cb.code   from contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
						"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n" +
						"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n" +
						"                                                   and cc.contract_id = ? ) \n" +
						"  ,( select cb.description   from contractcustomer cc left outer join contractcustomerbrand ccb on  cc.contractcustomer_id = ccb.contractcustomer_id\n" +
						"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n" +
						"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n" +
						"                                                   and cc.contract_id = ? ) \n" +
						"   from CUSTOMER C\n" + 
						" where  C. CUSTOMER_ID in\n" + 
						"       (select CC.CUSTOMER_LINK_ID\n" + 
						"          from CONTRACTCUSTOMER CC\n" + 
						"         where CC.CONTRACT_ID = \n" + 
						"               (select CPTSL.PRIMARYCONTRACT_ID\n" + 
						"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" + 
						"                 where CPTSL.SECONDARYCONTRACT_ID = ?))"+ 
						"\t\t\t\tand C.CONTRACTUSAGE = ?\n"+
						"\t\t\t\tand C.DEFAULTBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BU where BU.USERGROUP_ID = ?)\n";
					if (currencyID > 0) {
						sqlStatement += "   and C.CURRENCY_ID = ?\n";
					}					
					if (nationalAccountID > 0) {
						sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
					}
					if (chainID > 0) {
						sqlStatement += "   and C.CHAIN_ID = ?\n";
					}
					if (customerName != null && !customerName.isEmpty()) {
						sqlStatement += "   and upper(C.NAME) like ?\n";
					}
					if (customerNumber > 0) {
						sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
					}
								
					sqlStatement += "\torder by CUSTOMERNUMBER";
					stmt = con.prepareStatement(sqlStatement);
					int index = 1;
					// The contract ID is bound four times: link ID subselect, brand code, brand
					// description and the primary contract lookup.
					stmt.setLong(index++, contractID);
					stmt.setLong(index++, contractID);
					stmt.setLong(index++, contractID);
					stmt.setLong(index++, contractID);
					stmt.setInt(index++, 1);
					stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());
					if (currencyID > 0) {
						stmt.setLong(index++, currencyID);
					}					
					if (nationalAccountID > 0) {
						stmt.setLong(index++, nationalAccountID);
					}
					if (chainID > 0) {
						stmt.setLong(index++, chainID);
					}
					if (customerName != null && !customerName.isEmpty()) {
						stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
					}
					if (customerNumber > 0) {
						stmt.setLong(index++, customerNumber);
					}
					rs = stmt.executeQuery();
					while (rs.next()) {
						index = 1;
						ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
						cc.setCustomer(new Customer(rs.getLong(index++)));
						cc.getCustomer().setNumber(rs.getLong(index++));
						cc.getCustomer().setName(rs.getString(index++));
						cc.setStartDateCustomerContract(rs.getDate(index++));
						cc.setEndDateCustomerContract(rs.getDate(index++));
						cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
						cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
						cc.setBrandCode(rs.getString(index++));
						cc.setBrandDescription(rs.getString(index++));
						contractCustomers.add(cc);
					}
					return contractCustomers;
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
					return null;
				} finally {
					DbUtils.close(rs, stmt);
				}
				
	}	
	
	/**
	 * Finds the link ID for customer and contract and loads it with loadInfo. Without a link the
	 * ID is -1 and loadInfo reports NO_DATA_FOUND through the handler.
	 */
	@Override
	public ContractCustomer getContractCustomer(long customerID, long contractID) throws ServerArchipelException {
		long ccID = getContractCustomerID(customerID, contractID);
		ContractCustomer cc = new ContractCustomer(ccID);
		loadInfo(cc);
		return cc;
	}

	/**
	 * Returns the first matching link ID, or -1 when there is none or a failure is handled.
	 */
	@Override
	public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contratcCustomerID = -1;
		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID\n" + 
					"  from CONTRACTCUSTOMER CC\n" + 
					"  where CC.CUSTOMER_LINK_ID = ?\n" +
					"\t\tand CC.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				contratcCustomerID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contratcCustomerID;
	}

	/**
	 * Return true if there is at least a link CustomerContract that is active and without install date filled 
	 */
	@Override
	public boolean existsActiveContractCustomerWithoutInstallDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// The end date is compared with the database's current date and time, and the count
			// only needs to be above 0.
			String sqlStatement = "select count(CC.CONTRACTCUSTOMER_ID)\n" + 
									"  from CONTRACTCUSTOMER CC\n" + 
									" where CC.CUSTOMER_LINK_ID = ?\n" + 
									"   and CC.INSTALLDATE is null\n" + 
									"   and CC.ENDDATE > sysdate";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = (rs.getLong(1) > 0);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return result;
	}
	
	/**
	 * Update the installDate in the contract-customer link
	 */
	@Override
	public void updateInstallDate(long contractCustomerID, long firstInvoiceDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "\tupdate CONTRACTCUSTOMER CC\n" +
								"      set CC.INSTALLDATE = ?, CC.SYSTEMUSER_ID = ?, CC.TIMESTAMP = ?\n" +
								"    where CC.CONTRACTCUSTOMER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first invoice date, given in milliseconds, becomes the install date.
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(firstInvoiceDateLong));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, contractCustomerID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}	


	/**
	 * Lists all links of the contract, active or not, with customer number and name from
	 * CUSTOMER_LINK, both quantity control flags, user, timestamp and brand. On failure the rows
	 * read so far are returned.
	 */
	@Override
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOContractCustomerForQuantityControl> result = new ArrayList<>();
		try
		{
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,"
					+ "        C.CUSTOMER_LINK_ID,"
					+ "        C.CUSTOMERNUMBER,"
					+ "        C.NAME,"
					+ "        CC.WEARERQTYCONTROL,"
					+ "        CC.CPLQTYCONTROL,"
					+ "        CC.SYSTEMUSER_ID,"
					+ "        CC.TIMESTAMP,"
					+ "        CB.CODE,"
					+ "        CB.DESCRIPTION "
					+ "  from CONTRACTCUSTOMER CC "
					+ "  join CUSTOMER_LINK C "
					+ "    on C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID "
					+ "  left outer join CONTRACTCUSTOMERBRAND CCB "
					+ "    on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID "
					+ "  left outer join CONTRACTBRAND CB "
					+ "    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
					+ " where CC.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int index = 1;
				DTOContractCustomerForQuantityControl dto = new DTOContractCustomerForQuantityControl(rs.getLong(index++));
				dto.setCustomerID(rs.getLong(index++));
				dto.setCustomerNumber(rs.getLong(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setWearerQtyControl("Y".equals(rs.getString(index++)));
				dto.setCplQtyControl("Y".equals(rs.getString(index++)));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setBrandCode(rs.getString(index++));
				dto.setBrandDescription(rs.getString(index++));
				result.add(dto);	
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return result;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Writes both quantity control flags of each DTO to its link, stamping the session user and
	 * the current time per row. A list that ABSSystemUtils.isEmpty reports as empty returns at
	 * once; a failure stops the loop and keeps the updates already made.
	 */
	@Override
	public void updateContractCustomersForQuantityControl(List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)
			throws ServerArchipelException
	{
		if (ABSSystemUtils.isEmpty(contractCustomersForQuantityControl))
		{
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update CONTRACTCUSTOMER CC "
					+ "   set CC.WEARERQTYCONTROL = ?,"
					+ "        CC.CPLQTYCONTROL = ?, \t\t\t\t"
					+ "CC.SYSTEMUSER_ID = ?, "
					+ "       CC.TIMESTAMP = ? "
					+ " where CC.CONTRACTCUSTOMER_ID = ? ";
			for (DTOContractCustomerForQuantityControl dto : contractCustomersForQuantityControl)
			{
				// A statement is prepared and closed for each DTO, so only one is open at a time.
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setString(index++, dto.isWearerQtyControl() ? "Y" : "N");
				stmt.setString(index++, dto.isCplQtyControl() ? "Y" : "N");
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, dto.getID());
				stmt.executeUpdate();
				stmt.close();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Shared FROM and WHERE for adding a contract product to customers: links of the contract
	 * active today whose customer has at least one delivery day and no product list entry already
	 * tied to the contract product. Placeholders in order: contract, today, today, contract
	 * product, and a second contract product only with restrictToCustomersWithBrands, for the
	 * brand match between link and product.
	 */
	private String getPartialSQLForAddContractProdToCust(boolean restrictToCustomersWithBrands)
	{
		return "  from CONTRACTCUSTOMER CC "
				+ " where CC.CONTRACT_ID = ? "
				+ "   and CC.STARTDATE <= ? "
				+ "   and CC.ENDDATE > ? "
				+ "   and exists (select 1           "
				+ "\t\t\t\tfrom CUSTOMERDELIVERYDAY CD          "
				+ "\t\t\t where CD.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) "
				+ "   and not exists  "
				+ "\t\t\t(select 1           "
				+ "from CONTRACTPRODUCTPLPC CPPLPC          "
				+ "where CPPLPC.CONTRACTPRODUCT_ID = ?            "
				+ "and exists (select 1                   "
				+ "\t\t\t\tfrom PRODUCTLISTPERCUSTOMER PLPC                  "
				+ "\t\t\t where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID  "
				+ "\t\t\t\t\t\t\t\t\t\t\t\t and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)) "
				+ (restrictToCustomersWithBrands ? "   and exists\n" +
				" (select 1\n" + "          from CONTRACTCUSTOMERBRAND CCB, CONTRACTPRODUCTBRAND CPB\n" +
				"         where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
				"           and CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n" +
				"           and CPB.CONTRACTPRODUCT_ID = ?)\n" : "");
	}

	/**
	 * Shared FROM and WHERE for adding a contract wearer function to customers: links active today
	 * whose customer has no wearer function tied to it yet. With a branded contract the link's
	 * brand must be a brand of the wearer function; that join's placeholder comes before the
	 * WHERE, so callers bind the wearer function ID first, then contract, today, today and the
	 * wearer function ID again.
	 */
	private String getPartialSQLForAddWearerFunctionToCust(boolean isBrandedContract)
	{
		String sqlStatement = "  from CONTRACTCUSTOMER CC\n";
		if (isBrandedContract)
		{
			sqlStatement += "join CONTRACTCUSTOMERBRAND CCB\n" +
					"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
					"  join CONTRACTWEARERFUNCBRAND CWFB\n" +
					"    on CWFB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n" +
					"   and CWFB.CONTRACTWEARERFUNCTION_ID = ?";
		}
		sqlStatement += " where CC.CONTRACT_ID = ?\n" +
				"   and CC.STARTDATE <= ?\n" +
				"   and CC.ENDDATE > ?\n" +
				"   and not exists\n" +
				" (select 1\n" +
				"          from CONTRACTWEARERFUNCCUST CWFC,\n" +
				"               CONTRACTWEARERFUNCTION CWF,\n" +
				"               WEARERFUNCTION         WF\n" +
				"         where CWFC.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID\n" +
				"           and CWFC.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n" +
				"           and CWF.CONTRACTWEARERFUNCTION_ID = ?\n" +
				"           and WF.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) ";
		return sqlStatement;
	}

	/**
	 * True when at least one link matches getPartialSQLForAddContractProdToCust with these
	 * arguments; "rownum < 2" stops after one row. Returns false on a handled failure.
	 */
	@Override
	public boolean existsAvailableContractCustomersForAddingProduct(long contractID, long contractProductID, boolean restrictToCustomersWithBrands)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try
		{
			String sqlStatement = "select 1 " + getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands);
			sqlStatement += "\tand rownum < 2";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands)
			{
				stmt.setLong(index++, contractProductID);
			}
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when some link active today can still receive the wearer function; the brand join
	 * applies when the contract is branded. Returns false on a handled failure.
	 */
	@Override
	public boolean existAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		Date currentDate = Date.valueOf(LocalDate.now());
		try
		{
			String sqlStatement = "select 1 " + getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			sqlStatement += "\tand rownum < 2";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isContractBranded)
			{
				stmt.setLong(index++, contractWearerFunctionID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractWearerFunctionID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists those same links ordered by customer number, with customer number, name and the link
	 * period. On failure the rows read so far are returned.
	 */
	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();
		Date currentDate = new Date(System.currentTimeMillis());
		try
		{
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\n" +
					"\t\t\t\tCC.CUSTOMER_LINK_ID,\n" +
					" \t\t\t(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n" +
					" \t\t\t(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),\n" +
					" \t\t\tCC.ENDDATE,\n" +
					"\t\t\t\tCC.STARTDATE \n" + getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isContractBranded)
			{
				stmt.setLong(index++, contractWearerFunctionID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractWearerFunctionID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return contractCustomers;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * Lists links of the contract active today whose customer has no emblem template tied to the
	 * contract emblem template yet. For a branded contract the link's brand must be one of the
	 * template's brands; that join's placeholder comes first in the bind order.
	 */
	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmblemTemplateID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();
		Date currentDate = new Date(System.currentTimeMillis());
		try
		{
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\n" +
					"       CC.CUSTOMER_LINK_ID,\n" +
					"       (select C.CUSTOMERNUMBER\n" +
					"          from CUSTOMER C\n" +
					"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n" +
					"       (select C.NAME\n" +
					"          from CUSTOMER C\n" +
					"         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID),\n" +
					"       CC.ENDDATE,\n" +
					"       CC.STARTDATE\n" +
					"  from CONTRACTCUSTOMER CC\n";
			if (isContractBranded)
			{
				sqlStatement += "  join CONTRACTCUSTOMERBRAND CCB\n" +
						"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
						"  join CONTRACTEMBTEMPBRAND CETB\n" +
						"    on CETB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID and CETB.CONTRACTEMBTEMP_ID = ?\n";
			}
			sqlStatement += " where CC.CONTRACT_ID = ?\n" +
					"   and CC.STARTDATE <= ?\n" +
					"   and CC.ENDDATE > ?\n" +
					"   and not exists\n" +
					" (select 1\n" +
					"          from CONTRACTEMBTEMPCUST CETC,\n" +
					"               CONTRACTEMBTEMP     CET,\n" +
					"               EMBLEMTEMPLATE      ET\n" +
					"         where CETC.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" +
					"           and CETC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
					"           and CET.CONTRACTEMBTEMP_ID = ?\n" +
					"           and ET.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)\n";
			sqlStatement += "\torder by CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isContractBranded)
			{
				stmt.setLong(index++, contractEmblemTemplateID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractEmblemTemplateID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return contractCustomers;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * Existence check with the same conditions as
	 * getAvailableContractCustomersForAddingEmblemTemplates, stopping at the first row.
	 */
	@Override
	public boolean existAvailableContractCustomersForAddingEmblemTemplate(long contractID, long contractEmblemTemplateID)
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		Date currentDate = new Date(System.currentTimeMillis());
		try
		{
			String sqlStatement = "select 1 " + " from CONTRACTCUSTOMER CC\n";
			if (isContractBranded)
			{
				sqlStatement += "  join CONTRACTCUSTOMERBRAND CCB\n" +
						"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
						"  join CONTRACTEMBTEMPBRAND CETB\n" +
						"    on CETB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID and CETB.CONTRACTEMBTEMP_ID = ?\n";
			}
			sqlStatement += " where CC.CONTRACT_ID = ?\n" +
					"   and CC.STARTDATE <= ?\n" +
					"   and CC.ENDDATE > ?\n" +
					"   and not exists\n" +
					" (select 1\n" +
					"          from CONTRACTEMBTEMPCUST CETC,\n" +
					"               CONTRACTEMBTEMP     CET,\n" +
					"               EMBLEMTEMPLATE      ET\n" +
					"         where CETC.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" +
					"           and CETC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
					"           and CET.CONTRACTEMBTEMP_ID = ?\n" +
					"           and ET.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)\n";
			sqlStatement += "\tand rownum < 2";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isContractBranded)
			{
				stmt.setLong(index++, contractEmblemTemplateID);
			}
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractEmblemTemplateID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Moves the links of a contract that end exactly on the contract's current end date to
	 * newEndDate, leaving excluded customers out. The contract object must still hold the old end
	 * date, since that value selects the links. Example: a contract ending on day 100 with links
	 * ending on days 100 and 80 and a new end of day 150: only the first moves to day 150.
	 */
	@Override
	public void changeEndDateOnReactivatedContract(Contract contract, long newEndDate, List<Long> excludedCustomers) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "update CONTRACTCUSTOMER CC\r\n" +
					"   set CC.ENDDATE = ?, \r\n" +
					"   CC.SYSTEMUSER_ID = ?, \r\n" +
					"   CC.TIMESTAMP = ?\r\n" +
					" where CC.ENDDATE = ?\r\n" +
					"   and CC.CONTRACT_ID = ?\r\n";
			if (excludedCustomers != null && !excludedCustomers.isEmpty())
			{
				// The NOT IN text comes from prepareConditionsForSqlNotInSplitted with chunks of
				// at most 999; the bind loop below assumes one placeholder per excluded customer,
				// in list order.
				sqlStatement += " AND " + prepareConditionsForSqlNotInSplitted("CC.CUSTOMER_LINK_ID", excludedCustomers.size(), 999);
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(newEndDate));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
			stmt.setDate(index++, contract.getEndDate());
			stmt.setLong(index++, contract.getID());
			if (excludedCustomers != null && !excludedCustomers.isEmpty())
			{
				for (Long customerID : excludedCustomers)
				{
					stmt.setLong(index++, customerID);
				}
			}
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns one DTO per product row of each customer's product list entries tied to the
	 * contract's products, without grouping, so a customer can appear several times. The pricing
	 * group is set when both SRCHARGEPERCENTAGE and LOSSCHARGEPERCENTAGE match or are empty on the
	 * contract product, that is when the two DECODE terms add up to 2. No date filter applies.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductPricingCompliancy(long contractID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try
		{
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n" +
					"                 (select C.CUSTOMERNUMBER \n" +
					"                    from CUSTOMER C \n" +
					"                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
					"                 (select C.NAME \n" +
					"                    from CUSTOMER C \n" +
					"                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
					"                  DECODE(CPP.SRCHARGEPERCENTAGE, null, 1, PLCCP.SRCHARGEPERCENTAGE, 1, 0) + DECODE(CPP.LOSSCHARGEPERCENTAGE, null, 1, PLCCP.LOSSCHARGEPERCENTAGE, 1, 0)\n" +
					"            from CONTRACTCUSTOMER          CC,               \n" +
					"                 CONTRACTPRODUCT           CP \n" +
					"            left outer join CONTRACTPRODUCTPRICING CPP \n" +
					"              on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID, \n" +
					"           CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC  \n" +
					"           left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID \n" +
					"           where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID            \n" +
					"             and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
					"             and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
					"             and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
					"             and CC.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				index = 1;
				dto.setID(rs.getLong(index++));
				dto.setNumber(rs.getLong(index++));
				dto.setName(rs.getString(index++));
				dto.setPricingGroup(rs.getInt(index) == 2);
				list.add(dto);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return list;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}


	
	/**
	 * Same comparison for one contract product, limited to product list entries and links active
	 * today. Example: a match on one percentage and a mismatch on the other gives 1, which is not
	 * compliant.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerPricingCompliancyForContractProduct(final long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			// @formatter:off
			String sqlStatement = " select CC.CUSTOMER_LINK_ID,\n"
					+ "       (select C.CUSTOMERNUMBER\n"
					+ "          from CUSTOMER C\n"
					+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n"
					+ "       (select C.NAME\n"
					+ "          from CUSTOMER C\n"
					+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n"
					+ "       DECODE(CPP.SRCHARGEPERCENTAGE, null, 1, PLCCP.SRCHARGEPERCENTAGE, 1, 0) + DECODE(CPP.LOSSCHARGEPERCENTAGE, null, 1, PLCCP.LOSSCHARGEPERCENTAGE, 1, 0)\n"
					+ "  from CONTRACTCUSTOMER          CC,      \n"
					+ "       CONTRACTPRODUCT           CP\n"
					+ "  left outer join CONTRACTPRODUCTPRICING CPP\n"
					+ "    on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID,\n"
					+ " CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC\n"
					+ " left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID\n"
					+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID  \n"
					+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
					+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   and PLPC.DATEINACTIVE >= ?\n"
					+ "   and CC.ENDDATE >= ?\n"
					+ "   and CP.CONTRACTPRODUCT_ID = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				dto.setPricingGroup(rs.getInt(i) == 2);
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Builds the from/where part for the active customers of a contract.
	 * 
	 * @param checkExists
	 *            when true, only customers that have the given contract special charge are kept
	 */
	private static String getSqlStmtExistsContractCustomerSpecialCharge(boolean checkExists) {
		// Placeholders in order: contract, the date for the end-date test, then, when checkExists,
		// the contract and the special charge ID of the EXISTS subselect.
		String result = "";
		result += "  from CONTRACTCUSTOMER cc";
		result += "              join CUSTOMER c on c.CUSTOMER_ID = cc.CUSTOMER_LINK_ID";
		result += "             where cc.CONTRACT_ID = ?";
		result += "               and cc.ENDDATE > ?";
		
		// The customer must hold the special charge both in CONTRACTSPECIALCHARGECUST for this
		// contract and in CUSTOMERSPECIALCHARGE.
		if (checkExists) {
			result += " and exists (select 1"
					+ "               from CONTRACTSPECIALCHARGECUST cscc"
					+ "               join CONTRACTSPECIALCHARGE csc on csc.CONTRACT_ID = cscc.CONTRACT_ID and csc.SPECIALCHARGE_ID = cscc.SPECIALCHARGE_ID "
					+ "               join CUSTOMERSPECIALCHARGE cusc on cusc.CUSTOMER_ID = cscc.CUSTOMER_ID and cusc.SPECIALCHARGE_ID = cscc.SPECIALCHARGE_ID"
					+ "               where cscc.CUSTOMER_ID = cc.CUSTOMER_LINK_ID"
					+ "                and cscc.CONTRACT_ID = ?"
					+ "                and cscc.SPECIALCHARGE_ID = ?)";
		}
		return result;
	}

	/**
	 * Lists links of the contract ending after today, for picking customers to add or remove a
	 * contract special charge. With selectedAll every such link is listed; otherwise only links
	 * whose customer already has the charge, with contractSpecialChargeID matched against
	 * SPECIALCHARGE_ID. On failure the rows read so far are returned.
	 */
	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(final boolean selectedAll, final long contractID,
			long contractSpecialChargeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, "
					+ "                        CC.CUSTOMER_LINK_ID, "
					+ "                        c.CUSTOMERNUMBER, "
					+ "                        c.NAME, "
					+ "                        cc.ENDDATE, "
					+ "                        cc.STARTDATE" + getSqlStmtExistsContractCustomerSpecialCharge(!selectedAll);

			sqlStatement += " order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			if (!selectedAll) {
				stmt.setLong(index++, contractID);
				stmt.setLong(index, contractSpecialChargeID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return contractCustomers;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * Per customer linked to the contract, counts the product list rows whose active standard
	 * delivery line uses a delivery scheme allowed for the contract product, or that have no such
	 * line, or whose contract product restricts no frequency, against all rows. The customer is
	 * compliant when both sums agree. Every path that does not return normally ends with an empty
	 * list.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			// @formatter:off
			String sqlStatement = 

				"select CC.CUSTOMER_LINK_ID,"
						+"        (select C.CUSTOMERNUMBER"
						+"           from CUSTOMER C"
						+"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
						+"        (select C.NAME"
						+"           from CUSTOMER C"
						+"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,"
						+"        sum(case"
						+"              when exists"
						+"               (select 1"
						+"                      from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF"
						+"                     where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY"
						+"                       and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID"
						+"                       and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then"
						+"               1"
						+"              when not exists"
						+"               (select 1"
						+"                      from CONTRACTPRODUCTDELFREQ CPDF"
						+"                     where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then"
						+"               1"
						+"              when SDL.DELIVERYSCHEME_ID is null then"
						+"               1"
						+"              else"
						+"               0"
						+"            end) COMPLIANT,"
						+"        sum(1)"
						+"   from CONTRACTCUSTOMER CC"
						+"   left join COMPLIANCYGROUPATTRIBUTES CGA"
						+"     on CGA.CONTRACT_ID = CC.CONTRACT_ID"
						+"   left join CONTRACTATTRIBUTE CA"
						+"     on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID"
						+"    and CA.GROUPNUMBER = ?, CONTRACTPRODUCT CP,"
						+"   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC"
						+"   left join STANDARDDELIVERYLINE SDL"
						+"     on CPLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID"
						+"    and SDL.DATEINACTIVE >= ?"
						+"  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID"
						+"    and CP.CONTRACT_ID = CC.CONTRACT_ID"
						+"    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID"
						+"    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID"
						+"    and CP.CONTRACT_ID = ?"
						+"  group by CC.CUSTOMER_LINK_ID ";

			// @formatter:on
			try {
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// contract attribute group number
				stmt.setInt(index++, 18);
				// Standard delivery lines count only when inactive on or after this date, so ended
				// lines drop out of the left join and such rows count as compliant.
				stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
				stmt.setLong(index, contractID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int idx = 1;
					dto.setID(rs.getLong(idx++));
					dto.setNumber(rs.getLong(idx++));
					dto.setName(rs.getString(idx++));
					int sumCGA =  rs.getInt(idx++);
					int countCA = rs.getInt(idx++);
					// Each compliancy group attribute of the contract repeats every product row,
					// since CGA is joined by contract only, so both sums grow by the same factor
					// and their comparison is unchanged.
					dto.setDeliveryFrequencyGroup(sumCGA == countCA || countCA == 0);
					list.add(dto);
				}
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<DTOCustomerContractCompliancy>();

	}


	/**
	 * Lists the standard delivery lines of the product list entries tied to one contract product,
	 * with consumption point, delivery scheme, season and a Y or N compliancy. The DTO ID is the
	 * delivery line ID, so one customer can appear once per line.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(final long contractProductID) throws ServerArchipelException {
		// variables
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			String sqlStatement = getCustomerDeliveryFrequencyForContractProductQuery();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: language for the scheme description, contract product, then the date for
			// active delivery lines.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				long customerID = rs.getLong(index++);
				dto.setNumber(rs.getLong(index++));
				dto.setName(rs.getString(index++));
				dto.setEndDateCustomerContract(rs.getDate(index++));
				DTOContractDeliveryFrequencyCompliancy dtoContractDeliveryFrequencyCompliancy = new DTOContractDeliveryFrequencyCompliancy(contractProductID);
				dtoContractDeliveryFrequencyCompliancy.setCustomerID(customerID);
				dtoContractDeliveryFrequencyCompliancy.setConsumptionPointNumber(rs.getLong(index++));
				dtoContractDeliveryFrequencyCompliancy.setConsumptionPointDesc(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeCode(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeDesc(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setSeasonCode(rs.getString(index++));
				dtoContractDeliveryFrequencyCompliancy.setStandardDeliveryLineID(rs.getLong(index++));
				dtoContractDeliveryFrequencyCompliancy.setCompliant("Y".equals( rs.getString(index++)));
				dto.setDeliveryFrequencyCompliancy(dtoContractDeliveryFrequencyCompliancy);
				
				dto.setID(dtoContractDeliveryFrequencyCompliancy.getStandardDeliveryLineID());
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Builds the delivery-line query; a line is compliant when its scheme's frequency is one of
	 * the contract product's allowed frequencies, or the contract product allows any frequency.
	 * Links are joined by customer only, so a customer with several links yields one row per link
	 * for each line.
	 */
	private String getCustomerDeliveryFrequencyForContractProductQuery() {
		String sqlStatement;
		// @formatter:off
		sqlStatement = 
			"select PLPC.CUSTOMER_ID,\r\n" + 
			"       (select C.CUSTOMERNUMBER\r\n" + 
			"          from CUSTOMER C\r\n" + 
			"         where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNUMBER,\r\n" + 
			"       (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNAME, CC.ENDDATE,\r\n" + 
			"       DP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
			"       DP.DESCRIPTION,\r\n" + 
			"       DS.CODE,\r\n" + 
			"       DSD.DESCRIPTION,\r\n" + 
			"       S.CODE,\r\n" +
			"       SDL.STANDARDDELIVERYLINE_ID," +
			"       case\r\n" + 
			"         when exists\r\n" + 
			"          (select 1\r\n" + 
			"                 from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
			"                where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY\r\n" + 
			"                  and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\r\n" + 
			"                  and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then\r\n" + 
			"          'Y'\r\n" + 
			"         when not exists\r\n" + 
			"          (select 1\r\n" + 
			"                 from CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
			"                where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then\r\n" + 
			"          'Y'\r\n" + 
			"         else\r\n" + 
			"          'N'\r\n" + 
			"       end COMPLIANT\r\n" + 
			"  from CONTRACTPRODUCTPLPC    CPLPC,\r\n" + 
			"       CONTRACTCUSTOMER       CC,\r\n" + 
			"       PRODUCTLISTPERCUSTOMER PLPC,\r\n" + 
			"       STANDARDDELIVERYLINE   SDL\r\n" + 
			"  left outer join SEASON S\r\n" + 
			"    on S.SEASON_ID = SDL.SEASON_ID, DEPARTMENT D, DISTRIBUTIONPOINT DP,\r\n" + 
			" DELIVERYSCHEME DS\r\n" + 
			"  left outer join DELIVERYSCHEME_DESC DSD\r\n" + 
			"    on DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
			"   and DSD.LANGUAGE_ID = ?\r\n" + 
			" where CPLPC.CONTRACTPRODUCT_ID = ?\r\n" + 
			"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
			"   and D.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
			"   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
			"   and SDL.DATEINACTIVE >= ?\r\n" + 
			"   and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
			"   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" 
			+ "";
		// @formatter:on
		return sqlStatement;
	}
	
	/**
	 * Lists the customers with a link to the contract ending today or later that have an active
	 * product list entry tied to the contract product. The link objects carry no link ID, and the
	 * default business unit holds only its code with ID -1. QM group code and description are read
	 * only with hasCONTRACTQUANTITYMANAGEMENT, matching the extra columns of the query.
	 */
	@Override
	public  List<ContractCustomer> getContractCustomersForActivePLPC(final long contractID, final long contractProductID,
			final boolean hasCONTRACTQUANTITYMANAGEMENT) throws ServerArchipelException {
		// variables
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractCustomer> ccList = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = getContractCustomerForActivePLPCQuery(hasCONTRACTQUANTITYMANAGEMENT);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer();
				// The customer is built from its ID, number and name, columns 1 to 3.
				cc.setCustomer(new Customer(rs.getLong(index++), rs.getLong(index++), rs.getString(index++)));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setInstallDate(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				BusinessUnit bu = new BusinessUnit(-1L, rs.getString(index++));
				cc.getCustomer().setDefaultBU(bu);
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				if (hasCONTRACTQUANTITYMANAGEMENT) {
					cc.setQmCode(rs.getString(index++));
					cc.setQmDescription(rs.getString(index));
				}
				ccList.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return ccList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ccList;
	}

	/**
	 * The QM columns and their joins are added under the same flag, so the column count and the
	 * reads stay in step. The inner join on BUSINESSUNIT leaves out customers without a default
	 * business unit.
	 */
	private String getContractCustomerForActivePLPCQuery(final boolean hasCONTRACTQUANTITYMANAGEMENT) {
		String sqlStatement;
		// @formatter:off
		sqlStatement = "select CC.CUSTOMER_LINK_ID,\r\n" + 
				"       CUSTOMER.CUSTOMERNUMBER,\r\n" + 
				"       CUSTOMER.NAME,\r\n" + 
				"       CC.STARTDATE,\r\n" + 
				"       CC.ENDDATE,\r\n" + 
				"       CC.INSTALLDATE,\r\n" + 
				"       CC.SYSTEMUSER_ID,\r\n" + 
				"       CC.TIMESTAMP,\r\n" + 
				"       BU.CODE,\r\n" + 
				"       CB.CODE,\r\n" + 
				"       CB.DESCRIPTION\r\n" 
				+ (hasCONTRACTQUANTITYMANAGEMENT?("      ,CQ.CODE,\r\n" + 
				"       CQ.DESCRIPTION\r\n"):"")
				+ "  from CONTRACT C\r\n" + 
				"  join CONTRACTCUSTOMER CC\r\n" + 
				"    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" + 
				"  left outer join CUSTOMER\r\n" + 
				"    on CC.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n" + 
				"  left outer join CONTRACTCUSTOMERBRAND CCB\r\n" + 
				"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" + 
				"  left outer join CONTRACTBRAND CB\r\n" + 
				"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\r\n" 
				+ (hasCONTRACTQUANTITYMANAGEMENT?("  left outer join CONTRACTCUSTOMERQMGROUP CCQ\r\n" + 
				"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" + 
				"  left outer join CONTRACTQMGROUP CQ\r\n" + 
				"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID\r\n"):"")
				+ "  join BUSINESSUNIT BU\r\n" + 
				"    on CUSTOMER.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
				" where CC.CONTRACT_ID = ?\r\n" + 
				"   and CC.ENDDATE >= ?\r\n" + 
				"   and exists\r\n" + 
				" (select 1\r\n" + 
				"          from CONTRACTPRODUCTPLPC CPPLPC\r\n" + 
				"         where CPPLPC.CONTRACTPRODUCT_ID = ?\r\n" + 
				"           and exists (select 1\r\n" + 
				"                  from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				"                 where PLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" + 
				"                       CPPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
				"                   and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" + 
				"                   and PLPC.DATEINACTIVE > ?))\r\n"
				+ "";
		// @formatter:on
		return sqlStatement;
	}

	/**
	 * get contract customer install date
	 * @param invoiceHeaderID
	 * @param invoiceDate
	 * @return Map<Long contractCustomerID, Date installDate>
	 * @throws ServerArchipelException
	 */
	@Override
	public Map<Long, Date> getContractCustomerInstallDate(long invoiceHeaderID, Date invoiceDate) throws ServerArchipelException{
		// variables
		Connection con = Transaction.getConnection();
		// Looks up, for the invoice's delivery customer, its link to a category-3 contract whose
		// end date lies after the invoice date. Only the first row is used; the result is an
		// immutable one-entry map, or null when nothing matches or a failure is handled.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Date> contractAndInstallDate = null;
		// @formatter:off
		String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, CC.INSTALLDATE" + 
				"   from CONTRACTCUSTOMER CC" + 
				"  inner join CONTRACT C" + 
				"     on C.CONTRACT_ID = CC.CONTRACT_ID" + 
				"  inner join CUSTOMER CUST" + 
				"     on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" + 
				"  inner join INVOICEHEADER IH" + 
				"     on IH.DELTOCUSTOMER_LINK_ID = CUST.CUSTOMER_ID" + 
				"  where IH.INVOICEHEADER_ID = ?" + 
				"    and C.ENDDATE > ?" + 
				"    and C.CATEGORY = ? ";
		// @formatter:on		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			stmt.setDate(2, invoiceDate);
			stmt.setInt(3, 3);
			rs = stmt.executeQuery();
			if(rs.next()) {
				contractAndInstallDate = Collections.singletonMap(rs.getLong(1), rs.getDate(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return contractAndInstallDate;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractAndInstallDate;		
	}



    /**
     * Collects the codes of other category-3 contracts the link's customer has overlapping links
     * to for the new period, joined with ", ". Returns null when there is no overlap or a failure
     * is handled. Example: overlapping links to contracts A and B give "A, B".
     */
    @Override
    public String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer,
            Date newStartDate, Date newEndDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String contractCode = null;
        try {
            // A link overlaps when its start or end falls inside the new period, or when it
            // encloses the new period's start. Both bounds of BETWEEN are inclusive, so a link
            // ending on newStartDate counts as overlapping.
            String sqlStatement = "select C.CODE\n" +
                    "  from CONTRACTCUSTOMER CC\n" +
                    "  join CONTRACT C\n" +
                    "    on C.CONTRACT_ID = CC.CONTRACT_ID\n" +
                    " where CC.CUSTOMER_LINK_ID = ?\n" +
                    "   and CC.CONTRACTCUSTOMER_ID != ?\n" +
                    "   and C.CATEGORY = ?\n" +
                    "   and (CC.STARTDATE between ? and ? or CC.ENDDATE between ? and ? or ? between CC.STARTDATE and CC.ENDDATE)";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, contractCustomer.getCustomerID());
            // The link itself is excluded by its ID, so checking its own new period never reports
            // itself.
            stmt.setLong(index++, contractCustomer.getID());
            stmt.setInt(index++, 3);
            // The period is bound twice, once for the STARTDATE test and once for the ENDDATE
            // test, then its start for the enclosing test, so the placeholder order must follow
            // the SQL text.
            stmt.setDate(index++, newStartDate);
            stmt.setDate(index++, newEndDate);
            stmt.setDate(index++, newStartDate);
            stmt.setDate(index++, newEndDate);
            stmt.setDate(index, newStartDate);

            rs = stmt.executeQuery();

            List<String> listOfContractCodesThatOverlap = new ArrayList<>();
            while (rs.next()) {
                listOfContractCodesThatOverlap.add(rs.getString(1));
            }

            if (!listOfContractCodesThatOverlap.isEmpty())
                contractCode = listOfContractCodesThatOverlap.stream().collect(Collectors.joining(", "));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCode;
    }

    /**
     * Finds links of the contract's customers to other category-3 contracts that overlap the
     * contract's current links, which are its links ending on the contract's end date. Another
     * link overlaps when it starts between the current link's start and endDate, or ends on or
     * after the current link's start; the CASE makes the upper bound the later of its own end and
     * endDate, so that bound never excludes it. Each result holds the current link's ID with the
     * other contract's code and the customer.
     */
    @Override
    public List<ContractCustomerDTO> getOverlappingContractCustomersByContract(long contractID, Date endDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContractCustomerDTO> result = new ArrayList<>();
        try {
            String sqlStatement = "select CURRENT_CC.CONTRACTCUSTOMER_ID, C.CODE, CL.CUSTOMERNUMBER, CL.NAME, CL.CUSTOMER_ID\r\n"
                    +
                    "  from CONTRACTCUSTOMER CC\r\n" +
                    "  join CONTRACT C\r\n" +
                    "    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
                    "  join CUSTOMER_LINK CL\r\n" +
                    "    on CC.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\r\n" +
                    "  join (select *\r\n" +
                    "          from CONTRACTCUSTOMER\r\n" +
                    "         where CONTRACT_ID = ?\r\n" +
                    "           and ENDDATE = (select CONTRACT.ENDDATE\r\n" +
                    "                            from CONTRACT\r\n" +
                    "                           where CONTRACT_ID = ?)) CURRENT_CC\r\n" +
                    "    on (CURRENT_CC.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID and\r\n" +
                    "       CURRENT_CC.CONTRACTCUSTOMER_ID != CC.CONTRACTCUSTOMER_ID)\r\n" +
                    " where C.CATEGORY = ?\r\n" +
                    "   and (CC.STARTDATE between CURRENT_CC.STARTDATE and ? or\r\n" +
                    "       CC.ENDDATE between CURRENT_CC.STARTDATE and        (case\r\n" +
                    "         when CC.ENDDATE >= ? then\r\n" +
                    "          CC.ENDDATE\r\n" +
                    "         else\r\n" +
                    "          ?\r\n" +
                    "       end))";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Bind order: contract twice for the current-link subquery, category 3, then endDate
            // three times.
            stmt.setLong(idx++, contractID);
            stmt.setLong(idx++, contractID);
            stmt.setInt(idx++, 3);
            stmt.setDate(idx++, endDate);
            stmt.setDate(idx++, endDate);
            stmt.setDate(idx, endDate);

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                ContractCustomerDTO otherContract = new ContractCustomerDTO(rs.getLong(index++));
                otherContract.setContractCode(rs.getString(index++));
                otherContract.setCustomerNumber(rs.getLong(index++));
                otherContract.setCustomerName(rs.getString(index++));
                otherContract.setCustomerID(rs.getLong(index++));
                result.add(otherContract);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns contract ID, purchase order type as text and purchase order for the customer's
     * category-3 link that applies on theDate, latest start first. A link applies when it runs on
     * that date, or has ended while its contract has an automatic extension period above 0.
     * Returns null when none matches or a failure is handled.
     */
    @Override
    public DTOCode getPrimaryContractInfoForCustomerID(long customerID, Date theDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        ResultSet rs = null;
        try {
            sqlStatement = "select C.CONTRACT_ID, C.PURCHASEORDERTYPE, CC.PURCHASEORDERNUMBER, C.PURCHASEORDER \r\n" +
                    "  from CONTRACTCUSTOMER CC\r\n" +
                    "  inner join CONTRACT C\r\n" +
                    "    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" +
                    "    and ((CC.STARTDATE <= ? and CC.ENDDATE > ?) or\r\n" +
                    "        (CC.ENDDATE <= ? and C.AUTEXTENSIONPERIOD > 0))\r\n" +
                    "  where CC.CUSTOMER_LINK_ID = ?" +
                    "     and C.CATEGORY = 3" +
                    "  order by CC.STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, theDate);
            stmt.setDate(index++, theDate);
            stmt.setDate(index++, theDate);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            String po = rs.getString(3);
            // Only a null link purchase order number falls back to the contract's purchase order.
            String poNumber = po != null ? po : rs.getString(4);
            return new DTOCode(rs.getLong(1), String.valueOf(rs.getInt(2)), poNumber);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    /**
     * Returns the distinct customer IDs with links ending after today in any of the given
     * contracts; null or empty input returns an empty list without a query.
     */
    @Override
    public List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIDs)
            throws ServerArchipelException {
        if (contractIDs == null || contractIDs.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> customerIDsList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = Date.valueOf(LocalDate.now());
        String sqlStatement = "select distinct CC.CUSTOMER_LINK_ID\n" +
                "   from CONTRACTCUSTOMER CC, CUSTOMER C\n" +
                "  where CC.ENDDATE > ?\n";
        // Only the date placeholder is bound, so the contract IDs go into the SQL through the text
        // from prepareConditionsForSqlInSplitted.
        sqlStatement += "AND " + prepareConditionsForSqlInSplitted("CC.CONTRACT_ID", contractIDs, contractIDs.size());
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, currentDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                customerIDsList.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerIDsList;
    }

    /**
     * Lists the links of the contract whose customer's contract usage differs from contractUsage,
     * with customer number, name and ID.
     */
    @Override
    public List<ContractCustomerDTO> getContractCustomersWithDifferentContractUsage(long contractId, int contractUsage)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\r\n" +
                "       CUST.CUSTOMERNUMBER,\r\n" +
                "       CUST.NAME,\r\n" +
                "       CUST.CUSTOMER_ID\r\n" +
                "  from CONTRACTCUSTOMER CC, CUSTOMER CUST\r\n" +
                " where CC.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\r\n" +
                "   and CC.CONTRACT_ID = ?\r\n" +
                "   and CUST.CONTRACTUSAGE != ?";
        List<ContractCustomerDTO> contractCustomerList = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractId);
            stmt.setInt(idx, contractUsage);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractCustomerDTO contractCustomerObj = new ContractCustomerDTO(rs.getLong(index++));
                contractCustomerObj.setCustomerNumber(rs.getLong(index++));
                contractCustomerObj.setCustomerName(rs.getString(index++));
                contractCustomerObj.setCustomerID(rs.getLong(index));
                contractCustomerList.add(contractCustomerObj);

            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomerList;
    }

    @Override
    public List<Long> getLastInactiveContractCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> lastInactiveContractCustomerList = new ArrayList<>();
        Date currentDate = Date.valueOf(LocalDate.now());
        try {
            // Returns the links whose ENDDATE equals the greatest ENDDATE up to today of that
            // customer's links. Several IDs come back when links share that end date.
            String sqlStatement = "select cc.CONTRACTCUSTOMER_ID " +
                    "             from CONTRACTCUSTOMER cc " +
                    "            where cc.CUSTOMER_LINK_ID = ? " +
                    "              and cc.ENDDATE = (select max(ENDDATE) " +
                    "                                  from CONTRACTCUSTOMER " +
                    "                                 where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID " +
                    "                                   and ENDDATE <= ?)";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            // Today is bound as the upper limit, so a link ending today is a candidate; a customer
            // whose links all end later gets an empty list.
            stmt.setDate(2, currentDate);

            rs = stmt.executeQuery();

            while (rs.next()) {
                lastInactiveContractCustomerList.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lastInactiveContractCustomerList;
    }
}

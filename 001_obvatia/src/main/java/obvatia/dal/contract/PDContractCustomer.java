package obvatia.dal.contract;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerCashDelayCharge;
import obvatia.dal.customer.IPDCustomerExchangeCharge;
import obvatia.dal.customer.IPDCustomerPrepCharge;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This class is responsible for creating, loading, storing and deleting
 * contract customers
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements
		IPDContractCustomer {

	private IPDCustomer pdCustomer;
	private IPDContract pdContract;
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDContractCustomerGainLoss pdContractCustomerGainLoss;
	private IPDCustomerPrepCharge pdCustomerPrepCharge;
	private IPDCustomerCashDelayCharge pdCustomerCashDelayCharge;
	private IPDCustomerExchangeCharge pdCustomerExchangeCharge;
	private IPDContractUserGroup pdContractUserGroup;
	private ServerVersionCheckMgr serverVersionCheckMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDContractCustomer() {
		// The column order of the insert and update strings must match the binding order in
		// createOrStore: on update every column shifts one position left and the id moves to the
		// last placeholder (14), so reordering either string silently writes values into the wrong
		// columns.
		super("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update CONTRACTCUSTOMER set CONTRACT_ID = ?, CUSTOMER_LINK_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?,                               PURCHASEORDERNUMBER = ?, PURCHASEORDERVALUE = ?, EXPIRATIONDATE = ?, POSTARTDATE = ?, INSTALLDATE = ?,                             WEARERQTYCONTROL = ?, CPLQTYCONTROL = ?                                                                                    where CONTRACTCUSTOMER_ID = ?",
				"delete from CONTRACTCUSTOMER where contractcustomer_id = ? ");
		LOAD = "select CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, PURCHASEORDERNUMBER, PURCHASEORDERVALUE, EXPIRATIONDATE, POSTARTDATE, INSTALLDATE, WEARERQTYCONTROL, CPLQTYCONTROL                                                                from CONTRACTCUSTOMER        where CONTRACTCUSTOMER_ID = ?";
		// Each row pairs one or more row numbers with a qualified column name; the meaning of
		// these rows comes from the base class, so keep the numbers in step with whatever query it
		// applies them to.
		additionalColumnsByRowNum = new Object[][]{{6, "c.accountmanager_id"}, {10, 19, 20, "c2.customer_id"},
				{12, 11, "bu.businessunit_id"}, {15, 13, 14, "addr.address_id"}, {23, "customer.salesarea_id"},
				{26, "customer.chain_id"}, {28, "customer.invoicefrequency_id"}, {31, "cbi.statementfrequency_id"},
				{36, "cbi.paymentterms_id"}};
	}
	
	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		return loadAll(parentID, false);
	}

	@Override
	public ArrayList loadAll(long parentID, boolean onlyShowActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// One date is bound to all six date placeholders, so the price list counts and the
		// optional active filter all judge "current" against the same moment, even if the query
		// runs across midnight.
		Date currentDate = new Date(System.currentTimeMillis());
		try {
			// Column positions in this select are read by position in the loop below; adding,
			// removing or moving a column requires shifting every later index read.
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

			// The sub-selects take placeholders 1 to 6, the customer id is 7, and the active
			// filter adds 8 only when onlyShowActive is true; the bind order follows the textual
			// order of the "?" marks.
			stmt = con.prepareStatement(sqlStmt);

			stmt.setDate(1, currentDate);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			stmt.setDate(4, currentDate);
			stmt.setDate(5, currentDate);
			stmt.setDate(6, currentDate);
			stmt.setLong(7, parentID);
			if (onlyShowActive)
				stmt.setDate(8, currentDate);

			rs = stmt.executeQuery();
			al = new ArrayList();

			ContractCustomer contractCustomer = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				// Index starts past column 1 because the id was already read above; after the
				// increment, reading resumes at column 2.
				int index = 1;
				index++;

				contractCustomer = new ContractCustomer();
				contractCustomer.setID(id);

				long id1 = rs.getLong(index++);
				contractCustomer.setContractID(id1);
				contractCustomer.setCustomerID(rs.getLong(index++));
				contractCustomer.setCustomer(new Customer(contractCustomer
						.getCustomerID()));

				contractCustomer.setCode(rs.getString(index++));
				contractCustomer.setDescription(rs.getString(index++));
				contractCustomer.setPurchaseOrderType(rs.getInt(index++));
				contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
				contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
				// The owner column is a COALESCE of customer name and contract owner, so wasNull
				// is true only when both are null; in that case the contact person column is
				// skipped, but index still advances so later reads stay aligned.
				contractCustomer.setOwner(rs.getString(index++));
				if (!rs.wasNull())
					contractCustomer.setContactPersonName(rs.getString(index++));
				else
					index++;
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

				// The contract type is built from the contract id read in column 2, not a contract
				// type id; only its code and description come from the row.
				contractCustomer.setContractType(new ContractType(id1));
				contractCustomer.getContractType().setCode(rs.getString(index++));
				contractCustomer.getContractType().setDescription(
						rs.getString(index++));
				// Both counts come from the sub-selects, counted against price lists valid on the
				// current date; the second also requires the price list to be assigned to this
				// customer on that date.
				contractCustomer.setPricelistsInContract(rs.getInt(index++));
				contractCustomer.setPricelistsAssignedToCustomert(rs.getInt(index++));

				contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
				contractCustomer.setPOValue(rs.getInt(index++));
				contractCustomer.setExpirationDate(rs.getDate(index++));
				contractCustomer.setPOStartDate(rs.getDate(index++));
				contractCustomer.setCategory(rs.getInt(index++));
				contractCustomer.setInstallDate(rs.getDate(index++));
				contractCustomer
						.setWearerQtyControl("Y".equals(rs.getString(index++)));
				contractCustomer.setCplQtyControl("Y".equals(rs
						.getString(index++)));

				contractCustomer.setBrandCode(rs.getString(index++));
				contractCustomer.setBrandDescription(rs.getString(index++));
				contractCustomer.setQmCode(rs.getString(index++));
				contractCustomer.setQmDescription(rs.getString(index++));

				// This issues an extra load per row, so the cost of this method grows with the
				// number of contract customers returned.
				contractCustomer.setContractUserGroup(genericLoadAll(
						contractCustomer.getContractID(),
						ContractUserGroup.class));
				// A null here means the left join found no gain/loss row; getLong would return 0,
				// so wasNull, not the value, decides whether a gain/loss object is attached.
				long idx = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(
							idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(),
							ContractCustomerGainLoss.class);
				}

				al.add(contractCustomer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If an exception reaches the handler and it does not rethrow, the result may be null or a
		// partly filled list.
		return al;
	}

	@Override
	public void loadInfo(ContractCustomer po) throws ServerArchipelException {
		ContractCustomer contractCustomer = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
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
			// Columns are read in the order of the select above; setDataIntoContractCustomer
			// consumes columns 1 to 17 and returns 18, the gain/loss id column.
			int index = 1;
			if (rs.next()) {
				index = setDataIntoContractCustomer(contractCustomer, rs, index);
				long idx = rs.getLong(index++);
				if (!rs.wasNull()) {
					contractCustomer.setContractCustomerGainLoss(new ContractCustomerGainLoss(idx));
					genericLoad(contractCustomer.getContractCustomerGainLoss(), ContractCustomerGainLoss.class);
				}
			} else {
				// An unknown id is turned into a no-data-found SQLException so the shared handler
				// reports it like other missing-row failures.
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Reads the columns in the fixed order used by loadInfo's select starting at index and returns
	 * the next unread position; the order here and in that select must change together.
	 */
	private int setDataIntoContractCustomer(ContractCustomer contractCustomer,
			ResultSet rs, int index) throws SQLException {
		long id2 = rs.getLong(index++);
		contractCustomer.setContractID(id2);
		contractCustomer.setContract(new Contract(id2));
		contractCustomer.setCustomerID(rs.getLong(index++));
		contractCustomer.setCustomer(new Customer(contractCustomer
				.getCustomerID()));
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
		// Any value other than "Y", including null, loads as false.
		contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
		return index;
	}

	@Override
	public void loadDetails(ContractCustomer po) throws ServerArchipelException {
		ContractCustomer contractcustomer = po;
		// Replaces the customer placeholder holding only an id with the minimal customer data; a
		// null object or missing customer or contract leaves that part untouched.
		if (contractcustomer != null && contractcustomer.getCustomer() != null)
			contractcustomer.setCustomer(pdCustomer
					.getCustomerMinimalInfo(contractcustomer.getCustomer()
							.getID()));
		if (contractcustomer != null && contractcustomer.getContract() != null)
			genericLoad(contractcustomer.getContract());
	}

	/**
	 * One method serves both statements: on create a new id is fetched and bound as parameter 1,
	 * so every value shifts by one; on store the id is bound last to match the where clause.
	 * Returns the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ContractCustomer contractCustomer = (ContractCustomer) po;
		if (createOperation) {
			try {
				// The id is taken before the insert and written back into the object, so the
				// caller sees it even if the insert later fails.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			contractCustomer.setID(id);
			stmt.setLong(index++, contractCustomer.getID());
		}

		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, contractCustomer.getCustomerID());
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always set to the current time, overwriting whatever the object holds.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		// Booleans are stored as "Y"/"N"; the loaders treat only "Y" as true.
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y"
				: "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that touches no rows is reported as no data found; a create with zero rows is
		// not checked here.
		if (!createOperation && rows == 0)
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ContractCustomer po, long sysUserID)
			throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	@Deprecated
	protected void store(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID)
			throws Exception {
		store(stmt, po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, ContractCustomer po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public long create(ContractCustomer po) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		long sysUserID = 0;
		// Returns -1 only if the failure happens before the id assignment and the handler does not
		// rethrow; after that point a failed insert still returns the fetched id.
		long id = -1;

		try {
			conn = Transaction.getConnection();
			sysUserID = getSysUserID();

			stmt = conn.prepareStatement(CREATE);
			ContractCustomer contractCustomer = po;

			id = 0;
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			stmt.setLong(1, id);
			contractCustomer.setID(id);

			// Parameter 1 holds the new id, so the bound fields start at 2 in the order of the
			// CREATE column list.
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

	@Override
	protected void actionsAfterStore(ContractCustomer po) throws ServerArchipelException {
		storeContractCustomerGainLoss(po);
	}

	private void storeContractCustomerGainLoss(ContractCustomer contractCustomer) throws ServerArchipelException{
		// A contract customer without a gain/loss object leaves any existing gain/loss row
		// unchanged.
		if (contractCustomer.getContractCustomerGainLoss() != null) {
			pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomer.getContractCustomerGainLoss());
		}
	}
}

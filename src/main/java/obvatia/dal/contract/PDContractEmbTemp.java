/*
 * Stores contract emblem templates in CONTRACTEMBTEMP and gathers the data used to compare
 * customer emblem templates against them. getCollection and loadInfo map the same eleven-column
 * row onto a ContractEmbTemp. getCollection can then pull lines, prices and totals from other
 * delegates. create and store share createOrStore, whose bind order must match the INSERT and
 * UPDATE strings set in the constructor. The compliancy collectors return maps keyed by column
 * name, each holding a ContractPair of customer value and contract value. The template list from
 * collectCompliancyEntityEmblemTemplate feeds the price and line collectors, whose line list feeds
 * the line-price and embroidery-color collectors.
 */
package obvatia.dal.contract;

import static obvatia.bl.contract.ContractCompliancyHelper.EMBLEMTEMPLATE;
import static obvatia.bl.contract.ContractCompliancyHelper.EMBLEMTEMPLATELINE;
import static obvatia.bl.contract.ContractCompliancyHelper.castColumnValue;

import obvatia.bl.Main;
import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.contract.ContractCompliancyHelper.ContractPair;
import obvatia.bl.contract.ContractCompliancyHelper.Entity;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.IContractFields;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDLabelLayoutPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractEmbTemp extends PersistenceDelegate<ContractEmbTemp> implements IPDContractEmbTemp {

	/**
	 * Delegates used while loading and saving: component settings for the name label layout,
	 * contract prices for the prep charge, lines for the emblem list, customers for the
	 * availability flag, and compliancy for the stored rule value.
	 */
	private IPDContractComponentGrmSettings pdContractComponentGrmSettings;
	private IPDContractPrice pdContractPrice;
	private IPDContractEmbTempLine pdContractEmbTempLine;
	private IPDContractCustomer pdContractCustomer;
	private IPDContractCompliancy pdContractCompliancy;

	/**
	 * Fills the inherited statement slots with this table's SQL; the column order in the INSERT
	 * and UPDATE strings is the order in which createOrStore binds its parameters.
	 */
	public PDContractEmbTemp() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * The short form loads no lines or prices, and takes the minimal-details path for each row.
	 */
	@Override public ArrayList<ContractEmbTemp> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false, false, true);
	}

	@Override
	public ArrayList<ContractEmbTemp> getCollection(SelectionCriteria sc, boolean loadLines, boolean loadPrices, boolean loadMinimalInfo) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractEmbTemp> al = null;

		try {
			String sqlStatement = getSQLSelectAll();

			long contractCustomerID = -1;
			// The brand condition is taken out of sc before getSQLWhere runs, so it is not put
			// into the generic where clause; it becomes the EXISTS subquery instead.
			ConditionObject co = sc.getAndRemoveCondition("FILTERFORCONTRACTCUSTOMERBRAND");
			if (co != null && co.value != null) {
                // The condition value must be a Long, otherwise the cast throws
                // ClassCastException.
                contractCustomerID = (Long) co.value;
                // A zero or negative customer ID adds no brand filter and binds no parameter.
                if (contractCustomerID > 0) {
					sqlStatement += 
						" and exists\n" + 
						"        (select 1\n" + 
						"           from CONTRACTEMBTEMPBRAND CETB\n" + 
						"           join CONTRACTCUSTOMERBRAND CCBRAND\n" + 
						"             on CETB.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" + 
						"          where CETB.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" + 
						"            and CCBRAND.CONTRACTCUSTOMER_ID = ?)";
				}
			}
				
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			// The customer ID is bound first because its placeholder comes before any placeholder
			// in the appended where clause.
			int index = 1;
			if (contractCustomerID > 0) {
				stmt.setLong(index++, contractCustomerID);
			}
			if (sqlWhere != null) {
				doBindVariables(index++, stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint; the list grows as rows are added.
			al = new ArrayList<ContractEmbTemp>(rs.getFetchSize());
			while (rs.next()) {
				// Column positions follow the select list of getSQLSelectAll, starting with the
				// template ID.
				index = 1;

				ContractEmbTemp contractembtemp = new ContractEmbTemp(rs.getLong(index++));
				contractembtemp.setContractID(rs.getLong(index++));
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				// Any value other than exactly "Y", including null, maps to false; the same rule
				// holds for the next three flags.
				contractembtemp.setPrintNameLabel("Y".equals(rs.getString(index++)) ? true : false);
				contractembtemp.setActive("Y".equals(rs.getString(index++)) ? true : false);
				contractembtemp.setRentEmblem("Y".equals(rs.getString(index++)) ? true : false);
				contractembtemp.setEmbroidery("Y".equals(rs.getString(index++)) ? true : false);
				// getInt returns 0 for a NULL column, so wasNull is what tells a missing rule
				// apart from a stored 0.
				int compliancyRule = rs.getInt(index++);
				if (rs.wasNull()) {
					compliancyRule = 999; //999 = no compliancy rule set
				}
				contractembtemp.setCompliancyRule(compliancyRule);
				contractembtemp.setSystemUserID(rs.getLong(index++));
				contractembtemp.setTimestamp(rs.getTimestamp(index++));
				// Runs one query through pdContractCustomer for each row, whatever the flags are.
				contractembtemp.setExistAvailableCustomers(
					pdContractCustomer
						.existAvailableContractCustomersForAddingEmblemTemplate(contractembtemp.getContractID(), contractembtemp.getID()));
				if (loadLines) {
					loadLines(contractembtemp);
				}
				if (loadPrices) {
					loadPrices(contractembtemp);
				}
				// Either branch replaces the emblem list, so when loadLines is also true the list
				// it set is overwritten here.
				if (loadMinimalInfo) {
					loadMinimalDetails(contractembtemp);
				} else {
					loadDetails(contractembtemp);
				}
				al.add(contractembtemp);
			}
		} catch (SQLException e) {
			// If the handler returns instead of throwing, the method returns al, which is null
			// when the failure happened before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadLines(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		// Gets the line delegate from Main on every call; the local variable hides the field of
		// the same name.
		IPDContractEmbTempLine pdContractEmbTempLine = Main.getBean(IPDContractEmbTempLine.class);
		// load line info
		contractembtemp.setAllEmblems(
			pdContractEmbTempLine.loadAll(contractembtemp.getID(), true));
	}

	@Override public void loadPrices(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		// Prices are loaded and set under the same price type code used when actionsAfterCreatePO
		// saves them.
		contractembtemp.setAllPrices(8, Main.getBean(PricesPDHelper.class).getAllCustomerPrices(8, contractembtemp));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractEmbTemp contractembtemp) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, contractembtemp.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException whose vendor code is
			// ExceptionHandlerServer.NO_DATA_FOUND.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			contractembtemp.setContractID(rs.getLong(index++));
			contractembtemp.setCode(rs.getString(index++));
			contractembtemp.setDescription(rs.getString(index++));
			contractembtemp.setPrintNameLabel("Y".equals(rs.getString(index++)) ? true : false);
			contractembtemp.setActive("Y".equals(rs.getString(index++)) ? true : false);
			contractembtemp.setRentEmblem("Y".equals(rs.getString(index++)) ? true : false);
			contractembtemp.setEmbroidery("Y".equals(rs.getString(index++)) ? true : false);
			int compliancyRule = rs.getInt(index++);
			if (rs.wasNull()) {
				compliancyRule = 999; //999 = no compliancy rule set
			}
			contractembtemp.setCompliancyRule(compliancyRule);
			contractembtemp.setSystemUserID(rs.getLong(index++));
			contractembtemp.setTimestamp(rs.getTimestamp(index++));
		} finally {
			// Only the result set is closed here; the caller owns the statement.
			DbUtils.close(rs);
		}
	}

	@Override 
	public void loadDetails(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		// load line info
		contractembtemp.setAllEmblems(pdContractEmbTempLine.loadAll(contractembtemp.getID(), true));
		// The full line load comes before the totals, because loadContractEmbTempAttributes sums
		// over the emblem list.
		loadContractEmbTempAttributes(contractembtemp);
	}
	
	/**
	 * Sets the emblem total, the prep charge price and the label totals on the template, using the
	 * emblem list already set by the caller.
	 */
	private void loadContractEmbTempAttributes(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		// Set Total Amounts & save them in the EmblemTemplate
		// total amount emblems
		if (contractembtemp.getAllEmblems() != null) {
			// Only active lines with a price count; each adds price times quantity per garment.
			// Example: lines at 2.5 by 2 and 1.0 by 3, plus an inactive line, give 5.0 + 3.0 =
			// 8.0.
			double amount = contractembtemp.getAllEmblems().stream()
				.filter(line -> (line.getPrice() != null) && (line.isActive()))
				.mapToDouble(line -> line.getPrice().getPrice() * line.getQtyPerGarment())
				.sum();
			contractembtemp.setTotalAmountEmblems(amount);
		}		
		// total amount name label
		long nameLabelID = pdContractComponentGrmSettings.existsNameLabelLayout(contractembtemp.getContractID());

		// Prep charge price
		contractembtemp.setPrepChargePrice(pdContractPrice.getActualPrice(contractembtemp.getContractID(), new Date(System.currentTimeMillis()), 0, 6));

		// total amount code label
		double totalAmountCodeLabels = 0.0;
		
		double totalAmountNameLabels = 0.0;

		IPDLabelLayoutPrice pdLabelLayoutPrice = Main.getBean(IPDLabelLayoutPrice.class);
		IPOPrice labelPrice = null;
		// A name label layout ID of zero or less, or no current price for it, leaves the name
		// label total at 0.0; otherwise the total is the layout price valid today.
		if (nameLabelID > 0) {
			labelPrice = pdLabelLayoutPrice.getActualPrice(nameLabelID, new Date(System.currentTimeMillis()));
			if (labelPrice != null) {
				totalAmountNameLabels = labelPrice.getPrice();
			}
		}
		
		
		
		contractembtemp.setTotalAmountCodeLabels(totalAmountCodeLabels);
		contractembtemp.setTotalAmountNameLabels(totalAmountNameLabels);
	}

	/**
	 * Same as loadDetails but uses the reduced line load, which the totals loop then sums.
	 */
	@Override public void loadMinimalDetails(ContractEmbTemp contractembtemp) throws ServerArchipelException {
		// load minimal needed line info
		contractembtemp.setAllEmblems(pdContractEmbTempLine.loadAllMinimalInfo(contractembtemp.getID()));
        loadContractEmbTempAttributes(contractembtemp);
	}

	/**
	 * Binds every column for either the INSERT or the UPDATE and executes it. Both statements take
	 * eleven parameters: on create the new ID comes first, on update the ID comes last for the
	 * WHERE clause.
	 */
	public long createOrStore(PreparedStatement stmt, ContractEmbTemp contractembtemp, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		// A new ID is drawn from the table sequence and written back into the object, so the
		// caller sees it after create.
		if (createOperation) {
			try {
				id = getTableNextID("CONTRACTEMBTEMP");
			} catch (Exception ex) {
				// Any failure to get the next ID becomes an SQLException with a localized message.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			contractembtemp.setID(id);
			stmt.setLong(index++, contractembtemp.getID());
		}
		stmt.setLong(index++, contractembtemp.getContractID());
		stmt.setString(index++, contractembtemp.getCode());
		stmt.setString(index++, contractembtemp.getDescription());
		stmt.setString(index++, contractembtemp.isPrintNameLabel() ? "Y" : "N");
		stmt.setString(index++, contractembtemp.isActive() ? "Y" : "N");
		stmt.setString(index++, contractembtemp.isRentEmblem() ? "Y" : "N");
		stmt.setString(index++, contractembtemp.isEmbroidery() ? "Y" : "N");
		// The 999 marker is stored as NULL, which loading turns back into 999.
		if (contractembtemp.getCompliancyRule() == 999) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			// When a rule is set, the column receives the value returned by getCompliancy for the
			// contract, the rule and the emblem template group field, not the rule number itself.
			stmt.setInt(index++, 
				pdContractCompliancy.getCompliancy(
					contractembtemp.getContractID(), 
					contractembtemp.getCompliancyRule(), 
					IContractFields.FIELDS.EMBLEM_TEMPLATE_GROUP.getName()));
		}
		// The user and current time are written on both create and update.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation)
			stmt.setLong(index++, contractembtemp.getID());

		int rows = stmt.executeUpdate();
		// An update that matched no row is reported as NO_DATA_FOUND; the row count is not checked
		// on create.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// Returns the new ID on create and 0 on store.
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("active".equals(property)) {
			return "CET.ACTIVE";
		} else if ("CONTRACT".equals(property)) {
			return "CET.CONTRACT_ID";
		} else {
			throw new IllegalArgumentException("Wrong column property" + property);
		}
	}

	@Override
	public long create(PreparedStatement stmt, ContractEmbTemp contractembtemp, long sysUserID) throws SQLException {
		return createOrStore(stmt, contractembtemp, sysUserID, true);
	}
	@Override
	public void store(PreparedStatement stmt, ContractEmbTemp contractembtemp, long sysUserID) throws SQLException {
		createOrStore(stmt, contractembtemp, sysUserID, false);
	}

	/**
	 * The "0 = 0" predicate lets every later filter be appended with a leading AND.
	 */
	private static String getSQLSelectAll() { return
		" select CET.CONTRACTEMBTEMP_ID, CET.CONTRACT_ID, CET.CODE, CET.DESCRIPTION, CET.PRINTNAMELABEL, CET.ACTIVE, CET.RENTEMBLEM, CET.EMBROIDERY, CET.COMPLIANCYRULE, CET.SYSTEMUSER_ID, CET.TIMESTAMP " +
		" from CONTRACTEMBTEMP CET " +
		" where 0 = 0 ";
	}
	private static String getSQLSelectOneRecord() { return
		" select CONTRACTEMBTEMP_ID, CONTRACT_ID, CODE, DESCRIPTION, PRINTNAMELABEL, ACTIVE, RENTEMBLEM, EMBROIDERY, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP " +
		" from CONTRACTEMBTEMP " +
		" where CONTRACTEMBTEMP_ID = ? ";
	}

	private static String getSQLInsert() { return
		" insert into CONTRACTEMBTEMP " +
		" (CONTRACTEMBTEMP_ID, CONTRACT_ID, CODE, DESCRIPTION, PRINTNAMELABEL, ACTIVE, RENTEMBLEM, EMBROIDERY, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP ) " +
		" values ( " + getParams(11) + " )";
	}
	private static String getSQLUpdate() { return
		" update CONTRACTEMBTEMP " +
		" set  CONTRACT_ID = ?, CODE = ?, DESCRIPTION = ?, PRINTNAMELABEL = ?, ACTIVE = ?, RENTEMBLEM = ?, EMBROIDERY = ?, COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		" where CONTRACTEMBTEMP_ID = ? ";
	}
	private static String getSQLDelete() { return
		" delete from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = ? ";
	}
	/**
	 * FOR UPDATE locks the row for the rest of the transaction while its user and timestamp are
	 * read.
	 */
	private static String getLockAndGetUpdateInfo() { return
		" select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = ? for update ";
	}

	@Override
	protected void actionsAfterCreatePO(ContractEmbTemp obj) throws ServerArchipelException {
		// ContractEmbTemp is used as an EmblemTemplate to store its lines under its ID and then
		// save its customer prices.
		EmblemTemplate et = obj;
		genericStoreAll(et.getID(), et.getAllEmblems(), ContractEmbTempLine.class);
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(8, obj, et.getAllPrices(), true);
	}

	@Override
	protected void actionsAfterStorePO(ContractEmbTemp obj) throws ServerArchipelException {
		actionsAfterCreatePO(obj);
	}

	@Override
	public ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractEmbTemp> al = null;

		try {
			String sqlStatement = 
				"select CET.CONTRACTEMBTEMP_ID, " + 
				"\t\t\t\tCET.CODE, " + 
				"\t\t\t\tCET.DESCRIPTION " + 
				"  from CONTRACTEMBTEMP CET " + 
				" where CET.CONTRACT_ID = ? " + 
				"  and CET.ACTIVE = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();

			al = new ArrayList<ContractEmbTemp>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				ContractEmbTemp contractembtemp =
					new ContractEmbTemp(rs.getLong(index++));
				contractembtemp.setContractID(contractID);
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				al.add(contractembtemp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void createContractEmbTempCust(long contractEmbTempID, long emblemTemplateID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = 
				" insert into CONTRACTEMBTEMPCUST " +
				" (CONTRACTEMBTEMP_ID, EMBLEMTEMPLATE_ID, SYSTEMUSER_ID, TIMESTAMP) " +
				" values ( " + getParams(4) + " )";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractEmbTempID);
			stmt.setLong(index++, emblemTemplateID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean updateCompliancyEntityEmblemTemplate(List<Map<String, ContractPair>> etList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int updatedRowCount = 0;
		try {
			for (Map<String, ContractPair> etMap : etList) {
				String sqlUpdateStatement =
					"update EMBLEMTEMPLATE et set ";
				// The EMBLEMTEMPLATE entry is the key pair; its value side is the customer
				// template ID and must be a Long for the unboxing cast.
				long etID = (long) etMap.get(EMBLEMTEMPLATE).getValue();
				// values are bound in the order of the columns
				List<Object> values = new ArrayList<>();
				// Every other key is used as a column name in the SQL text as is. The same loop
				// collects the values in the same iteration order, so placeholders and values line
				// up. Example: keys CODE and ACTIVE yield "set CODE = ?, ACTIVE = ?" with values
				// bound at 1 and 2.
				for (Map.Entry<String, ContractPair> entry : etMap.entrySet()) {
					if (!entry.getKey().equals(EMBLEMTEMPLATE)) {
						String column = entry.getKey();
						Object value = entry.getValue().getContractValue();
						sqlUpdateStatement += column + " = ?, ";
						values.add(value);
					}
				}
				// Drops the trailing separator left by the loop before the WHERE clause is added.
				sqlUpdateStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlUpdateStatement);
				sqlUpdateStatement +=
					" where et.EMBLEMTEMPLATE_ID = ? ";
				stmt = con.prepareStatement(sqlUpdateStatement);
				int index = 1;
				for (Object value : values) {
					stmt.setObject(index++, value);
				}
				// The template ID fills the last placeholder, after all column values.
				stmt.setLong(index, etID);
				updatedRowCount = stmt.executeUpdate();
				// Each map's statement is closed before the next one is prepared, since stmt is
				// reassigned on every pass.
				DbUtils.close(stmt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return updatedRowCount > 0;
	}

	@Override
	public Map<Long, List<Map<String, ContractPair>>> collectCompliancyEntityEmblemTemplate(long contractID, List<Long> customerIds) throws ServerArchipelException {
		// No customers means no query; an empty map is returned.
		if (ABSCollectionsUtils.isEmpty(customerIds)) {
			return new HashMap<>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		Map<Long, List<Map<String, ContractPair>>> result = new HashMap<>();
		List<String> etColumnList = generateCommonContractColumns(Entity.EMBLEMTEMPLATE);
		try {
			sqlStatement = 
				"select et.CUSTOMER_ID, et.EMBLEMTEMPLATE_ID, cet.CONTRACTEMBTEMP_ID, ";
			for (String columnName : etColumnList) {
				// Each column is selected twice: the customer value under its own name and the
				// contract value under the synonym alias, so both can be read by name below.
				sqlStatement += "et." + columnName + ", " + "cet." + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
			}
			sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);
			sqlStatement +=
				"from EMBLEMTEMPLATE et " +
				"join CONTRACTEMBTEMPCUST cetc " +
				"on cetc.EMBLEMTEMPLATE_ID = et.EMBLEMTEMPLATE_ID " +
				"join CONTRACTEMBTEMP cet " +
				"on cet.CONTRACTEMBTEMP_ID = cetc.CONTRACTEMBTEMP_ID " +
				"where cet.CONTRACT_ID = ? and " + prepareConditionsForSqlInSplitted("et.CUSTOMER_ID", customerIds.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			for (Long id : customerIds) {
				stmt.setLong(index++, id);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Rows are grouped by the CUSTOMER_ID in column 1, and each group's list is
				// created on first use.
				long customerId = rs.getLong(1);
				List<Map<String, ContractPair>> etList = result.get(customerId);
				if (etList == null) {
					etList = new ArrayList<>();
					result.put(customerId, etList);
				}
				Map<String, ContractPair> etMap = new HashMap<>();
				// The key pair holds the customer template ID as value and the contract template
				// ID as contract value.
				etMap.put(EMBLEMTEMPLATE, new ContractPair<Long, Long>(rs.getLong(2), rs.getLong(3)));
				for (String columnName : etColumnList) {
					// castColumnValue is applied to both sides, so the two values of a pair share
					// one type per column.
					Object columnValue = castColumnValue(columnName, rs.getObject(columnName));
					Object columnContractValue = castColumnValue(columnName, rs.getObject(ContractCompliancyHelper.synonimAsContract(columnName)));
					etMap.put(columnName, new ContractPair<Object, Object>(columnValue, columnContractValue));
				}
				etList.add(etMap);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public List<Map<String, ContractPair>> collectCompliancyEntityEmblemTemplatePrice(List<Map<String, ContractPair>> etList) throws ServerArchipelException {
		List<Map<String, ContractPair>> etpList = new ArrayList<>();
		List<String> etpColumnList = generateCommonContractColumns(Entity.EMBLEMTEMPLATEPRICE);
		for (Map<String, ContractPair> et : etList) {
			Map<String, ContractPair> etpMap = new HashMap<>();
			long etID = (long) et.get(EMBLEMTEMPLATE).getValue();
			long etContractID = (long) et.get(EMBLEMTEMPLATE).getContractValue();
			etpMap.put(EMBLEMTEMPLATE, new ContractPair<Long, Long>(etID, etContractID));
			Map<String, List> columnMap = mapColumnToValueList(etpColumnList,
				"from EMBLEMTEMPLATEPRICE etp where etp.EMBLEMTEMPLATE_ID = ? order by etp.STARTDATE", etID);
			Map<String, List> columnMapContract = mapColumnToValueList(etpColumnList,
				"from CONTRACTEMBTEMPPRICE cetp where cetp.CONTRACTEMBTEMP_ID = ? order by cetp.STARTDATE", etContractID);
			for (String columnName : etpColumnList) {
				etpMap.put(columnName, new ContractPair<List, List>(columnMap.get(columnName), columnMapContract.get(columnName)));
			}
			etpList.add(etpMap);
		}
		return etpList;
	}

	@Override
	public List<Map<String, ContractPair>> collectCompliancyEntityEmblemTemplateLine(List<Map<String, ContractPair>> etList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<Map<String, ContractPair>> etlList = new ArrayList<>();
		List<String> etlColumnList = generateCommonContractColumns(Entity.EMBLEMTEMPLATELINE);
		// union of matched etl and cetl by CONTRACTEMBTEMPLINECUST
		sqlStatement =
			"select etl.EMBLEMTEMPLATELINE_ID, cetl.CONTRACTEMBTEMPLINE_ID, ";
		for (String columnName : etlColumnList) {
			sqlStatement += "etl." + columnName + ", " + "cetl." + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
		}
		sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);
		sqlStatement +=
			"from CONTRACTEMBTEMPLINECUST cetlc " +
			"join EMBLEMTEMPLATELINE etl " +
			"on cetlc.EMBLEMTEMPLATELINE_ID = etl.EMBLEMTEMPLATELINE_ID " +
			"join CONTRACTEMBTEMPLINE cetl " +
			"on cetlc.CONTRACTEMBTEMPLINE_ID = cetl.CONTRACTEMBTEMPLINE_ID " +
			"where etl.EMBLEMTEMPLATE_ID = ? and cetl.CONTRACTEMBTEMP_ID = ? ";
		// select unmatched active etl
		String sqlEtLeftJoinStatement =
			"select etl.EMBLEMTEMPLATELINE_ID, -1, ";
		for (String columnName : etlColumnList) {
			sqlEtLeftJoinStatement += "etl." + columnName + ", " + "null as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
		}
		sqlEtLeftJoinStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlEtLeftJoinStatement);
		sqlEtLeftJoinStatement +=
			"from EMBLEMTEMPLATELINE etl " +
			"where etl.EMBLEMTEMPLATE_ID = ? \r\n" +
			" and etl.ACTIVE = 'Y' \r\n"+
			" and not exists ( select 1 \r\n" +
			"                    from contractembtemplinecust cetlc, contractembtempline cetl \r\n" +
			"                    where  cetlc.emblemtemplateline_id = etl.emblemtemplateline_id \r\n" +
			"                    and cetlc.contractembtempline_id = cetl.contractembtempline_id \r\n" +
			"                    and cetl.contractembtemp_id = ? )";
		sqlStatement += " union " + sqlEtLeftJoinStatement;
		// select unmatched cetl
		String sqlCetLeftJoinStatement = 
			"select -1, cetl.CONTRACTEMBTEMPLINE_ID, ";
		for (String columnName : etlColumnList) {
			sqlCetLeftJoinStatement += "null, cetl." + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
		}
		sqlCetLeftJoinStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlCetLeftJoinStatement);
		sqlCetLeftJoinStatement +=
			"from CONTRACTEMBTEMPLINE cetl " +
			"where cetl.CONTRACTEMBTEMP_ID = ? and not exists ( select 1\r\n" +
			"                    from  contractembtemplinecust cetlc, emblemtemplateline etl\r\n" +
			"                    where cetlc.contractembtempline_id = cetl.contractembtempline_id\r\n" +
			"                    and  cetlc.emblemtemplateline_id = etl.emblemtemplateline_id\r\n" +
			"                    and etl.emblemtemplate_id = ?) ";
		sqlStatement += " union " + sqlCetLeftJoinStatement;
		// Sorting by the contract line ID puts unmatched customer lines, which carry -1, first.
		sqlStatement += " order by 2 ";
		for (Map<String, ContractPair> et : etList) {
			long etID = (long) et.get(EMBLEMTEMPLATE).getValue();
			long etContractID = (long) et.get(EMBLEMTEMPLATE).getContractValue();
			try {
				stmt = con.prepareStatement(sqlStatement);
				// The six placeholders come in query order: the linked part takes customer then
				// contract template ID, the unmatched customer part the same, and the unmatched
				// contract part contract then customer.
				stmt.setLong(1, etID);
				stmt.setLong(2, etContractID);
				stmt.setLong(3, etID);
				stmt.setLong(4, etContractID);
				stmt.setLong(5, etContractID);
				stmt.setLong(6, etID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					Map<String, ContractPair> etlMap = new HashMap<>();
					etlMap.put(EMBLEMTEMPLATE, new ContractPair<Long, Long>(etID, etContractID));
					// The line pair holds the customer line ID and the contract line ID, with -1
					// on the side that has no line.
					etlMap.put(EMBLEMTEMPLATELINE, new ContractPair<Long, Long>(rs.getLong(1), rs.getLong(2)));

					for (String columnName : etlColumnList) {
						Object columnValue = castColumnValue(columnName, rs.getObject(columnName));
						Object columnContractValue = castColumnValue(columnName, rs.getObject(ContractCompliancyHelper.synonimAsContract(columnName)));
						etlMap.put(columnName, new ContractPair<Object, Object>(columnValue, columnContractValue));
					}
					etlList.add(etlMap);
				}
				// Resources are closed after each template so the statement prepared on the next
				// pass starts fresh.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return etlList;
	}

	@Override
	public List<Map<String, ContractPair>> collectCompliancyEntityEmblemTemplateLinePrice(List<Map<String, ContractPair>> etlList) throws ServerArchipelException {
		List<Map<String, ContractPair>> etlecList = new ArrayList<>();
		List<String> etlecColumnList = generateCommonContractColumns(Entity.EMBLEMTEMPLATELINEPRICE);
		for (Map<String, ContractPair> etl : etlList) {
			Map<String, ContractPair> etlecMap = new HashMap<>();
			long etID = (long) etl.get(EMBLEMTEMPLATE).getValue();
			long etContractID = (long) etl.get(EMBLEMTEMPLATE).getContractValue();
			etlecMap.put(EMBLEMTEMPLATE, new ContractPair<Long, Long>(etID, etContractID));
			long etlID = (long) etl.get(EMBLEMTEMPLATELINE).getValue();
			long etlContractID = (long) etl.get(EMBLEMTEMPLATELINE).getContractValue();
			etlecMap.put(EMBLEMTEMPLATELINE, new ContractPair<Long, Long>(etlID, etlContractID));
			Map<String, List> columnMap = mapColumnToValueList(etlecColumnList,
				"from EMBLEMTEMPLATELINEPRICE etlp where etlp.EMBLEMTEMPLATELINE_ID = ? order by etlp.STARTDATE", etlID);
			Map<String, List> columnMapContract = mapColumnToValueList(etlecColumnList,
				"from CONTRACTEMBTEMPLINEPRICE cetlp where cetlp.CONTRACTEMBTEMPLINE_ID = ? order by cetlp.STARTDATE", etlContractID);
			for (String columnName : etlecColumnList) {
				etlecMap.put(columnName, new ContractPair<List, List>(columnMap.get(columnName), columnMapContract.get(columnName)));
			}
			etlecList.add(etlecMap);
		}
		return etlecList;
	}

	@Override
	public List<Map<String, ContractPair>> collectCompliancyEntityEmbroideryColor(List<Map<String, ContractPair>> etlList) throws ServerArchipelException {
		List<Map<String, ContractPair>> etlecList = new ArrayList<>();
		List<String> etlecColumnList = generateCommonContractColumns(Entity.EMBROIDERYCOLOR);
		for (Map<String, ContractPair> etl : etlList) {
			Map<String, ContractPair> etlecMap = new HashMap<>();
			long etID = (long) etl.get(EMBLEMTEMPLATE).getValue();
			long etContractID = (long) etl.get(EMBLEMTEMPLATE).getContractValue();
			etlecMap.put(EMBLEMTEMPLATE, new ContractPair<Long, Long>(etID, etContractID));
			long etlID = (long) etl.get(EMBLEMTEMPLATELINE).getValue();
			long etlContractID = (long) etl.get(EMBLEMTEMPLATELINE).getContractValue();
			etlecMap.put(EMBLEMTEMPLATELINE, new ContractPair<Long, Long>(etlID, etlContractID));
			Map<String, List> columnMap = mapColumnToValueList(etlecColumnList,
				"from EMBROIDERYCOLOR etlec where etlec.EMBLEMTEMPLATELINE_ID = ? order by etlec.SEQUENCENUMBER", etlID);
			Map<String, List> columnMapContract = mapColumnToValueList(etlecColumnList,
				"from CONTRACTEMBROIDERYCOLOR cetlec where cetlec.CONTRACTEMBTEMPLINE_ID = ? order by cetlec.SEQUENCENUMBER", etlContractID);
			for (String columnName : etlecColumnList) {
				etlecMap.put(columnName, new ContractPair<List, List>(columnMap.get(columnName), columnMapContract.get(columnName)));
			}
			etlecList.add(etlecMap);
		}
		return etlecList;
	}

	@Override
	public void removeContractCustomerEmblemTemplates(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String removeLinesStatement =
				"delete from CONTRACTEMBTEMPLINECUST " +
				"   where CONTRACTEMBTEMPLINE_ID in " +
				"         (select CETL.CONTRACTEMBTEMPLINE_ID from CONTRACTEMBTEMPLINE CETL join CONTRACTEMBTEMP CET on CET.CONTRACTEMBTEMP_ID = CETL.CONTRACTEMBTEMP_ID where CET.CONTRACT_ID = ?) " +
				"     and EMBLEMTEMPLATELINE_ID in " +
				"         (select ETL.EMBLEMTEMPLATELINE_ID from EMBLEMTEMPLATELINE ETL join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID where ET.CUSTOMER_ID = ?)";
			stmt = con.prepareStatement(removeLinesStatement);
			stmt.setLong(1, contractID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			String removeStatement =
				"delete from CONTRACTEMBTEMPCUST " + 
				"   where CONTRACTEMBTEMP_ID in " +
				"         (select CONTRACTEMBTEMP_ID from CONTRACTEMBTEMP where CONTRACT_ID = ?) " +
				"     and EMBLEMTEMPLATE_ID in " +
				"         (select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CUSTOMER_ID = ?)";
			stmt = con.prepareStatement(removeStatement);
			stmt.setLong(1, contractID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsEmblemTemplateUsingWorkOrder(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select 1 " +
				"                   from WORKORDERLINEEMBLEM WOLE " +
				"                   join EMBLEMTEMPLATELINE ETL on ETL.EMBLEMTEMPLATELINE_ID = WOLE.EMBLEMTEMPLATELINE_ID " +
				"                   join CONTRACTEMBTEMPLINECUST CETLC on CETLC.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID " +
				"                   join CONTRACTEMBTEMPLINE CETL on CETL.CONTRACTEMBTEMPLINE_ID = CETLC.CONTRACTEMBTEMPLINE_ID " +
				"                  where CETL.CONTRACTEMBTEMP_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// The finally block still closes the result set after the return value is taken.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of throwing.
		return false;
	}
}

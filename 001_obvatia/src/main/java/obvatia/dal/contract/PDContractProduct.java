package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentMisc;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {
	private IPDContractCompliancy pdContractCompliancy;
	private IPDContractCustomer pdContractCustomer;
	private IPDApplicationServer pdApplicationServer;
	private IPDContractComponentBgProtection pdContractComponentBgProtection;
	private IPDProduct pdProduct;
	private IPDContractProductBilling pdContractProductBilling;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDContractProduct() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean hasContractManagementBrand = this.systemSettingsAndModulesMgr
				.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("contract_id");
			// A missing contract_id condition becomes -1, which is the value that switches off the
			// per-contract columns and their bind variables.
			long contractId = co != null ? (long) co.value : -1;
			String sqlStatement = "select \n";
			if (isCountSelect(sc)) {
				sqlStatement += "count(cp.contractproduct_ID)\n";
			} else {
				sqlStatement += "CP.CONTRACTPRODUCT_ID, "
						+ "       CP.CONTRACT_ID, " + "       CP.PRODUCT_ID, "
						+ "       P.CODE, "
						+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?"))
						+ ", " + "       P.TYPEOFMERCHANDISE, " + "       P.PACKTYPE, "
						+ "       SD.SIZEDEFINITION_ID, " + "       SD.CODE, "
						+ getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?"))
						+ ", " + "       FM.FINISHINGMETHOD_ID, " + "       FM.CODE, "
						+ getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?"))
						+ ", "
						+ "       PG.CODE, "
						+ getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf("?"))
						+ ", " + "       CP.STARTDATE, " + "       CP.ENDDATE, "
						+ "       CP.SYSTEMUSER_ID, " + "       CP.TIMESTAMP, "
						+ "       CP.RELEASED, "
						+ addNotUsedAndNotDefinedSqlColumns(contractId)
						+ "       P.SALESONLY, "
						+ "       CPM.BRANDLESS, "
						+ "        CPB.BILLINGMETHOD";
			}

			sqlStatement += "  from CONTRACTPRODUCT CP \r\n"
					+ "  join PRODUCT P on P.PRODUCT_ID = CP.PRODUCT_ID \r\n"
					+ "     join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID \r\n"
					+ "     join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID \r\n"
					+ "     join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID \r\n"
					+ "     left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \r\n"
					+ "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID "
					+ "   where " + "    0 = 0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			long languageID = getSession().getCurrentLanguage().getID();
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the order their placeholders appear: the four language IDs
			// go into the description sub-selects in the column list, then the contract ID and two
			// dates fill the PRODUCTNOTDEFINED sub-select, and only after those come the caller's
			// where-clause values.
			if (!isCountSelect(sc)) {
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				// The three extra parameters exist only when a contract_id condition was given,
				// because addNotUsedAndNotDefinedSqlColumns adds its two CASE columns under the
				// same contractId > -1 test.
				if (contractId > -1) {
					stmt.setLong(index++, contractId);
					// The same current date is bound for both the start and end date checks, so a
					// contract customer counts when STARTDATE <= today and ENDDATE > today. A
					// customer whose end date is today is already excluded.
					Date currentDate = Date.valueOf(LocalDate.now());
					stmt.setDate(index++, currentDate);
					stmt.setDate(index++, currentDate);
				}
			}

			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}

			rs = stmt.executeQuery();
			// The list is sized from the driver's fetch size, not from a row count. A count select
			// returns a one-element list holding the count as a Long.
			al = new ArrayList(rs.getFetchSize());
			// For a count select the method returns only from inside this branch. If there is no
			// row, it falls through to the row loop, which then finds nothing.
			if (isCountSelect(sc) && rs.next()) {
				al.add(rs.getLong(1));
				return al;
			}
			while (rs.next()) {
				index = 1;
				ContractProduct contractproduct;

				contractproduct = new ContractProduct(rs.getLong(index++));
				contractproduct.setContract(new Contract(rs.getLong(index++)));
				contractproduct.setProduct(new Product(rs.getLong(index++)));
				contractproduct.getProduct().setCode(rs.getString(index++));
				contractproduct.getProduct().setDescription(rs.getString(index++));
				contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				contractproduct.getProduct().setPackType(rs.getInt(index++));
				contractproduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				contractproduct.getSizeDefinition().setCode(rs.getString(index++));
				contractproduct.getSizeDefinition().setDescription(rs.getString(index++));
				contractproduct.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				contractproduct.getFinishingMethod().setCode(rs.getString(index++));
				contractproduct.getFinishingMethod().setDescription(rs.getString(index++));
				ProductGroup pg = new ProductGroup();
				pg.setCode(rs.getString(index++));
				pg.setDescription(rs.getString(index++));
				contractproduct.getProduct().setProductGroup(pg);
				contractproduct.setStartDate(rs.getDate(index++));
				contractproduct.setEndDate(rs.getDate(index++));
				contractproduct.setSystemUserID(rs.getLong(index++));
				contractproduct.setTimestamp(rs.getTimestamp(index++));
				contractproduct.setReleased("Y".equals(rs.getString(index++)));
				// Both flags are read on every row, but their columns are in the select only when
				// a contract ID was given. Without one, these reads shift onto the SALESONLY,
				// BRANDLESS and BILLINGMETHOD columns, so the result is only consistent when
				// filtering by contract.
				contractproduct.setNotUsed("Y".equals(rs.getString(index++)));
				contractproduct.setNotDefinedForAllCustomers("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
				contractproduct.setBrandless("Y".equals(rs.getString(index++)));
				
				// The available-customer lookup runs one extra query per row, and only for
				// released products that are not defined for all customers. Brand matching applies
				// only when the brand module is on and the product is not brandless.
				if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers()) {
					contractproduct.setExistsAvailableCustomers(pdContractCustomer.existsAvailableContractCustomersForAddingProduct(contractproduct.getContract().getID(), contractproduct.getID(), hasContractManagementBrand && !contractproduct.isBrandless()));
				}
				contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
				// Plain getInt(index) without increment, because this is the last column. A null
				// BILLINGMETHOD from the outer join is read as 0.
				contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index));
				al.add(contractproduct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds the NOT_USED and PRODUCTNOTDEFINED columns, each ending with a comma so the column
	 * list continues. NOT_USED is 'Y' when no CONTRACTPRODUCTPLPC row references the contract
	 * product. PRODUCTNOTDEFINED is 'Y' when at least one currently active contract customer has
	 * no matching per-customer product-list entry for the same product, size and finishing method.
	 * ROWNUM = 1 stops the count after the first such customer, so the count is only ever 0 or 1.
	 * Without a contract ID it returns an empty string, and this adds three fewer bind variables.
	 */
	private static String addNotUsedAndNotDefinedSqlColumns(long contractId) {
		return contractId > -1 ? "case (select 1 from DUAL "
				+ "          where not exists "
				+ "         (select 1 "
				+ "            from CONTRACTPRODUCTPLPC CPLPC "
				+ "            where CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)) "
				+ "         when 1 then 'Y' "
				+ "         else  'N' "
				+ "   end as NOT_USED, "
				+ "   case (select count(*) "
				+ "       from (select CC.CUSTOMER_LINK_ID "
				+ "               from CONTRACTCUSTOMER CC "
				+ "              where CC.CONTRACT_ID = ? "
				+ "               and CC.STARTDATE <= ? "
				+ "               and CC.ENDDATE > ?) CCV "
				+ "      where not exists (select 1 "
				+ "               from CONTRACTPRODUCTPLPC CPLPC "
				+ "              where CPLPC.CONTRACTPRODUCT_ID = "
				+ "                    CP.CONTRACTPRODUCT_ID "
				+ "                and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any "
				+ "              (select PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ "                       from PRODUCTLISTPERCUSTOMER PLPC "
				+ "                      where PLPC.CUSTOMER_ID = "
				+ "                            CCV.CUSTOMER_LINK_ID "
				+ "                        and PLPC.PRODUCT_ID = "
				+ "                            CP.PRODUCT_ID "
				+ "                        and PLPC.SIZEDEFINITION_ID = "
				+ "                            CP.SIZEDEFINITION_ID "
				+ "                        and PLPC.FINISHINGMETHOD_ID = "
				+ "                            CP.FINISHINGMETHOD_ID)) "
				+ "        and ROWNUM = 1) "
				+ "     when 1 then 'Y' "
				+ "     else 'N' "
				+ "   end as PRODUCTNOTDEFINED, " : "";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProduct contractproduct) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			long languageID = getSession().getCurrentLanguage().getID();
			// Positions 1 to 4 are the language IDs for the description sub-selects in LOAD, and 5
			// is the contract product's key.
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			stmt.setLong(5, contractproduct.getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				// Starts at 2 because column 1 is the ID the caller already set on the object.
				index = 2;
				contractproduct.setContract(new Contract(rs.getLong(index++)));
				contractproduct.setProduct(new Product(rs.getLong(index++)));
				contractproduct.getProduct().setCode(rs.getString(index++));
				contractproduct.getProduct().setDescription(rs.getString(index++));
				contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				contractproduct.getProduct().setPack("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setPackType(rs.getInt(index++));
				contractproduct.getProduct().setChargeLossForPool("Y".equals(rs.getString(index++)));
				contractproduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				contractproduct.getSizeDefinition().setCode(rs.getString(index++));
				contractproduct.getSizeDefinition().setDescription(rs.getString(index++));
				contractproduct.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				contractproduct.getFinishingMethod().setCode(rs.getString(index++));
				contractproduct.getFinishingMethod().setDescription(rs.getString(index++));
				ProductGroup pg = new ProductGroup(rs.getLong(index++));
				pg.setCode(rs.getString(index++));
				pg.setPriceCheck(rs.getInt(index++));
				pg.setDescription(rs.getString(index++));
				contractproduct.getProduct().setProductGroup(pg);
				// The billing method 6 info is loaded while the row is still being read, right
				// after the product group is attached.
				pdProduct.loadBillingMethod6Info(contractproduct.getProduct());
				contractproduct.setStartDate(rs.getDate(index++));
				contractproduct.setEndDate(rs.getDate(index++));
				contractproduct.setSystemUserID(rs.getLong(index++));
				contractproduct.setTimestamp(rs.getTimestamp(index++));
				contractproduct.setReleased("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setMaterialMaintenanceProtection(rs.getInt(index++));
				// These two flags come from separate queries rather than from LOAD's columns, so
				// the index is not advanced here.
				contractproduct.setNotDefinedForAllCustomers(isProductNotDefinedForAllCustomers(contractproduct));
				contractproduct.setNotUsed(isContractProductNotUsed(contractproduct));
				contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
				contractproduct.setBrandless("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setMMPDefaultPercentage(rs.getDouble(index++));
				contractproduct.getProduct().setAutoSoil("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setMaterialLossProtection(rs.getInt(index++));
				contractproduct.getProduct().setAutoReplacement(rs.getDouble(index++));
				contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
				contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index));
				if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers()) {
					boolean hasContractManagementBrand = this.systemSettingsAndModulesMgr
							.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
					contractproduct.setExistsAvailableCustomers(pdContractCustomer
							.existsAvailableContractCustomersForAddingProduct(
									contractproduct.getContract().getID(), contractproduct.getID(),
									hasContractManagementBrand && !contractproduct.isBrandless()));
				}
			} else {
				// An empty result is reported as a no-data SQLException, so callers treat a
				// missing record the same way as in store.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(ContractProduct contractproduct) throws ServerArchipelException {
		contractproduct.setDtoContractForContractProduct(
				getAllContractInfoForContractProduct(contractproduct.getContract().getID()));
		pdProduct.loadUniqueItemServiceInfo(contractproduct.getProduct());
	}

	/**
	 * Shared body of create and store. For a create, the new ID takes parameter 1 and is returned.
	 * For a store, the same fields shift down by one and the ID is bound last as the key, so the
	 * INSERT and UPDATE statements must list the columns in this same order. A store returns 0.
	 */
	public long createOrStore(PreparedStatement stmt, ContractProduct contractproduct,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCT");
			} catch (Exception ex) {
				// Any failure to get the next ID is reported as a single localized message, and
				// the original cause is dropped.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			contractproduct.setID(id);
			stmt.setLong(1, contractproduct.getID());
			index++;
		}
		stmt.setLong(index++, contractproduct.getContract().getID());
		stmt.setLong(index++, contractproduct.getProduct().getID());
		stmt.setLong(index++, contractproduct.getSizeDefinition().getID());
		stmt.setLong(index++, contractproduct.getFinishingMethod().getID());
		stmt.setDate(index++, contractproduct.getStartDate());
		stmt.setDate(index++, contractproduct.getEndDate());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the server's current time, not the value carried on the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, (contractproduct.isReleased() ? "Y" : "N"));
		if (!createOperation) {
			stmt.setLong(index++, contractproduct.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row is reported as no-data. A create is not checked for its
		// row count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID)
			throws Exception {
		return createOrStore(stmt, contractproduct, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID)
			throws Exception {
		createOrStore(stmt, contractproduct, sysUserID, false);
	}

	/**
	 * Creates the dependent records for a new contract product: billing, additional billing, order
	 * delivery, miscellaneous and delivery-frequency records always, plus budget protection and
	 * image care only when those modules are present. Compliancy rules are looked up by the keys
	 * 10 to 15 and 18. A missing key falls back to 999.
	 */
	@Override
	protected void actionsAfterCreatePO(ContractProduct obj) throws ServerArchipelException {
		boolean hasIMAGECARE = false;
		boolean hasBUDGETPROTECTION = false;
		boolean hasUNFCUSTOM = false;
		boolean hasUNIQUEITEMSERVICE = false;
		float ssAUTOSOILPERC = 0;
		try {
			// If the setting cannot be read, the auto-soil percentage stays 0 and creation goes
			// on.
			ssAUTOSOILPERC = this.systemSettingsAndModulesMgr.getFloatSettingValue("AUTOSOILPERC");
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1,
					" can not read system setting BUDGETPROTECTIONGLPPERC");
		}

		hasIMAGECARE = this.systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
		hasBUDGETPROTECTION = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
		hasUNFCUSTOM = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		hasUNIQUEITEMSERVICE = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		HashMap<Integer, Integer> compliancyRules = pdContractCompliancy
				.getCompliancyRulesForContractProductGroups(obj.getContract().getID());
		// creating basic data for contract product..
		ContractProductBilling cpb = new ContractProductBilling(obj.getID());
		Integer ruleInteger = compliancyRules.get(10);
		int rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		cpb.setCompliancyRule(rule);
		ruleInteger = compliancyRules.get(11);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		cpb.setCompliancyRulePricing(rule);
		cpb.setProduct(obj.getProduct());
		cpb.setSizeDefinition(obj.getSizeDefinition() != null ? obj.getSizeDefinition() : null);
		// Sales-only products get billing method 4. All others keep the default of
		// ContractProductBilling.
		if (cpb.getProduct().isSalesOnly()) {
			cpb.setBillingMethod(4);
		}
		this.genericCreate(cpb, ContractProductBilling.class);
		ContractProductAddBilling cpab = new ContractProductAddBilling(obj.getID());
		List<ResidualValueScheme> possibleResidualValueSchemes = genericGetAll(null,
				ResidualValueScheme.class);
		// A residual value scheme is preset only when exactly one exists. With none or several,
		// the field is left for the user.
		if (possibleResidualValueSchemes != null && possibleResidualValueSchemes.size() == 1) {
			cpab.setResidualValueScheme(possibleResidualValueSchemes.get(0));
		}
		this.genericCreate(cpab, ContractProductAddBilling.class);

		ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(obj.getID());
		ruleInteger = compliancyRules.get(12);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		ContractComponentMisc cm = new ContractComponentMisc(obj.getContract().getID());
		// The contract-level misc record is created on first use if loading it fails for any
		// reason. Its flags then decide soil counting and web ordering below.
		try {
			this.genericLoad(cm, ContractComponentMisc.class);
		} catch (Exception e) {
			this.genericCreate(cm, ContractComponentMisc.class);
		}
		cpod.setSoilCountMethod(cm.isSoilCount() ? obj.getProduct().getSoilCountMethod() : 0);
		cpod.setAutoSoilPercentage(obj.getProduct().isAutoSoil() ? ssAUTOSOILPERC : 0.0);
		cpod.setCompliancyRule(rule);
		// When the unique-item module is on, every product is coded uniquely. Otherwise only
		// merchandise type 2 is.
		if (hasUNIQUEITEMSERVICE && obj.getProduct().getTypeOfMerchandise() != 2) {
			cpod.setCodeUniquely(Boolean.TRUE);
		} else {
			cpod.setCodeUniquely(obj.getProduct().getTypeOfMerchandise() == 2);
		}
		cpod.setAutomaticSales(obj.getProduct().getTypeOfMerchandise() == 3);
		cpod.setOrderViaWeb(obj.getProduct().getTypeOfMerchandise() == 2 && cm.isInternetOrdering());
		setExchangeMethodOnCPOD(cpod);
		this.genericCreate(cpod, ContractProductOrderDelivery.class);
		
		ContractProductMiscellaneous cpm = new ContractProductMiscellaneous(obj.getID());
		ruleInteger = compliancyRules.get(13);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		cpm.setCompliancyRule(rule);
		Contract contract = obj.getContract();
		// Products on an unbranded contract start out brandless.
		cpm.setBrandless(!contract.isBranded());
		this.genericCreate(cpm, ContractProductMiscellaneous.class);
		
		if (hasBUDGETPROTECTION) {
			ContractProductBgProtection cpbg = new ContractProductBgProtection(obj.getID());
			ruleInteger = compliancyRules.get(14);
			rule = ruleInteger != null ? ruleInteger.intValue() : 999; //Budget protection compliancy rule
			cpbg.setCompliancyRule(rule);

			// Default budget protection values are applied only without the UNFCUSTOM module, and
			// they are based on the billing record created above.
			if (!hasUNFCUSTOM) {
				this.setDefaultBudgetProtection(obj, cpbg, cpb);
			}
			this.genericCreate(cpbg, ContractProductBgProtection.class);
		}

		if (hasIMAGECARE) {
			ContractProductImageCare cpim = new ContractProductImageCare(obj.getID());
			ruleInteger = compliancyRules.get(15);
			rule = ruleInteger != null ? ruleInteger.intValue() : 999; //ImageCare compliancy rule
			cpim.setCompliancyRule(rule);
			this.genericCreate(cpim, ContractProductImageCare.class);
		}

		ContractProductDelFreqCompl cpdfc = new ContractProductDelFreqCompl(obj.getID());
		ruleInteger = compliancyRules.get(18);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999; //Delivery frequency compliancy rule
		cpdfc.setCompliancyRule(rule);
		this.genericCreate(cpdfc, ContractProductDelFreqCompl.class);
	}
}

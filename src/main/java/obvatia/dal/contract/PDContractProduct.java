/*
 * Stores contract product rows and reads them back, together with their product, size, finishing
 * method and component data, for the contract screens, the compliancy checks and the route app
 * exports. The constructor builds the insert, update, delete, single-row select and lock
 * statements into the CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields inherited from
 * PersistenceDelegate; loadInfo, create and store then bind those statements in the column order
 * the builders fix. After a create, actionsAfterCreatePO writes the companion billing, delivery,
 * miscellaneous and optional protection rows, and it reads the contract's compliancy rules and
 * settings to seed them. Each query takes its connection from Transaction.getConnection() and
 * passes failures to ExceptionHandlerServer. The compliancy queries return each attribute as a
 * "customer value/contract value" string, which processProductAttributesCompliancyStatus splits
 * and compares.
 */
package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractComponentMisc;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.contract.ContractProductPricing;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.contract.IContractBgProtectionGroupFields;
import obvatia.bl.contract.IContractBillingGroupFields;
import obvatia.bl.contract.IContractImageCareGroupFields;
import obvatia.bl.contract.IContractLogisticsGroupFields;
import obvatia.bl.contract.IContractMiscellaneousGroupFields;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.webservices.ra.RAMobileContractHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.billing.bm6.IPDContractProductBM6;
import obvatia.dal.billing.bm6.PDContractProductBM6;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOContractForContractProduct;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProduct extends PersistenceDelegate<ContractProduct> implements IPDContractProduct {
	/**
	 * Collaborating delegates and the settings manager. Nothing in this class assigns them, and
	 * every use below dereferences them directly, so they must be set before any method that needs
	 * them is called.
	 */
	private IPDContractCompliancy pdContractCompliancy;
	/**
	 * Used to ask whether customers remain to whom a released, not-yet-assigned contract product
	 * can still be added.
	 */
	private IPDContractCustomer pdContractCustomer;
	/**
	 * Used by the garment budget protection defaults to read single column values by table, column
	 * and key.
	 */
	private IPDApplicationServer pdApplicationServer;
	/**
	 * Gives the contract-level budget protection component that the product-level protection
	 * defaults are copied from.
	 */
	private IPDContractComponentBgProtection pdContractComponentBgProtection;
	/**
	 * Gives the product details that this class needs beyond its own queries: the billing method 6
	 * info, the unique item service info, the material protection info and the exchange method.
	 */
	private IPDProduct pdProduct;
	/**
	 * Used by setExchangeMethodOnCPOD to reread the billing row that actionsAfterCreatePO has just
	 * created.
	 */
	private IPDContractProductBilling pdContractProductBilling;
	/**
	 * Module switches and system settings. They are read at call time, so a change in the settings
	 * affects the next query without a restart.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds the five statements once per instance. Their placeholder order is the contract
	 * between the builders below and createOrStore and loadInfo, so a column added in one place
	 * must be added in the matching binder.
	 */
	public PDContractProduct() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Lists contract products that match the selection criteria, or returns a one-element list
	 * holding the count for a count select. Placeholders must be bound in text order: four
	 * language IDs for the description subselects, then, when the criteria name a contract, the
	 * three placeholders inside the computed columns, and last the criteria's own bind variables
	 * continuing from the same index. A released product that is not yet assigned to every active
	 * customer triggers one extra query per row to check for customers who can still receive it.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// Read once, before the loop, so every row in the same call uses the same brand-module
		// flag.
		boolean hasContractManagementBrand = this.systemSettingsAndModulesMgr
				.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
		try {
			// The contract_id condition's value is cast straight to long. Without that condition
			// contractId stays -1, which drops the two computed columns and their three
			// placeholders.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("contract_id");
			long contractId = co != null ? (long) co.value : -1;
			String sqlStatement = "select \n";
			// A count select replaces the whole column list with one count, so none of the
			// description placeholders appear and none are bound later.
			if (isCountSelect(sc)) {
				sqlStatement += "count(cp.contractproduct_ID)\n";
			} else {
				sqlStatement += "CP.CONTRACTPRODUCT_ID, "
						+ "       CP.CONTRACT_ID, " + "       CP.PRODUCT_ID, "
						+ "       P.CODE, "
						+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?")
						+ ", " + "       P.TYPEOFMERCHANDISE, " + "       P.PACKTYPE, "
						+ "       SD.SIZEDEFINITION_ID, " + "       SD.CODE, "
						+ getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?")
						+ ", " + "       FM.FINISHINGMETHOD_ID, " + "       FM.CODE, "
						+ getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?")
						+ ", "
						+ "       PG.CODE, "
						+ getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", "?")
						+ ", " + "       CP.STARTDATE, " + "       CP.ENDDATE, "
						+ "       CP.SYSTEMUSER_ID, " + "       CP.TIMESTAMP, "
						+ "       CP.RELEASED, "
						+ addNotUsedAndNotDefinedSqlColumns(contractId)
						+ "       P.SALESONLY, "
						+ "       CPM.BRANDLESS, "
						+ "        CPB.BILLINGMETHOD";
			}

			// "0 = 0" gives the where clause a fixed first term, so the optional criteria can
			// always be appended with " AND ".
			sqlStatement += "  from CONTRACTPRODUCT CP \r\n"
					+ "  join PRODUCT P on P.PRODUCT_ID = CP.PRODUCT_ID \r\n"
					+ "     join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID \r\n"
					+ "     join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID \r\n"
					+ "     join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID \r\n"
					+ "     left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \r\n"
					+ "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID "
					+ "   where " + "    0 = 0 ";

			// getSQLWhere returns null when the criteria add no conditions; the clause and its
			// bindings are then skipped.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			// The four description subselects each take the session language, in the order
			// product, size definition, finishing method, product group.
			long languageID = getSession().getCurrentLanguage().getID();
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			if (!isCountSelect(sc)) {
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				stmt.setLong(index++, languageID);
				// These three values fill the contract ID, CC.STARTDATE <= ? and CC.ENDDATE > ? of
				// the PRODUCTNOTDEFINED column. Because the end date test is strict, a customer
				// whose contract customer row ends today already counts as inactive.
				if (contractId > -1) {
					stmt.setLong(index++, contractId);
					Date currentDate = Date.valueOf(LocalDate.now());
					stmt.setDate(index++, currentDate);
					stmt.setDate(index++, currentDate);
				}
			}

			// doBindVariables continues from the index reached so far. For a non-count select with
			// a contract that index is 8: the four language IDs took 1 to 4 and the
			// computed-column values took 5 to 7.
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
			}

			rs = stmt.executeQuery();
			// getFetchSize only sizes the list's initial capacity; the list still grows as rows
			// are added.
			al = new ArrayList(rs.getFetchSize());
			// For a count the single Long is returned at once and the row loop below is never
			// reached.
			if (isCountSelect(sc) && rs.next()) {
				al.add(rs.getLong(1));
				return al;
			}
			while (rs.next()) {
				index = 1;
				ContractProduct contractproduct;

				// Columns are read strictly in select order, so the reads below must follow the
				// column list built above one for one.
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
				// The list query selects no PRODUCTGROUP_ID, so the product group is built without
				// an ID and carries only its code and description.
				ProductGroup pg = new ProductGroup();
				pg.setCode(rs.getString(index++));
				pg.setDescription(rs.getString(index++));
				contractproduct.getProduct().setProductGroup(pg);
				contractproduct.setStartDate(rs.getDate(index++));
				contractproduct.setEndDate(rs.getDate(index++));
				contractproduct.setSystemUserID(rs.getLong(index++));
				contractproduct.setTimestamp(rs.getTimestamp(index++));
				// Flags are stored as 'Y'/'N'. Any other value, null included, reads as false.
				contractproduct.setReleased("Y".equals(rs.getString(index++)));
				contractproduct.setNotUsed("Y".equals(rs.getString(index++)));
				contractproduct.setNotDefinedForAllCustomers("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
				contractproduct.setBrandless("Y".equals(rs.getString(index++)));
				
				// The customer check runs only for rows that need it. The brand restriction is
				// passed as true only when the brand module is on and the product is not
				// brandless.
				if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers()) {
					contractproduct.setExistsAvailableCustomers(pdContractCustomer.existsAvailableContractCustomersForAddingProduct(contractproduct.getContract().getID(), contractproduct.getID(), hasContractManagementBrand && !contractproduct.isBrandless()));
				}
				// The billing method is the last column, so it is read at the current index
				// without advancing.
				contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
				contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index));
				al.add(contractproduct);
			}
		} catch (Exception e) {
			// The return after a failure depends on ExceptionHandlerServer.handle. If it returns,
			// al is still null when the failure came before the query ran, or holds the rows read
			// so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds the NOT_USED and PRODUCTNOTDEFINED columns, which only make sense for a known
	 * contract. NOT_USED is 'Y' when no CONTRACTPRODUCTPLPC row links the contract product.
	 * PRODUCTNOTDEFINED counts the customers that are active on the contract today and lack a
	 * linked product list entry for the same product, size and finishing method; ROWNUM = 1 caps
	 * the count at 1, so 'Y' means at least one such customer. The text adds three placeholders
	 * and ends with a comma so the caller can append the next column. For contractId -1 it returns
	 * an empty string.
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

	/**
	 * Fills an existing ContractProduct from the LOAD statement built by getSQLSelectOneRecord.
	 * Positions 1 to 4 take the session language for the four description subselects and position
	 * 5 takes the contract product ID. Unlike most methods here, errors reach the caller: a
	 * missing row becomes an SQLException with the NO_DATA_FOUND code. Only the result set is
	 * closed, because the statement belongs to the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProduct contractproduct) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			stmt.setLong(5, contractproduct.getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2, since column 1 is the contract product ID the object
				// already carries.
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
				// This query does select the product group ID and PRICECHECK, so the group here is
				// fuller than the one built in getCollection.
				ProductGroup pg = new ProductGroup(rs.getLong(index++));
				pg.setCode(rs.getString(index++));
				pg.setPriceCheck(rs.getInt(index++));
				pg.setDescription(rs.getString(index++));
				contractproduct.getProduct().setProductGroup(pg);
				// This call reads nothing from the result set; it only completes the product, so
				// the column index carries on unchanged.
				pdProduct.loadBillingMethod6Info(contractproduct.getProduct());
				contractproduct.setStartDate(rs.getDate(index++));
				contractproduct.setEndDate(rs.getDate(index++));
				contractproduct.setSystemUserID(rs.getLong(index++));
				contractproduct.setTimestamp(rs.getTimestamp(index++));
				contractproduct.setReleased("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setMaterialMaintenanceProtection(rs.getInt(index++));
				// Both flags come from separate queries rather than columns, so the index is not
				// advanced between them. Each costs one more round trip, and each needs the
				// contract, product, size and finishing method that were set above.
				contractproduct.setNotDefinedForAllCustomers(isProductNotDefinedForAllCustomers(contractproduct));
				contractproduct.setNotUsed(isContractProductNotUsed(contractproduct));
				contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
				contractproduct.setBrandless("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setMMPDefaultPercentage(rs.getDouble(index++));
				contractproduct.getProduct().setAutoSoil("Y".equals(rs.getString(index++)));
				contractproduct.getProduct().setMaterialLossProtection(rs.getInt(index++));
				contractproduct.getProduct().setAutoReplacement(rs.getDouble(index++));
				contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
				// The last column is read without advancing the index.
				contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index));
				// Same follow-up as in getCollection, but the brand module is read only when a row
				// needs it.
				if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers()) {
					boolean hasContractManagementBrand = this.systemSettingsAndModulesMgr
							.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
					contractproduct.setExistsAvailableCustomers(pdContractCustomer
							.existsAvailableContractCustomersForAddingProduct(
									contractproduct.getContract().getID(), contractproduct.getID(),
									hasContractManagementBrand && !contractproduct.isBrandless()));
				}
			} else {
				// The empty reason and state leave only the NO_DATA_FOUND vendor code, which the
				// caller can test to tell a missing row from other SQL errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Adds the contract-wide settings and the unique item service info. It expects the contract
	 * and product to be set on the object already, as loadInfo leaves them.
	 */
	@Override
	public void loadDetails(ContractProduct contractproduct) throws ServerArchipelException {
		contractproduct.setDtoContractForContractProduct(
				getAllContractInfoForContractProduct(contractproduct.getContract().getID()));
		pdProduct.loadUniqueItemServiceInfo(contractproduct.getProduct());
	}

	/**
	 * Shared body of create and store. On create the new ID is bound at position 1 and the nine
	 * data columns follow; on update the data columns take positions 1 to 9 and the ID goes last
	 * into the where clause. For example, released is bound at position 10 on insert and at 9 on
	 * update. Returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, ContractProduct contractproduct,
			long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// A failure to get the next ID is reported with a localized message; the original
				// exception is not passed on.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The ID is set on the object before the insert runs, so actionsAfterCreatePO and the
			// caller both see it.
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
		// User and current time are written on every create and update; the lock statement reads
		// these two columns back.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, (contractproduct.isReleased() ? "Y" : "N"));
		if (!createOperation) {
			stmt.setLong(index++, contractproduct.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that hits no row means the record is gone, and it is reported as
		// NO_DATA_FOUND. The row count of an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Always inserts; the returned value is the ID taken from CONTRACTPRODUCT's sequence.
	 */
	@Override
	public long create(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID)
			throws Exception {
		return createOrStore(stmt, contractproduct, sysUserID, true);
	}

	/**
	 * Always updates by the object's own ID; the value returned by createOrStore is ignored.
	 */
	@Override
	public void store(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID)
			throws Exception {
		createOrStore(stmt, contractproduct, sysUserID, false);
	}

	/**
	 * Creates the companion rows of a newly inserted contract product: billing, additional
	 * billing, order delivery, miscellaneous and delivery-frequency compliancy in every case,
	 * budget protection and image care only when those modules are on. Each row takes its
	 * compliancy rule from the contract's rule map under a fixed group number, or 999 when the
	 * contract holds no rule for that group. The order matters: the billing and order delivery
	 * rows must exist before the exchange method and the garment protection defaults read them
	 * back.
	 */
	@Override
	protected void actionsAfterCreatePO(ContractProduct obj) throws ServerArchipelException {
		boolean hasIMAGECARE = false;
		boolean hasBUDGETPROTECTION = false;
		boolean hasUNFCUSTOM = false;
		boolean hasUNIQUEITEMSERVICE = false;
		// A failure to read the auto-soil setting is only logged, and the percentage stays 0.
		float ssAUTOSOILPERC = 0;
		try {
			ssAUTOSOILPERC = this.systemSettingsAndModulesMgr.getFloatSettingValue("AUTOSOILPERC");
		} catch (Exception e1) {
			ExceptionHandlerServer.handleWithLogOnly(e1,
					" can not read system setting BUDGETPROTECTIONGLPPERC");
		}

		hasIMAGECARE = this.systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
		hasBUDGETPROTECTION = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
		hasUNFCUSTOM = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		hasUNIQUEITEMSERVICE = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		// Maps group number to compliancy rule for the contract's product groups. The map is used
		// with get() only, so a missing key falls back to 999.
		HashMap<Integer, Integer> compliancyRules = pdContractCompliancy
				.getCompliancyRulesForContractProductGroups(obj.getContract().getID());
		// creating basic data for contract product..
		ContractProductBilling cpb = new ContractProductBilling(obj.getID());
		// Group 10 sets the billing rule and group 11 the pricing rule; both are stored on the
		// same billing row.
		Integer ruleInteger = compliancyRules.get(10);
		int rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		cpb.setCompliancyRule(rule);
		ruleInteger = compliancyRules.get(11);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		cpb.setCompliancyRulePricing(rule);
		cpb.setProduct(obj.getProduct());
		cpb.setSizeDefinition(obj.getSizeDefinition() != null ? obj.getSizeDefinition() : null);
		// A sales-only product starts with billing method 4; every other product keeps the billing
		// row's default method.
		if (cpb.getProduct().isSalesOnly()) {
			cpb.setBillingMethod(4);
		}
		// The billing row is created before the order delivery row, because
		// setExchangeMethodOnCPOD reads it back by the same ID.
		this.genericCreate(cpb, ContractProductBilling.class);
		ContractProductAddBilling cpab = new ContractProductAddBilling(obj.getID());
		List<ResidualValueScheme> possibleResidualValueSchemes = genericGetAll(null,
				ResidualValueScheme.class);
		// A residual value scheme is preset only when exactly one exists. With none, or with
		// several to choose from, it is left unset.
		if (possibleResidualValueSchemes != null && possibleResidualValueSchemes.size() == 1) {
			cpab.setResidualValueScheme(possibleResidualValueSchemes.get(0));
		}
		this.genericCreate(cpab, ContractProductAddBilling.class);

		ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(obj.getID());
		ruleInteger = compliancyRules.get(12);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		ContractComponentMisc cm = new ContractComponentMisc(obj.getContract().getID());
		// The contract's misc component is loaded. If the load fails for any reason, a new row
		// with defaults is created and its defaults drive the soil count and internet ordering
		// choices below.
		try {
			this.genericLoad(cm, ContractComponentMisc.class);
		} catch (Exception e) {
			this.genericCreate(cm, ContractComponentMisc.class);
		}
		// The product's soil count method is copied only when the contract counts soil, and auto
		// soil uses the system percentage only for auto-soil products; otherwise both stay 0.
		cpod.setSoilCountMethod(cm.isSoilCount() ? obj.getProduct().getSoilCountMethod() : 0);
		cpod.setAutoSoilPercentage(obj.getProduct().isAutoSoil() ? ssAUTOSOILPERC : 0.0);
		cpod.setCompliancyRule(rule);
		// With the unique item service module on, this always ends with true: types other than 2
		// take the first branch and type 2 takes the second. With the module off, only type 2 is
		// coded uniquely.
		if (hasUNIQUEITEMSERVICE && obj.getProduct().getTypeOfMerchandise() != 2) {
			cpod.setCodeUniquely(Boolean.TRUE);
		} else {
			cpod.setCodeUniquely(obj.getProduct().getTypeOfMerchandise() == 2);
		}
		// Type 3 sells automatically, and type 2 can be ordered via the web only when the contract
		// allows internet ordering.
		cpod.setAutomaticSales(obj.getProduct().getTypeOfMerchandise() == 3);
		cpod.setOrderViaWeb(obj.getProduct().getTypeOfMerchandise() == 2 && cm.isInternetOrdering());
		// Runs after the flags above. It reads the product and billing by the order delivery ID,
		// which equals the contract product ID, and sets only the exchange fields.
		setExchangeMethodOnCPOD(cpod);
		this.genericCreate(cpod, ContractProductOrderDelivery.class);
		
		ContractProductMiscellaneous cpm = new ContractProductMiscellaneous(obj.getID());
		ruleInteger = compliancyRules.get(13);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999;
		cpm.setCompliancyRule(rule);
		Contract contract = obj.getContract();
		// A product on a branded contract starts with a brand; one on an unbranded contract starts
		// brandless.
		cpm.setBrandless(!contract.isBranded());
		this.genericCreate(cpm, ContractProductMiscellaneous.class);
		
		// Group 14 gives the budget protection rule.
		if (hasBUDGETPROTECTION) {
			ContractProductBgProtection cpbg = new ContractProductBgProtection(obj.getID());
			ruleInteger = compliancyRules.get(14);
			rule = ruleInteger != null ? ruleInteger.intValue() : 999; //Budget protection compliancy rule
			cpbg.setCompliancyRule(rule);

			// Defaults are copied from the contract only when UNFCUSTOM is off; otherwise the row
			// is created holding only its rule.
			if (!hasUNFCUSTOM) {
				this.setDefaultBudgetProtection(obj, cpbg, cpb);
			}
			this.genericCreate(cpbg, ContractProductBgProtection.class);
		}

		// Group 15 gives the image care rule; the row holds no other settings yet.
		if (hasIMAGECARE) {
			ContractProductImageCare cpim = new ContractProductImageCare(obj.getID());
			ruleInteger = compliancyRules.get(15);
			rule = ruleInteger != null ? ruleInteger.intValue() : 999; //ImageCare compliancy rule
			cpim.setCompliancyRule(rule);
			this.genericCreate(cpim, ContractProductImageCare.class);
		}

		// Group 18 gives the delivery frequency rule. This row is created whatever modules are
		// active.
		ContractProductDelFreqCompl cpdfc = new ContractProductDelFreqCompl(obj.getID());
		ruleInteger = compliancyRules.get(18);
		rule = ruleInteger != null ? ruleInteger.intValue() : 999; //Delivery frequency compliancy rule
		cpdfc.setCompliancyRule(rule);
		this.genericCreate(cpdfc, ContractProductDelFreqCompl.class);
	}



    
    /**
     * Sets the delayed / straight even exchange flags of the order delivery from the product's
     * exchange method and type of merchandise, and from the billing settings.
     */
    private void setExchangeMethodOnCPOD(ContractProductOrderDelivery contractProductOrderDelivery) throws ServerArchipelException
    {
    	// In the DTONumber, the ID carries the product's exchange method and the number carries
    	// its type of merchandise.
    	DTONumber dtoExchangeTom = pdProduct.getProductExchangeMethodAndTomForContractProduct(contractProductOrderDelivery.getID());
    	ContractProductBilling cpb = pdContractProductBilling.getMinimalInfo(contractProductOrderDelivery.getID());
    	// Without product info the flags stay as created. The checks below run in order and later
    	// ones win: type 1 with exchange method 2 first gives straight true and delayed 0, but
    	// billing method 1 with changes per week then turns it back to delayed 1 and straight
    	// false. Types 1 and 2 with an exchange method other than 1, 2 or 3 are left untouched by
    	// the first two checks.
    	if(dtoExchangeTom != null)
    	{
    		int exchangeMethod = (int) dtoExchangeTom.getID();
    		int typeOfMerch = (int) dtoExchangeTom.getNumber();
    		
    		if((typeOfMerch == 1 || typeOfMerch == 2) && (exchangeMethod == 1 || exchangeMethod == 3))
    		{
    			contractProductOrderDelivery.setDelayedEvenExchange(1);
    			contractProductOrderDelivery.setStraightEvenExchange(false);
    		}
    		
    		if((typeOfMerch == 1 || typeOfMerch == 2) && (exchangeMethod == 2))
    		{
    			contractProductOrderDelivery.setStraightEvenExchange(true);
    			contractProductOrderDelivery.setDelayedEvenExchange(0);
    		}
    		
    		if((typeOfMerch == 3))
    		{
    			contractProductOrderDelivery.setDelayedEvenExchange(0);
    			contractProductOrderDelivery.setStraightEvenExchange(false);
    		}
    		
    		if(cpb != null && cpb.getBillingMethod() == 1 && cpb.isChangesPerWeek())
    		{
    			contractProductOrderDelivery.setDelayedEvenExchange(1);
    			contractProductOrderDelivery.setStraightEvenExchange(false);
    		}
    	}
    }

    /**
     * Copies contract-level budget protection into the new product's row. When the contract has no
     * protection component, or the type of merchandise is neither 1 nor 2, nothing is set and the
     * row keeps its defaults.
     */
    private void setDefaultBudgetProtection(ContractProduct contractProduct , ContractProductBgProtection cpbg, ContractProductBilling cpb) throws ServerArchipelException {
    	ContractComponentBgProtection ccbp = pdContractComponentBgProtection.getContractComponentBgProtectionByContractID(contractProduct.getContract().getID());
    	if(ccbp != null){
    		if(contractProduct.getProduct().getTypeOfMerchandise() == 1){
    			setDefaultBudgetProtectionForLinen(contractProduct , cpbg ,ccbp );
    		}else if(contractProduct.getProduct().getTypeOfMerchandise() == 2){
    			setDefaultBudgetProtectionForGarments(contractProduct , cpbg , cpb , ccbp);
    		}

    	}
    }

    /**
     * Fills the two percentage defaults for type 1 products from the contract component and the
     * product's own protection flags.
     */
    private void setDefaultBudgetProtectionForLinen(ContractProduct contractProduct , ContractProductBgProtection cpbg, ContractComponentBgProtection ccbp) throws ServerArchipelException{
    	
			boolean hasBPMMPEnhanced = systemSettingsAndModulesMgr.hasModule(ABSModules.BPMMPENHANCED);
			// Loads the product's protection flags and default percentage, which the lines below
			// read.
			pdProduct.loadMaterialBudgetProtectionInfo(contractProduct.getProduct());
			
			if(contractProduct.getProduct().getMaterialMaintenanceProtection() == 1){
				// With the product's maintenance flag at 1, a contract percentage above 0 takes
				// the product's own default when the enhanced module is on, and the contract
				// percentage otherwise. For example, contract 5.0 and product default 3.0 give 3.0
				// with the module and 5.0 without; contract 0.0 gives 0.0 either way.
				cpbg.setMmpSpecificPercentage(ccbp.getMaterialMaintenancePercentage()  > 0.0 && hasBPMMPEnhanced ? contractProduct.getProduct().getMMPDefaultPercentage() : ccbp.getMaterialMaintenancePercentage());
			}else{
				//if not selected Clear the Mat Maintenance percentage
				cpbg.setMmpSpecificPercentage(0.0);
			}
	    	
	    	// The material loss percentage is copied only when the contract's is above 0 and the
	    	// product's loss flag is 1; otherwise it is 0.
	    	cpbg.setMLPSpecificPercentage(ccbp.getMaterialLossPercentage() > 0.0 && contractProduct.getProduct().getMaterialLossProtection() == 1 ? ccbp.getMaterialLossPercentage() : 0.0);
    }
    
    /**
     * Fills the garment protection flags of type 2 products from the contract component, adjusted
     * by the product's return-to-stock choice, the contract's buyout charge flag and the billing
     * row.
     */
    private void setDefaultBudgetProtectionForGarments(ContractProduct contractProduct , ContractProductBgProtection cpbg, ContractProductBilling cpb, ContractComponentBgProtection ccbp) throws ServerArchipelException{
		// MBYO = Merchandise Buyout Charge (Y / N)
    	int allowedReturnToStock = pdApplicationServer.getObjectByCode("CONTRACTPRODUCTORDERDELIVERY" , "ALLOWRETURNTOSTOCK" , 1 ,
    						new String[]{"CONTRACTPRODUCT_ID"} , new Object[]{contractProduct.getID()} , Integer.class);
    	
    	// A return-to-stock value of 4 switches off maintenance and loss below and forces the loss
    	// percentage to 100.
    	boolean isNoChargeMBYO = allowedReturnToStock == 4;
    	boolean merchandiseBuyOutCharge = "Y".equals(pdApplicationServer.getObjectByCode("CONTRACTCOMPONENTGRMCHARGES" , "MERCHANDISEBUYOUTCHARGE", 1, 
    			new String[]{"CONTRACT_ID"}, new Object[]{contractProduct.getContract().getID()} , String.class));
    	
    	// True only for billing method 4 combined with a COG setting of 3 or 4.
    	boolean isSelectedBillMethod4ForCogOrSales = (cpb.getBillingMethod() == 4 && 
    			  (cpb.getChargeWashesOnlyForCOG() == 3 || 
    			   cpb.getChargeWashesOnlyForCOG() == 4));
    	
    	cpbg.setGarmentSetup(ccbp.isGarmentSetup());
    	cpbg.setGarmentMaintenance(((isNoChargeMBYO) ? false : ccbp.isGarmentMaintenance()));
    	cpbg.setGarmentLoss(((isNoChargeMBYO ) ? false : ccbp.isGarmentLoss()));
    	cpbg.setGarmentRepair(ccbp.isGarmentRepair());
    	cpbg.setGarmentEmblem(ccbp.isGarmentEmblem());
    	// For example, when the return-to-stock value is not 4 and the contract has loss on at
    	// 80.0, the product gets 80.0; with contract loss off, or with the value 4, it gets 100.0.
    	cpbg.setGarmentLossPercentage(((isNoChargeMBYO) ? 100.0 : ccbp.isGarmentLoss() ? ccbp.getGarmentLossPercentage() : 100.0));
    	
    	// Since a return-to-stock value of 4 already clears both garment flags, this amounts to:
    	// that value, the contract charging buyout, and not the method-4 COG case. Only then is
    	// the contract's buyout percentage copied.
    	if(!cpbg.isGarmentLoss() && !cpbg.isGarmentMaintenance() && isNoChargeMBYO && merchandiseBuyOutCharge && !isSelectedBillMethod4ForCogOrSales){
    		cpbg.setMBYOPercentage(ccbp.getMBYOPercentage());
    	}
    }

	/**
	 * @return the sql statement to select one record
	 */
	private static String getSQLSelectOneRecord() {
		// The LOAD statement read by loadInfo: four language placeholders, then the ID. Billing
		// and miscellaneous are inner joins here, so a contract product without either row returns
		// nothing and loadInfo reports NO_DATA_FOUND. The three string pieces are simply joined
		// into one where clause, and the column order must stay in step with loadInfo's reads.
		String sqlStatement = " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, CP.PRODUCT_ID, P.CODE, " +
							getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", "?" ) + ", " +
							"P.TYPEOFMERCHANDISE, P.PACK, P.PACKTYPE, P.CHARGELOSSFORPOOL, " +
							"\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, " +
							getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", "?" ) + ", " +
							"\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, " +
							getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", "?" ) + ", " +
							"PG.PRODUCTGROUP_ID, PG.CODE, PG.PRICECHECK, " +
							getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", "?" ) + ", " +
							" " + "CP.STARTDATE, " + " CP.ENDDATE, " + " CP.SYSTEMUSER_ID, " + " CP.TIMESTAMP, " + " CP.RELEASED, " + " P.MATERIALMAINTENANCEPROTECTION, " +
							" P.SALESONLY, " +
							" CPM.BRANDLESS, " +
							" P.MMPDEFAULTPERCENTAGE, " +
							" P.AUTOSOIL, " +
							" P.MATERIALLOSSPROTECTION,"+
							" P.AUTOREPLACEMENT, " +
							" CPB.BILLINGMETHOD " +
			 				"\r\n from " +
							"CONTRACTPRODUCT CP " +
							"  join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID" +
							"," +
							"       PRODUCT P," +
							"       SIZEDEFINITION SD," +
							"      FINISHINGMETHOD FM," +
							"      PRODUCTGROUP PG," +
							"      CONTRACTPRODUCTMISCELLANEOUS CPM " +
							
							"\r\n \twhere\tP.PRODUCT_ID = CP.PRODUCT_ID " +
							" and ",
							sqlColumnName = "SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID " +
							" and ",
							sqlWhereClause = "FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID " +
							" and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
							" and CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " + 
							" and CP.CONTRACTPRODUCT_ID = ? ";

		sqlStatement += sqlColumnName + sqlWhereClause;

		return sqlStatement;
	}

	/**
	 * @return the sql statement to insert record
	 */
	private static String getSQLInsert() {
		// Ten placeholders, in the same column order that createOrStore binds on create.
		String sqlStatement = " insert into CONTRACTPRODUCT " + " (CONTRACTPRODUCT_ID, " + "CONTRACT_ID, " 
				+ "PRODUCT_ID, " + "SIZEDEFINITION_ID, " + "FINISHINGMETHOD_ID, " + "STARTDATE, " + "ENDDATE, " + "SYSTEMUSER_ID, " + "TIMESTAMP, " + "RELEASED" + " ) "
				+ " values" + " ( " + getParams(10) + " )";

		return sqlStatement;
	}

	/**
	 * @return the sql statement to update the record
	 */
	private static String getSQLUpdate() {
		// Nine set columns and then the ID, matching createOrStore's update branch.
		String sqlStatement = " update CONTRACTPRODUCT " + " set  " + "CONTRACT_ID = ?, " + "PRODUCT_ID = ?, " + "SIZEDEFINITION_ID = ?, " 
				+ "FINISHINGMETHOD_ID = ?, " + "STARTDATE = ?, " + "ENDDATE = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?, " + "RELEASED = ? "
				+ " where CONTRACTPRODUCT_ID = ? ";

		return sqlStatement;
	}

	/**
	 * @return the sql statement to delete the record
	 */
	private static String getSQLDelete() {
		// Removes only the CONTRACTPRODUCT row; companion rows are not touched by this statement.
		String sqlStatement = " delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? ";

		return sqlStatement;
	}

	/**
	 * @return the sql statement to lock the record and get update info
	 */
	private static String getLockAndGetUpdateInfo() {
		// "for update" locks the row until the transaction ends and returns the user and timestamp
		// that were last written, for the caller to compare.
		String sqlStatement = " select " + "SYSTEMUSER_ID, " + "TIMESTAMP" + " from " + "CONTRACTPRODUCT" + " where " + "CONTRACTPRODUCT_ID = ?"
				+ " for update ";

		return sqlStatement;
	}

	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#updateContractProductsForExtendedContract(obvatia.bl.contract.Contract, long, long)
	 */
	public void updateContractProductsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
		// Moves the end date of every product of the contract that still ran to the old contract
		// end date, or past it, to the new date. greatest keeps an end date from falling before
		// the product's start: a product starting after the new date ends on its own start date.
		// Products that ended earlier keep their dates. User and time are stamped.
		final Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
	    	Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);
	    	
	        sqlStatement = 
	        	" update CONTRACTPRODUCT CPR " + 
	        	"   set CPR.ENDDATE = greatest(?, CPR.STARTDATE)," +
	        	" CPR.SYSTEMUSER_ID = ?," + 
	        	" CPR.TIMESTAMP = ? " + 
	        	" where CPR.CONTRACT_ID = ? " +
	        	"   and CPR.ENDDATE >= ?";
	        int index = 1;
	        stmt = con.prepareStatement(sqlStatement);
	        // Bound in text order: new end date, user, time, contract, old end date as the filter.
	        stmt.setDate(index ++, newEndDate);
	        stmt.setLong(index ++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index ++, contract.getID());
	        stmt.setDate(index ++, contractEndDate);
	        stmt.executeUpdate();
	    } catch (SQLException e) {
	        // A failure is passed to the handler and the method returns without rethrowing.
	        ExceptionHandlerServer.handle(e);
	        return;
	    } finally {
	        DbUtils.close(stmt);
	    }
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#updateContractProductsForTerminatedContract(obvatia.bl.contract.Contract, long)
	 */
	public void updateContractProductsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException {
		// Cuts back products that end on or after the termination date, using the same greatest
		// rule as an extension. Unlike the other updates here, it does not stamp user and time.
		final Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
	    	
	        sqlStatement = " update CONTRACTPRODUCT CPR " + 
	        			"   set CPR.ENDDATE = greatest(?, CPR.STARTDATE) " +
	        			" where CPR.CONTRACT_ID = ? " +
	        			"   and CPR.ENDDATE >= ? ";
	        int index = 1;
	        stmt = con.prepareStatement(sqlStatement);
	        // The termination date is bound twice: once as the new value and once as the filter.
	        stmt.setDate(index ++, newTerminationDate);
	        stmt.setLong(index ++, contract.getID());
	        stmt.setDate(index ++, newTerminationDate);
	        stmt.executeUpdate();
	    } catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
	        return;
	    } finally {
	        DbUtils.close(stmt);
	    }
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#updateEndDate(long)
	 */
	public void updateEndDate(long contractProductID) throws ServerArchipelException {
		// Ends one contract product today and stamps user and time.
		final Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    String sqlStatement = null;
	    try {
	    	// Built from the current milliseconds, so the date value carries the current time of
	    	// day.
	    	Date terminationDate = new Date(System.currentTimeMillis());
	    	
	        sqlStatement = " update CONTRACTPRODUCT CPR " + 
	        			"   set CPR.ENDDATE = ?," +
	        			" CPR.SYSTEMUSER_ID = ?," + 
	        			" CPR.TIMESTAMP = ? " + 
	        			" where CPR.CONTRACTPRODUCT_ID = ? ";
	        int index = 1;
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setDate(index ++, terminationDate);
	        stmt.setLong(index ++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index ++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index ++, contractProductID);
	        stmt.executeUpdate();
	    } catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
	        return;
	    } finally {
	        DbUtils.close(stmt);
	    }
	}
	
	/**
	 * Helper method to get the column name from the property
	 * 
	 * @param property
	 * @return String the column name
	 */
	public String getDBColumnByProperty(String property) {
		// Only contract_id is mapped; any other property throws IllegalArgumentException.
		if (property.equals("contract_id")) {
			return "CONTRACT_ID";
 		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#getAllContractInfoForContractProduct(long)
	 */
	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID) throws ServerArchipelException {
		// Reads the contract-wide switches that the product screens need, in one query. Left joins
		// let a contract without some component rows still return a row, with those flags false
		// and those numbers 0. An unknown contract ID returns a DTO holding only the ID; after a
		// failure, null is returned.
		final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOContractForContractProduct dto = new DTOContractForContractProduct(contractID);
        try {
        	
        	String sqlStatement = 
        		"\t select " +
        		"CCM.SOILCOUNT, " +
        		"CCB.CHARGELOSSFORPOOLITEMS, " +
        		"CCB.SPLITINVOICESPERACTIVITY, " +
        		"CCB.CHARGELOSSFORUNIQUEPOOLDAYS, " +
        		"       \tCCM.INTERNETORDERING, " +
        		"CCM.CUSTOMERRELATED, " +
        		"CCGS.ALLOWAUTOMATICSALES, " +
        		"CCGC.MERCHANDISEBUYOUTCHARGE " + 
        		"  from CONTRACT C " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTBILLING CCB on CCB.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTMISC CCM on CCM.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTPAYMENT CCP on CCP.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTGRMSETTINGS CCGS on CCGS.CONTRACT_ID = C.CONTRACT_ID " +
        		"  \t\t\tleft outer join CONTRACTCOMPONENTGRMCHARGES CCGC on CCGC.CONTRACT_ID = C.CONTRACT_ID " +
        		"\t where C.CONTRACT_ID = ?";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, contractID);
        	rs = stmt.executeQuery();
        	if(rs.next()){
        		int idx = 1;
        		// Columns are read in select order; 'Y' strings become true and numeric codes are
        		// copied as they are.
        		dto.setSoilCount("Y".equals(rs.getString(idx ++)));
        		dto.setChargeLossForPoolItems(rs.getInt(idx ++));
        		dto.setSplitInvoicesPerActivity("Y".equals(rs.getString(idx ++)));
        		dto.setChargeLossForUniquePoolDays(rs.getInt(idx ++));
        		dto.setInternetOrdering("Y".equals(rs.getString(idx ++)));
        		dto.setCustomerRelated(rs.getInt(idx ++));
        		dto.setAllowAutomaticSales("Y".equals(rs.getString(idx ++)));
        		dto.setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx ++)));
        	}
        	
        	return dto;
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return null;
        } finally {
        	DbUtils.close(rs, stmt);
        }
	}
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractProduct#getAvailableContractProducts(long)
	 */
	public ArrayList<ContractProduct> getAvailableContractProducts(long contractID) throws ServerArchipelException {
		// Lists the released products of a contract that end today or later, with billing method
		// and the product description in the session language. Errors give an empty list.
		final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractProduct> contractProducts = new ArrayList<ContractProduct>();
        try {
        	
        	String sqlStatement = " select " + "CP.CONTRACTPRODUCT_ID, " + "P.PRODUCT_ID, " + "P.CODE, " + 
        								getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
        						"\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, " +
        						"FM.FINISHINGMETHOD_ID, FM.CODE, " +
        						"CP.STARTDATE," +
        						" CPB.BILLINGMETHOD " +
			 				"\r\n  from CONTRACTPRODUCT CP join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
        						"\r\n, " +
        					    " PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM " +
        					    "\r\n where CP.PRODUCT_ID = P.PRODUCT_ID " +
        					    "\r\n   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
        					    "\r\n   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " +
        					    "\r\n   and CP.CONTRACT_ID = ? " +
        					    "   and CP.ENDDATE >= ? " +
        					    "\r\n   and CP.RELEASED = ? ";
        	
        	stmt = con.prepareStatement(sqlStatement);
        	int index = 1;
        	// The single language ID goes to the product description subselect, the only
        	// placeholder before the contract ID.
        	stmt.setLong(index++, getSession().getCurrentLanguage().getID());
        	stmt.setLong(index++, contractID);
        	stmt.setDate(index++, new Date(System.currentTimeMillis()));
        	stmt.setString(index++, "Y");
        	rs = stmt.executeQuery();
        	while(rs.next()) {
        		index = 1;
        		ContractProduct cp = new ContractProduct(rs.getLong(index ++));
        		cp.setProduct(new Product(rs.getLong(index ++)));
        		cp.getProduct().setCode(rs.getString(index ++));
        		// The description is attached as a DescriptionObject tagged with the session
        		// language, not set as a plain string.
        		DescriptionObject descObj = new DescriptionObject();
        		descObj.setLanguage(getSession().getCurrentLanguage());
        		descObj.setDescription(rs.getString(index ++));
        		cp.getProduct().addDescription(descObj);
        		cp.setSizeDefinition(new SizeDefinition(rs.getLong(index ++)));
        		cp.getSizeDefinition().setCode(rs.getString(index ++));
        		cp.setFinishingMethod(new FinishingMethod(rs.getLong(index ++)));
        		cp.getFinishingMethod().setCode(rs.getString(index ++));
        		cp.setStartDate(rs.getDate(index ++));
        		cp.setContractProductBilling(new ContractProductBilling(cp.getID()));
        		cp.getContractProductBilling().setBillingMethod(rs.getInt(index ++));
        		contractProducts.add(cp);
        	}
        	
        	return contractProducts;
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        	return new ArrayList<ContractProduct>();
        } finally {
        	DbUtils.close(rs, stmt);
        }
	}


	/**
	 * Reads each active product of a contract with all its component rows in one query, for
	 * copying into customer product lists. With selected IDs only those are read and the released
	 * flag is not checked; without them, every released product is. With a brand restriction only
	 * brandless products, or those whose brand the given contract customer has, are kept. Each key
	 * maps to a positional list of seven parts.
	 */
	@Override
	public Map<ContractProduct, List<ContractProduct>> getContractProductsForCopyPLPC(long contractID, List<Long> selectedContractProductIDs, boolean brandRestriction, long contractCustomerID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final HashMap<ContractProduct, List<ContractProduct>> contractProducts = new HashMap<>();
		
		final boolean hasLossChargePercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.LOSSCHARGEPERCENTAGE);
		final boolean hasSRChargepercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.SRCHARGEPERCENTAGE);
		final boolean hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		// The BM6 delegate is fetched only with the module on; the BM6 branch below also requires
		// the module, so the null is never used.
		final IPDContractProductBM6 pdContractProductBM6 = hasBillingMethod6 ? Main.getBean(PDContractProductBM6.class) : null;
		
		try {
			final boolean usingSelectProducts = selectedContractProductIDs != null && !selectedContractProductIDs.isEmpty();
			// Either charge-percentage module adds the pricing columns and join; without them the
			// list's seventh part is always null.
			final boolean usingChargePercentage = hasLossChargePercentage || hasSRChargepercentage;
			
			final String sqlStatement;
			sqlStatement = "select CP.CONTRACTPRODUCT_ID,"
					+ "        P.PRODUCT_ID, " 
					+ "\t\t\t\tP.CODE,"
					+ "        SD.SIZEDEFINITION_ID,"
					+ "        FM.FINISHINGMETHOD_ID,"
					+ "        CP.STARTDATE,"
					+ "        CP.ENDDATE, "
					+ "\t\t\t\tCPB.CONTRACTPRODUCT_ID,"
					+ "        CPB.BILLINGMETHOD,"
					+ "        CPB.CHANGESPERWEEK,"
					+ "        CPB.CHARGEOVERUSE,"
					+ "        CPB.RENTPRICEPERFREQUENCY,"
					+ "        CPB.CHARGEWASHESONLYFORCOG,"
					+ "        CPB.INVENTORYBILLINGTYPE,"
					+ "        CPB.MINIMUMTURNAROUND,"
					+ "        CPB.MINIMUMQUANTITY,"
					+ "        CPB.MINIMUMFREQUENCY,"
					+ "        CPB.CHARGELOSSFORPOOL_YN,"
					+ "        CPB.CHARGELOSSUNIQUEPOOLDAYS,"
					+ "        CPB.PRICEUSAGE,"
					+ "        CPB.CHARGERENTNORETURNPOOLAFTERWKS,"
					+ "        CPB.CHARGERENTNOTRETURNED,"
					+ "        CPB.PERCENTAGEAFTERDEPRECIATION,"
					+ "        CPB.INVOICEFREQRELATEDRENTPRICE,"
					+ "        CPB.INVWASHBASEDONSOILCOUNT,"
					+ "        CPB.CHARGEWASHESPACK,"
					+ "        CPB.RETURNSTOCKALLOWED, "
					+ "\t\t\t\tCPAB.CONTRACTPRODUCT_ID,"
					+ "        CPAB.SEASONTYPE_ID,"
					+ "        CPAB.SEASONALRENT,"
					+ "        CPAB.CHARGEWASHINACTIVESEASON,"
					+ "        CPAB.RESIDUALVALUESCHEME_ID,"
					+ "        CPAB.SRCMETHOD,"
					+ "        CPAB.SRCPERCENTAGESOILCOUNT,"
					+ "        CPAB.SRCPERCENTAGEINVENTORY,"
					+ "        CPAB.SRCPERCENTAGEBILLEDQTY, "
					+ "\t\t\t\tCPAB.DELIVERREPLACEMENTQTY,"
					+ "        CPAB.SRCFREQUENCY,"
					+ "        CPAB.SRCCHARGERENT,"
					+ "        CPAB.SHOWFOCRENTONINVOICE,"
					+ "        CPAB.RESETRVUPONREISSUE, "
					+ "\t\t\t\tCPOD.CONTRACTPRODUCT_ID,"
					+ "        CPOD.DELAYEDEVENEXCHANGE,"
					+ "        CPOD.DEEDELIVERYSCHEME,"
					+ "        CPOD.STRAIGHTEVENEXCHANGE,"
					+ "        CPOD.ORDERVIAWEB,"
					+ "        CPOD.SOILCOUNTMETHOD,"
					+ "        CPOD.CLEANCOUNT,"
					+ "        CPOD.CODEUNIQUELY,"
					+ "        CPOD.ONSITEINVENTORYCOUNT,"
					+ "        CPOD.AUTOMATICSALES,"
					+ "        CPOD.CUSTOMERRELATED,"
					+ "        CPOD.AUTOREPLAFTERLIFETIME,"
					+ "        CPOD.ALLOWRETURNTOSTOCK,"
					+ "        CPOD.RAGGEDITEMACTION,"
					+ "        CPOD.AUTOSOILPERCENTAGE, "
					+ "\t\t\t\tCPM.CONTRACTPRODUCT_ID,"
					+ "        CPM.CUSTOMCODE,"
					+ "        CPM.CUSTOMDESCRIPTION,"
					+ "        CPM.EANNUMBER,"
					+ "        CPM.NANNUMBER,"
					+ "        CPM.SALESEMPLOYEE_ID,"
					+ "        CPM.COMMISSIONPAYABLE,"
					+ "        CPM.SALESEMPLOYEE2_ID,"
					+ "        CPM.CONTRACTPURCHASEORDER_ID,"
					+ "        CPM.CONTRACTPURCHASEORDERLINE_ID,"
					+ "        CPM.GAINREASON_ID,"
					+ "        CPM.GAINCOMPETITOR_ID,"
					+ "        CPM.LOSTREASON_ID,"
					+ "        CPM.LOSTCOMPETITOR_ID,"
					+ "        CPM.REMARK,"
					+ "        CPBGP.CONTRACTPRODUCT_ID,"
					+ "        CPBGP.GARMENTSETUP,"
					+ "        CPBGP.GARMENTMAINTENANCE,"
					+ "        CPBGP.GARMENTLOSS,"
					+ "        CPBGP.GARMENTREPAIR,"
					+ "        CPBGP.MMPSPECIFICPERCENTAGE,"
					+ "        CPBGP.MBYOPPERCENTAGE,"
					+ "        CPBGP.GARMENTLOSSPERCENTAGE,"
					+ "        CPBGP.GARMENTEMBLEM,"
					+ "        CPBGP.MLPSPECIFICPERCENTAGE, "
					+ "\t\t\t\tCPIM.CONTRACTPRODUCT_ID, "
					+ "\t\t\t\tCPIM.IMAGECARE "
					+ ( usingChargePercentage ?
					  "\t\t\t\t, CPP.CONTRACTPRODUCT_ID, "
					+ "\t\t\t\tCPP.LOSSCHARGEPERCENTAGE, "
					+ "\t\t\t\tCPP.SRCHARGEPERCENTAGE "
						:
						""
					) 
					+ "  from CONTRACTPRODUCT CP "
					+ "  left outer join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTADDBILLING CPAB on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTORDERDELIVERY CPOD on CPOD.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTBGPROTECTION CPBGP ON CPBGP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ "  left outer join CONTRACTPRODUCTIMAGECARE CPIM ON CPIM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
					+ ( usingChargePercentage ? 
					  "  left outer join CONTRACTPRODUCTPRICING CPP ON CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
						: 
						"")
					+ "  , PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM "
					+ " where CP.PRODUCT_ID = P.PRODUCT_ID "
					+ "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
					+ "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
					+ "   and CP.CONTRACT_ID = ? "
					+ "   and CP.ENDDATE >= ? "
					+ ( usingSelectProducts ? 
					  " and " + prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", selectedContractProductIDs.size()) : 
					  " and CP.RELEASED = ? " )
					+ ( !brandRestriction ? "" : (" and (CPM.BRANDLESS = 'Y' or exists\n" + 
							"        (select 1\n" + 
							"           from CONTRACTPRODUCTBRAND CPBRAND\n" + 
							"           join CONTRACTCUSTOMERBRAND CCBRAND\n" + 
							"             on CPBRAND.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" + 
							"          where CPBRAND.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
							"            and CCBRAND.CONTRACTCUSTOMER_ID = ?))" ) ) ;
			// Bound in text order: contract, today, then either "Y" for released or each selected
			// ID, and last the contract customer for the brand subquery.
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));

			if (!usingSelectProducts)
				stmt.setString(index++, "Y");
			else {
				for (int i = 0; i < selectedContractProductIDs.size(); i++)
					stmt.setLong(index++, selectedContractProductIDs.get(i));
			}
			
			if (brandRestriction) {
				stmt.setLong(index++, contractCustomerID);
			}
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				
				final ContractProduct cp = new ContractProduct(rs.getLong(index++));
				final Product product = new Product(rs.getLong(index++), rs.getString(index++));
				cp.setProduct(product);
				
				final SizeDefinition sizeDefinition = new SizeDefinition(rs.getLong(index++));
				cp.setSizeDefinition(sizeDefinition);
				
				final FinishingMethod finishingMethod = new FinishingMethod(rs.getLong(index++));
				cp.setFinishingMethod(finishingMethod);
				
				cp.setStartDate(rs.getDate(index++));
				cp.setEndDate(rs.getDate(index++));
				
				// Each component is detected by its own CONTRACTPRODUCT_ID column. Null means the
				// left join found no row, and the index then skips that block's remaining columns.
				ContractProductBilling cpb = null;
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpb = new ContractProductBilling(id);
					cpb.setBillingMethod(rs.getInt(index++));
					cpb.setChangesPerWeek("Y".equals(rs.getString(index++)));
					cpb.setChargeOverUse("Y".equals(rs.getString(index++)));
					cpb.setRentPricePerFrequency("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesOnlyForCOG(rs.getInt(index++));
					cpb.setInventoryBillingType(rs.getInt(index++));
					cpb.setMinimumTurnAround(rs.getInt(index++));
					cpb.setMinimumQuantity(rs.getInt(index++));
					cpb.setMinimumFrequency(rs.getInt(index++));
					cpb.setChargeLossForPool("Y".equals(rs.getString(index++)));
					cpb.setChargeLossUniquePoolDays(rs.getInt(index++));
					cpb.setPriceUsage(rs.getInt(index++));
					cpb.setChargeRentNoReturnPoolAfterWks(rs.getInt(index++));
					cpb.setChargeRentNotReturned(rs.getInt(index++));
					cpb.setPercentageAfterDepreciation(rs.getFloat(index++));
					cpb.setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
					cpb.setInvWashBasedOnSoilCount("Y".equals(rs.getString(index++)));
					cpb.setChargeWashesPack(rs.getInt(index++));
					cpb.setReturnStockAllowed("Y".equals(rs.getString(index++)));

					//For BM6
					if (hasBillingMethod6 && cpb.getBillingMethod() == 6) {
						ContractProductBM6 cpbm6 = new ContractProductBM6(id);
						cpb.setContractProductBM6(cpbm6);
						pdContractProductBM6.load(cpb.getContractProductBM6());
					}
				} else {
					// Skips the 19 billing columns that follow the billing ID, from BILLINGMETHOD
					// to RETURNSTOCKALLOWED. This count must change whenever that block changes.
					index += 19;
				}
				
				ContractProductAddBilling cpab = null;
				long addBillingId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpab = new ContractProductAddBilling(addBillingId);
					
					// wasNull separates a missing season type from ID 0, so a missing one stays
					// null and no SeasonType with ID 0 is built.
					long seasonTypeId = rs.getLong(index++);
					if (rs.wasNull())
						cpab.setSeasonType(null);
					else
						cpab.setSeasonType(new SeasonType(seasonTypeId));
					
					cpab.setSeasonalRent(rs.getInt(index++));
					cpab.setChargeWashInactiveSeason("Y".equals(rs.getString(index++)));
					
					long residualValueSchemeId = rs.getLong(index++);
					if (rs.wasNull())
						cpab.setResidualValueScheme(null);
					else
						cpab.setResidualValueScheme(new ResidualValueScheme(residualValueSchemeId));
					
					cpab.setSrcMethod(rs.getInt(index++));
					cpab.setSrcPercentageSoilCount(rs.getFloat(index++));
					cpab.setSrcPercentageInventory(rs.getFloat(index++));
					cpab.setSrcPercentageBilledQty(rs.getFloat(index++));
					cpab.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
					cpab.setSrcFrequency(rs.getInt(index++));
					cpab.setSrcChargeRent(rs.getInt(index++));
					cpab.setShowFOCRentOnInvoice("Y".equals(rs.getString(index++)));
					cpab.setResetRVUponReissue(rs.getInt(index++));
				} else {
					// Skips the 13 additional billing columns after its ID.
					index += 13;
				}
				
				ContractProductOrderDelivery cpod = null;
				long orderDeliveryId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpod = new ContractProductOrderDelivery(orderDeliveryId);
					cpod.setDelayedEvenExchange(rs.getInt(index++));
					cpod.setDeeDeliveryFrequency(rs.getInt(index++));
					cpod.setStraightEvenExchange("Y".equals(rs.getString(index++)));
					// ORDERVIAWEB is numeric here: only 1 means true.
					cpod.setOrderViaWeb(rs.getInt(index++) == 1);
					cpod.setSoilCountMethod(rs.getInt(index++));
					cpod.setCleanCount("Y".equals(rs.getString(index++)));
					cpod.setCodeUniquely("Y".equals(rs.getString(index++)));
					cpod.setOnsiteInventoryCount("Y".equals(rs.getString(index++)));
					cpod.setAutomaticSales("Y".equals(rs.getString(index++)));
					cpod.setCustomerRelated("Y".equals(rs.getString(index++)));
					cpod.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
					cpod.setAllowReturnToStock(rs.getInt(index++));
					cpod.setRaggedItemAction(rs.getInt(index++));
					cpod.setAutoSoilPercentage(rs.getDouble(index++));
				} else {
					// Skips the 14 order delivery columns after its ID.
					index += 14;
				}
				
				ContractProductMiscellaneous cpm = null;
				long miscellaneousId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpm = new ContractProductMiscellaneous(miscellaneousId);
					cpm.setCustomCode(rs.getString(index++));
					cpm.setCustomDescription(rs.getString(index++));
					long eanNumber = rs.getLong(index++);
					// A null EAN is stored as -999, which keeps it apart from a real 0.
					if (rs.wasNull())
						cpm.setEanNumber(-999L);
					else
						cpm.setEanNumber(eanNumber);
					cpm.setNanNumber(rs.getLong(index++));
					
					long salesEmployeeId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setSalesEmployee(null);
					else
						cpm.setSalesEmployee(new Employee(salesEmployeeId));
					
					cpm.setCommissionPayable("Y".equals(rs.getString(index++)));
					
					long salesEmployee2Id = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setSalesEmployee2(null);
					else
						cpm.setSalesEmployee2(new Employee(salesEmployee2Id));
					
					long contractPurchaseOrderId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setContractPurchaseOrder(null);
					else
						cpm.setContractPurchaseOrder(new ContractPurchaseOrder(contractPurchaseOrderId));
					
					long contractPurchaseOrderLineId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setContractPurchaseOrderLine(null);
					else
						cpm.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(contractPurchaseOrderLineId));
					
					long gainReasonId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setGainReason(null);
					else
						cpm.setGainReason(new GainLostReason(gainReasonId));
					
					long gainCompetitorId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setGainCompetitor(null);
					else
						cpm.setGainCompetitor(new Competitor(gainCompetitorId));
					
					long lostReasonId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setLostReason(null);
					else
						cpm.setLostReason(new GainLostReason(lostReasonId));
					
					long lostCompetitorId = rs.getLong(index++);
					if (rs.wasNull())
						cpm.setLostCompetitor(null);
					else
						cpm.setLostCompetitor(new Competitor(lostCompetitorId));
					
					cpm.setRemark(rs.getString(index++));
				} else {
					// Skips the 14 miscellaneous columns after its ID.
					index += 14;
				}
				
				ContractProductBgProtection cpbgp = null;
				long bgProtectionId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpbgp = new ContractProductBgProtection(bgProtectionId);
					cpbgp.setGarmentSetup("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentMaintenance("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentLoss("Y".equals(rs.getString(index++)));
					cpbgp.setGarmentRepair("Y".equals(rs.getString(index++)));
					cpbgp.setMmpSpecificPercentage(rs.getDouble(index++));
					cpbgp.setMBYOPercentage(rs.getDouble(index++));
					cpbgp.setGarmentLossPercentage(rs.getDouble(index++));
					cpbgp.setGarmentEmblem("Y".equals(rs.getString(index++)));
					cpbgp.setMLPSpecificPercentage(rs.getDouble(index++));
				} else {
					// Skips the 9 budget protection columns after its ID.
					index += 9;
				}
				
				ContractProductImageCare cpim = null;
				long imageCareId = rs.getLong(index++);
				if (!rs.wasNull()) {
					cpim = new ContractProductImageCare(imageCareId);
					cpim.setImageCare(rs.getInt(index++));
				}
				else
					index++;
				
				ContractProductPricing cpp = null;
				// The pricing block is the last one, so nothing has to be skipped when it is
				// absent.
				if (usingChargePercentage) {
					long pricingId = rs.getLong(index++);
					if (!rs.wasNull()) {
						cpp = new ContractProductPricing(pricingId);
						cpp.setLossChargePercentage(rs.getDouble(index++));
						cpp.setSrChargePercentage(rs.getDouble(index++));
					}
				}
				
				// The parts are stored untyped next to each other, in a fixed order
				final List<ContractProduct> productParts = new ArrayList<>();
				((List) productParts).add(cpb);
				((List) productParts).add(cpab);
				((List) productParts).add(cpod);
				((List) productParts).add(cpm);
				((List) productParts).add(cpbgp);
				((List) productParts).add(cpim);
				((List) productParts).add(cpp);
				
				// Readers must pick the parts by position and cast them: 0 billing, 1 additional
				// billing, 2 order delivery, 3 miscellaneous, 4 budget protection, 5 image care, 6
				// pricing. Any part may be null, and the raw casts are what let these
				// non-ContractProduct objects into the typed list.
				contractProducts.put(cp, productParts);
			}

			return contractProducts;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a failure, an empty immutable map is returned.
			return Collections.emptyMap();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	/**
	 * Builds the contract product rows for the route app: released products of the given contracts
	 * active on the route date, with a display description, the SRC percentage and four prices
	 * from F_GETCONTRACTPRICE_TYPE. Contracts of category 4 keep a product only when the plant
	 * lists it or lists no products at all, and every product's group must belong to an activity
	 * invoiced through a business unit of the plant. Rows without any price are dropped. A null or
	 * empty contract list returns an empty list without querying.
	 */
	@Override
	public List<RSContractProdDTO> getAllRSContractProductsForRA(List<Long> contractIDs, Date routeDate, long plantID)
			throws ServerArchipelException {
		if (contractIDs != null && !contractIDs.isEmpty()) {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<RSContractProdDTO> rsContractProdDTOs = new ArrayList<RSContractProdDTO>();

			// The unique item service module adds one trailing column and its join.
			boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
			// With this setting on, only products marked active for the plant in
			// PLANTPRODUCTSETTINGS are kept, which adds a join, a filter and one more plant
			// placeholder.
			boolean isOnlyPlantActiveProductsRA = systemSettingsAndModulesMgr.getBooleanSettingValue("ONLYPLANTACTIVEPRODUCTSRA");

			try {
				// The CONTRACTPRODUCTINFO subquery narrows the products first; the outer select
				// then adds the descriptions, prices and delivery flags. Products lacking a size,
				// a finishing method or a billing method never reach the output.
				String sqlStatement = "with CONTRACTPRODUCTINFO as "
						+ "(select CP.CONTRACTPRODUCT_ID, "
						+ "        CP.CONTRACT_ID, "
						+ "        CP.FINISHINGMETHOD_ID, "
						+ "        CP.SIZEDEFINITION_ID, "
						+ "        CP.PRODUCT_ID, "
						+ "        CPB.BILLINGMETHOD, "
						+ "        CPB.INVENTORYBILLINGTYPE, "
						+ "        CPB.CHANGESPERWEEK, "
						+ "        CPB.RENTPRICEPERFREQUENCY, "
						+ "        CPB.PRICEUSAGE, "
						+ "        CPB.MINIMUMTURNAROUND, "
						+ "        CPB.CHARGEWASHESONLYFORCOG "
						+ "   from CONTRACTPRODUCT CP "
						+ "   join CONTRACT C "
						+ "     on C.CONTRACT_ID = CP.CONTRACT_ID "
						+ "   join CONTRACTPRODUCTBILLING CPB "
						+ "     on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
						+ "  where " + this.prepareConditionsForSqlInSplitted("CP.CONTRACT_ID", contractIDs.size())
						+ "    and CP.RELEASED = 'Y' "
						+ "     and CP.STARTDATE <= ? "
						+ "     and CP.ENDDATE >= ? "
						+ "     and CP.FINISHINGMETHOD_ID is not null and CP.SIZEDEFINITION_ID is not null and CPB.BILLINGMETHOD is not null "
			            + "     and ((C.CATEGORY = 4 and "
			            + "          (exists "
			            + "          (select 1 "
	            		+ "               from PLANTPRODUCT PP "
	            		+ "              where PP.PLANT_ID = ? "
			            + "                and PP.PRODUCT_ID = CP.PRODUCT_ID) or not exists "
			            + "          (select 1 from PLANTPRODUCT PP where PP.PLANT_ID = ?))) or "
			            + "         C.CATEGORY != 4)) "
				        + " select CPI.CONTRACTPRODUCT_ID, "
						+ "       CPI.PRODUCT_ID, "
						+ "       CPI.FINISHINGMETHOD_ID, "
						+ "       CPI.SIZEDEFINITION_ID, "
						+ "       (case "
						+ "         when CPM.CUSTOMDESCRIPTION is not null then "
						+ "          CPM.CUSTOMDESCRIPTION "
						+ "         else "
						+ "          NVL((select PD.DESCRIPTION "
						+ "                from PRODUCT_DESC PD "
						+ "               where PD.PRODUCT_ID = P.PRODUCT_ID "
						+ "                 and PD.LANGUAGE_ID = ?), " + "               P.CODE) " + "       end) as DESCRIPTION, "
						+ "       CPI.CONTRACT_ID, "
						+ "       CPI.MINIMUMTURNAROUND, "
						+ "       (case "
						+ "         when CPAB.SRCPERCENTAGESOILCOUNT > 0 then "
						+ "          CPAB.SRCPERCENTAGESOILCOUNT "
						+ "         when CPAB.SRCPERCENTAGEINVENTORY > 0 then "
						+ "          CPAB.SRCPERCENTAGEINVENTORY "
						+ "         when CPAB.SRCPERCENTAGEBILLEDQTY > 0 then "
						+ "          CPAB.SRCPERCENTAGEBILLEDQTY "
						+ "         else " + "          null " + "       end) as SRC, " + "       VVRENT.PRICE RENTPRICE, "
						+ "       VVWASH.PRICE WASHPRICE, " + "       VVSALES.PRICE SALESPRICE, "
						+ "       VVREPLACEMNT.PRICE REPLACEMENTPRICE, " + "       (case "
						+ "         when exists (select * "
						+ "                 from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG "
						+ "                where PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID "
						+ "                  and CPI.PRODUCT_ID = PS.PRODUCT_ID "
						+ "                  and CPI.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
						+ "                  and SBG.STANDARD = 'N') then "
						+ "          'Y' "
						+ "         else "
						+ "          'N' "
						+ "       end) as SIZEBILLINGGROUP, "
						+ "       P.MOUNTINGPRODUCT, "
						+ "       CPOD.STRAIGHTEVENEXCHANGE, "
						+ "       CPOD.DELAYEDEVENEXCHANGE, "
						+ "       P.TYPEOFMERCHANDISE, "
						+ "       CPI.BILLINGMETHOD, "
						+ "       CPI.INVENTORYBILLINGTYPE, "
						+ "       CPI.CHANGESPERWEEK, "
						+ "       CPI.RENTPRICEPERFREQUENCY, "
						+ "       CPI.PRICEUSAGE, "
				        + "       CPOD.CODEUNIQUELY"
						+ (hasUniqueItemServiceModule ? ", PUIS.TYPE" : "") + "  from CONTRACTPRODUCTINFO CPI "
						+ "  join PRODUCT P "
						+ "    on P.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "  left join CONTRACTPRODUCTADDBILLING CPAB "
						+ "    on CPAB.CONTRACTPRODUCT_ID = CPI.CONTRACTPRODUCT_ID "
						+ "  left join CONTRACTPRODUCTMISCELLANEOUS CPM "
						+ "    on CPM.CONTRACTPRODUCT_ID = CPI.CONTRACTPRODUCT_ID "
						+ "  left join CONTRACTPRODUCTORDERDELIVERY CPOD "
						+ "    on CPOD.CONTRACTPRODUCT_ID = CPI.CONTRACTPRODUCT_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 2, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVRENT "
						+ "    on VVRENT.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVRENT.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVRENT.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVRENT.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 1, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVWASH "
						+ "    on VVWASH.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVWASH.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVWASH.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVWASH.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 4, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVSALES "
						+ "    on VVSALES.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVSALES.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVSALES.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVSALES.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID "
						+ "  left join F_GETCONTRACTPRICE_TYPE (FP_CONTRACTID => CPI.CONTRACT_ID, FP_PRICETYPE => 3, "
						+ "                                     FP_DATE => ?, FP_PRODUCTID => CPI.PRODUCT_ID, FP_SIZEID => CPI.SIZEDEFINITION_ID, FP_FINISHINGMETHODID => CPI.FINISHINGMETHOD_ID) VVREPLACEMNT "
						+ "    on VVREPLACEMNT.CONTRACT_ID = CPI.CONTRACT_ID "
						+ "   and VVREPLACEMNT.PRODUCT_ID = CPI.PRODUCT_ID "
						+ "   and VVREPLACEMNT.FINISHINGMETHOD_ID = CPI.FINISHINGMETHOD_ID "
						+ "   and VVREPLACEMNT.SIZEDEFINITION_ID = CPI.SIZEDEFINITION_ID"
						+ (hasUniqueItemServiceModule ? " left join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID" : "")
						+ (isOnlyPlantActiveProductsRA ? " left join PLANTPRODUCTSETTINGS PPS on PPS.PRODUCT_ID = P.PRODUCT_ID" : "")
						+ " where exists (select 1 "
	                    + "          from PRODUCTGROUP PG "
	                    + "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
	                    + "           and PG.ACTIVITY_ID in "
	                    + "               (select distinct ACT.ACTIVITY_ID "
	                    + "                  from ACTIVITY           ACT, "
	                    + "                       CUSTOMERACTIVITIES CA, "
	                    + "                       PLANT              PL, "
	                    + "                       BUSINESSUNIT       BU "
	                    + "                 where ACT.ACTIVITY_ID = CA.ACTIVITY_ID "
	                    + "                   and CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
	                    + "                   and PL.PLANT_ID = BU.PLANT_ID "
	                    + "                   and PL.PLANT_ID = ?))"
				        + (isOnlyPlantActiveProductsRA ? " and PPS.PRODUCT_ID is not null and PPS.ACTIVE = 'Y' and PPS.PLANT_ID = ?" : "");

				// Bound in text order: each contract ID, the route date twice for the start and
				// end test, the plant twice for the plant product tests, the language, the route
				// date four times for the rent, wash, sales and replacement prices, the plant for
				// the activity test, and the plant once more when only plant-active products are
				// kept.
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				for (int i = 0; i < contractIDs.size(); i++) {
					stmt.setLong(index++, contractIDs.get(i));
				}
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				stmt.setLong(index++, plantID);
				stmt.setLong(index++, plantID);
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
				stmt.setDate(index++, routeDate);
		        stmt.setLong(index++, plantID);
		        if (isOnlyPlantActiveProductsRA)
		        	stmt.setLong(index++, plantID);

		        rs = stmt.executeQuery();
				while (rs.next()) {
					index = 1;
					RSContractProdDTO rsContractProd = new RSContractProdDTO();
					rsContractProd.setContractProduct_id(rs.getLong(index++));
					rsContractProd.setProduct_id(rs.getLong(index++));
					rsContractProd.setFinishingMethod_id(rs.getLong(index++));
					rsContractProd.setSizeDefinition_id(rs.getLong(index++));
					// The description is the custom one when set, else the product description in
					// the session language, else the product code.
					rsContractProd.setProductDescription(rs.getString(index++));
					rsContractProd.setRsContract_id(rs.getLong(index++));
					rsContractProd.setMinimumTurnararound(rs.getInt(index++));
					// SRC is the first positive of the soil count, inventory and billed quantity
					// percentages. When none is positive the column is null and getDouble gives 0.
					rsContractProd.setSrc(rs.getDouble(index++));
					rsContractProd.setRentPrice(rs.getDouble(index++));
					// wasNull maps a missing price to null instead of 0, so the no-price check
					// below can see it.
					if (rs.wasNull())
						rsContractProd.setRentPrice(null);
					rsContractProd.setWashPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProd.setWashPrice(null);
					rsContractProd.setSalesPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProd.setSalesPrice(null);
					rsContractProd.setReplacementPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProd.setReplacementPrice(null);
					// Fiecare contract product trebuie sa aiba cel putin un pret pe ordine
					if (rsContractProd.getRentPrice() == null && rsContractProd.getWashPrice() == null
							&& rsContractProd.getSalesPrice() == null
							&& rsContractProd.getReplacementPrice() == null)
						continue;
					// The rows skipped above are dropped before their remaining columns are read;
					// the index is reset for each row, so skipping does no harm.
					rsContractProd.setSizeBillingGroup("Y".equals(rs.getString(index++)));
					rsContractProd.setMountedProduct("Y".equals(rs.getString(index++)));
					rsContractProd.setStraightEvenReturnYN("Y".equals(rs.getString(index++)));
					rsContractProd.setDelayedEvenExchange(rs.getInt(index++));
					rsContractProd.setTypeOfMerchandise(rs.getInt(index++));
					int billingMethod = rs.getInt(index++);
					rsContractProd.setBillingMethod(billingMethod);
					rsContractProd.setInventoryBillingType(rs.getInt(index++));
					rsContractProd.setChangesPerWeek("Y".equals(rs.getString(index++)));
					rsContractProd.setRentPriceFrequency("Y".equals(rs.getString(index++)));
					int priceUsage = rs.getInt(index++);
					rsContractProd.setPriceUsage(priceUsage);
					// Billing method 3 keeps only the price its price usage selects. For example,
					// price usage 2 drops the wash price and 3 drops the rent price; other
					// combinations keep both.
					if (billingMethod == 3 && priceUsage == 2) {
						rsContractProd.setWashPrice(null);
		            } else if (billingMethod == 3 && priceUsage == 3) {
		            	rsContractProd.setRentPrice(null);
		            }
		            rsContractProd.setUniquelyCoded("Y".equals(rs.getString(index++)));
		            // The service type is the last column and exists only with the module, so it
		            // is read at the current index.
		            if (hasUniqueItemServiceModule)
		            	rsContractProd.setUniqueItemServiceType(rs.getInt(index));
		            rsContractProdDTOs.add(rsContractProd);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return rsContractProdDTOs;
		} else
			return new ArrayList<RSContractProdDTO>();
	}

	@Override
	public List<RSContractProdChngDTO> getAllRSContractProdChngForRA(List<Long> rsContractProdIDs, Date routeDate)
			throws ServerArchipelException {
		// Latest general rent price per contract product and changes-per-week value, taken from
		// the contract's price lists, with the rent type bound as 2 and prices started on or
		// before the route date. Only price lines without a size billing group or with a standard
		// one count. RANK keeps every price that shares the newest start date. Prices are matched
		// on product alone. An empty or null ID list returns an empty list.
		if (rsContractProdIDs != null && !rsContractProdIDs.isEmpty()) {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<RSContractProdChngDTO> rsContractProdChngDTOs = new ArrayList<RSContractProdChngDTO>();

			try {
				String sqlStatement = "select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE "
						    + "  from (select CP.CONTRACTPRODUCT_ID,"
							+ "               GRP.CHANGESPERWEEK,"
							+ "               GRP.PRICE,"
							+ "               RANK() OVER(partition by GRP.CHANGESPERWEEK, CP.CONTRACTPRODUCT_ID order by GRP.STARTDATE desc) ROWNUMBER"
							+ "          from CONTRACTPRODUCT CP" + "          join CONTRACTPRICELIST CPL"
							+ "            on CP.CONTRACT_ID = CPL.CONTRACT_ID"
							+ "          join GENERALRENTPRICE GRP"
							+ "            on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID"
							+ "          left outer join SIZEBILLINGGROUP SB"
							+ "            on SB.SIZEBILLINGGROUP_ID = GRP.SIZEBILLINGGROUP_ID"
							+ "         where CP.PRODUCT_ID = GRP.PRODUCT_ID"
							+ "           and GRP.TYPEOFRENT = ?"
							+ "           and GRP.STARTDATE <= ?"
							+ "           and ((GRP.SIZEBILLINGGROUP_ID is not null and SB.STANDARD = 'Y') or"
							+ "               GRP.SIZEBILLINGGROUP_ID is null)" + " 	 	and "
							+ this.prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size())
							+ ") where ROWNUMBER = 1";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Bound in text order: rent type 2, route date, then each contract product ID for
				// the split IN list.
				stmt.setInt(index++, 2);
				stmt.setDate(index++, routeDate);

				for (int i = 0; i < rsContractProdIDs.size(); i++) {
					stmt.setLong(index++, rsContractProdIDs.get(i));
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					index = 1;
					RSContractProdChngDTO rsContractProdChng = new RSContractProdChngDTO();
					rsContractProdChng.setRsContractProdDto_id(rs.getLong(index++));
					rsContractProdChng.setChanges(rs.getInt(index++));
					rsContractProdChng.setRentPrice(rs.getDouble(index++));
					// A null price is kept as null rather than 0.
					if (rs.wasNull())
						rsContractProdChng.setRentPrice(null);
					rsContractProdChngDTOs.add(rsContractProdChng);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return rsContractProdChngDTOs;
		} else
			return new ArrayList<RSContractProdChngDTO>();
	}

	@Override
	public List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(List<Long> rsContractProdIDs, Date routeDate)
			throws ServerArchipelException {
		// Same ranking as the changes-per-week export, but with rent type 4. Prices here must also
		// match size and finishing method. The CHANGESPERWEEK column is passed on as the delivery
		// frequency.
		if (rsContractProdIDs != null && !rsContractProdIDs.isEmpty()) {
			final Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<RSContractProdDelFDTO> rsContractProdDelFDTOs = new ArrayList<RSContractProdDelFDTO>();
			try {
				String sqlStatement = "  select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE"
						+ "   from (select CP.CONTRACTPRODUCT_ID,"
						+ "                GRP.CHANGESPERWEEK,"
						+ "                GRP.PRICE,"
						+ "                RANK() OVER(partition by GRP.CHANGESPERWEEK, CP.CONTRACTPRODUCT_ID order by GRP.STARTDATE desc) ROWNUMBER"
						+ "           from CONTRACTPRODUCT CP" + "           join CONTRACTPRICELIST CPL"
						+ "             on CP.CONTRACT_ID = CPL.CONTRACT_ID"
						+ "           join GENERALRENTPRICE GRP"
						+ "             on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID"
						+ "           and GRP.PRODUCT_ID = CP.PRODUCT_ID"
						+ "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID"
						+ "           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID"
						+ "          where CP.PRODUCT_ID = GRP.PRODUCT_ID" + "            and GRP.TYPEOFRENT = ?"
						+ "            and GRP.STARTDATE <= ?"
						+ " 	 and "
						+ this.prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size())
						+ ")  where ROWNUMBER = 1";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// Bound in text order: rent type 4, route date, then the contract product IDs.
				stmt.setInt(index++, 4);
				stmt.setDate(index++, routeDate);
				for (int i = 0; i < rsContractProdIDs.size(); i++) {
					stmt.setLong(index++, rsContractProdIDs.get(i));
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					index = 1;
					RSContractProdDelFDTO rsContractProdDel = new RSContractProdDelFDTO();
					rsContractProdDel.setRsContractProdDto_id(rs.getLong(index++));
					rsContractProdDel.setDeliveryFrequency(rs.getInt(index++));
					rsContractProdDel.setRentPrice(rs.getDouble(index++));
					if (rs.wasNull())
						rsContractProdDel.setRentPrice(null);
					rsContractProdDelFDTOs.add(rsContractProdDel);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			return rsContractProdDelFDTOs;
		} else
			return new ArrayList<RSContractProdDelFDTO>();
	}

	@Override
	public List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCareOrBudgetProtection(
			List<Long> rsContractProdIDs, List<Long> garmentIDs, List<Long> linenIDs, Date routeDate, boolean hasBudgetProtection, boolean hasImageCare, boolean hasBudgetProtectionMLP)
			throws ServerArchipelException {
		// With hasImageCare the contract product IDs feed the image care price query; otherwise
		// the garment and linen ID lists feed the two budget protection queries.
		return hasImageCare ? getRSContractProdInsuranceForImageCare(rsContractProdIDs, routeDate) 
				   			: getRSContractProdInsuranceForBudgetProtectionList(garmentIDs, linenIDs, routeDate, hasBudgetProtectionMLP) ;
	}

 

	@Override
	public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(final long contractID, final long customerID)
																				throws ServerArchipelException {
		// For one customer on one contract, builds per contract product one "customer/contract"
		// string for each billing attribute in the contract's compliancy group 10. Each DECODE
		// gives the pair only on the CONTRACTATTRIBUTE row whose internal name matches and ''
		// elsewhere; max over the group then keeps the pair, so attributes outside the group come
		// back empty and are skipped when processed. Only product list entries still active today
		// count.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<DTOProductCompliancyStatus> list = new ArrayList<>();
		try {
			final String sqlStatement = getProductCompliancyStatusSelectFields()+
					//Fields
					"				  CPB.BILLINGMETHOD, \n"+
					//Max case statements
          "max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbBillingMethod',\n" + 
          "                    PLPC.BILLINGMETHOD || '/' || CPB.BILLINGMETHOD, '')) cmbBillingMethod,\n"+
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'rbChangesPerWeek',\n" + 
          "                    PLPC.CHANGESPERWEEK || '/' || CPB.CHANGESPERWEEK,'')) rbChangesPerWeek,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeOveruse1',\n" + 
          "                    PLPC.CHARGEOVERUSE || '/' || CPB.CHARGEOVERUSE, '')) cbChargeOveruse1,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbDelFreqRelatedPricing',\n" + 
          "                    PLPC.RENTPRICEPERFREQUENCY || '/' || CPB.RENTPRICEPERFREQUENCY, '')) cbDelFreqRelatedPricing,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeWashesOnlyCOG',\n" + 
          "                    PLPC.CHARGEWASHESONLYFORCOG || '/' || CPB.CHARGEWASHESONLYFORCOG, '')) cbChargeWashesOnlyCOG,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'btnGroupInvBillingType',\n" + 
          "                    PLPC.INVENTORYBILLINGTYPE || '/' || nvl(CPB.INVENTORYBILLINGTYPE, 0), '')) btnGroupInvBillingType,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'rbMinTurnArround',\n" + 
          "                    PLPC.MINIMUMTURNAROUND || '/' || CPB.MINIMUMTURNAROUND, '')) rbMinTurnArround,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbCalcRentEvery',\n" + 
          "                    PLPC.MINIMUMFREQUENCY || '/' || CPB.MINIMUMFREQUENCY, '')) cmbCalcRentEvery,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeLossForPool',\n" + 
          "                    PLPC.CHARGELOSSFORPOOL || '/' || CPB.CHARGELOSSFORPOOL_YN, '')) cbChargeLossForPool,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'spAfterDays',\n" + 
          "                    PLPC.CHARGELOSSUNIQUEPOOLDAYS || '/' || CPB.CHARGELOSSUNIQUEPOOLDAYS, '')) spAfterDays,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'rbPriceUsage',\n" + 
          "                    PLPC.PRICEUSAGE || '/' || CPB.PRICEUSAGE, '')) rbPriceUsage,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'spAfterWeeks',\n" + 
          "                    PLPC.CHARGERENTNORETURNPOOLAFTERWKS || '/' || CPB.CHARGERENTNORETURNPOOLAFTERWKS, '')) spAfterWeeks,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbChargeRentNotReturned',\n" + 
          "                    PLPC.CHARGERENTNOTRETURNED || '/' || CPB.CHARGERENTNOTRETURNED, '')) cmbChargeRentNotReturned,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'spAfterDeprecCharge',\n" + 
          "                    PLPC.PERCENTAGEAFTERDEPRECIATION || '/' || CPB.PERCENTAGEAFTERDEPRECIATION, '')) spAfterDeprecCharge,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbInvoiceFrequencyRelatedRentPrice',\n" + 
          "                    PLPC.INVOICEFREQRELATEDRENTPRICE || '/' || CPB.INVOICEFREQRELATEDRENTPRICE, '')) cbInvoiceFreqRelatedRentPrice,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbInvWashBasedOnSoil',\n" + 
          "                    PLPC.INVWASHBASEDONSOIL || '/' || CPB.INVWASHBASEDONSOILCOUNT, '')) cbInvWashBasedOnSoil,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbChargeWashesFor4',\n" + 
          "                    PLPC.CHARGEWASHESPACK || '/' || CPB.CHARGEWASHESPACK, '')) cmbChargeWashesFor4,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbReturnStockAllowed5',\n" + 
          "                    PLPC.RETURNSTOCKALLOWED || '/' || CPB.RETURNSTOCKALLOWED, '')) cbReturnStockAllowed5,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbSeasonType',\n" + 
          "                    PLPC.SEASONTYPE_ID || '/' || CPBA.SEASONTYPE_ID, '')) cmbSeasonType,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbSeasonalRent',\n" + 
          "                    PLPC.SEASONALRENT || '/' || CPBA.SEASONALRENT, '')) cmbSeasonalRent,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbrbSystematicReplacement',\n" + 
          "                    PLPC.SRCMETHOD || '/' || CPBA.SRCMETHOD, '')) cbrbSystematicReplacement,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'dfPercOfSoilCount',\n" + 
          "                    PLPC.SRCPERCENTAGESOILCOUNT || '/' || CPBA.SRCPERCENTAGESOILCOUNT, '')) dfPercOfSoilCount,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'dfPercOfCircInv',\n" + 
          "                    PLPC.SRCPERCENTAGEINVENTORY || '/' || CPBA.SRCPERCENTAGEINVENTORY, '')) dfPercOfCircInv,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'dfPercOfBilledQty',\n" + 
          "                    PLPC.SRCPERCENTAGEBILLEDQTY || '/' || CPBA.SRCPERCENTAGEBILLEDQTY, '')) dfPercOfBilledQty,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cmbCalculateEvery',\n" + 
          "                    PLPC.SRCFREQUENCY || '/' || CPBA.SRCFREQUENCY, '')) cmbCalculateEvery,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbSRCChargeRent',\n" + 
          "                    PLPC.SRCCHARGERENT || '/' || CPBA.SRCCHARGERENT, '')) cbSRCChargeRent,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbShowFOCInv',\n" + 
          "                    PLPC.SHOWFOCRENTONINVOICE || '/' || CPBA.SHOWFOCRENTONINVOICE, '')) cbShowFOCInv,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbResetRvUponReissue',\n" + 
          "                    PLPC.RESETRVUPONREISSUE || '/' || CPBA.RESETRVUPONREISSUE, '')) cbResetRvUponReissue,\n" + 
          " max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbDeliverReplaceQty',\n" + 
          "                    PLPC.DELIVERREPLACEMENTQTY || '/' || CPBA.DELIVERREPLACEMENTQTY, '')) cbDeliverReplaceQty,\n"+
					" max(DECODE(CA.INTERNALNAME,\n" + 
          "                    'cbChargeRentInactive',\n" +
				  "                          PLPC.CHARGERENTINACTIVESEASON || '/' || CPBA.CHARGEWASHINACTIVESEASON, '')) cbChargeRentInactive,\n"+
				  "	max(DECODE(CA.INTERNALNAME,\n" +
				  "						 'cmbResidualValueScheme',\n" +
          "            NVL(PLPC.RESIDUALVALUESCHEME_ID, 0)|| '/' || NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), '')) cmbResidualValueScheme\n"+
					//End of fields
					"     from CONTRACTCUSTOMER          CC,\n" + 
					"         COMPLIANCYGROUPATTRIBUTES CGA,\n" + 
					"         CONTRACTATTRIBUTE         CA,\n" + 
					"         CONTRACTPRODUCT           CP\n" + 
					"    left outer join CONTRACTPRODUCTBILLING CPB\n" + 
					"      on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" +
					"    left outer join CONTRACTPRODUCTADDBILLING CPBA\n"+
				  "      on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID,\n"+
					"   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" + 
					"   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					"     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					"     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" + 
					"     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
					"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
					"     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"+
					"     and PLPC.DATEINACTIVE >= ?\n" +
					"     and CA.GROUPNUMBER = ?\n" + 
					"     and CC.CONTRACT_ID = ?\n" + 
					"     and CC.CUSTOMER_LINK_ID = ?\n"+
					//GROUP BY
					"   group by CP.CONTRACTPRODUCT_ID, \n" + 
					"            CP.PRODUCT_ID,\n" + 
					"            CP.SIZEDEFINITION_ID,\n" + 
					"            CP.FINISHINGMETHOD_ID,\n" + 
					"            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + 
					"            PLPC.DATEACTIVE,\n" + 
					"            PLPC.DATEINACTIVE,\n" + 
					"            PLPC.SYSTEMUSER_ID,\n" + 
					"            PLPC.TIMESTAMP,\n" + 
					"            CP.STARTDATE,\n" + 
					"            CP.ENDDATE,\n" + 
					"            CP.SYSTEMUSER_ID,\n" + 
					"            CP.TIMESTAMP,\n" + 
					"             CPB.BILLINGMETHOD ";
			// Bound in text order: three language IDs for the shared description subselects,
			// today, group 10, contract, customer.
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
		  final long languageID = getSession().getCurrentLanguage().getID();
		  stmt.setLong(index++, languageID);
		  stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setDate(index++,  java.sql.Date.valueOf(LocalDate.now()));
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				final DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				// The first 19 columns come from getProductCompliancyStatusSelectFields, and the
				// billing method follows as column 20, so the attributes start at 21.
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setContractProductBillingMethod(rs.getInt(index++));
				final StringBuilder nonCompliantAttributes = new StringBuilder("");
				processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 10);
				// Each mismatch is appended as ",label", so the first character is dropped. For
				// example, ",Billing method,Price usage" becomes "Billing method,Price usage", and
				// an empty builder stays empty.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
      DbUtils.close(rs, stmt);
    }
		return list;
	}

  @Override
  public List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(final long contractID, 
  		final List<Integer> priceTypeContractAttributes,
  		final List<Integer> discountTypeContractAttributes) throws ServerArchipelException {
  	// Lists the customers of a contract who have at least one active product list entry linked to
  	// one of its products. The pricing group flag is true when the customer holds every contract
  	// price list of the given price types and every discount list of the given types. An empty
  	// type list counts as satisfied and also drops its column and bindings.
  	final Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	final List<DTOCustomerContractCompliancy> contractCustomersWithProducts = new ArrayList<>();
  	try{
  		final String sqlStatement = " select CC.CUSTOMER_LINK_ID, "+
  				" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
  		    " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME "+
  				sqlCustomerAllPriceListsFromContract(priceTypeContractAttributes)+
  				sqlCustomerAllDiscountListsFromContract(discountTypeContractAttributes)+
  		    " from CONTRACTCUSTOMER       CC,\n" + 
  					"      CONTRACTPRODUCT        CP,\n" + 
  					"      CONTRACTPRODUCTPLPC    CPLPC,\n" + 
  					"      PRODUCTLISTPERCUSTOMER PLPC \n" + 
  					"  where CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
  					"  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
  					"  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
  					"  and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\n"+  
  		    "  and PLPC.DATEINACTIVE >= ?\n"+
  		    "  and CC.ENDDATE >= ?\n"+
  		    "  and CC.CONTRACT_ID = ?\n"+
  		    " group by CC.CUSTOMER_LINK_ID";
  		stmt = con.prepareStatement(sqlStatement);
      int i = 1;
      // Bound in text order: for each non-empty type list the contract ID and then each type, then
      // today for the product list entries, today for the contract customer end, and last the
      // contract.
      if(!priceTypeContractAttributes.isEmpty()){
      	stmt.setLong(i++, contractID);
      	for (Integer integer : priceTypeContractAttributes) {
					stmt.setInt(i++, integer);
				}
      }
      if(!discountTypeContractAttributes.isEmpty()){
      	stmt.setLong(i++, contractID);
      	for (Integer integer : discountTypeContractAttributes) {
					stmt.setInt(i++, integer);
				}
      }
      stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setLong(i, contractID);
      
      rs = stmt.executeQuery();
     	while(rs.next()){
        i = 1;
        final DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(i++));
        contractCustomer.setNumber(rs.getLong(i++));
        contractCustomer.setName(rs.getString(i++));
        // The short-circuit keeps the reads aligned. When the price type list is empty no column
        // is read for it, so the discount column is read at position 4 where the select put it.
        final boolean hasCustomerAllPriceListsFromContract = priceTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
        final boolean hasCustomerAllDiscountListsFromContract = discountTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
        contractCustomer.setPricingGroup(hasCustomerAllPriceListsFromContract && hasCustomerAllDiscountListsFromContract);
        contractCustomersWithProducts.add(contractCustomer);
      }
  	}catch(final Exception e){
  		ExceptionHandlerServer.handle(e);
  	}finally {
      DbUtils.close(rs, stmt);
    }
  	return contractCustomersWithProducts;
  }

	/**
	 * Counts the contract's discount lists of the given types that the customer does not have; 0
	 * gives 'Y'. Adds the contract placeholder followed by one per type, matching the caller's
	 * bind order. An empty list gives an empty string.
	 */
	private static String sqlCustomerAllDiscountListsFromContract(final List<Integer> discountTypeContractAttributes) {
		String sqlCustomerAllDiscountListsFromContract = "";
		if(!discountTypeContractAttributes.isEmpty()){
			sqlCustomerAllDiscountListsFromContract =
					", case (select count(*) "+
							 "   from CONTRACTDISCOUNTLIST CDL"+
							 "  where not exists (select 1 "+
							 "                      from DISCOUNTLISTPERCUSTOMER DL "+
							 "                     where DL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID"+
               "                      and DL.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)"+
               " and CDL.CONTRACT_ID = ?"+
               " and "+prepareConditionsForSqlInSplitted("CDL.PRICETYPE", discountTypeContractAttributes.size()) + ")"+
               " when 0 then 'Y' "+
               "        else 'N'"+
               "        end as HASCUSTOMERALLDISCOUNTLISTSFROMCONTRACT ";
		}
		return sqlCustomerAllDiscountListsFromContract;
	}

	/**
	 * Same test for the contract's price lists of the given types against the customer's own price
	 * lists; 0 missing lists gives 'Y'.
	 */
	private static String sqlCustomerAllPriceListsFromContract(final List<Integer> priceTypeContractAttributes) {
		String sqlCustomerAllPriceLists = "";
		if(!priceTypeContractAttributes.isEmpty()){
			sqlCustomerAllPriceLists = ", case (select count(*) " +
					 "  from CONTRACTPRICELIST CPL" +
					 " where not exists" +
					 " (select 1" +
					 " from PRICELISTPERCUSTOMER PL" +
					 " where PL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" +
					 " and PL.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)" +
					 " and CPL.CONTRACT_ID = ?" +
			 	   " and "+prepareConditionsForSqlInSplitted("CPL.PRICETYPE", priceTypeContractAttributes.size()) + ")"+
			 	   " when 0 then 'Y'" +
			 	   " else 'N'" +
			 	   " end as HASCUSTOMERALLPRICELISTSFROMCONTRACT ";
		}
		return sqlCustomerAllPriceLists;
	}



    @Override
    public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        // Logistics counterpart of the billing compliancy query: the same shared columns, then one
        // "customer/contract" pair per order delivery attribute of group 12, taken from
        // CONTRACTPRODUCTORDERDELIVERY. A product without a delivery row still appears, with an
        // empty contract side.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
        try {
            String sqlStatement = getProductCompliancyStatusSelectFields() + "         max(DECODE(CA.INTERNALNAME,\n"
                    + "                    'rbDelayedEvenExchange',\n"
                    + "                    PLPC.DELAYEDEVENEXCHANGE || '/' || CPOL.DELAYEDEVENEXCHANGE, '')) rbDelayedEvenExchange,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbDeeDeliveryFrequency',\n"
                    + "                    PLPC.DEEDELIVERYFREQUENCY || '/' || CPOL.DEEDELIVERYSCHEME, '')) cbDeeDeliveryFrequency,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbStraightEvenExchange',\n"
                    + "                    PLPC.STRAIGHTEVENEXCHANGE || '/' || CPOL.STRAIGHTEVENEXCHANGE, '')) cbStraightEvenExchange,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbOrderViaWeb',\n"
                    + "                    PLPC.ORDERVIAWEB || '/' || CPOL.ORDERVIAWEB, '')) cbOrderViaWeb,           \n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbSoilCountMethod',\n"
                    + "                    PLPC.SOILCOUNTMETHOD || '/' || CPOL.SOILCOUNTMETHOD, '')) cmbSoilCountMethod,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCleanCounted',\n"
                    + "                    PLPC.CLEANCOUNT || '/' || CPOL.CLEANCOUNT, '')) cbCleanCounted,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCodeUniquely',\n"
                    + "                    PLPC.CODEUNIQUELY || '/' || CPOL.CODEUNIQUELY, '')) cbCodeUniquely,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbOnSiteInventoryCount',\n"
                    + "                    PLPC.ONSITEINVENTORYCOUNT || '/' || CPOL.ONSITEINVENTORYCOUNT, '')) cbOnSiteInventoryCount,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbAutomaticSales',\n"
                    + "                    PLPC.AUTOMATICSALES || '/' || CPOL.AUTOMATICSALES, '')) cbAutomaticSales,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCustomerRelated',\n"
                    + "                    PLPC.CUSTOMERRELATED || '/' || CPOL.CUSTOMERRELATED, '')) cbCustomerRelated,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbAutoReplAfterLifeTime',\n"
                    + "                    PLPC.AUTOREPLAFTERLIFETIME || '/' || CPOL.AUTOREPLAFTERLIFETIME, '')) cbAutoReplAfterLifeTime,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbAllowReturnToStock',\n"
                    + "                    PLPC.ALLOWRETURNTOSTOCK || '/' || CPOL.ALLOWRETURNTOSTOCK, '')) cmbAllowReturnToStock,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbRaggedItemAction',\n"
                    + "                    PLPC.RAGGEDITEMACTION || '/' || CPOL.RAGGEDITEMACTION, '')) cmbRaggedItemAction,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'dfAutoSoilPercentage',\n"
                    + "                    PLPC.AUTOSOILPERCENTAGE || '/' || CPOL.AUTOSOILPERCENTAGE, '')) dfAutoSoilPercentage\n"
                    + "    from CONTRACTCUSTOMER          CC,\n"
                    + "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
                    + "         CONTRACTATTRIBUTE         CA,\n"
                    + "         CONTRACTPRODUCT           CP\n"
                    + "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL\n"
                    + "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID,    PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
                    + "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
                    + "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
                    + "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
                    + "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
                    + "     and PLPC.DATEINACTIVE >= ?\n" + "     and CA.GROUPNUMBER = ?\n"
                    + "     and CC.CONTRACT_ID = ?\n" + "     and CC.CUSTOMER_LINK_ID = ?\n"
                    + "   group by CP.CONTRACTPRODUCT_ID, \n" + "            CP.PRODUCT_ID,\n"
                    + "            CP.SIZEDEFINITION_ID,\n" + "            CP.FINISHINGMETHOD_ID,\n"
                    + "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + "            PLPC.DATEACTIVE,\n"
                    + "            PLPC.DATEINACTIVE,\n" + "            PLPC.SYSTEMUSER_ID,\n"
                    + "            PLPC.TIMESTAMP,\n" + "            CP.STARTDATE,\n"
                    + "            CP.ENDDATE,\n" + "            CP.SYSTEMUSER_ID,\n" + "            CP.TIMESTAMP ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            final long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // Bound in text order: three language IDs, today, group 12, contract, customer.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setInt(index++, 12);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));
                StringBuilder nonCompliantAttributes = new StringBuilder("");
                // There is no billing method column here, so the attributes start right after the
                // 19 shared columns.
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 12);
                dto.setNonCompliantAttributes(
                        nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1)
                                : nonCompliantAttributes.toString());
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        // Miscellaneous counterpart for group 13. EAN and NAN numbers fall back to 0 on both
        // sides, so two missing values compare as "0/0" and match.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
        try {
            String sqlStatement = getProductCompliancyStatusSelectFields() + "         max(DECODE(CA.INTERNALNAME,\n"
                    + "                    'txtCode',\n"
                    + "                    PLPC.CUSTOMCODE || '/' || CPM.CUSTOMCODE, '')) txtCode,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'txtDescription',\n"
                    + "                    PLPC.CUSTOMDESCRIPTION || '/' || CPM.CUSTOMDESCRIPTION, '')) txtDescription,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'dfEANNumber',\n"
                    + "                    nvl(PLPC.EANNUMBER, 0) || '/' || nvl(CPM.EANNUMBER, 0), '')) dfEANNumber,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'txtNANNumber',\n"
                    + "                    nvl(PLPC.NANNUMBER, 0) || '/' || nvl(CPM.NANNUMBER, 0), '')) txtNANNumber,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'srfSalesPerson',\n"
                    + "                    PLPC.SALESEMPLOYEE_ID || '/' || CPM.SALESEMPLOYEE_ID, '')) srfSalesPerson,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'srfSalesEmployee2',\n"
                    + "                    PLPC.SALESEMPLOYEE2_ID || '/' || CPM.SALESEMPLOYEE2_ID, '')) srfSalesEmployee2,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cbCommissionPayable',\n"
                    + "                    PLPC.COMMISSIONPAYABLE || '/' || CPM.COMMISSIONPAYABLE, '')) cbCommissionPayable,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbPurchaseOrderNumber',\n"
                    + "                    PLPC.CONTRACTPURCHASEORDER_ID || '/' || CPM.CONTRACTPURCHASEORDER_ID, '')) cmbPurchaseOrderNumber,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbPurchaseOrderLine',\n"
                    + "                    PLPC.CONTRACTPURCHASEORDERLINE_ID || '/' || CPM.CONTRACTPURCHASEORDERLINE_ID, '')) cmbPurchaseOrderLine,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbGainReason',\n"
                    + "                    PLPC.GAINREASON_ID || '/' || CPM.GAINREASON_ID, '')) cmbGainReason,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbGainCompetitor',\n"
                    + "                    PLPC.GAINCOMPETITOR_ID || '/' || CPM.GAINCOMPETITOR_ID, '')) cmbGainCompetitor,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbLostReason',\n"
                    + "                    PLPC.LOSTREASON_ID || '/' || CPM.LOSTREASON_ID, '')) cmbLostReason,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'cmbLostCompetitor',\n"
                    + "                    PLPC.LOSTCOMPETITOR_ID || '/' || CPM.LOSTCOMPETITOR_ID, '')) cmbLostCompetitor,\n"
                    + "         max(DECODE(CA.INTERNALNAME,\n" + "                    'txtRemark',\n"
                    + "                    PLPC.REMARK || '/' || CPM.REMARK, '')) txtRemark      from CONTRACTCUSTOMER          CC,\n"
                    + "         COMPLIANCYGROUPATTRIBUTES CGA,\n"
                    + "         CONTRACTATTRIBUTE         CA,\n"
                    + "         CONTRACTPRODUCT           CP\n"
                    + "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
                    + "      on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID,\n"
                    + "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
                    + "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
                    + "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
                    + "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
                    + "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
                    + "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
                    + "     and PLPC.DATEINACTIVE >= ?\n" + "     and CA.GROUPNUMBER = ?\n"
                    + "     and CC.CONTRACT_ID = ?\n" + "     and CC.CUSTOMER_LINK_ID = ?\n"
                    + "   group by CP.CONTRACTPRODUCT_ID, \n" + "            CP.PRODUCT_ID,\n"
                    + "            CP.SIZEDEFINITION_ID,\n" + "            CP.FINISHINGMETHOD_ID,\n"
                    + "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + "            PLPC.DATEACTIVE,\n"
                    + "            PLPC.DATEINACTIVE,\n" + "            PLPC.SYSTEMUSER_ID,\n"
                    + "            PLPC.TIMESTAMP,\n" + "            CP.STARTDATE,\n"
                    + "            CP.ENDDATE,\n" + "            CP.SYSTEMUSER_ID,\n" + "            CP.TIMESTAMP ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            final long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // Bound in text order: three language IDs, today, group 13, contract, customer.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setInt(index++, 13);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));
                StringBuilder nonCompliantAttributes = new StringBuilder("");
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 13);
                dto.setNonCompliantAttributes(
                        nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1)
                                : nonCompliantAttributes.toString());
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Treats every column from index to the last as one attribute, labelled by the field list of
     * the given group. Each non-empty value is split on "/" into the customer and contract sides
     * and added to the DTO. It counts as non-compliant only when the contract side is non-empty
     * and differs. For example, "2/3" fails; "2/" splits to just "2", so its contract side is
     * empty and it passes; "/3" fails. A value that itself contains "/" splits further, and only
     * the first two pieces are used.
     */
    private void processProductAttributesCompliancyStatus(final ResultSet rs, int index,
            final DTOProductCompliancyStatus dto, StringBuilder nonCompliantAttributes, final int groupNumber)
            throws SQLException {
        for (; index <= rs.getMetaData().getColumnCount(); index++) {
            final String attributeValues = rs.getString(index);
            String attributeName = rs.getMetaData().getColumnName(index);
            String attributeDescription = "";
            switch (groupNumber) {
            case 10:
                // The billing column alias differs from its field key, so the name and label are
                // mapped to the longer key; the comparison ignores case because the driver may
                // return the alias in upper case.
                if ("cbInvoiceFreqRelatedRentPrice".equalsIgnoreCase(attributeName)) {
                    attributeName = "CBINVOICEFREQUENCYRELATEDRENTPRICE";
                    attributeDescription = IContractBillingGroupFields
                            .getFieldLabel("cbInvoiceFrequencyRelatedRentPrice");
                } else {
                    attributeDescription = IContractBillingGroupFields.getFieldLabel(attributeName);
                }
                break;
            case 12:
                attributeDescription = IContractLogisticsGroupFields.getFieldLabel(attributeName);
                break;
            case 13:
                attributeDescription = IContractMiscellaneousGroupFields.getFieldLabel(attributeName);
                break;
            case 14:
                attributeDescription = IContractBgProtectionGroupFields.getFieldLabel(attributeName);
                break;
            // Other group numbers get an empty label, but their values are still compared and
            // recorded.
            default:
                break;
            }
            if (attributeValues != null && !"".equals(attributeValues)) {
                final String[] values = attributeValues.split("/");
                final String plpcValue = values.length == 0 ? "" : values[0];
                final String contractValue = values.length <= 1 ? "" : values[1];
                final DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
                attributeCompliancyStatus.setAttribute(attributeName);
                attributeCompliancyStatus.setAttributeDescription(attributeDescription);
                attributeCompliancyStatus.setPlpcValue(plpcValue);
                attributeCompliancyStatus.setContractValue(contractValue);
                dto.getAttributes().add(attributeCompliancyStatus);
                if (!contractValue.isEmpty() && !plpcValue.equals(contractValue)) {
                    nonCompliantAttributes.append("," + attributeDescription);
                    dto.setCompliant(false);
                }
            }
        }
    }

    // This method is used for the SDL contract attributes, which can contain a list
    // of values,
    // separated by a ",", rather than just a single value.
    public boolean isSDLValueInContractValueList(final String plpcValue, final String contractValue) {
        // An empty contract list accepts any value. Otherwise the match is exact on each
        // comma-separated entry: "2" against "1,2,4" is true, and "3" against "1,2" is false.
        if ("".equals(contractValue)) {
            return true;
        }
        final String contractValues[] = contractValue.split(",");
        for (final String cv : contractValues) {
            if (cv.equals(plpcValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getContractIDForContractProduct(long contractProductID) throws ServerArchipelException {
        // Returns the contract ID of a contract product, or -1 when it is not found or the query
        // fails.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long contractID = -1;
        try {
            String sqlStatement = " select CP.CONTRACT_ID " + "  from CONTRACTPRODUCT CP "
                    + " where CP.CONTRACTPRODUCT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                contractID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractID;
    }


    @Override
    public List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        // Lists the contract products that have an active product list entry for the customer,
        // with codes, descriptions and both sets of audit fields, but without any attribute
        // comparison.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<>();

        try {
            String sqlStatement = "  select CP.CONTRACTPRODUCT_ID,\n" +
                    "         CP.PRODUCT_ID,\n" +
                    "         (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
                    "         (select PD.DESCRIPTION from PRODUCT_DESC PD\n" +
                    "           where PD.PRODUCT_ID = CP.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n" +
                    "         CP.SIZEDEFINITION_ID,\n" +
                    "         (select SD.CODE from SIZEDEFINITION SD\n" +
                    "           where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
                    "         (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD\n" +
                    "           where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n" +
                    "         CP.FINISHINGMETHOD_ID,\n" +
                    "         (select FM.CODE from FINISHINGMETHOD FM\n" +
                    "           where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
                    "         (select FMD.DESCRIPTION from FINISHINGMETHOD_DESC FMD\n" +
                    "           where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID and FMD.LANGUAGE_ID = ?),\n" +
                    "         PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                    "         PLPC.DATEACTIVE,\n" +
                    "         PLPC.DATEINACTIVE,\n" +
                    "         PLPC.SYSTEMUSER_ID,\n" +
                    "         PLPC.TIMESTAMP,\n" +
                    "         CP.STARTDATE,\n" +
                    "         CP.ENDDATE,\n" +
                    "         CP.SYSTEMUSER_ID,\n" +
                    "         CP.TIMESTAMP \n" +
                    " from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPPLPC\n" +
                    " where  CPPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
                    "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "   and PLPC.DATEINACTIVE >= ?\n" +
                    "   and CP.CONTRACT_ID = ? \n" +
                    "   and PLPC.CUSTOMER_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            // Bound in text order: three language IDs, today, contract, customer.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));

                dto.setProductDescription(rs.getString(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));

                dto.setSizeDescription(rs.getString(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setFmCode(rs.getString(index++));

                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));

                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public int getContractCategory(long contractProductID) throws ServerArchipelException {
        // Returns the category of the product's contract, or -1 when the product is unknown or the
        // query fails.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select C.CATEGORY " +
                    " from CONTRACT C, CONTRACTPRODUCT CP " +
                    " where C.CONTRACT_ID = CP.CONTRACT_ID " +
                    " and CP.CONTRACTPRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    @Override
    public boolean isReleased(long contractProductID) throws ServerArchipelException {
        // True only when the stored flag is 'Y'; a missing row or a failure gives false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select CP.RELEASED " +
                    " from CONTRACTPRODUCT CP " +
                    " where CP.CONTRACTPRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return "Y".equals(rs.getString(1));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public List<DTOCustomerContractCompliancy> getCustomersUsingContractProduct(long contractProductID)
            throws ServerArchipelException {
        // Lists every customer whose product list is linked to the contract product, whatever the
        // dates. The pricing group flag is always set to true here.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> contractCustomersUsingContractProduct = new ArrayList<>();

        try {
            String sqlStatement = " select CC.CUSTOMER_LINK_ID, " +
                    " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME " +
                    " from CONTRACTCUSTOMER       CC, " +
                    "     CONTRACTPRODUCT        CP, " +
                    "     CONTRACTPRODUCTPLPC    CPLPC, " +
                    "     PRODUCTLISTPERCUSTOMER PLPC" +
                    "   where CP.CONTRACT_ID = CC.CONTRACT_ID " +
                    "  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                    "  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
                    "  and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
                    "  and CP.CONTRACTPRODUCT_ID = ?" +
                    "  group by CC.CUSTOMER_LINK_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(1));
                contractCustomer.setNumber(rs.getLong(2));
                contractCustomer.setName(rs.getString(3));
                contractCustomer.setPricingGroup(true);
                contractCustomersUsingContractProduct.add(contractCustomer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomersUsingContractProduct;
    }


    @Override
    public List<DTOProductCompliancyStatus> getProductBgProtectionComponentCompliancyStatus(long contractID, long customerID)
            throws ServerArchipelException {
        // Budget protection counterpart for group 14, plus a price check. For each row it sums the
        // customer's first price list of the bound price type by priority, and sums the customer's
        // own protection prices. When the customer has no such price list but does have its own
        // prices, "PRICE" is added as non-compliant. The inner join to CONTRACTPRODUCTBGPROTECTION
        // leaves out products without a protection row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOProductCompliancyStatus> list = new ArrayList<>();
        // A setting above 0 adds the garment loss percentage pair as an extra column.
        int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
        try {
            String sqlStatement = getProductCompliancyStatusSelectFields() +
                    "\t\t\t\tsum((select X.GENERALPRICELIST_ID\r\n" +
                    "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\r\n" +
                    "                       PLC.GENERALPRICELIST_ID\r\n" +
                    "                  from PRICELISTPERCUSTOMER PLC\r\n" +
                    "                 where PLC.PRICETYPE = ? \r\n" +
                    "                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X\r\n" +
                    "         where X.ROWNR = 1)),        sum(CBPP.PRICE),\r\n" +
                    "        max(nvl(PLPCBP.MMPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MMPSPECIFICPERCENTAGE, 0)) MMP,\n" +
                    "        max(PLPCBP.GARMENTSETUP || '/' || nvl(CPBP.GARMENTSETUP,'N')) GSP,\n" +
                    "        max(PLPCBP.GARMENTMAINTENANCE || '/' || nvl(CPBP.GARMENTMAINTENANCE, 'N')) GMP,\n" +
                    "        max(PLPCBP.GARMENTLOSS || '/' || nvl(CPBP.GARMENTLOSS, 'N')) GLP,\n" +
                    ((ssBUDGETPROTECTIONGLPPERC > 0) ? "max(PLPCBP.GARMENTLOSSPERCENTAGE || '/' || CPBP.GARMENTLOSSPERCENTAGE) GLP, " : "") +
                    "        max(PLPCBP.GARMENTREPAIR || '/' || nvl(CPBP.GARMENTREPAIR, 'N')) GRP,\n" +
                    "        max(PLPCBP.GARMENTEMBLEM || '/' || nvl(CPBP.GARMENTEMBLEM, 'N')) GEP,\n" +
                    "        max(nvl(PLPCBP.MLPSPECIFICPERCENTAGE, 0) || '/' || nvl(CPBP.MLPSPECIFICPERCENTAGE, 0)) MLP\n" +
                    "   from CONTRACTCUSTOMER            CC,\n" +
                    "        CONTRACTPRODUCT             CP,\n" +
                    "        CONTRACTPRODUCTPLPC         CPLPC,\n" +
                    "        CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
                    "        PRODUCTLISTPERCUSTOMER      PLPC\n" +
                    "   left outer join CUSTOMERBGPROTECTIONPRICE CBPP\n" +
                    "     on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "    and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "    and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "   left outer join PLPCBUDGETPROTECTION PLPCBP\n" +
                    "     on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "  where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n" +
                    "    and CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n" +
                    "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "    and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
                    "    and PLPC.DATEINACTIVE >= ?\n" +
                    "    and CC.CONTRACT_ID = ?\n" +
                    "    and CC.CUSTOMER_LINK_ID = ?\n" +
                    "  group by CP.CONTRACTPRODUCT_ID,\n" +
                    "           CP.PRODUCT_ID,\n" +
                    "           CP.SIZEDEFINITION_ID,\n" +
                    "           CP.FINISHINGMETHOD_ID,\n" +
                    "           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                    "           PLPC.DATEACTIVE,\n" +
                    "           PLPC.DATEINACTIVE,\n" +
                    "           PLPC.SYSTEMUSER_ID,\n" +
                    "           PLPC.TIMESTAMP,\n" +
                    "           CP.STARTDATE,\n" +
                    "           CP.ENDDATE,\n" +
                    "           CP.SYSTEMUSER_ID,\n" +
                    "           CP.TIMESTAMP ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            // Bound in text order: three language IDs, price type 9 for the price list subquery,
            // today, contract, customer.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setInt(index++, 9);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setID(rs.getLong(index++));
                dto.setPlpcStartDate(rs.getDate(index++));
                dto.setPlpcEndDate(rs.getDate(index++));
                dto.setPlpcSystemUser(rs.getLong(index++));
                dto.setPlpcTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setTimestamp(rs.getTimestamp(index++));
                // The two sums come before the attribute columns, so processing starts after them.
                long generalPriceListID = rs.getLong(index++);
                long customerBGPrices = rs.getLong(index++);
                StringBuilder nonCompliantAttributes = new StringBuilder("");
                processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 14);
                dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
                // For example, with no customer price list (0) and customer prices summing to 12,
                // "MMP label" becomes "MMP label,PRICE" and the row turns non-compliant.
                if (generalPriceListID <= 0 && customerBGPrices > 0) {
                    if (dto.getNonCompliantAttributes().length() > 0) {
                        dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + ",");
                    }
                    dto.setNonCompliantAttributes(dto.getNonCompliantAttributes() + "PRICE");
                    if (dto.isCompliant()) {
                        dto.setCompliant(false);
                    }
                }
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * The 19 leading columns shared by the compliancy queries: the contract product's four IDs,
     * code and description of product, size and finishing method, the product list entry's ID,
     * dates and audit fields, then the contract product's dates and audit fields. The text holds
     * three language placeholders and ends with a comma for the caller's own columns. The readers
     * above depend on this exact order.
     */
    private String getProductCompliancyStatusSelectFields() {
        return "  select CP.CONTRACTPRODUCT_ID,\n" +
                "        CP.PRODUCT_ID,\n" +
                "        CP.SIZEDEFINITION_ID,\n" +
                "        CP.FINISHINGMETHOD_ID,\n" +
                "        (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
                "        (select PD.DESCRIPTION\n" +
                "           from PRODUCT_DESC PD\n" +
                "          where PD.PRODUCT_ID = CP.PRODUCT_ID\n" +
                "            and PD.LANGUAGE_ID = ?),\n" +
                "        (select SD.CODE\n" +
                "           from SIZEDEFINITION SD\n" +
                "          where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
                "        (select SDD.DESCRIPTION\n" +
                "           from SIZEDEFINITION_DESC SDD\n" +
                "          where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                "            and SDD.LANGUAGE_ID = ?),\n" +
                "        (select FM.CODE\n" +
                "           from FINISHINGMETHOD FM\n" +
                "          where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
                "        (select FMD.DESCRIPTION\n" +
                "           from FINISHINGMETHOD_DESC FMD\n" +
                "          where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                "            and FMD.LANGUAGE_ID = ?),\n" +
                "        PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
                "        PLPC.DATEACTIVE,\n" +
                "        PLPC.DATEINACTIVE,\n" +
                "        PLPC.SYSTEMUSER_ID,\n" +
                "        PLPC.TIMESTAMP,\n" +
                "        CP.STARTDATE,\n" +
                "        CP.ENDDATE,\n" +
                "        CP.SYSTEMUSER_ID,\n" +
                "        CP.TIMESTAMP,\n";
    }



	@Override
	public List<DTOProductCompliancyStatus> getProductImageCareCompliancyStatus(long contractID, long customerID) throws ServerArchipelException{
		// Image care compliancy for one customer on one contract. Each row carries the customer's
		// and the contract's image care values and a COMPLIANT flag. The flag is 0 when the values
		// differ, when the customer has no price list holding the contract's insurance prices, or
		// when the customer has its own image care price; otherwise it is 1. min over the group
		// makes any 0 win.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> result = new ArrayList<DTOProductCompliancyStatus>();
		try{
			String sqlStatement = getProductCompliancyStatusSelectFields() +		
							"        PLPC.IMAGECARE PLPC_IC,\n" +
							"        CPIC.IMAGECARE CONTRACT_IC,\n" +
							"        min(case\n" +
							"         when CPIC.IMAGECARE <> PLPC.IMAGECARE then\n" +
							"          0\n" +
							"         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
							"          0\n" +
							"         when exists\n" +
							"          (select 1\n" +
							"                 from CUSTOMERIMAGECAREPRICE CICP\n" +
							"                where CICP.CUSTOMER_ID = ?\n" +
							"                  and CICP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
							"                  and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) then\n" +							
							"          0\n" +
							"         else\n" +
							"          1\n" +
							"       end) COMPLIANT\n" +
							"  from CONTRACTPRODUCT          CP,\n" +
							"       CONTRACTPRODUCTPLPC      CPPLPC,\n" +
							"       PRODUCTLISTPERCUSTOMER   PLPC,\n" +
							"       CONTRACTPRODUCTIMAGECARE CPIC,\n" +
							"       CONTRACTPRICELIST        CPL,\n" +
							"       GENERALINSURANCEPRICE    GPL\n" +
							"  left join PRICELISTPERCUSTOMER PRLPC\n" +
							"    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID\n" +
							"   and PRLPC.CUSTOMER_ID = ?\n" +
							" where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
							"   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
							"   and CPPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID\n" +
							"   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
							"   and CPL.PRICETYPE = ?\n" +
							"   and CPL.CONTRACT_ID = ?\n" +
							"   and PLPC.DATEINACTIVE >= ?\n" +
							"   and CP.CONTRACT_ID = ?\n" +
							"   and PLPC.CUSTOMER_ID = ?\n" +
							"  group by CP.CONTRACTPRODUCT_ID,\n" +
							"           CP.PRODUCT_ID,\n" +
							"           CP.SIZEDEFINITION_ID,\n" +
							"           CP.FINISHINGMETHOD_ID,\n" +
							"           PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
							"           PLPC.DATEACTIVE,\n" +
							"           PLPC.DATEINACTIVE,\n" +
							"           PLPC.SYSTEMUSER_ID,\n" +
							"           PLPC.TIMESTAMP,\n" +
							"           CP.STARTDATE,\n" +
							"           CP.ENDDATE,\n" +
							"           CP.SYSTEMUSER_ID,\n" +
							"           CP.TIMESTAMP,\n" +
							"           CPIC.IMAGECARE,\n" +
							"           PLPC.IMAGECARE\n";
			int index = 1;			
			stmt = con.prepareStatement(sqlStatement);						
			long languageID = getSession().getCurrentLanguage().getID();
			// Bound in text order: three language IDs, customer for the customer price test,
			// customer for the price list join, price type 9, contract for the price list, today,
			// contract, customer.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 9);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));			
			stmt.setLong(index++, contractID);
			stmt.setLong(index, customerID);
			
			rs = stmt.executeQuery();
			while(rs.next()){
				index = 1;
				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				int plpcValue = rs.getInt(index++);
				int contractValue = rs.getInt(index++);; 
				boolean isCompliant = rs.getInt(index++) == 1;					
				StringBuilder nonCompliantAttributes = processProductImageCareCompliancyStatus(dto, plpcValue, contractValue, isCompliant);					
				// Image care values are integers that are split into per-component Y/N values, not
				// "/" pairs.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString()); // discard the leading comma
				result.add(dto);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{			
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Splits both integers into per-component values and records every component on the DTO. Only
	 * a Y/N or N/Y pair is listed as non-compliant; other values are never listed. The DTO's
	 * compliant flag is cleared only from the query's result. A component mismatch also means the
	 * two integers differ, which the query already reports as 0.
	 */
	private StringBuilder processProductImageCareCompliancyStatus(DTOProductCompliancyStatus dto, int plpcValue, int contractValue, boolean isCompliant) {
		Map<IContractImageCareGroupFields.FIELDS, String> plpcComponentValues = IContractImageCareGroupFields.getComponentValues(plpcValue);
		Map<IContractImageCareGroupFields.FIELDS, String> contractComponentValues = IContractImageCareGroupFields.getComponentValues(contractValue);		
		StringBuilder nonCompliantAttributes = new StringBuilder("");			
		for (IContractImageCareGroupFields.FIELDS component : IContractImageCareGroupFields.FIELDS.values()) {
			String attributeName = component.getName();
			String attributeDescription = IContractImageCareGroupFields.getFieldLabel(component.getName());
			DTOProductAttributeCompliancyStatus componentCompliancyStatus = new DTOProductAttributeCompliancyStatus();
			componentCompliancyStatus.setAttribute(attributeName);
			componentCompliancyStatus.setAttributeDescription(attributeDescription);
			componentCompliancyStatus.setPlpcValue(plpcComponentValues.get(component));
			componentCompliancyStatus.setContractValue(contractComponentValues.get(component));
			dto.getAttributes().add(componentCompliancyStatus);
			if((("Y".equals(componentCompliancyStatus.getPlpcValue()) && "N".equals(componentCompliancyStatus.getContractValue())) ||
					("N".equals(componentCompliancyStatus.getPlpcValue()) && "Y".equals(componentCompliancyStatus.getContractValue())))){
				nonCompliantAttributes.append("," + attributeDescription);
			}
		}
		if(!isCompliant && dto.isCompliant())
			dto.setCompliant(false); 
		return nonCompliantAttributes;
	}

	@Override
	public long getContractProductForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException{
		// Finds a released contract product for the customer: rows with the exact size rank 1,
		// rows on a size coded '*' rank 2, and the first row wins. With several contracts matching
		// at the same rank, the order among them is not fixed by the query. Returns -1 when
		// nothing matches.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		try{

			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" +
							"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC\n" +
							" where CC.CONTRACT_ID = C.CONTRACT_ID\n" +
							"   and C.CONTRACT_ID = CP.CONTRACT_ID\n" +
							"   and CC.CUSTOMER_LINK_ID = ?\n" +
							"   and CP.PRODUCT_ID = ?\n" +
							"   and CP.SIZEDEFINITION_ID = ?\n" +
							"   and CP.FINISHINGMETHOD_ID = ?\n" +
							"   and CP.RELEASED = ?\n" +
							"union all\n" +
							"select CP.CONTRACTPRODUCT_ID, 2\n" +
							"  from CONTRACT C, CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC,  SIZEDEFINITION SD\n" +
							" where CC.CONTRACT_ID = C.CONTRACT_ID\n" +
							"   and C.CONTRACT_ID = CP.CONTRACT_ID\n" +
							"   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
							"   and CC.CUSTOMER_LINK_ID = ?\n" +
							"   and CP.PRODUCT_ID = ?\n" +
							"   and SD.CODE = '*'\n" +
							"   and CP.FINISHINGMETHOD_ID = ?\n" +
							"   and CP.RELEASED = ?\n"+
							" order by 2 asc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setString(index, "Y");
			rs = stmt.executeQuery();
			if (rs.next())
				contractProductID = rs.getLong(1);
			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{	
			DbUtils.close(rs, stmt);
		}

		return contractProductID;
	}
	@Override
	public ContractPriceList getContractPriceListForContractAndPriceType(ContractProduct contractProduct, Date startDate, long priceType) throws ServerArchipelException {		
		// Finds the contract's price list of the given type that holds a sales price for the
		// product and size started by startDate, leaving out any general price list assigned to a
		// customer. The first row found is loaded via genericLoadInfo. Returns null when nothing
		// matches or the query fails.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = 	" select CPL.CONTRACTPRICELIST_ID " +
						" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL " + 
						" where CPL.CONTRACT_ID = ? " +
						" and CPL.PRICETYPE = ? " +
						" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID " +
						" and GSP.PRODUCT_ID = ? " +
						" and GSP.SIZEDEFINITION_ID = ? " +
						" and GSP.STARTDATE <= ? " +
						" and not exists " +
						" (select 1 " +
						" from PRICELISTPERCUSTOMER PLPC " +
						" where PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID) ";
			stmt = con.prepareStatement(sqlStatement);			
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			stmt.setLong(index++, priceType);
			stmt.setLong(index++, contractProduct.getProduct().getID());
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++, startDate);
			rs = stmt.executeQuery();			
			if(!rs.next())
				return null;
			ContractPriceList contractPriceList = new ContractPriceList(rs.getLong(1));
			genericLoadInfo(contractPriceList);
			return contractPriceList;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public GeneralSalesPrice getGeneralSalesPriceForContractProduct(ContractProduct contractProduct, Date startDate) throws ServerArchipelException {		
		// Finds a sales price of price type 4 in the contract's price lists for the product and
		// size started by startDate. The price must carry no size billing group, or the standard
		// one of that product size. The first row is loaded; null when none matches or the query
		// fails.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = " select GSP.GENERALSALESPRICE_ID " +
					" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL " + 
					" where CPL.CONTRACT_ID = ? " +
					" and CPL.PRICETYPE = ? " +
					" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID " +
					" and GSP.PRODUCT_ID = ? " +
					" and GSP.SIZEDEFINITION_ID = ? " +
					" and GSP.STARTDATE <= ? " +
					" and (GSP.SIZEBILLINGGROUP_ID is null or " + 
					"     GSP.SIZEBILLINGGROUP_ID = " +
					"     (select SBG.SIZEBILLINGGROUP_ID " +
					"        from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG " + 
					"       where PS.PRODUCT_ID = GSP.PRODUCT_ID " + 
					"        and PS.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID " +
					"        and PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID " + 
					"        and SBG.STANDARD = ?))";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID());
			stmt.setLong(index++, 4L);
			stmt.setLong(index++, contractProduct.getProduct().getID());
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());
			stmt.setDate(index++, startDate);	
			stmt.setString(index++, "Y");
			rs = stmt.executeQuery();			
			if(!rs.next())
				return null;
			GeneralSalesPrice generalSalesPrice = new GeneralSalesPrice(rs.getLong(1));
			genericLoadInfo(generalSalesPrice);
			return generalSalesPrice;
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateRelease(long contractproductID) throws ServerArchipelException {
		// Marks one contract product as released and stamps user and time; this update always sets
		// 'Y' and never clears the flag.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = " update CONTRACTPRODUCT CPR " +
					"   set CPR.RELEASED = ? , " +
			        "CPR.SYSTEMUSER_ID = ?, " +
					"CPR.TIMESTAMP = ? " +
					" where CPR.CONTRACTPRODUCT_ID = ? ";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, "Y");
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++,contractproductID);
			stmt.executeUpdate();
						
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isProductNotDefinedForAllCustomers(ContractProduct contractProduct) throws ServerArchipelException{
		// Single-product form of the PRODUCTNOTDEFINED column: true when at least one customer
		// active on the contract today has no product list entry for this product, size and
		// finishing method linked to this contract product. A failure leaves the result false.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		Date currentDate = Date.valueOf(LocalDate.now());
		try{
	
			String sqlStatement = " select 1  " +
							"from CONTRACTCUSTOMER CC " +
							"where CC.CONTRACT_ID = ?   " +
							"and CC.STARTDATE <= ? "+ 
							"and CC.ENDDATE > ?    "+  
							"and not exists (              " +
							"select 1               " +
							"from CONTRACTPRODUCTPLPC CPLPC              " +
							"where CPLPC.CONTRACTPRODUCT_ID = ?                " +
							"and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any (                       " +
							"select PLPC.PRODUCTLISTPERCUSTOMER_ID                        " +
							"from PRODUCTLISTPERCUSTOMER PLPC                       " +
							"where PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID                         " +
							"and PLPC.PRODUCT_ID = ?                         " +
							"and PLPC.SIZEDEFINITION_ID = ?                         " +
							"and PLPC.FINISHINGMETHOD_ID = ?))" +
							"and rownum = 1";
			int idx = 1;		
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setLong(idx++, contractProduct.getContract().getID());
			stmt.setDate(idx++, currentDate);	
			stmt.setDate(idx++, currentDate);
			stmt.setLong(idx++, contractProduct.getID());
			stmt.setLong(idx++, contractProduct.getProduct().getID());
			stmt.setLong(idx++, contractProduct.getSizeDefinition().getID());
			stmt.setLong(idx++, contractProduct.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			result = rs.next();			
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {
		// Finds the contract product linked to the product list entry whose contract customer row
		// is active. The row must start on or before the later of today and the customer's active
		// date, and must end after today. Only the first row is used; null when there is none or
		// the query fails.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractProduct contractProduct = null;
		try{
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID, C.CONTRACT_ID, C.CODE, C.DESCRIPTION\n" +
					"  from CONTRACT               C,\n" +
					"       CONTRACTCUSTOMER       CC,\n" +
					"       PRODUCTLISTPERCUSTOMER PLPC,\n" +
					"       CONTRACTPRODUCT        CP,\n" +
					"       CONTRACTPRODUCTPLPC    CPL\n" +
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
					"   and CC.STARTDATE <= (select GREATEST(?, C2.DATEACTIVE)\n" +
					"          from CUSTOMER C2\n" +
					"         where C2.CUSTOMER_ID = PLPC.CUSTOMER_ID)\n" +
					"   and CC.ENDDATE > ?\n" +
					"   and CC.CONTRACT_ID = C.CONTRACT_ID\n" +
					"   and CP.CONTRACTPRODUCT_ID = CPL.CONTRACTPRODUCT_ID\n" +
					"   and CP.CONTRACT_ID = C.CONTRACT_ID\n" +
					"   and CPL.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
					"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n";	
			stmt = con.prepareStatement(sqlStatement);  	
			int index = 1;
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, productListPerCustomerID);
			stmt.setLong(index++, productListPerCustomerID);
			rs = stmt.executeQuery();
			if(rs.next()){
				index = 1;
				contractProduct = new ContractProduct(rs.getLong(index++));
				contractProduct.setContract(new Contract(rs.getLong(index++)));
				contractProduct.getContract().setCode(rs.getString(index++));
				contractProduct.getContract().setDescription(rs.getString(index));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return contractProduct;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return contractProduct;
	}

	@Override
	public long getContractProductForContractAndPLPC(long contractID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Finds a contract product within one contract: the exact size ranks 1 and the size coded
		// "*" ranks 2, so an exact match is preferred. Returns -1 when none is found.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		try{
			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" +
					"  from CONTRACTPRODUCT CP\n" +
					" where CP.CONTRACT_ID = ?\n" +
					"   and CP.PRODUCT_ID = ?\n" +
					"   and CP.SIZEDEFINITION_ID = ?\n" +
					"   and CP.FINISHINGMETHOD_ID = ?\n" +
					"union all\n" +
					"select CP.CONTRACTPRODUCT_ID, 2\n" +
					"  from CONTRACTPRODUCT CP, SIZEDEFINITION SD\n" +
					" where CP.CONTRACT_ID = ?\n" +
					"   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
					"   and CP.PRODUCT_ID = ?\n" +
					"   and SD.CODE = ?\n" +
					"   and CP.FINISHINGMETHOD_ID = ?\n" +
					" order by 2 asc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setString(index++, "*"); // All sizes.
			stmt.setLong(index++, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next())
				contractProductID = rs.getLong(1);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return contractProductID;
		}finally{
			DbUtils.close(rs, stmt);
		}
		return contractProductID;
	}


    @Override
    public boolean isContractProductNotUsed(ContractProduct contractProduct) throws ServerArchipelException
    {

        // True when no link row exists for this contract product's ID. The outer CONTRACTPRODUCT
        // table only supplies the single row that ROWNUM = 1 returns; the check itself uses the
        // bound ID.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try
        {
            String sqlStatement =
                    " select 1\n" +
                            "  from CONTRACTPRODUCT CP\n" +
                            "  where not exists\n" +
                            " (select 1\n" +
                            "          from CONTRACTPRODUCTPLPC CPLPC\n" +
                            "         where CPLPC.CONTRACTPRODUCT_ID = ?)\n" +
                            " and rownum = 1";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProduct.getID());

            rs = stmt.executeQuery();
            result = rs.next();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public void updateContractProductsEndDates(ContractDTO contract, long firstInvoiceDateLong, boolean updateEndDates) throws ServerArchipelException
    {
        // Moves every product whose end date equals the contract's current end date to the first
        // invoice date plus the contract duration in months; products with any other end date keep
        // theirs. For example, a 12 month duration puts the end date one year after the first
        // invoice date. User and time are stamped.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement = null;
        try
        {
            sqlStatement = " update CONTRACTPRODUCT CP\n" +
                    "   set CP.ENDDATE = ?, CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ?\n" +
                    " where CP.CONTRACT_ID = ?\n" +
                    "   and CP.ENDDATE = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setDate(index++, ABSDateUtils.getDatePlusMonths(ABSDateUtils.fromLongToDate(firstInvoiceDateLong), contract.getDuration()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, contract.getID());
            stmt.setDate(index++, contract.getEndDate());
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // Closing is wrapped on its own, so a failure while closing goes to the same handler
            // instead of escaping the method.
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void updateContractProductsForReactivatedContract(Contract contract,
            long newContractEndDate) throws ServerArchipelException
    {
        // Moves the products that end exactly on the contract's current end date to the new end
        // date, and stamps user and time. Products ended on other dates stay as they are.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try
        {
            sqlStatement = " update CONTRACTPRODUCT CPR\r\n" + "   set CPR.ENDDATE = ?, \tCPR.SYSTEMUSER_ID = ?, \tCPR.TIMESTAMP = ?\r\n" +
                    " where CPR.CONTRACT_ID = ?\r\n" + "   and CPR.ENDDATE = ?\r\n";

            int index = 1;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(newContractEndDate));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, contract.getID());
            stmt.setDate(index++, contract.getEndDate());
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus(long contractID, long customerID) throws ServerArchipelException
    {
        // For each standard delivery line of the customer's product list entries, compares the
        // delivery scheme frequency with the contract product's allowed delivery frequencies.
        // LISTAGG returns the frequencies as a sorted comma-separated list. The line is compliant
        // when its frequency is in that list or the list is empty. Only delivery lines still
        // active today are read.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTODeliveryCompliancyStatus> result = new ArrayList<DTODeliveryCompliancyStatus>();
        try
        {
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\r\n" + "       PLPD.DISTRIBUTIONPOINT_ID,\r\n" +
                    "       (select DP.DESCRIPTION\r\n" + "          from DISTRIBUTIONPOINT DP\r\n" +
                    "         where DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID),\r\n" +
                    "       CP.PRODUCT_ID,\r\n" +
                    "       (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\r\n" +
                    "       (select PD.DESCRIPTION\r\n" + "          from PRODUCT_DESC PD\r\n" +
                    "         where PD.PRODUCT_ID = CP.PRODUCT_ID\r\n" + "           and PD.LANGUAGE_ID = ?),\r\n" +
                    "       CP.SIZEDEFINITION_ID,\r\n" + "       (select SD.CODE\r\n" + "          from SIZEDEFINITION SD\r\n" +
                    "         where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\r\n" + "       (select SDD.DESCRIPTION\r\n" +
                    "          from SIZEDEFINITION_DESC SDD\r\n" + "         where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n" +
                    "           and SDD.LANGUAGE_ID = ?),\r\n" + "       CP.FINISHINGMETHOD_ID,\r\n" +
                    "       (select FM.CODE\r\n" + "          from FINISHINGMETHOD FM\r\n" +
                    "         where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\r\n" +
                    "       (select FMD.DESCRIPTION\r\n" + "          from FINISHINGMETHOD_DESC FMD\r\n" +
                    "         where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n" +
                    "           and FMD.LANGUAGE_ID = ?),\r\n" + "       DS.DELIVERYSCHEME_ID,\r\n" +
                    "       DS.CODE,\r\n" + "       (select DSD.DESCRIPTION\r\n" +
                    "          from DELIVERYSCHEME_DESC DSD\r\n" +
                    "         where DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
                    "           and DSD.LANGUAGE_ID = ?),\r\n" + "       DS.FREQUENCY,\r\n" +
                    "       S.SEASON_ID,\r\n" +
                    "       S.CODE,\r\n" +
                    "       ST.SEASONTYPE_ID,\r\n" + "       ST.CODE,\r\n" +
                    "       (select STD.DESCRIPTION\r\n" + "          from SEASONTYPE_DESC STD\r\n" +
                    "         where STD.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + "           and STD.LANGUAGE_ID = ?),\r\n" +
                    "       SDL.STANDARDDELIVERYLINE_ID,\r\n" + "       SDL.SYSTEMUSER_ID,\r\n" +
                    "       SDL.TIMESTAMP,\r\n" + "       SDL.DATEACTIVE,\r\n" +
                    "       SDL.DATEINACTIVE,\r\n" + "       CP.SYSTEMUSER_ID,\r\n" +
                    "       CP.TIMESTAMP,\r\n" + "       CP.STARTDATE,\r\n" + "       CP.ENDDATE,\r\n" +
                    "       PLPC.BILLINGMETHOD, \r\n" + "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \r\n" +
                    "       (DS.FREQUENCY || '/' ||\r\n" + "       (select LISTAGG(CPDF.DELIVERYFREQUENCY, ',') WITHIN group(order by CPDF.DELIVERYFREQUENCY)\r\n" +
                    "           from CONTRACTPRODUCTDELFREQ CPDF\r\n" + "          where CPDF.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)) DELIVERY_FREQUENCY\r\n" +
                    "  from CONTRACTCUSTOMER   CC,\r\n" + "       CONTRACTPRODUCT    CP\r\n" + "  left outer join CONTRACTPRODUCTDELFREQ CPDF\r\n" +
                    "    on CP.CONTRACTPRODUCT_ID = CPDF.CONTRACTPRODUCT_ID,\r\n" + " PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC,\r\n" +
                    " STANDARDDELIVERYLINE SDL\r\n" + "  left outer join SEASON S\r\n" + "    on SDL.SEASON_ID = S.SEASON_ID\r\n" +
                    "  left outer join SEASONTYPE ST\r\n" + "    on S.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + "  left outer join DELIVERYSCHEME DS\r\n" +
                    "    on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + "  left outer join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" +
                    "    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + "       SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                    " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" + "   and CP.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
                    "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" + "   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                    "   and CC.CONTRACT_ID = ?\r\n" + "   and CC.CUSTOMER_LINK_ID = ?\r\n" +
                    "   and SDL.DATEINACTIVE >= ?\r\n" + " group by CP.CONTRACTPRODUCT_ID,\r\n" +
                    "          CP.CONTRACTPRODUCT_ID,\r\n" + "          PLPD.DISTRIBUTIONPOINT_ID,\r\n" +
                    "          CP.PRODUCT_ID,\r\n" + "          CP.SIZEDEFINITION_ID,\r\n" +
                    "          CP.FINISHINGMETHOD_ID,\r\n" + "          DS.DELIVERYSCHEME_ID,\r\n" +
                    "          DS.CODE,\r\n" + "          DS.FREQUENCY,\r\n" +
                    "          S.SEASON_ID,\r\n" + "          S.CODE,\r\n" +
                    "          ST.SEASONTYPE_ID,\r\n" + "          ST.CODE,\r\n" +
                    "          SDL.STANDARDDELIVERYLINE_ID,\r\n" + "          SDL.SYSTEMUSER_ID,\r\n" +
                    "          SDL.TIMESTAMP,\r\n" + "          SDL.DATEACTIVE,\r\n" +
                    "          SDL.DATEINACTIVE,\r\n" + "          CP.SYSTEMUSER_ID,\r\n" +
                    "          CP.TIMESTAMP,\r\n" + "          CP.STARTDATE,\r\n" +
                    "          CP.ENDDATE,\r\n" + "          PLPC.BILLINGMETHOD,\r\n" +
                    "          PLPC.PRODUCTLISTPERCUSTOMER_ID \r\n";


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long languageID = this.getSession().getCurrentLanguage().getID();
            // Bound in text order: five language IDs for product, size, finishing method, delivery
            // scheme and season type, then contract, customer and today.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();
            while (rs.next())
            {
                index = 1;
                DTODeliveryCompliancyStatus dto = new DTODeliveryCompliancyStatus();
                dto.setContractProductID(rs.getLong(index++));
                dto.setDistributionPointID(rs.getLong(index++));
                dto.setDistributionPointDesc(rs.getString(index++));
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setFmID(rs.getLong(index++));
                dto.setFmCode(rs.getString(index++));
                dto.setFmDescription(rs.getString(index++));
                dto.setDeliverySchemeID(rs.getLong(index++));
                dto.setDeliverySchemeCode(rs.getString(index++));
                dto.setDeliverySchemeDesc(rs.getString(index++));
                dto.setDeliverySchemeFrequency(rs.getInt(index++));
                dto.setSeasonID(rs.getLong(index++));
                dto.setSeasonCode(rs.getString(index++));
                dto.setSeasonTypeID(rs.getLong(index++));
                dto.setSeasonTypeCode(rs.getString(index++));
                dto.setSeasonTypeDesc(rs.getString(index++));
                dto.setSdlID(rs.getLong(index++));
                dto.setSdlSystemUser(rs.getLong(index++));
                dto.setSdlTimestamp(rs.getTimestamp(index++));
                dto.setSdlStartDate(rs.getDate(index++));
                dto.setSdlEndDate(rs.getDate(index++));
                dto.setContractProductSystemUser(rs.getLong(index++));
                dto.setContractProductTimestamp(rs.getTimestamp(index++));
                dto.setContractProductStartDate(rs.getDate(index++));
                dto.setContractProductEndDate(rs.getDate(index++));
                dto.setBillingMethod(rs.getInt(index++));
                dto.setProductListPerCustomerId(rs.getLong(index++));
                // DELIVERY_FREQUENCY is "<scheme frequency>/<contract frequencies>"
                final String attributeValues = rs.getString(index);
                // The concatenation always contains "/", even when both sides are null. For
                // example, "2/1,2,4" gives "2" and "1,2,4", which is compliant; "/" alone splits
                // to nothing, so both sides are empty and it passes.
                String[] values = attributeValues.split("/");
                String plpcValue    = (values.length == 0) ? "" : values[0];
                String contractValue = (values.length <= 1) ? "" : values[1];
                
                dto.setCompliant(isSDLValueInContractValueList(plpcValue, contractValue));
                // The DTO's ID is the delivery line, not the product list entry.
                dto.setID(dto.getSdlID());
                result.add(dto);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
    
    /**
     * Image care insurance prices for the route app: general insurance prices in the contract's
     * price lists that match product, size and finishing method and have started by the route
     * date. Every matching price row is returned, newest first; none is cut to the latest one
     * here. The image care value becomes the insurance type and the percentage column is null.
     */
    private List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCare(
            List<Long> rsContractProdIDs, Date routeDate)
            throws ServerArchipelException {
        if (rsContractProdIDs == null || rsContractProdIDs.isEmpty()) {
            return new ArrayList<RSContractProdInsPDTO>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
        try {
            String sqlStatement = "select CONTRACTPRODUCT_ID,\n" + 
                                  "       IMAGECARE as INSURANCETYPE,\n" + 
                                  "       PRICE,\n" + 
                                  "       null as PERCENTAGE\n" + 
                                  "  from (select CP.CONTRACTPRODUCT_ID, GIP.PRICE, CPIC.IMAGECARE\n" + 
                                  "          from GENERALINSURANCEPRICE GIP,\n" + 
                                  "               CONTRACTPRODUCT CP,\n" + 
                                  "               CONTRACTPRODUCTIMAGECARE CPIC,\n" + 
                                  "               CONTRACTPRICELIST        CPL\r\n" + 
                                  "         where CP.PRODUCT_ID = GIP.PRODUCT_ID\n" + 
                                  "           and CP.SIZEDEFINITION_ID = GIP.SIZEDEFINITION_ID\n" + 
                                  "           and CP.FINISHINGMETHOD_ID = GIP.FINISHINGMETHOD_ID\n" + 
                                  "           and CPIC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
                                  "           and CPL.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID\r\n"
                                  + "           and CPL.CONTRACT_ID = CP.CONTRACT_ID\r\n" + 
                                  "\t\t\t\t\t  and "
                            + prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID",
                                      rsContractProdIDs.size())
                            + "\n" + 
                                  "           and GIP.STARTDATE <= ?\n" + 
                                  "         order by GIP.STARTDATE desc)\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The IN list comes before the route date in the text, so the IDs are bound first.
            for (int i = 0; i < rsContractProdIDs.size(); i++) {
                stmt.setLong(index++, rsContractProdIDs.get(i).longValue());
            }
            stmt.setDate(index, routeDate);
            rs = stmt.executeQuery();
            parsingDataForInsurance(rs, rsContractProdInsPDTOs, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rsContractProdInsPDTOs;
    }
    
    /**
     * Turns four columns per row into a DTO: ID, insurance type, price, percentage. The type code
     * is converted by the budget protection mapping or the image care mapping, depending on the
     * flag. A null price stays null, while a null percentage reads as 0.
     */
    private static void parsingDataForInsurance(ResultSet rs,
            List<RSContractProdInsPDTO> rsContractProdInsPDTOs,
            boolean hasBudgetProtection) throws SQLException {
        while (rs.next()) {
            int index = 1;
            RSContractProdInsPDTO rsContractProdInsPDTO = new RSContractProdInsPDTO();
            rsContractProdInsPDTO.setId(rs.getLong(index++));
            int insuranceTypeCode = rs.getInt(index++);
            if (hasBudgetProtection) {
                rsContractProdInsPDTO.setInsuranceTypeCode(
                        RAMobileContractHelper.getInsuranceTypeCodeForBudgetProtection(
                                insuranceTypeCode));
            } else {
                rsContractProdInsPDTO.setInsuranceTypeCode(
                        RAMobileContractHelper.getInsuranceTypeCodeForImageCare(
                                insuranceTypeCode));
            }
            rsContractProdInsPDTO.setPrice(rs.getDouble(index++));
            if (rs.wasNull()) {
                rsContractProdInsPDTO.setPrice(null);
            }
            rsContractProdInsPDTO.setPercentage(rs.getDouble(index));
            rsContractProdInsPDTOs.add(rsContractProdInsPDTO);
        }
    }

    private List<RSContractProdInsPDTO> getRSContractProdInsuranceForBudgetProtectionList(
            List<Long> garmentIDs, List<Long> linenIDs, Date routeDate,
            boolean hasBudgetProtectionMLP) throws ServerArchipelException {
        // Garment rows come first and linen rows after, each list already empty when its ID list
        // is empty.
        List<RSContractProdInsPDTO> rsContractProdInsPDTOs = null;
        List<RSContractProdInsPDTO> insuranceListGarments = getBudgetProtectionInsuranceForGarments(
                garmentIDs, routeDate);
        List<RSContractProdInsPDTO> insuranceListLinen = getBudgetProtectionInsuranceForLinen(linenIDs,
                routeDate, hasBudgetProtectionMLP);
        rsContractProdInsPDTOs = Stream.concat(insuranceListGarments.stream(),
                insuranceListLinen.stream()).collect(Collectors.toList());
        return rsContractProdInsPDTOs;
    }



	@Override
	public long getProductIDForContractProduct(long contractProductID)
			throws ServerArchipelException {
		// Returns the product ID of a contract product, or -1 when it is unknown or the query
		// fails.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long productID = -1;
		try {
			String sqlStatement = " select CP.PRODUCT_ID "
					+ "  from CONTRACTPRODUCT CP "
					+ " where CP.CONTRACTPRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productID;
	}

	/**
	 * Latest garment protection prices for the given products. A price component is included only
	 * when the product's matching flag is 'Y': 1 with maintenance, 2 with setup, 3 with loss, 4
	 * with repair. Prices are ranked newest start date first within each component, and rank 1 is
	 * kept. A null or empty ID list returns an empty list.
	 */
	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForGarments(
			List<Long> garmentIDs, Date routeDate)
			throws ServerArchipelException {
		if (garmentIDs == null || garmentIDs.isEmpty()) {
			return new ArrayList<RSContractProdInsPDTO>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
		try {
			String sqlStatement = "select CONTRACTPRODUCT_ID,\n"
					+ "       PRICECOMPONENT     as INSURANCETYPE,\n"
					+ "       PRICE,\n"
					+ "       null               as PRICEPERCENTAGE\n"
					+ "  from (select CP.CONTRACTPRODUCT_ID,\n"
					+ "               GBP.PRICECOMPONENT,\n"
					+ "               GBP.PRICE,\n"
					+ "               RANK() OVER(partition by GBP.PRICECOMPONENT order by GBP.STARTDATE desc) ROWNUMBER\n"
					+ "          from GENERALBGPROTECTIONPRICE    GBP,\n"
					+ "               CONTRACTPRODUCT             CP,\n"
					+ "               CONTRACTPRODUCTBGPROTECTION CPBP,\n"
					+ "               CONTRACTPRICELIST           CPL\n"
					+ "         where GBP.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "           and GBP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n"
					+ "           and CPBP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "           and CPL.CONTRACT_ID = CP.CONTRACT_ID\n"
					+ "           and CPL.GENERALPRICELIST_ID = GBP.GENERALPRICELIST_ID\n"
					+ "           and ((GBP.PRICECOMPONENT = ? and CPBP.GARMENTMAINTENANCE = ?) or\n"
					+ "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTSETUP = ?) or\n"
					+ "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTLOSS = ?) or\n"
					+ "               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTREPAIR = ?))\n"
					+ "           and GBP.STARTDATE <= ?\n"
					+ "\t\t\t\t\t and "
					+ prepareConditionsForSqlInSplitted(
							"CP.CONTRACTPRODUCT_ID", garmentIDs.size())
					+ ")\n" + " where ROWNUMBER = 1";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Bound in text order: the four component and flag pairs, the route date, then the
			// IDs.
			stmt.setInt(index++, 1);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 2);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 3);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 4);
			stmt.setString(index++, "Y");
			stmt.setDate(index++, routeDate);

			for (int i = 0; i < garmentIDs.size(); i++) {
				stmt.setLong(index++, garmentIDs.get(i));
			}
			rs = stmt.executeQuery();
			parsingDataForInsurance(rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}

	/**
	 * Linen protection is read as percentages, not prices. The maintenance percentage is returned
	 * with insurance type 0 when above 0, and with the MLP option the loss percentage is added
	 * with type 7 when above 0. The price is always null. A null or empty ID list returns an empty
	 * list.
	 */
	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForLinen(
			List<Long> linenIDs, Date routeDate,
			boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		if (linenIDs == null || linenIDs.isEmpty()) {
			return new ArrayList<RSContractProdInsPDTO>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO>();
		try {
			String sqlStatement = "select CPBG.CONTRACTPRODUCT_ID,\n"
					+ "       ?                          as INSURANCETYPE,\n"
					+ "       null                       as PRICE,\n"
					+ "       CPBG.MMPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n"
					+ "  from CONTRACTPRODUCTBGPROTECTION CPBG\n"
					+ " where "
					+ prepareConditionsForSqlInSplitted(
							"CPBG.CONTRACTPRODUCT_ID", linenIDs.size())
					+ "\n" + "   and CPBG.MMPSPECIFICPERCENTAGE > 0";

			if (hasBudgetProtectionMLP) {
				sqlStatement += " union all \n"
						+ " select CPBG.CONTRACTPRODUCT_ID,\r\n"
						+ "      ?                          as INSURANCETYPE,\n"
						+ "      null                       as PRICE,\n"
						+ "      CPBG.MLPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n"
						+ "  from CONTRACTPRODUCTBGPROTECTION CPBG\n"
						+ " where "
						+ prepareConditionsForSqlInSplitted(
								"CPBG.CONTRACTPRODUCT_ID", linenIDs.size())
						+ "\n" + "  and CPBG.MLPSPECIFICPERCENTAGE > 0";
			}

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The type placeholder sits in each select list, so each branch binds its type before
			// its IDs.
			stmt.setInt(index++, 0);
			for (int i = 0; i < linenIDs.size(); i++) {
				stmt.setLong(index++, linenIDs.get(i));
			}

			if (hasBudgetProtectionMLP) {
				// The union repeats the whole IN list, so the IDs are bound a second time.
				stmt.setInt(index++, 7);
				for (int i = 0; i < linenIDs.size(); i++) {
					stmt.setLong(index++, linenIDs.get(i));
				}
			}

			rs = stmt.executeQuery();
			parsingDataForInsurance(rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}
}

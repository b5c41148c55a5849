package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository. Persistence delegate for customers. The search method runs the main query
 * through CustomerPDHelper and, when a lookup by customer number returns nothing, re-reads that
 * customer to explain which criteria it fails.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	// helping fields
	private IPDBusinessUnit pdBusinessUnit;
	/**
	 * Passed to CustomerPDHelper.getArrayCollection when result rows are built, together with the
	 * other helper delegates.
	 */
	private IPDCurrency pdCurrency;
    private IPDDeliveryTerm pdDeliveryTerm;
	/**
	 * Supplies getSizeStarID(), which the related product list check accepts as a second size
	 * alongside the requested one.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	/**
	 * Used only to resolve the current plant department's code and description for the
	 * internal-calculation batch job message.
	 */
	private IPDPlantDepartment pdPlantDepartment;
    /**
     * Source of module flags and integer settings. These switch SQL fragments on and off in both
     * the main query and the diagnosis.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr; 

    /*
     * Searches the customers matching the selection criteria. When a search by
     * customer number finds nothing, the found customer is checked against each
     * criterion and a warning lists every criterion that does not match.
     */
    @SuppressWarnings("rawtypes")
	@Override
	public ArrayList getCollectionForSearchField(SelectionCriteria sc, boolean onlyDebtors, boolean alsoNotExisting, boolean haveSoilWCateg, boolean haveCleanWCateg, String visibleColumnsSpecification, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
		// dataArray
		ArrayList dataArray = new ArrayList();
		// The connection belongs to the current Transaction and is not closed here. Only
		// statements and result sets are released in the finally block.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Prepared only when alsoNotExisting is true. The finally block closes it under that same
		// condition.
		PreparedStatement stmt1 = null;
		// Reused by every diagnostic check. Each check closes the previous statement before
		// preparing its own, so only one is open at a time.
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;

		// One variable shared by every business-unit condition. When several are present, the last
		// one read wins, and every select flag set earlier tests against that value.
		long filterForBUID = 0;
		long filterForPlantID = 0;
		long filterForDefBUofPlantID = 0;
		String remitIdentification = null;
		String referenceNo = null;
		String filterForConsolidatedInvoice = null;
		// -1 means no contract filter. Any other value, including 0, triggers the contract
		// membership check.
		long filterContract_ID = -1;
		UserGroup filterForBUPerUserGroup = null;
		UserGroup filterForDefaultBUOrInvoicedBUPerUserGroup = null;
		String sqlFiltersOnCustDelDays = "";
		String sqlFilterForNotDebtors = "";
		boolean selectBusinessUnitIDDorIorCAIorP = false;
		boolean selectBusinessUnitIDDorPorI = false;
		boolean selectBusinessUnitIDDorI = false;
		boolean selectBusinessUnitIDDorP = false;
		boolean selectBusinessUnitIDDorPandPD = false;
		boolean selectBusinessUnitIDDorPSR = false;
		boolean selectBusinessUnitIDPorIorDandnotCA = false;
		boolean selectBusinessUnitIDCAPBUinORDBUforBU = false;
		boolean selectPlantIDDorP = false;
		boolean selectPlantIDDefault = false;
		boolean selectBusinessUnitIDPorI = false;
		boolean selectFutureDate = false;
		boolean selectBusinessUnitIDAndNotCA = false;
		boolean selectExistsInSortBatchContents = false;
		boolean selectIsLinkedToWebUser = false;
		boolean filterHasSurveyType = false;
		// Null means the customer residential settings check is skipped. TRUE requires a settings
		// row and FALSE forbids one.
		Boolean filterForPWB = null;
		// Null skips the scanned-out check. Only 1 and 0 produce a message.
		Integer filterForPWBScannedOut = null;
		String selectStockroomCode=null;
		String sqlWhere = "";
		Date futureDate = null;
		long filterForBUPerUserGroupID = -1;
		long filterForBU_orPBUPerUserGroupID = -1;
		long filterCUST_ACTIVITIES_INTERNAL_PROCESS_CURRENT_BU = -1;
		long filterCUST_ACTIVITIES_INTERNAL_PROCESS = -1;
		long filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = -1;
		boolean filterForRegularOrInternalCustomersOnly = false;
		long filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = -1;
		long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
		long filterForDefaultOrProcessingOrInvoicingBusinessUnitId = -1;
		long filterDefaultBUOrCustActivitiesProcessingBUOrInternalBUID = -1;
		long filterForDeliveryDayID = -1;
		long filterForPackingDayID = -1;
		// -999 means off. The check at the delivery BU step runs for any value of -1 or more, so
		// -1 is a valid "any OR BU" request and not a sentinel.
		long filterForORDeliveryBU = -999;
		// Never reassigned from -1, so the OR processing BU check guarded by "> -1" does not run.
		long filterForORProcessingBU = -1;
		String filterForNationalAccount = null;
		String filterForChain = null;
		long filterForBelongsToMA = -1;
		long filterForBelongsToDebtor = -1;
		long filterForRelatedPLPCProductID = -1;
		long filterForRelatedPLPCSizeID = -1;
		long filterForExistInvoiceHeaderForBusinessUnitID = -1;
		long filterForCurtains = -1;
		boolean filterForInternalBUAndBatchJob = false;
		 
		boolean filterForPLPCCustomerRelated = false;
		boolean filterForReferenceWeighingSoilOrClean=false;
	
		boolean searchForQualityGrade = false;
		boolean customerRagReason = false;
	    
		boolean onlyMainLockerCustomers = false;
		
        // Reused for every lookup. Each block tests it for null right after assigning, so a stale
        // value never carries over.
        SelectionCriteria.ConditionObject co = null;
		
		try {
			boolean hasBDE = hasBDE();
			boolean hasCUSTOMERBONUS = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERBONUS);
			boolean hasTrade = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
			boolean hasMasterAccountManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
			boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
			boolean hasDirectInvoiceAllServices = systemSettingsAndModulesMgr.hasModule(ABSModules.DIRECTINVOICEALLSERVICES);
			int chainPerGeneralPriceListSystemSetting = 0;
			// A missing or unreadable setting counts as 0 (off) and does not abort the search.
			try {
				chainPerGeneralPriceListSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("CHAINPERGENERALPRICELIST");
			} catch (Exception e1) {
				chainPerGeneralPriceListSystemSetting = 0;
			}
			int ssALLOWCUSTLOCKERSHARING = 0;
			try {
				ssALLOWCUSTLOCKERSHARING = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
			} catch (Exception e1) {
				ssALLOWCUSTLOCKERSHARING = 0;
			}
			
			// Only the exact value 1 enables price update info. Any other number is treated as
			// off.
			boolean loadInformPriceUpdate = chainPerGeneralPriceListSystemSetting == 1;
			boolean bPayByCust = sc.getConditionForField("paybycustomer") != null;
			boolean hasWebPlannedData = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPLANNEDDATA);
			boolean hasCustomerRagReason = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERRAGREASON);
		
			boolean justFirstRecord = false;
			
			boolean isFilterForEDIFAKTOIO = false; 
			// Removed from the criteria so CustomerPDHelper does not turn it into a SQL column
			// condition. It only limits how many rows are collected.
			co = sc.getConditionForField("justFirstRecord");
			if(co != null) {
				justFirstRecord = (Boolean) co.value; 
				// The conditions taken out here (justFirstRecord, stockroomcode, QUALITYGRADE,
				// customerRagReason) are pseudo-fields. Every other condition read below stays in
				// sc and is still iterated by index in the diagnosis.
				sc.removeCondition(co);
			}
			
			
			co = sc.getConditionForField("filterForEDIFAKTOIO");
			if(co != null)
			{
				isFilterForEDIFAKTOIO = true; 
				
			}
			
			boolean isFilterForInvoiceFrequencyPerAcitvity = false;
			long invFreqNrForInvoiceFrequencyPerAcitvity = -1; 
			co = sc.getConditionForField("INVOICEFREQUENCYPERACTIVITY");
			if(co != null) {
				isFilterForInvoiceFrequencyPerAcitvity = true; 
				// A present condition with a null value leaves the frequency number at -1. That -1
				// then shows up as-is in the split-invoice message.
				invFreqNrForInvoiceFrequencyPerAcitvity = (co.value != null)?(Long) co.value:-1l; 
			}
			
			co = sc.getConditionForField("filterForRemitIdentification");
			if(co != null) {
				remitIdentification  =(String) co.value; 
			}
			
			co = sc.getConditionForField("filterForReferenceNoPayByOrBillToCust");
			if(co != null) {
				referenceNo  =(String) co.value; 
			}
			
			
			// Selects the default, processing or invoicing BU check. Unlike the variants below, it
			// is enabled even when the id is 0 or negative.
			co = sc.getConditionForField("businessunit_id");
			if(co != null) {
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDDorPorI = true;
			}
			// Passed separately to the statement builder. It is removed here so it is not also
			// treated as a generic column condition.
			co = sc.getConditionForField("stockroomcode");
			if(co != null) {
				selectStockroomCode = (String) co.value; 
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU");
			if(co != null) {
				filterForBUID = (Long) co.value; 
				// The BU-specific variants below only take effect for ids above 0. A zero or
				// negative id still overwrites filterForBUID.
				selectBusinessUnitIDDorIorCAIorP = filterForBUID > 0;
			}
			
			co = sc.getConditionForField("PIbusinessunit_id");
			if(co != null) {
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDPorI = filterForBUID > 0;
			}
			co = sc.getConditionForField("DIbusinessunit_id");
			if(co != null) { 
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDDorI  = filterForBUID > 0;
			} 
			co = sc.getConditionForField("DPbusinessunit_id");
			if(co != null) {
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDDorP =  filterForBUID > 0;
			}
			co = sc.getConditionForField("DPbusinessunit_idAndPlantDepartment");
			if(co != null) {
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDDorPandPD = filterForBUID > 0;
			}

			co = sc.getConditionForField("DPbusinessunit_id_sr");
			if(co != null) {
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDDorPSR = filterForBUID > 0;
			}
			co = sc.getConditionForField("CPInotCAbusinessunit_id");
			if(co != null) {
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDPorIorDandnotCA = filterForBUID > 0;
			}
			co = sc.getConditionForField("CAPBUinORDBUforBUbusinessunit_id");
			if(co != null) { 
				filterForBUID = (Long) co.value; 
				selectBusinessUnitIDCAPBUinORDBUforBU = filterForBUID > 0;
			}
			
			co = sc.getConditionForField("ExistsInSortBatchContents");
			if(co != null) {
				selectExistsInSortBatchContents = true;
			}
			
			co = sc.getConditionForField("IsLinkedToWebUser");
			if(co != null) {
				selectIsLinkedToWebUser = true;
			}
			
			co = sc.getConditionForField("DPplant_id");
			if(co != null) {
				filterForPlantID = (Long) co.value; 
				selectPlantIDDorP = filterForPlantID > 0;
			}
			co = sc.getConditionForField("DefaultPlant_id");
			if(co != null) {
				filterForDefBUofPlantID = (Long) co.value; 
				selectPlantIDDefault = filterForDefBUofPlantID > 0;
			}

			co = sc.getConditionForField("consolidatedinvoice");
			if(co != null) {
				filterForConsolidatedInvoice = (String) co.value; 
			} 
			
			co = sc.getConditionForField("ExistsContractCustomer");
			if(co != null) { 
				filterContract_ID = (Long) co.value; 
			}
			
			co = sc.getConditionForField("userGroupForFilterBU");
			if(co != null) {
				// Needs a logged-in session with a profile. The group object is kept because its
				// name goes into the warning text.
				filterForBUPerUserGroup = getSession().getSysUserProfile().getUserGroup(); 
			}
			
			co = sc.getConditionForField("userGroupForFilterBU_orPBU_orI");
			if(co != null) {
				filterForBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID(); 
			}
			
			co = sc.getConditionForField("userGroupForFilterBU_orPBU");
			if(co != null) {
				filterForBU_orPBUPerUserGroupID = getSession().getSysUserProfile().getUserGroup().getID(); 
			}
			
			
			co = sc.getConditionForField("userGroupForFilterBU_orIBU");
			if(co != null) {
				filterForDefaultBUOrInvoicedBUPerUserGroup = getSession().getSysUserProfile().getUserGroup(); 
			}
			
			co = sc.getConditionForField("selectgarmentcustomers");
			if(co != null) {
				// Used only as a flag in the diagnosis. Its non-empty text triggers the garment
				// delivery day check. It is not appended to the SQL here.
				sqlFiltersOnCustDelDays = " AND (CUSTOMER.CUSTOMER_ID IN "
						+ "(SELECT CUSTOMER_ID FROM CUSTOMERDELIVERYDAY CD WHERE CD.TYPEOFMERCHADISE = 2))"; 
			}
			
			co = sc.getConditionForField("CUSTOMERFUTUREACTIVE");
			 if(co != null) { 
				 futureDate = (Date) co.value;
				 selectFutureDate = true; 
			 }
			
			co = sc.getConditionForField("hassurveytype");
			if(co != null) { 
				filterHasSurveyType = (Boolean) co.value;
			}
			
			co = sc.getConditionForField("filterForPWB");
			if (co != null) {
				filterForPWB = (Boolean) co.value;
			}

			co = sc.getConditionForField("filterForPWBScannedOut");
			if (co != null) {
				filterForPWBScannedOut = (Integer) co.value;
			}

			co = sc.getConditionForField("filterForNotDebtors");
			if (co != null) {
				// Doubles as the debtor-mode marker. When both conditions are present,
				// searchForDebtor wins because it is read last. Any non-empty value makes the
				// diagnosis report a self-debtor customer as a mismatch.
				sqlFilterForNotDebtors = " AND CUSTOMER.CUSTOMER_ID <> CUSTOMER.DEBTOR_ID";
			}
			
			co = sc.getConditionForField("searchForDebtor");
			if (co != null) {
				sqlFilterForNotDebtors = " AND (CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID)";
			}
			
			
			co = sc.getConditionForField("BUSSINESSUNIT_ID_AndNotCA");
			if (co != null) {
				filterForBUID = (Long) co.value;
				selectBusinessUnitIDAndNotCA = filterForBUID > 0;
			}
			
			co = sc.getConditionForField("CAinternalprocesssingbu_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_PROCESS_CURRENT_BU = (Long) co.value;
			}
			
			
			co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
			if (co != null) {
				filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = (Long) co.value;
			}
			co = sc.getConditionForField("BUSSINESSUNIT_ID_DorPorInternal");
			if (co != null) {
				filterDefaultBUOrCustActivitiesProcessingBUOrInternalBUID = (Long) co.value;
			}
			
			
			co = sc.getConditionForField("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
			if (co != null) {
				filterForDefaultOrProcessingOrInvoicingBusinessUnitId = (Long) co.value;
			}
			
			co = sc.getConditionForField("CAinternalProcesssBU_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_PROCESS = (Long) co.value;
			}
			co = sc.getConditionForField("CAinternalProcesssBU_id_StandAlone");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE = (Long) co.value;
			}
			
			co = sc.getConditionForField("CAinternalOrProcesssBU_id");
			if (co != null) {
				filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU = (Long) co.value;
			}
			
			co = sc.getConditionForField("filterForRegularOrInternalCustomersOnly");
			if (co != null) {
				filterForRegularOrInternalCustomersOnly = (Boolean) co.value;
			}
			
			co = sc.getConditionForField("QUALITYGRADE");
			if(co != null) { 
				searchForQualityGrade = (Boolean) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("customerRagReason");
			if(co != null) { 
				customerRagReason = (Boolean) co.value;
				sc.removeCondition(co);
			}
 
			co = sc.getConditionForField("filterForDeliveryDayID");
			if (co != null) {
				filterForDeliveryDayID = (Long) co.value;
			}
			
			co = sc.getConditionForField("filterForPackingDayID");
			if (co != null) {
				filterForPackingDayID = (Long) co.value;
			}
			
			co = sc.getConditionForField("filterForORDeliveryBU");
			if (co != null) {
				filterForORDeliveryBU = (Long) co.value;
			}
			
			
			co = sc.getConditionForField("filterForNationalAccount");
			if (co != null) {
				
				filterForNationalAccount = (String) co.value;
			}
			
			co = sc.getConditionForField("filterForChain");
			if (co != null) {
				
				filterForChain = (String) co.value;
			}
			
			co = sc.getConditionForField("filterForBelongsToMA");
			if (co != null) {
				filterForBelongsToMA = (Long) co.value;
			}
			
			co = sc.getConditionForField("filterForBelongsToDebtor");
			if (co != null) {
				filterForBelongsToDebtor = (Long) co.value;
			}	
			co = sc.getConditionForField("filterForExistInvoiceHeaderForBusinessUnitID");
			if (co != null) {
				filterForExistInvoiceHeaderForBusinessUnitID = (Long) co.value;
			}
			
			co = sc.getConditionForField("filterForPLPCCustomerRelated");
			if (co != null) {
				filterForPLPCCustomerRelated = (Boolean) co.value;
			} 
			
			co = sc.getConditionForField("filterForRelatedPLPCProductID");
			if (co != null) {
				filterForRelatedPLPCProductID = (Long) co.value;
			} 
			co = sc.getConditionForField("filterForRelatedPLPCSizeID");
			if (co != null) {
				filterForRelatedPLPCSizeID = (Long) co.value;
			} 
			
			co = sc.getConditionForField("filterForReferenceWeighingSoilAndClean");
			if (co != null) {
				filterForReferenceWeighingSoilOrClean = (Boolean) co.value;
			} 
			
			co = sc.getConditionForField("filterForCurtains");
			if (co != null) {
				filterForCurtains = (Long) co.value;
			} 
			co = sc.getConditionForField("internalCalcBatchJobCombination");
			if (co != null) {
				filterForInternalBUAndBatchJob = true;
			} 
    
			CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
			
			// An empty or null specification falls back to the columns derived from the criteria.
			// The later "not empty" flag is computed after this substitution.
			if(visibleColumnsSpecification == null || "".equals(visibleColumnsSpecification)) {
				visibleColumnsSpecification = getVisibleColumns(sc);
			}
			
			// The helper builds the SQL and binds every remaining condition. Its where clause and
			// future date are read back afterwards, because they can differ from the local values.
			stmt = pdCustomerHelper.createAndPrepareStatement(this, sc, getSession(), visibleColumnsSpecification, onlyDebtors, haveSoilWCateg, haveCleanWCateg, alsoNotExisting, hasBDE, hasMasterAccountManagement, hasInternalCalc, hasDirectInvoiceAllServices, loadInformPriceUpdate, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS, hasWebPlannedData, allowedGarmentInsurances, selectStockroomCode);
			 rs = stmt.executeQuery();
			
			
			if (alsoNotExisting) {
				// Used by the row collector to look up customer links for numbers that have no
				// CUSTOMER row when alsoNotExisting is set.
				stmt1 = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
			} // if
			
			// Replaces the date taken from CUSTOMERFUTUREACTIVE with the one the helper actually
			// bound. The diagnosis then compares against the same date the query used.
			futureDate = pdCustomerHelper.getFutureDate(); 
			sqlWhere = pdCustomerHelper.getSqlWhere();
			
			// Only a capacity hint. A fetch size of 0 gives an empty list with default capacity.
			dataArray = new ArrayList(rs.getFetchSize());

			// handle count select and return
			if(sc.getVisibleColumns() != null && isCountSelect(sc)) {
				// A count select returns a single-element list holding the count. If the result
				// set is empty, execution falls through to the normal row collection.
				if(rs.next()) {
					dataArray.add(rs.getLong(1));
					return dataArray;
				}
			}
			
			boolean oneRecordFound = false;
			dataArray = pdCustomerHelper.getArrayCollection(rs, alsoNotExisting, justFirstRecord, stmt1,!"".equals(visibleColumnsSpecification),pdBusinessUnit, pdCurrency, pdDeliveryTerm, bPayByCust, hasBDE, hasMasterAccountManagement, hasTrade, hasDirectInvoiceAllServices, loadInformPriceUpdate,  searchForQualityGrade, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS, hasWebPlannedData, hasCustomerRagReason);
			oneRecordFound = dataArray != null && !dataArray.isEmpty();
			// The diagnosis runs only for an exact customer number lookup. When it runs it always
			// ends in a WarningException, so an empty list is never returned for such a search.
			if (!oneRecordFound && sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?") >= 0) {
				// make user aware of the missed fulfilled expectations
				String newSql;
				String newSqlTables;
				String newSqlWhere;
				StringBuilder builder;
				String errorMsg = "";
				String dbColumnName;
				// Only filterByCustActivitiesProcessBu gets the -1 initializer. The others are
				// assigned from the row before use.
				long defaultBUID, customerID,  debtorID,  defaultBUplantID, filterByCustActivitiesProcessBu = -1;
				long sendInvoiceBy;
				String defaultBUCode, defaultBUDescr;
				// Stays 0 if no customernumber condition exists. In that case the first
				// condition's value is bound as the customer number.
				int saveIndexCustomerNumber = 0;
				
				newSql = "SELECT distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.DEBTOR_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, BU.PLANT_ID, "
						+"CUSTOMER.PAYMENTTYPE, CBI.sendinvoiceby, BU.CODE, BU.DESCRIPTION ";
				builder = new StringBuilder();
				ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { newSql });
				int noOfCond = sc.getNoConditions();
				// Adds one select column per condition except customernumber, in condition order.
				// The column read loop below must skip the same entry so positions stay aligned
				// from 9 onward.
				for (int i = 0; i < noOfCond; i++) {
					if (sc.getField(i).equals("customernumber")) {
						saveIndexCustomerNumber = i;
					} else {
						ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { ", ",
								getDBColumnByProperty(sc.getField(i)) });
					}
				} // for
				
				// Appended after all condition columns. It is read only after the loop has
				// advanced posToTakeObject past them.
				if (filterForRegularOrInternalCustomersOnly) {
					ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {", ",
							"CUSTOMER.CUSTOMERTYPE"});
				}
				
				newSql = builder.toString();
				newSqlTables = " FROM CUSTOMER ";
				newSqlTables = newSqlTables + " left outer join CUSTOMERBILLINGINFO CBI "
						  + "                  on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

				// BUSINESSUNIT and ADDRESS are added as comma joins after the outer joins. The
				// where clause links them to the customer's default BU and visit address.
				newSqlWhere = " where ADDRESS.ADDRESS_ID = VISITADDRESS_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID and ";
				dbColumnName = getDBColumnByProperty("customernumber");
				newSqlWhere = newSqlWhere + dbColumnName + " = ? ";
				
				
				
				// Each view or alias is joined only when a column chosen for a condition
				// references it, detected by the alias followed by a dot in the select list.
				if (newSql.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
					newSqlTables = newSqlTables.concat(" left outer join V_CUSTOMERSPERBUSINESSUNIT "
							+ " on CUSTOMER.CUSTOMER_ID = V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID "); 
				} // if
				if (newSql.indexOf("v_customersperbusinessunitDI.") != -1) {
					newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDI "
							  + " on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDI.CUSTOMER_ID ");
				} // if
			
				
				if (newSql.indexOf("v_customersperbusinessunitDP.") != -1) {
					newSqlTables = newSqlTables.concat("left outer join V_customersperbusinessunitDP "
										  + " on CUSTOMER.CUSTOMER_ID = V_customersperbusinessunitDP.CUSTOMER_ID ");
				} // if
					
				
				if (newSql.indexOf("CUSTOMERACTIVITIESI.") != -1) {
					newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESI "
										  + " on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESI.CUSTOMER_ID ");
				} // if
					

				if (newSql.indexOf("CUSTOMERACTIVITIESP.") != -1) {
					newSqlTables = newSqlTables.concat("left outer join CUSTOMERACTIVITIES CUSTOMERACTIVITIESP "
										  + " on CUSTOMER.CUSTOMER_ID = CUSTOMERACTIVITIESP.CUSTOMER_ID ");
				}// if 
				
				boolean isFilterForCommonCust = false;
				int filterOpForCommonCust = 0;
				Long filterValue = null;
				Long foundValue = null;
				// The comma-joined tables follow the outer joins so the ON clauses above still
				// refer only to CUSTOMER.
				newSql = newSql + newSqlTables + ", BUSINESSUNIT BU, ADDRESS " + newSqlWhere;
				// The main statement is closed before stmt is reassigned. Otherwise it could not
				// be closed in the finally block.
				DbUtils.close(stmt);
				stmt = con.prepareStatement(newSql);
				stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));
				 
				rs = stmt.executeQuery();
				// At most one row is examined. DISTINCT with extra join rows could yield more, but
				// only the first is explained.
				if (rs.next()) {
					// correct customer number
					customerID = rs.getLong(1);
					debtorID = rs.getLong(2);
					defaultBUID = rs.getLong(3);
					defaultBUplantID = rs.getLong(4);
					// Column 5 (payment type) is read and discarded. Columns 1 to 8 are fixed, and
					// condition columns start at 9.
					rs.getLong(5);
					sendInvoiceBy = rs.getLong(6);
					defaultBUCode = rs.getString(7);
					defaultBUDescr = rs.getString(8);
					int posToTakeObject = 9;
				 
					// The two debtor messages are mutually exclusive: customerID equal to debtorID
					// can match only the second.
					if(onlyDebtors && (customerID != debtorID)) {
						errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_it_s_own");
					} // if
					if (!"".equals(sqlFilterForNotDebtors) && customerID == debtorID){
						errorMsg += "\n  - " + getResourceBundle().getString("msgis_it_s_own"); 
					} // if
					
				  
					for (int i = 0; i < noOfCond; i++) {
						if (sc.getField(i).equals("customernumber")) {
							continue;
						} // if
						// Read before the field dispatch. Numeric branches re-read the same column
						// as long. The customernumber skip above avoids advancing the position.
						Object dbObj = rs.getObject(posToTakeObject);
						Object wantedObg = sc.getValue(i);
						// These two conditions compare the joined column against the wanted id.
						// Both report the same pair of messages.
						if (sc.getField(i).equals("businessunit_id") 
							|| sc.getField(i).equals("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU")								   
						) {
							// the default business unit or just invoicedbu
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg,
									rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer1");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer2");
							} // if 
						} else if (sc.getField(i).equals("defaultbu_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg,
									defaultBUID)) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer36");
							} // if
						} else if (sc.getField(i).equals("processedbu_id")) {
							try {
								// The cast may fail for a non-Long value. The exception is only
								// logged, and the -1 default then disables the later processing BU
								// cross-check.
								filterByCustActivitiesProcessBu = (Long) wantedObg;
							} catch(Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							}
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg,
									rs.getLong(posToTakeObject))) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer3");
							} // if
						} else if (sc.getField(i).equals("invoicedbu_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg,
									rs.getLong(posToTakeObject))) {
								errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer4");
							} // if 
						} else if (sc.getField(i).equals("DIbusinessunit_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i),
										wantedObg, rs.getLong(posToTakeObject))) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer5");
									errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer6");
							} // if
						} else if (sc.getField(i).equals("DPbusinessunit_id")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i),
									wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer7");
								errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer8");
							} // if
						} else if (sc.getField(i).equals("active_YN")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), 
								wantedObg, rs.getString(posToTakeObject))) {
								if ("Y".equals(wantedObg)) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer10");
								} // if
							} // if 
						} else if (sc.getField(i).equals("dateactive")) {
							Date dbDate = rs.getDate(posToTakeObject);
							if(!realValueMatchWantedValue(sc.getRelOperator(i),  sc.getValue(i), dbDate)) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18")+ " " + dbDate;
							} // if
						} else if (sc.getField(i).equals("dateinactive")) {
							Date dbDate = rs.getDate(posToTakeObject);
							if(!realValueMatchWantedValue(sc.getRelOperator(i),  sc.getValue(i), dbDate)) {
								Date wantedDate = (Date)sc.getValue(i);
								Date today = new Date(System.currentTimeMillis());
								// Operator 5 with an inactive date after the wanted date, and a
								// wanted date on or before today, gets a dedicated message. Other
								// failures print the stored date.
								if(sc.getRelOperator(i) == 5
									&& dbDate.after(wantedDate)
									&& wantedDate.compareTo(today) <= 0
								) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17_1");
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17")+ " " + dbDate;	
								} // if
							} // if
						} else if (sc.getField(i).equals("debtorID")) {
							// This branch always adds a message, either 12 or 11, and does not
							// compare using the operator.
							if (wantedObg.equals(dbObj)	&& dbObj != null) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer12");
							} else {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer11");
							} // if
						} else if (sc.getField(i).equals("masteraccount")) {
							if (wantedObg.equals(dbObj)	&& dbObj != null) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer14");
							} else {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer13");
							} // if
						} else if (sc.getField(i).equals("customerRelated")) {
							int dbCustRelated = rs.getInt(posToTakeObject);
							int wantedCustRelated = (Integer)wantedObg;
							// && binds tighter than ||. Operator 1 means not equal, operator 2
							// means equal, and operator 5 means greater than wanted counts as a
							// mismatch. For example, db 3 with wanted 1 and operator 5 reports
							// msgPDCustomer21.
							if(sc.getRelOperator(i) == 1
								&& dbCustRelated != wantedCustRelated 
								|| sc.getRelOperator(i) == 2
								&& dbCustRelated == wantedCustRelated
								|| sc.getRelOperator(i) == 5
								&& dbCustRelated > wantedCustRelated
							) {
								// Only stored values 0 to 5 map to a message. Any other value
								// fails silently.
								if(dbCustRelated == 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer19");	
								} else if(dbCustRelated == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer20");
								} else if(dbCustRelated == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer21");
								} else if(dbCustRelated == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer22"); 
								} else if (dbCustRelated == 4)
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommonCustRelated");
								else if (dbCustRelated == 5)
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerOtherCustRelated");
							} // if
						} else if (sc.getField(i).equals("usesgarmentdispenser")) {
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
								if ("Y".equals(wantedObg)) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer23");
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer24");
								} // if
							} // if
						} else if (sc.getField(i).equals("invoicefrequency")) {
							if(!realValueMatchWantedValue(sc.getRelOperator(i),  wantedObg, rs.getLong(posToTakeObject))) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer27") +" " 
										+ rs.getLong(posToTakeObject);
							} // if
						} else if (sc.getField(i).equals("ownedcontainer")) {
							int dbOwnedCont = rs.getInt(posToTakeObject);
							int wantedOwnedCont = (Integer)wantedObg;
							if(sc.getRelOperator(i) == 1
								&& dbOwnedCont != wantedOwnedCont 
								|| sc.getRelOperator(i) == 2
								&& dbOwnedCont == wantedOwnedCont
							) {
								if(dbOwnedCont == 0) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer29");	
								} else if(dbOwnedCont == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer30");
								} else if(dbOwnedCont == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer31");
								} else if(dbOwnedCont == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer32");
								} // if
							} // if
						} else if (sc.getField(i).equals("cluster_id")) {
							long clusterID = rs.getLong(posToTakeObject);
							// Operators 13 and 14 are null checks. wasNull must be read right
							// after getLong for it to refer to the cluster column.
							if(sc.getRelOperator(i) == 13) {
								if(!rs.wasNull()) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer33");	
								} // if
							} else if(sc.getRelOperator(i) == 14) {
								if(rs.wasNull()) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer34");	
								} // if
							} else if(!realValueMatchWantedValue(sc.getRelOperator(i),  sc.getValue(i), clusterID)) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer35");
							} // if
						} else if (sc.getField(i).equals("COMMONCUSTOMER")) {
							// Only recorded here. The message is built after all per-field checks,
							// so it appears near the end of the warning.
							isFilterForCommonCust = true;
							filterValue = null;
							filterOpForCommonCust = sc.getRelOperator(i);
							long ccustID = rs.getLong(posToTakeObject); 
							foundValue = null;
							if(!rs.wasNull()) {
								foundValue = ccustID;
							} // if
						} else if(sc.getField(i).equals("MAIN_LOCKER_CUSTOMER_TYPE")) { 
							
						
					  	    int dbValue = rs.getInt(posToTakeObject);
							int wantedOwnedCont = (Integer)wantedObg;
							
							// Wanting type 2 with operator 1 always reports, whatever is stored.
							if(wantedOwnedCont == 2 &&  sc.getRelOperator(i) == 1	  ) {
									 errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer31");	
	
							}else if(
									sc.getRelOperator(i) == 1
									&& dbValue != wantedOwnedCont 
									|| sc.getRelOperator(i) == 2
									&& dbValue == wantedOwnedCont
							) {
								if(dbValue == 2) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer3");	
								} else if(dbValue == 1) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer1");
								} else if(dbValue == 3) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerMainCustomer2");
								} // if
							} // if
							 
						}  else if (wantedObg instanceof Long || wantedObg instanceof Integer) {
							// cast to long
							long dbObjAsLong = rs.getLong(posToTakeObject);
							if(rs.wasNull()) {
								dbObjAsLong = 0;
							} // if
								if(!realValueMatchWantedValue(sc.getRelOperator(i),  wantedObg, Long.valueOf(dbObjAsLong))) {
									if (sc.getField(i).equalsIgnoreCase("customertype")) {
										errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " "
										+ getDBColumnByPropertyName(sc.getField(i))
										+ " " + getResourceBundle().getString("msgPDCustomer38") + " " + getResourceBundle().getString("msgPDCustomer45");
									} else if (sc.getField(i).equalsIgnoreCase("VARIABLESERVICES")) {
										int val = (int) dbObjAsLong;
										String msg1 = getResourceBundle().getString("msgPDCustomer4911");
										// Values other than 1 and 2 use the default message.
										switch (val) {
										case 1:
											msg1 = getResourceBundle().getString("msgPDCustomer4912");
											break;
										case 2:
											msg1 = getResourceBundle().getString("msgPDCustomer4913");
											break; 
										default:
											msg1 = getResourceBundle().getString("msgPDCustomer4911");
											break;
										}
										errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer491") + " " + msg1;
									} else if (sc.getField(i).equalsIgnoreCase("contractusage")) {
										String msg1 = "-";
										// Values other than 0 and 1 leave the placeholder "-".
										switch ((int) dbObjAsLong) {
										case 0: {
											msg1 = getResourceBundle().getString("msgPDCustomer4920") +
													getResourceBundle().getString("msgPDCustomer4920add");
											break;
										}
										case 1: {
											msg1 = getResourceBundle().getString("msgPDCustomer4921");
											break;
										}
										default:
										}
										errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer492")
												+ " " + msg1;
									}  else if (sc.getField(i). equalsIgnoreCase("currency_id")) {
										errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCurrency");
									} else if(dbObjAsLong <= 0) {
										errorMsg += "\n - " + getResourceBundle().getString("msgCustomerExistance") ;	
									} else if ("CUSTOMER.PLANTDEPARTMENT_ID".equals(getDBColumnByPropertyName(sc.getField(i)))){
									 
										errorMsg += "\n - " + getResourceBundle().getString("msgItem")+ " " +
												getResourceBundle().getString("Plant_department")+ ": " +getPlantDeparment(dbObjAsLong);
									} // if
							} // if
						} else {
							// Generic fallback: prints the stored value, the operator wording and
							// the wanted value. Booleans are shown as Y or N.
							if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
								errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " "
										+ getDBColumnByPropertyName(sc.getField(i)) + ". " +
										getResourceBundle().getString("msgPDCustomer37") + " "
										+ dbObj + ", " + getResourceBundle().getString("msgPDCustomer38") + " " 
										+ getMsgShouldBe(sc.getRelOperator(i)) + " ";
								if(wantedObg instanceof Boolean) {
									errorMsg += ((Boolean) wantedObg) ? "Y" : "N";
								} else {
									errorMsg += wantedObg;
								} // if
									
							} // if
						} // if
						// Advanced once per non-customernumber condition, which keeps it in step
						// with the columns appended in the select builder.
						posToTakeObject++;
					} // for
					// Always reports when the curtains filter is positive. No lookup is done.
					if(filterForCurtains > 0) {
						errorMsg += "\n - " + getResourceBundle().getString("msgCustomerNotUsingCurtains");
					} // if
					
					if (filterForRegularOrInternalCustomersOnly) {
						// Accepts customer types 0 and 1 only.
						int dbValue = rs.getInt(posToTakeObject++);
						if (dbValue != 0 && 
								dbValue != 1
								) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer_CustomerTypeMismatch");
						} // if
					} // if
					
					
					if(filterForConsolidatedInvoice != null) {
						newSql = "SELECT CONSOLIDATEDINVOICE FROM CUSTOMERBILLINGINFO WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						// Billing info is read for the debtor, not the customer itself. No billing
						// row means no message.
						stmt2.setLong(1, debtorID);
						
						rs2 = stmt2.executeQuery();
						if(rs2.next()) {
							String consolidatedInvoiced = rs2.getString(1);
							if(!filterForConsolidatedInvoice.equals(consolidatedInvoiced)) {
								if("Y".equals(consolidatedInvoiced)) {
									// this is with Y
									errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer25");
								} else {
									// this is with N
									errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer26");
								} // if
							} // if
						} // if 
					} // if
					
					if  (filterContract_ID != -1) {
						newSql = " select CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC \r\n"
								+ " join CONTRACT CO on CO.CONTRACT_ID = CC.CONTRACT_ID\r\n"
								+ " where CO.CONTRACT_ID = " + filterContract_ID + " and CC.CUSTOMER_LINK_ID = ?";
						
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID); 
						rs2 = stmt2.executeQuery();
						if (!rs2.next()) {
							errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer63");
						} // if
					} // if
					 
					
					if(filterHasSurveyType) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERSURVEYTYPE WHERE CUSTOMER_ID = ? ";
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer42");
						} // if  
					} // if
					
					if (filterForBUPerUserGroup != null) {
						// Checks only the default BU against the group's business units.
						newSql = "SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG WHERE " +
								 "BUUG.BUSINESSUNIT_ID = " + defaultBUID + 
								 " AND BUUG.USERGROUP_ID = " + filterForBUPerUserGroup.getID();
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer28") 
													+ filterForBUPerUserGroup.getGroupName();   	 
						} // if
					} // if
					
					if(filterForDefaultBUOrInvoicedBUPerUserGroup != null) {
						// The UNION ALL succeeds if the group covers the default BU or any invoice
						// BU of the customer's activities.
						newSql = "SELECT 1\n"
								+"  FROM BUSINESSUNITSPERUSERGROUP BUUG\n"
								+" WHERE BUUG.USERGROUP_ID = "+filterForDefaultBUOrInvoicedBUPerUserGroup.getID()
								+"   AND BUUG.BUSINESSUNIT_ID = "+defaultBUID +" UNION ALL\n"
								+"SELECT 2\n"
								+"  FROM CUSTOMERACTIVITIES CA\n"
								+" WHERE CA.INVOICEBUSINESSUNIT_ID IN\n"
								+"       (SELECT BUPUG.BUSINESSUNIT_ID\n"
								+"          FROM BUSINESSUNITSPERUSERGROUP BUPUG\n"
								+"         WHERE BUPUG.Usergroup_Id = " + filterForDefaultBUOrInvoicedBUPerUserGroup.getID()
								+ " )\n"
								+"   AND CA.CUSTOMER_ID = "+customerID;
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer57");
						} // if
					} // if
					
					if(selectFutureDate) {
						newSql = "SELECT C.CUSTOMER_ID, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ";
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						// Inverted test: the body runs only when no row exists, and then the
						// getString call throws, which the outer catch reports as an error. When
						// the row exists this block adds nothing. The future-active check further
						// down still applies.
						if(!rs2.next()) {
							boolean isActive = "Y".equals(rs2.getString(2));
							if(isActive) {
								Date dbDate1 = rs2.getDate(3);
								Date dbDate2 = rs2.getDate(4);
								if (futureDate.compareTo(dbDate2) < 0 ) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18")+ " " + dbDate1;	
								} else {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17")+ " " + dbDate2;
								} // if
							} else {
								errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer9");
							} // if
						} // if 
					} // if 
					 
					
					if(selectBusinessUnitIDDorPorI) {
						newSql = "select CUSTOMER_ID\r\n" + 
								"  from CUSTOMERACTIVITIES CA\r\n" + 
								" where CA.CUSTOMER_ID = ?\r\n" + 
								"   and (CA.INVOICEBUSINESSUNIT_ID = ? or CA.PROCESSBUSINESSUNIT_ID = ?)";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						
						rs2 = stmt2.executeQuery();
						// The message depends on whether the requested BU is the default BU:
						// either list the default BU, or report missing processing and invoicing
						// activities.
						if(!rs2.next()) {
							if(filterForBUID != defaultBUID) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
								errorMsg +="\n - " + getResourceBundle().getString("msgDefaultBUIs") +defaultBUCode + " " + defaultBUDescr;
							} else {
								errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer3");
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer6");
							} // if
						} // if  
					} // if 
					

			if(selectBusinessUnitIDDorIorCAIorP) {
						
						// Matches default BU, default invoice BU, or any activity for the BU. Only
						// a non-default BU gets a message.
						newSql = 
							" SELECT CUSTOMER_ID FROM CUSTOMER CUSTOMER WHERE CUSTOMER_ID = ? AND " 
							+ "(CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ? OR \n" + 
							"            CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE \n" + 
							"                          CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?))";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						stmt2.setLong(4, filterForBUID);
						stmt2.setLong(5, filterForBUID);
						
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							if(filterForBUID != defaultBUID) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer39");
								errorMsg +="\n - " + getResourceBundle().getString("msgDefaultBUIs") 
											+ defaultBUCode + " " + defaultBUDescr;
							} // if 
						} // if  
					} // if 
					
					
					if(selectBusinessUnitIDCAPBUinORDBUforBU) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID in\n" + 
								"       (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID\n" + 
								"          FROM ORDELIVERBUSINESSUNIT ORBU\n" + 
								"         WHERE ORBU.ORBUSINESSUNIT_ID = ?)";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer50");
						} // if   
					} // if 
					
					
					if(selectExistsInSortBatchContents) {
						// Not restricted to this customer: it fails only if SORTBATCHCONTENTS
						// holds no customers at all.
						newSql = 
						"SELECT 1\n" + 
						"          FROM CUSTOMER C\n" + 
						"         WHERE C.CUSTOMER_ID IN\n" + 
						"               (SELECT DISTINCT S.CUSTOMER_ID FROM SORTBATCHCONTENTS S)";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer51");
						} // if   
					} // if 
					
					
					if(selectIsLinkedToWebUser) {
						newSql = 
						"SELECT 1\n" + 
						"          FROM CUSTOMER C\n" + 
						"         WHERE C.CUSTOMER_ID = ? "
								+ "        AND C.CUSTOMER_ID IN\n" + 
						"               (SELECT DISTINCT WUC.CUSTOMER_ID FROM WEBUSERCUSTOMER WUC)"
						+ "\t\t\t\t\tAND (C.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?)) "; 
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer52");
						} // if   
					} // if 
					
					
					if(selectBusinessUnitIDPorIorDandnotCA) {
						
						
						newSql = "SELECT 1 FROM CUSTOMERACTIVITIES CA \nWHERE CA.CUSTOMER_ID = ? and (CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) ";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery(); 
						boolean existsCASpecific = rs2.next();
				
						newSql= "select 1 from customeractivities ca where ca.customer_id = ?";
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean existsCA = rs2.next();
						// Passes when an activity names the BU, or when the BU is the default and
						// the customer has no activities at all.
						if ((filterForBUID == defaultBUID && !existsCA) || existsCASpecific) {
							// true if CA exist as intended 
						} else {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer46");
							errorMsg +="\n - " + getResourceBundle().getString("msgDefaultBUIs") 
					        +defaultBUCode + " " + defaultBUDescr;
						} // if
					} // if
					
					if(selectBusinessUnitIDDorPSR) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID); 
						rs2 = stmt2.executeQuery();
						if(!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer40");
						} // if   
						
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, STOCKROOMSSERVICINGBU SRSBU, STOCKROOM SR WHERE CA.CUSTOMER_ID = ? and CA.PROCESSBUSINESSUNIT_ID = SRSBU.BUSINESSUNIT_ID and SRSBU.STOCKROOM_ID = SR.STOCKROOM_ID AND SR.MANAGEDBYBU_ID = ? ";
						
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						if(!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer47");
						} // if   
					} // if 
					
					
					
					if(selectBusinessUnitIDPorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  (CA.PROCESSBUSINESSUNIT_ID = ? or CA.INVOICEBUSINESSUNIT_ID = ?) ";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						stmt2.setLong(3, filterForBUID);
						rs2 = stmt2.executeQuery();
						if(!rs2.next()) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer2");
						} // if    
					} // if 
				  
					if(selectBusinessUnitIDDorP) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID); 
						rs2 = stmt2.executeQuery();
						if(!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer40");
						} // if   
					} // if 
					
					if(selectBusinessUnitIDDorPandPD) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID); 
						rs2 = stmt2.executeQuery();
						if(!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer40");
						} // if   
					
						newSql = "SELECT C.PLANTDEPARTMENT_ID FROM CUSTOMER C WHERE C.CUSTOMER_ID = ?";
						
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						// Assumes the customer row exists, which it does because the first lookup
						// just found it. A NULL department reads as 0.
						rs2.next(); 
						if(rs2.getLong(1) != this.getSession().getCurrentPlantDepartmentID()) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer401");
						}
					} // if 
					
					 
				
					if(filterForInternalBUAndBatchJob) {
						newSql = "select 1\r\n" + 
									"  from CUSTOMER\r\n" + 
									" where CUSTOMER_ID = ?\r\n" + 
									"   and CUSTOMER_ID in\r\n" + 
									"       (select CUSTOMER_ID\r\n" + 
									"          from PLANTDEPTPERCUSTACT\r\n" + 
									"         where INTERNALPROCESSINGBU_ID = ?\r\n" + 
									"           and PLANTDEPARTMENT_ID = ?\r\n" + 
									"        union all\r\n" + 
									"        select CUSTOMER_ID\r\n" + 
									"          from PLANTDEPTPERCUSTACTDEPT\r\n" + 
									"         where INTERNALPROCESSINGBU_ID = ?\r\n" + 
									"           and PLANTDEPARTMENT_ID = ?)" ;
								if(stmt2 != null) {
									stmt2.close();
								} // if 
								// Parameters 2 and 3 are repeated as 4 and 5 for the second branch
								// of the UNION ALL, so the order of setLong calls must follow the
								// SQL.
								int idx = 1;
								 long currentPlantDeptID = this.getSession().getCurrentPlantDepartmentID();
								stmt2 = con.prepareStatement(newSql);
								stmt2.setLong(idx++, customerID);
								stmt2.setLong(idx++, this.getSession().getCurrentBusinessUnit().getID());
								stmt2.setLong(idx++, currentPlantDeptID);
								stmt2.setLong(idx++, this.getSession().getCurrentBusinessUnit().getID());
								stmt2.setLong(idx++, currentPlantDeptID);
								
								if(rs2 != null) {
									rs2.close();
								} // if 
								rs2 = stmt2.executeQuery();
								PlantDepartment plantDept = pdPlantDepartment.getPlantDepartmentCodeAndDesc(currentPlantDeptID); 
								if(!rs2.next()) {
									errorMsg = errorMsg +  "\n - " + 
											MessageFormat.format(getResourceBundle()
													.getString("msgPDCustomerNotProcessedByPlantDepartment")
													,plantDept.getCode(), plantDept.getDescription());
								}
					} // if
					if(selectPlantIDDorP) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA, BUSINESSUNIT bu WHERE CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? ";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForPlantID); 
						rs2 = stmt2.executeQuery();
						if(!rs2.next() && filterForPlantID != defaultBUplantID) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer45");
						} // if   
					} // if
					
					if(selectPlantIDDefault) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMER C, BUSINESSUNIT BU WHERE C.CUSTOMER_ID = ? "  
								+"  AND C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID AND BU.PLANT_ID = ? ";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForDefBUofPlantID); 
						rs2 = stmt2.executeQuery();
						// Binds filterForDefBUofPlantID but compares filterForPlantID against the
						// default BU plant to decide whether to report.
						if(!rs2.next() && filterForPlantID != defaultBUplantID) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer49");
						} // if  
					} // if
					
					if(selectBusinessUnitIDDorI) {
						newSql = "SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = ? and CA.INVOICEBUSINESSUNIT_ID = ? ";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID); 
						rs2 = stmt2.executeQuery();
						if(!rs2.next() && filterForBUID != defaultBUID) {
							errorMsg = errorMsg +  "\n - " + getResourceBundle().getString("msgPDCustomer41");
						} // if 
						
					} // if
					if(filterForPWB != null) {
						newSql = "SELECT CUSTOMER_ID, CLIENTFILTERASSIGNPRODUCT FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasOneRecord = rs2.next();
						if(filterForPWB && !hasOneRecord) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer43");
						} else if(!filterForPWB && hasOneRecord) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer44");
						} // if
					} // if

					
					if(filterForPWBScannedOut != null) {
						newSql = "SELECT OUTREGISTRATION FROM CUSTOMERRESIDENTIALSETTINGS WHERE CUSTOMER_ID = ? ";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						boolean hasOneRecord = rs2.next();
						// The Integer is unboxed for the comparison. A stored NULL reads as 0.
						if(hasOneRecord && (filterForPWBScannedOut != rs2.getInt(1))) {
							if(filterForPWBScannedOut == 1) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer53");
							} else
							if(filterForPWBScannedOut == 0) { 	
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer54");
							} // if 
						} // if
					} // if
					
					
					if(haveSoilWCateg) {
						newSql = "SELECT count(1) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTSOILED = 'Y'";
				
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						int count = 0;
						if(rs2.next()) {
							count = rs2.getInt(1);
						} // if
						
						if(count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerSWC");
						} // if
						 
					} // if
					if(haveCleanWCateg) {
						newSql = "SELECT count(*) from WEIGHINGCATEGPERCUSTOMER WCPC where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHTCLEAN = 'Y'";
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						rs2 = stmt2.executeQuery();
						int count = 0;
						if(rs2.next()) {
							count = rs2.getInt(1);
						} // if
						if(count == 0) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCWC");
						} // if
					} // if  
					
					// Both ids must be positive. The customer's line may use the requested size or
					// the size from getSizeStarID, and must be active at the database SYSDATE.
					if( filterForRelatedPLPCProductID > 0 && filterForRelatedPLPCSizeID > 0) {
						newSql = "SELECT count(*) FROM PRODUCTLISTPERCUSTOMER PLPC "
						     +"     WHERE PLPC.CUSTOMER_ID = ? " + 
						     "     AND PLPC.PRODUCT_ID = ? " +
						     "     AND (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?) " + 
						     "     AND PLPC.DATEACTIVE <= SYSDATE " +
						     "     AND PLPC.DATEINACTIVE > SYSDATE" 
								+ (filterForPLPCCustomerRelated ? " AND PLPC.CUSTOMERRELATED = 'Y'" : "");
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForRelatedPLPCProductID);
						stmt2.setLong(3, filterForRelatedPLPCSizeID);
						stmt2.setLong(4, pdSizeDefinition.getSizeStarID());
						if(rs2 != null) { rs2.close(); }
						rs2 = stmt2.executeQuery();
						int count = 0;
						if(rs2.next()) {
							count = rs2.getInt(1);
						} // if 
						
						if(count == 0) {
							
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerRelatedPLPC");
						} // if
					} 	// if
				
					
				if (isFilterForCommonCust) {
					// Operator 13 reports the linked common customer's number, or -1 when that
					// customer is not found.
					if(filterOpForCommonCust == 13)	{
						if(foundValue != null) {
							newSql = "select c.customernumber from customer c where c.customer_id = ? ";
							long ccNr = -1;
							if (stmt2 != null) {
								stmt2.close();
							}
							stmt2 = con.prepareStatement(newSql);
							stmt2.setLong(1, foundValue);
							rs2 = stmt2.executeQuery();
							if(rs2.next()) {
								ccNr = rs2.getLong(1); 
							} // if
							
							errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommon42") +
										" "	+ ccNr;
						} // if
					}else if (filterOpForCommonCust == 14) {
							if(foundValue == null) {
								errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomerCommon43") ;
							}// if
							
					} else {
						errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgPDCustomer15")
								+ " COMMONCUSTOMER_ID. " +
								getResourceBundle().getString("msgPDCustomer37") + " "
								+ foundValue + ", " + getResourceBundle().getString("msgPDCustomer38") + " " 
								+ filterValue;
					}//if 
				}
				if(isFilterForEDIFAKTOIO)
				{
					newSql = "SELECT CUSTOMERBILLINGINFO.CUSTOMER_ID   FROM CUSTOMERBILLINGINFO, CUSTOMER payByCust, CUSTOMERBILLINGINFO cbi  WHERE CUSTOMERBILLINGINFO.PAYBYCUSTOMER_LINK_ID = payByCust.CUSTOMER_id AND cbi.CUSTOMER_id = payByCust.CUSTOMER_id  AND        cbi.sendinvoiceby = 3 and CUSTOMERBILLINGINFO.CUSTOMER_ID = ? ";  
					
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					rs2 = stmt2.executeQuery();
					boolean foundEDIForPayBy = false;
					if(rs2.next()) {
						// wasNull refers to the main result set rs and not rs2.
						foundEDIForPayBy =    rs2.getLong(1) == (customerID) && 	!rs.wasNull()  ; 
					} // if
					
					// 3 is the send-invoice-by code the query looks for. The customer passes if it
					// uses it itself or its pay-by customer does.
					if(sendInvoiceBy != 3 && !foundEDIForPayBy) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomerEDI");
					} // if
					
				}
				
				// remit identification filter
				if( remitIdentification != null) {
					long bu_ID =  getSession().getCurrentBusinessUnit().getID();
					newSql = " select count(distinct(a.billtocustomer_link_id)) "+
						  "  from artransaction a where a.businessunit_id = ? and a.remitidentification = ? ";
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, bu_ID); 
					stmt2.setString(2, remitIdentification); 
					rs2 = stmt2.executeQuery();
					// A zero count means no AR transaction in the current BU carries the remit
					// identification.
					if(rs2.next() && rs2.getLong(1) == 0l && !rs.wasNull()) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
					} // if
					
				} // if
				 
				// Reference
				if( referenceNo != null) {  long systemUser_ID =  getSession().getSysUserProfile().getID();
					// The same system user id fills all three group subqueries, so the parameter
					// order is three user ids followed by the reference number.
					newSql = " select count(distinct(nvl(VPAYBY.CUSTOMER_ID ,a.billtocustomer_link_id)))\n "
							 +" from artransaction a\n "
							 +" LEFT OUTER JOIN((INVOICEHEADER H\n "
							 +" LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID,\n "
							 +"                         PB.CUSTOMER_ID,\n "
							 +"                         PB.DEFAULTBUSINESSUNIT_ID\n "
							 +"                    FROM INVOICEHEADEREXTRAINFO IEX, CUSTOMER PB\n "
							 +"                   WHERE IEX.PAYBYCUSTOMER_LINK_ID = PB.CUSTOMER_ID\n "
							 +"                     AND PB.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n "
							 +"                                   FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n "
							 +"                                        USERGROUP                 UG,\n "
							 +"                                        SYSTEMUSER                SU\n "
							 +"                                  WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n "
							 +"                                    AND SU.USERGROUP_ID = UG.USERGROUP_ID\n "
							 +"                                    AND SU.SYSTEMUSER_ID = ? )) VPAYBY ON VPAYBY.INVOICEHEADER_ID =\n "
							 +"                                                                    H.INVOICEHEADER_ID)) ON A.INVOICEHEADER_ID = H.INVOICEHEADER_ID\n "
							 +"where (  (select billTo.Defaultbusinessunit_Id\n "
							 +"           from customer billTo\n "
							 +"           where billTo.Customer_Id = a.billtocustomer_link_id) IN (SELECT BUPUG.BUSINESSUNIT_ID\n "
							 +"                                   FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n "
							 +"                                        USERGROUP                 UG,\n "
							 +"                                        SYSTEMUSER                SU\n "
							 +"                                  WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n "
							 +"                                    AND SU.USERGROUP_ID = UG.USERGROUP_ID\n "
							 +"                                    AND SU.SYSTEMUSER_ID = ? ) \n "
							 +"       OR VPAYBY.Defaultbusinessunit_Id IN (SELECT BUPUG.BUSINESSUNIT_ID\n "
							 +"                                   FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n "
							 +"                                        USERGROUP                 UG,\n "
							 +"                                        SYSTEMUSER                SU\n "
							 +"                                  WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n "
							 +"                                    AND SU.USERGROUP_ID = UG.USERGROUP_ID\n "
							 +"                                    AND SU.SYSTEMUSER_ID = ? ) )\n "
							 +"  and a.remitidentification = ? ";
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, systemUser_ID);
					stmt2.setLong(2, systemUser_ID);
					stmt2.setLong(3, systemUser_ID);
					stmt2.setString(4, referenceNo); 
					rs2 = stmt2.executeQuery();
					if(rs2.next() && rs2.getLong(1) == 0l && !rs.wasNull()) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomerRemitIdentification");
					} // if
					
				} // if
				
				if(isFilterForInvoiceFrequencyPerAcitvity) {
					newSql = "select C.CUSTOMER_ID, C.SPLITINVOICESPERACTIVITY, C.INVOICEFREQUENCY_ID, IFQ.INVOICEFREQUENCYNUMBER \n"
							+ "from CUSTOMER C, INVOICEFREQUENCY IFQ \n"
							+ "WHERE C.CUSTOMER_ID = ? \n"
							+ "      AND IFQ.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID ";
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					rs2 = stmt2.executeQuery();
					// Whenever the customer has an invoice frequency, one of the two messages is
					// always added. No comparison decides which.
					if(rs2.next()) {
						boolean isSplitInvoice = "Y".equalsIgnoreCase(rs2.getString(2));
						String errSplit = "";
						if(isSplitInvoice) {
							errSplit = getResourceBundle()
									.getString("msgPDCustomerInvoiceFrequencyPerAcitvity2")
									+ " " + invFreqNrForInvoiceFrequencyPerAcitvity;
						} else {
							errSplit = getResourceBundle()
									.getString("msgPDCustomerInvoiceFrequencyPerAcitvity1")
									+" "+ rs2.getLong(4);
						}
						errorMsg = errorMsg + "\n - " + errSplit;
					}
				}
					
				// CUSTOMERDELIVERYDAY
				if(!"".equals(sqlFiltersOnCustDelDays.trim())) {
					newSql = " SELECT CUSTOMER_ID   FROM CUSTOMERDELIVERYDAY  WHERE CUSTOMER_ID = ? and TYPEOFMERCHADISE = 2";  
					
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					rs2 = stmt2.executeQuery();
					boolean foundGarmentDeliveryDays = false;
					if(rs2.next()) {
						foundGarmentDeliveryDays = rs2.getLong(1) == customerID && 	!rs.wasNull()  ; 
					} // if
					
					if(!foundGarmentDeliveryDays) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomerGarmDelDays");
					} // if
					
				} // if
				
				// future date
				if(selectFutureDate) {
					// A row is returned only when the customer is neither active over the future
					// date nor active from a later start. All three date parameters are the same
					// date.
					newSql =  " SELECT CUSTOMER_ID   FROM CUSTOMER  WHERE CUSTOMER_ID = ? AND  "
							+ "NOT ((CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE <= ? AND CUSTOMER.DATEINACTIVE >= ?) "
							+ "   OR "
							+ "   (CUSTOMER.ACTIVE = 'Y' AND CUSTOMER.DATEACTIVE >= ? ))  ";  
					
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					stmt2.setDate(2, futureDate);
					stmt2.setDate(3, futureDate);
					stmt2.setDate(4, futureDate);
					
					rs2 = stmt2.executeQuery();
					if(rs2.next()) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomerNotFutureActive") + " " + futureDate + "!";
					} // if
					
				} // if
				
				if(selectBusinessUnitIDAndNotCA) {
					
					newSql = "select 1 from customeractivities ca where ca.customer_id = ? ";
					
					if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					rs2 = stmt2.executeQuery();
					boolean existsCA = rs2.next(); 
					
					if(!existsCA) {
						// Without activities, the default BU alone satisfies the filter. With
						// activities, only an invoicing activity for the BU does.
						if(filterForBUID != defaultBUID) { 
							errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer48")  ;
						} //if  
					} else {
						newSql = "select 1 from customeractivities ca where ca.customer_id = ? and  ca.invoicebusinessunit_id = ?";
						
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterForBUID);
						rs2 = stmt2.executeQuery();
						existsCA = rs2.next(); 
						
						if(!existsCA) {
							errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer48")  ;
						} // if
					}
				} // if 
				
				
				if(filterCUST_ACTIVITIES_INTERNAL_PROCESS_CURRENT_BU > 0) {
					if(stmt2 != null) { stmt2.close(); }
		    		// The helper's SQL fragment must contain exactly two placeholders, both bound
		    		// to the current BU id below.
		    		newSql = "select 1\r\n" + 
							"  from DUAL\r\n" + 
							" where exists (select 1\r\n" + 
							"          from CUSTOMERACTIVITIES CA\r\n" + 
							"         where CA.CUSTOMER_ID = ?\r\n" + 
							"\t\t\t\t\t\tand " + PDCustomerActivities.getInternalCalcFilterForAllowedSql()+" ) ";
		    		stmt2 = con.prepareStatement(newSql);
		    		
		    		stmt2.setLong(1, customerID);
		    		stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS_CURRENT_BU);
		    		stmt2.setLong(3, filterCUST_ACTIVITIES_INTERNAL_PROCESS_CURRENT_BU); 
		    	   
		    		rs2 = stmt2.executeQuery();
		    		if(!rs2.next()) {
		    			errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer55") ;
	    			} // if
				} // if
				
				if(filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
		    		if(stmt2 != null) { stmt2.close(); }
		    		newSql = "select 1 from customeractivities ca where ca.customer_id = ? and (ca.INTERNALPROCESSINGBU_ID = ? or ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
		    		stmt2 = con.prepareStatement(newSql);
		    		
		    		stmt2.setLong(1, customerID);
		    		stmt2.setLong(2, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
		    		stmt2.setLong(3, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId); 
		    		stmt2.setLong(4, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
		    	   
		    		rs2 = stmt2.executeQuery();
		    		boolean existsCA = rs2.next();
	    			if(!existsCA) {
		    			errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer223") ;
	    			} // if
		    	} //if
				
				if(filterDefaultBUOrCustActivitiesProcessingBUOrInternalBUID > 0) {
		    		if(stmt2 != null) { stmt2.close(); }
		    		newSql = "select 1 from customeractivities ca where ca.customer_id = ? and (ca.INTERNALPROCESSINGBU_ID = ? or ca.PROCESSBUSINESSUNIT_ID = ?)";
		    		stmt2 = con.prepareStatement(newSql);
		    		
		    		stmt2.setLong(1, customerID);
		    		stmt2.setLong(2, filterDefaultBUOrCustActivitiesProcessingBUOrInternalBUID);
		    		stmt2.setLong(3, filterDefaultBUOrCustActivitiesProcessingBUOrInternalBUID); 
		    	   
		    		rs2 = stmt2.executeQuery();
		    		boolean existsCA = rs2.next();
	    			if(!existsCA) {
		    			errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer224") ;
	    			} // if
		    	} //if
				
				if(filterForDefaultOrProcessingOrInvoicingBusinessUnitId > 0) {
		    		if(stmt2 != null) { stmt2.close(); }
		    		newSql = "select 1 from customeractivities ca where ca.customer_id = ? and (ca.PROCESSBUSINESSUNIT_ID = ? or ca.INVOICEBUSINESSUNIT_ID = ?)";
		    		stmt2 = con.prepareStatement(newSql);
		    		
		    		stmt2.setLong(1, customerID);
		    		stmt2.setLong(2, filterForDefaultOrProcessingOrInvoicingBusinessUnitId);
		    		stmt2.setLong(3, filterForDefaultOrProcessingOrInvoicingBusinessUnitId); 
		    	   
		    		rs2 = stmt2.executeQuery();
		    		boolean existsCA = rs2.next();
	    			if(!existsCA) {
		    			errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer223") ;
	    			} // if
		    	} //if
		    	if(filterCUST_ACTIVITIES_INTERNAL_PROCESS > 0) {
		    		newSql = "select 1 from customeractivities ca where ca.customer_id = ? and  ca.internalprocessingbu_id = ?";
		    		
		    		if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
					rs2 = stmt2.executeQuery();
					boolean existsCA = rs2.next(); 
					
					if(!existsCA) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer56")  ;
					} // if
					// Reports activities split between the processing BU and the internal BU: a
					// row that differs from either while both exist separately.
					if(filterByCustActivitiesProcessBu > 0) {
						newSql = "select 1 from customeractivities ca where " +
								 "ca.customer_id = ? and (ca.processbusinessunit_id <> ? or ca.internalprocessingbu_id <> ?)";
						newSql += "\n and exists (select 2 from customeractivities ca2 where ca2.customer_id = ca.customer_id and ca2.processbusinessunit_id = ?)";
						newSql += "\n and exists (select 2 from customeractivities ca2 where ca2.customer_id = ca.customer_id and ca2.internalprocessingbu_id = ?)";
						if (stmt2 != null) {
							stmt2.close();
						}
						stmt2 = con.prepareStatement(newSql);
						stmt2.setLong(1, customerID);
						stmt2.setLong(2, filterByCustActivitiesProcessBu);
						stmt2.setLong(3, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
						stmt2.setLong(4, filterByCustActivitiesProcessBu);
						stmt2.setLong(5, filterCUST_ACTIVITIES_INTERNAL_PROCESS);
						rs2 = stmt2.executeQuery();
						existsCA = rs2.next();
						
						if(existsCA) {
							errorMsg += "\n - " +  getResourceBundle().getString("msgPDCustomer58");
						} // if
					} // if
		    	} // if
		    	if(filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE > 0) {
		    		newSql = "select 1 from customeractivities ca where ca.customer_id = ? and  ca.internalprocessingbu_id = ?";
		    		
		    		if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_PROCESS_STAND_ALONE);
					rs2 = stmt2.executeQuery();
					boolean existsCA = rs2.next();
					
					if(!existsCA) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer56")  ;
					} // if
		    	} // if
		    	
		    	if(filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU > 0) {
		    		newSql = "select 1 from customeractivities ca where ca.customer_id = ? and  ( ca.internalprocessingbu_id = ?  or ca.PROCESSBUSINESSUNIT_ID = ? ) ";
		    		
		    		if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, customerID);
					stmt2.setLong(2, filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
					stmt2.setLong(3, filterCUST_ACTIVITIES_INTERNAL_OR_PROCESS_BU);
					rs2 = stmt2.executeQuery();
					boolean existsCA = rs2.next();
					
					if(!existsCA) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer55");
					} // if
		    	} // if
		    	
		    	if(filterForDeliveryDayID > 0) {
		    		newSql = "SELECT 1\n" + 
		    				"  FROM ROUTESTOP RS, ROUTE R\n" + 
		    				" WHERE RS.ROUTE_ID = R.ROUTE_ID\n" + 
		    				"   AND R.DRIVINGDAY_ID = ? \n" + 
		    				"   AND RS.CUSTOMER_ID = ? ";
		    		if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, filterForDeliveryDayID);
					stmt2.setLong(2, customerID);
					rs2 = stmt2.executeQuery();
					boolean existRouteStop = rs2.next(); 
					
					if(!existRouteStop) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer59")  ;
					} 
		    	} // if
		    	
		    	if(filterForPackingDayID > 0) {
		    		newSql = "SELECT 1\n" + 
		    				"  FROM ROUTESTOP RS, ROUTE R\n" + 
		    				" WHERE RS.ROUTE_ID = R.ROUTE_ID\n" + 
		    				"   AND R.PACKINGDAY_ID = ? \n" + 
		    				"   AND RS.CUSTOMER_ID = ? ";
		    		if (stmt2 != null) {
						stmt2.close();
					}
					stmt2 = con.prepareStatement(newSql);
					stmt2.setLong(1, filterForPackingDayID);
					stmt2.setLong(2, customerID);
					rs2 = stmt2.executeQuery();
					boolean existRouteStop = rs2.next(); 
					
					if(!existRouteStop) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgPDCustomer60")  ;
					} 
		    	} // if
		    	
		    	// -999 disables this check, and -1 means any OR BU. With internal calc, the OR BU
		    	// must equal the internal BU. Without it, the value is bound directly, -1
		    	// included.
		    	if(filterForORDeliveryBU >= -1) { 
		    		newSql = "SELECT 1\n" + 
		    				"  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" + 
		    				" WHERE CA.CUSTOMER_ID = ?\n" + 
		    				"   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
		    		if(hasInternalCalc) {
		    			newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n"; 
		    		} else {
		    			newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";
		    		} // if
		    		
		    		// The extra internal BU restriction and its parameter are added only when a
		    		// real id is given. The binding below follows the same conditions so the
		    		// placeholder count matches.
		    		if(filterForORDeliveryBU > -1 && hasInternalCalc) {
		    			newSql += "  AND CA.Internalprocessingbu_Id = ? ";
		    		} // if
		    		
		    		if (stmt2 != null) {
						stmt2.close();
					}
		    		
					stmt2 = con.prepareStatement(newSql);
					int index = 1;
					
					stmt2.setLong(index++, customerID);
					if (!hasInternalCalc) {
						stmt2.setLong(index++, filterForORDeliveryBU);
					} // if
					
					if(filterForORDeliveryBU > -1 && hasInternalCalc) {
						stmt2.setLong(index++, filterForORDeliveryBU);
					} // if
					
					rs2 = stmt2.executeQuery();
					boolean existCustomerORDelBU = rs2.next(); 
					
					if(!existCustomerORDelBU) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgExistCustomerORDelBU")  ;
					} // if
		    		
		    	} // if
		    	
		    	if(filterForORProcessingBU > -1) { 
		    		newSql = "SELECT 1\n" + 
		    				"  FROM CUSTOMERACTIVITIES CA, ORDELIVERBUSINESSUNIT OD\n" + 
		    				" WHERE CA.CUSTOMER_ID = ?\n" + 
		    				"   AND CA.PROCESSBUSINESSUNIT_ID = OD.DELIVERTOBUSINESSUNIT_ID\n";
		    		if(hasInternalCalc) {
		    			newSql += "   AND CA.INTERNALPROCESSINGBU_ID = OD.ORBUSINESSUNIT_ID\n"; 
		    		} else {
		    			newSql += " AND OD.ORBUSINESSUNIT_ID = ? ";
		    		} // if
		    		
		    		if(filterForORProcessingBU > -1 && hasInternalCalc) {
		    			newSql += "  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
		    		} // if
		    		
		    		if (stmt2 != null) {
						stmt2.close();
					}
		    		
					stmt2 = con.prepareStatement(newSql);
					int index = 1;
					
					stmt2.setLong(index++, customerID);
					if (!hasInternalCalc) {
						stmt2.setLong(index++, filterForORProcessingBU);
					} // if
					
					if(filterForORProcessingBU > -1 && hasInternalCalc) {
						stmt2.setLong(index++, filterForORProcessingBU);
					} // if
					
					rs2 = stmt2.executeQuery();
					boolean existCustomerORDelBU = rs2.next(); 
					
					if(!existCustomerORDelBU) {
						errorMsg = errorMsg + "\n - " + getResourceBundle().getString("msgExistCustomerORProcBU")  ;
					} // if
		    		
		    	} // if 
		    	
		    	if(filterForReferenceWeighingSoilOrClean) {
		    		newSql = 
		    				"SELECT 1   from WEIGHINGCATEGPERCUSTOMER WCPC" + 
		    				" where WCPC.CUSTOMER_ID = ?" + 
		    				"    and ((WCPC.WEIGHTCLEAN = 'Y' and WCPC.REFERENCEWEIGHING = 'Y') or" + 
		    				"        (WCPC.WEIGHTSOILED = 'Y' and WCPC.REFERENCEWEIGHINGSOIL = 'Y'))";
		    		if(stmt2 != null) {
		    			stmt2.close();
		    		} // if 
		    		stmt2 = con.prepareStatement(newSql); 
		    		stmt2.setLong(1, customerID);
		    		rs2 = stmt2.executeQuery();
		    		boolean hasWCPC = rs2.next();
		    		if(!hasWCPC) {
		    			errorMsg += "\n - " + getResourceBundle().getString("msgNoReferenceWeighing");
		    		} // if 
		    		
		    	} // if
		    	
		    	// A list containing 0 allows uninsured customers, so the check applies only when 0
		    	// is absent.
		    	if(allowedGarmentInsurances != null 
		    			&& !allowedGarmentInsurances.isEmpty()
		    			&& !allowedGarmentInsurances.contains(0)
		    	) {
		    		newSql = 
		    				"select 1\n" + 
		    				"  from CUSTOMER C\n" + 
		    				" where C.CUSTOMER_ID = ?\n" + 
		    				"   and C.GARMENTINSURANCE = 0";
		    		
	    		if(stmt2 != null) {
	    			stmt2.close();
	    		} // if 
	    		stmt2 = con.prepareStatement(newSql); 
	    		stmt2.setLong(1, customerID);
	    		rs2 = stmt2.executeQuery();
	    		if(rs2.next()) {
	    			errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer62");
	    		} // if 
		    	}
		    		
				} else {
					// customernumber not found at all
					errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
				} // if 
				// Always thrown from the diagnosis. It is caught by the generic handler below,
				// which hands it to ExceptionHandlerServer and returns null.
				throw new WarningException(errorMsg, "");
			} // if
			
		} catch (ProcessCancelledException pce) {
			// A cancelled process returns whatever was collected so far. Resources are still
			// released in the finally block.
			return dataArray;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e); 
			return null;
		} finally {
			// Closes the last result set and statement held in each variable. Earlier ones were
			// closed where they were replaced, apart from result sets reassigned without closing.
			DbUtils.close(rs, stmt);
			if (alsoNotExisting) {
				DbUtils.close(stmt1);
			} // if
			DbUtils.close(rs2, stmt2);
		}
		return dataArray;
 
	}
 

}

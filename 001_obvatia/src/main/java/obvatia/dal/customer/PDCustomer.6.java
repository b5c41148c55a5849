package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.MasterAccount;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that writes an existing customer row and then its matching customer_link
 * row.
 */
@Repository
@SuppressWarnings("nls")
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Provides the company short name that decides whether the sold-to and bill-to values are
	 * stored.
	 */
	private DatabaseSettingsCache databaseSettingsCache;

	@Override
	public void store(PreparedStatement stmt, Customer obj, long sysUserID) throws Exception {
		Customer customer = ((Customer) obj);

		int index = 1;
		stmt.setLong(index++, customer.getNumber());
		stmt.setString(index++, customer.getName());
		stmt.setString(index++, customer.getPhoneNo());
		stmt.setString(index++, customer.getLegalName());
		stmt.setString(index++, customer.getFaxNo());
		stmt.setString(index++, customer.getEMail());
		stmt.setDate(index++, customer.getDateActive());
		stmt.setDate(index++, customer.getDateInactive());
		// Boolean flags are stored as the strings "Y" and "N" throughout, never as a SQL boolean.
		stmt.setString(index++, customer.isActive() ? "Y" : "N");
		stmt.setString(index++, customer.getRemark());
		stmt.setString(index++, customer.getSicCode());
		stmt.setString(index++, customer.getSearchName());
		stmt.setString(index++, customer.getLegacyCustomerNumber());
		stmt.setString(index++, customer.isOccupancyFromStockCount() ? "Y" : "N");
		// Debtor, default BU and the other references bound with no null check must be set. A null
		// reference here throws before anything is written.
		stmt.setLong(index++, customer.getDebtor().getID());
		stmt.setLong(index++, customer.getDefaultBU().getID());
		// A customer without a master account is given one built from its own ID. This changes the
		// customer object itself, not just the value bound, so callers see the new master account
		// after store returns. Case 3 of the customerRelated switch relies on getMasterAccount()
		// not being null.
		if (customer.getMasterAccount() == null)
			customer.setMasterAccount(new MasterAccount(customer.getID()));
		stmt.setLong(index++, customer.getMasterAccount().getID());
		stmt.setInt(index++, customer.getUseMasterAccount());
		stmt.setLong(index++, customer.getMarketSegment().getID());
		stmt.setLong(index++, customer.getSalesArea().getID());
		stmt.setLong(index++, customer.getCurrency().getID());
		stmt.setLong(index++, customer.getCountry().getID());
		stmt.setLong(index++, customer.getLanguage().getID());
		stmt.setLong(index++, customer.getVisitAddress().getID());
		stmt.setLong(index++, customer.getMailAddress().getID());
		stmt.setLong(index++, customer.getCommunicationMethod().getID());
		stmt.setString(index++, customer.isSoilCount() ? "Y" : "N");
		stmt.setLong(index++, customer.getDeliveryNoteLayout().getID());
		// Optional references are bound as NUMERIC NULL when they are absent, so the parameter
		// count never changes.
		if (customer.getConsignmentNoteLayout() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getConsignmentNoteLayout().getID());
		stmt.setInt(index++, customer.getConsignmentNoteLevel());
		stmt.setString(index++, customer.isInternetOrdering() ? "Y" : "N");
		stmt.setString(index++, customer.isImportOccupancyHHT() ? "Y" : "N");
		stmt.setInt(index++, customer.getReturnLinen());
		stmt.setInt(index++, customer.getReturnGarments());
		stmt.setString(index++, customer.isCodeGarmentsUniquely() ? "Y" : "N");
		stmt.setShort(index++, customer.getDaysNoPrepCharge());
		stmt.setInt(index++, customer.getChargeRepairs());
		stmt.setInt(index++, customer.getGarmentRentSpecification());
		stmt.setString(index++, customer.isSwingSuitDelivery() ? "Y" : "N");
		stmt.setString(index++, customer.isUsesGarmentDispenser() ? "Y" : "N");
		stmt.setString(index++, customer.isLockerManagement() ? "Y" : "N");
		if (customer.getFirstDaysGrade() != null)
			stmt.setLong(index++, customer.getFirstDaysGrade().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setShort(index++, customer.getDaysSpecialGrade());
		if (customer.getFirstIssueGrade() != null)
			stmt.setLong(index++, customer.getFirstIssueGrade().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		if (customer.getQualityGrade() != null)
			stmt.setLong(index++, customer.getQualityGrade().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		if (customer.getServiceTeam() != null)
			stmt.setLong(index++, customer.getServiceTeam().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setLong(index++, customer.getStandardQtyDefinition());
		stmt.setString(index++, customer.isCorrectShortages() ? "Y" : "N");
		stmt.setString(index++, customer.isCorrectOverDeliveries() ? "Y" : "N");
		stmt.setLong(index++, customer.getInvoiceLayout().getID());
		stmt.setInt(index++, customer.getInvoiceCopies());
		stmt.setDouble(index++, customer.getMinimumInvoiceAmount());
		stmt.setString(index++, customer.isTaxable() ? "Y" : "N");
		stmt.setInt(index++, customer.getPaymentMethod());
		stmt.setInt(index++, customer.getPaymentType());
		if (customer.getStates() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getStates().getID());
		if (customer.getCountyTaxAuthority() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCountyTaxAuthority().getID());
		if (customer.getCityTaxAuthority() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCityTaxAuthority().getID());
		stmt.setString(index++, customer.getMarkingGarment());
		stmt.setLong(index++, customer.getInvoiceFrequency().getID());

		if (customer.getCodeLabelLayout() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCodeLabelLayout().getID());

		if (customer.getNameLabelLayout() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getNameLabelLayout().getID());

		stmt.setString(index++, customer.isAllowPrepChargePerTemplate() ? "Y" : "N");
		stmt.setInt(index++, customer.getEmblemSpecification());
		stmt.setString(index++, customer.isAllowNegativeStockCount() ? "Y" : "N");
		stmt.setInt(index++, customer.getOutScanSort());
		stmt.setString(index++, customer.isChargeWashFirstIssue() ? "Y" : "N");
		stmt.setString(index++, customer.isAllowAutomaticSales() ? "Y" : "N");
		stmt.setInt(index++, customer.getCustomerRelated());
		stmt.setString(index++, customer.isChargeResidualValue() ? "Y" : "N");
		stmt.setInt(index++, customer.getRentPeriod());
		stmt.setInt(index++, customer.getSplitInvoices());
		stmt.setString(index++, customer.getVatNumber());
		
		if(customer.getChain() != null)
		{
			stmt.setLong(index++, customer.getChain().getID());
		}
		else
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		
		// The user and timestamp record who changed the row and when. The timestamp is the server
		// clock at bind time, not a value taken from the customer.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, customer.getGarmentInsurance());
		if(customer.getInvoiceAddress() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getInvoiceAddress().getID());
		
		stmt.setLong(index++, customer.getIlnNumber());
		stmt.setString(index++, customer.isUsesBundles() ? "Y" : "N");
		stmt.setString(index++, customer.getExtraname1());
		stmt.setString(index++, customer.getExtraname2());
		stmt.setInt(index++, customer.getScansOnDeliveryNote());
		stmt.setInt(index++, customer.getAssociationType());
		stmt.setString(index++, customer.isDirectInvDeliveries() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvCleanWeights() ? "Y" : "N");
		stmt.setString(index++, customer.isDirectInvSoilWeights() ? "Y" : "N");
		stmt.setDouble(index++, customer.getDirectInvMinimumAmount());
		stmt.setString(index++, customer.isUseCoverPage() ? "Y" : "N");
		
		stmt.setString(index++, customer.isBulkDelivery() ? "Y" : "N");
		stmt.setInt(index++, customer.getOwnedContainer());
		stmt.setInt(index++, customer.getEdiMethod());
		stmt.setInt(index++, customer.getDelnoteForBulkputupItems());
		stmt.setInt(index++, customer.getInsurancePriceType());
		stmt.setString(index++, customer.isPasserByCustomer() ? "Y" : "N");
		
		if(customer.getMISTurnoverSegment() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getMISTurnoverSegment().getID());
		
		stmt.setString(index++, customer.isDepositStockAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
		stmt.setString(index++, customer.isSignatureRequired() ? "Y" : "N");
		stmt.setString(index++, customer.isWeeklyMinInvAmount() ? "Y" : "N");
		stmt.setString(index++, customer.isOutscanconfirmwearerchng() ? "Y" : "N");
		stmt.setString(index++, customer.isFlatRatedTypeCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isInscanBasedForecast() ? "Y" : "N");
		stmt.setString(index++, customer.getLoadingProgram());
		stmt.setString(index++, customer.isDirectInvSalesNotes() ? "Y" : "N");
		stmt.setInt(index++, customer.getDirectInvSalesNotesType());
		stmt.setString(index++, customer.isDeliveryNoteWithPrices() ? "Y" : "N");
		stmt.setString(index++, customer.isAutoLoadPacking() ? "Y" : "N");
		stmt.setString(index++, customer.isChargePreCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeRestockingFee() ? "Y" : "N");
		stmt.setString(index++, customer.isChargeStockCharge() ? "Y" : "N");
		
		if(customer.getPlantDepartment() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getPlantDepartment().getID());
		
		stmt.setString(index++, customer.isChargeLossCharge() ? "Y" : "N");
		
		if(customer.getNationalAccount() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getNationalAccount().getID());
		
		stmt.setString(index++, customer.isAlternateSorting() ? "Y" : "N");
		stmt.setString(index++, customer.isInheritMAPriceList() ? "Y" : "N");
		stmt.setString(index++, customer.isRestrictOnMAProducts() ? "Y" : "N");
		
		// An absent lost date is bound explicitly as a DATE NULL.
		if(customer.getLostDate() != null)
			stmt.setDate(index++, customer.getLostDate());
		else
			stmt.setNull(index++, java.sql.Types.DATE);
			
		stmt.setLong(index++, customer.getContractWeeksLeft());
		stmt.setDouble(index++, customer.getLostRevenueAmount());
		stmt.setInt(index++, customer.getChargeRepairCog());
		stmt.setString(index++, customer.isCompletnessCheckContainer() ? "Y" : "N");
		stmt.setInt(index++, customer.getAllocationMethod());
		stmt.setString(index++, customer.isCOGAllowedOnlyPLPC() ? "Y" : "N");
		stmt.setInt(index++, customer.getStandardsBasedOn());
		stmt.setString(index++, customer.getCocNumber());
		stmt.setString(index++, customer.getPnNumber());
		
		if(customer.getServiceEmployee() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getServiceEmployee().getID());
		
		if(customer.getCommonCustomer() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCommonCustomer().getID());
		
		stmt.setString(index++, customer.isBonusAgreement() ? "Y" : "N");
		
		if(customer.getAcquisitionCode() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getAcquisitionCode().getID());
		
		if(customer.getCustomerRanking() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getCustomerRanking().getID());
		
		stmt.setLong(index++, customer.getTdcCode());
		stmt.setInt(index++, customer.getSendInvoiceTo());
		stmt.setString(index++, customer.isWearerGarmentsBudget() ? "Y" : "N");
		stmt.setTimestamp(index++, customer.getExportDateFin());
		stmt.setString(index++, customer.isAllowOtherContracts() ? "Y" : "N");
		stmt.setString(index++, customer.isAllowOtherPriceLists() ? "Y" : "N");
		stmt.setInt(index++, customer.getMasterAccountRelation());
		stmt.setString(index++, customer.getPriceConcernCode());
		stmt.setString(index++, customer.getInvoiceCouplingCode());
		stmt.setString(index++, customer.isSuppressPrintDelNote() ? "Y" : "N");
		stmt.setString(index++, customer.isSuppressPrintDelNoteBatch() ? "Y" : "N");
		stmt.setInt(index++, customer.getCustomerType());
		
		if(customer.getOrderingStockRoom() != null)
		{
			stmt.setLong(index++, customer.getOrderingStockRoom().getID());
		}
		else
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}

		// The sold-to and bill-to values are written only when the company short name matches the
		// MAL code, ignoring case. For any other company, both parameters are bound as CHAR NULL,
		// so the parameter count stays the same either way.
		if (CustomerCode.MAL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()))
		{
			stmt.setString(index++, customer.getSoldToCustomer());
			stmt.setString(index++, customer.getBillToCustomer());
		}
		else
		{
			stmt.setNull(index++, java.sql.Types.CHAR);
			stmt.setNull(index++, java.sql.Types.CHAR);
		}
		stmt.setDouble(index++, customer.getMinInvoiceAmountToBeReached());
		stmt.setString(index++, customer.isSplitInvoicesPerActivity() ? "Y" : "N");
		
		stmt.setInt(index++, customer.getContractPeriod());
		stmt.setInt(index++, customer.getProlongationPeriod());
		stmt.setInt(index++, customer.getCancelAdvancePeriod());
		stmt.setString(index++, customer.getTaxExemptCode());
		stmt.setInt(index++, customer.getContractUsage());
		
		if(customer.getSalesEmployee1() == null)
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, customer.getSalesEmployee1().getID());
		}
		
		if(customer.getSalesEmployee2() == null)
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, customer.getSalesEmployee2().getID());
		}
		stmt.setInt(index++, customer.getVariableServices());
		stmt.setString(index++, customer.isExportDelNoteInfo() ? "Y" : "N");
		stmt.setString(index++, customer.getCsvFileSeparator());
		stmt.setString(index++, customer.isChargeServiceCosts() ? "Y" : "N");
		stmt.setString(index++, customer.getLabelColor());
		stmt.setString(index++, customer.getCrmCustomerNumber());
		stmt.setString(index++, customer.isPrintTaxOnAppendix() ? "Y" : "N");
		stmt.setString(index++, customer.isMinInvoicePerSplitGroup() ? "Y" : "N");
		
		if(customer.getInternalBU() == null)
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, customer.getInternalBU().getID());
		}
		
		stmt.setInt(index++, customer.getPhasedDeliveryWO());
		stmt.setInt(index++, customer.getPhasedDeliverySalesNotes());
		
		stmt.setLong(index++, customer.getDefaultInvoiceBU().getID());
		
		if(customer.getConsignmentContactPerson() != null){
			stmt.setLong(index++, customer.getConsignmentContactPerson().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		
		stmt.setString(index++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setInt(index++, customer.getLinenOrderingMethod());
		stmt.setInt(index++, customer.getChargeLossForPoolItems());
		stmt.setString(index++, customer.isInOutscanConfirmDept() ? "Y" : "N");
		stmt.setInt(index++, customer.getOutscanConfirmDeptCPChange());
		stmt.setString(index++, customer.isDirectInvAllServices() ? "Y" : "N");
		// -999.0 is the value that is stored as NULL instead of as a number. Any other value,
		// including 0.0, is written as given.
		if (customer.getInternalCalcPercentageLog() == -999.0)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageLog());
		if (customer.getInternalCalcPercentageCog() == -999.0)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setDouble(index++, customer.getInternalCalcPercentageCog());
		stmt.setByte(index++, customer.getPrintLoadOptimizerDocument());
		
		if(customer.getDeliveryTerm() != null){
			stmt.setLong(index++, customer.getDeliveryTerm().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		
		stmt.setString(index++, customer.isInformPriceUpdate() ? "Y" : "N");
		
		stmt.setString(index++, customer.isAllowPartialInvoicing() ? "Y" : "N");
		
		stmt.setString(index++, customer.isCleanReturnFreeOfCharge() ? "Y" : "N");
		// A SIC code ID of -999 is written as NULL; every other ID is bound as it is.
		if (customer.getSicCodeId() == -999)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, customer.getSicCodeId());
		
		if (customer.getMainOrderCutOffDate() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderCutOffDate());
		
		if (customer.getMainOrderExpectedDeliveryDate() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setDate(index++, customer.getMainOrderExpectedDeliveryDate());
		
		stmt.setString(index++, customer.isRouteAssistantOnSiteSoilScan() ? "Y" : "N");

		stmt.setString(index++, customer.isTargetAccount() ? "Y" : "N");
		
		stmt.setInt(index++, customer.getMainCustomerType());
		
		if (customer.getSortCustomer() != null)
			stmt.setLong(index++, customer.getSortCustomer().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		
		stmt.setInt(index++, customer.getScrutinyExcludeCheckBags());
		stmt.setInt(index++, customer.getScrutinyExcludeCheckDV());
		
		stmt.setString(index++, customer.getCertificate());
		// These dates are passed through as they are, with no explicit NULL branch.
		stmt.setDate(index++, customer.getCertifRecDate());
		stmt.setString(index++, customer.getEncryptedId());
		stmt.setString(index++, customer.isNotChargeOutstandingLoans() ? "Y" : "N");
		stmt.setInt(index++, customer.getGarmentBatchSorting());
		stmt.setString(index++, customer.isBoxDeliveryDocument() ? "Y" : "N");
		stmt.setByte(index++, customer.getAllowChargeReturnRent());
		stmt.setInt(index++, customer.getReturnRentWeeks());
		stmt.setByte(index++, customer.getAllowChargeMinRent());
		stmt.setInt(index++, customer.getMinRentWeeks());
		stmt.setInt(index++, customer.getChargeLossUniquePoolDays());
		if (customer.getLossGraceScheme() != null)
			stmt.setLong(index++, customer.getLossGraceScheme().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		
		stmt.setInt(index++, customer.getLossChargeTrigger());
		
		stmt.setInt(index++, customer.getPreWashForGarments());
		
		stmt.setInt(index++, customer.getBonusPaidTo());
		// The bonus customer is read only when bonusPaidTo is 4. For any other value the column is
		// NULL, and getBonusCustomer() is not called at all.
		if(customer.getBonusPaidTo() == 4){
			stmt.setLong(index++, customer.getBonusCustomer().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}

		stmt.setString(index++, customer.isBonusPayable() ? "Y" : "N");
		stmt.setDouble(index++, customer.getBonus());
		stmt.setInt(index++, customer.getBonusInterval());
		stmt.setString(index++, customer.getBonusRemark());
		
		// When customerRelated is 4 or 5 and another customer is set, its ID fills the
		// related-customer parameter here. The switch below then falls to its default and binds
		// nothing more, so exactly one value lands in this slot.
		if (customer.getOtherCustomer() != null && (customer.getCustomerRelated() == 4 || customer.getCustomerRelated() == 5)) {
			stmt.setLong(index++, customer.getOtherCustomer().getID());
		}
		// customerRelated picks what the related-customer parameter refers to. 0 binds NULL, 1
		// binds this customer's own ID, 2 binds the debtor's ID and 3 binds the master account's
		// ID.
		switch (customer.getCustomerRelated()) {
		case 0:
			stmt.setNull(index++, Types.NUMERIC);
			break;
		case 1:
			stmt.setLong(index++, customer.getID());
			break;
		case 2:
			stmt.setLong(index++, customer.getDebtor().getID());
			break;
		case 3:
			stmt.setLong(index++, customer.getMasterAccount().getID());
			break;
		default:
			break;
		}
		if(customer.getSecondLanguage() != null)
		{
			stmt.setLong(index++, customer.getSecondLanguage().getID());
		}
		else
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setDate(index++, customer.getInsuranceStartDate());
		stmt.setInt(index++, customer.getInvWearerBreakdown());
		if(customer.getEdiInfo() != null){
			stmt.setLong(index++, customer.getEdiInfo().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setString(index++, customer.getEdiValue1());
		stmt.setString(index++, customer.getEdiValue2());
		stmt.setString(index++, customer.getEdiValue3());
		stmt.setString(index++, customer.getEdiValue4());
		stmt.setString(index++, customer.isDepreciationLossCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isReceiveFromLaundryScan() ? "Y" : "N");
		stmt.setString(index++, customer.isSendToLaundryScan() ? "Y" : "N");
		stmt.setInt(index++, customer.getRepairSpecifOnInvoice());
		stmt.setInt(index++, customer.getPoRequired());
		stmt.setString(index++, customer.isShowReasonCodeOutscan() ? "Y" : "N");
		stmt.setString(index++, customer.isSuppressColDelNoteLinen() ? "Y" : "N");
		stmt.setInt(index++, customer.getAllowRecalcPlannedData());
		stmt.setDouble(index++, customer.getSalesOrderDisc());
		stmt.setInt(index++, customer.getChargeAmortizedUniqueItems());
		stmt.setInt(index++, customer.getSubcontractor());
		if (customer.getSubcontractPartner() != null) {
			stmt.setLong(index++, customer.getSubcontractPartner().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setString(index++, customer.iscNTUsageReportToEmail() ? "Y" : "N");
		// The contact person is written only when it is set and has a positive ID. A missing
		// contact and an ID of 0 or less both become NULL.
		if (customer.getcNTUsageReportContactPerson() != null && customer.getcNTUsageReportContactPerson().getID() > 0) {
			stmt.setLong(index++, customer.getcNTUsageReportContactPerson().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setInt(index++, customer.getLinenReduceFactor());
		stmt.setDouble(index++, customer.getContractCoefficient());
		stmt.setString(index++, customer.isUseContractCoefficient() ? "Y" : "N");
		stmt.setString(index++, customer.isReturnSameContainer() ? "Y" : "N");
		stmt.setString(index++, customer.isOwnBatch() ? "Y" : "N");
		stmt.setInt(index++, customer.getUseSpecificInvoiceCurrency());
		if (customer.getInvoiceCurrency() != null) {
			stmt.setLong(index++, customer.getInvoiceCurrency().getID());
		} else {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setString(index++, customer.isCustomGarmentCharge() ? "Y" : "N");
		stmt.setString(index++, customer.isUseProdSizeSurchargePricing() ? "Y" : "N");
		// A missing charge-loss reference date is stored as ABSDateUtils.getABSMaxDate() rather
		// than NULL.
		stmt.setDate(index++, (customer.getChargeLossReferenceDate() != null) ? customer.getChargeLossReferenceDate() : ABSDateUtils.getABSMaxDate());
		stmt.setInt(index++, customer.getStackCheckMixedProducts());
		stmt.setDouble(index++, customer.getAutoSoilPercentage());
		stmt.setString(index++, customer.isGalaxieIncInLossPoolWS() ? "Y" : "N");
		stmt.setString(index++, customer.isCashDelayCharge() ?  "Y" : "N");
		// The row key is bound last, so the SQL must have its WHERE customer_id = ? after all the
		// SET columns.
		stmt.setLong(index++, obj.getID());
		
		int rows = stmt.executeUpdate();

		// An update that matches no row raises NO_DATA_FOUND. This way a missing customer is
		// reported as an error instead of passing silently.
		if (rows == 0) {
			throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// The link row is updated only after the customer row succeeds, on the same connection.
		// Its language code is read back from the customer row by subquery, so it reflects the
		// language just written.
		PreparedStatement stmtLink = null;
		try {
			stmtLink = stmt
					.getConnection()
					.prepareStatement(
							"update customer_link set customernumber = ? , name = ? , "
									+ "\t\tlanguagecode = (select l.code from customer c, languages l "
									+ "                   where c.language_id = l.language_id and "
									+ "                          c.customer_id = ?), "
									+ "\t\tlegacycustomernumber = ?,    systemuser_id = ?, timestamp = ? where customer_id = ? ");
			storeLink(stmtLink, customer, sysUserID);
		} finally {
			if (null != stmtLink)
				stmtLink.close();
		}
	}

}

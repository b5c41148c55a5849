/*
 * Declares the data-access contract for InvoiceLine records by extending IPersistenceDelegate
 * bound to that type. Most operations are keyed by an invoice header id and cover cost-center,
 * tax, special-charge, loss, purchase-order, rebill and export data for the same lines. Many
 * getters return a raw ArrayList, so the compiler fixes no element type and callers must cast each
 * element. Dates use java.sql.Date rather than java.util.Date, so a caller holding a
 * java.util.Date must convert it first. Every method declares ServerArchipelException; public,
 * where written, is redundant in an interface, as is final on parameters, which binds no
 * implementation.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.ProcessCreditCardTransactionElectronicPayment;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxLinesInVertexDTO;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ws.taxhu.DTOInvoiceLineRequest;
import obvatia.dto.ws.taxhu.DTOInvoiceVATSummary;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import com.freedompay.types.Item;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IPDInvoiceLine extends IPersistenceDelegate<InvoiceLine> {

	/**
	 * sourceType and lineType are both int and adjacent, so swapped arguments compile without
	 * warning.
	 */
	public int getMaxLineNumber(final long invoiceHeaderId, int sourceType, int lineType) throws ServerArchipelException;
	public InvoiceLineType getInvoiceLineTypeForInvoiceLine(final long invoiceLineId) throws ServerArchipelException;
	public double getSumOfInvoiceLineAmounts(final SelectionCriteria selectionCriteria) throws ServerArchipelException;
	public void updateAmount(final long invoiceLineId, final double amount) throws ServerArchipelException;
	/**
	 * Three overloads take the various line and the special charge. The second adds a quantity;
	 * the third adds a quantity, a generic price, a cost-center id and an isNewPrice flag. Leaving
	 * arguments out therefore selects a shorter overload; nothing is defaulted.
	 */
	public void updateAmountForSpecialChargeInvoiceLine(
			final InvoiceLineVarious invoiceLine, 
			final SpecialCharge specialCharge) throws ServerArchipelException;
	
	public void updateAmountForSpecialChargeInvoiceLine(
			final InvoiceLineVarious invoiceLine, 
			final SpecialCharge specialCharge,
			final int quantity) throws ServerArchipelException;
	
	public void updateAmountForSpecialChargeInvoiceLine(
			final InvoiceLineVarious invoiceLine, 
			final SpecialCharge specialCharge,
			final int quantity, 
			final GenericSpecialChargePrice genericSpecialChargePrice, 
			final long costCenterId, 
			final boolean isNewPrice) throws ServerArchipelException;
	
	public InvoiceLineVarious getSpecialChargeInvoiceLine(
			final String specialChargeCode, 
			final long invoiceHeaderId) throws ServerArchipelException;
	
	public List<InvoiceLineProduct> getSoilCountInvLines(final long invoiceHeaderId) throws ServerArchipelException;
	
	/**
	 * Two overloads of the same sum, one keyed by a header id and one by a SelectionCriteria, both
	 * returning a primitive double like getSumOfInvoiceLineAmounts and getSumOfTaxAmounts.
	 */
	public double getSumOfAmountsOrAdjustments(final long invoiceHeaderId) throws ServerArchipelException;
	public double getSumOfAmountsOrAdjustments(final SelectionCriteria selectionCriteria) throws ServerArchipelException;
	public boolean shouldAddMinInvAmountLine(final double totalAmount, final InvoiceLine minInvAmountChargeSplInvLine, final boolean stopProcessing) throws ServerArchipelException;
	public double getSumOfInvoiceLinePlusAdjustments(final long invoiceHeaderId)throws ServerArchipelException;
	public double getSumOfInvoiceLineMinusAdjustments(final long invoiceHeaderId)throws ServerArchipelException;
	/**
	 * Each getCollection overload starts with a SelectionCriteria and differs only in how many
	 * boolean flags follow: one here, then three, four, five and seven, plus a two-flag form and
	 * an eight-flag form further down. Because every flag is a boolean, one flag too many or too
	 * few silently binds a different overload. The meaning of a position also changes between
	 * forms: the second argument is addCustomerInformation in the three-flag form but
	 * addProductInformation in all the others.
	 */
	public ArrayList getCollection(final SelectionCriteria selectionCriteria, 
						final boolean addProductInformation) throws ServerArchipelException;
	public ArrayList getCollection(final SelectionCriteria selectionCriteria, 
			final boolean addCustomerInformation,
			final boolean addInvoiceHeaderNumber,
			final boolean addCreditNumber) throws ServerArchipelException;
	/**
	 * The fourth flag here is isSimple, while in the five-flag form the same position is
	 * addProdCode, so a four-boolean call and a five-boolean call do not line up flag for flag.
	 */
	public ArrayList getCollection(final SelectionCriteria selectionCriteria, 
				final boolean addProductInformation, 
				final boolean addCustomerInformation,
				final boolean addInvoiceHeaderNumber,
				final boolean isSimple) throws ServerArchipelException;
	
	public ArrayList getCollection(final SelectionCriteria selectionCriteria, 
			final boolean addProductInformation, 
			final boolean addCustomerInformation,
			final boolean addInvoiceHeaderNumber,
			final boolean addProdCode,
			final boolean addContractId) throws ServerArchipelException;
	
	/**
	 * This form inserts addInvoiceCostCenterId before addContractId, so the contract flag moves
	 * from fifth place in the five-flag form to sixth here. The eight-flag form near the end of
	 * the interface keeps this order and appends addTaxGroupId.
	 */
	public ArrayList getCollection(final SelectionCriteria selectionCriteria, 
			final boolean addProductInformation, 
			final boolean addCustomerInformation,
			final boolean addInvoiceHeaderNumber,
			final boolean addProdCode,
			final boolean addInvoiceCostCenterId,
			final boolean addContractId,
			final boolean addIsNonContractPrice) throws ServerArchipelException;
	

	/**
	 * createCostCenterInvoiceLines and createCostCenterReport take a raw List, and
	 * createInvoiceLineAddition takes a raw ArrayList. None of them fixes an element type, so a
	 * list of any contents compiles.
	 */
	public void createCostCenterInvoiceLines(final long invoiceHeaderId, final List invoiceLines) throws ServerArchipelException;
	public void createCostCenterReport(final long invoiceHeaderId, final List costCenterReportLines) throws ServerArchipelException;
	public void createInvoiceLineAddition(final long invoiceHeaderId, final ArrayList invoiceLineAdditions) throws ServerArchipelException;
	
	public ArrayList getCostCenterReports(final long invoiceHeaderId) throws ServerArchipelException;
	public ArrayList getInvoiceLinesAddition(final long invoiceHeaderId) throws ServerArchipelException;
	public ArrayList getCostCenterReportLines(final long invoiceHeaderId) throws ServerArchipelException;
	
	/**
	 * The second overload adds a logical-unit id after the header id. Both return void, so a
	 * caller learns of a failure only through ServerArchipelException.
	 */
	public void deleteCostCenterInfo(final long invoiceHeaderId) throws ServerArchipelException;
	public void deleteCostCenterInfo(final long invoiceHeaderId, final long logicalUnitId) throws ServerArchipelException;
	
	public CostCenter getCostCenter(final long costCenterId) throws ServerArchipelException;
	
	/**
	 * taxAmount, fromTaxAmount and taxPercentage are three adjacent doubles, so only this
	 * declaration keeps them in order; swapping any two compiles.
	 */
	public long updateAmountForTaxInvoiceLine(
			final long invoiceHeaderId, 
			final double taxAmount, 
			final double fromTaxAmount,
			final double taxPercentage) throws ServerArchipelException;

	/**
	 * processType and processOption are adjacent ints, and testMode comes last as a boolean, so
	 * the two ints can be swapped without a compile error.
	 */
	public ArrayList processPossibleLossInvoiceLine(final long invoiceHeaderId, final Date processTime, final int processType, final int processOption, final boolean testMode) throws ServerArchipelException;
	/**
	 * Takes fourteen arguments, beginning with five long ids in a row: header, wearer inventory,
	 * product, contract and cost center. Any two of these can be swapped and still compile. It
	 * returns List<Long>, whereas processPossibleLossInvoiceLine returns a raw ArrayList.
	 */
	public List<Long> processLossInvoiceLine(final long invoiceHeaderId, final long wearerInventoryId, final long productId, final long contractId, final long costCenterId, final Date billingDate, 
			final double totalAmount, final long invoiceLineTypeId, final int processType, final String extraDescription, 
			final int processOption, final boolean isCancellation, final long invoiceLineId, boolean forCreditInvoice) throws ServerArchipelException;
	
	public void fillCustomerTurnoverGroupForInvoiceLine(
			final InvoiceLine invoiceLine, 
			final Customer customer,
			final Currency currency, 
			final boolean forCostRent, 
			final boolean isAdhoc) throws ServerArchipelException;
	
	/**
	 * processOption is a long here but an int in processPossibleLossInvoiceLine and
	 * processLossInvoiceLine, so an int value passes here by implicit widening.
	 */
	public List<String> getInvoiceLineCodeAndDescription(final int processType, final long productId, final long taxGroupId, final long processOption, final long invoiceLineTypeId) 
					throws ServerArchipelException;
	
	/**
	 * The two overloads return different results. This one returns a single int over a fromDate to
	 * toDate range and has filterToDate as a separate flag. The next returns a HashMap from
	 * Integer to Integer, takes an amountType and has no dates.
	 */
	public int getBilledAmountRentGenerated(final long productId, final long contractId, final long costCenterId, final long customerId, 
			final Date fromDate, final Date toDate, boolean filterToDate) throws ServerArchipelException;
	
	public HashMap<Integer, Integer> getBilledAmountRentGenerated(final long productId, final long contractId, 
			final long costCenterId, final long customerId, final int amountType) throws ServerArchipelException;
	
	
	public List<DTOSpecialChargeCodeForInvoiceLine> getSpecialChargeCodesForInvoiceHeaderList(final List<Long> invoiceHeaderIds) 
		throws ServerArchipelException;
	
	public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(final long invoiceHeaderId) throws ServerArchipelException;
	
	public long getCostCenterIdFromCostCenterInvoiceLines(final long invoiceHeaderId) throws ServerArchipelException;
	
	public ArrayList getCollection(
			final SelectionCriteria selectionCriteria, 
			final boolean addProductInformation, 
			final boolean addCustomerInformation) throws ServerArchipelException;
	
	public ArrayList getLinesForEDIFaktSeeburger(final InvoiceHeader invoiceHeader) throws ServerArchipelException;
	
	public InvoiceLineProduct getResidualLineForEDIFaktSeeburger(final InvoiceHeader invoiceHeader) throws ServerArchipelException;
	
	public ArrayList getResValueLinesForEDIFaktSeeburger(InvoiceHeader invoiceHeader, long tax) throws ServerArchipelException;
	
	public double getTaxPercForEDIFaktSeeburger(long taxId, Date startTime, Date billingDate) throws ServerArchipelException;
	
	public ArrayList getLinesForEDIFaktRipplinger(InvoiceHeader invoiceHeader) throws ServerArchipelException;
	
	/**
	 * groupedByTaxGroup here, and groupBy in getAmountForStatesForTaxEU and
	 * getSumAmountAndQtyForTaxAndCostCenter, are free Strings, so the compiler checks none of
	 * their values.
	 */
	public ArrayList<Double> getAmountForTax(final long invoiceHeaderId, final int type, final String groupedByTaxGroup) throws ServerArchipelException;
	
	public double getAmountForStatesForTaxUS(final long invoiceHeaderId,
			final int valid, final long taxGroupId, final long invoiceLineTypeId) throws ServerArchipelException;

	public double getAmountForStatesForTaxEU(final long invoiceHeaderId, final String groupBy) throws ServerArchipelException;
	
	/**
	 * Returns a double, while getDeliveredQtyForSoilTicketLine further down returns an int for the
	 * same soil-ticket line id. The two names differ by one word and the two results by type.
	 */
	public double getDeliveryQtyForSoilTicketLine(final long soilTicketLineId) throws ServerArchipelException;
	
	/**
	 * Takes the invoice as a String rather than the long header id used elsewhere in this
	 * interface.
	 */
	boolean hasUnSettledInvoiceLine(final String invoice)  throws ServerArchipelException;

	double getOverAmountForInvAmtDependentSpecialCharge(long invoiceHeaderId,
			String chargeCode) throws ServerArchipelException;
	
	public CostCenterInvoiceLine getCostCenterInvoiceLine(final long invoiceHeaderId, final long costCenterId) throws ServerArchipelException;
	
	public CostCenterReport getCostCenterReportLine(final long invoiceHeaderId, final long costCenterId) throws ServerArchipelException;
	
	/**
	 * The five-argument form adds int type and lineType filters to the header id, groupBy string
	 * and cost-center id taken by the three-argument form.
	 */
	public ArrayList getSumAmountAndQtyForTaxAndCostCenter(final long invoiceHeaderId, final String groupBy, final long costCenterId, final int type, final int lineType)  throws ServerArchipelException;
	
	public ArrayList getSumAmountAndQtyForTaxAndCostCenter(final long invoiceHeaderId, final String groupBy, final long costCenterId)  throws ServerArchipelException;
	
	public ArrayList getLinesToRecordLostCustomer(final long invoiceHeaderId) throws ServerArchipelException;

	public ArrayList getLinesRotaformExport_NormalInvoice(final long invoiceHeaderId, 
			final Language sisDescCostcenterLanguageId) throws ServerArchipelException;

	public ArrayList getLinesRotaformExport_Additions(final long invoiceHeaderId) throws ServerArchipelException;

	public ArrayList getLinesRotaformExport_ConsInvoice(final long invoiceHeaderId,
			final Language sisDescCostcenterLanguageId) throws ServerArchipelException;

	public ArrayList getLinesRotaformExport_ConsInvoiceLayout3(final long invoiceHeaderId,
			final Language sisDescCostcenterLanguageId) throws ServerArchipelException;

	public ArrayList getAllLinesForConsolidatedVolvoExport(final long invoiceHeaderIdCons) throws ServerArchipelException;
	
	public ArrayList getAllLinesForVolvoExport(final long invoiceHeaderId) throws ServerArchipelException;
	
	public ArrayList getAllTaxLinesForVolvoExport(final long invoiceHeaderId) throws ServerArchipelException;

	public long getInvoiceLineForLossCharge(final long costCenterId) throws ServerArchipelException;
	
	public ArrayList getInvoiceLinesCorrection(final InvoiceHeader invoiceHeader) 	throws ServerArchipelException;
	
	/**
	 * The seven-argument overload appends groupedByCostCenter after groupedToAccountForA.
	 * recordCounter is passed by value as an int, so no count the implementation advances reaches
	 * the caller through this argument.
	 */
	public ArrayList getAllInvoiceLinesForStralforsExport(final long invoiceHeaderId, 
			long processBUnit, boolean isSendBUnit, int recordCounter, 
			Language sisInvoiceLanguageId, boolean groupedToAccountForA, boolean groupedByCostCenter) throws ServerArchipelException;
	
	public ArrayList getAllInvoiceLinesForStralforsExport(final long invoiceHeaderId, 
			long processBUnit, boolean isSendBUnit, int recordCounter, 
			Language sisInvoiceLanguageId, boolean groupedToAccountForA) throws ServerArchipelException;
	
	public ArrayList getAllInvoiceLinesForStralforsExportCostReport(final long invoiceHeaderId, 
			long processBUnit, Language sisInvoiceLanguageId) throws ServerArchipelException;

	public ArrayList getCummulatedInvoiceLineInfo(long invoiceHeaderId, Date startTime) throws ServerArchipelException;

	List<InvoiceLine> getCollectionSimple(SelectionCriteria selectionCriteria) throws ServerArchipelException;
	
	/**
	 * The two-argument form takes only the new line-type tax amount. The three-argument form
	 * places a taxAmount before it, so in the longer form the new amount moves to the third
	 * position.
	 */
	public long updateAmountForStatesTaxInvoiceLine(
			final InvoiceLineVarious invoiceLine, 
			final double newInvoiceLineTypeTaxAmount) throws ServerArchipelException;
	
	public long updateAmountForStatesTaxInvoiceLine(
			final InvoiceLineVarious invoiceLine, 
			final double taxAmount, 
			final double newInvoiceLineTypeTaxAmount) throws ServerArchipelException;

	public void createInvoiceLineDetail(InvoiceLine invoiceLine, ArrayList invoiceLineDetails) throws ServerArchipelException;
	
	public double getTotalInvoiceAmount(final long invoiceHeaderId) throws ServerArchipelException;

	public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(
			Date fromDate,
			Date toDate,
			final long employmentRateId,
			final long executionModeId,
			final long invoiceHeaderId,
			final long wearerInventoryId) throws ServerArchipelException;
	
	public CostCenter getFirstCostCenterInvLineForInvHeader(final InvoiceHeader invoiceHeader) throws ServerArchipelException;
	
	public void updateCostCenterInvLines(final long invoiceHeaderId, final long costCenterId) throws ServerArchipelException;
	
	public String getInvoiceLineSubTypeDescription(final long invoiceHeaderId) throws ServerArchipelException;
	
	public void updateCreditInvoiceLine(final long invoiceLineId, final long newCreditInvoiceLineId) throws ServerArchipelException;
	
	public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(final long settlementLineId) throws ServerArchipelException;
	
	public boolean isInvoiceLineCredited(final long invoiceLineId) throws ServerArchipelException;
	
	public void createCostReportExtraInfo(final long invoiceHeaderId, final ArrayList costReportExtraInfoLines) throws ServerArchipelException;
	
	public ArrayList getCostReportExtraInfoLines(final long invoiceHeaderId) throws ServerArchipelException;
	
	public ArrayList getCollectionInvoiceLineExcessAmount(final SelectionCriteria selectionCriteria) throws ServerArchipelException;
	public ArrayList getCollectionForClientRestExcessAmounts(final SelectionCriteria selectionCriteria) throws ServerArchipelException;
	public void updateInvoiceLineExcessAmount(final List invoiceLineExcessAmounts, final long invoiceHeaderId) throws ServerArchipelException;

	public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(final long invoiceHeaderId) throws ServerArchipelException;
	
	public ArrayList getWearerInventoriesToCreditLossChargeLine(final long productId, final long wearerInventoryId, final long customerId) throws ServerArchipelException;
	public void createInvoiceLineClientRents(final long invoiceHeaderId, final ArrayList invoiceLinClientRents) throws ServerArchipelException;
	
	public void createInvoiceLineActivitiesPerProcBU(final long invoiceHeaderId, final List<InvoiceLineActivity> activityLines) throws ServerArchipelException;

	public int getDeliveredQtyForSoilTicketLine(final long soilTicketLineId) throws ServerArchipelException;
	
	public void rejectAllInvoiceLineAdjustments(final long invoiceHeaderId) throws ServerArchipelException;

	public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(final long productId, final long taxGroupId, final long costCenterId,
			final long contractId, final int invoiceLineType) throws ServerArchipelException;
	
	/**
	 * productId, taxGroupId, costCenterId, contractId and invoiceLineType come in the same order
	 * as in getInvoiceLineProductTypeAutoReplacement, and the first four as in
	 * getLastInvoicedBillingDateForPLPC. considerNoDate is a separate flag after the
	 * fromDate/toDate pair.
	 */
	public int getBilledAmountReplacementGenerated(final long productId, final long taxGroupId, 
			final long costCenterId, final long contractId, final int invoiceLineType, final Date fromDate, 
			final Date toDate, final boolean considerNoDate) throws ServerArchipelException;

	public Date getLastInvoicedBillingDateForPLPC(final long productId, final long taxGroupId, final long costCenterId, 
			final long contractId) throws ServerArchipelException;
	public boolean existsInvoiceLineForContractPOCustomer(final long invoiceLineId, final long customerId) throws ServerArchipelException;

	public double getSumInvoiceLineAmountWithoutPO(final long contractPOId) throws ServerArchipelException;
	
	boolean existsInvoiceLineWithoutContractPO(final long contractPOId, final long customerId) throws ServerArchipelException;

	public Map<Long, Long> getInvoiceLineIDsWithSpecialChargeLinePercForLoss(final List<Long> invoiceHeaderIDs) throws ServerArchipelException;
	
	public long getWearerInventoryIdForInvoiceLine(final long invoiceLineId) throws ServerArchipelException;
	
	public void createInvoiceLineCurrency(final long invoiceHeaderId, final ArrayList invoiceLinCurrencies) throws ServerArchipelException;
	public void createInvoiceLineVariousCurrency(final long invoiceHeaderId, final List invoiceLinVariousCurrencies) throws ServerArchipelException;

	/**
	 * The three HU tax export getters each take the header id and then invoiceHeaderIdACred as two
	 * adjacent longs; the credited-invoice form adds a contract PO id third.
	 */
	public List<DTOInvoiceLineRequest> getAllLinesForConsolidatedHUTaxExport(
			final long invoiceHeaderId, final long invoiceHeaderIdACred) throws ServerArchipelException;
	
	public List<DTOInvoiceLineRequest> getAllLinesForRegularInvoicesHUTaxExport(
			final long invoiceHeaderId, final long invoiceHeaderIdACred) throws ServerArchipelException;

	public List<DTOInvoiceLineRequest> getAllLinesForCreditedInvoicesHUTaxExport(
			final long invoiceHeaderId, final long invoiceHeaderIdACred, long contractPOId)
			throws ServerArchipelException;

		
	public double getInvoiceAmountForPO(final long contractPOId, final long invoiceHeaderId) throws ServerArchipelException;
	
	/**
	 * Takes the line id, then the old and the new contract PO id, as three longs, so swapping old
	 * and new compiles.
	 */
	public void changeContractPO(final long invoiceLineId, final long contractPOId_old, final long contractPOId_new) throws ServerArchipelException;

	public String getInvoiceLinesAndDescriptionConnectedToCPO(final long invoiceAdjustmentLineId, final long contractPOId) throws ServerArchipelException;

	public double getAmountOfInvoiceLinesWithNoAttachedPO(final long invoiceHeaderId) throws ServerArchipelException;
	
	public List<DTOInvoiceVATSummary> getAllTaxLinesforHUTaxExport(
			final long invoiceHeaderId) throws ServerArchipelException;
	
	public boolean existsReplacementInvoicedForCustomer(long customerId) throws ServerArchipelException;

	public int sumOfDeliveredQtysForGarmentWash(long customerId,
			long costCenterId, long contractId, long employmentRateId,
			Date billingDate, int billingType) throws ServerArchipelException;
	
	/**
	 * Takes the same six arguments in the same order as sumOfDeliveredQtysForGarmentWash, but
	 * returns a Map from String to Integer instead of a single int.
	 */
	public Map<String,Integer> getSumOfDeliveredQtysForWashProductGroupedByProductSizeWearerEmployment(long customerId, long costCenterId, long contractId,
			long employmentRateId, Date billingDate, int billingType) throws ServerArchipelException;

	public void removeCreditInvoiceLineIDFromOriginalLines(final long creditedInvoiceLineId) throws ServerArchipelException;

	public void createInvoiceLineClients(final long invoiceHeaderId, final ArrayList invoiceLineClients) throws ServerArchipelException;

	/**
	 * countNotYetBilledDelivQtyFromLastWeek takes the same seven arguments in the same order, but
	 * returns one int instead of this Map keyed by java.sql.Date. Those keys inherit equals from
	 * java.util.Date, which compares milliseconds, so a lookup key must carry the same time-of-day
	 * value as the stored key.
	 */
	public Map<Date, Integer> countQuantitiesPerDeliveredDay(final long customerId, final long costCenterId, 
			final long contractId, final long employmentRateId, 
			final Date startTime, final Date billingDate, final long invoiceHeaderId) throws ServerArchipelException;
	
	public boolean checkInvoiceLinkedToPo(final long invoiceLineId) throws ServerArchipelException;
	
	public boolean isWeeklySpecialChargeAlreadyBilled(final long invoiceHeaderId, final String specialChargeCode,
			final Date fromDate, final Date toDate) throws ServerArchipelException;

	public InvoiceLine getInvoiceLine(final long invoiceLineId) throws ServerArchipelException;
	
	/**
	 * invoiceLineAmount and roundingUnit are both double and adjacent, so swapping them compiles;
	 * roundingType selects the mode as a plain int.
	 */
	public double getRoundedAmount(final double invoiceLineAmount, final double roundingUnit, final int roundingType) throws ServerArchipelException;

	public InvoiceLineVarious getInvoiceLineVariousForTeapps(final long invoiceHeaderId, final String code)
			throws ServerArchipelException;

	public List<InvoiceLine> getInvoiceLinesForTeapps(final long invoiceHeaderId)
			throws ServerArchipelException;

	/**
	 * Returns a Map keyed by the nested Amount type of
	 * ProcessCreditCardTransactionElectronicPayment, so this data-access interface depends on that
	 * business class. excludeTaxes and excludedTaxGroups are separate arguments, and creditPerc is
	 * an int.
	 */
	public Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> loadFreedompayInvoiceItems(final long invoiceHeaderId, final List<Item> items,
			final boolean excludeTaxes, final List<Long> excludedTaxGroups, final int creditPerc)
			throws ServerArchipelException;
	
	public Date getInvoiceDateForCreditedLine(final long invoiceLineId) throws ServerArchipelException;

	public List<TaxLinesInVertexDTO> getDataForTaxLinesInVertex(final long invoiceHeaderId) 
			throws ServerArchipelException;

	public void deleteTaxLinesForInvoiceHeader(final long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * One overload takes a SelectionCriteria; the other takes a header id plus a list of tax-group
	 * ids.
	 */
	public double getSumOfTaxAmounts(final SelectionCriteria selectionCriteria) throws ServerArchipelException;
	public double getSumOfTaxAmounts(final long invoiceHeaderId, final List<Long> taxGroupIDsPerCountry) throws ServerArchipelException;
	public void storeTaxGroupAndType(final InvoiceLine invoiceLine) throws ServerArchipelException;
	
	public List<InvoiceLineExtraInfo> getInvoiceLineExtraInfoListForInvoiceHeader(
			final long invoiceHeaderId) throws ServerArchipelException;
	
	public long getOriginalInvoiceLineForCreditedLine(final long creditInvoiceLineId) throws ServerArchipelException;
	
	public void updateInvoiceLinesWithNewContractPO(final long invoiceHeaderId, final long contractPOId) throws ServerArchipelException;

	public List<DTOWearerInventoryForInvoiceLine> getWearerInventoryIDForInvoiceLineTypeLoss( final List<Long> invoiceLineIds) 
			throws ServerArchipelException;

	public List<InvoiceLine> getInvoiceLinesByRouteControlForRA(final long invoiceHeaderId, final long soldToCustomerId) throws ServerArchipelException;
	
	public int countNotYetBilledDelivQtyFromLastWeek(final long customerId, final long costCenterId, 
			final long contractId, final long employmentRateId, 
			final Date startTime, final Date billingDate, final long invoiceHeaderId) throws ServerArchipelException;

	public long getTaxGroupIDForInvoiceLineProduct(final long invoiceHeaderId, final long contractId) throws ServerArchipelException;

	public ArrayList getCollection(SelectionCriteria selectionCriteria,
			boolean addProductInformation, boolean addCustomerInformation,
			boolean addInvoiceHeaderNumber, boolean addProdCode,
			boolean addInvoiceCostCenterId, boolean addContractId,
			boolean addIsNonContractPrice, boolean addTaxGroupId)
			throws ServerArchipelException;

	/**
	 * This method takes a list of line ids and updateTurnoverGroupForOneInvoiceLine takes a single
	 * id; both put the turnover-group id first.
	 */
	public void updateTurnoverGroupForInvoiceLines(final long CustomerTurnOverGroupId, final List<Long> invoiceLineIDs) 
			throws ServerArchipelException;

	public void updateTurnoverGroupForOneInvoiceLine(final long CustomerTurnOverGroupId, final long invoiceLineID) 
			throws ServerArchipelException;
	
	public void updatesForFullCreditOnRA(final long invoiceHeaderId, final long originalInvoiceHeaderId)
			throws ServerArchipelException;
	
	/**
	 * Takes a Map from line id to reason-code id, both Long. Because map keys are unique, one call
	 * carries at most one reason code per line.
	 */
	public void updateInvoiceLineReasonCode(Map<Long,Long> invoiceLineIdReasonCodeID) 
			throws ServerArchipelException;

	public boolean hasSpecialChargePerInvoiceLine(final long invoiceLineID) throws ServerArchipelException;
	
	/**
	 * getReBillEntities returns a Map from Integer to lists of the same
	 * InvoiceLine.RebillInvoiceLineEntities type for one header. Each entry's key and value
	 * therefore fit this method's invoiceLineType and rebillInvoiceLineEntities arguments
	 * directly.
	 */
	public List<InvoiceLine> getReBillAdjustmentLines(final long invoiceHeaderId, final int invoiceLineType, 
			final List<InvoiceLine.RebillInvoiceLineEntities> rebillInvoiceLineEntities) throws ServerArchipelException;

	public Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> getReBillEntities(final long invoiceHeaderId) throws ServerArchipelException;

	public void resetReBillAdjustmentLinesForCancelInvoice(final long invoiceHeaderId) throws ServerArchipelException;

	/**
	 * Takes a header id and a special-charge code String, whereas hasSpecialChargePerInvoiceLine
	 * above checks by a single line id.
	 */
	public void deleteSpecialChargePerInvoiceLine(final long invoiceHeaderId, final String specialChargeCode) throws ServerArchipelException;

}

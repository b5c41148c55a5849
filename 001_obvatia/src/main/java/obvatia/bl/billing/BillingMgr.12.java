package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteUS;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTaxDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ABSSecurityException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@SuppressWarnings("rawtypes")
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	@SuppressWarnings("unused")
	private IPDSpecialCharge pdSpecialCharge;

	@SuppressWarnings("unused")
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;

	@SuppressWarnings("unused")
	private IPDInvoiceLineType pdInvoiceLineType;

	@SuppressWarnings("unused")
	private IPDInvoiceHeader pdInvoiceHeader;

	@SuppressWarnings("unused")
	private IPDARTransaction pdARTransaction;

	@SuppressWarnings("unused")
	private IPDCustomer pdCustomer;

	@SuppressWarnings("unused")
	private IPDCurrency pdCurrency;

	@SuppressWarnings("unused")
	private IPDProduct pdProduct;

	@SuppressWarnings("unused")
	private IPDCustomerProductTaxDef pdCustomerProductTaxDef;

	@SuppressWarnings("unused")
	private IPDCustomerProductTogDef pdCustomerProductTogDef;

	@SuppressWarnings("unused")
	private IPDTurnoverForecastHeader pdTurnoverForecastHeader;

	@SuppressWarnings("unused")
	private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

	@SuppressWarnings("unused")
	private IPDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;

	@SuppressWarnings("unused")
	private IPDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;

	@SuppressWarnings("unused")
	private IPDCustomerBillingInfo pdCustomerBillingInfo;

	@SuppressWarnings("unused")
	private IPDBusinessUnit pdBusinessUnit;

	@SuppressWarnings("unused")
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	/**
	 * Shorthand overload that logs without adding the callback message.
	 */
	public String writeSendInvoicesLog(CallbackObject pl, String logName,
			String msg, int documentType) throws ServerArchipelException {
		return writeSendInvoicesLog(pl, logName, msg, documentType, false);
	}
	
	public String writeSendInvoicesLog(CallbackObject pl, String logName,
			String msg, int documentType, boolean addCallbackMessage) throws ServerArchipelException {
		return EmailInvoicesProcess.writeSendInvoicesLog(pl, logName, msg, documentType, addCallbackMessage);
	}

	@AbsTransactional(doCommit=true)
	public void sendInvoice(CallbackObject pl, String logName,
			long invoiceHeaderID, int documentType) throws ServerArchipelException {
		
		// The e-mail process is fetched from the container on each call, not held in a field.
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		emailInvoicesProcess.sendInvoice(pl, logName, invoiceHeaderID, documentType);
	}

	@SuppressWarnings("unchecked")
	@AbsTransactional(doCommit=true)
	public ArrayList sendAllInvoices(CallbackObject pl, String logName,ArrayList invoices, int documentType, String dlgName) throws ServerArchipelException {
		
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		return emailInvoicesProcess.sendAllInvoices(pl, logName, invoices, documentType, getSession(),
				pdInvoiceHeader,
				pdBusinessUnit,
				dlgName,
				null,
				null,
				null,
				pdCustomer);
	}

	@SuppressWarnings("unchecked")
	public ArrayList getAddSplitUpInvoices(long invoiceHeaderID,
			long delToCustomerID, long linvoiceDate, long invoiceFrequencyID,
			long invoiceBusinessUnitID, int actionType, String statusCode,
			boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException {
		// The date arrives as a long and is converted to a SQL date before the query.
		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		return pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderID,
				delToCustomerID, invoiceDate, invoiceFrequencyID,
				invoiceBusinessUnitID, actionType, statusCode,
				checkInvoiceDate, ignoreInvoiceNumberZero);
	}

	@SuppressWarnings("unchecked")
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID,
			long productID) throws ServerArchipelException {
		
		return pdCustomerProductTaxDef.getAllCustomerProductTaxTurnoverDefs(customerID, productID);
	}

	@AbsTransactional(doCommit=true)
	public void storeCustomerProductTaxTurnoverDefs(PersistentObject po)
			throws ServerArchipelException {

		CustomerProductTaxTurnoverDef cpttd = (CustomerProductTaxTurnoverDef) po;

		// delete all existing defined taxes for the customer/product
		pdCustomerProductTaxDef.deleteCustomerProductTax(cpttd.getCustomerID(),
				cpttd.getProduct().getID());

		if (cpttd.getRentTax() != null) {
			// add a tax for rental
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			// Tax type codes used here: 1 rental, 2 washing, 3 replacement, 4 sales, 5 wash COG.
			// The turnover-group records carry a type that is passed to the delete call, so both
			// sets must keep the same numbering.
			cptd.setType(1);
			cptd.setTaxGroup(cpttd.getRentTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getWashTax() != null) {
			// add a tax for washing
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(2);
			cptd.setTaxGroup(cpttd.getWashTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getReplacementTax() != null) {
			// add a tax for replacement
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(3);
			cptd.setTaxGroup(cpttd.getReplacementTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getSalesTax() != null) {
			// add a tax for sales
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(4);
			cptd.setTaxGroup(cpttd.getSalesTax());
			pdCustomerProductTaxDef.create(cptd);
		}

		if (cpttd.getWashCOGTax() != null) {
			// add a tax for wash COG
			CustomerProductTaxDef cptd = new CustomerProductTaxDef();
			cptd.setCustomer(new Customer(cpttd.getCustomerID()));
			cptd.setProduct(cpttd.getProduct());
			cptd.setType(5);
			cptd.setTaxGroup(cpttd.getWashCOGTax());
			pdCustomerProductTaxDef.create(cptd);
		}
		// collect all turnover groups to store
		ArrayList turnovers = new ArrayList();
		if (cpttd.getRentTurnoverGroups() != null)
			turnovers.addAll(cpttd.getRentTurnoverGroups());

		if (cpttd.getWashTurnoverGroups() != null)
			turnovers.addAll(cpttd.getWashTurnoverGroups());

		if (cpttd.getReplacementTurnoverGroups() != null)
			turnovers.addAll(cpttd.getReplacementTurnoverGroups());

		if (cpttd.getSalesTurnoverGroups() != null)
			turnovers.addAll(cpttd.getSalesTurnoverGroups());

		if (cpttd.getWashCOGTurnoverGroups() != null)
			turnovers.addAll(cpttd.getWashCOGTurnoverGroups());

		// Unlike the taxes, turnover groups are not wiped beforehand; only entries flagged for
		// change touch the database.
		Iterator it = turnovers.iterator();

		while (it.hasNext()) {
			CustomerProductTogDef cptd = (CustomerProductTogDef) it.next();

			// Each turnover group is applied by its flag: 'D' deletes by customer, product, type
			// and turnover group, 'I' creates and 'U' stores. Any other flag is skipped, so
			// unchanged entries can stay in the lists.
			switch (cptd.getDbFlag()) {
			case 'D':
				pdCustomerProductTogDef.deleteCustomerProductTog(cptd.getCustomer().getID(),
						cptd.getProduct().getID(),
						cptd.getType(), 
						cptd.getTurnoverGroup().getID());
				break;

			case 'I':
				pdCustomerProductTogDef.create(cptd);
				break;

			case 'U':
				pdCustomerProductTogDef.store(cptd);
				break;
			}
		}

	}

	public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID)
			throws ServerArchipelException {
		return pdProduct.getNoOfCustGDefTaxChangedForProduct(productID, newTaxID);
	}

	public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID,
			long newTaxID) throws ServerArchipelException {
		return pdInvoiceLineType.getNoOfCustGDefTaxChangedForInvoiceLineType(invLineTypeID, newTaxID);
	}

	public long getNoOfCustGDefTaxChangedForSpecialCharge(long specialChargeID,
			long newTaxID) throws ServerArchipelException {
		return pdSpecialCharge.getNoOfCustGDefTaxChangedForSpecialCharge(specialChargeID, newTaxID);
	}

	public void generateTurnoverForecast(CallbackObject pl, int year,
			int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog)
			throws ServerArchipelException {
		InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast  = Main.getBean(InvoiceGeneratorTurnoverForecast.class);
		// 0 Start or get the params
		InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO = new InvoiceParametersForTurnoverDTO();
		invoiceParamForTurnoverDTO.setCallbackobject(pl);
		invoiceParamForTurnoverDTO.setYear(year);
		invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
		invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
		invoiceParamForTurnoverDTO.setSkip(skip);
		invoiceParamForTurnoverDTO.setBusinessUnit(getSession().getCurrentBusinessUnit());
		// The forecast date is the moment of generation, not the forecast year or weeks.
		invoiceParamForTurnoverDTO.setForecastDate((new Date(System.currentTimeMillis())));
		invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");
		
		//1 generate per customer
		ArrayList customers = pdCustomer.getCustomersToInvoice(-1, 0, 999999999999L,
				false, false, null, getSession().getCurrentBusinessUnit(), false);
		invoiceGeneratorTurnoverForecast.doGenerate(customers, invoiceParamForTurnoverDTO);

	}

	public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year,
			int fromWeek, int toWeek) throws ServerArchipelException {
		return pdTurnoverForecastHeader.hasTurnoverGroups(businessUnit, year,
				fromWeek, toWeek);
	}

	public PersistentObject getWeighingCategPerCustomerTaxDefinition(
			long weighingCategPerCustID) throws ServerArchipelException {
		// a) load the Weighing Category per customer
		WeighingCategoryPerCustomer wc = new WeighingCategoryPerCustomer(
				weighingCategPerCustID);
		pdWeighingCategoryPerCustomer.loadInfo(wc);
		// b)load details and taxes
		pdWeighingCategoryPerCustomer.loadWeighingCategoryPerCustomerDetails(wc,
				true);
		return wc;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getAllCustomerSpecialChargesTaxes(long customerID)
			throws ServerArchipelException {
		return pdCustomerSpecialCharge.loadAll(customerID, true);
	}

	public PersistentObject getCustomerSpecialChargeAndTaxes(long customerID,
			long specialChargeID) throws ServerArchipelException {
		// a) get the customerSpecialCharge with the default amount
		CustomerSpecialCharge csc = new CustomerSpecialCharge(specialChargeID);
		csc.setCustomer(new Customer(customerID));
		pdCustomerSpecialCharge.loadCustomerSpecialCharge(csc, true);
		return csc;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getCustomerInvLineTypeTaxTurnoverDef(long customerID,
			long invoiceLineTypeID) throws ServerArchipelException {
		return pdInvoiceLineType.getCustomerInvLineTypeTaxTurnoverDef(customerID, invoiceLineTypeID);
	}

	public ARTransaction getLastCollectedARTransaction(long customerID)
			throws ServerArchipelException {
		return getLastCollectedARTransaction(customerID, false);
	}

	public ARTransaction getLastCollectedARTransaction(long customerID,
			boolean isWMU) throws ServerArchipelException {
		return billingService.getLastCollectedARTransaction(customerID, isWMU);
	}

	public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
		return billingService.getFinancialAggingInformation(sc);
	}	
	
	@AbsTransactional(doCommit=true)
	public void storeCustomerInvLineTypeTaxTurnoverDef(PersistentObject po)
			throws ServerArchipelException {
		CustomerInvLineTypeTaxTurnoverDef obj = (CustomerInvLineTypeTaxTurnoverDef) po;
		// The line-type tax is deleted before the optional new tax is created, so a null tax
		// clears the existing definition. Turnover groups follow the same D/I/U flags as product
		// turnover groups, and other flags are ignored.
		pdCustomerInvLineTypeTaxDef.removeCustomerInvLineTypeTaxDef(obj.getCustomer().getID(),
				obj.getInvLineType().getID());

		if (obj.getTax() != null) {
			
			pdCustomerInvLineTypeTaxDef.create(obj.getTax());
		}

		if (obj.getTurnovergroups() != null) {
			Iterator it = obj.getTurnovergroups().iterator();
			while (it.hasNext()) {
				CustomerInvLineTypeTogDef tg = (CustomerInvLineTypeTogDef) it.next();
				switch (tg.getDbFlag()) {
				case 'D':
					pdCustomerInvLineTypeTogDef.removeCustomerInvLineTypeTogDef(obj.getCustomer().getID(),
							obj.getInvLineType().getID(),
							tg.getTurnoverGroup().getID());
					break;
				case 'I':
					pdCustomerInvLineTypeTogDef.create(tg);
					break;
				case 'U':
					pdCustomerInvLineTypeTogDef.store(tg);
					break;
				}
			}
		}
	}

	public void checkInvoicePrintingForWebSecurity(int invoiceType,
			long invoiceNumber, long webCustomerID) throws ServerArchipelException{
		
		long custID = -1;
		long payByCustID = -1;
		long arTransBillTo = -1;
		//is it allowed to load it?
		try{
			custID = pdInvoiceHeader.getCustomerInvoiceByNumberAndType(
					invoiceType, invoiceNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try{
			payByCustID = pdInvoiceHeader.getPayByCustomerFromInvoiceNumberAndType(
					invoiceType, invoiceNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try{
			arTransBillTo = pdARTransaction.getARTransBillToCustID(invoiceNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		//case 1:  exceptions on all the attempts to load
		if (custID <= 0 && payByCustID <= 0 && arTransBillTo < 0) {
			
			// Thrown when no lookup yielded an owner, so an unknown invoice number is reported as
			// missing data instead of a security refusal.
			throw new NoDataFoundException("","");
		} else {
			
			//case 2: check if it is equal to one of the found
			if (custID == webCustomerID || payByCustID == webCustomerID || arTransBillTo == webCustomerID) {
				
			} else {
				throw new ABSSecurityException();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl,
			ArrayList workOrders, long myDate, String calledFromDialog) throws ServerArchipelException {
		try {
			// When settlement is active the US sales note generator is used, otherwise the EU one.
			// Exceptions go to the handler, and an empty list is returned if it does not rethrow.
			if (systemSettingsAndModulesMgr.isSettlementActive(getSession())) {
				return generateSalesNotesInvoicesUS(pl, workOrders, myDate);
			} else {
				return generateSalesNotesInvoices(pl, workOrders, myDate);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return new ArrayList<InvoiceHeader>();
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl,
			ArrayList workOrders, long myDate) throws ServerArchipelException {
		
		InvoiceGeneratorSalesNoteEU invoiceGeneratorSalesNote  =  Main.getBean(InvoiceGeneratorSalesNoteEU.class);
		// 0 Start or get the params
		InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
		invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
		invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(myDate));
		invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("CustomerSalesNoteInvoices");
		

		//1a generate per customer
		invoiceGeneratorSalesNote.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);
		
		//1b copy the generated invoices
		return invoiceGeneratorSalesNote.getInvoices();
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<InvoiceHeader> generateSalesNotesInvoicesUS(CallbackObject pl,
			ArrayList workOrders, long myDate) throws ServerArchipelException {
		
		InvoiceGeneratorSalesNoteUS invoiceGeneratorSalesNoteUS =  Main.getBean(InvoiceGeneratorSalesNoteUS.class);
		// 0 Start or get the params
		InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
		invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
		invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(myDate));
		invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("GenerateSalesNotesInvoices");
		
		return invoiceGeneratorSalesNoteUS.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);
	}

	/**
	 * Builds an AR transaction for remittance from an invoice (document type 1) or a statement
	 * (document type 2), looked up by number within the current business unit.
	 */
	public PersistentObject getInvoiceHeaderStatementForRemittance(long invoiceNr, boolean invoice) throws ServerArchipelException {
		boolean debtorChanged;
		long id = 0;
		if (invoice) {
			id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 1, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
		} else {
			id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 2, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
		}
		ARTransaction arTrans = new ARTransaction();
		InvoiceHeader obj = new InvoiceHeader(id);
		//get the debtor            
		pdInvoiceHeader.loadInfo(obj);
		pdCustomer.loadInfo(obj.getDebtor());
		CustomerBillingInfo cbi = new CustomerBillingInfo(obj.getDebtor().getID());
		// A debtor with no billing info of its own is replaced by its bill-to customer, whose
		// billing info must exist or loading throws.
		try {
			pdCustomerBillingInfo.loadInfo(cbi);
		} catch (NoDataFoundException ndfe) {
			cbi = null;
		}
		if (cbi == null) {
			obj.setDebtor(new Debtor(pdCustomer.getBillToCustomerID(obj.getDebtor().getID())));
			pdCustomer.loadInfo(obj.getDebtor());                
			cbi = new CustomerBillingInfo(obj.getDebtor().getID());
			pdCustomerBillingInfo.loadInfo(cbi);
			debtorChanged = true;
		} else {
			debtorChanged = false;    
		}
		// A pay-by customer overrides the debtor again, and its billing info is loaded in place of
		// the earlier one.
		if (cbi.getPayByCustomer() != null) {
			pdCustomer.loadInfo(cbi.getPayByCustomer());
			Debtor debtor = cbi.getPayByCustomer().getDebtor();
			pdCustomer.loadInfo(debtor);
			obj.setDebtor(debtor);
			cbi = new CustomerBillingInfo(debtor.getID());
			pdCustomerBillingInfo.loadInfo(cbi);
		}
		obj.getDebtor().setCustomerBillingInfo(cbi);
		pdCurrency.loadInfo(obj.getDebtor().getCurrency());
		// The own-debtor flag is false only when the debtor was swapped for the bill-to customer;
		// a pay-by swap alone leaves it true.
		if (debtorChanged) {
			obj.getDebtor().setOwnDebtor(false);
		} else {
			obj.getDebtor().setOwnDebtor(true);
		}
		arTrans.setInvoiceHeader(obj);                     
		arTrans.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		// Only statements get payments attached. If no payments are found, the statement is marked
		// as already paid.
		if (obj.getDocumentType() == 2) {
			arTrans.setArTansactionsForPayments(pdARTransaction.findPaymentsForStatement(invoiceNr));
			//check if it is an already paid statement
			if (arTrans.getPayments() == null) {
				obj.setAlreadyPaid(true);        
			}

			pdARTransaction.checkStatementForApply(obj);
		}                
		return arTrans;

	}
}

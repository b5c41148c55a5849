package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
	private IPDProductListPerCustomer pdProductListPerCustomer;
	
	private IPDCustomer pdCustomer;
	
	private IPDProduct pdProduct;
	
	private IPDSizeType pdSizeType;

	private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	
	private IPDGarmentDispenser pdGarmentDispenser;
	
	private IPDGDTransaction pdGDTransaction;
	
	private IPDMatOrderingInfo pdMatOrderingInfo;
	
	private IPDSizeDefinition pdSizeDefinition;
	
	private IPDProductSize pdProductSize;
	
	private IPDCustomerActivities pdCustomerActivities;
	
	private IPDContractProduct pdContractProduct;
	
	private IPDContractProductPLPC pdContractProductPLPC;
	
	private IPDCustomerCostReportPrice pdCustomerReportPrice;
	
	private IPDSpecialCharge pdSpecialCharge;
	
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	
	private IPDPLPCBM6 pdPLPCBM6;
	
	private AppServerCache appServerCache;
	
	/**
	 * Stores the product line for the customer, then its delivery lines, dispenser transactions,
	 * mat info, contract link and BM6 recalculation, in that order. Returns the new id, plus the
	 * BM6 message when one applies.
	 */
	public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List sdlLines, MatOrderingInfo matInfo,
			long routeAssistantTransactionID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
		// Checked before the record is created further down, so it tells whether this customer
		// already had this product. The garment dispenser block uses it to send the "new product"
		// transaction only the first time.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID());
		pdCustomer.loadInfo(plpc.getCustomer());
		customerService.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());
		if(updateActualCostReportPrice) {
			pdCustomerReportPrice.getActualPrice(plpc.getID(), new Date(System.currentTimeMillis()));
		}
		if (loadContractCode) {
			plpc.setContractCode(pdProductListPerCustomer.getContractCodeForPLPC(plpc.getID()));
		}
		long id = pdProductListPerCustomer.create(plpc);					
		// parameterize the required special charges based on number of DELIVERY DAYS
		addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getCustomer().getLinenDeliveryDays());
				
		// Update Route Assistant Transaction
		if ( routeAssistantTransactionID > 0 ) {
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransactionID, plpc);
		}
		
		// Works on copies, so the caller's lines and their related-line links are left as they
		// are. A null or empty input gives null, and then no lines are stored.
		ArrayList<StandardDeliveryLine> sdlLinesNew = reorganiseSDL(sdlLines);
		
		if (sdlLinesNew != null && !sdlLinesNew.isEmpty()) {
			for (Iterator it = sdlLinesNew.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				// Only lines with ID -1 are stored here, and they are linked to the id just
				// returned by create. Lines that carry a real ID are skipped.
				if (sdl.getID() == -1) {
					sdl.setProductListPerCustomerID(id);
					
					// When the product uses a unique location, that location replaces whatever the
					// line had. Otherwise it only fills a line whose location is null or blank
					// after trimming.
					if (plpc.isUniqueLocation() && plpc.getLocation()!=null) { // a new product with existing Location ?
						sdl.setLocation(plpc.getLocation());
					} else if ((sdl.getLocation() == null || "".equalsIgnoreCase(sdl.getLocation().trim())) && plpc.getLocation()!=null) { // a new weekday for existing product with no Standard Delivery Line saved previously ?
						sdl.setLocation(plpc.getLocation());
					}
					
					addStandardDeliveryLine(sdl, false);
				}
			}
		}
		
		//"insert into gdTransaction"
		if (plpc.getCustomer().isUsesGarmentDispenser()) {
			List<CustomerGarmentDispenser> cgds = pdCustomerGarmentDispenser.getAllDispensersForCustomer(plpc.getCustomer().getID(), -1);
			for (CustomerGarmentDispenser cgd : cgds) {
				pdProduct.loadInfo(plpc.getProduct());
				// Only merchandise type 2 produces dispenser transactions. Other types create
				// nothing for any dispenser.
				if (plpc.getProduct().getTypeOfMerchandise() == 2) {
					pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
					if(!bExists) { //only if new
						pdCustomerGarmentDispenser.loadInfo(cgd);
						String sizeType = null;
						// Interfaces 5 and 6 take the size type code. Interface 2 takes the
						// concrete size code unless the size is "*". Every other interface gets
						// null.
						if (cgd.getInterfaceI()==6 || cgd.getInterfaceI()==5){
							sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
						}
						
						createGDTransaction(30, plpc.getCustomer(), plpc.getProduct().getCode(),cgd.getInterfaceI(),
								(cgd.getInterfaceI()==2 && plpc.getSizeDefinition() !=null && !"*".equals(plpc.getSizeDefinition().getCode())) ?  plpc.getSizeDefinition().getCode(): sizeType, 
								""+plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());	
					}
					
					// if * create one item transaction for each size
					if (plpc.getSizeDefinition().getCode().equals("*")) {				
						List<ProductSize> sizes = pdProductSize.loadAll(plpc.getProduct().getID());
						if (sizes != null) {
							for (Iterator it = sizes.iterator(); it.hasNext();) {
								ProductSize productSize = (ProductSize) it.next();
								if (!productSize.getCode().equals("*")) {
									pdCustomerGarmentDispenser.loadInfo(cgd);								
									// The legacy size code is used when present, and the plain
									// size code otherwise.
									createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(),
										(productSize.getLegacySizeCode()!=null)?productSize.getLegacySizeCode():productSize.getCode(), 
										""+plpc.getProduct().getDescription(getSession().getCurrentLanguage()), 
										plpc.getDateActive(),
										plpc.getProduct().getID());
									
								}
							}
						}
					} else {
						//create a single transaction
						createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI(), 
								(plpc.getSizeDefinition().getLegacySizeCode()!=null)?plpc.getSizeDefinition().getLegacySizeCode():plpc.getSizeDefinition().getCode(), 
								""+plpc.getProduct().getDescription(getSession().getCurrentLanguage()), 
								plpc.getDateActive(),
								plpc.getProduct().getID());
					}
				}
			}
		}

		// mat order info
		if (matInfo != null) {
			pdMatOrderingInfo.createInfo(matInfo);
		}
		
		if (hasModuleContractManagement() && plpc.getCustomer().getContractUsage() == 1) {
			ContractProductPLPC contractProductPLPC = new ContractProductPLPC();
			// A link is created only when a contract product matches customer, product, size and
			// finishing method, that is when the returned ID is greater than 0.
			contractProductPLPC.setID(pdContractProduct.getContractProductForPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			if (contractProductPLPC.getID() > 0 ) {
				contractProductPLPC.setPlpc(new ProductListPerCustomer(id));
				pdContractProductPLPC.create(contractProductPLPC);
			}
		}
		
		DTONumber dtoIDandMessage = new DTONumber(id);
		//execute BillingMethod6 logic
		if (hasModuleBillingMethod6() && plpc.getBillingMethod() == 6) {
			pdPLPCBM6.load(plpc.getPlpcBM6());
			// call the BM6 reCalculation function after the standardDeliveryQty is recalculated
			String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation(plpc.getPlpcBM6());
			// Delivery variations are recalculated only if the standard quantity recalculation did
			// not return its error message. A null message would throw here.
			if (!messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage()))
				pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(),"createWeeklyUsage");
			// The BM6 message is returned in the DTO name next to the new id. It stays unset when
			// billing method 6 does not apply.
			dtoIDandMessage.setName(plpc.getPlpcBM6().getMessageQMG());
		}
		return dtoIDandMessage;
	}
	
	public void addCustomerSpecialChargePerDelDaysForBM6(ProductListPerCustomer plpc, List<DeliveryDay> deliveryDays) {
		//parameterize the required special charges based on number of DELIVERY DAYS
		try {
			if(hasModuleBillingMethod6()) {
				// The charge is added only for billing method 6 with more than one delivery day.
				// It is added only once per customer, and only if a special charge is set up for
				// that number of days. Example: 3 delivery days looks up the charge for 3 days.
				if(plpc.getBillingMethod() == 6  && deliveryDays!=null && deliveryDays.size()>1) {
					if(!pdCustomerSpecialCharge.existsCustomerSpecialChargeForBM6(plpc.getCustomerID())) {
						long specialChargeID = pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveryDays.size());
						if(specialChargeID > 0) {
							CustomerSpecialCharge newBm6DelDaysSC = new CustomerSpecialCharge(plpc.getCustomerID(), new SpecialCharge(specialChargeID) );
							newBm6DelDaysSC.setBusinessUnit(getSession().getCurrentBusinessUnit());
							// 'I' marks the row for insert when storeCustomerSpecialCharge runs.
							newBm6DelDaysSC.setDbFlag('I');
							pdCustomerSpecialCharge.storeCustomerSpecialCharge(plpc.getCustomerID(), List.of(newBm6DelDaysSC));
						}
					}
				}
			}			
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}				
	}
	
	/**
	 * Builds a flat list that holds a copy of each given line plus a copy of each related line not
	 * already present, compared by equalsOnUniqueIndex. The copies have their related lists
	 * cleared, so nothing nested is processed twice.
	 */
	private ArrayList<StandardDeliveryLine> reorganiseSDL(List sdlLines) {
		if(sdlLines!=null && !sdlLines.isEmpty()){
			ArrayList<StandardDeliveryLine> sdlLinesNew = new ArrayList<StandardDeliveryLine>();
			for (Iterator it = sdlLines.iterator();it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
				StandardDeliveryLine sdlNew = (StandardDeliveryLine)sdl.makeCopy();
				sdlNew.setAllRelatedLines(null);
				sdlLinesNew.add(sdlNew);			
			}
			// add copies of related lines that are not yet in the list
			for (Iterator it = sdlLines.iterator();it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
				if(sdl.getAllRelatedLines() != null){
					for (Iterator it1 = sdl.getAllRelatedLines().iterator(); it1.hasNext();) {
						StandardDeliveryLine sdl1 = (StandardDeliveryLine) it1.next();
						boolean notFound = true;
						// Linear scan per related line, so the cost is quadratic in the number of
						// lines.
						for (Iterator itx = sdlLinesNew.iterator(); itx.hasNext();) {
							StandardDeliveryLine sdlx = (StandardDeliveryLine) itx.next();
							if(sdl1.equalsOnUniqueIndex(sdlx)){
								notFound = false;
								break;
							}
						}
						if(notFound){
							StandardDeliveryLine sdlNew = (StandardDeliveryLine)sdl1.makeCopy();
							sdlNew.setAllRelatedLines(null);
							sdlLinesNew.add(sdlNew);
						}
					}			
				}
			}
			return sdlLinesNew;
		} else {
			return null;
		}
	}

	/**
	 * Uses buID -1, so the transaction falls back to the session's current business unit and is
	 * not stored here.
	 */
	public GDTransaction createGDTransaction(int type, Customer customer, String productCode, String sizeCode,
			String productDescription, Date productTransactionDate) throws ServerArchipelException {
		return createGDTransaction(-1, type, customer, productCode ,sizeCode , productDescription, productTransactionDate);
	}
	
	public void createGDTransaction(int type, Customer customer, String productCode, int interfaceI, String sizeCode,
			String productDescription, Date productTransactionDate, long productID) throws ServerArchipelException {
		// Throws when the customer has no dispenser for this interface, which aborts the whole
		// add.
		String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customer.getID(), interfaceI, false);
		if (gdCode == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"),getResourceBundle().getString("msgNoGarmDisenser"));
		}
		// The process business unit for the product is used when it is positive, and the session
		// unit otherwise.
		long buID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), productID);
		GDTransaction gdTransaction = createGDTransaction(buID, type, customer, productCode ,sizeCode , productDescription, productTransactionDate);
		gdTransaction.setGarmentDispenserCode(gdCode);
		pdGDTransaction.create(gdTransaction);
	}
	
	/**
	 * Builds an unsaved transaction with all wearer fields reset, creation time set to now and
	 * status "GD"/"10". Callers set the dispenser code and store it.
	 */
	public GDTransaction createGDTransaction(long buID, int type, Customer customer, String productCode, String sizeCode,
			String productDescription, Date productTransactionDate) throws ServerArchipelException {
		
		GDTransaction gdTransaction = new GDTransaction();
		// Values of 0 or below select the session's current business unit.
		gdTransaction.setBusinessUnit((buID>0)?new BusinessUnit(buID):getSession().getCurrentBusinessUnit());
		gdTransaction.setCustomer(customer);
		gdTransaction.setGdTransactionType(type);
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		gdTransaction.setExportDate(null);
		gdTransaction.setAcceptDate(null);
		gdTransaction.setStatus(new Status(this.appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		gdTransaction.setWearerNumber(0);
		gdTransaction.setWearerName(null);
		gdTransaction.setWearerDateActive(null);
		gdTransaction.setWearerDateInactive(null);
		gdTransaction.setDepartmentNumber(0);
		gdTransaction.setCardNumber(null);
		gdTransaction.setSex(null);
		gdTransaction.setFunctionCode(null);
		gdTransaction.setPrimaryID(null);
		gdTransaction.setLastIssueDate(null);
		gdTransaction.setProductCode(productCode);
		gdTransaction.setSizeCode(sizeCode);
		gdTransaction.setGradeCode(null);
		gdTransaction.setNumberOfWashings(0);
		gdTransaction.setCredit(0);
		gdTransaction.setChangesPerWeek(0);
		gdTransaction.setPersonalizedItem(false);
		gdTransaction.setWearerFirstName(null);
		gdTransaction.setProductDescription(productDescription);
		gdTransaction.setProductTransactionDate(productTransactionDate);
		
		if (gdTransaction.getGarmentDispenserCode() == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"),getResourceBundle().getString("msgNoGarmDisenser"));
		}
		
		return gdTransaction;
	}
}

package obvatia.bl.contract;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.contract.IPDCompliancyGroupAttributes;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractBillingComments;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractComponentBgProtection;
import obvatia.dal.contract.IPDContractComponentBilling;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractComponentGrmSettings;
import obvatia.dal.contract.IPDContractComponentMisc;
import obvatia.dal.contract.IPDContractComponentNonGrmCharges;
import obvatia.dal.contract.IPDContractComponentPayment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerGainLoss;
import obvatia.dal.contract.IPDContractDiscountList;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractPrice;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPrimaryToSecLink;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductAddBilling;
import obvatia.dal.contract.IPDContractProductBgProtection;
import obvatia.dal.contract.IPDContractProductBilling;
import obvatia.dal.contract.IPDContractProductImageCare;
import obvatia.dal.contract.IPDContractProductMiscellaneous;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractProductPricing;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractSpecialCharge;
import obvatia.dal.contract.IPDContractStdInventory;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDPlantsPerRSContract;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionFM;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDCostPriceList;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

/**
 * Spring service that coordinates contract and customer data across many data-access objects. The
 * fields are not assigned in this class, so they must be set before any method runs.
 */
@SuppressWarnings("nls")
@Service
public class ContractService extends GenericService {

	
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDInternetOrder pdInternetOrder;
	private IPDCustomer pdCustomer;
	private IPDProduct pdProduct;
	private IPDPlant pdPlant;
	private IPDSizeType pdSizeType;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDMatOrderingInfo pdMatOrderingInfo;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDProductSize pdProductSize;
	private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
	private IPDContractsPerCustomer pdContractsPerCustomer;
	private IPDWearer pdWearer;
	private IPDUniqueItem pdUniqueItem;
	private IPDWearerInventory pdWearerInventory;
	private IPDStop pdStop;
	private IPDRouteStop pdRouteStop;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDRoute pdRoute;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
	private IPDProductGroup pdProductGroup;
	private IPDGeneralRentPrice pdGeneralRentPrice;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	private IPDGeneralWashPrice pdGeneralWashPrice;
	private IPDProductConversion pdProductConversion;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private IPDClientProdFinishingMethod pdClientProdFinishingMethod;

	private IPDContractPriceList pdContractPriceList;
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDSizeBillingGroup pdSizeBillingGroup;

	private ProductService productService;

	private IPDContractAttribute pdContractAttribute;
	private IPDContractProduct pdContractProduct;
	private IPDContractDiscountList pdContractDiscountList;
	private IPDContractProductAddBilling pdContractProductAddBilling;
	private IPDContractProductBilling pdContractProductBilling;
	private IPDContractCompliancy pdContractCompliancy;
	private IPDContractCustomer pdContractCustomer;
	private IPDContractProductPLPC pdContractProductPLPC;
	private IPDCompliancyGroupAttributes pdCompliancyGroupAttributes;
	private IPDContractProductOrderDelivery pdContractProductOrderDelivery;
	private IPDContractProductMiscellaneous pdContractProductMiscellaneous;
	private IPDContractProductBgProtection pdContractProductBgProtection;
	private IPDContractProductImageCare pdContractProductImageCare;

	private IPDAddress pdAddress;
	private IPDStatus pdStatus;
	private IPDContract pdContract;
	private IPDContractAmendment pdContractAmendment;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDPlantsPerRSContract pdPlantsPerRSContract;

	private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
	private IPDContractComponentNonGrmCharges pdContractComponentNonGrmCharges;
	private IPDContractComponentGrmSettings pdContractComponentGrmSettings;
	private IPDContractComponentPayment pdContractComponentPayment;
	private IPDContractComponentBilling pdContractComponentBilling;
	private IPDContractBillingComments pdContractBillingComments;
	private IPDContractComponentBgProtection pdContractComponentBgProtection;
	private IPDContractComponentMisc pdContractComponentMisc;

	private IPDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private IPDContractPrice pdContractPrice;
	private IPDCustomerCostReportPrice pdCustomerReportPrice;
	private IPDProductConversionLine pdProductConversionLine;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDProductConversionFM pdProductConversionFM;
	private IPDCustomerRentPrice pdCustomerRentPrice;
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerRentDiscount pdCustomerRentDiscount;
	private IPDCustomerWashDiscount pdCustomerWashDiscount;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDSoilTicketLine pdSoilTicketLine;
	private IPDPriceListPerCustomer pdPriceListPerCustomer;
	private IPDContractEmbTemp pdContractEmbTemp;

	private IPDContractProductPricing pdContractProductPricing;
	private IPDContractPOCustomer pdContractPOCustomer;

	private IPDContractSpecialCharge pdContractSpecialCharge;
	private IPDSpecialCharge pdSpecialCharge;
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDPLPCBM6 pdPLPCBM6;

	private IPDContractCustomerGainLoss pdContractCustomerGainLoss;

	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDContractStdInventory pdContractStdInventory;
	private IPDWearerFunction pdWearerFunction;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDCostPriceList pdCostPriceList;

	private IPDAutoSoilQuantity pdAutoSoilQuantity;

	
	/**
	 * Logs unique-constraint failures and passes -1, so no route assistant transaction is updated.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj) throws ServerArchipelException{
		return addStandardDeliveryLine(obj, true, -1);
	}

	/**
	 * Passes -1, so no route assistant transaction is updated.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
		return addStandardDeliveryLine(obj, logUniqueConstrainedException, -1);
	}

	/**
	 * Resolves or creates the product-per-distribution-point row, then creates the standard
	 * delivery line and its related lines. It adds matching lines to internet orders of the
	 * distribution point that are not yet processed, and optionally updates a route assistant
	 * transaction. Returns the ID of the standard delivery line.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID) throws ServerArchipelException {
		// The row is looked up by distribution point, product, size definition and finishing
		// method; a result above 0 means it already exists.
		long plpdpID = this.pdProductListPerDistributionPoint.getPLPDPID(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
				sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		if (plpdpID > 0) {
			// Takes over the existing ID, so the store below updates that row and the delivery
			// line points at it.
			sdl.getProductListPerDistrPoint().setID(plpdpID);
			ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
			this.pdProductListPerDistributionPoint.loadInfo(plpdp);
			sdl.getProductListPerDistrPoint().setAdjustCircInventory(sdl.getProductListPerDistrPoint().getAdjustCircInventory());
			// Keeps the count sequence already stored for the row, not the one the caller
			// supplied.
			sdl.getProductListPerDistrPoint().setCountSequence(plpdp.getCountSequence());
			this.pdProductListPerDistributionPoint.store(sdl.getProductListPerDistrPoint());
		} else {
			// A new row is placed after the highest sequence of the distribution point, e.g. a
			// maximum of 7 gives 8. The short cast wraps values above 32767.
			int seq = this.pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID()) + 1;
			sdl.getProductListPerDistrPoint().setCountSequence((short) seq);
			this.pdProductListPerDistributionPoint.create(sdl.getProductListPerDistrPoint());
			// Rental and on-site adjustments are written only for a newly created row. They are
			// keyed by the ID held after create.
			this.pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
			this.pdOnSiteInventoryAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint().getAllOnSiteInventories(), sdl.getProductListPerDistrPoint().getID());
		}

		// With the flag set, a unique-constraint failure is caught and processing continues with
		// the related lines. Without it, the exception propagates and nothing further runs.
		if (logUniqueConstrainedException) {
			try {
				this.pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
			} catch (UniqueConstrainedException e) {
			}
		} else {
			this.pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
		}

		if (sdl.getAllRelatedLines() != null) {
			Iterator<StandardDeliveryLine> it = sdl.getAllRelatedLines().iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl1 = it.next();
				// Related lines inherit the distribution point link, customer product list,
				// standard delivery and active dates of the main line.
				sdl1.setProductListPerDistrPoint(sdl.getProductListPerDistrPoint());
				sdl1.setProductListPerCustomerID(sdl.getProductListPerCustomerID());
				sdl1.setStandardDelivery(sdl.getStandardDelivery());
				sdl1.setDateActive(sdl.getDateActive());
				sdl1.setDateInactive(sdl.getDateInactive());

				if (logUniqueConstrainedException) {
					try {
						this.pdStandardDeliveryLine.create(sdl1, logUniqueConstrainedException);
					} catch (UniqueConstrainedException e) {
					}
				} else {
					this.pdStandardDeliveryLine.create(sdl1, logUniqueConstrainedException);
				}
			}
		}

		// Add standard amount to the not yet processed internet orders of the
		// distribution point.
		sdl.setSeason(null);
		ArrayList<InternetOrder> internetOrders = this.pdInternetOrder.getNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID());
		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
			// -1 means the customer language is not loaded yet. It is loaded once, on the first
			// matching order.
			long languageID1 = -1;
			Plant plant = new Plant(this.getSession().getCurrentBusinessUnit().getPlant().getID());
			this.pdPlant.loadInfo(plant);
			// The plant language is the fallback when the product has no description in the
			// customer language.
			long languageID2 = plant.getLanguage().getID();
			while (it.hasNext()) {
				InternetOrder io = it.next();

				// check if std product was active for time of not processed io
				if (sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
					ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
					this.pdProductListPerCustomer.loadInfo(plpc);
					if (languageID1 == -1) {
						pdCustomer.loadInfo(plpc.getCustomer());
						languageID1 = plpc.getCustomer().getLanguage().getID();
					}
					InternetOrderLine iol = new InternetOrderLine();
					iol.setProduct(sdl.getProductListPerDistrPoint().getProduct());
					iol.setSizeDefinition(sdl.getProductListPerDistrPoint().getSizeDefinition());
					iol.setFinishingMethod(sdl.getProductListPerDistrPoint().getFinishingMethod());
					iol.setType(sdl.getProductListPerDistrPoint().getOrderingMethod());
					// Get amount for the correct day.
					if (sdl.getAllAmounts() != null) {
						Iterator<AmountPerDay> itAmt = sdl.getAllAmounts().iterator();
						while (itAmt.hasNext()) {
							AmountPerDay amount = itAmt.next();
							// not calendar day but ABS day
							if (amount.getDayNumber() == ABSDateUtils.getABSDayOfWeek(io.getDate())) {
								iol.setStandardDeliveryAmount(amount.getAmount());
							}
						}
					}
					// Check if custom product code is entered.
					if (plpc.getCustomCode() != null) {
						iol.getProduct().setCode(plpc.getCustomCode());
					}
					// Check if custom product description is entered.
					if (plpc.getCustomDescription() != null) {
						// A custom description replaces the language lookup entirely.
						iol.getProduct().addDescription(new DescriptionObject('X', null, plpc.getCustomDescription()));
					} else {
						String description = this.pdProduct.getDescription(iol.getProduct().getID(), languageID1);
						if (description == null) {
							description = this.pdProduct.getDescription(iol.getProduct().getID(), languageID2);
						}
						iol.getProduct().addDescription(new DescriptionObject('X', null, description));
					}
					// The department is loaded only when missing; its ID is required for the
					// amount lookup below.
					if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
						this.pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint().getDistributionPoint());
					}

					int stdAmount = 0;
					if (iol.getStandardDeliveryAmount() != null) {
						stdAmount = this.pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
					} else {
						stdAmount = this.pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), 0);
					}
					// The looked-up amount is written back only when it is 0. Otherwise the line
					// keeps the amount taken from the day table.
					if (stdAmount == 0) {
						iol.setStandardDeliveryAmount(stdAmount);
					}
					// A failure creating one order line does not stop the remaining orders.
					try {
						this.pdInternetOrder.createLine(io.getID(), iol);
					} catch (Exception e) {
					}
				}
			}
		}
		// Update route assistant transaction with information about the new
		// product and amounts.
		if (routeAssistantTransaction_ID > 0) {
			this.pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, sdl);
		}

		return sdl.getID();
	}

	
}

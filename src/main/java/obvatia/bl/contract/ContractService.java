/*
 * Spring service that coordinates persistence delegates for customer product lists, standard
 * delivery lines, garment dispenser transactions, delivery date lookups, price lookups and
 * contracts. Many public methods load or build domain objects, write them through the matching
 * delegate field, and then spread the change to dependent records such as unprocessed internet
 * orders, route assistant transactions, secondary contracts or extra special-size prices. Module
 * checks and integer system settings read through systemSettingsAndModulesMgr decide which
 * branches run, so one call can touch different tables depending on the installation. Long
 * operations report to a ProxyCallbackProgressListener and/or a ScheduledProcessLogFile, which
 * must be started before the work and ended after it. Helper beans such as
 * DeliverySchemeProcedures, PricesPDHelper and ProcessAddCustomerToContract are fetched from
 * Main.getBean at each call instead of being kept in fields.
 */
package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTORouteVisitDate;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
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
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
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
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOCompliantForChargePercentages;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.GeneralPriceListException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@SuppressWarnings("nls")
@Service
public class ContractService extends GenericService {

	
	/**
	 * Persistence delegates for the distribution point, product list, delivery, garment, scan and
	 * product tables. Methods pass IDs and domain objects to them and get back loaded objects, IDs
	 * or counts. Most methods below use several of them in a fixed order, so changing a call order
	 * can change which rows exist when a later delegate runs.
	 */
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

	/**
	 * Price list delegates: pdContractPriceList drives the pricing compliancy checks and the
	 * contract price list inserts, pdGeneralPriceList creates and loads general price lists, and
	 * pdSizeBillingGroup supplies the standard size billing group for star-size prices.
	 */
	private IPDContractPriceList pdContractPriceList;
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDSizeBillingGroup pdSizeBillingGroup;

	/**
	 * Supplies the default size billing group of a product size and the size list of a product
	 * without the star size.
	 */
	private ProductService productService;

	/**
	 * Contract product delegates used by the compliancy status methods, the release validation and
	 * the finishing method change.
	 */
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

	/**
	 * Core contract delegates: address and status are resolved before a contract is created or
	 * stored, and amendments, purchase orders and regional-service plants are written after it.
	 */
	private IPDAddress pdAddress;
	private IPDStatus pdStatus;
	private IPDContract pdContract;
	private IPDContractAmendment pdContractAmendment;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDPlantsPerRSContract pdPlantsPerRSContract;

	/**
	 * Contract component delegates. Each component row is keyed by the contract ID, which is why
	 * the copy and store methods further down only replace the ID with a secondary contract's ID
	 * before writing the same object again.
	 */
	private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
	private IPDContractComponentNonGrmCharges pdContractComponentNonGrmCharges;
	private IPDContractComponentGrmSettings pdContractComponentGrmSettings;
	private IPDContractComponentPayment pdContractComponentPayment;
	private IPDContractComponentBilling pdContractComponentBilling;
	private IPDContractBillingComments pdContractBillingComments;
	private IPDContractComponentBgProtection pdContractComponentBgProtection;
	private IPDContractComponentMisc pdContractComponentMisc;

	/**
	 * Link between a secondary contract and its primary; getAllSecondaryContracts on this delegate
	 * decides which contracts receive copied components, terminations and reactivations.
	 */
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

	/**
	 * Pricing and purchase order delegates for contract products: charge percentage values for
	 * compliancy and purchase order customers for reactivation.
	 */
	private IPDContractProductPricing pdContractProductPricing;
	private IPDContractPOCustomer pdContractPOCustomer;

	/**
	 * Special charge delegates used for billing method 6 charges per delivery day, for contract
	 * special charges and for removing charges from customers.
	 */
	private IPDContractSpecialCharge pdContractSpecialCharge;
	private IPDSpecialCharge pdSpecialCharge;
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	private IPDPLPCBM6 pdPLPCBM6;

	/**
	 * Stores lost reason and competitor per contract customer, both when business is recorded as
	 * lost and when a contract is terminated.
	 */
	private IPDContractCustomerGainLoss pdContractCustomerGainLoss;

	/**
	 * Shared caches and settings: appServerCache resolves status IDs and auto flags,
	 * databaseSettingsCache gives the company short name, systemSettingsAndModulesMgr answers
	 * module and setting questions for the whole service.
	 */
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private IPDContractStdInventory pdContractStdInventory;
	private IPDWearerFunction pdWearerFunction;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDCostPriceList pdCostPriceList;

	/**
	 * Auto soil quantity delegate, read before and after a delivery line is added to detect
	 * whether the all-zero state ended.
	 */
	private IPDAutoSoilQuantity pdAutoSoilQuantity;

	
	/**
	 * Convenience overload: duplicate lines are caught and skipped, and no route assistant
	 * transaction is touched because -1 is passed as its ID.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj) throws ServerArchipelException{
		return addStandardDeliveryLine(obj, true, -1);
	}

	/**
	 * Passes -1 as route assistant transaction ID, so the final update step of the full overload
	 * is skipped.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
		return addStandardDeliveryLine(obj, logUniqueConstrainedException, -1);
	}

	/**
	 * Makes sure a distribution point product row exists for the line's distribution point,
	 * product, size and finishing method, writes the line and its related lines, adds its standard
	 * amount to the distribution point's unprocessed internet orders, and optionally updates a
	 * route assistant transaction. Returns the line's ID as read after the create.
	 */
	public long addStandardDeliveryLine(StandardDeliveryLine sdl, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID) throws ServerArchipelException {
		// Lookup by the four-part key; a positive ID means the distribution point already has a
		// row for this product, size and finishing method.
		long plpdpID = this.pdProductListPerDistributionPoint.getPLPDPID(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
				sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		if (plpdpID > 0) {
			// Existing row is reused: its ID is put on the line's row object and the stored count
			// sequence is copied over, so storing it keeps the count order of the distribution
			// point unchanged.
			sdl.getProductListPerDistrPoint().setID(plpdpID);
			ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
			this.pdProductListPerDistributionPoint.loadInfo(plpdp);
			sdl.getProductListPerDistrPoint().setAdjustCircInventory(sdl.getProductListPerDistrPoint().getAdjustCircInventory());
			sdl.getProductListPerDistrPoint().setCountSequence(plpdp.getCountSequence());
			this.pdProductListPerDistributionPoint.store(sdl.getProductListPerDistrPoint());
		} else {
			// A new row gets the count sequence after the highest one of the distribution point;
			// e.g. a highest value of 7 gives 8. The value is stored as a short.
			int seq = this.pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID()) + 1;
			sdl.getProductListPerDistrPoint().setCountSequence((short) seq);
			this.pdProductListPerDistributionPoint.create(sdl.getProductListPerDistrPoint());
			// Rental quantity adjustments and on-site inventories are stored only for a newly
			// created row, keyed by the row ID read after the create.
			this.pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
			this.pdOnSiteInventoryAdjustment.storeAllForProductListPerDistribPoint(sdl.getProductListPerDistrPoint().getAllOnSiteInventories(), sdl.getProductListPerDistrPoint().getID());
		}

		// With the flag true, a UniqueConstrainedException from the create is swallowed, so a line
		// that already exists does not stop the related lines, the order update or the transaction
		// update. With the flag false the exception is not caught here and reaches the caller.
		if (logUniqueConstrainedException) {
			try {
				this.pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
			} catch (UniqueConstrainedException e) {
			}
		} else {
			this.pdStandardDeliveryLine.create(sdl, logUniqueConstrainedException);
		}

		// Related lines inherit the parent's distribution point row, product list ID, standard
		// delivery and active period, so they are written with the same key and dates; only their
		// own amounts differ.
		if (sdl.getAllRelatedLines() != null) {
			Iterator<StandardDeliveryLine> it = sdl.getAllRelatedLines().iterator();
			while (it.hasNext()) {
				StandardDeliveryLine sdl1 = it.next();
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
		// Season is cleared on the line just before this lookup. Every unprocessed internet order
		// of the distribution point is a candidate for a new order line carrying this product's
		// standard amount.
		ArrayList<InternetOrder> internetOrders = this.pdInternetOrder.getNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID());
		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
			// The customer language is loaded only once, on the first matching order; -1 marks it
			// as not loaded yet. The plant language of the session's business unit is loaded up
			// front as the fallback for product descriptions.
			long languageID1 = -1;
			Plant plant = new Plant(this.getSession().getCurrentBusinessUnit().getPlant().getID());
			this.pdPlant.loadInfo(plant);
			long languageID2 = plant.getLanguage().getID();
			while (it.hasNext()) {
				InternetOrder io = it.next();

				// check if std product was active for time of not processed io
				if (sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
					// Reached only for orders dated inside the line's active period on which the
					// distribution point row is counted. The product list row is loaded for every
					// matching order to read its custom code, custom description and customer.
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
						// Takes the amount whose day number equals the ABS day of week of the
						// order date, not the calendar day. If several amounts match, the last one
						// wins; if none match, the order line's standard amount stays null.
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
						// The custom code is written onto the product object the order line points
						// to.
						iol.getProduct().setCode(plpc.getCustomCode());
					}
					// Check if custom product description is entered.
					if (plpc.getCustomDescription() != null) {
						// Description type 'X' carries either the custom text or the product's own
						// description.
						iol.getProduct().addDescription(new DescriptionObject('X', null, plpc.getCustomDescription()));
					} else {
						// Product description in the customer's language first; when that returns
						// null, the plant language is tried.
						String description = this.pdProduct.getDescription(iol.getProduct().getID(), languageID1);
						if (description == null) {
							description = this.pdProduct.getDescription(iol.getProduct().getID(), languageID2);
						}
						iol.getProduct().addDescription(new DescriptionObject('X', null, description));
					}
					// The department ID is needed by returnStdAmount below, so the department is
					// loaded only when it is missing.
					if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
						this.pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint().getDistributionPoint());
					}

					// returnStdAmount gets the chosen day amount, or 0 when no amount matched the
					// order's day.
					int stdAmount = 0;
					if (iol.getStandardDeliveryAmount() != null) {
						stdAmount = this.pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
					} else {
						stdAmount = this.pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), 0);
					}
					// A result of 0 overwrites the order line's amount with 0; any other result
					// leaves the day amount chosen above on the line.
					if (stdAmount == 0) {
						iol.setStandardDeliveryAmount(stdAmount);
					}
					// Any failure writing the line to one order is swallowed so the remaining
					// orders are still processed.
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
			// Only a positive transaction ID triggers the update with the new line.
			this.pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, sdl);
		}

		return sdl.getID();
	}

	
	/**
	 * Creates a customer product row with its standard delivery lines and follow-up records:
	 * product group and activities, BM6 special charge, route assistant transaction, garment
	 * dispenser transactions, mat ordering info, contract product link and BM6 recalculation.
	 * Returns the new row ID, with the BM6 message as name when billing method 6 applies.
	 */
	public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List sdlLines, MatOrderingInfo matInfo,
			long routeAssistantTransactionID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
		// Read before the insert: true means the customer already had a row for this product, so
		// the new-product dispenser transaction (type 30) further down is not written.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID());
		pdCustomer.loadInfo(plpc.getCustomer());
		customerService.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());
		if(updateActualCostReportPrice) {
			pdCustomerReportPrice.getActualPrice(plpc.getID(), new Date(System.currentTimeMillis()));
		}
		if (loadContractCode) {
			plpc.setContractCode(pdProductListPerCustomer.getContractCodeForPLPC(plpc.getID()));
		}
		// The ID returned here becomes the product list key of every new delivery line and of the
		// contract product link below.
		long id = pdProductListPerCustomer.create(plpc);					
		// parameterize the required special charges based on number of DELIVERY DAYS
		addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getCustomer().getLinenDeliveryDays());
				
		// Update Route Assistant Transaction
		if ( routeAssistantTransactionID > 0 ) {
			// Only a positive transaction ID updates the route assistant transaction.
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransactionID, plpc);
		}
		
		// The caller's lines and their related lines are flattened into one list of copies without
		// related lines, so each line is written once by addStandardDeliveryLine instead of being
		// written again as someone's related line.
		ArrayList<StandardDeliveryLine> sdlLinesNew = reorganiseSDL(sdlLines);
		
		if (sdlLinesNew != null && !sdlLinesNew.isEmpty()) {
			for (Iterator it = sdlLinesNew.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				// Only unsaved lines (ID -1) are created; lines that already carry an ID are left
				// untouched.
				if (sdl.getID() == -1) {
					sdl.setProductListPerCustomerID(id);
					
					if (plpc.isUniqueLocation() && plpc.getLocation()!=null) { // a new product with existing Location ?
						sdl.setLocation(plpc.getLocation());
					} else if ((sdl.getLocation() == null || "".equalsIgnoreCase(sdl.getLocation().trim())) && plpc.getLocation()!=null) { // a new weekday for existing product with no Standard Delivery Line saved previously ?
						sdl.setLocation(plpc.getLocation());
					}
					
					// Called with false, so a UniqueConstrainedException from the line create is
					// not caught and stops this method.
					addStandardDeliveryLine(sdl, false);
				}
			}
		}
		
		//"insert into gdTransaction"
		if (plpc.getCustomer().isUsesGarmentDispenser()) {
			// One set of transactions is written per dispenser of the customer; the product is
			// reloaded inside the loop before its merchandise type is read.
			List<CustomerGarmentDispenser> cgds = pdCustomerGarmentDispenser.getAllDispensersForCustomer(plpc.getCustomer().getID(), -1);
			for (CustomerGarmentDispenser cgd : cgds) {
				pdProduct.loadInfo(plpc.getProduct());
				// Only merchandise type 2 (garment, as noted further down in this class) produces
				// dispenser transactions.
				if (plpc.getProduct().getTypeOfMerchandise() == 2) {
					pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
					if(!bExists) { //only if new
						pdCustomerGarmentDispenser.loadInfo(cgd);
						String sizeType = null;
						// Size code per interface: interfaces 5 and 6 send the product's size type
						// code, interface 2 sends the row's size code unless it is the star size,
						// and any other interface, or interface 2 with the star size, sends null.
						if (cgd.getInterfaceI()==6 || cgd.getInterfaceI()==5){
							sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
						}
						
						// Type 30 is written only when the product was new to the customer, as
						// checked before the insert.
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
			// Mat ordering info is created only when the caller passes one.
			pdMatOrderingInfo.createInfo(matInfo);
		}
		
		// With contract management and contract usage 1, the new row is linked to the contract
		// product found by customer, product, size and finishing method; no link is written when
		// no contract product is found (non-positive ID).
		if (hasModuleContractManagement() && plpc.getCustomer().getContractUsage() == 1) {
			ContractProductPLPC contractProductPLPC = new ContractProductPLPC();
			contractProductPLPC.setID(pdContractProduct.getContractProductForPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			if (contractProductPLPC.getID() > 0 ) {
				contractProductPLPC.setPlpc(new ProductListPerCustomer(id));
				pdContractProductPLPC.create(contractProductPLPC);
			}
		}
		
		// The DTO carries the new row ID; its name is set only in the billing method 6 branch.
		DTONumber dtoIDandMessage = new DTONumber(id);
		//execute BillingMethod6 logic
		if (hasModuleBillingMethod6() && plpc.getBillingMethod() == 6) {
			// BM6 data is reloaded, the standard-delivery quantity recalculation runs, and the
			// weekly usage of delivery variations is recalculated unless that first step returned
			// its error message. The message read afterwards becomes the DTO name.
			pdPLPCBM6.load(plpc.getPlpcBM6());
			// call the BM6 reCalculation function after the standardDeliveryQty is recalculated
			String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation(plpc.getPlpcBM6());
			if (!messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage()))
				pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(),"createWeeklyUsage");
			dtoIDandMessage.setName(plpc.getPlpcBM6().getMessageQMG());
		}
		return dtoIDandMessage;
	}
	
	/**
	 * Adds one customer special charge when the billing method 6 module exists, the row uses
	 * billing method 6, the customer has more than one linen delivery day and has no BM6 special
	 * charge yet. The charge is the one configured for that number of days; e.g. three delivery
	 * days look up the charge set up for 3. Errors are handled and not rethrown.
	 */
	public void addCustomerSpecialChargePerDelDaysForBM6(ProductListPerCustomer plpc, List<DeliveryDay> deliveryDays) {
		//parameterize the required special charges based on number of DELIVERY DAYS
		try {
			if(hasModuleBillingMethod6()) {
				if(plpc.getBillingMethod() == 6  && deliveryDays!=null && deliveryDays.size()>1) {
					if(!pdCustomerSpecialCharge.existsCustomerSpecialChargeForBM6(plpc.getCustomerID())) {
						long specialChargeID = pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveryDays.size());
						// A non-positive ID means no special charge is configured for this number
						// of delivery days, so nothing is added.
						if(specialChargeID > 0) {
							CustomerSpecialCharge newBm6DelDaysSC = new CustomerSpecialCharge(plpc.getCustomerID(), new SpecialCharge(specialChargeID) );
							newBm6DelDaysSC.setBusinessUnit(getSession().getCurrentBusinessUnit());
							// Flag 'I' marks the record as new, the same way new records are
							// flagged elsewhere in this class before storeAll-style calls.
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
	 * Returns copies of the given lines, followed by copies of their related lines that are not
	 * yet present by unique index, each with its related-line list cleared. Returns null for a
	 * null or empty input. E.g. lines A and B, where A and B both relate to C, give A, B and one
	 * copy of C.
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
						for (Iterator itx = sdlLinesNew.iterator(); itx.hasNext();) {
							StandardDeliveryLine sdlx = (StandardDeliveryLine) itx.next();
							// Duplicates are detected with equalsOnUniqueIndex, so a related line
							// equal by key to one already collected is skipped even when it is a
							// different object.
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
	 * Builds a transaction for the session's current business unit (buID -1) and returns it
	 * without saving it.
	 */
	public GDTransaction createGDTransaction(int type, Customer customer, String productCode, String sizeCode,
			String productDescription, Date productTransactionDate) throws ServerArchipelException {
		return createGDTransaction(-1, type, customer, productCode ,sizeCode , productDescription, productTransactionDate);
	}
	
	/**
	 * Writes a dispenser transaction: the customer's first dispenser code for the interface, the
	 * business unit that processes the product for the customer, and the fields set by the builder
	 * below. Throws a ServerArchipelException when no dispenser code is found.
	 */
	public void createGDTransaction(int type, Customer customer, String productCode, int interfaceI, String sizeCode,
			String productDescription, Date productTransactionDate, long productID) throws ServerArchipelException {
		String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customer.getID(), interfaceI, false);
		if (gdCode == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"),getResourceBundle().getString("msgNoGarmDisenser"));
		}
		// A non-positive business unit from this lookup makes the builder fall back to the
		// session's business unit.
		long buID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), productID);
		GDTransaction gdTransaction = createGDTransaction(buID, type, customer, productCode ,sizeCode , productDescription, productTransactionDate);
		gdTransaction.setGarmentDispenserCode(gdCode);
		pdGDTransaction.create(gdTransaction);
	}
	
	/**
	 * Builder only, nothing is written. A non-positive buID falls back to the session's current
	 * business unit. Wearer, card, grade and counter fields are cleared or zeroed, export and
	 * accept dates stay null, and the creation time is the current time.
	 */
	public GDTransaction createGDTransaction(long buID, int type, Customer customer, String productCode, String sizeCode,
			String productDescription, Date productTransactionDate) throws ServerArchipelException {
		
		GDTransaction gdTransaction = new GDTransaction();
		gdTransaction.setBusinessUnit((buID>0)?new BusinessUnit(buID):getSession().getCurrentBusinessUnit());
		gdTransaction.setCustomer(customer);
		gdTransaction.setGdTransactionType(type);
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		gdTransaction.setExportDate(null);
		gdTransaction.setAcceptDate(null);
		// Status ID resolved through the application server cache for group "GD" and code "10" in
		// the session locale.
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
		
		return gdTransaction;
	}


    /**
     * This method updates the Register for 1 PLPC<br/>
     *
     * @param productListPerCustomer, the record
     * @param updateUnderlyingSDLEndDate if the plpc has to update whatever the change is
     * @param quitMat if the plpc was inactivated with quit mat flag = true
     */
    public String updateProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice) throws ServerArchipelException {
        // Read once up front; the BDE module decides later whether a changed location is copied to
        // the delivery lines.
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        // Number of distribution points of the customer, used by updateSDLLifespan to decide how
        // far the delivery lines follow the new dates.
        int noCP = pdDistributionPoint.getNoDistrPointsPerCustomer(productListPerCustomer.getCustomerID());
        // The stored copy is loaded before anything is written, so the checks below compare the
        // old values with the new ones.
        ProductListPerCustomer oldPLPC = new ProductListPerCustomer(productListPerCustomer.getID());
        pdProductListPerCustomer.loadInfo(oldPLPC);

        // remove plpc, if exists, from standardProducts
        if(oldPLPC.getClientFilterStandardProductFm()==0 && productListPerCustomer.getClientFilterStandardProductFm()==1){
            // When the row becomes the standard-product finishing method (flag from 0 to 1), the
            // previous standard row of this product loses its standard mark and the client filters
            // of this finishing method are removed.
            long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(oldPLPC.getCustomer().getID(),oldPLPC.getProduct().getID());
            if(standardPLPCID>0){
                pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
            }
            pdClientProdFinishingMethod.removeAllForPLPC(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID(), oldPLPC.getFinishingMethod().getID());
        }


        // Runs when the start date moved later or the end date moved earlier than the stored
        // values.
        if(ABSDateUtils.compareSQLDates(oldPLPC.getDateActive(), productListPerCustomer.getDateActive())<0 || ABSDateUtils.compareSQLDates(oldPLPC.getDateInactive(), productListPerCustomer.getDateInactive()) > 0){
            // active in past or inactive in future got update to actual date or sooner
            Date today = Date.valueOf(LocalDate.now());
            // Residential filters are handled as for an inactivation when the new period no longer
            // covers today, i.e. it starts after today or ended before today. The stored copy is
            // passed, not the new object.
            if(ABSDateUtils.compareSQLDates(today, productListPerCustomer.getDateActive()) < 0 || ABSDateUtils.compareSQLDates(productListPerCustomer.getDateInactive(), today) < 0 ){
                processDeletingOrInactivatingResidentialPLPC(oldPLPC,false);
            }
        }

        if(updateActualCostReportPrice) {
            // The current cost report price as of now is attached to the row before it is stored.
            productListPerCustomer.setActualCostReportPrice((CustomerCostReportPrice)pdCustomerReportPrice.getActualPrice(productListPerCustomer.getID(), new Date(System.currentTimeMillis())));
        }

        // The row is stored before the follow-up updates, so the charge-rent-on-stock update and
        // the special charge check see the new values.
        pdProductListPerCustomer.store(productListPerCustomer);
        pdProductListPerCustomer.updatePLPCForChargeRentOnStock(productListPerCustomer);
        addCustomerSpecialChargePerDelDaysForBM6(productListPerCustomer, productListPerCustomer.getCustomer().getLinenDeliveryDays());

        // Delivery lines of billing method 6 rows keep their dates; other methods pass through
        // updateSDLLifespan.
        if(productListPerCustomer.getBillingMethod() != 6) {
            updateSDLLifespan(productListPerCustomer, updateUnderlyingSDLEndDate, noCP);
        }
        // Customer is loaded here to read its garment dispenser flag.
        pdCustomer.loadInfo(productListPerCustomer.getCustomer());
        if(productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
            //create GDTransaction for change of custom description
            pdProduct.loadInfo(productListPerCustomer.getProduct());
            // Type 31 transaction for a garment product when the custom description was added,
            // removed or changed; equal descriptions, or both null, produce none.
            if(productListPerCustomer.getProduct().getTypeOfMerchandise() == 2 && (
                    (oldPLPC.getCustomDescription() == null && productListPerCustomer.getCustomDescription() != null)||
                             (oldPLPC.getCustomDescription() != null && productListPerCustomer.getCustomDescription() == null)||
                             ((oldPLPC.getCustomDescription() != null) && !oldPLPC.getCustomDescription().equals(productListPerCustomer.getCustomDescription())) )) {
                createGDTransaction(31,
                                                       productListPerCustomer.getCustomer(),
                                                       productListPerCustomer.getProduct().getCode(),
                                                       -1,
                                                       null,
                                                       "" + productListPerCustomer.getProduct().getDescription(getSession().getCurrentLanguage()),
                                                       productListPerCustomer.getDateActive(),
                                                       productListPerCustomer.getProduct().getID());
            }
        }

        if(quitMat) {
            // Quit-mat flag is put on the customer's items of this product, size and finishing
            // method with the row's inactive date.
            pdUniqueItem.putFlagForQuitMat(productListPerCustomer.getCustomer().getID(),
                                           productListPerCustomer.getDateInactive(),
                                           productListPerCustomer.getProduct().getID(),
                                           productListPerCustomer.getSizeDefinition().getID(),
                                           productListPerCustomer.getFinishingMethod().getID());
        }
        if(productListPerCustomer.isReactivate()) {
            // The special star size ID is looked up so a star-size row passes -1 as its first size
            // argument, while the real size ID is still passed as the second.
            long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
            pdWearerInventory.updateWearerInventoryReturnedQty(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(),
                                                               (productListPerCustomer.getSizeDefinition().getID() == sizeStarID ? -1 : productListPerCustomer.getSizeDefinition().getID()),
                                                               productListPerCustomer.getSizeDefinition().getID(),
                                                               productListPerCustomer.getFinishingMethod().getID());
        }
        if(hasBDE) {
            // With the BDE module, a changed location is copied to the delivery lines; a change
            // from or to null counts, and the delegate receives both the new and the old value.
            if ((productListPerCustomer.getLocation() != null && !productListPerCustomer.getLocation().equals(oldPLPC.getLocation()))
                    || (oldPLPC.getLocation() != null && !oldPLPC.getLocation().equals(productListPerCustomer.getLocation()))) {
                pdStandardDeliveryLine.updateStandardDeliveryLineLocation(productListPerCustomer.getID(), productListPerCustomer.getLocation(), oldPLPC.getLocation());
            }
        }
        // Only for the installation whose company short name equals the VEN customer code: a
        // changed residual value scheme triggers a rental end date recalculation for this customer
        // number and product code. A star size is passed as null, and no scheme is passed as -1.
        if(CustomerCode.VEN.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
            if((productListPerCustomer.getResidualValueScheme() != null && !productListPerCustomer.getResidualValueScheme().equals(oldPLPC.getResidualValueScheme())) || (oldPLPC.getResidualValueScheme() != null && !oldPLPC.getResidualValueScheme().equals(productListPerCustomer.getResidualValueScheme()))) {
                String sizeDef = "*".equals(productListPerCustomer.getSizeDefinition().getCode())?null:productListPerCustomer.getSizeDefinition().getCode();
                long residualValueSchemeId = productListPerCustomer.getResidualValueScheme() == null ? -1 : productListPerCustomer.getResidualValueScheme().getID();
                RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
                r.doRecalculate(null, productListPerCustomer.getCustomer().getNumber(), productListPerCustomer.getCustomer().getNumber(),
                        productListPerCustomer.getProduct().getCode(), productListPerCustomer.getProduct().getCode(), sizeDef, sizeDef, null, null, false, residualValueSchemeId);
            }
        }
        // The BM6 message is returned only when the module exists and the row carries BM6 data;
        // otherwise the result is null.
        if(hasModuleBillingMethod6() && productListPerCustomer.getPlpcBM6() != null){
            return productListPerCustomer.getPlpcBM6().getMessageQMG();
        }
        return null;
    }


    /**
     * With exactly one distribution point, the delivery lines get both dates of the row; with
     * more, only the end date is copied and only when the caller asks for it. E.g. three
     * distribution points and the flag false leave the lines unchanged.
     */
    private void updateSDLLifespan(ProductListPerCustomer productListPerCustomer, boolean updateUnderlyingSDLEndDate, int noCP) throws ServerArchipelException {
        if(noCP == 1) {
            pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), productListPerCustomer.getDateActive(), productListPerCustomer.getDateInactive(), false);
        }
        else if(updateUnderlyingSDLEndDate){
            pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), null , productListPerCustomer.getDateInactive(), false);
        }
    }

    /**
     * Thin wrapper over the delivery scheme procedures, with the last flag fixed to false.
     */
    public Date getNextDeliveryDate( Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
    }

    /**
     * Returns a two-element list: the first delivery date found from date, and the route of a stop
     * or null. The date in the result is always that first date; the later searches only look for
     * a route.
     */
    public ArrayList getNextDeliveryDateAndRouteWithRouteStop( Date date, long customerID, long departmentID,
                                                                          int typeOfMerchandise, boolean checkNonBusinessDays,
                                                                          long deliveryPointID) throws ServerArchipelException {
        ArrayList list = new ArrayList(2);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
        // Without any route stop for this customer and delivery point in the session's plant, no
        // route is searched and the route slot is null.
        if(pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, getSession().getCurrentBusinessUnit().getPlant().getID()) <=0) {
            list.add(firstDeliveryDate);
            list.add(null);
            return list;
        }
        RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID);

        if(rs != null) {
            list.add(firstDeliveryDate);
            list.add(rs.getRoute());
            return list;
        }
        else {
            date = firstDeliveryDate;
            // look in the next 200 days for a delivery date with a route stop
            for(int contor = 1; contor< 200  ; contor ++)  {
                date = ABSDateUtils.getDatePlusDays(date, 1);
                Date deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
                rs = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
                if(rs != null) {
                    list.add(firstDeliveryDate);
                    list.add(rs.getRoute());
                    return list;
                }
            }
        }
        list.add(firstDeliveryDate);
        list.add(null);
        return list;
    }
    
    /**
     * Prefers the first route visit date for the delivery point in the session's plant; when there
     * is none, the delivery scheme's next date is used. Any exception is handled and null is
     * returned.
     */
    public Date getNextDeliveryDateWithRouteStop(Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            DTORouteVisitDate nextRouteVisitDate = deliverySchemeProcedures.getFirstVisitDateForCustomer(customerID, getSession().getCurrentBusinessUnit().getPlant().getID(), deliveryPointID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if (nextRouteVisitDate == null) {
                // no route visit found, fall back to the delivery scheme
                return deliverySchemeProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            }
            return nextRouteVisitDate.getVisitDate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Returns the next delivery date with its route. The first date comes from
     * getNextDeliveryDateWithinTrans, a moved stop can replace date and route, and when the
     * customer has route stops a route is looked up for that date or searched over up to 199
     * following days.
     */
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop( Date startDate, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID)
            throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        Plant processingPlant = new Plant(processingPlantID);

        // Department -1, non-business days checked, moved-in stops included and a look-ahead of
        // one day.
        Date firstDeliveryDate = getNextDeliveryDateWithinTrans(startDate, customerID,
                -1, typeOfMerchandise, true, true, 1L, deliveryPointID);
        //check for moved stops
        Stop s = pdRoute.getNextDateFromMovedStops(startDate, firstDeliveryDate, customerID, 3, deliveryPointID);
        if(s != null) {
            firstDeliveryDate = s.getRouteControl().getDrivingDate();
        }
        DTORouteDeliveryDateInfo dto = null;

        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, processingPlantID);
        // Without route stops for the customer and delivery point at the processing plant, the
        // result holds only the date.
        if(noOfRouteStops <=0) {
            dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
            return dto;
        }
        RouteStop  routeStop = null;
        if(s != null) {
            routeStop = s.getRouteStop();
        }
        else {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate, customerID, deliveryPointID, processingPlant, 0);
        }
        if(routeStop != null) {
            // Without a moved stop, a route stop whose route is missing or not visited on that
            // date gives a result with the date but no route.
            if(s == null && (routeStop.getRoute() == null || !pdRoute.isRouteStopVisited(firstDeliveryDate, customerID, routeStop.getRoute().getID()))) {
                dto = new DTORouteDeliveryDateInfo(null, firstDeliveryDate);
                return dto;
            }
            // A moved stop's route-control route wins over the route stop's own route.
            dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), firstDeliveryDate);
            return dto;
        }
        else {
            Date deliveryDate = null;
            startDate = firstDeliveryDate;
            // look in the next 200 days for a delivery date with a route stop
            for(int contor = 1; contor< 200  ; contor ++)  {
                startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
                deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, -1, typeOfMerchandise, checkNonBusinessDays, -1, false);
                //check for moved stops
                s = pdRoute.getNextDateFromMovedStops(startDate, deliveryDate, customerID, 3,deliveryPointID);
                if(s!= null) {
                    deliveryDate = s.getRouteControl().getDrivingDate();
                    routeStop = s.getRouteStop();
                }
                else {
                    routeStop = deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID, processingPlant, 0);
                }
                if(routeStop != null) {
                    dto = new DTORouteDeliveryDateInfo(s == null ? routeStop.getRoute() : s.getRouteControl().getRoute(), deliveryDate);
                    return dto;
                }
            }
            return dto;
        }
    }

    // special method calculates the date based on the wearer delivery point and route stop
    // based on given TypeOfMerchandise par. which can be 1: linen or 2: garment
    public Date getNextDeliveryDate(DeliverySchemeProcedures deliverySchemesProcedures, long wearerID, Date startDate,long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays)
            throws ServerArchipelException {
        // With a wearer, the wearer's delivery point of employment drives a route-aware lookup;
        // otherwise the given scheme is asked directly.
        long deliveryPointID = -1;
        Date nextDeliveryDate = null;
        if(wearerID > 0) {
            deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
            nextDeliveryDate = getNextDeliveryDateWithRouteStop(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        }
        else {
            nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
        }
        return nextDeliveryDate;
    }


    public Date getNextDeliveryDateWithinTrans( Date date, long customerID, long departmentID, int typeOfMerchandise,
                                                boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays,
                                                long deliveryPointID) throws ServerArchipelException {
        // Starts from the scheme date and lets a moved-in stop replace it. Any exception is
        // handled and gives null.
        Date nextDeliveryDate = null;
        try {
            nextDeliveryDate = getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
            if(lookForStopMovedin) {
                Stop s = null;
                Stop sMovedOutForDate = null;
                boolean existsMovedOutStopForDate = false;
                // Mode 2 moved-stop lookup for the start date, done only when a look-ahead is
                // requested.
                if(addNrDays > 0) {
                    sMovedOutForDate = pdRoute.getNextDateFromMovedStops(date, null, customerID, 2, deliveryPointID);
                    existsMovedOutStopForDate = sMovedOutForDate != null;
                }
                // When the scheme date equals the start date and a mode 2 stop exists for it, the
                // moved-in search reaches up to the scheme date computed addNrDays later. E.g.
                // start and scheme date both on a Monday with addNrDays 1: the window ends at the
                // scheme date computed from Tuesday.
                if(addNrDays > 0 && existsMovedOutStopForDate && ABSDateUtils.getDaysBetween(date, nextDeliveryDate)==0) {
                    Date nextDeliveryDatePlusNr = getNextDeliveryDate(ABSDateUtils.getDatePlusDays(date,(int)addNrDays), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDatePlusNr, customerID, deliveryPointID);
                }
                else {
                    s = pdRoute.getNextDateFromMovedInStops(date, nextDeliveryDate, customerID, deliveryPointID);
                }
                // A found moved-in stop replaces the date with its driving date.
                if(s != null) {
                    nextDeliveryDate = s.getRouteControl().getDrivingDate();
                }
            }
        }
        catch(Exception ex) {
            nextDeliveryDate = null;
            ExceptionHandlerServer.handle(ex);
        }
        return nextDeliveryDate;
    }

    /**
     * For a route assistant transaction with an unsaved distribution point row, the row is
     * resolved first: the existing one by key is reused, or a new one is created with the next
     * count sequence plus the missing standard delivery lines. Then the adjustment is created and
     * the transaction updated. Returns the adjustment ID read after the create.
     */
    public long addRentalQuantityAdjustment(PersistentObject obj, long routeAssistantTransaction_ID) throws ServerArchipelException {
        RentalQuantityAdjustment rqa = (RentalQuantityAdjustment)obj;
        if(routeAssistantTransaction_ID > 0 && rqa.getProductListPerDistributionPoint() != null && rqa.getProductListPerDistributionPoint().getID() < 0) {
            // when implying patching and creating a plpcp, first check if there is one for the coming products
            long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(rqa.getProductListPerDistributionPoint().getDistributionPoint().getID(), rqa.getProductListPerDistributionPoint().getProduct().getID(),
                    rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(), rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            if(plpdpID > 0) {
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(plpdpID);
                pdProductListPerDistributionPoint.loadInfo(plpdp);
                rqa.getProductListPerDistributionPoint().setCountSequence(plpdp.getCountSequence());
                pdProductListPerDistributionPoint.store(rqa.getProductListPerDistributionPoint());
            }
            else {
                // if one row is inserting, the count sequence is fetched from the maxim number
                int seq = 1 + pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(rqa.getProductListPerDistributionPoint().getDistributionPoint().getID());
                rqa.getProductListPerDistributionPoint().setCountSequence((short)seq);
                plpdpID = pdProductListPerDistributionPoint.create(rqa.getProductListPerDistributionPoint());
                rqa.getProductListPerDistributionPoint().setID(plpdpID);
                // A new distribution point row also gets the standard delivery lines it lacks for
                // its product, size and finishing method.
                pdStandardDeliveryLine.createNotExistingSDL(plpdpID, rqa.getProductListPerDistributionPoint().getProduct().getID(),
                        rqa.getProductListPerDistributionPoint().getSizeDefinition().getID(), rqa.getProductListPerDistributionPoint().getFinishingMethod().getID());
            }
        }
        pdRentalQuantityAdjustment.create(rqa);
        if(routeAssistantTransaction_ID > 0 ) {
            pdRouteAssistantTransaction.updateRouteAssistantTransaction( routeAssistantTransaction_ID,  rqa);
        }
        return rqa.getID();
    }


    /**
     * Records lost business for a customer: inactivates product lists, product groups, wearers,
     * delivery lines and, when the complete customer is lost, the customer and its related records.
     */
    public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness)
            throws ServerArchipelException {

        // Lost-business dates arrive as long values; a flag start date equal to the ABS max date
        // means no flag and becomes null.
        Date inactiveDate = ABSDateUtils.fromLongToDate(lostBusiness.getLineActiveDate());
        Date flagStartDate = lostBusiness.getLflagStartDate() == ABSDateUtils.fromDateToLong(ABSDateUtils.getABSMaxDate()) ? null : ABSDateUtils.fromLongToDate(lostBusiness.getLflagStartDate());
        try {
            // Every step below reports through this proxy; it is started here and ended at the end
            // of the try block.
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();

            // Product rows are inactivated first, with -1 as activity when the lost business has
            // none, together with lost reason and competitor.
            setProductListPerCustomerInactive(proxyPL, customer.getID(),
                    lostBusiness.getActivity() != null ? lostBusiness.getActivity().getID() : -1L,
                    inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());

            // Product groups are inactivated only for a real end date, not for the ABS max date.
            if (ABSDateUtils.compareSQLDates(inactiveDate, ABSDateUtils.getABSMaxDate()) != 0) {
                pdProductGroupPerCustomer.setProductGroupPerCustomerInactive(proxyPL, customer, lostBusiness.getActivity());
            }
            // Wearers are ended only when both flags are set; the returned list holds the wearer
            // inventory IDs that were ended and drives the work order cancellation.
            if (lostBusiness.isMarkAllWearersAsInactive() && lostBusiness.isAllowInactivateWearers()) {
                pdWearer.setWearerInactive(customer, inactiveDate);
                List<Long> inactiveWearerInventories = pdWearerInventory.updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(customer.getID());

                if (lostBusiness.isCancelWorkOrders()) {
                    //cancel work orders of garments that have been made inactive.
                    for (Long inactiveWearerInventoryID : inactiveWearerInventories) {
                        garmentService.cancelOpenWorkOrders(inactiveWearerInventoryID);
                    }
                }
            }
            // Delivery lines running past the date get it as end date, and lines starting after it
            // are deleted.
            pdStandardDeliveryLine.updateStandardDeliveryLineEndDate(customer.getID(), inactiveDate, lostBusiness.getActivity());
            pdStandardDeliveryLine.deleteFutureSDLofCustomer(customer.getID(), inactiveDate, lostBusiness.getActivity());

            // The steps below run only when the whole customer is lost.
            if (lostBusiness.isLostCompleteCustomer()) {
                pdCustomer.setCustomerInactive(customer, inactiveDate);

                if (flagStartDate != null) {
                    pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customer.getID(), flagStartDate);
                    pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customer.getID(), flagStartDate);
                }
                pdWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive(proxyPL, customer, inactiveDate);

                // Contract usage 0 ends the plain contracts per customer, unless the lost business
                // asks not to touch the inactive date; any other usage ends the contract-customer
                // links, records gain/loss info and logs the ended contracts.
                if (customer.getContractUsage() == 0) {
                    if (!lostBusiness.isDontUpdInactiveDate()) {
                        pdContractsPerCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());
                    }
                } else {
                    ArrayList<Contract> updateContractsPerCustomerInactiveList
                            = setContractsPerCustomerInactive(proxyPL, customer, inactiveDate, lostBusiness.getLostReason(), lostBusiness.getCompetitor());
                    if (!ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
                        Iterator updateContractIter = updateContractsPerCustomerInactiveList.iterator();

                        ScheduledProcessLogFile logOk = null;
                        // The log lists contract code and description, sign date and start date,
                        // padded to 30, 15 and 15 characters, under a dashed line of 70.
                        logOk = new ScheduledProcessLogFile("RecordLostBusiness",
                                ABSStringUtils.getTimestampToString(new Timestamp(System.currentTimeMillis())), "_Ok", 3);
                        logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgContract"), 30, ' ')
                                + ABSStringUtils.rightPad(getResourceBundle().getString("msgSignDate"), 15, ' ')
                                + ABSStringUtils.rightPad(getResourceBundle().getString("msgStartDate"), 15, ' '));
                        logOk.addMessageLine(ABSStringUtils.rightPad("-", 70, '-'));

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

                        while (updateContractIter.hasNext()) {
                            Contract contract = (Contract) updateContractIter.next();
                            logOk.addMessageLine(ABSStringUtils.rightPad(contract.getCode() + " " + contract.getDescription(), 30, ' ')
                                    + ABSStringUtils.rightPad(dateFormat.format(contract.getSignDate()), 15, ' ')
                                    + ABSStringUtils.rightPad(dateFormat.format(contract.getStartDate()), 15, ' '));
                            ABSStringUtils.rightPad(getResourceBundle().getString("msgStartDate"), 12, ' ');
                        }
                        if (logOk != null) {
                            logOk.end();
                        }
                    }
                }
                // With mat storage and the auto flag set, put a flag on the customer's mats
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.MATSTORAGE)
                        && appServerCache.getAutoFlag(13) != null) {
                    // With mat storage and auto flag 13 configured, every mat of the customer gets
                    // the quit-mat flag at the inactive date.
                    pdUniqueItem.putFlagForQuitMat(customer.getID(), inactiveDate);
                }

                pdStop.setStopsInactive(proxyPL, customer, inactiveDate);
            }
            proxyPL.endProcess(getSession());
        } catch (ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Ends the customer's active contract links and stores lost reason and competitor on each
     * ended one. When none was active, the info goes to the customer's last inactive contract
     * links instead. Returns the ended contracts for logging.
     */
    private ArrayList<Contract> setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL,
            Customer customer, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws ServerArchipelException {
        ArrayList<Contract> updateContractsPerCustomerInactiveList = pdContractCustomer.setContractsPerCustomerInactive(proxyPL, customer, inactiveDate);

        for (Contract contract : updateContractsPerCustomerInactiveList) {
            updateGainLossOnCustContract(contract.getCustomerContractCache().getID(), lostReason, competitor);
        }

        if (ABSCollectionsUtils.isEmpty(updateContractsPerCustomerInactiveList)) {
            //If the last contract is already inactive, update gain/loss on this contract
            List<Long> lastInactiveContractCustomerList = pdContractCustomer.getLastInactiveContractCustomer(customer.getID());
            for (long lastInactiveContractCustomer : lastInactiveContractCustomerList) {
                updateGainLossOnCustContract(lastInactiveContractCustomer, lostReason, competitor);
            }
        }
        return updateContractsPerCustomerInactiveList;
    }

    /**
     * Creates or updates the gain/loss record of one contract customer; errors are only logged, so
     * one failing record does not stop the others.
     */
    private void updateGainLossOnCustContract(long contractCustomerID, GainLostReason lostReason, Competitor lostCompetitor) {
        try {
            ContractCustomerGainLoss ccGainLoss = new ContractCustomerGainLoss(contractCustomerID);
            ccGainLoss.setLostCompetitor(lostCompetitor);
            ccGainLoss.setLostReason(lostReason);
            pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(ccGainLoss);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "An exception has occurred while updating GainLoss info for contractcustomer with id " + contractCustomerID);
        }
    }

    /**
     * With the merchandise buyout module, rows that need buyout processing get the new end date
     * and are processed with their previous end date; afterwards every row of the customer,
     * limited to the activity when one is given, is inactivated with reason and competitor.
     */
    private void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL, long customerID, long activityID,
            Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws SQLException, ServerArchipelException {
        if (hasModuleMerchandiseBuyoutCharge()) {
            //BEGIN MBYO
            List<ProductListPerCustomer> plpcsWithMBYO = pdProductListPerCustomer.getPLPCsForInactivateCustomerWithMBYO(customerID, activityID, inactiveDate);
            if (!ABSSystemUtils.isEmpty(plpcsWithMBYO)) {
                MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                for (ProductListPerCustomer plpc : plpcsWithMBYO) {
                    Date oldDateInactive = plpc.getDateInactive();

                    plpc.setDateInactive(inactiveDate);

                    mbyoProcessing.processingForPLPC(plpc, oldDateInactive);
                }
            }
            //END MBYO
        }
        pdProductListPerCustomer.setProductListPerCustomerInactive(proxyPL, customerID, activityID, inactiveDate, lostReason, competitor);
    }

	
	/**
	 * Scheduled process entry point; results are written to the OK log and early exits also to the
	 * failed log. Exceptions are handled and not rethrown.
	 */
	public void averageCalculationStandardDeliveries(PlantProcess plantprocess) throws Exception {
		/*
		 * For every customer of the plant, the delivered (or to be delivered) amounts of the packing note lines
		 * of the last WEEKSAVGCALCDELSTD weeks are averaged per distribution point/product/size/finishing method,
		 * either per week or per day of week, and stored on the standard delivery lines.
		 */
        
        ScheduledProcessLogFile logOk = null;
        ScheduledProcessLogFile logFailed = null;
        long absLogProcessJobID = -1;
        int settingLogDestination = -1;
		
		try {
            // Log destination per plant: values above -1 other than 1 attach the OK log to the
            // plant process's log job, if it has one.
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
            
            if (settingLogDestination > -1 && settingLogDestination != 1)
            {
                if (plantprocess.getAbsLogProcessJob() != null)
                    absLogProcessJobID = plantprocess.getAbsLogProcessJob().getID(); 
            }
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			logOk.addMessageLinePlusNewLine("");
			
            // The failed log is always written with destination 1 and no log job.
            logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Failed", 0, -1, 1);
			
			boolean hasModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantprocess.getPlant().getCode(), ABSModules.AVERAGEBASEDSTANDARDS);
			if (!hasModule){
				String msg = getResourceBundle().getString("msgModule") + " AVERAGEBASEDSTANDARDS " + getResourceBundle().getString("msgNot_in_license");
				logOk.addMessageLinePlusNewLine(msg, 3);
				logFailed.addMessageLinePlusNewLine(msg, 3);
				return;
			}
			// WEEKSAVGCALCDELSTD sets the look-back window in weeks; AVERAGEBASEDCALC 1 averages
			// delivered amounts, any other value to-be-delivered amounts.
			int noWeeks = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "WEEKSAVGCALCDELSTD");
			int settingAvgBasedCalc = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "AVERAGEBASEDCALC");
			// Fewer than two weeks cannot give an average, so 0 or 1 stops with a message in both
			// logs.
			if (noWeeks <= 1) {
				String msg = getResourceBundle().getString(" proxyPL_Message6") + " WEEKSAVGCALCDELSTD = " + noWeeks +" . "+ getResourceBundle().getString("msgNo_Average_can");
				logOk.addMessageLinePlusNewLine(msg, 3);
				logFailed.addMessageLinePlusNewLine(msg, 3);
				return;
			}
				
			List<Customer> customers = pdCustomer.getAllCustomersForAverageCalcDelStd(plantprocess.getPlant().getID());
			if (customers == null || customers.isEmpty()) {
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString("msgNo_customers_found"));
				return;
			}
			
			Iterator<Customer> it = customers.iterator();
			Customer cust = null;
			int noRec = 0;

			while (it.hasNext()) {
				cust = it.next();
				noRec = 0;
				
				logOk.addMessageLinePlusNewLine(getResourceBundle().getString("Customer") + " " + cust.getNumber()+ " " + cust.getName());
				
				// Window runs from noWeeks weeks ago up to now; e.g. a setting of 4 looks at the
				// last four weeks.
				Date toDate = new Date(System.currentTimeMillis());
				Date fromDate = ABSDateUtils.getDatePlusWeeks(toDate, -(noWeeks));
		
				// The loop below treats lines of one distribution point, product, size and
				// finishing method as adjacent, and within them lines of one week or day as
				// adjacent; each key change closes a group.
				List<PackingNoteLine> products = pdPackingNoteLine.getAllLinesForAverageCalcDelStd(cust.getID(), fromDate, toDate, cust.getStandardsBasedOn(), settingAvgBasedCalc);
				if (products == null || products.isEmpty()) {
					logOk.addMessageLinePlusNewLine("\t"+getResourceBundle().getString("msgNo_products_found"));
				} else {
					// calculate average loop
					long prevDipID = -1L, prevProdID = -1L, prevSizeID = -1L, prevFmID = -1L;
					// Previous-line state; -1 IDs mean no line has been read yet for this
					// customer.
					int prevWeek = 0, prevYear = 0, prevDaynr = 0;
					// nrWeeks starts at 1 for the first group because its first line never takes
					// the week-change branch, as prevDipID is still -1.
					int noDelDays = 0, delAmnt = 0, nrWeeks = 1, avg = 0, weekAvg = 0, totAvg = 0;

					Iterator<PackingNoteLine> itprod = products.iterator();
					PackingNoteLine pnl = null;
					
					while (itprod.hasNext()) {
						pnl = itprod.next();
						
						// A change in any of the four keys closes the previous group.
						if (prevDipID != pnl.getPackingNote().getDistributionPoint().getID() 
								|| prevProdID != pnl.getProduct().getID() 
								|| prevSizeID != pnl.getSizeDefinition().getID() 
								|| prevFmID != pnl.getFinishingMethod().getID()) {
								
							if (prevDipID != -1) {
								// Per week: the open week's integer average is added to the total
								// and the mean over weeks is rounded up. E.g. weeks of 10 over 2
								// days and 12 over 3 days give 5 + 4 = 9 over 2 weeks, so 4.5
								// rounds up to 5.
								if (isStandardBasedOnAvgPerWeek(cust)) {
									if (noDelDays != 0)
										weekAvg = delAmnt / noDelDays;
									totAvg += weekAvg;
									if (nrWeeks != 0)
										avg = (int) ABSNumberUtils.roundUp((double) totAvg / (double) nrWeeks);
									
									logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
									logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);
									// Reset to 0 after a group closes, together with the day count
									// and the previous week, so the week change below always runs
									// for the next group and brings the week count to 1.
									nrWeeks = weekAvg = delAmnt = totAvg = noDelDays = prevWeek = prevYear = 0;
								} else {
									// Other modes: rounded-up mean per delivery day over the
									// group; e.g. 7 over 3 days gives 2.33, rounded up to 3.
									if (noDelDays != 0)
										avg = (int) ABSNumberUtils.roundUp((double) delAmnt / (double) noDelDays);
									logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
								}
								
								// Writes the average to the group's delivery lines; per day of
								// week passes the group's last day number, the other modes -1.
								noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, ((isStandardBasedOnAvgPerDayOfWeek(cust)) ? prevDaynr : -1), avg, toDate);
							}
							logOk.addMessageLinePlusNewLine("  " + getResourceBundle().getString("Product") + " " + pnl.getProduct().getCode() + " (dpID: " + pnl.getPackingNote().getDistributionPoint().getID() +")");
						}
	
						// Per day of week: a new day number closes that day's average and writes
						// it at once. E.g. lines of 4 and 6 on one day give 5 for that day; the
						// counters then restart for the next day.
						if (isStandardBasedOnAvgPerDayOfWeek(cust) && (prevDipID != -1) && prevDaynr != pnl.getPackingNote().getDayNumber()) {
							if (noDelDays != 0)
								avg = (int) ABSNumberUtils.roundUp((double) delAmnt / (double) noDelDays);
	
							logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
							noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(prevDipID, prevProdID, prevSizeID, prevFmID, prevDaynr, avg, toDate);
							delAmnt = noDelDays = 0;
						} else if (isStandardBasedOnAvgPerWeek(cust) && (prevDipID != -1) && ((prevYear != pnl.getPackingNote().getYear()) || (prevWeek != pnl.getPackingNote().getWeek()))) {
							if (noDelDays != 0)
								weekAvg = delAmnt / noDelDays;
							if (nrWeeks > 0)
								logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							// Week change: the closed week's average joins the total and the week
							// count grows by one before the counters restart.
							totAvg += weekAvg;
							nrWeeks++;
							noDelDays = delAmnt = 0;
						}
						// Each line adds its amount and counts as one delivery day.
						delAmnt += ((settingAvgBasedCalc == 1) ? pnl.getDeliveredAmount() : pnl.getToBeDeliveredAmount());
						noDelDays++;
	
						prevDipID = pnl.getPackingNote().getDistributionPoint().getID();
						prevProdID = pnl.getProduct().getID();
						prevSizeID = pnl.getSizeDefinition().getID();
						prevFmID = pnl.getFinishingMethod().getID();
						prevYear = pnl.getPackingNote().getYear();
						prevWeek = pnl.getPackingNote().getWeek();
						prevDaynr = pnl.getPackingNote().getDayNumber();
					}
					// Closes the last group after the loop; pnl is null only when no line was
					// read.
					if (pnl != null) {
						if (isStandardBasedOnAvgPerWeek(cust)) {
							weekAvg = delAmnt/noDelDays;
							totAvg += weekAvg;
							avg = (int) ABSNumberUtils.roundUp((double) totAvg / (double) nrWeeks);
							logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " WeekAvg: " + weekAvg);
							logOk.addMessageLinePlusNewLine("    TotAvg: " + totAvg + " nrWeeks: " + nrWeeks + " AVG: " + avg);
						} else {
							avg = (int) ABSNumberUtils.roundUp((double) delAmnt / (double) noDelDays);
							logOk.addMessageLinePlusNewLine("    delAmnt: " + delAmnt + " noDelDays: " + noDelDays + " AVG: " + avg);
						}

						// The last line's keys identify the group, with the same day-number rule
						// as above.
						noRec += pdStandardDeliveryLine.updateStdDelAmntForAvgCalculation(pnl.getPackingNote().getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), ((isStandardBasedOnAvgPerDayOfWeek(cust)) ? prevDaynr : -1), avg, toDate);
					}
				}
				logOk.addMessageLinePlusNewLine("================== + ");
				// Number of delivery lines updated for this customer.
				logOk.addMessageLinePlusNewLine("\t" + noRec + " " + getResourceBundle().getString("msgStandard_delivery_lines"));
				
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both logs are ended even after an early return or an exception.
			try {
                if (logOk != null)
                {
                    logOk.end();
                }
                if (logFailed != null)
                {
                    logFailed.end();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
		}
	}

	/**
	 * StandardsBasedOn 2 averages per day of week, 1 per week; any other value takes the plain
	 * mean over all delivery days of the group.
	 */
	private boolean isStandardBasedOnAvgPerDayOfWeek(Customer cust) {
		return (cust.getStandardsBasedOn() == 2);
	}

	private boolean isStandardBasedOnAvgPerWeek(Customer cust) {
		return (cust.getStandardsBasedOn() == 1);
	}

	
	/**
	 * A null uif counts as historical prices of 0.0.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException 
	{
		return calculateActualReplacementPrice(plpc,(uif != null) ? uif.getHistReplacementPriceFirstUse()  : 0.0,
				(uif != null) ? uif.getHistReplacementPriceLastUse() : 0.0);
	}
	
	/**
	 * Replacement price by the row's residual value scheme: type 1 takes the current replacement
	 * price (price type 3) found for today, 2 the historical price at first use, 3 the one at last
	 * use. A null row, no scheme, another type or no price found gives 0.0.
	 */
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, double histReplacementPriceFirstUse,double histReplacementPriceLastUse)  throws ServerArchipelException 
	{
		double replacementPrice = 0.0;
		if (plpc != null)
		{		
			ResidualValueScheme rvs = plpc.getResidualValueScheme();
			if (rvs != null)
			{
				if (rvs.getReplacementPriceType() == 1)
				{
					// Get current replacement price
					GenericPrice price = null;

					price = getPricesPDHelper().findPrice(3, plpc, new Date(System.currentTimeMillis()), false);

					if (price != null)
						replacementPrice = price.getPrice();

				} else if (rvs.getReplacementPriceType() == 2)
				{
					// Historical replacement price at first use
					replacementPrice = histReplacementPriceFirstUse;
				} else if (rvs.getReplacementPriceType() == 3)
				{
					// Historical replacement price at last use
					replacementPrice = histReplacementPriceLastUse;
				}
			}
		}

		return replacementPrice;
	}

	
	/**
	 * Ends an open temporary rent stop of the item's wearer inventory once the grace period has
	 * passed. Applies only with a positive grace setting, no lease weeks, a stored item found by
	 * ID with pool item value 2, and a non-pool item carrying a wearer inventory.
	 */
	public void setTemporaryRentStopEndDate(UniqueItem uniqueItem, Date currentDate) throws ServerArchipelException 
	{
		int tempRentStopGracePeriod = 0;
		try
		{
			
			// An unreadable setting leaves the grace period at 0, which switches the rule off.
			tempRentStopGracePeriod = systemSettingsAndModulesMgr.getIntSettingValue("TEMPRENTSTOPGRACEPERIOD");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.addToLogOnly("System setting TEMPRENTSTOPGRACEPERIOD not found !");
		}
		
		SelectionCriteria sc = new SelectionCriteria();

		// 1) Check that the item has been scanned before
		sc.addCondition("UNIQUEITEM_ID", 1, Long.valueOf(uniqueItem.getID()), 9);
		ArrayList<UniqueItem> list = pdUniqueItem.getCollection(sc);
		
		if (!list.isEmpty())
		{
			UniqueItem uiTemp = list.get(0);
	
			// This rule does not apply to preplanned rental articles (leaseweeks != null)

			if (tempRentStopGracePeriod > 0 && uniqueItem.getLeaseWeeks() == null)
			{
				if (uiTemp.getPoolItem() == 2)
				{
					// 2) A rental stop exists (start date not after the current date and end date = ABS max date), AND
					//    the current date is after the start date plus the grace period
					//    -> end the rental stop at the current date
					WearerInventory wi = (uniqueItem instanceof UniqueItemNonPool) ? ((UniqueItemNonPool) uniqueItem).getWearerInventory() : null;
					if(uniqueItem instanceof UniqueItemNonPool && wi != null)
					{
						pdWearerInventory.loadInfo(wi);
						
						// Conditions: stop started on or before currentDate, end date still the
						// ABS max date, and currentDate strictly after start plus grace days. E.g.
						// start on the 1st with 14 grace days: the 15th keeps the stop, the 16th
						// ends it.
						if ((ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopStartDate(), currentDate) != 1) &&
								(ABSDateUtils.compareSQLDates(wi.getTemporaryRentStopEndDate(), ABSDateUtils.getABSMaxDate()) ==  0) && 
								(ABSDateUtils.compareSQLDates(currentDate, ABSDateUtils.getDatePlusDays(wi.getTemporaryRentStopStartDate(), tempRentStopGracePeriod)) ==  1) ) 
						{
							wi.setTemporaryRentStopEndDate(currentDate);
							// Records which item ended the rent stop before the inventory is
							// stored.
							wi.setRentStopDeactivatedByItemID(uniqueItem.getID());
							pdWearerInventory.storeInfo(wi);									
		
						} 
					}
				}
			}
		}
	}


	/**
	 * Loads the row active on date for the four keys, or, when none exists and getDummy is set, a
	 * dummy row with billing method 3; otherwise returns null. Then fills missing current prices
	 * for types 1 (wash), 2 (rent), 3 (replacement), 4 (sales) and 9, with discounts for 1 to 4.
	 */
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean getDummy) throws ServerArchipelException
	{
		PricesPDHelper pdPrices = getPricesPDHelper();
		ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID);

		if(productListPerCustomer == null && getDummy)
		{
			productListPerCustomer = new ProductListPerCustomer();
			productListPerCustomer.setCustomerID(customerID);
			productListPerCustomer.setProduct(new Product(productID));
			productListPerCustomer.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			productListPerCustomer.setFinishingMethod(new FinishingMethod(finishingMethodID));
			productListPerCustomer.setBillingMethod(3);
		}

		if(productListPerCustomer != null)
		{
			// A wash price already set is kept. The COG-wash-separate flag is set only for this
			// lookup and switched back afterwards.
			if(productListPerCustomer.getCurrentPrice(1) == null)
			{
				// COGWash goes separately...
				pdPrices.setWashCOGPriceSeparate(true);
				productListPerCustomer.setCurrentPrice(1, pdPrices.findPrice(1, productListPerCustomer, date, false));
				productListPerCustomer.setCurrentDiscount(1, pdPrices.findDiscount(1, productListPerCustomer, date));
				pdPrices.setWashCOGPriceSeparate(false);
			}

			// With special-size charging for the customer, the rent price is looked up again on a
			// copy carrying the requested size ID even when one is already set, and no rent
			// discount is set in that case.
			boolean shouldChargeSpecialRentPrice = (pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialRentPrice(customerID));

			if (shouldChargeSpecialRentPrice)
			{
				// We have a real geneneric item product that doesn't have a real size.
				// Therefore we have to fake the sizedefinition so that we can get the correct price
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, plpcCopy, date, false));
			} else
			{
				if(productListPerCustomer.getCurrentPrice(2) == null)
				{
					productListPerCustomer.setCurrentPrice(2, pdPrices.findPrice(2, productListPerCustomer, date, false));
					productListPerCustomer.setCurrentDiscount(2, pdPrices.findDiscount(2, productListPerCustomer, date));
				}
			}

			// Same rule for the replacement price (type 3).
			boolean shouldChargeSpecialReplacementPrice = (pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialReplacementPrice(customerID));

			if (shouldChargeSpecialReplacementPrice)
			{
				// We have a real geneneric item product that doesn't have a real size.
				// Therefore we have to fake the sizedefinition so that we can get the correct price
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, plpcCopy, date, false));
			} else
			{
				if(productListPerCustomer.getCurrentPrice(3) == null)
				{
					productListPerCustomer.setCurrentPrice(3, pdPrices.findPrice(3, productListPerCustomer, date, false));
					productListPerCustomer.setCurrentDiscount(3, pdPrices.findDiscount(3, productListPerCustomer, date));
				}
			}

			// Same rule for the sales price (type 4).
			boolean shouldChargeSpecialSalesPrice = (pdPrices.hasChargeSpecialSize() && pdPrices.shouldChargeSpecialSalesPrice(customerID));

			if (shouldChargeSpecialSalesPrice)
			{
				ProductListPerCustomer plpcCopy = (ProductListPerCustomer) productListPerCustomer.makeCopy();
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, plpcCopy, date, false));
			} else
			{
	
				if(productListPerCustomer.getCurrentPrice(4) == null)
				{
					productListPerCustomer.setCurrentPrice(4, pdPrices.findPrice(4, productListPerCustomer, date, false));
					productListPerCustomer.setCurrentDiscount(4, pdPrices.findDiscount(4, productListPerCustomer, date));
				}
			}

			// Price type 9 is filled when missing; no discount is looked up for it.
			if(productListPerCustomer.getCurrentPrice(9) == null)
			{
				productListPerCustomer.setCurrentPrice(9, pdPrices.findPrice(9, productListPerCustomer, date, false));
			}
		}

		return productListPerCustomer;
	}
	
	/**
	 * Sets the COG-wash-separate flag on the helper before the lookup, so a wash price is found
	 * without the COG part.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
		PricesPDHelper pdPrices = getPricesPDHelper();
		// COGWash goes separately
		pdPrices.setWashCOGPriceSeparate(true);
		return pdPrices.findPrice(priceType, po, date, false);
	}


    /**
     * Determines the next delivery date and route stop for the delivery point of the wearer,
     * either from the delivery schemes or from the unique item route.
     */
    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID,
            long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID,
            boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
        // The start date arrives as a long value.
        Date date = ABSDateUtils.fromLongToDate(ldate);
        // Delivery point where the wearer is employed; the argument 1 is passed as the delegate
        // requires.
        long deliveryPointID = pdWearer.getDeliveryPointOfEmployment(wearerID, 1);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        // Delivery determination 0 uses delivery schemes and route stops; any other value asks the
        // unique item route logic.
        int deliveryDetermination = scanProcedures.getDeliveryDetermination();
        DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = new DTODeliveryDateWithRouteStop();
        if (deliveryDetermination == 0) {
            dtoDeliveryDateWithRouteStop.setLplannedOutDate(ABSDateUtils.fromDateToLong(getNextDeliveryDateWithRouteStop(date,
                    customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID)));
            DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // Garment merchandise (2) is used for the route stop lookup regardless of
            // typeOfMerchandise; -2 as delivery point is the fallback when the wearer's point has
            // no stop.
            RouteStop rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2,
                    true, deliveryPointID);
            if (rs == null) {
                // fall back to the route stop without a specific delivery point
                rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, departmentID, 2, true, -2L);
            }
            if (rs != null) {
                // The stop number from the route stop is set first and replaced by STOP.STOPNUMBER
                // when the stop has a positive ID.
                dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(rs.getStopNumber());
                if (rs.getRoute() != null && rs.getRoute().getID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(rs.getRoute().getID());
                    // Route number read from ROUTE.ROUTENUMBER by ROUTE_ID.
                    long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
                            Long.valueOf(rs.getRoute().getID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
                }
                if (rs.getStopID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopID(rs.getStopID());
                    long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
                            Long.valueOf(rs.getStopID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
                }
            }
            // -1 when no route stop was found.
            dtoDeliveryDateWithRouteStop.setRouteStopID(rs != null ? rs.getID() : -1L);
        } else {
            long plantID = -1L;
            // Plant for the route lookup: the customer's processing plant when asked and no row is
            // given, otherwise the plant of the row's processing business unit; -1 falls back to
            // the session's plant.
            if (useCustomerPlantWhenNoPlpc && plpcID == -1L) {
                plantID = pdCustomerActivities.getPlantIDForProcessingBUForCustomer(customerID);
            } else {
                plantID = pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpcID);
            }
            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(plantID != -1L ? plantID
                    : getSession().getCurrentBusinessUnit().getPlant().getID(), customerID, deliveryPointID,
                    departmentID, typeOfMerchandise, date, -1L, -1L, "N", false);
            // The planned date is set only when the route lookup returned one.
            if (uniqueitemroute.getPlannedOutDate() != null) {
                dtoDeliveryDateWithRouteStop.setLplannedOutDate(ABSDateUtils.fromDateToLong(uniqueitemroute.getPlannedOutDate()));
            }
            if (uniqueitemroute.getPlannedOutRoute() != null && uniqueitemroute.getPlannedOutRoute().getID() > 0L) {
                dtoDeliveryDateWithRouteStop.setPlannedOutRouteID(uniqueitemroute.getPlannedOutRoute().getID());
                long plannedOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER",
                        Long.valueOf(uniqueitemroute.getPlannedOutRoute().getID()));
                dtoDeliveryDateWithRouteStop.setPlannedOutRouteNumber(plannedOutRouteNumber);
            }
            // Stop number from the last out stop, replaced by STOP.STOPNUMBER when that stop has a
            // positive ID.
            if (uniqueitemroute.getLastOutStop() != null) {
                dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(uniqueitemroute.getLastOutStop().getStopNumber());
                if (uniqueitemroute.getLastOutStop().getID() > 0L) {
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopID(uniqueitemroute.getLastOutStop().getID());
                    long plannedOutRouteStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER",
                            Long.valueOf(uniqueitemroute.getLastOutStop().getID()));
                    dtoDeliveryDateWithRouteStop.setPlannedOutStopNumber(plannedOutRouteStop);
                }
            }
            dtoDeliveryDateWithRouteStop.setRouteStopID(uniqueitemroute.getPlannedOutRS() != null
                    ? uniqueitemroute.getPlannedOutRS().getID() : -1L);
        }
        return dtoDeliveryDateWithRouteStop;
    }

	/**
     * Creates the requested log file. - Static. Can be used either inside the class or
     * in outside classes.
     *
     * @return reference to the File object.
     */
    public static synchronized File createLogFile(String fileName, String directoryName){
        String logMask = ABSFileUtils.getUniqueMaskForLogFile();
        fileName = fileName + "_" + logMask + ".log";
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directoryName;
        } else {
            folder = directoryName;
        }
        HelperTools.makeFolder(folder);
        return new File(folder,fileName);
    }
    
    /**
     * Returns a new list sorted by product code; the caller's list object is not reordered.
     */
    public ArrayList<ProductListPerCustomer> sortByProductCodes(ArrayList<ProductListPerCustomer> products){

       products = products.stream().sorted(
             (p1, p2)->p1.getProduct().getCode().compareTo(p2.getProduct().getCode())).
             collect(Collectors.toCollection(ArrayList::new));
      return products;
    }
    
    /**
     * Sorts in place, ascending by the count sequence of each line's distribution point row.
     */
    public void sortbyPlpdCountSequence(ArrayList<StandardDeliveryLine> standardDeliveryLines){
        standardDeliveryLines.sort((p1, p2)-> Integer.valueOf(
                p1.getProductListPerDistrPoint().getCountSequence()).
                compareTo(Integer.valueOf(p2.getProductListPerDistrPoint().getCountSequence()))); 
    }
    
    /**
     * Shows the message on the listener and appends it with CRLF to fw when given; write errors
     * are only logged.
     */
    public void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message){
        proxyPL.setMessage(message);
        if (fw!=null) {
            try {
                fw.write(message + "\r\n");
            } catch (IOException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }
        }
    }
    /**
     * Writes the message to the log at level 1; errors adding the line are only logged.
     */
    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, final String message){
        proxyPL.setMessage(message);
        if (logFile!=null) {
            try {
                logFile.addMessageLinePlusNewLine(message, 1);
            } catch (ServerArchipelException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }
        }
    }     
    /**
     * Error variant at level 3; unlike showMessage the listener may be null here.
     */
    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, final String message){
        if (proxyPL!=null) {
            proxyPL.setErrorMessage(message);
        }
        if (logFile!=null) {
            try {
                logFile.addMessageLinePlusNewLine(message, 3);
            } catch (ServerArchipelException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
            }
        }
    }     
    /**
     * Creates one extra rent price per size billing group of the product's group, priced with that
     * group's surcharge; the argument itself is not written. E.g. 10.00 with a surcharge of 15
     * gives 10.00 * 115 / 100 = 11.50.
     */
    public void createSpecialGeneralRentPrices(GeneralRentPrice generalRentPrice) throws ServerArchipelException {
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalRentPrice.getProduct().getID());
        List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) { 
        	GeneralRentPrice generalRentPriceSpecial = (GeneralRentPrice)generalRentPrice.makeCopy();
        	generalRentPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
        	double price = generalRentPriceSpecial.getPrice();
        	generalRentPriceSpecial.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100d);
        	pdGeneralRentPrice.create(generalRentPriceSpecial);
       	}
    }  
    
    /**
     * Same as the rent variant for sales prices: one surcharged copy per size billing group of the
     * product's group.
     */
    public void createSpecialGeneralSalesPrices(GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalSalesPrice.getProduct().getID());
        List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) { 
        	GeneralSalesPrice generalSalesPriceSpecial = (GeneralSalesPrice)generalSalesPrice.makeCopy();
        	generalSalesPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
        	double price = generalSalesPriceSpecial.getPrice();
        	generalSalesPriceSpecial.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100d);
        	pdGeneralSalesPrice.create(generalSalesPriceSpecial);
       	}
    }    
    
    /**
     * Same as the rent variant for replacement prices.
     */
    public void createSpecialGeneralReplacementPrices(GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(generalReplacementPrice.getProduct().getID());
        List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) { 
        	GeneralReplacementPrice generalReplacementPriceSpecial = (GeneralReplacementPrice)generalReplacementPrice.makeCopy();
        	generalReplacementPriceSpecial.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
        	double price = generalReplacementPriceSpecial.getPrice();
        	generalReplacementPriceSpecial.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100d);
        	pdGeneralReplacementPrice.create(generalReplacementPriceSpecial);
       	}
    }        
    

    /**
     * Runs only with the charge-special-size module and a contract price list whose contract uses
     * size surcharge pricing. SIZESPECIALCHARGEOPTIONS decides per price type whether surcharge
     * copies are made; it counts as 0 when unreadable.
     */
    public void createSpecialSizePrices(GeneralPriceList gpl) throws ServerArchipelException {	
		int ssSizeSpecialChargeOptions = 0;
	    
	    try {
	    	ssSizeSpecialChargeOptions = systemSettingsAndModulesMgr.getIntSettingValue("SIZESPECIALCHARGEOPTIONS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			ssSizeSpecialChargeOptions = 0;
		}

	    boolean contractUsesProdSizeSurchargePricing = gpl.getContractPriceList()!=null?gpl.getContractPriceList().getContract().isUseProdSizeSurchargePricing():false;
	    
	    if (hasModuleChargeSpecialSize() && contractUsesProdSizeSurchargePricing) {
	        // 2 = rent, 3 = replacement, 4 = sales
	        switch (gpl.getPriceType()){
	            case 2:
	            	createSpecialSizeRentPrice(gpl, ssSizeSpecialChargeOptions);
	            break;
	            case 3:
	            	createSpecialSizeReplacementPrice(gpl, ssSizeSpecialChargeOptions);
	            break;
	            case 4:
	            	createSpecialSizeSalesPrice(gpl, ssSizeSpecialChargeOptions);
	            break;
	            default:
	            break;
	        }        
	    }
    }
    
    /**
     * For each star-size rent line of the price list, writes surcharged copies when the option
     * allows rent prices.
     */
    private void createSpecialSizeRentPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
        if (PriceTypeBySSChargeSpecialSize.isForRentPrice(ssSizeSpecialChargeOptions)) {
        	List<GeneralRentPrice> priceStarRentList = getStarGeneralRentPrices(gpl, gpl.getPriceLines());
        	if (!priceStarRentList.isEmpty()) {
                for (GeneralRentPrice priceStar : priceStarRentList) {
                	createSpecialGeneralRentPrices(priceStar);
    		    }
        		}
        }
    }
    
    /**
     * Same for replacement price lines.
     */
    private void createSpecialSizeReplacementPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
        if (PriceTypeBySSChargeSpecialSize.isForReplacementPrice(ssSizeSpecialChargeOptions)) {
        	List<GeneralReplacementPrice> priceStarReplList = getStarGeneralReplacementPrices(gpl, gpl.getPriceLines());
        	if (!priceStarReplList.isEmpty()) {
                for (GeneralReplacementPrice priceStar : priceStarReplList) {
                	createSpecialGeneralReplacementPrices(priceStar);
    		    }
        		}
        }
    }
    
    /**
     * Same for sales price lines.
     */
    private void createSpecialSizeSalesPrice(GeneralPriceList gpl, int ssSizeSpecialChargeOptions) throws ServerArchipelException {
        if (PriceTypeBySSChargeSpecialSize.isForSalesPrice(ssSizeSpecialChargeOptions)) {
        	List<GeneralSalesPrice> priceStarSalesList = getStarGeneralSalesPrices(gpl, gpl.getPriceLines());
        	if (!priceStarSalesList.isEmpty()) {
                for (GeneralSalesPrice priceStar : priceStarSalesList) {
                	createSpecialGeneralSalesPrices(priceStar);
    		    }
        		}
        }
    }    

    /**
     * Returns the lines whose size code is "*", after setting the given price list on those same
     * objects; no copies are made.
     */
    private List<GeneralRentPrice> getStarGeneralRentPrices(GeneralPriceList generalPriceList, List<GeneralRentPrice> generalRentPrices){
        List<GeneralRentPrice> priceStarList = new ArrayList<>();
        for(GeneralRentPrice price: generalRentPrices){
            if ("*".equals(price.getSizeDefinition().getCode())) {
                GeneralRentPrice grpStar = price;
                grpStar.setGeneralPriceList(generalPriceList);
                priceStarList.add(grpStar);
            }
        }
        return priceStarList;
    }    
    
    private List<GeneralSalesPrice> getStarGeneralSalesPrices(GeneralPriceList generalPriceList, List<GeneralSalesPrice> generalSalesPrices){
        List<GeneralSalesPrice> priceStarList = new ArrayList<>();
        for(GeneralSalesPrice price: generalSalesPrices){
            if ("*".equals(price.getSizeDefinition().getCode())) {
                GeneralSalesPrice gspStar = price;
                gspStar.setGeneralPriceList(generalPriceList);
                priceStarList.add(gspStar);
            }
        }
        return priceStarList;
    }        

    private List<GeneralReplacementPrice> getStarGeneralReplacementPrices(GeneralPriceList generalPriceList, List<GeneralReplacementPrice> generalReplacementPrices){
        List<GeneralReplacementPrice> priceStarList = new ArrayList<>();
        for(GeneralReplacementPrice price: generalReplacementPrices){
            if ("*".equals(price.getSizeDefinition().getCode())) {
                GeneralReplacementPrice grpStar = price;
                grpStar.setGeneralPriceList(generalPriceList);
                priceStarList.add(grpStar);
            }
        }
        return priceStarList;
    }        
    
    /**
     * Refuses deletion while product conversions, wearer inventories, delivery variations, more
     * than one standard delivery line or, with the module, unique service items depend on the row.
     * Otherwise handles residential filters, removes the row and writes the dispenser removal
     * transactions.
     */
    public void deleteProductListPerCustomer(long id) throws ServerArchipelException {
    	
    	// checks
    	ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer(id);
    	pdProductListPerCustomer.loadInfo(productListPerCustomer);

    	// Each check throws with the dependent record count in the message; the checks run in this
    	// order and the first one that finds records stops the deletion.
    	int noOfDependentRec = pdProductConversion.getNumberOfDependentRecords(productListPerCustomer); 
	    if(noOfDependentRec>0){
	        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgCancelProdConv"), getResourceBundle().getString("msgCannot_delete_"));
	    }
	    // 1 = wearer inventories
	    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 1); 
	    if(noOfDependentRec>0){
	        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgwearer_inventories"), getResourceBundle().getString("msgCannot_delete_"));
	    }
	    // 2 = delivery variations
	    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 2);
	    if(noOfDependentRec>0){
	        throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgdelivery_variations"), getResourceBundle().getString("msgCannot_delete_"));
	    }
	    // 3 = standard deliveries
	    noOfDependentRec = pdProductListPerCustomer.getNumberOfDependentRecords(productListPerCustomer, 3);
	    
	    if (noOfDependentRec>1) {
	        // a single standard delivery record does not block the removal
        	throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgstandard_delivery"), getResourceBundle().getString("msgCannot_delete_"));
	    }
        // Unique service items are checked only with the unique item service module.
        if (hasModuleUniqueItemService()) {
        	checkDeletePLPCForUniqueItemService(productListPerCustomer);
        }    
	    
	    // Residential Services
	    processDeletingOrInactivatingResidentialPLPC(productListPerCustomer, true);
    	// delete
        pdProductListPerCustomer.remove(id);
        
        // Garment Dispensers
        boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());
        boolean sizeStar = false;
        pdCustomer.loadInfo(productListPerCustomer.getCustomer());       
        // bExists is read after the removal, so it tells whether another row for this customer and
        // product remains; sizeStar is passed as false and recomputed inside.
        processRemovingPLPCForGarmentDispenser(productListPerCustomer, bExists, sizeStar);
    }	       


	// check if there are unique items linked to this PLPC

	private void checkDeletePLPCForUniqueItemService(ProductListPerCustomer plpc) throws ServerArchipelException {

		// Checks only products whose unique item service type is 1. A row active today blocks
		// deletion when any service items exist; an ended row blocks only when no other active row
		// with the same keys exists. Rows starting after today or ending today are not checked.
		pdProduct.loadUniqueItemServiceInfo(plpc.getProduct());
		if (plpc.getProduct().getUniqueItemService() != null 
				&&	plpc.getProduct().getUniqueItemService().getType() == 1) {
			int noOfDependentRec = 0;
			Date today = java.sql.Date.valueOf(LocalDate.now());
			if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), today) <= 0 && 
					ABSDateUtils.compareSQLDates(plpc.getDateInactive(), today) > 0) {
				
			noOfDependentRec = pdUniqueItem.countUniqueItemsServicePerPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
			if(noOfDependentRec > 0)
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgUnique_ServiceItems"), 
							(getResourceBundle().getString("msgCannot_delete_") + " " + getResourceBundle().getString("msgDelete_UniqueServiceItems")));
			} else if (ABSDateUtils.compareSQLDates(plpc.getDateInactive(), today) < 0) {
				boolean bExistsActivePLPC = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID(), 
						plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID() );
				noOfDependentRec = pdUniqueItem.countUniqueItemsServicePerPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
				if(!bExistsActivePLPC && noOfDependentRec > 0)
					throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + noOfDependentRec + " " + getResourceBundle().getString("msgUnique_ServiceItems"), 
								(getResourceBundle().getString("msgCannot_delete_") + " " + getResourceBundle().getString("msgDelete_UniqueServiceItems")));
				
			}
		}
			
	}

	/**
	 * For garment products of a dispenser customer: type 34 for each size no longer used by any
	 * row (each real product size when the row had the star size), and type 32 when the customer
	 * has no row left for the product.
	 */
	protected void processRemovingPLPCForGarmentDispenser(ProductListPerCustomer productListPerCustomer, boolean bExists, boolean sizeStar)  throws ServerArchipelException {

		if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {
			pdProduct.loadInfo(productListPerCustomer.getProduct());
			int iProductTypeMerchandise = productListPerCustomer.getProduct().getTypeOfMerchandise();
			if (iProductTypeMerchandise == 2) {
				boolean bExistsSize = false;
				pdSizeDefinition.loadInfo(productListPerCustomer.getSizeDefinition());
				if (productListPerCustomer.getSizeDefinition().getCode().equals("*")) {
					sizeStar = true;
					List sizes = pdProductSize.loadAll(productListPerCustomer.getProduct().getID());
					if (sizes != null) {
						Iterator it = sizes.iterator();
						while (it.hasNext()) {
							ProductSize productSize = (ProductSize) it.next();
							if (!productSize.getCode().equals("*")) {
								bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productSize.getID());
								if (!bExistsSize) {
									createGDTransaction(34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, productSize.getLegacySizeCode() != null ? productSize.getLegacySizeCode() : productSize.getCode(), null, null, productListPerCustomer.getProduct().getID());
								}
							}
						}
					}
				}
				if (!sizeStar) {
					bExistsSize = pdProductListPerCustomer.extstsProductListPerCustomer(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID());
					if (!bExistsSize) {
						createGDTransaction(34, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, productListPerCustomer.getSizeDefinition().getLegacySizeCode() != null ? productListPerCustomer.getSizeDefinition().getLegacySizeCode() :productListPerCustomer.getSizeDefinition().getCode(), null, null, productListPerCustomer.getProduct().getID());
					}
				}
				if (!bExists) {
					createGDTransaction(32, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), -1, null, null, null, productListPerCustomer.getProduct().getID());
				}
			}
		}

	}

	/**
	 * Only when the customer's client filter assignment setting is 2. For the standard row,
	 * exactly one non-standard finishing method must remain: a 0 from the lookup throws, a
	 * positive ID is made the standard and its filters are moved. For a non-standard row, its own
	 * finishing method's filters are moved to the standard method and removed.
	 */
	protected void processDeletingOrInactivatingResidentialPLPC(ProductListPerCustomer productListPerCustomer, boolean delete) throws ServerArchipelException {

		Customer customer = productListPerCustomer.getCustomer();
		int clientFilter = pdCustomerResidentialSettings.getClientFilterAssignProductForCustomer(customer.getID());
		if(clientFilter == 2){
			long customerID = customer.getID();
			Product product = productListPerCustomer.getProduct();
			long productID = product.getID();
			if (productListPerCustomer.getClientFilterStandardProductFm() == 1 ) { // standard PLPC
																				  
				ABSResourceBundle resPLPC = getResourceBundle("ProductListPerCustomer_Res");
				long nonStandardFMID = pdProductListPerCustomer.getSingleNotStandardProductFinishingMethod(customerID, productID);
				// 0 means several non-standard rows exist; the message differs for delete and
				// inactivate. A negative ID leaves everything unchanged.
				if(nonStandardFMID == 0L)
					throw new ServerArchipelException(resPLPC.getString("msgThere_areMultipleNotStandardPLPC") + "\r\n" +
										( delete ? resPLPC.getString("msgStandardFMDelete_NotAllowed") :
												  resPLPC.getString("msgStandardFMInactive_NotAllowed"))
							);
				if(nonStandardFMID > 0){ // there is a single non standard PLPC
										// set it as the new standard PLPC 

					pdProductListPerCustomer.updateStandardForProduct(nonStandardFMID);					
					
					// remove all client filters related to this finishing method
					removeAllClientProductFMFilter(customerID, productID, nonStandardFMID);				
				}
			} else {
				// remove all client filters related to this finishing method
				removeAllClientProductFMFilter(customerID, productID, productListPerCustomer.getFinishingMethod().getID());				
			}			
		}		
	}
	
	/**
	 * Each client using the given finishing method has its URI pointed at the customer's standard
	 * finishing method, then every filter row for the given method is removed. In the standard-row
	 * case this runs after updateStandardForProduct, so the standard lookup sees that update.
	 */
	protected void removeAllClientProductFMFilter(long customerID, long productID, long nonStandardFMID) 
				throws ServerArchipelException{
														 
		long finishingMethodID = pdProductListPerCustomer.getStandardFinishingMethodForCustomer(customerID, productID);
		ArrayList<Long> clientIDs = pdClientProdFinishingMethod.getALLClientProductFinishingMethodFilter(customerID, productID, nonStandardFMID);
		for( long clinetID: clientIDs ){
			// update uri to the standard finishing method
			pdClientProdFinishingMethod.updateURIBeforeRemove(clinetID, productID, nonStandardFMID, finishingMethodID);
		}
		// remove client product filter entries for this finishing method
		pdClientProdFinishingMethod.removeAllForPLPC(customerID, productID, nonStandardFMID);		
	}

    /**
     * Labels for rent types 1 to 8; any other value gives an empty string.
     */
    public String getTypeOfRentDesc(ABSResourceBundle res, int type) {
        switch (type) {
            case 1:
                return res.getString("Circulating_Inventory");
            case 2:
                return res.getString("Changes_per_week");
            case 3:
                return res.getString("Overuse");
            case 4:
                return res.getString("Frequency");
            case 5:
                return res.getString("Underuse");
            case 6:
                return res.getString("lblLease");
            case 7:
                return res.getString("lblCirculating_InventorySplit");
            case 8:
                return res.getString("Invoice_Frequency");
            default:
                return "";
        }
    }

    /**
     * Invoice frequency labels: 10 weekly, 40 four-weekly, 110 monthly; other values give an empty
     * string.
     */
    public String getInvoiceFrequencyDesc(ABSResourceBundle res, int frequencyNumber) {
        switch (frequencyNumber) {
            case 10:
                return res.getString("Weekly");
            case 40:
                return res.getString("4Weekly");
            case 110:
                return res.getString("Monthly");
            default:
                return "";
        }

    }

    /**
     * Wash price type labels for 1, 2, 4 and 5; other values, including 3, give an empty string.
     */
    public String getPriceTypeWashDesc(ABSResourceBundle res, int type) {
        switch (type) {
            case 1:
                return res.getString("lblAll");
            case 2:
                return res.getString("lblCOGonly");
            case 4:
                return res.getString("lblSplitPrice");
            case 5:
                return res.getString("lblHeavySoil");
            default:
                return "";
        }
    }
    
	/**
	 * With special-size charging and a contract using size surcharge pricing, missing size billing
	 * groups are filled in and surcharge copies of star-size prices are appended to the caller's
	 * list before everything is saved through PricesPDHelper.
	 */
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException {
		if (hasModuleChargeSpecialSize() && contract.isUseProdSizeSurchargePricing() && prices != null) {
			// set SizeBillingGroup default for all size prices
			setSizeBillingGroup(prices);
			List<GenericPrice> specialPrices = buildSpecialGeneralPrices(prices);
			prices.addAll(specialPrices);
		}
		IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		return pricesPDHelper.saveAllGeneralContractPrices(priceType, contract, prices);
	}

	/**
	 * Walks the list until the first entry that is not a general rent, sales or replacement price;
	 * entries already carrying a group are skipped. Star-size prices get the standard group, other
	 * sizes the product size's default group.
	 */
	private void setSizeBillingGroup(List prices) throws ServerArchipelException {
		for (GenericPrice price : (ArrayList<GenericPrice>) prices) {
			if (price instanceof GeneralRentPrice || price instanceof GeneralSalesPrice || price instanceof GeneralReplacementPrice) {
				long sizeStarID = pdSizeDefinition.getSizeStarID();
				SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
				if (price instanceof GeneralRentPrice) {
					GeneralRentPrice rentPrice = (GeneralRentPrice) price;
					if (rentPrice.getSizeBillingGroup() != null) {
						continue;
					}
					if (rentPrice.getSizeDefinition().getID() == sizeStarID) {
						rentPrice.setSizeBillingGroup(standardSizeBillingGroup);
					} else {
						rentPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID()));
					}
				}
				if (price instanceof GeneralSalesPrice) {
					GeneralSalesPrice salesPrice = (GeneralSalesPrice) price;
					if (salesPrice.getSizeBillingGroup() != null) {
						continue;
					}
					if (salesPrice.getSizeDefinition().getID() == sizeStarID) {
						salesPrice.setSizeBillingGroup(standardSizeBillingGroup);
					} else {
						salesPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID()));
					}
				}				
				if (price instanceof GeneralReplacementPrice) {
					GeneralReplacementPrice replacementPrice = (GeneralReplacementPrice) price;
					if (replacementPrice.getSizeBillingGroup() != null) {
						continue;
					}
					if (replacementPrice.getSizeDefinition().getID() == sizeStarID) {
						replacementPrice.setSizeBillingGroup(standardSizeBillingGroup);
					} else {
						replacementPrice.setSizeBillingGroup(productService.getDefaultSizeBillingGroupForProductSize(replacementPrice.getProduct().getID(), replacementPrice.getSizeDefinition().getID()));
					}
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Collects surcharge copies for every rent, sales and replacement price; other price kinds add
	 * nothing.
	 */
	private List<GenericPrice> buildSpecialGeneralPrices(List prices) throws ServerArchipelException {
		List<GenericPrice> specialPrices = new ArrayList();
		for (GenericPrice price : (ArrayList<GenericPrice>) prices) {
			if (price instanceof GeneralRentPrice) {
				GeneralRentPrice rentPrice = (GeneralRentPrice) price;
				specialPrices.addAll( buildSpecialGeneralRentPrices(rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice));
			} else if (price instanceof GeneralSalesPrice) {
				GeneralSalesPrice salesPrice = (GeneralSalesPrice) price;
				specialPrices.addAll( buildSpecialGeneralSalesPrices(salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getCode(), salesPrice));
			} else if (price instanceof GeneralReplacementPrice) {
				GeneralReplacementPrice replacementPrice = (GeneralReplacementPrice) price;
				specialPrices.addAll( buildSpecialGeneralReplacementPrices(replacementPrice.getProduct().getID(), replacementPrice.getSizeDefinition().getCode(), replacementPrice));
			}
		}
		return specialPrices;
	}

	/**
	 * Only for the star size when SIZESPECIALCHARGEOPTIONS allows rent; one copy per size billing
	 * group of the product's group, priced with its surcharge. E.g. 8.00 with 25 gives 10.00.
	 * Otherwise returns an empty list.
	 */
	public List<GenericPrice> buildSpecialGeneralRentPrices(long productID, String sizeCode, GeneralRentPrice generalRentPrice) throws ServerArchipelException {
		List<GenericPrice> specialRentPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())) {
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralRentPrice generalRentPriceCopy = (GeneralRentPrice)generalRentPrice.makeCopy();
				generalRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = generalRentPriceCopy.getPrice();
				generalRentPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
				specialRentPrices.add(generalRentPriceCopy);
			}
		}
		return specialRentPrices;
	}

	/**
	 * Sales variant of the same rule.
	 */
	public List<GenericPrice> buildSpecialGeneralSalesPrices(long productID, String sizeCode, GeneralSalesPrice generalSalesPrice) throws ServerArchipelException {
		List<GenericPrice> specialSalesPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralSalesPrice generalSalesPriceCopy = (GeneralSalesPrice)generalSalesPrice.makeCopy();
				generalSalesPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = generalSalesPriceCopy.getPrice();
				generalSalesPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
				specialSalesPrices.add(generalSalesPriceCopy);
			}
		}
		return specialSalesPrices;
	}

	/**
	 * Replacement variant of the same rule.
	 */
	public List<GenericPrice> buildSpecialGeneralReplacementPrices(long productID, String sizeCode, GeneralReplacementPrice generalReplacementPrice) throws ServerArchipelException {
		List<GenericPrice> specialReplacementPrices = new ArrayList();
		if ("*".equals(sizeCode) && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(productID);
			List<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
				GeneralReplacementPrice generalReplacementPriceCopy = (GeneralReplacementPrice)generalReplacementPrice.makeCopy();
				generalReplacementPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = generalReplacementPriceCopy.getPrice();
				generalReplacementPriceCopy.setPrice(price * (100 + sizeBillGroupPerPG.getSurchargePercentage()) / 100);
				specialReplacementPrices.add(generalReplacementPriceCopy);
			}
		}
		return specialReplacementPrices;
	}

	/**
	 * Setting read for the session's plant; any error is logged and gives 0.
	 */
	private int getSSSizeSpecialChargeOptions() {
		Plant plant = getSession().getCurrentBusinessUnit().getPlant();
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(plant, "SIZESPECIALCHARGEOPTIONS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return 0;
		}
	}

	/**
	 * Loads the general and contract price lists of the contract; errors are logged and give null.
	 */
	public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
		List<GeneralPriceList> priceLists = null;
		try {
			priceLists = pdGeneralPriceList.loadBothPricelists(sc, contractID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return priceLists;
	}

	/**
	 * Collects the prices of every type 9 price list of the contract for this row, valid from
	 * today to the ABS max date.
	 */
	public ArrayList<GenericPrice> getAllGeneralImageCarePricesForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException {
		List<GenericPrice> contractAllPrice = new ArrayList<>();
		List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9).collect(Collectors.toList());
		Date date = new java.sql.Date(System.currentTimeMillis());

		for (GeneralPriceList gpl : contractInsurancePriceLists) {
			contractAllPrice.addAll(getPricesPDHelper().findAllGeneralPrices(9, gpl, plpc, date, ABSDateUtils.getABSMaxDate(), true, true));
		}
		return (ArrayList<GenericPrice>) contractAllPrice;
	}

	/**
	 * Returns the first type 9 price found across the contract's type 9 lists for today, or null.
	 */
	public GenericPrice findGenericInsurancePriceForContractProduct(ProductListPerCustomer plpc, long contractID) throws ServerArchipelException {
		GenericPrice genericPrice = null;
		List<GeneralPriceList> contractPriceLists = getContractPriceLists(new SelectionCriteria(), contractID);
		List<GeneralPriceList> contractInsurancePriceLists = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9).collect(Collectors.toList());
		Date date = new java.sql.Date(System.currentTimeMillis());

		for (GeneralPriceList gpl : contractInsurancePriceLists) {
			genericPrice = getPricesPDHelper().findGeneralPrice(9, gpl, plpc, date, true, false);
			if (genericPrice != null) {
				break;
			}
		}
		return genericPrice;
	}




	/**
	 * This method fetches the compliancy of common products
	 * between customers and contract     
	 * @param contractID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOCustomerContractCompliancy> getCommonProductsPricingCompliancy(long contractID) throws ServerArchipelException{
		// The contract's pricing attributes decide which price and discount types each customer
		// must cover; getPriceTypesFromAttributes splits them into the two lists.
		List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
		List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
		List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();
		getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
				discountTypeContractAttributes);
		// Starts from every customer with contract products, each with its current pricing flag.
		List<DTOCustomerContractCompliancy> commonPricingCompliancy = pdContractProduct
				.getAllCustomersWithContractProducts(contractID,priceTypeContractAttributes,discountTypeContractAttributes);
		if (ABSCollectionsUtils.isEmpty(commonPricingCompliancy)){
			return new ArrayList<DTOCustomerContractCompliancy>();
		}
		// Only customers that are still pricing-compliant take part in the batch lookups below.
		List<Long> customerIdWithPricingGroupCompliantList = commonPricingCompliancy.stream()
		.filter(DTOCustomerContractCompliancy::isPricingGroupCompliant)
		.map(p -> p.getID())
		.collect(Collectors.toList());
		Map<Long, List<Integer>> customerPriceTypeForCPLMap = getCustomerPriceTypeForCPLMap(priceTypeContractAttributes,
				customerIdWithPricingGroupCompliantList);
		Map<Long, List<Integer>> customerPriceTypeForDPLMap = getCustomerPriceTypeForDPLMap(
				discountTypeContractAttributes, customerIdWithPricingGroupCompliantList);
		// Loss and SR charge percentage checks apply only when the contract names those
		// attributes.
		boolean useLossChargePercentage = priceAttributesForContract
				.contains(IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE.getName());
		boolean useSRChargePercentage = priceAttributesForContract
				.contains(IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE.getName());
		Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = getCompliantForChargePercentagesMap(
				contractID, customerIdWithPricingGroupCompliantList, useLossChargePercentage, useSRChargePercentage);
		// Caches, per price type, the customers that have a customer price, so each type is
		// queried once for the whole customer list.
		Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice = new HashMap<Integer, List<Long>>();
		Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice = new HashMap<Integer, List<Long>>();
		// Each check may switch the customer's pricing flag to false; the later checks return
		// early once it is false.
		for (DTOCustomerContractCompliancy customer : commonPricingCompliancy) {
			List<Integer> priceTypeForCPL = customerPriceTypeForCPLMap.get(customer.getID());
			if (!ABSCollectionsUtils.isEmpty(priceTypeForCPL)){
				checkCustomerPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForCPL, contractID,
						priceTypeCustIdsHasCustomerPrice, customer);
				
			}
			List<Integer> priceTypeForDPL = customerPriceTypeForDPLMap.get(customer.getID());
			if (!ABSCollectionsUtils.isEmpty(priceTypeForDPL)) {
				checkDiscountPriceLists(customerIdWithPricingGroupCompliantList, priceTypeForDPL, contractID,
						priceTypeCustIdsHasCustomerDiscountPrice, customer);
			}
			
			checkChargePercentages(customer, compliantForChargePercentagesMap, useLossChargePercentage, useSRChargePercentage);
			
		}
		return commonPricingCompliancy;
	}

	/**
	 * An empty discount type list skips the query and gives an empty map.
	 */
	private Map<Long, List<Integer>> getCustomerPriceTypeForDPLMap(List<Integer> discountTypeContractAttributes,
			List<Long> customerIdWithPricingGroupCompliantList) throws ServerArchipelException {
		Map<Long, List<Integer>> customerPriceTypeForDPLMap = new HashMap<Long, List<Integer>>();
		if (!discountTypeContractAttributes.isEmpty()) {
			customerPriceTypeForDPLMap = pdContractPriceList.getPriceTypeForCustomerDiscountListAttached(discountTypeContractAttributes,
					customerIdWithPricingGroupCompliantList);
		}
		return customerPriceTypeForDPLMap;
	}

	/**
	 * An empty price type list skips the query and gives an empty map.
	 */
	private Map<Long, List<Integer>> getCustomerPriceTypeForCPLMap(List<Integer> priceTypeContractAttributes,
			List<Long> customerIdWithPricingGroupCompliantList) throws ServerArchipelException {
		Map<Long, List<Integer>> customerPriceTypeForCPLMap = new HashMap<Long, List<Integer>>();
		if (!priceTypeContractAttributes.isEmpty()){
			customerPriceTypeForCPLMap = pdContractPriceList.getPriceTypeForCustomersPriceListAttached(priceTypeContractAttributes,
					customerIdWithPricingGroupCompliantList);
		}
		return customerPriceTypeForCPLMap;
	}

	/**
	 * Loaded only when at least one charge percentage attribute is used; otherwise an empty map.
	 */
	private Map<Long, DTOCompliantForChargePercentages> getCompliantForChargePercentagesMap(long contractID,
			List<Long> customerIdWithPricingGroupCompliantList, boolean useLossChargePercentage,
			boolean useSRChargePercentage) throws ServerArchipelException {
		Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap = new HashMap<Long, DTOCompliantForChargePercentages>();
		if (useLossChargePercentage || useSRChargePercentage){
			compliantForChargePercentagesMap = pdContractPriceList.getCompliantForChargePercentagesInfo(
					contractID, customerIdWithPricingGroupCompliantList);
		}
		return compliantForChargePercentagesMap;
	}

	/**
	 * An empty map means no charge percentage data to check; a customer missing from a non-empty
	 * map counts as compliant.
	 */
	private void checkChargePercentages(DTOCustomerContractCompliancy customer,
			Map<Long, DTOCompliantForChargePercentages> compliantForChargePercentagesMap,
			boolean useLossChargePercentage, boolean useSRChargePercentage) {
		if (!customer.isPricingGroupCompliant()){
			return;
		}
		if (!compliantForChargePercentagesMap.isEmpty()) {
			DTOCompliantForChargePercentages dtoCompliantForChargePercentages = compliantForChargePercentagesMap
					.get(customer.getID());
			boolean isCompliantForChargePercentages = (dtoCompliantForChargePercentages == null) ? true :
						isCompliantForChargePercentages(dtoCompliantForChargePercentages, 
								useLossChargePercentage, useSRChargePercentage); 
			if (!isCompliantForChargePercentages) {
				customer.setPricingGroup(false);
			}
		}
	}

	/**
	 * Compliant when each used counter equals the counter to match; e.g. with both used, loss 3 of
	 * 3 and SR 2 of 3 gives false.
	 */
	public boolean isCompliantForChargePercentages(DTOCompliantForChargePercentages dtoCompliantForChargePercentages,
			boolean useLossChargePercentage, boolean useSRChargePercentage) {
		boolean resultLossChargePercentage = true;
		if (useLossChargePercentage) {
			resultLossChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterLossChargePercentage() == dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
		}
		boolean resultSRChargePercentage = true;
		if (useSRChargePercentage) {
			resultSRChargePercentage = dtoCompliantForChargePercentages.getCompliancyCounterSrChargePercentage() == dtoCompliantForChargePercentages.getCompliancyCounterToMatch();
		}
		return resultLossChargePercentage && resultSRChargePercentage;
	}

	/**
	 * Queries each discount type once and caches the customer IDs; stops at the first type lacking
	 * this customer.
	 */
	private void checkDiscountPriceLists(List<Long> customerIdWithPricingGroupCompliantList, List<Integer> priceTypeForDPL, long contractID,
			Map<Integer, List<Long>> priceTypeCustIdsHasCustomerDiscountPrice, DTOCustomerContractCompliancy customer)
					throws ServerArchipelException {
		if (!customer.isPricingGroupCompliant()){
			return;
		}
		for (Integer discountType : priceTypeForDPL) {
			List<Long> custIdsWithDiscountType = priceTypeCustIdsHasCustomerDiscountPrice.get(discountType);
			if (custIdsWithDiscountType == null) {
				custIdsWithDiscountType = pdContractDiscountList
						.hasCustomerDiscountForPriceType(contractID, customerIdWithPricingGroupCompliantList, discountType);
				priceTypeCustIdsHasCustomerDiscountPrice.put(discountType, custIdsWithDiscountType);
			}
			if (!custIdsWithDiscountType.contains(customer.getID())) {
				customer.setPricingGroup(false);
				break;
			}
		}
	}

	/**
	 * Same as the discount check, for customer price lists per price type.
	 */
	private void checkCustomerPriceLists(List<Long> customerIdWithPricingGroupCompliantList, List<Integer> priceTypeForCPL, long contractID,
			Map<Integer, List<Long>> priceTypeCustIdsHasCustomerPrice, DTOCustomerContractCompliancy customer)
			throws ServerArchipelException {
		if (!customer.isPricingGroupCompliant()) {
			return;
		}
		for (Integer priceType : priceTypeForCPL) {
			List<Long> custIdsWithPriceType = priceTypeCustIdsHasCustomerPrice.get(priceType);
			if (custIdsWithPriceType == null) {
				custIdsWithPriceType = pdContractPriceList
						.hasCustomerPriceForPriceType(contractID, customerIdWithPricingGroupCompliantList, priceType);
				priceTypeCustIdsHasCustomerPrice.put(priceType, custIdsWithPriceType);
			}
			if (!custIdsWithPriceType.contains(customer.getID())){
				customer.setPricingGroup(false);
				break;
			}
		}
	}

	/**
	 * Maps the contract pricing attributes to price types
	 * (1 wash, 2 rent, 3 replacement, 4 sales) and discount types.
	 */
	private void getPriceTypesFromAttributes(List<String> priceAttributesForContract,
			List<Integer> priceTypeContractAttributes, List<Integer> discountTypeContractAttributes) {
		// Attribute names other than the six listed add nothing to either list.
		for (String priceAttribute : priceAttributesForContract){
			if ("RentPrice".equals(priceAttribute)){
				priceTypeContractAttributes.add(2);
				continue;
			}
			if ("WashPrice".equals(priceAttribute)) {
				priceTypeContractAttributes.add(1);
				continue;
			}
			if ("SalesPrice".equals(
					priceAttribute)) {
				priceTypeContractAttributes.add(4);
				continue;
			}
			if ("ReplacementPrice".equals(
					priceAttribute)) {
				priceTypeContractAttributes.add(3);
				continue;
			}
			if ("RentDiscount".equals(priceAttribute)){
				discountTypeContractAttributes.add(2);
				continue;
			}
			if ("WashDiscount".equals(priceAttribute)) {
				discountTypeContractAttributes.add(1);
			}
		}
	}

/**
 * This method fetches the compliancy of a single product between 
 * all customers and the contract.
 * @param contractID
 * @param contractProductID
 * @return
 * @throws ServerArchipelException
 */
public List<DTOCustomerContractCompliancy> getContractProductPricingCompliancy(long contractID, long contractProductID) throws ServerArchipelException{
	// Same attribute mapping as the customer-wide check, applied to a single contract product.
	List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
	List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
	List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();
	ContractProduct contractProduct = new ContractProduct(contractProductID);
	pdContractProduct.loadInfo(contractProduct);
	getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes,
			discountTypeContractAttributes);
	// Starting flags come from the delegate, one entry per customer of the contract product.
	List<DTOCustomerContractCompliancy> customerPricingCompliancy = pdContractCustomer
			.getCustomerPricingCompliancyForContractProduct(contractProductID);
	for (DTOCustomerContractCompliancy customer : customerPricingCompliancy) {
		if (customer.isPricingGroupCompliant()) {
			
			// First the customer must have every contract price list for the product and size;
			// then each attached customer price type must have a customer price for this contract
			// product.
			checkIfCustomerHasContractPriceListsForProduct(contractID, customer, contractProduct.getProduct().getID(),
					contractProduct.getSizeDefinition().getID(),
					priceTypeContractAttributes);
				
			if (customer.isPricingGroupCompliant()){
				List<Integer> priceTypeForCPL = new ArrayList<Integer>();
				if (!priceTypeContractAttributes.isEmpty()){
					priceTypeForCPL = pdContractPriceList.getPriceTypeForCustomerPriceListAttached(priceTypeContractAttributes,
							customer.getID());
				}
				if (!priceTypeForCPL.isEmpty()){
					checkCustomerPriceListsForContractProduct(customer, priceTypeForCPL,contractID, contractProductID);
				}
			}
		}
	}
	return customerPricingCompliancy;
}

/**
 * Load errors are ignored, leaving the object with only its ID. The billing group rule of the
 * contract product wins; a negative value falls back to the contract's rule.
 */
public ContractProductAddBilling loadContractProductAddBilling(long contractProductID, boolean logNoDataFound) throws ServerArchipelException {
	long contractID = pdContractProduct.getContractIDForContractProduct(contractProductID);
	ContractProductAddBilling product = new ContractProductAddBilling(contractProductID);
	try{
		pdContractProductAddBilling.load(product, logNoDataFound);
	}catch(Exception e){
		//ignoriere es
	}
	
	int compliancyRule = pdContractProductBilling.getBillingCompliancyRuleForContractProduct(contractProductID);
	if ( compliancyRule < 0 ) {
		compliancyRule = pdContractCompliancy.getContractCompliancyForContractAttributeName(contractID,
				IContractFields.FIELDS.BILLING_GROUP.getName());
	}
	product.setCompliancyRule(compliancyRule);
	return product;
}

/**
 * Stores the record or creates it when none exists, then copies its compliancy rule to the
 * contract product billing.
 */
public void storeContractProductAddBilling( ContractProductAddBilling contractProductAddBilling ) throws ServerArchipelException {
	try {
		pdContractProductAddBilling.storeInfo(contractProductAddBilling);	
	} catch (NoDataFoundException e){
		pdContractProductAddBilling.create(contractProductAddBilling);
	}
	pdContractProductBilling.updateCompliancyRuleFromAddBilling(contractProductAddBilling.getID(), contractProductAddBilling.getCompliancyRule() );
}

/**
 * Gets the description of the price
 * @param priceType
 * @return
 */
private String getPriceDescriptionFromAttributes(int priceType) {
	String attributeDescription = "";
	// Types other than 1 to 4 give an empty description.
	switch (priceType) {
	case 1:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("WashPrice");
		break;
	case 2:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("RentPrice");
		break;
	case 3:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("ReplacementPrice");
		break;
	case 4:
		attributeDescription = IContractPricingGroupFields.getFieldLabel("SalesPrice");
		break;
	}
	return attributeDescription;
}

/**
 * This method fetches the pricing compliancy status for the products of a given
 * customer and contract.
 * @param contractID
 * @param customerID
 * @return
 * @throws ServerArchipelException
 */
public List<DTOProductCompliancyStatus> getProductPricingCompliancyStatus(long contractID, long customerID)
		throws ServerArchipelException {
	List<String> priceAttributesForContract = pdContractAttribute.getContractAttributesForPricing(contractID);
	List<Integer> priceTypeContractAttributes = new ArrayList<Integer>();
	List<Integer> discountTypeContractAttributes = new ArrayList<Integer>();
	getPriceTypesFromAttributes(priceAttributesForContract, priceTypeContractAttributes, discountTypeContractAttributes);
	// One status entry per contract product of the contract for the customer.
	List<DTOProductCompliancyStatus> contractProductsStatusList = pdContractProduct.getAllContractProductsForCompliancyStatus(contractID, customerID);
	// Only price types named in the contract attributes are checked; each runs its own status
	// query.
	for (Integer priceType : priceTypeContractAttributes){
		switch (priceType){
			case 1 :{
				Map<Long, Boolean> washStatuses = pdContractPriceList.getContractProductWashPriceCompliancyStatus(contractID, customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, washStatuses, contractID, customerID, 1);
				break;
			}
			case 2 :{
				Map<Long, Boolean> rentStatuses = pdContractPriceList.getContractProductRentPriceCompliancyStatus(contractID, customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, rentStatuses, contractID, customerID, 2);
				break;
			}
			case 3 :{
				Map<Long, Boolean> replacementStatuses = pdContractPriceList.getContractProductReplacementPriceCompliancyStatus(contractID,
						customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, replacementStatuses, contractID, customerID,
						3);
				break;
			}
			case 4 :{
				Map<Long, Boolean> salesStatuses = pdContractPriceList.getContractProductSalesPriceCompliancyStatus(contractID, customerID);
				processProductPricingCompliancyStatus(contractProductsStatusList, salesStatuses, contractID, customerID, 4);
				break;
			}
		}
	}
	// Charge percentage compliance is added after the price types.
	processProductChargePricingCompliancyStatus(contractID, customerID, contractProductsStatusList, priceAttributesForContract);
	return contractProductsStatusList;
}



private void processProductChargePricingCompliancyStatus(long contractID, long customerID,
		List<DTOProductCompliancyStatus> contractProductsStatusList, List<String> priceAttributesForContract) throws ServerArchipelException {
	
	// Per contract product, an array of values read in pairs: index 0 and 1 for the SR charge, 2
	// and 3 for the loss charge, each as contract value then row value.
	Map<Long, Double[]> chargePricingValues = pdContractProductPricing.getContractProductChargeValuesForCompliancy(contractID,
			customerID);
	
	for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {
		StringBuilder nonCompliantAttributes = new StringBuilder(dtoContractProduct.getNonCompliantAttributes());
		Double[] compliancyfieldList = chargePricingValues.get(dtoContractProduct.getContractProductID());
		if (compliancyfieldList != null) {
			if (priceAttributesForContract.contains("LossChargePercentage")) {
				processProductChargePercentageCompliancyStatus(
						IContractPricingGroupFields.getFieldLabel(IContractPricingGroupFields.FIELDS.LOSS_CHARGE_PERCENTAGE.getName()),
						dtoContractProduct, nonCompliantAttributes, compliancyfieldList, 2);
			}
			if (priceAttributesForContract.contains("SRChargePercentage")) {
				processProductChargePercentageCompliancyStatus(
						IContractPricingGroupFields.getFieldLabel(IContractPricingGroupFields.FIELDS.SR_CHARGE_PERCENTAGE.getName()),
						dtoContractProduct, nonCompliantAttributes, compliancyfieldList, 0);
			}
		}
	}

}

private void processProductChargePercentageCompliancyStatus(String attributeDescription,
		DTOProductCompliancyStatus dtoContractProduct, StringBuilder nonCompliantAttributes, Double[] compliancyfieldList, int idx) {
	// Equal values add an attribute entry with both values; different values append the label to
	// the non-compliant list and mark the product non-compliant. E.g. contract 5.0 and row 4.0
	// make it non-compliant. A leading comma is stripped from the list.
	if (Double.compare(compliancyfieldList[idx], compliancyfieldList[idx+1]) == 0) {
		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
		attributeCompliancyStatus.setAttributeDescription(attributeDescription);
		attributeCompliancyStatus.setContractValue(compliancyfieldList[idx]);
		attributeCompliancyStatus.setPlpcValue(compliancyfieldList[idx+1]);
		dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
	} else {
		nonCompliantAttributes.append("," + attributeDescription);
		dtoContractProduct.setCompliant(false);
		dtoContractProduct.setNonCompliantAttributes(nonCompliantAttributes.indexOf(",") == 0 ? nonCompliantAttributes.substring(1)
				: nonCompliantAttributes.toString());
	}
}


/**
 * Gets the name of each customer Price List used by all
 * of the products in our Contract
 * @param contractProductsStatusList
 * @param statuses
 * @param contractID
 * @param customerID
 * @param priceType
 * @throws ServerArchipelException
 */
private void processProductPricingCompliancyStatus(List<DTOProductCompliancyStatus> contractProductsStatusList, Map<Long, Boolean> statuses,
		long contractID, long customerID, int priceType) throws ServerArchipelException {
	// A product missing from statuses stays compliant; a false status appends the label. Every
	// product still gets an attribute entry with its price list codes.
	String attributeDescription = getPriceDescriptionFromAttributes(priceType);
	for (DTOProductCompliancyStatus dtoContractProduct : contractProductsStatusList) {
		StringBuilder nonCompliantAttributes = new StringBuilder(dtoContractProduct.getNonCompliantAttributes());
		if (statuses.containsKey(dtoContractProduct.getContractProductID()) && !statuses.get(dtoContractProduct.getContractProductID())) {
			nonCompliantAttributes.append("," + attributeDescription);
			if (dtoContractProduct.isCompliant()) {
				dtoContractProduct.setCompliant(false);
			}
		}
		dtoContractProduct.setNonCompliantAttributes(nonCompliantAttributes.indexOf(",") == 0 ? nonCompliantAttributes.substring(1)
				: nonCompliantAttributes.toString());
		DTOProductAttributeCompliancyStatus attributeCompliancyStatus = calculateProductAttributeCompliancyStatus(contractID, customerID,
				priceType, attributeDescription, dtoContractProduct);
		dtoContractProduct.getAttributes().add(attributeCompliancyStatus);
	}
}

/**
 * Calculates the name of the customer Price List 
 * used by one of the products in our Contract.
 * @param contractID
 * @param customerID
 * @param priceType
 * @param attributeDescription
 * @param dtoContractProduct
 * @return
 * @throws ServerArchipelException
 */
private DTOProductAttributeCompliancyStatus calculateProductAttributeCompliancyStatus(long contractID, long customerID, int priceType,
		String attributeDescription, DTOProductCompliancyStatus dtoContractProduct) throws ServerArchipelException {
	// The codes list is read as contract list then customer list; an empty list leaves both values
	// unset.
	DTOProductAttributeCompliancyStatus attributeCompliancyStatus = new DTOProductAttributeCompliancyStatus();
	attributeCompliancyStatus.setAttributeDescription(attributeDescription);
	List<String> priceListsCodes = Collections.emptyList();
	switch (priceType) {
	case 1:
		priceListsCodes = pdContractPriceList.getContractProductWashPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	case 2:
		priceListsCodes = pdContractPriceList.getContractProductRentPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	case 3:
		priceListsCodes = pdContractPriceList.getContractProductReplacementPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	case 4:
		priceListsCodes = pdContractPriceList.getContractProductSalesPriceLists(contractID, customerID,
				dtoContractProduct.getContractProductID());
		break;
	}
	if (!priceListsCodes.isEmpty()) {
		attributeCompliancyStatus.setContractValue(priceListsCodes.get(0));
		attributeCompliancyStatus.setPlpcValue(priceListsCodes.get(1));
	}
	return attributeCompliancyStatus;
}




	/**
	 * Price types: 2 is rent, 1 is wash, 4 is sales and 3 is replacement. Checking stops at the
	 * first type without a customer price, which leaves the customer's pricing flag false.
	 */
	private void checkCustomerPriceListsForContractProduct(DTOCustomerContractCompliancy customer, List<Integer> priceTypeForCPL,
					 										long contractID, long contractProductID) throws ServerArchipelException {
		// The flag is overwritten by each check, so its final value is the result of the last type
		// checked.
		for (Integer priceType : priceTypeForCPL){		
			if (priceType.equals(2)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForRentForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;
			} else if (priceType.equals(1)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForWashForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;
			} else if (priceType.equals(4)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForSalesForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;
			} else if (priceType.equals(3)){
				customer.setPricingGroup(pdContractPriceList.hasCustomerPriceForReplacementForContractProduct(contractID, customer.getID(), contractProductID));
				if (!customer.isPricingGroupCompliant())
					break;
			}
		}
		
	}


	/**
	 * Billing results take their pricing flag from the pricing check, matched through indexOf,
	 * i.e. by the DTO's equals.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(long contractID, long contractProductID) throws ServerArchipelException {
		List<DTOCustomerContractCompliancy> productBillingCompliancy = pdContractCustomer.getCustomerBillingCompliancyForContractProduct(contractProductID);
		List<DTOCustomerContractCompliancy> productPricingCompliancy = getContractProductPricingCompliancy(contractID, contractProductID);
		for(DTOCustomerContractCompliancy customer: productBillingCompliancy) {
			int index = productPricingCompliancy.indexOf(customer);
			if(index >=0)
				customer.setPricingGroup(productPricingCompliancy.get(index).isPricingGroupCompliant());
		}
	
		
		return productBillingCompliancy;
	}
	
	
	/**
	 * Sets the flag to the result, so it can turn true as well as false; nothing happens when
	 * there are no price types.
	 */
	private void checkIfCustomerHasContractPriceListsForProduct(long contractID, DTOCustomerContractCompliancy dtoCustomerContractCompliancy, long product, long sizeDef,
			List<Integer> priceTypeContractAttributes) throws ServerArchipelException {
		
		if(!priceTypeContractAttributes.isEmpty()){
			boolean hasPrice = pdContractPriceList.hasCustomerAllPriceListsFromContractForProduct(priceTypeContractAttributes, contractID, dtoCustomerContractCompliancy.getID(), product, sizeDef);
			dtoCustomerContractCompliancy.setPricingGroup(hasPrice);
		}
	}


	/**
	 * For each compliant product, attributes with contract value "Y" give price components (GMP 1,
	 * GSP 2, GLP 3, GRP 4, GEP 6). A component without a compliant customer price marks the
	 * product non-compliant and appends its label.
	 */
	public List<DTOProductCompliancyStatus> getProductBgProtectionCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		List<DTOProductCompliancyStatus> bgProtectionComponentCompliancy = pdContractProduct.getProductBgProtectionComponentCompliancyStatus(contractID, customerID);
		for(DTOProductCompliancyStatus dto: bgProtectionComponentCompliancy){
			if(!dto.isCompliant())
				continue;
			
			List<Integer> priceComponents = dto.getAttributes().stream().filter(attribute-> "Y".equals(attribute.getContractValue()))
																		.map(attribute-> getPriceComponentForBgProtection(attribute.getAttribute()))
																		.collect(Collectors.toList());
			if(priceComponents.isEmpty())
				continue;
			
			Map<Long, Map<Integer, Boolean>> bgProtectionPricingCompliancy = pdContractPriceList.getProductBgProtectionPricingCompliancyStatus(contractID, customerID, priceComponents);
			if(!bgProtectionPricingCompliancy.containsKey(dto.getContractProductID()))
				continue;
			
			Map<Integer, Boolean> priceComponentCompliancy = bgProtectionPricingCompliancy.get(dto.getContractProductID());
			StringBuilder nonCompliantAttributes = new StringBuilder(dto.getNonCompliantAttributes());
			
			for(Integer priceComponent : priceComponentCompliancy.keySet()){
				String priceComponentDescription = getPriceComponentDescriptionForBgProtection(priceComponent);
				if(!priceComponentCompliancy.get(priceComponent)){
					dto.setCompliant(false);
					nonCompliantAttributes.append(","+priceComponentDescription);
				}
			}
			dto.setNonCompliantAttributes(nonCompliantAttributes.indexOf(",")== 0? nonCompliantAttributes.substring(1):nonCompliantAttributes.toString());
		}
		return bgProtectionComponentCompliancy;
	}
	
	/**
	 * Labels for components 1 to 4 and 6; other values give an empty string.
	 */
	private String getPriceComponentDescriptionForBgProtection(int priceComponent) {
		switch(priceComponent) {
			case 1:
				return IContractBgProtectionGroupFields.getFieldLabel("GMP");
			case 2:
				return IContractBgProtectionGroupFields.getFieldLabel("GSP");
			case 3:
				return IContractBgProtectionGroupFields.getFieldLabel("GLP");
			case 4:
				return IContractBgProtectionGroupFields.getFieldLabel("GRP");
			case 6:
				return IContractBgProtectionGroupFields.getFieldLabel("GEP");
			default: return "";
		}
		
	}


	/**
	 * Inverse of the label mapping; unknown codes give -1.
	 */
	private int getPriceComponentForBgProtection(String priceComponentDescription) {
		switch(priceComponentDescription) {
			case "GMP":
				return 1;
			case "GSP":
				return 2;
			case "GLP":
				return 3;
			case "GRP":
				return 4;
			case "GEP":
				return 6;
			default: return -1;
		}
		
	}


	/**
	 * True when any size in the list has code "*".
	 */
	private boolean ifSizeStarExists(ArrayList pcSizeDefs) {
		Iterator it = pcSizeDefs.iterator();
		while (it.hasNext()) {
			SizeDefinition sd = (SizeDefinition) it.next();
			if("*".equals(sd.getCode()))
				return true;
		}
		return false;
	}

	/**
	 * Sizes from the customer's rows. A star size is replaced by all real product sizes when
	 * requested, minus converted sizes if asked; then the list is limited to sizes with a positive
	 * entry for the distribution point when that map is not empty; finally size details are
	 * loaded.
	 */
	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID,
			boolean excludeConvertedPlpc, long fmID, long deliveryDate, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
		ArrayList productContractSizeDefList = (ArrayList)pdProductListPerCustomer.getProdContractSizeCollection(customerID, productID, excludeConvertedPlpc, fmID, ABSDateUtils.fromLongToDate(deliveryDate), productSizesMap);
		boolean foundStar = false;
		if(takeSizesFromProductWhenSizeStar){
			foundStar = ifSizeStarExists(productContractSizeDefList);
		}
		
		if (takeSizesFromProductWhenSizeStar && foundStar){
			productContractSizeDefList = (ArrayList)productService.getAllSizeDefinitionsForProductWithoutStar(productID);
			if(excludeConvertedPlpc){
				List<SizeDefinition> sizesToBeRemoved = pdProductListPerCustomer.getConvertedPlpcSizeList(customerID, productID, productContractSizeDefList);
				if(!sizesToBeRemoved.isEmpty()){

					Iterator it = productContractSizeDefList.iterator();
					while (it.hasNext())
						if (sizesToBeRemoved.indexOf(it.next()) >= 0)
							it.remove();
				}				
			}
		}
		
		if(distributionPointID > 0)	{		
			Map<Long, Long> sizeDefDistributionPointMap = pdProductListPerDistributionPoint.getProductAllSizesListPerDistributionPoint(productID, distributionPointID);
			if(!sizeDefDistributionPointMap.isEmpty()){
				Iterator it = productContractSizeDefList.iterator();
				while (it.hasNext()) {
					SizeDefinition sizeDefinition = (SizeDefinition) it.next();
					if (sizeDefDistributionPointMap.get(sizeDefinition.getID()) == null || sizeDefDistributionPointMap.get(sizeDefinition.getID()).longValue() <= 0)
						it.remove();
				}
			}
		}
		pdSizeDefinition.loadProductAllSizeDefined(productContractSizeDefList, customerID, productID);
		return productContractSizeDefList;
	}
	
	
	
	
	/**
	 * An active star-size row for today means all product sizes; otherwise the sizes come from the
	 * customer's rows.
	 */
	public ArrayList<SizeDefinition> getAllProductContractSizesFast(long customerID, long productID) throws ServerArchipelException {
		ArrayList<SizeDefinition> productContractSizeDefList = null;
		Date deliveryDate = Date.valueOf(LocalDate.now());
		boolean foundStar = pdProductListPerCustomer.existActivePLPC(customerID, productID, pdSizeDefinition.getSizeStarID(), deliveryDate);
		if (foundStar) {
			productContractSizeDefList= (ArrayList<SizeDefinition>)pdSizeDefinition.getAllSizesFromProductSizeWhenPlpcSizeStarExists(customerID, productID);
		}else {
			productContractSizeDefList= (ArrayList<SizeDefinition>)pdSizeDefinition.getAllSizesFromPlpcWhenSizeStarNotExists(customerID, productID, deliveryDate);
		}
		return productContractSizeDefList ;
	}
	


	/**
	 * Checks rent, wash, sales and, for return-to-stock setting 4, replacement prices in that
	 * order, returning the first missing-price message or null. Without contract lists of a type,
	 * validation runs against an empty price list; otherwise lists are tried until one has prices
	 * and passes.
	 */
	public String  pricesValidationForReleaseProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res) throws ServerArchipelException {


	    ContractProduct cp = new ContractProduct(contractProductBilling.getID());
	    
		ContractProductOrderDelivery cpod= loadContractProductOrderAndDelivery(contractProductBilling);
		if(cpod==null)
			return res.getString("msgMissingContractProductOrderDelivery");
		// Return-to-stock setting 4 also requires the replacement price check.
		boolean isMBYO = cpod.getAllowReturnToStock() == 4;
	    
	    pdContractProduct.loadInfo(cp);
	    pdContractProductBilling.loadInfo(contractProductBilling);
	    contractProductBilling.setProduct(cp.getProduct());
		contractProductBilling.setStartDate(cp.getStartDate());
		// Dummy row carrying the contract product's keys and billing settings, used only to query
		// general prices.
		ProductListPerCustomer plpc= createDummyPLPC(cp,contractProductBilling);
	    
		List<GeneralPriceList> priceLists = getContractPriceLists(new SelectionCriteria(), cp.getContract().getID());
		List<GeneralPriceList> rentList = priceLists.stream().filter(el -> el.getPriceType() == 2 ).collect(Collectors.toList());
		List<GeneralPriceList> washList = priceLists.stream().filter(el -> el.getPriceType() == 1).collect(Collectors.toList());
		List<GeneralPriceList> salesList = priceLists.stream().filter(el -> el.getPriceType() == 4).collect(Collectors.toList());
	    List<GeneralPriceList> replaceList = priceLists.stream().filter(el -> el.getPriceType() == 3 ).collect(Collectors.toList());

	   
		String errorMessage = null;
		if(rentList.isEmpty())
			errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res,new ArrayList<>());
		for( GeneralPriceList priceList : rentList) {	
		   List<GeneralRentPrice> rentPricesList = pdGeneralRentPrice.getGeneralRentPriceList(priceList, plpc);
		   errorMessage = validateRentPriceForReleaseContractProduct(contractProductBilling, res, rentPricesList);
		   if(!rentPricesList.isEmpty()&&errorMessage==null)
			   break;
		}
		if(errorMessage!=null)
			 return errorMessage;
		if(washList.isEmpty())
			errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
		for( GeneralPriceList priceList : washList) {
			List<GeneralWashPrice> washPricesList = pdGeneralWashPrice.getGeneralWashPriceList(priceList, plpc, getWashPriceType(plpc));
			errorMessage = validateWashPriceForReleaseContractProduct(contractProductBilling, res, washPricesList);
			if(!washPricesList.isEmpty()&&errorMessage==null)
				break;
		}
		if(errorMessage!=null)
			return errorMessage ;

		if(salesList.isEmpty())
			errorMessage = validateSalesPriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>(),cpod);
		for( GeneralPriceList priceList : salesList) {
			List<GeneralSalesPrice> salePricesList = pdGeneralSalesPrice.getGeneralSalesPrices(priceList, plpc);
			errorMessage= validateSalesPriceForReleaseContractProduct(contractProductBilling, res, salePricesList, cpod);
			if(!salePricesList.isEmpty()&&errorMessage==null)
				break;

		}
		if(errorMessage!=null)
			return errorMessage ;
		if(isMBYO) {
			if(replaceList.isEmpty())
				errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, new ArrayList<>());
			for( GeneralPriceList priceList : replaceList) {
			   List<GeneralReplacementPrice> replacePrice = pdGeneralReplacementPrice.getGeneralReplacementPricesList(priceList, plpc);
			   errorMessage = validateReplacePriceForReleaseContractProduct(contractProductBilling, res, replacePrice);
					
			   if(replacePrice !=null&&errorMessage==null)
					break;
		
				
			}
	    	if(errorMessage!=null)
				 return errorMessage ;
		}
		
	
		return errorMessage;
	}
	
	/**
	 * Returns null when no order and delivery row exists for the contract product.
	 */
	private ContractProductOrderDelivery loadContractProductOrderAndDelivery(ContractProductBilling contractProductBilling) throws ServerArchipelException  {
		ContractProductOrderDelivery cpod= new ContractProductOrderDelivery(contractProductBilling.getID());
		try {
			pdContractProductOrderDelivery.loadInfo(cpod, false);
		} catch (NoDataFoundException e) {
			return null;
		}
		return cpod;
	}


	/**
	 * Wash price type: 4 when price usage is 1, 2 when COG-only charging is 1 or 3, otherwise 1.
	 */
	private int getWashPriceType(ProductListPerCustomer plpc) {
		int washPriceType = 1;
		if(plpc.getPriceUsage()==1)
			washPriceType =4;
		else if(plpc.getChargeWashesOnlyForCOG()==1||plpc.getChargeWashesOnlyForCOG()==3)
				washPriceType =2;
		return washPriceType;
	}
	
	public PricesPDHelper getPricesPDHelper() {
		return Main.getBean(PricesPDHelper.class);
	}
	
	/**
	 * A missing sales price matters only for billing method 4 with merchandise type 3 or automatic
	 * sales.
	 */
	public String validateSalesPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralSalesPrice> salesPricesList, ContractProductOrderDelivery cpod) {
		if(contractProductBilling.getBillingMethod() == 4 &&
				(contractProductBilling.getProduct().getTypeOfMerchandise() == 3 ||
						cpod.isAutomaticSales()) && 
			   salesPricesList.isEmpty())
			return res.getString("msgMissingSalePrice");
		return null;
	}


	/**
	 * A wash price is required for billing method 4 (merchandise type below 3 and COG setting not
	 * 4) or billing method 3 with price usage 1 or 3.
	 */
	public String validateWashPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralWashPrice> washPricesList) {
		
		if((!needsWashPriceForBm4(contractProductBilling) && !needsWashPriceForBM3(contractProductBilling)) 
		|| !washPricesList.isEmpty())
			return null;
		
		
		return res.getString("msgMissingWashPrice");
	}


	private boolean needsWashPriceForBM3(ContractProductBilling contractProductBilling) {
		return contractProductBilling.getBillingMethod() == 3 && 
			(contractProductBilling.getPriceUsage() ==	1 || contractProductBilling.getPriceUsage() ==3);
	}
	
	private boolean needsWashPriceForBm4(ContractProductBilling contractProductBilling) {
		return (contractProductBilling.getBillingMethod() == 4 && 
		contractProductBilling.getProduct().getTypeOfMerchandise() < 3 && contractProductBilling.getChargeWashesOnlyForCOG() != 4);

	}


	/**
	 * A rent price is required for billing methods 1, 2 and 6, and for 3 with price usage 1 or 2.
	 */
	public String validateRentPriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralRentPrice> rentPricesList) {
		if((contractProductBilling.getBillingMethod() != 1 && 
				contractProductBilling.getBillingMethod() != 2 && 
				!needsRentPriceForBM3(contractProductBilling)&& 
				contractProductBilling.getBillingMethod()!= 6)|| 
		 !rentPricesList.isEmpty())
			return null;
		return res.getString("msgMissingRentPrice");
	}
	
	
	private boolean needsRentPriceForBM3(ContractProductBilling contractProductBilling) {
		return contractProductBilling.getBillingMethod() == 3 && 
				(contractProductBilling.getPriceUsage() == 1 ||
		 contractProductBilling.getPriceUsage() == 2) ;
		
	}


	/**
	 * Returns null for billing method 4; for any other method a null or empty list gives the
	 * missing-replacement message.
	 */
	public String validateReplacePriceForReleaseContractProduct(ContractProductBilling contractProductBilling, ABSResourceBundle res,
			List<GeneralReplacementPrice> replacePriceList) {
		if(!(contractProductBilling.getBillingMethod() != 4)) 
			return null;
		if(!(replacePriceList == null || replacePriceList.isEmpty()))
			return null;
		return res.getString("msgMissingReplacementPrice");
		
	}


	/**
	 * Fields are copied only when the contract product has a product; otherwise an empty row is
	 * returned.
	 */
	public ProductListPerCustomer  createDummyPLPC(ContractProduct cp, ContractProductBilling cpb) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		if(cp.getProduct()!=null) {
			plpc.setProduct(cp.getProduct());
			plpc.setSizeDefinition(cp.getSizeDefinition());
			plpc.setFinishingMethod(cp.getFinishingMethod());
			plpc.setBillingMethod(cpb.getBillingMethod());
			plpc.setDateActive(cp.getStartDate());
			plpc.setDateInactive(cp.getEndDate());
			plpc.setChangesPerWeek(cpb.isChangesPerWeek());
			plpc.setPriceUsage(cpb.getPriceUsage());
			plpc.setInventoryBillingType(cpb.getInventoryBillingType());
			plpc.setRentPriceFrequency(cpb.isRentPricePerFrequency());
			plpc.setInvoiceFreqRelatedRentPrice(cpb.isInvoiceFreqRelatedRentPrice());	
			plpc.setChargeWashesOnlyForCOG(cpb.getChargeWashesOnlyForCOG());
		}
		return plpc;
	}
	
	/**
	 * Product and contract dates only; a null product gives an empty row.
	 */
	public ProductListPerCustomer  createDummyPLPC(Contract c, Product p) {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		if(p!=null) {
			plpc.setProduct(p);
			plpc.setDateActive(c.getStartDate());
			plpc.setDateInactive(c.getEndDate());
		}
		return plpc;
	}

	

	
	/**
	 * Selects contract attributes in groups 10 to 13 with the sequence number condition and stores
	 * one compliancy group attribute per attribute for the contract. Load errors are handled and
	 * leave nothing to store.
	 */
	public void addAllGroupAttributesToContract( long contractID) throws ServerArchipelException {
		List<Integer> groupNumbers = new ArrayList<>(); 
		groupNumbers.add(10);
		groupNumbers.add(11);
		groupNumbers.add(12);
		groupNumbers.add(13);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("groupNumber", 17, groupNumbers, 9);
		sc.addCondition("sequenceNumber", 3, 0, 9);
		
		ArrayList<ContractAttribute> contractAttributes = new ArrayList<>();
		try {
			contractAttributes = genericGetAll(sc, ContractAttribute.class);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handle(e);
		}
		if(contractAttributes!= null && !contractAttributes.isEmpty()){
			ArrayList<CompliancyGroupAttributes> groupAttributes = new ArrayList<>();
			for (ContractAttribute contractAttribute : contractAttributes) {
				CompliancyGroupAttributes compliancyAttribute = new CompliancyGroupAttributes(contractAttribute.getID());
				compliancyAttribute.setContract(new Contract(contractID));
				compliancyAttribute.setDbFlag('I');
				groupAttributes.add(compliancyAttribute);
			}
			pdCompliancyGroupAttributes.storeAll(contractID, groupAttributes);
			
		}
	}


	/**
	 * Checks in order: valid ID, billing row, billing method set, residual value scheme unless
	 * method 5, COG setting 4 needing automatic sales, and a sales person when required; then
	 * prices. Returns the first message or null.
	 */
	public String validateContractProductForRelease(long contractProductID) throws ServerArchipelException {

		ABSResourceBundle res = getResourceBundle("ContractComponents_Res");

		if (contractProductID <= 0) {
			return res.getString("msgInvalidContractProduct");
		}
		ContractProductBilling contractProductBilling = pdContractProductBilling.getMinimalInfo(contractProductID);
		ContractProductMiscellaneous cpm = pdContractProductMiscellaneous.getMinimalInfo(contractProductID);

		if (contractProductBilling == null) {
			return res.getString("msgMissingContractProductBilling");
		}

		if (contractProductBilling.getBillingMethod() == -1) {
			return res.getString("msgMissingBillingMethod");
		}

		//if residual value scheme is empty and billing method is not 5
		if (contractProductBilling.getBillingMethod() != 5  && !pdContractProductAddBilling.existsResidualValueScheme(contractProductID)){

			return res.getString("msgMissingResValueScheme");

		}

		if (contractProductBilling.getChargeWashesOnlyForCOG() == 4 &&
				!pdContractProductOrderDelivery.isContractProductAutomaticSales(contractProductID)	){
			return res.getString("msgInvalidSalesProduct");
		}
		/* sales person needed with extended commission, or with the "KeepSalesPersonEnabled" right when the zip sales employee module is inactive */
		if ((hasModuleCommission() && isCommissionExtended())||(!hasModuleZipSalesEmployee() && isKeepSalesPersonEnabled())){
			if(cpm.getSalesEmployee() == null){
				return res.getString("msgMissingSalesPerson");
			}
		}

		return pricesValidationForReleaseProduct(contractProductBilling, res);
	}

	/**
	 * Releases the contract product only when validation returns no message; otherwise throws with
	 * that message.
	 */
	public void releaseContractProduct(long contractproductID) throws ServerArchipelException, ContractProductValidationException {

		String msg = validateContractProductForRelease(contractproductID);
		if (msg != null) {
			throw new ContractProductValidationException(msg);
		} else {
			pdContractProduct.updateRelease(contractproductID);
		}
	}


	/**
	 * Stores and reloads every object of the list; a released contract product is validated again afterwards.
	 */
	@SuppressWarnings("unchecked")
	public <T extends PersistentObject> ArrayList<T> genericStoreValidateContractProduct(ArrayList<T> list, long contractProductID) throws ServerArchipelException, ContractProductValidationException {

		// Each object is stored and reloaded through the delegate found for its class, so the
		// returned list holds the reloaded values.
		for (T d : list) {
			IPersistenceDelegate<T> pdTable = (IPersistenceDelegate<T>) PersistenceDelegate.getPersistenceDelegateByPO(d.getClass());
			pdTable.store(d);
			pdTable.load(d);
		}
		/* Validate product contract */
		if (contractProductID > 0 && pdContractProduct.isReleased(contractProductID)) {
			String msg = validateContractProductForRelease(contractProductID);
			if (msg != null) {
				throw new ContractProductValidationException(msg);
			}
		}
		return list;
	}

	public HashMap<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) 
			throws ServerArchipelException {

		// Keys 10 to 13 take their rules from the billing, pricing, logistic and miscellaneous
		// settings when present in the map; 14 and 15 are always added for budget protection and
		// image care with one field each.
		HashMap<Integer, DTOCompliancyProductAttributes> map =
				pdCompliancyGroupAttributes.loadCompliancyAttributesForContract(contractID);

		DTOCompliancyProductAttributes dtoCompliancyProductAttributes = map.get(10);
		if(dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.
					getBillingCompliancyRuleForContractProduct(contractProductID));
		}
		dtoCompliancyProductAttributes = map.get(11);
		if(dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBilling.
					getPricingCompliancyRuleForContractProduct(contractProductID));
		}
		dtoCompliancyProductAttributes = map.get(12);
		if(dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductOrderDelivery.
					getLogisticCompliancyRuleForContractProduct(contractProductID));
		}
		dtoCompliancyProductAttributes = map.get(13);
		if( dtoCompliancyProductAttributes != null){
			dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductMiscellaneous.
					getMiscellaneousCompliancyRuleForContractProduct(contractProductID));
		}
		//Load BgProtection
		dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
		dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductBgProtection.
				getBgProtectionCompliancyRuleForContractProduct(contractProductID));
		String[] fieldName = new String[1];
		fieldName[0] = IContractFields.FIELDS.PLPC_BUDGET_PROTECTION_FIELD.getName();
		dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
		map.put(14, dtoCompliancyProductAttributes);

		//Load ImageCare
		dtoCompliancyProductAttributes = new DTOCompliancyProductAttributes();
		dtoCompliancyProductAttributes.setCompliancyRule(pdContractProductImageCare.
				getImageCareCompliancyRuleForContractProduct(contractProductID));
		fieldName = new String[1];
		fieldName[0] = IContractFields.FIELDS.PLPC_IMAGECARE_FIELD.getName();
		dtoCompliancyProductAttributes.setCompliancyAttributes(fieldName);
		map.put(15, dtoCompliancyProductAttributes);

		return map;

	}


	/******************************************************************************************
	 * GENERAL PRICE LISTS
	 ******************************************************************************************/
	public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) 
			throws ServerArchipelException {

		// Current prices keyed by type: 2, 1, 3, 4, 9, 104 and 105; types without a price are left
		// out of the table.
		Hashtable<Integer, GenericPrice> allPrices = new Hashtable<>(4);

		Date currDate = new Date(System.currentTimeMillis());

		IPricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);

		// Rent lookup passes true as last argument; the later types pass false.
		GenericPrice gp = pricesPDHelper.findPrice(2, plpc, currDate, true);
		if (gp != null) {
			allPrices.put(2, gp);
		}

		// The flag stays set for the remaining lookups of this method.
		pricesPDHelper.setWashCOGPriceSeparate(true);
		// the washing price is stored under category 1 in both cases
		if (plpc.getChargeWashesOnlyForCOG() == 3) {
			gp = pricesPDHelper.findPrice(100, plpc, currDate, true);
		} else {
			gp = pricesPDHelper.findPrice(1, plpc, currDate, true);
		}
		if (gp != null) {
			allPrices.put(1, gp);
		}

		gp = pricesPDHelper.findPrice(3, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(3, gp);
		}
		
		gp = pricesPDHelper.findPrice(4, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(4, gp);
		}
		
		gp = pricesPDHelper.findPrice(9, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(9, gp);
		}
		
		gp = pricesPDHelper.findPrice(104, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(104, gp);
		}

		gp = pricesPDHelper.findPrice(105, plpc, currDate, false);
		if (gp != null) {
			allPrices.put(105, gp);
		}
		return allPrices;
	}




	/****************************************************************************************
	 * CONTRACTCUSTOMER
	 ****************************************************************************************/

	protected void createContractCustomer(Contract contract) throws ServerArchipelException {
		// The contract customer uses the contract ID as its own ID. Its end date is the
		// termination date when CONTRACTCUSTOMERENDDATE is 0 or unreadable, otherwise the contract
		// end date. A duplicate is ignored.
		try {
			ContractCustomer cc = new ContractCustomer(contract.getID());
			cc.setContractID(contract.getID());
			cc.setCustomerID(contract.getCustomer().getID());
			cc.setCustomer(contract.getCustomer());
			cc.setCode(contract.getCode());
			cc.setDescription(contract.getDescription());
			cc.setStartDateCustomerContract(contract.getStartDate());
			cc.setEndDateCustomerContract(contractCustomerEndDate() == 0 ? contract.getTerminationDate() : contract.getEndDate());
			cc.setDbFlag('I');
			pdContractCustomer.create(cc);
		}catch (UniqueConstrainedException e) {
			//its already a contract customer
		}
	}

	/**
	 * Copies each component of the primary contract to the secondary by loading it and changing
	 * its ID; a component that fails to load comes back null and is skipped. Billing comment
	 * failures are handled one by one.
	 */
	protected void copyPrimaryContractAttributes(long secondaryContractID, long primaryContractID) throws ServerArchipelException {

		ContractComponentGrmCharges grmCharges = buildSecondaryGrmCharges(secondaryContractID,primaryContractID);
		ContractComponentNonGrmCharges nonGrmCharges = buildSecondaryNonGrmCharges(secondaryContractID,primaryContractID);
		ContractComponentGrmSettings grmSettings = buildSecondaryGrmSettings(secondaryContractID,primaryContractID);
		ContractComponentBilling billing = buildSecondaryBilling(secondaryContractID,primaryContractID);
		ContractComponentPayment payment = buildSecondaryPayment(secondaryContractID,primaryContractID);
		ContractComponentMisc misc = buildSecondaryMisc(secondaryContractID,primaryContractID);
		ContractComponentBgProtection bgProtection = buildSecondaryBgProtection(secondaryContractID,primaryContractID);

		ArrayList<ContractBillingComments> billingComments = buildSecondaryBillingComments(secondaryContractID,primaryContractID);

		if(grmCharges != null){
			pdContractComponentGrmCharges.create(grmCharges);
			// copy the current garment charge price of the primary contract
			ContractPrice grmChargePrice = (ContractPrice)pdContractPrice.getActualPrice(primaryContractID,new Date(System.currentTimeMillis()), 0,6);
			if (grmChargePrice != null){
				grmChargePrice.setContract(new Contract(secondaryContractID));
				pdContractPrice.create(grmChargePrice);
			}
		}
		if(nonGrmCharges != null){
			pdContractComponentNonGrmCharges.create(nonGrmCharges);
		}
		if(grmSettings != null){
			pdContractComponentGrmSettings.create(grmSettings);
		}
		if(billing != null){
			pdContractComponentBilling.create(billing);
		}
		if(payment != null){
			pdContractComponentPayment.create(payment);
		}
		if(misc != null){
			pdContractComponentMisc.create(misc);
		}
		if(bgProtection != null){
			pdContractComponentBgProtection.create(bgProtection);
		}	
		if(billingComments != null){
			for (ContractBillingComments b:billingComments) {
				try{
					pdContractBillingComments.create(b);
				}catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	/**
	 * Loaded under the primary ID, then relabelled with the secondary ID; any exception gives
	 * null.
	 */
	protected ContractComponentBgProtection buildSecondaryBgProtection(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentBgProtection bgProtection = new ContractComponentBgProtection(primaryContractID);
		try{
			pdContractComponentBgProtection.loadInfo(bgProtection,false);
			bgProtection.setID(secondaryContractID);
		}catch (Exception ex) {
			bgProtection = null;
		}
		return bgProtection;
	}

	/**
	 * Same load-and-relabel pattern for the miscellaneous component.
	 */
	protected ContractComponentMisc buildSecondaryMisc(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentMisc misc = new ContractComponentMisc(primaryContractID);
		try{
			pdContractComponentMisc.loadInfo(misc,false);
			misc.setID(secondaryContractID);
		}catch (Exception ex) {
			misc = null;
		}
		return misc;
	}

	/**
	 * Same pattern for the payment component.
	 */
	protected ContractComponentPayment buildSecondaryPayment(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentPayment payment = new ContractComponentPayment(primaryContractID);
		try{
			pdContractComponentPayment.loadInfo(payment,false);
			payment.setID(secondaryContractID);
		}catch (Exception ex) {
			payment = null;
		}
		return payment;
	}

	/**
	 * Same pattern for the billing component.
	 */
	protected ContractComponentBilling buildSecondaryBilling(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentBilling billing = new ContractComponentBilling(primaryContractID);
		try{
			pdContractComponentBilling.loadInfo(billing,false);
			billing.setID(secondaryContractID);
		}catch (Exception ex) {
			billing = null;
		}
		return billing;
	}

	/**
	 * Same pattern for the garment settings component.
	 */
	protected ContractComponentGrmSettings buildSecondaryGrmSettings(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmSettings grmSettings = new ContractComponentGrmSettings(primaryContractID);
		try{
			pdContractComponentGrmSettings.loadInfo(grmSettings,false);
			grmSettings.setID(secondaryContractID);
		}catch (Exception ex) {
			grmSettings = null;
		}
		return grmSettings;
	}

	/**
	 * Same pattern; the budget protection part is dropped from the copy.
	 */
	protected ContractComponentGrmCharges buildSecondaryGrmCharges(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractComponentGrmCharges grmCharges = new ContractComponentGrmCharges(primaryContractID);
		try{
			pdContractComponentGrmCharges.loadInfo(grmCharges,false);
			grmCharges.setBudgetProtectionComponent(null);
			grmCharges.setID(secondaryContractID);
		}catch (Exception ex) {
			grmCharges = null;
		}
		return grmCharges;
	}

	/**
	 * Same pattern for the non-garment charges component.
	 */
	protected ContractComponentNonGrmCharges buildSecondaryNonGrmCharges(long secondaryContractID,
			long primaryContractID) throws ServerArchipelException {
		ContractComponentNonGrmCharges nonGarmentCharges = new ContractComponentNonGrmCharges(primaryContractID);
		try{
			pdContractComponentNonGrmCharges.loadInfo(nonGarmentCharges, false);
			nonGarmentCharges.setID(secondaryContractID);
		}catch (Exception ex) {
			nonGarmentCharges = null;
		}
		return nonGarmentCharges;
	}
	
	
	/**
	 * Every comment of the primary is pointed at the secondary contract; any error gives null.
	 */
	protected ArrayList<ContractBillingComments> buildSecondaryBillingComments(long secondaryContractID,long primaryContractID)throws ServerArchipelException {
		ArrayList<ContractBillingComments>  billingCommentsList = new ArrayList<>() ;
		try{
			billingCommentsList = pdContractBillingComments.getContractBillingCommentsForContractID(primaryContractID);
			billingCommentsList.stream().forEach(b -> b.setContract(new Contract(secondaryContractID)));
		}catch (Exception ex) {
			billingCommentsList = null;
		}
		return billingCommentsList;
	}	

	// category 3 is a primary contract, category 1 a secondary one
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName,  long customerNumber)
			throws ServerArchipelException {

		// Categories other than 3 and 1 return null.
		int contractCategory = pdContract.getContractCategory(contractID);

		if (contractCategory == 3) {
			return pdContractCustomer.getAvailableCustomersForAddingToPrimaryContract(contractID , currencyID, nationalAccountID, chainID,customerName, customerNumber);
		} else if (contractCategory == 1) {
			return pdContractCustomer.getAvailableCustomersForAddingToSecondaryContract(contractID , currencyID, nationalAccountID, chainID,customerName, customerNumber);
		} else {
			return null;
		}

	}

	/**
	 * The link row is keyed by the secondary contract ID.
	 */
	protected void linkSecondaryToPrimary(long secondaryContractID, long primaryContractID) throws ServerArchipelException {
		ContractPrimaryToSecLink link = new ContractPrimaryToSecLink(secondaryContractID);
		link.setPrimaryContractID(primaryContractID);
		pdContractPrimaryToSecLink.create(link);
	}
	
	
	/**
	 * Primary contracts (category 3) also end the references of every linked secondary.
	 */
	public void terminateContractReferences(Contract contract) throws ServerArchipelException {
		terminateOneContractReferences(contract);
		if(contract.getCategory() == 3) {
			List<Long> secondaryContractIdList =  pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());

			for(long secondaryContractId :secondaryContractIdList) {
				Contract secondaryContract = genericLoadInfo(secondaryContractId,Contract.class);
				terminateOneContractReferences(secondaryContract);
			}
		}
		
	}
	

	/**
	 * Ends price lists, updates general price lists, then ends customers, amendments and customer
	 * price lists, in this order.
	 */
	public void terminateOneContractReferences(Contract contract) throws ServerArchipelException {
		pdContract.endContractPriceList(contract);
		pdContract.updateGeneralPriceListWhenContractPriceListEnded(contract);
		pdContract.endContractCustomers(contract);
		pdContract.endContractAmendments(contract);
		pdContract.endPriceListPerCustomers(contract);
	}

	/**
	 * Saves the address and resolves the status, replaces the user groups, extends related tables
	 * when the end date changed, stores the contract, renames price lists, ends references after a
	 * termination, links the customer, stores regional plants, and re-copies components when a
	 * secondary's primary changed.
	 */
	public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {
		if (contract.getAddress() != null) {
			if (contract.getAddress().getID() == -1) {
				pdAddress.create(contract.getAddress());
			} else {
				pdAddress.store(contract.getAddress());
			}	
		}
		if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
			pdStatus.loadByUniqueIndex(contract.getStatus());
		}
		// delete all rows from ContractUserGroup connected to the selected contract
		genericRemoveAll(contract.getID(), ContractUserGroup.class);			

		//check if end date is changed
		Timestamp oldContractDate = (Timestamp) HelperService.getObjectByCode("CONTRACT", "ENDDATE", 1, new String[] { "CONTRACT_ID" }, new Object[] { contract.getID() });
		// The old end date is read from the CONTRACT row; the related tables are extended from it
		// to the new end date.
		if (ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(oldContractDate),
				contract.getEndDate()) != 0) {

			contractService.updateTablesRelatedToExtendContract(contract,
					ABSDateUtils.fromTimestampToLong(oldContractDate)/1000000,
					ABSDateUtils.fromDateToLong(contract.getEndDate()),null ,null);
		}
		pdContract.store(contract);
		
		keepOldContractCode(contract);

		// A termination date other than the ABS max date ends the contract's references.
		if (ABSDateUtils.compareSQLDates(contract.getTerminationDate(),
				ABSDateUtils.getABSMaxDate()) != 0) {
			terminateContractReferences(contract);
		}
		shouldCreateContractCustomer(contract);

		/* save the list of plants per regional service contract (category 4) */
		if (contract.getCategory() == 4) {
			pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
		}

		/* secondary contract: check if primary contract has changed, if true copy all attributes from primary */
		if(contract.getCategory() == 1){
			/* see if primary contract has changed */
			Contract primaryContract = pdContractPrimaryToSecLink.getPrimaryContract(contract.getID());
			//if have changed update compliance grm charge and link new primary
			if(primaryContract != null && primaryContract.getID() != contract.getPrimaryContractID()){
				/* remove old grm charges if exists */
				try{
					// Old components are removed one by one; a missing component is ignored.
					pdContractComponentGrmCharges.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}

				// The secondary's current garment charge price is removed before the new primary's
				// components are copied.
				ContractPrice grmChargePrice = (ContractPrice)pdContractPrice.getActualPrice(contract.getID(), new Date(System.currentTimeMillis()), 0,6);
				if (grmChargePrice != null){
					try {
						pdContractPrice.remove(grmChargePrice.getID());
					} catch (NoDataFoundException e) {}
				}
				try{
					pdContractComponentGrmSettings.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentBilling.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentPayment.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentMisc.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
				try{
					pdContractComponentBgProtection.remove(contract.getID() , false);
				} catch (NoDataFoundException e) {}
			
				// add all primary contract components and link new primary 
				copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());
				pdContractPrimaryToSecLink.remove(contract.getID());
				linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
			}
		}

	}
	
	/**
	 * Creates the contract customer when the contract management module is inactive,
	 * the contract has a customer and that customer is not yet linked to the contract.
	 */
	private void shouldCreateContractCustomer(Contract contract) throws ServerArchipelException {
		// Without contract management, a contract with a customer gets a contract customer row
		// when none exists yet.
		if (!hasModuleContractManagement()) {
			if (contract.getCustomer() != null) {
				long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(),contract.getID());
				if (contractCustomerID <= 0) {
					createContractCustomer(contract);
				}
			}
		}
		
	}


    private void keepOldContractCode(Contract contract) throws ServerArchipelException {
        // Price lists of usage 1 whose code equals the code read from the CONTRACT row get the
        // contract's code.
        String oldContractCode = (String) HelperService.getObjectByCode("CONTRACT",
                "CODE", 1,
                new String[]{"CONTRACT_ID"},
                new Object[]{contract.getID()});
        for (GeneralPriceList gpl : contract.getContractGeneralPricelist()) {
            if (oldContractCode.equals(gpl.getCode()) && gpl.getUsage() == 1) {
                pdContract.updateColumn("GENERALPRICELIST", "GENERALPRICELIST_ID", gpl.getID(),
                        "CODE", contract.getCode(), 12);
            }
        }
    }

    public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
        // Stores the component, then copies it to each secondary contract by changing its ID and
        // taking the secondary row's timestamp before storing. After the loop the component
        // carries the last secondary's ID, or its own when there is none; the payment steps below
        // use that ID.
        genericStore(component);
        List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
        for (long secondaryContractID : secondaryIDList) {
            if (component instanceof ContractComponentGrmCharges) {
                // Garment charges also copy today's price: a secondary price with the same start
                // date is updated, otherwise the primary price is created for the secondary.
                ContractPrice grmChargePricePrimary = (ContractPrice) pdContractPrice.getActualPrice(component.getID(),
                        Date.valueOf(LocalDate.now()), 0, 6);
                if (grmChargePricePrimary != null) {
                    ContractPrice grmChargePriceSecondary = (ContractPrice) pdContractPrice.getActualPrice(secondaryContractID,
                            grmChargePricePrimary.getStartDate(), 0, 6);
                    if (grmChargePriceSecondary != null &&
                            ABSDateUtils.compareSQLDates(grmChargePricePrimary.getStartDate(), grmChargePriceSecondary.getStartDate()) == 0) {
                        grmChargePriceSecondary.setPrice(grmChargePricePrimary.getPrice());
                        Date priceStartDate = grmChargePricePrimary.getStartDate();
                        try {
                            priceStartDate = ABSDateUtils.getMaxDate(priceStartDate, grmChargePriceSecondary.getStartDate());
                        } catch (Exception e) {
                        }
                        grmChargePriceSecondary.setStartDate(priceStartDate);
                        pdContractPrice.store(grmChargePriceSecondary);
                    } else {
                        grmChargePricePrimary.setContract(new Contract(secondaryContractID));
                        pdContractPrice.create(grmChargePricePrimary);
                    }
                }
                component.setID(secondaryContractID);
                ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
                if (cbg != null) {
                    cbg.setID(secondaryContractID);
                    try {
                        // Budget protection takes the stored timestamp and user of the secondary's
                        // row; when none exists it is flagged 'I' unless it is flagged 'D'.
                        POUpdateInfo poui = pdContractComponentBgProtection.lockAndGetUpdateInfo(cbg);
                        if (poui != null) {
                            cbg.setTimestamp(poui.getTimestamp());
                            cbg.setSystemUserID(poui.getSystemUserID());
                        }
                    } catch (NoDataFoundException nex) {
                        if (cbg.getDbFlag() != 'D') {
                            cbg.setDbFlag('I');
                        }
                    }
                }
            } else {
                component.setID(secondaryContractID);
            }

            // The timestamp is taken from the stored secondary row, so the store uses that row's
            // current version.
            PersistentObject tempComponent = genericLoadInfo(component.getID(), component.getClass());
            component.setTimestamp(tempComponent.getTimestamp());
            genericStore(component);
        }
        if (component instanceof ContractComponentPayment) {
            ContractComponentPayment paymentComponent = (ContractComponentPayment) component;
            // Payment type 2 with generate-payment 2 creates the credit card charge schedule.
            if (paymentComponent.getCreditCardChargeSchedule() != null && paymentComponent.getPaymentType() == 2 &&
                    paymentComponent.getGeneratePayment() == 2) {
                billingService.createContractCreditCardChargeSchedule(paymentComponent.getID(), paymentComponent.getCreditCardChargeSchedule());
            }
            // Any other payment type drops the credit card compliancy entries and sets
            // GENERATEPAYMENT to 0.
            if (paymentComponent.getPaymentType() != 2) {
                pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.RB_CREDIT_CARD_PAYMENT.getName());
                pdContractCompliancy.deleteContractCompliancyForContractIDAndContractAttributeName(paymentComponent.getID(), IContractFields.FIELDS.BTN_SCHEDULE.getName());
                pdContractComponentPayment.updateColumn("CONTRACTCOMPONENTPAYMENT", "CONTRACT_ID", Long.valueOf(paymentComponent.getID()),
                        "GENERATEPAYMENT", 0, 2);
            }
        }
    }

    /**
     * Garment charges are stored before non-garment charges.
     */
    public void storeContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
        storeContractComponents(contractComponentCharges.getGarmentCharges());
        storeContractComponents(contractComponentCharges.getNonGarmentCharges());
    }

    /**
     * Creates the component, then a copy for each secondary with the secondary's ID; garment
     * charges also copy today's price. A payment component with a charge schedule creates it for
     * the ID the component holds after the loop.
     */
    public void createContractComponents(PersistentObject component) throws ServerArchipelException {
        genericCreate(component);
        List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(component.getID());
        for (long secondaryContractID : secondaryIDList) {
            if (component instanceof ContractComponentGrmCharges) {
                ContractPrice grmChargePrice = (ContractPrice) pdContractPrice.getActualPrice(component.getID(),
                        new Date(System.currentTimeMillis()), 0,
                        6);
                if (grmChargePrice != null) {
                    grmChargePrice.setContract(new Contract(secondaryContractID));
                    pdContractPrice.create(grmChargePrice);
                }
                component.setID(secondaryContractID);
                ContractComponentBgProtection cbg = ((ContractComponentGrmCharges) component).getBudgetProtectionComponent();
                if (cbg != null) {
                    cbg.setID(secondaryContractID);
                }
            } else {
                component.setID(secondaryContractID);
            }
            genericCreate(component);
        }
        if (component instanceof ContractComponentPayment && ((ContractComponentPayment) component).getCreditCardChargeSchedule() != null) {
            billingService.createContractCreditCardChargeSchedule(component.getID(),
                    ((ContractComponentPayment) component).getCreditCardChargeSchedule());
        }
    }

    /**
     * Garment charges are created before non-garment charges.
     */
    public void createContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException {
        createContractComponents(contractComponentCharges.getGarmentCharges());
        createContractComponents(contractComponentCharges.getNonGarmentCharges());
    }


    /**
     * Needs a "contract" condition holding the primary ID; the condition is removed from sc.
     * Without it the result is null.
     */
    public ArrayList<ContractDTO> getSecondaryContracts(SelectionCriteria sc) throws ServerArchipelException {
        if (sc == null || sc.getConditions().isEmpty()) {
            return null;
        }
        SelectionCriteria.ConditionObject co = sc.getConditionForField("contract");
        long id = -1;
        if (co != null) {
            id = (Long) co.value;
            sc.removeCondition(co);
        }
        if (id == -1) {
            return null;
        }
        ArrayList<ContractDTO> c = new ArrayList<>();
        ArrayList<Long> ids = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
        for (Long id1 : ids) {
            c.add(pdContract.getContractMinimalInfo(id1));
        }
        return c;
    }

    /**
     * A primary contract (category 3) also terminates every linked secondary with the same
     * arguments.
     */
    public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID,
                                  long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
        terminateOneContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
        if (contract.getCategory() == 3) {
            List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
            for (long secondaryContractId : secondaryContractIdList) {
                Contract secondaryContract = genericLoadInfo(secondaryContractId, Contract.class);
                terminateOneContract(pl, secondaryContract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
            }
        }
    }

    /**
     * Updates contract customers, price lists, products and their misc data, discount lists and
     * the contract itself, in that order. The listener is optional; errors are shown on it when
     * present and handled, not rethrown.
     */
    public void terminateOneContract(CallbackObject pl, Contract contract, long lostReasonCodeID,
                                     long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();

                proxyPL.setNoOfUnitsBar(3);

                proxyPL.setMessage(res.getString("msgStartUpdateCC"));
            }
            updateContractCustomersForTerminatedContract(contract.getID(), newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCC"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
            }
            pdContractPriceList.updateContractPriceListsForTerminatedContract(contract,
                    ABSDateUtils.fromDateToLong(contract.getEndDate()),
                    newTerminationDateLong, shouldTerminateComponents);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateCP"));
            }
            pdContractProduct.updateContractProductsForTerminatedContract(contract, newTerminationDateLong);

            pdContractProductMiscellaneous.updateContractProductsMiscForTerminatedContract(contract,
                    newTerminationDateLong, lostReasonCodeID, lostCompetitorID);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCP"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateCDL"));
            }
            pdContractDiscountList.updateContractDiscountListsForTerminatedContract(contract, newTerminationDateLong);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateCDL"));
                proxyPL.incrementBar();

                proxyPL.setMessage(res.getString("msgStartUpdateContract"));
            }
            pdContract.updateTerminatedContract(contract.getID(),
                    ABSDateUtils.fromDateToLong(contract.getStartDate()),
                    lostReasonCodeID, lostCompetitorID, newTerminationDateLong);
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateContract"));
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    private void updateContractCustomersForTerminatedContract(long contractID, long newTerminationDateLong,
                                                              long lostReasonCodeID, long lostCompetitorID) throws ServerArchipelException {
        ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getActiveContractCustomersWithInfoForContractID(contractID);
        pdContractCustomer.updateContractCustomersForTerminatedContract(contractCustomers, newTerminationDateLong);
        updateContractCustomerGainLossInfoForTerminatedContract(lostReasonCodeID, lostCompetitorID, contractCustomers);
    }

    /**
     * Fills only a missing lost reason or competitor; customers with both already set are skipped.
     */
    private void updateContractCustomerGainLossInfoForTerminatedContract(long lostReasonCodeID, long lostCompetitorID,
                                                                         ArrayList<ContractCustomer> contractCustomers)
            throws ServerArchipelException {
        for (ContractCustomer cc : contractCustomers) {
            if (cc.getContractCustomerGainLoss() == null
                    || (cc.getContractCustomerGainLoss() != null && (cc.getContractCustomerGainLoss().getLostReason() == null
                    || cc.getContractCustomerGainLoss().getLostCompetitor() == null))) {
                if (cc.getContractCustomerGainLoss().getLostReason() == null) {
                    cc.getContractCustomerGainLoss().setLostReason(new GainLostReason(lostReasonCodeID));
                }
                if (cc.getContractCustomerGainLoss().getLostCompetitor() == null) {
                    cc.getContractCustomerGainLoss().setLostCompetitor(new Competitor(lostCompetitorID));
                }
                pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(cc.getContractCustomerGainLoss());
            }
        }
    }

    /**
     * Warning text for a customer whose contract would overlap another contract.
     */
    private String getMessage(ContractCustomerDTO contractCustomer) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
        return MessageFormat.format(res.getString("msgContractOverlapsWithOtherContract"),
                String.valueOf(contractCustomer.getCustomerNumber()),
                contractCustomer.getCustomerName(),
                contractCustomer.getContractCode());
    }

    /**
     * Warning text for a customer whose contract cannot be reactivated.
     */
    private String getMessageForCustomerThatCannotBeReactivated(ContractCustomerDTO contractCustomer) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
        return MessageFormat.format(res.getString("msgWarningContractCannotBeReactivatedForCustomer"),
                String.valueOf(contractCustomer.getCustomerNumber()),
                contractCustomer.getCustomerName());
    }

    /**
     * Extends related tables first, then the contract itself. Errors are shown on the listener
     * when present and handled, not rethrown.
     */
    public void extendContract(CallbackObject pl, ScheduledProcessLogFile processLog, Contract contract,
                               long contractEndDateLong, int newDuration,
                               long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendContract_Res");
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }

        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
                proxyPL.setNoOfUnitsBar(1);
                proxyPL.setMessage(res.getString("msgStartUpdateContract"));
            }

            updateTablesRelatedToExtendContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);
            pdContract.updateExtendedContract(contract.getID(),
                    ABSDateUtils.fromDateToLong(contract.getStartDate()),
                    newDuration,
                    newEndDateLong, newRenegotiatedDateLong);

            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msgEndUpdateContract"));
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    /**
     * Customers, price lists, products and discount lists are extended alike, with or without a
     * progress listener.
     */
    public void updateTablesRelatedToExtendContract(Contract contract, long contractEndDateLong, long newEndDateLong, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile processLog) throws ServerArchipelException {
        // Contract customers are handled first, then price lists, products and discount lists,
        // each moved from the old end date to the new one.
        updateContractCustomersForExtendedContract(contract, contractEndDateLong, newEndDateLong, proxyPL, processLog);
        pdContractPriceList.updateContractPriceListsForExtendedContract(contract,
                contractEndDateLong, newEndDateLong);
        pdContractProduct.updateContractProductsForExtendedContract(contract,
                contractEndDateLong, newEndDateLong);

        pdContractDiscountList.updateContractDiscountListsForExtendedContract(contract,
                contractEndDateLong, newEndDateLong);
    }

    private void updateContractCustomersForExtendedContract(Contract contract, long contractEndDateLong,
                                                            long newEndDateLong, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile processLog)
            throws ServerArchipelException {
        // Only customers whose end date equals the old contract end date are extended.
        List<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomerForContractIDAndSameEndDate(contract.getID(),
                contractEndDateLong);
        if (contractCustomers == null || contractCustomers.isEmpty()) {
            return;
        }
        List<ContractCustomerDTO> overlappingContractCustomers =
                pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newEndDateLong));
        if (overlappingContractCustomers != null && !overlappingContractCustomers.isEmpty()) {
            List<Long> overlappingContractCustomersIDs = overlappingContractCustomers
                    .stream()
                    .map(cc -> cc.getID())
                    .collect(Collectors.toList());
            // Customers that would overlap another contract up to the new end date are dropped and
            // listed in a warning; the listener is preferred over the log.
            contractCustomers.removeIf(contractCustomer -> overlappingContractCustomersIDs.contains(contractCustomer.getID()));
            if (proxyPL != null || processLog != null) {
                String message = overlappingContractCustomers
                        .stream()
                        .map(contractCustomer -> getMessage(contractCustomer))
                        .collect(Collectors.joining(",\r\n"));
                if (proxyPL != null) {
                    proxyPL.setWarningMessage(message);
                } else {
                    processLog.addMessageLinePlusNewLine(message);
                }
            }
        }
        pdContractCustomer.updateContractCustomersForExtendedContract(contractCustomers,
                contractEndDateLong, newEndDateLong);
    }

    public void storeContractBillingComments(ContractBillingComments comp) throws ServerArchipelException {
        // Stored on the contract, then on each secondary that already has a comment of the same
        // type, by reusing this object with the secondary's ID and timestamp; secondaries without
        // one are skipped.
        genericStore(comp);
        long id = comp.getContract() != null ? comp.getContract().getID() : -1;
        List<Long> secondaryIDList = pdContractPrimaryToSecLink.getAllSecondaryContracts(id);
        for (long secondaryContractID : secondaryIDList) {
            ContractBillingComments billingComments;
            try {
                billingComments = pdContractBillingComments.getContractBillingCommentsForIDAndType(secondaryContractID, comp.getType());
            } catch (Exception ex) {
                billingComments = null;
            }
            if (billingComments != null) {
                comp.setContract(new Contract(secondaryContractID));
                comp.setID(billingComments.getID());
                comp.setTimestamp(billingComments.getTimestamp());
                genericStore(comp);
            }
        }
    }

    
    public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
        // Creates the contract and its price lists, default special-size and replacement lists,
        // amendments and purchase orders, then the contract customer, group attributes or plants,
        // and the link to a primary. Returns the renamed price list codes, one per line.
        ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");

        long id = 0;
        // If the contract has got a new address assigned, it is saved first
        boolean hasSpecialSizeChargePriceList = false;
        if (contract.getAddress() != null && contract.getAddress().getID() == -1) {
            pdAddress.create(contract.getAddress());
        }

        // If the contract has a status assigned without an ID, load it from the db by its unique index
        if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
            pdStatus.loadByUniqueIndex(contract.getStatus());
        }

        // Save the contract into the db.
        id = pdContract.create(contract);

        String message = "";
        StringBuilder sb = new StringBuilder("");
        // We need to persist then the general price list and the contract price list
        if (id > 0) {
            Iterator<GeneralPriceList> it = contract.getContractGeneralPricelist().iterator();
            while (it.hasNext()) {
                boolean saved = false;
                GeneralPriceList gpl = it.next();
                ContractPriceList cpl = gpl.getContractPriceList();
                // Price lists flagged 'V' are stored as they are; others are created and get their
                // surcharge prices.
                if (cpl.getDbFlag() != 'V') {
                    String oldCode = gpl.getCode();
                    // On a duplicate code, retry with the next free numeric code for the price type
                    while (!saved) {
                        try {
                            id = pdGeneralPriceList.create(gpl);
                            gpl.setID(id);
                            createSpecialSizePrices(gpl);
                            saved = true;
                        } catch (UniqueConstrainedException ex) {
                            // The new code is the highest numeric code for the price type, as
                            // returned by the delegate; the loop repeats until a create succeeds.
                            gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(gpl.getPriceType()));
                        }
                    }
                    // A renamed list adds "old saved as new" to the returned message.
                    if (!oldCode.equals(gpl.getCode())) {
                        sb = sb.append(oldCode + " " + resContract.getString("txtSavedAs") + " " + gpl.getCode() + "\n");
                    }
                } else {
                    pdGeneralPriceList.store(gpl);
                }
                cpl.setGeneralPriceList(gpl);
                cpl.setContract(contract);
                pdContractPriceList.create(cpl);
               //reflect 'Special Size Charges' price type in hasSpecialSizeChargePriceList
                if (gpl.getPriceType() == 12) {
                    hasSpecialSizeChargePriceList = true;
                }
            }

            // if no Special Size Charge Price list is added with contract and the module 'One-Off Special Size Charge' is present
            //add Special Size Charge default price lists
            if(!hasSpecialSizeChargePriceList && hasModuleOneOffSpecialSizeCharge()){
                ArrayList<GeneralPriceList> specialSizeChargePriceLists = loadDefaultSpecialSizeChargePriceLists(contract);

                if (!specialSizeChargePriceLists.isEmpty()) {
                    for (GeneralPriceList specialSizeChargePriceList : specialSizeChargePriceLists) {
                        createContractPriceList(contract, specialSizeChargePriceList);
                    }
                }
            }
            //add Replacement default price lists
            int ssAutoAddDefrePlacementpl = autoAddDefrePlacementpl();
            // Only the first default replacement list found is added.
            if (ssAutoAddDefrePlacementpl > 0) {
                ArrayList<GeneralPriceList> replacementPriceLists = loadDefaultReplacementPriceLists(contract);

                if (!replacementPriceLists.isEmpty()) {
                    GeneralPriceList replacementPriceList = replacementPriceLists.get(0);
                    createContractPriceList(contract, replacementPriceList);
                }
            }
            
            // Also save the contract amendments
            for (ContractAmendment ca : contract.getContractAmendments()) {
                ca.setContract(contract);
                pdContractAmendment.create(ca);
            }

            // saving the contract purchase orders
            for (ContractPurchaseOrder cpo : contract.getContractPurchaseOrderList()) {
                cpo.setContract(contract);
                pdContractPurchaseOrder.create(cpo);
            }
        }

        // Without contract management, the contract's customer is linked directly when no link
        // exists yet.
        if (!hasModuleContractManagement() && contract.getCustomer() != null) {
            long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(), contract.getID());

            if (contractCustomerID <= 0) {
                contractService.createContractCustomer(contract);
            }
        }

        if (contract.getCategory() == 4) {
            // Save the plants for the RS contract
            pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
        } else {
            // Add all group attributes to the contract
            contractService.addAllGroupAttributesToContract(contract.getID());
        }

        if (contract.getCategory() == 1 && hasModuleContractManagement() && contract.getPrimaryContractID() > 0) {
            // Copy the attributes of the primary contract
            contractService.copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());

            // Link the secondary contract to the primary contract
            contractService.linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
        }
        message = String.valueOf(sb);
        return message;
    }
    
    /**
     * Create one ContractPriceList used by a contract for a given price list.
     *
     * @param contract The contract for which the price list is to be created
     * @param specialSizeChargePriceList The price list to be used by contract
     * @throws ServerArchipelException 
     */
    private void createContractPriceList(Contract contract, GeneralPriceList specialSizeChargePriceList) throws ServerArchipelException {
        // Agreed list from today to the contract end date, with the price type of the general
        // list.
        ContractPriceList contractPriceList = new ContractPriceList();
        contractPriceList.setContract(contract);
        contractPriceList.setGeneralPriceList(specialSizeChargePriceList);
        contractPriceList.setStartDate(new Date(System.currentTimeMillis()));
        contractPriceList.setEndDate(contract.getEndDate());
        contractPriceList.setAgreed(true);
        contractPriceList.setPriceType((short) specialSizeChargePriceList.getPriceType());

        pdContractPriceList.create(contractPriceList);
    }

    /**
     * Used to load the default special size charge price lists.
     * Will choose the default special price list based on contract currency.
     *
     * @param contract - contract used to get the currency
     * @return The default special size charge price lists
     * @throws ServerArchipelException
     */
    private ArrayList<GeneralPriceList> loadDefaultSpecialSizeChargePriceLists(Contract contract) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("pricetype", 1, 12, 9); // Price type
        sc.addCondition("defaultpricelist", 1, "Y", 9); // The default special price list is returned
        sc.addCondition("active", 1, "Y", 9); // Active
        sc.addCondition("currency", 1, contract.getCurrency().getID(), 9); // The currency is based on the contract currency
        return pdGeneralPriceList.getCollection(sc);
    }

    /**
     * Used to load the default replacement price lists.
     * Will choose the default replacement price list based on contract currency.
     *
     * @param contract - contract used to get the currency
     * @return The default replacement price lists
     * @throws ServerArchipelException
     */
    private ArrayList<GeneralPriceList> loadDefaultReplacementPriceLists(Contract contract) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("pricetype", 1, 3, 9); // Price type
        sc.addCondition("defaultpricelist", 1, "Y", 9); // The default replacement price list is returned
        sc.addCondition("active", 1, "Y", 9); // Active
        sc.addCondition("currency", 1, contract.getCurrency().getID(), 9); // The currency is based on the contract currency
        return pdGeneralPriceList.getCollection(sc);
    }
    
    /**
     * Read the system setting 'AUTOADDDEFREPLACEMENTPL'.
     * @return the value of AUTOADDDEFREPLACEMENTPL, 0 if it cannot be read
     */
    private int autoAddDefrePlacementpl() {
        // Returns 0 when the setting cannot be read.
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue("AUTOADDDEFREPLACEMENTPL");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting AUTOADDDEFREPLACEMENTPL not found !");
            return 0;
        }
    }

    /**
     * Check if the module 'One-Off Special Size Charge' exists.
     *
     * @return true if module exists
     */
    private boolean hasModuleOneOffSpecialSizeCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE);
    }
    /**
     * Check if the module 'Merchandise Buyout Charge' exists.
     * @return true if this module exists
     */
    private boolean hasModuleMerchandiseBuyoutCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
    }
    /**
     * Check if the module 'Charge Special Size' exists.
     * @return true if this module exists
     */
    private boolean hasModuleChargeSpecialSize() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
    }
    
    /**
     * Check if the module 'Contact Manager' exists.
     * @return true if this module exists
     */
    public boolean hasModuleContactManager() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);
    }
    
     /**
     * Check if the module 'Contract Management' exists.
     * @return true if this module exists
     */
    private boolean hasModuleContractManagement() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
    }
    
    /**
     * Check if the module 'Commission' exists.
     * @return true if this module exists
     */
    private boolean hasModuleCommission() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION);
    }
    
    /**
     * Check if the module 'Zip Sales Employee' exists.
     * @return true if this module exists
     */
    private boolean hasModuleZipSalesEmployee() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);
    }
    
    /**
     * Check if the module 'Unique Item Service' exists.
     * @return true if this module exists
     */
    private boolean hasModuleUniqueItemService() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
    }
    
    /**
     * Check if the module 'Billing Method 6' exists.
     * @return true if this module exists
     */
    private boolean hasModuleBillingMethod6() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
    }
    
    private boolean isKeepSalesPersonEnabled() {
        // Returns false when the setting cannot be read.
        boolean toReturn = false;
        try {
            toReturn = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "KEEPSALESPERSON");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return toReturn;
    }
    
    private boolean isCommissionExtended() {
        // True only when COMMISSIONEXTENSION equals 1; false when it cannot be read.
        boolean toReturn = false;
        try {
            toReturn = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                                                                      "COMMISSIONEXTENSION") == 1;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return toReturn;
    }
    
    /**
     * Change the finishing method for a product/size for a customer.
     * @param pl - the ProgressListener object
     * @param dialogCode - the dialogCode
     * @param oldProductListPerCustomers - a list of old product list per customer records
     * @param newProductListPerCustomers - a list of new product list per customer records
     * @param plpcValues - a list containing the desired user-related changes per record
     * @param minDepID - the minimum department object ID to be included
     * @param maxDepID - the maximum department object ID to be included
     * @param minDepCode - needed for the activity log
     * @param maxDepCode - needed for the activity log
     * @param minDipID - the minimum distribution point object ID to be included
     * @param maxDipID - the maximum distribution point object ID to be included
     * @param minDipCode - needed for the activity log
     * @param maxDipCode - needed for the activity log
     * @param minFunctionID - the minimum function object ID to be included
     * @param maxFunctionID - the maximum function object ID to be included
     * @param minFunctionCode - needed for the activity log
     * @param maxFunctionCode - needed for the activity log
     * @param reasonCodeID - the reason code object ID
     * @param reasonCode - the reason code
     * @param includeAlsoPrices - true if the prices should be inserted in the customer price list, false otherwise
     * @throws ServerArchipelException 
     */
    public void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> oldProductListPerCustomers, List<ProductListPerCustomer> newProductListPerCustomers, List<Integer> plpcValues,
                                      long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID, long maxFunctionID,
                                      String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {
        final String LOG_DIRECTORY = "ChangeFinishingMethod";
        ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        ScheduledProcessLogFile processingLog = null;
        // Function range lines are logged only when every old row is a garment product (type 2).
        boolean showFunction = oldProductListPerCustomers.parallelStream().allMatch(plpc -> plpc.getProduct().getTypeOfMerchandise() == 2);
        ProxyCallbackProgressListener proxyPL = null;
        try {
            processingLog = getChangeFMProcessLog(dialogCode, LOG_DIRECTORY);

            proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            // The customer of the first old row is used for the whole selection.
            Customer customer = oldProductListPerCustomers.get(0).getCustomer();
            ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(customer.getID(), minDepID, maxDepID,
                                                                                                                           minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode); // Get all user selected dips

            // No active distribution point in the selected ranges stops the change with an error.
            if (distributionPoints == null || distributionPoints.isEmpty()) {
                throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " "
                                                  + customer.getNumber());
            }
            // Bar size is rows times distribution points times 6.
            proxyPL.setNoOfUnitsBar(oldProductListPerCustomers.size() * distributionPoints.size() * 6);
            for (int i = 0; i < oldProductListPerCustomers.size(); i++) {
                ProductListPerCustomer plpcNew = newProductListPerCustomers.get(i);
                ProductListPerCustomer plpcOld = oldProductListPerCustomers.get(i);
                // plpcValues per row: 0 creates a new row from the old one, 1 only resets the
                // given row's dates, other values change no row.
                int val = plpcValues.get(i);
                if (plpcNew.getFinishingMethod().getCode() == null || "".equals(plpcNew.getFinishingMethod().getCode())) {
                    plpcNew.setFinishingMethod(genericLoadInfo(plpcNew.getFinishingMethod().getID(), FinishingMethod.class)); // This is needed only for activity log
                }

                changeFMShowMessageInitial(plpcOld, plpcNew, minDepCode, maxDepCode, minDipCode, maxDipCode, minFunctionCode, maxFunctionCode, reasonCode, resPLPC, processingLog,
                                           showFunction, proxyPL);
                long sizeStarID = pdSizeDefinition.getSizeStarID();
                if (val == 0) { // a new record is created from the existing one
                    FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod(); // Save destination finishing method before reloading
                    
                    plpcNew.setID(plpcOld.getID());
                    pdProductListPerCustomer.load(plpcNew); // Load all the info of the existing record
                    plpcNew.setID(-1); // Make sure new record is created
                    plpcNew.setDateActive(Date.valueOf(LocalDate.now())); // Enable new created line
                    plpcNew.setDateInactive(ABSDateUtils.getABSMaxDate());
                    plpcNew.setFinishingMethod(destinationFinMeth);
                    
                    // Only chipped items should have values for parameters Chipping Rate (DEE) and Exchange Settings
                    if (!plpcNew.getFinishingMethod().isChipped()){
                        plpcNew.setUseChippingRateDEE(0);
                        plpcNew.setUseChippingRateExchangeCart(0);
                    }
                    
                    // Budget usage 2: the old row's no-budget distribution point entries are
                    // flagged 'I' and attached to the new row.
                    if (plpcOld.getBudgetUsage() == 2 && plpcOld.getAllPLPCDistribPointNoBudget() != null && !plpcOld.getAllPLPCDistribPointNoBudget().isEmpty()) {
                        plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
                        Iterator it2 = plpcOld.getAllPLPCDistribPointNoBudget().iterator();
                        while (it2.hasNext()) {
                            PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget) it2.next();
                            noBudget.setDbFlag('I');
                            plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
                        }
                    }
                    pdProductListPerCustomer.create(plpcNew);
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
                } else if (val == 1) {
                    // Only the validation period (date active/inactive) of the record is modified
                    pdProductListPerCustomer.updateDateActiveAndDateInactiveForPLPC(plpcNew.getID(), new Date(System.currentTimeMillis()),
                                                                                    ABSDateUtils.getABSMaxDate());
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
                }

                if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1
                    && maxFunctionID == -1) { // If no department, distribution point or function range is selected, inactivate the old record
                    // MBYO processing runs on the old row before its inactive date is set to
                    // today.
                    pdProductListPerCustomer.checkAndProcessForMBYO(plpcOld);
                    pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "DATEINACTIVE", plpcOld.getID(), new Date(System.currentTimeMillis())); // Set date inactive
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
                }

                if (val == 0) { // Move the product conversions of the old record to the new one
                    List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(plpcOld.getID(), -1, -1, -1); // Chk if old PLPC is source line for the pc
                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    } else {
                        pclList = pdProductConversionLine.getProductLineToConvertTo(-1, plpcOld.getID(), -1, -1); // Chk if old PLPC is destination line for the pc
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    }
                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1
                                && minFunctionID == -1 && maxFunctionID == -1) { // If the old plpc is inactivated, change the lines containing old plpc
                                pdProductConversionLine.store(pcl);
                            } else { // Otherwise keep the previous lines as they were and add copies with the new plpc
                                pcl.setID(-1);
                                pdProductConversionLine.create(pcl);
                            }

                        }
                    }

                    //This is for productConversionFM record
                    int pcfmRecordCount = 0;
                    //Here i want to check if the old plpc is used in the source
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer()
                                                                                                 .getID(), plpcOld.getProduct()
                                                                                                                  .getID(), -1)) {
                        // Counts conversion finishing method records moved for source and
                        // destination conversions of the old product.
                        pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), plpcOld.getFinishingMethod()
                                                                                                           .getID(), -1,
                                                                                        plpcNew.getFinishingMethod().getID());
                    }
                    //Here i want to check if the old plpc is used in the destination
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer()
                                                                                                 .getID(), -1, plpcOld.getProduct()
                                                                                                                      .getID())) {
                        pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), -1, plpcOld.getFinishingMethod()
                                                                                                               .getID(), plpcNew.getFinishingMethod().getID());
                    }
                    if (!pclList.isEmpty() || pcfmRecordCount > 0) {
                        showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
                    }
                }
                
                if (includeAlsoPrices) {
                    changeFMCopyCustomerPrices(plpcOld, plpcNew, resPLPC, processingLog, proxyPL);
                }
                
                // For each distribution point, every dependent table is moved from the old to the
                // new finishing method; soil tickets ignore the distribution point.
                for (DistributionPoint dip : distributionPoints) {
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " "
                                                        + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " "
                                                        + dip.getDepartment().getNumber());
                    changeFMPLPD(plpcOld, plpcNew, reasonCodeID, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMDeliveryVar(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMInternetOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMWearerInvUniqueItem(plpcOld, plpcNew, minFunctionID, maxFunctionID,
                                                minFunctionCode, maxFunctionCode, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMWorkOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMPoolItems(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMSoilTicket(plpcOld, plpcNew, minDepID, maxDepID, minDipID, maxDipID, resPLPC, processingLog, proxyPL, sizeStarID);
                    changeFMDeliveryNote(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                }
            }
        } finally {
            // Log and listener are ended even when a step throws; errors while ending are only
            // logged.
            try {
                if (processingLog != null) {
                    processingLog.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            try {
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }
    
    private void changeFMPoolItems(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC,
                                   ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        // Pool items belong to the customer chosen by the customer-related setting: 1 the
        // customer, 2 its debtor, 3 master account, 4 common customer, 5 other customer.
        Customer cust = pdCustomer.getCustomerRelatedInfo(plpcOld.getCustomer().getID());
        if (cust != null) {
            // Pick the customer the pool items are related to
            long customerRelated_id = cust.getID();
            if (cust.getCustomerRelated() == 1) {
                customerRelated_id = cust.getID();
            } else if (cust.getCustomerRelated() == 2) {
                customerRelated_id = cust.getDebtor().getID();
            } else if (cust.getCustomerRelated() == 3) {
                customerRelated_id = cust.getMasterAccount().getID();
            } else if (cust.getCustomerRelated() == 4) {
                customerRelated_id = cust.getCommonCustomer().getID();
            } else if (cust.getCustomerRelated() == 5) {
                customerRelated_id = cust.getOtherCustomer().getID();
            }
            int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(dip.getID(), plpcOld.getProduct().getID(),
                                                                                        plpcOld.getSizeDefinition().getID(), sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelated_id);
            if (countUpdatedUIPool > 0) {
                showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
            }
        }
    }


    private void changeFMDeliveryNote(ProductListPerCustomer plpcOld,
                                      ProductListPerCustomer plpcNew,
                                      ABSResourceBundle resPLPC,
                                      ScheduledProcessLogFile processingLog,
                                      ProxyCallbackProgressListener proxyPL,
                                      long sizeStarID,
                                      DistributionPoint dip) throws ServerArchipelException {
        // PLPCFMCHANGE 0 skips packing notes entirely and does not advance the bar; 1 changes only
        // unprocessed lines, other values all lines. The star size is passed as -1.
        int plpcFmChange = systemSettingsAndModulesMgr.getIntSettingValue("PLPCFMCHANGE");
        if (plpcFmChange == 0) return;
        long sizeID = sizeStarID == plpcOld.getSizeDefinition().getID() ? -1 : plpcOld.getSizeDefinition().getID();
        List<Integer> pnlCounted;
        if (plpcFmChange == 1) {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethodNotProcessed(dip.getID(), plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        } else {
            pnlCounted = pdPackingNoteLine.changePNLFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), sizeID, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
        }
        // The delegate returns updated and not-updated counts; a null result counts as 0 and 0.
        int countUpdated = pnlCounted != null ?pnlCounted.get(0):0;
        int countNotUpdated = pnlCounted != null ?pnlCounted.get(1):0;
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMSoilTicket(ProductListPerCustomer plpcOld,
                                    ProductListPerCustomer plpcNew,
                                    long minDepID,
                                    long maxDepID,
                                    long minDipID,
                                    long maxDipID,
                                    ABSResourceBundle resPLPC,
                                    ScheduledProcessLogFile processingLog,
                                    ProxyCallbackProgressListener proxyPL,
                                    long sizeStarID) throws ServerArchipelException {
        // soil tickets are only updated when no department or distribution point range is given
        if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1) {
            ArrayList r = pdSoilTicketLine.changeFinishingMethod(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
            int countUpdated = (Integer) r.get(0);
            int countNotUpdated = (Integer) r.get(1);
            showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
            if (countNotUpdated > 0) {
                showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
            }
        }
        // The bar advances even when soil tickets were skipped.
        proxyPL.incrementBar();
    }

    private void changeFMWorkOrder(ProductListPerCustomer plpcOld,
                                   ProductListPerCustomer plpcNew,
                                   ABSResourceBundle resPLPC,
                                   ScheduledProcessLogFile processingLog,
                                   ProxyCallbackProgressListener proxyPL,
                                   long sizeStarID,
                                   DistributionPoint dip) throws ServerArchipelException {
        // The result list holds the updated count then the not-updated count.
        ArrayList r = pdWorkOrderLine.changeFinishingMethod(dip.getID(), plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMWearerInvUniqueItem(ProductListPerCustomer plpcOld,
                                             ProductListPerCustomer plpcNew,
                                             long minFunctionID,
                                             long maxFunctionID,
                                             String minFunctionCode,
                                             String maxFunctionCode,
                                             ABSResourceBundle resPLPC,
                                             ScheduledProcessLogFile processingLog,
                                             ProxyCallbackProgressListener proxyPL,
                                             long sizeStarID,
                                             DistributionPoint dip) throws ServerArchipelException {
        // The result list holds updated inventories, not-updated inventories and updated unique
        // items.
        ArrayList r = pdUniqueItem.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID, minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, plpcNew.getDateActive());
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        int countUpdatedUI = (Integer) r.get(2);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " " + resPLPC.getString("msgChangeFinishingMethod_29") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        proxyPL.incrementBar();
    }

    private void changeFMInternetOrder(ProductListPerCustomer plpcOld,
                                       ProductListPerCustomer plpcNew,
                                       ABSResourceBundle resPLPC,
                                       ScheduledProcessLogFile processingLog,
                                       ProxyCallbackProgressListener proxyPL,
                                       long sizeStarID,
                                       DistributionPoint dip) throws ServerArchipelException {
        // The result list holds the updated count then the not-updated count.
        ArrayList r = pdInternetOrder.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMDeliveryVar(ProductListPerCustomer plpcOld,
                                     ProductListPerCustomer plpcNew,
                                     ABSResourceBundle resPLPC,
                                     ScheduledProcessLogFile processingLog,
                                     ProxyCallbackProgressListener proxyPL,
                                     long sizeStarID,
                                     DistributionPoint dip) throws ServerArchipelException {
        // The result list holds the updated count then the not-updated count.
        ArrayList r = pdDeliveryVariations.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMPLPD(ProductListPerCustomer plpcOld,
                              ProductListPerCustomer plpcNew,
                              long reasonCodeID,
                              ABSResourceBundle resPLPC,
                              ScheduledProcessLogFile processingLog,
                              ProxyCallbackProgressListener proxyPL,
                              long sizeStarID,
                              DistributionPoint dip) throws ServerArchipelException {
        // Passes both row IDs and the reason code, so the delegate can link distribution point
        // rows to the new row.
        ArrayList r = pdProductListPerDistributionPoint.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getCode(), sizeStarID, plpcOld.getID(), plpcNew.getID(), reasonCodeID);
        int countUpdated = (Integer) r.get(0);
        int countNotUpdated = (Integer) r.get(1);
        showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
        if (countNotUpdated > 0) {
            showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
        }
        proxyPL.incrementBar();
    }

    private void changeFMCopyCustomerPrices(ProductListPerCustomer plpcOld,
                                            ProductListPerCustomer plpcNew,
                                            ABSResourceBundle resPLPC,
                                            ScheduledProcessLogFile processingLog,
                                            ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        // copy customer rent prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
        // Customer prices and discounts are copied from the old row ID to the new row ID.
        pdCustomerRentPrice.copyCustomerRentPrice(plpcOld.getID(), plpcNew.getID());
        // copy customer wash prices
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
        pdCustomerWashPrice.copyCustomerWashPrice(plpcOld.getID(), plpcNew.getID());
        // copy customer rent discounts
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
        pdCustomerRentDiscount.copyCustomerRentDiscount(plpcOld.getID(), plpcNew.getID());
        // copy customer wash discounts
        showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
        pdCustomerWashDiscount.copyCustomerWashDiscount(plpcOld.getID(), plpcNew.getID());
    }

    private ScheduledProcessLogFile getChangeFMProcessLog(String dialogCode,
                                                          String LOG_DIRECTORY) throws ServerArchipelException {
        // Log
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
        // A destination above -1 other than 1 creates a log job for the dialog code; the file goes
        // into LOG_DIRECTORY under the log folder when one is set.
        AbsLogProcessJob absLogProcessJob = null;
        long absLogProcessJobID = -1;
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
            absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
        }
        String logMask = ABSFileUtils.getUniqueMaskForLogFile();
        String folder = LOG_DIRECTORY;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
        }
        ScheduledProcessLogFile processingLog = new ScheduledProcessLogFile("ChangeFinishingMethod", logMask,
            absLogProcessJobID, settingLogDestination, folder);
        return processingLog;
    }

    private void changeFMShowMessageInitial(ProductListPerCustomer plpcOld,
                                            ProductListPerCustomer plpcNew,
                                            long minDepCode,
                                            long maxDepCode,
                                            long minDipCode,
                                            long maxDipCode,
                                            String minFunctionCode,
                                            String maxFunctionCode,
                                            String reasonCode,
                                            ABSResourceBundle resPLPC,
                                            ScheduledProcessLogFile processingLog,
                                            boolean showFunction,
                                            ProxyCallbackProgressListener proxyPL) {
        // initial information
        DescriptionObject oldFMDescription = plpcOld.getFinishingMethod().getDescription((getSession().getCurrentLanguage()));
        DescriptionObject newFMDescription = plpcNew.getFinishingMethod().getDescription((getSession().getCurrentLanguage()));
        // Labels are padded to 32 characters and codes to 12.
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12, ' ')
                + " " + plpcOld.getCustomer().getName());
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcOld.getProduct().getCode(), 12, ' ')
                + " " + plpcOld.getProduct().getDescription(getSession().getCurrentLanguage()));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ')
                + " " + plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("msgChangeFinishingMethod_17") + " "
                        + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ')
                + (oldFMDescription != null && oldFMDescription.getDescription() != null ? " " + oldFMDescription : ""));
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("msgChangeFinishingMethod_18") + " "
                        + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ')
                + ": " + ABSStringUtils.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ')
                + (newFMDescription != null && newFMDescription.getDescription() != null ? " " + newFMDescription : ""));
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblFromDepartment_Text"), 32, ' ')
                + ": " + minDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblToDepartment_Text"), 32, ' ')
                + ": " + maxDepCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ')
                + ": " + minDipCode);
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ')
                + ": " + maxDipCode);
        if (showFunction) {
            showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                    resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ')
                    + ": " + minFunctionCode);
            showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                    resPLPC.getString("lblToWearerFunction_Text"), 32, ' ')
                    + ": " + maxFunctionCode);
        }
        showMessage(proxyPL, processingLog, "");
        showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(
                resPLPC.getString("lblReasonCode_Text"), 32, ' ')
                + ": " + reasonCode);
        showMessage(proxyPL, processingLog, "");
    }

    public void removeContractCustomer(List<GeneralPriceList> generalPriceList,
                                       long contractID,
                                       long customerID,
                                       long contractCustomerID) throws ServerArchipelException {
        // Removes the customer price lists per general list, then contract product links, standard
        // inventory, emblem templates and wearer functions, and the contract customer row last.
        for (GeneralPriceList gpl : generalPriceList) {
            pdPriceListPerCustomer.removePriceListPerCustomerForContractCustomer(gpl, customerID);
        }
        pdContractProductPLPC.remove(contractID, customerID);
        pdContractStdInventory.removeContractCustomerStandardInventory(contractID, customerID);
        pdContractEmbTemp.removeContractCustomerEmblemTemplates(contractID, customerID);
        pdWearerFunction.removeContractCustomerWearerFunctions(contractID, customerID);
        pdContractCustomer.remove(contractCustomerID);
    }

    public void copyContractWearerFunctionToCustomers(CallbackObject pl,
                                                      ContractWearerFunction contractWearerFunction,
                                                      List<ContractCustomer> contractCustomers
    ) throws ServerArchipelException {
        // Uses a new listener wrapping pl; the shared copy routine starts and ends its process.
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl),
                contractWearerFunction,
                contractCustomers,
                this::addContractWearerFunctionToCustomer);
    }

    public void copyContractEmblemTemplateToCustomers(CallbackObject pl,
                                                      ContractEmbTemp contractEmbTemp,
                                                      List<ContractCustomer> contractCustomers
    ) throws ServerArchipelException {
        // Uses a new listener wrapping pl; the shared copy routine starts and ends its process.
        copyContractComponentToCustomers(new ProxyCallbackProgressListener(pl),
                contractEmbTemp,
                contractCustomers,
                this::addContractEmblemTemplateToCustomer);
    }


    private void addContractWearerFunctionToCustomer(ProcessAddCustomerToContract processAddCustomerToContract, ContractWearerFunction contractWearerFunction, ContractCustomer contractCustomer) throws ServerArchipelException {
        // Works on a copy so the contract's object stays unchanged across customers.
        ContractWearerFunction cwf = (ContractWearerFunction) contractWearerFunction.makeCopy();
        processAddCustomerToContract.prepareContractWearerFunctionForInsert(cwf);
        processAddCustomerToContract.createAndInsertToDBContractWearerFunction(cwf, contractCustomer);
    }

    private void addContractEmblemTemplateToCustomer(ProcessAddCustomerToContract processAddCustomerToContract, ContractEmbTemp contractEmbTemp, ContractCustomer contractCustomer) throws ServerArchipelException {
        // Copy with its lines and prices loaded; the price list is copied when needed.
        ContractEmbTemp cet = (ContractEmbTemp) contractEmbTemp.makeCopy();
        pdContractEmbTemp.loadLines(cet);
        pdContractEmbTemp.loadPrices(cet);
        processAddCustomerToContract.copyPriceListForEmblemIfNecessary(cet, contractCustomer);
        processAddCustomerToContract.createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
    }

    // Special charges are added inside a process the caller already started, so the process is only started and ended here for other components.
    private <T extends PersistentObject> void copyContractComponentToCustomers(ProxyCallbackProgressListener proxyPL, T contractComponent, List<ContractCustomer> contractCustomers,
                                                                               AddContractComponentToCustomerConsumer<ProcessAddCustomerToContract, T, ContractCustomer> consumer) throws ServerArchipelException {
        // One progress unit per customer. Cancellation is logged and ends the loop; a
        // GeneralPriceListException is shown and rethrown.
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.readSystemSettingsAndModules();
        processAddCustomerToContract.setProxyCallbackProgressListener(proxyPL);

        boolean isComponentCSC = contractComponent instanceof ContractSpecialCharge;
        try {
            if (!isComponentCSC) {
                proxyPL.startProcess();
            }
            proxyPL.setNoOfUnitsBar(contractCustomers.size());
            if (ABSCollectionsUtils.isNotEmpty(contractCustomers) && isComponentCSC) {
                proxyPL.setMessage("Adding SpecialCharge " + ((ContractSpecialCharge) contractComponent).getCode() + " for following Customer(s):");
            }

            for (ContractCustomer contractCustomer : contractCustomers) {
                proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
                consumer.accept(processAddCustomerToContract, contractComponent, contractCustomer);
                proxyPL.incrementBar();
            }
        } catch (ProcessCancelledException e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } catch (GeneralPriceListException e) {
            proxyPL.setErrorMessage(e.getMessage());
            throw e;
        } finally {
            if (!isComponentCSC) {
                proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
            }
        }
    }

    public short getAvailablePriorityForCustomerAndPriceType(ContractCustomer contractCustomer, ContractPriceList cpl) throws ServerArchipelException {
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        // The lowest priority allowed for this price list and customer; the delegate returns a
        // free priority from it.
        int minValue = ProcessAddCustomerToContract.getMinValue(cpl, contractCustomer);
        return pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
    }


    public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
        // A primary contract (category 3) also reactivates every linked secondary.
        reactivateOneContract(pl, contract, newContractEndDate);
        // category 3: primary contract, its secondary contracts are reactivated as well
        if (contract.getCategory() == 3) {
            List<Long> secondaryContractIdList = pdContractPrimaryToSecLink.getAllSecondaryContracts(contract.getID());
            for (Long secondaryContractId : secondaryContractIdList) {
                Contract secondaryContract = this.genericLoadInfo(secondaryContractId, Contract.class);
                this.reactivateOneContract(pl, secondaryContract, newContractEndDate);
            }
        }
    }

    public void reactivateOneContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("TerminateContract_Res");
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        // Every update below runs only when a listener is given; without one, nothing is updated.
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
                proxyPL.setNoOfUnitsBar(5);
                proxyPL.setMessage(res.getString("msgStartUpdateCC"));
                // Customers overlapping other contracts up to the new end date, or with a contract
                // usage other than 1, keep their end dates and are listed in a warning.
                List<ContractCustomerDTO> contractCustomersOverlappingOtherContracts = pdContractCustomer.getOverlappingContractCustomersByContract(contract.getID(), ABSDateUtils.fromLongToDate(newContractEndDate));
                List<ContractCustomerDTO> contractCustomersNotHavingPredefinedContract = pdContractCustomer.getContractCustomersWithDifferentContractUsage(contract.getID(), 1);

                List<ContractCustomerDTO> contractCustomersToBeExcluded = Stream.of(contractCustomersOverlappingOtherContracts, contractCustomersNotHavingPredefinedContract)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                // Duplicate customer IDs from the two lists are merged.
                List<Long> idsToBeExcluded = contractCustomersToBeExcluded.stream()
                        .map(ContractCustomerDTO::getCustomerID)
                        .distinct()
                        .collect(Collectors.toList());

                pdContractCustomer.changeEndDateOnReactivatedContract(contract, newContractEndDate, idsToBeExcluded);
                if (!contractCustomersToBeExcluded.isEmpty()) {
                    String message = contractCustomersToBeExcluded
                            .stream()
                            .map(this::getMessageForCustomerThatCannotBeReactivated)
                            .collect(Collectors.joining(",\r\n"));
                    proxyPL.setWarningMessage(message);
                }
                proxyPL.setMessage(res.getString("msgEndUpdateCC"));
                proxyPL.incrementBar();

                // Contract products
                proxyPL.setMessage(res.getString("msgStartUpdateCC"));
                pdContractProductMiscellaneous.updateContractProductsMiscForReactivatedContract(contract);

                pdContractProduct.updateContractProductsForReactivatedContract(contract, newContractEndDate);
                proxyPL.setMessage(res.getString("msgEndUpdateCP"));
                proxyPL.incrementBar();

                // Contract PO Customer
                proxyPL.setMessage(res.getString("msgStartUpdateCPO"));
                pdContractPurchaseOrder.updatePurchaseOrdersOnReactivatedContract(contract, newContractEndDate);
                pdContractPOCustomer.updateContractPOCustomersForReactivatedContract(contract, newContractEndDate);
                proxyPL.setMessage(res.getString("msgEndUpdateCPO"));
                proxyPL.incrementBar();

                // Contract Price
                proxyPL.setMessage(res.getString("msgStartUpdateCPLC"));
                pdContractPriceList.updateEndDatesForReactivatedContract(contract, newContractEndDate);
                pdContractPriceList.updateEndDatesForPRPCForReactivatedContract(contract);
                proxyPL.setMessage(res.getString("msgEndUpdateCPLC"));
                proxyPL.incrementBar();

                // Contract
                proxyPL.setMessage(res.getString("msgStartUpdateContract"));
                pdContract.reactivateTerminatedContract(contract, newContractEndDate);
                proxyPL.setMessage(res.getString("msgEndUpdateContract"));
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException {
        // Without loadPrices, all price and discount collections are set to null.
        ProductListPerCustomer plpc = genericLoad(productListPerCustomerID, ProductListPerCustomer.class);
        if (!loadPrices) {
            plpc.setCurrPrices(null);
            plpc.setAllPrices(null);
            plpc.setAllDiscounts(null);
            plpc.setCurrDiscounts(null);
        }
        return plpc;
    }

    private int contractCustomerEndDate() {
        try {
            // Returns 0 when the setting cannot be read.
            return systemSettingsAndModulesMgr.getIntSettingValue("CONTRACTCUSTOMERENDDATE");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting CONTRACTCUSTOMERENDDATE not found !");
            return 0;
        }
    }

    public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
        // Per year, the customer's visit scheme with -1 IDs and both flags false.
        DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
        Map<Integer, Map<Integer, List<Integer>>> deliveryDays = new HashMap<>();

        for (Integer year : years) {
            Map<Integer, List<Integer>> deliveryDaysPerYear = dsp.calculateVisitScheme(year, customer, -1l, -1l, false, false);
            deliveryDays.put(year, deliveryDaysPerYear);
        }
        return deliveryDays;
    }

    public void addContractSpecialChargeToCustomers(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        // Uses the caller's listener; the shared copy routine does not start or end it for special
        // charges.
        copyContractComponentToCustomers(proxyPL, contractSpecialCharge, contractCustomers, this::addContractSpecialChargeToCustomers);
    }

    private void addContractSpecialChargeToCustomers(ProcessAddCustomerToContract processAddCustomerToContract, ContractSpecialCharge contractSpecialCharge, ContractCustomer contractCustomer) throws ServerArchipelException {
        // A copy of the charge is inserted for each customer.
        ContractSpecialCharge csc = (ContractSpecialCharge) contractSpecialCharge.makeCopy();
        processAddCustomerToContract.createAndInsertToDBContractSpecialCharge(csc, contractCustomer);
    }

    public void removeContractSpecialChargesFromCustomer(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        // Removes each customer's charge records and their connected charges; the caller owns the
        // listener's process.
        ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
        proxyPL.setNoOfUnitsBar(contractCustomers.size());
        if (ABSCollectionsUtils.isNotEmpty(contractCustomers)) {
            proxyPL.setMessage("Removing SpecialCharge " + contractSpecialCharge.getCode() + " for following Customer(s):");
        }
        for (ContractCustomer contractCustomer : contractCustomers) {
            proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber() + " " + contractCustomer.getCustomer().getName());
            pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(contractCustomer.getCustomer().getID(), contractSpecialCharge.getID());
            proxyPL.incrementBar();
        }
    }

    public List storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
        // With the BILLASSURE module, the first charge with BillAssure enabled decides: flag 'I'
        // enables and 'D' disables the loss charge and residual value update.
        List contractSpecialChargeList = pdContractSpecialCharge.storeContractSpecialCharges(contractID, specialCharges);

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
            Optional<SpecialCharge> optionalSpecialCharge = specialCharges.stream()
                    .filter(sc -> sc.isEnableBillAssure()).findFirst();
            if (optionalSpecialCharge.isPresent()) {
                if ('I' == optionalSpecialCharge.get().getDbFlag()) {
                    updateChargeLossChargeAndResidualValueForBillAssure(true, contractID);
                } else if ('D' == optionalSpecialCharge.get().getDbFlag()) {
                    updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
                }
            }
        }

        return contractSpecialChargeList;
    }

    public void updateChargeLossChargeAndResidualValueForBillAssure(boolean isEnableBillAssure, long contractID) throws ServerArchipelException {
        // Non-garment and garment charges are updated with the same flag.
        pdContractComponentNonGrmCharges.updateChargeNonGarmentLossAndResidualValueForBillAssure(isEnableBillAssure, contractID);
        pdContractComponentGrmCharges.updateChargeLossChargeAndResidualValueForBillAssure(isEnableBillAssure, contractID);
    }

    public void deleteContractSpecialCharge(long contractID, long specialchargeID) throws ServerArchipelException {
        // With the BILLASSURE module, deleting a BillAssure charge disables the related update.
        pdContractSpecialCharge.removeContractSpecialChargeChilds(contractID, specialchargeID);

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE)) {
            SpecialCharge deletedContractSpecialCharge = this.genericLoadInfo(specialchargeID, SpecialCharge.class);
            if (deletedContractSpecialCharge.isEnableBillAssure()) {
                contractService.updateChargeLossChargeAndResidualValueForBillAssure(false, contractID);
            }
        }
    }

    public GenericPrice findReplacementPriceForResidualValueDisplay(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
        // Walks the customer's active replacement price lists (type 3) until one gives a price: a
        // list without a general list uses customer prices, otherwise the general list's price.
        PricesPDHelper pdPrices = getPricesPDHelper();
        GenericPrice price = null;

        List<PriceListPerCustomer>  priceLists = pdPrices.getAllActivePriceLists(plpc.getCustomer(), 3, date, PriceListPerCustomer.class);
        if(priceLists == null || priceLists.isEmpty()) {
            return null;
        }
        Iterator<PriceListPerCustomer> it = priceLists.iterator();
        while(it.hasNext() && price == null) {
            PriceListPerCustomer priceListPerCustomer = it.next();
            if(priceListPerCustomer.getGeneralPriceList() == null) {
                price = pdPrices.findCustomerReplacementSalesPrice(plpc, date, true, true, true);
            } else {
                price = pdPrices.findGeneralReplacementSalesPrice(priceListPerCustomer.getGeneralPriceList(), plpc, date, true);
            }
        }
        return price;
    }

    public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType) throws ServerArchipelException {
        // Returns the highest price of the active cost price lists, as computed by the delegate.
        return pdCostPriceList.getMaxPriceFromActiveCostPriceListForAProduct(currencyID, productID, sizeDefinitionID, finishingMethodID, priceType);
    }

    // The flag tells whether adding the line ended the all-zero auto soil state of the product list.
    public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
        // E.g. several zero records before and a non-zero one after gives true; any other
        // combination gives false.
        boolean isAutoSoilBefore = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
        long id = addStandardDeliveryLine(sdl, false, routeAssistantTransactionID);
        boolean isAutoSoilAfter = pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
        boolean z = isAutoSoilBefore && !isAutoSoilAfter;
        return new DTONumberBoolean(id, z);
    }
}

package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DTOGetActivePLPCListPerDate;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dto.DTONumber2;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementations also serve the generic persistence contract of IPersistenceDelegate for
 * ProductListPerCustomer. Most methods here report failures as the checked
 * ServerArchipelException, but some declare java.sql.SQLException instead, and a few declare
 * nothing.
 */
public interface IPDProductListPerCustomer extends IPersistenceDelegate<ProductListPerCustomer> {

/**
 * Gets the special size ID.
 *
 * @return long
 */
public long getSpecialSizeID()throws ServerArchipelException;
/**
 * This is the only setter on the interface and it declares no checked exception. It gives the
 * delegate a PlantProcess to hold, separate from the per-call parameters of the other methods.
 */
public void setPlantProcess(PlantProcess plantProcess);
/**
 * @return boolean
 * @param customerID long
 * @param productID long
 * @param defaultPFMID long
 * @param plantID long
 */
public boolean existsNotConvertedPlpc(long customerID, long productID, long defaultPFMID, long plantID) throws ServerArchipelException;
/**
 * @return java.util.List
 * @param customerID long
 * @param productID long
 * @param otherSizes java.util.ArrayList
 */
public java.util.List<SizeDefinition> getConvertedPlpcSizeList(long customerID, long productID, java.util.ArrayList otherSizes) throws ServerArchipelException;
/**
 * @return obvatia.bl.customer.ProductListPerCustomer
 * @param plpcID long
 */
public ProductListPerCustomer existsConvertedPlpc(long plpcID) throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param contractID long
 * @param productID long
 */
public ArrayList getProdContractFinMethCollection(long contractID, long productID)throws ServerArchipelException;

/**
 * The raw ArrayList gives no element type, so callers must cast each element themselves. A wrong
 * cast fails only at runtime, not at compile time.
 */
public ArrayList getProdContractValidCombinations(long contractID, long customerProductID, boolean valid) throws ServerArchipelException;
    /**
 * @return obvatia.bl.customer.ProductListPerCustomer
 * @param today java.sql.Date
 * @param customerID long
 * @param productID long
 * @param sizeDefID long
 * @param plantID long
 */
public ProductListPerCustomer getProductListPerCustomerLoadInfo(Date today, long customerID, long productID, long sizeDefID, long plantID) throws ServerArchipelException;
/**
 * @return obvatia.bl.customer.ProductListPerCustomer
 * @param currentDelDate java.sql.Date
 * @param customerID long
 * @param productID long
 * @param causeID long
 * @param plantID long
 */
public ProductListPerCustomer getProductListPerCustomer(Date currentDelDate, long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;
/**
 * @return java.util.HashMap
 * @param transDate java.sql.Date
 * @param wearerID long
 * @param causeIDs java.util.ArrayList
 */
public java.util.HashMap getProductListPerCustomerForMoveWearer(Date transDate, long wearerID, java.util.ArrayList causeIDs) throws obvatia.exceptions.ServerArchipelException;

/**
 * This has the same parameter list as getProductListPerCustomerLoadInfo, so only the method name
 * decides which lookup runs.
 */
public ProductListPerCustomer getOldProductListPerCustomer(Date today, long customerID, long productID, long sizeDefID, long plantID) throws ServerArchipelException;
/**
 * Three getCollection overloads share the first six parameters. Each later overload adds one
 * trailing argument: refDate, then justProducts.
 */
public ArrayList getCollection(SelectionCriteria criteria, long plantID, boolean showHasPriceLPP, boolean showShortCode, boolean showBillingItem, boolean withoutUnassigned) throws ServerArchipelException;
/**
 * This adds a java.sql.Date reference date to the six-argument form.
 */
public ArrayList getCollection(SelectionCriteria criteria, long plantID, boolean showHasPriceLPP, boolean showShortCode, boolean showBillingItem, boolean withoutUnassigned, java.sql.Date refDate) throws ServerArchipelException;
/**
 * This adds the justProducts flag after refDate.
 */
public ArrayList getCollection(SelectionCriteria criteria, long plantID, boolean showHasPriceLPP, boolean showShortCode, boolean showBillingItem, boolean withoutUnassigned, java.sql.Date refDate, boolean justProducts) throws ServerArchipelException;
public int getNumberOfDependentRecords(ProductListPerCustomer plpc, int identity) throws ServerArchipelException;
public int getNumberWashesSpecialTreatment(long ID) throws ServerArchipelException;
/**
 * This is the only getPLPCToInvoice overload that takes a serviceCategory and no end date.
 */
public ArrayList getPLPCToInvoice(Customer customer, Date startDate, long serviceCategory)throws ServerArchipelException;
/**
 * The two long invoicing-type parameters sit next to each other, so swapping
 * productStartInvoicingType and customerStartInvoicingType still compiles.
 */
public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long productStartInvoicingType, long customerStartInvoicingType) throws ServerArchipelException;
public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long productStartInvoicingType, long customerStartInvoicingType, boolean showDetails) throws ServerArchipelException;
public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long productStartInvoicingType, long customerStartInvoicingType, boolean showDetails, boolean saving) throws ServerArchipelException;
/**
 * Two Date parameters sit in this list, endDate and contractEndDate. Both are java.sql.Date, so
 * swapping them still compiles.
 */
public ArrayList getPLPCToInvoice(Customer customer, Date startDate, Date endDate, long productStartInvoicingType, long customerStartInvoicingType, boolean showDetails, ArrayList productIDs, Date contractEndDate, boolean includeZeroRent) throws ServerArchipelException;
public ArrayList getPLPCForLossChargesToInvoice(Customer customer, Date startDeliverySlipDate, long productStartInvoicingType) throws ServerArchipelException;

/**
 * Same as the three-argument form, plus a raw list of product IDs. The element type is not checked
 * at compile time.
 */
public ArrayList getPLPCForLossChargesToInvoice(Customer customer, Date startDeliverySlipDate, long productStartInvoicingType, ArrayList runProductIDs) throws ServerArchipelException;
/**
 * 'getSoilPLPC(Customer customer, java.sql.Date startDeliverySlipDate)'
 */
public ArrayList getSoilPLPC(Customer customer, Date startDeliverySlipDate)throws ServerArchipelException;
/**
 * Set the product list per customer inactive.
 */
public void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyCBPL, long plpcID, long customerID, Date date, GainLostReason reason, Competitor competitor)throws SQLException;

/**
 * sizeCode is passed as a long, the same type as the two IDs in front of it, so a swapped argument
 * is not caught by the compiler.
 */
public long getPLPCFinishingMethod(long customerID, long productID, long sizeCode)throws ServerArchipelException;

public ProductListPerCustomer getProductListPerCustomerForIssue(Date issueDate, long customerID, long productID, long cause, long plantID) throws ServerArchipelException;
/*
 * Returns the endDate of the Full rent invoice period.
*/
public Date getEndDateFullRent(long customerID, long productID, long pcause, long plantID, int paymentMethod) throws ServerArchipelException;

/**
 * This looks up a single value by plpc ID alone.
 */
public long getSeasonTypeID(long plpcId) throws ServerArchipelException;


/**
 * The method getFixedRentQuantity returns the fixed rent quantity of an article of a customer
 * valid on a given date.
 * @param date  java.sql.Date
 * @param customerID  long
 * @param productID  long
 * @param pcause  long
 * @param plantID  long
 * @return  int
*/
public int getFixedRentQuantity(Date date, long customerID, long productID, long pcause, long plantID) throws ServerArchipelException;

/**
 * The method getFixedRentQuantity returns the fixed rent quantity of an article of a customer
 * valid on a given date.
 * @param date  java.sql.Date
 * @param customerID  long
 * @param productID  long
 * @param pcause  long
 * @param plantID  long
 * @param ignorePlantID  boolean
 * @return  int
*/
public int getFixedRentQuantity(Date date, long customerID, long productID, long pcause, long plantID, boolean ignorePlantID) throws ServerArchipelException;

/**
 * The method isProductInActiveSeasonChargedWashings returns the Product is in Active Season Charged Washings
   @param date  java.sql.Date
   @param customerID  long
   @param productID  long
   @param pcause  long
   @param plantID  long
   @param wash  int
   @return  boolean
*/
public boolean isProductInActiveSeasonChargedWashings(Date date, long customerID, long productID, long pcause, long plantID, int wash) throws ServerArchipelException;
/******************************************************************************
 * updateMinQtyInProductListPerCustomer
 * @param customerID  long
 * @param productID  long
 * @param sizeCode  long
 * @param plantID  long
 * @param minQty  int
 * @param date  java.sql.Date
 * @return  void
*/
public void updateMinQtyInProductListPerCustomer(long customerID, long productID, long sizeCode, long plantID, int minQty, Date date) throws ServerArchipelException;

/**
 * This returns void, so any loaded information can only reach the caller through the plpc argument
 * passed in.
 */
public void loadAdditionalInfoForManualInvoice(ProductListPerCustomer plpc, long plantID) throws ServerArchipelException;

/**
 * getFirstActiveProductListPerCustomer is used to find the first active plpc for a purpose.
 * @param customerID long
 * @param productID long
 * @param purpose int
 * @param sizeID long
 * @param plantID long
 * @return plpc ProductListPerCustomer
 */
public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int purpose, long sizeID, long plantID) throws ServerArchipelException;

/**
 * This adds a startDate to the five-argument form.
 */
public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int purpose, long sizeID, long plantID, Date startDate) throws ServerArchipelException;

/**
 * This adds returnFirstActive after startDate. It is the widest of the three overloads.
 */
public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int purpose, long sizeID, long plantID, Date startDate, boolean returnFirstActive) throws ServerArchipelException;

public boolean isEANNumberUnique(long eanID, long timeStamp, long NAN) throws ServerArchipelException;

public long getFirstFinishingMethodForProduct(long customerID, long productID, Date pDate, int pWearerProductFilter, boolean mailOrderStatus) throws ServerArchipelException;
/**
 * getMostRecentInactivePLPC is used to find the most recent inactive plpc.
 * @param customerID long
 * @param productID long
 * @param sizeID long
 * @param causeID long
 * @param dateActive java.sql.Date
 * @return long
 */
public long getMostRecentInactivePLPC(long customerID, long productID, long sizeID, long causeID, Date dateActive) throws ServerArchipelException;

    /**
     * The three extstsProductListPerCustomer overloads each take one more long key: sizeCode, then
     * causeID. All keys are long, so argument order is not checked by the compiler.
     */
    public boolean extstsProductListPerCustomer(long customerID, long productID) throws ServerArchipelException;
    /**
     * This adds sizeCode to the two-key form.
     */
    public boolean extstsProductListPerCustomer(long customerID, long productID, long sizeCode) throws ServerArchipelException;

/**
 * extstsProductListPerCustomer
 *
 */
public boolean extstsProductListPerCustomer(long customerID, long productID, long sizeCode, long causeID) throws ServerArchipelException;

/**
 * Find out if a product is in product list per customer of that customer
 * @return ProductListPerCustomer
 */
public ProductListPerCustomer isInProductListPerCustomer(long customerID, long productID, long sizeCode, long causeID, long plantID, Date dateInactive, boolean includeInactivePLPCS) throws ServerArchipelException;

/**
  * method used in initial upload
 */
public List<Product> getPLPCForInitialUpload(long customerID, long plantID) throws ServerArchipelException;

/**
 * Returns the sizes of a product of a ppt
 * Only used for initial upload of ppt's
 */
public java.util.ArrayList getPLPCSizesForInitialUpload(long plpcID, long productID)throws ServerArchipelException;

/**
  * method used in initial upload
 */
public String getPLPCDescriptionForInitialUpload(long customerID, String compaginPLPC, String customPLPC) throws ServerArchipelException;

/**
 * This returns one object for a single plpcID, while the plural form below returns a list keyed by
 * productID.
 */
public ProductListPerCustomer getPLPCWithoutOtherBillingDay(long customerID, long plpcID) throws ServerArchipelException;

/**
 * This returns a raw ArrayList.
 */
public ArrayList getPLPCWithoutOtherBillingDays(long customerID, long productID) throws ServerArchipelException;
/**
 * selectedDayID is the third long in a row, so a misplaced argument still compiles.
 */
public void copyDeliveryDay(long customerID, long productID, long selectedDayID)throws ServerArchipelException;
/**
 * deleteDeliveryDay(long, long)
 */
public void deleteDeliveryDay(long customerID, long dayID)throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param customerID long
 * @param productID long
 * @param today java.sql.Date
 * @param contractID long
 * @param ratNotAutomatedOnly boolean
 * @param plantID long
 * @param ignoreAutomatedPLPCSettings boolean
 * @param causeID long
 */
public java.util.ArrayList getCollectionForSoilCount(long customerID, long productID, Date today, long contractID, boolean ratNotAutomatedOnly, long plantID, boolean ignoreAutomatedPLPCSettings, long causeID) throws ServerArchipelException;
/**
 * getEmblemTemplate(customerID, productID, causeID)
 */
public EmblemTemplate getEmblemTemplate(long customerID, long productID, long causeID) throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param customerID long
 */
public ArrayList<Product> getAllProductsPerCustomer(long customerID, WebLanguagesDTO wlDTO, boolean exportToCloud, boolean forRouteAdmin) throws ServerArchipelException;
/**
 * resultChargeWashOnlyForCOG(Date, customerID, productID, cause, plantID)
 */
public boolean isProductChargeWashOnlyForCog(Date today, long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;
/**
 * resultChargeWashForCOGOrLOG(Date, CustomerID, ProductID, causeID, plantID)
 */
public boolean isProductChargeWashForCogOrLog(Date today, long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;
/**
 * Despite the "exists" name, this returns an int, not a boolean. The overloads below add
 * includeShortCountCode and includeInactiveProducts flags.
 */
public int existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException;
/**
 * resultExistsSizeStarForProductListPerCustomer(plpc)
 */
public int existsSizeStarForProductListPerCustomer(ProductListPerCustomer plpc, Date date) throws ServerArchipelException;
/**
 * This adds includeShortCountCode.
 */
public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean includeShortCountCode)throws ServerArchipelException;
/**
 * The boolean parameters are positional. Here includeInactiveProducts comes before
 * includeShortCountCode, which in the previous overload stood alone in the same slot.
 */
public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean includeInactiveProducts, boolean includeShortCountCode)throws ServerArchipelException;
/**
 * resultFirstProductOfProductListPerCustomer(plpcID)
 */
public long getFirstProductOfProductListPerCustomer(long plpcID)throws ServerArchipelException;
/**
 * resultPLPCWithFirstFinishingMethod(customerID, productID, plantID)
 */
public ProductListPerCustomer getPLPCWithFirstFinishingMethod(long customerID, long productID, long plantID)throws ServerArchipelException;
/**
 * This returns void and declares only ServerArchipelException.
 */
public void copyPLPCFromPriceList(long customerID, long plantID, Date date)throws ServerArchipelException;
/**
 * This takes a PlantProcess directly instead of using the one given through setPlantProcess.
 */
public void disableSoilCountPerProduct(PlantProcess pProcess) throws ServerArchipelException;
/**
 * Return all products from ppt for the ASCII Order Form
 * @return java.util.ArrayList
 * @param customerID long
 * @param plantID long
 */
public ArrayList getAllProductsForASCIIOrderForm(long customerID, long plantID)throws ServerArchipelException;
/**
  * getAllProductListPerCustomer(Long, ArrayList, ArrayList, boolean)
 */
public ArrayList getAllProductListPerCustomer(long customerID, ArrayList productIDs, ArrayList sizeCodes, boolean ratNotAutomatedOnly)throws ServerArchipelException;
/**
 * getTypeOfMerchandiseFromPLCP(Long)
 */
public int getTypeOfMerchandiseFromPLPC(long plpcId)throws ServerArchipelException;
/**
 * @return obvatia.bl.customer.ProductListPerCustomer
 * @param currentDelDate java.sql.Date
 * @param customerID long
 * @param productID long
 * @param causeID long
 * @param plantID long
 * @param wearerFilter int
 */

public ProductListPerCustomer getProductListPerCustomer(Date currentDelDate, long customerID, long productID, long causeID, long plantID, int wearerFilter) throws ServerArchipelException;

/**
 * @return boolean
 */
public boolean isPLPCUniqueCoded(long plpcID) throws ServerArchipelException;


/**
 * The user parameter is a long, as are customerID and itemNumber, so these three can be swapped
 * without a compile error.
 */
public int checkImpProductAssignPLPC(long customerID, long itemNumber, long user, Date dateActive) throws ServerArchipelException ;
/**
 * load Prices
 */
public ProductListPerCustomer getAllPricesForPlpc(ProductListPerCustomer prdPerCustomer, Date currentDate, int wearerFilter) throws ServerArchipelException;
/**
 * Return product overview by customer
 * @return java.util.ArrayList
 * @param customerID long
 */
public ArrayList getProductOverview(long customerID, int wearerFilter) throws ServerArchipelException;
/**
 * Return whether a product overview exists for the customer
 * @return boolean
 * @param customerID long
 */
public boolean existsProductOverview(long customerID, int wearerFilter) throws ServerArchipelException;
/**
 * isSales(customerID, plantID)
 */
public boolean isSales(long customerID, long plantID) throws ServerArchipelException;
/**
 * @return obvatia.bl.customer.ProductListPerCustomer
 * @param currentDate java.sql.Date
 * @param customerID long
 * @param productID long
 * @param causeID long
 * @param plantID long
 * @param wearerFilter int
 */
public ProductListPerCustomer getProductListPerCustomer(Date currentDate, long customerID, long productID, long causeID, long plantID, int wearerFilter, boolean ignorePriceWashStatus) throws ServerArchipelException;
/**
 * @return obvatia.bl.customer.ProductListPerCustomer
 * @param currentDate java.sql.Date
 * @param customerID long
 * @param productID long
 * @param causeID long
 * @param plantID long
 * @param wearerFilter int
 */
public ProductListPerCustomer getProductListPerCustomer(Date currentDate, long customerID, long productID, long causeID, long plantID, int wearerFilter, boolean ignorePriceWashStatus, boolean includeRentIndex) throws ServerArchipelException;
/**
 * @return obvatia.bl.customer.ProductListPerCustomer
 * @param currentDate java.sql.Date
 * @param customerID long
 * @param productID long
 * @param causeID long
 * @param plantID long
 * @param wearerFilter int
 */
public ProductListPerCustomer getProductListPerCustomer(Date currentDate, long customerID, long productID, long causeID, long plantID, int wearerFilter, boolean ignorePriceWashStatus, boolean includeRentIndex, boolean getAccountingPricelistAssociations) throws ServerArchipelException;

/**
 * The getProductListPerCustomer overloads grow by trailing boolean flags. Here the fourth flag,
 * getPaymentMethod, is added. Flags are positional, so adding or reordering one changes the
 * meaning of every existing call.
 */
public ProductListPerCustomer getProductListPerCustomer(Date currentDate, long customerID, long productID, long causeID, long plantID, int wearerFilter, boolean ignorePriceWashStatus, boolean includeRentIndex, boolean getAccountingPricelistAssociations, boolean getPaymentMethod) throws ServerArchipelException;

/**
 * This returns void and takes the plpc itself, so any result must come back through the object or
 * as an exception.
 */
public void checkLifespan(ProductListPerCustomer plpc) throws ServerArchipelException;

/**
 * This uniqueness check takes the whole plpc plus a plantID. isEANNumberUnique uses separate longs
 * instead.
 */
public boolean isNANNumberUnique(ProductListPerCustomer plpc, long plantID) throws ServerArchipelException;
/*
  Method:   getProductListPerCustomerForResValue
  @param    java.sql.Date currentDate
  @param    long customerID
  @param    long productID
  @param    long causeID
  @param    long plantID
  @return   ProductListPerCustomer
*/
public ProductListPerCustomer getProductListPerCustomerForResValue(Date currentDate, long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;
/*
  Method:   getProductListPerCustomerForResValue
  @param    java.sql.Date currentDate
  @param    long customerID
  @param    long productID
  @param    long causeID
  @param    long plantID
  @param    ProductListPerCustomer originalPLPC
  @return   ProductListPerCustomer
*/
public ProductListPerCustomer getProductListPerCustomerForResValue(Date currentDate, long customerID, long productID, long causeID, long plantID, ProductListPerCustomer originalPLPC) throws ServerArchipelException;
/**
 * @return boolean
 * @param customerId long
 * @param productId long
 * @param location java.lang.String
 */

public boolean existsPlpcLocation(long customerId, long productId, String location, boolean isPlant, boolean isSelectionAddress, Date startDate,Date endDate) throws ServerArchipelException;

/**
 * Returns the sort address for the plpc and plant
 */
public String getSortAddressForPlpcIdAndPlantId(long plpcID, long plantID) throws ServerArchipelException;

/**
 * size and productID are both long and sit next to each other.
 */
public  ArrayList getProdContractSizesInPriceListPerCustomer(long contractID, long plantID, long size, long productID)throws ServerArchipelException;

/**
 * The first and third getCirculatingInventory overloads take (customerID, productID, startDate,
 * ...). The second puts startDate before productID.
 */
public int getCirculatingInventory(long customerID, long productID, Date startDate, long sizeCode, long plantID, long cause) throws ServerArchipelException;
/**
 * The parameter order here differs from its neighbours: Date comes second and addUsedItems sits
 * before cause. Because customerID, productID, sizeCode, plantID and cause are all long, a call
 * that uses the wrong order compiles silently.
 */
public int getCirculatingInventory(long customerID, Date startDate, long productID, long sizeCode, long plantID, boolean addUsedItems, long cause) throws ServerArchipelException;

/**
 * This matches the first overload with addUsedItems added at the end. The second overload puts the
 * same flag before cause.
 */
public int getCirculatingInventory(long customerID, long productID, Date startDate, long sizeCode, long plantID, long cause, boolean addUsedItems) throws ServerArchipelException;

/**
 * Return products for soil count.
 * @return java.util.List
 * @param customerID long
 * @param today java.sql.Date
 */
public List<Product> getProductsForSoilCount(long customerID, Date today)throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param customerID long
 * @param today java.sql.Date
 * @param productID long
 */
public ArrayList getSizesForSoilCount(long customerID, Date today, long productID) throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param customerID long
 * @param productID long
 * @param today java.sql.Date
 */
public ArrayList getProdContractFinMethCollection(long customerID, long productID, Date today) throws ServerArchipelException;


/**
 * @return java.util.ArrayList
 * @param customerID long
 * @param productID long
 * @param today java.sql.Date
 * @param saveCharges boolean
 */
public ArrayList getProdContractFinMethCollection(long customerID, long productID, Date today, boolean saveCharges) throws ServerArchipelException;
/**
 * Return products for soil count based on the wash price table
 * @return java.util.List
 * @param customerID long
 * @param today java.sql.Date
 */
public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, Date today)throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param customerID long
 * @param today java.sql.Date
 * @param productID long
 */
public ArrayList getSizesForSoilCountFromWashPriceTable(long customerID, Date today, long productID) throws ServerArchipelException;
/**
 * getProductListPerCustomer(includes SoilCount, AutomatedBilling, Contract)
 */
public ProductListPerCustomer getProductListPerCustomer(Date currentDelDate, long customerID, long productID) throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param theSelectionCriteria obvatia.util.SelectionCriteria
 * @param customerID long
 * @param productID long
 * @param startDate java.sql.Date
 * @param endDate java.sql.Date
 */
public ArrayList getPendingDeliveries(SelectionCriteria theSelectionCriteria, long customerID, long productID, Date startDate, Date endDate) throws ServerArchipelException;
/**
 * wearerProdFilter is an int, while most IDs in this interface are long.
 */
public ArrayList getCollectionForMissingPrices(long plantID, int wearerProdFilter, Date today) throws ServerArchipelException;
/**
 * @return java.util.ArrayList
 * @param applicationAccessCode long
 */
public ArrayList getProductListsForExportToIndaut(long applicationAccessCode) throws ServerArchipelException;
/**
 * @param customerID long
 * @param wearerFilter int
 */
public void copyProductDeliveryDaysFromCustomer(long customerID, int wearerFilter) throws ServerArchipelException;
/**
 * Two Dates bound the check, startDate and then endDate. Both are java.sql.Date, so swapped
 * arguments still compile.
 */
public boolean existsAnotherFinMethodForInvWashBasedOnSoil(long customerID, long productID, long plpcID, long sizeCode, Date startDate, Date endDate, long plantID) throws ServerArchipelException;
/**
 * @return boolean
 * @param customerID long
 * @param productID long
 */
public boolean getPLPCCustomerRelated(long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;
/**
 * Return sortCode by customerID, productID and sizeDefinitionID
 * @return java.lang.String*/
public String getSortAddressPerCustProdSizeFmForOutscanScreen(long customerID, long contractProductID, long plantID, long orderId, long selectionCriteria) throws ServerArchipelException;
/**
 * Return whether the productListPerCustomer is coded uniquely*/
public boolean isPLPCCodeUniquely(Date today, long customerID, long productID, long customerProdID, long causeID) throws ServerArchipelException;
/**
 * This takes dateInactive, not an active date.
 */
public Date getStartDateForNextActivePlpc(long customerID, long productID, long sizeCode, long causeID, Date dateInactive) throws ServerArchipelException;
/**
 * This method returns all information for Product Conversion screen
 * */
public ArrayList getCollectionForProductConversion(long customerID,long productID, long cause, long plantID, Date date) throws ServerArchipelException;
/**
 * getProductListPerCustomerWithMaxImageCare(Date, customerID, productID, cause)
 */
public ProductListPerCustomer getProductListPerCustomerWithMaxImageCare(Date today, long customerID, long productID, long causeID)throws ServerArchipelException;
/**
 * This overload takes IDs and a date. The overload below takes an already loaded plpc instead.
 */
public int getSpecificPutUpTypeByPLPC(Date today, long customerID, long productID, long plpcID, long plantID)throws ServerArchipelException;
/**
 * This method gets the specific bulk packing type by PLPC.
 */

public int getSpecificPutUpTypeByPLPC(ProductListPerCustomer plpc, long plantID)throws ServerArchipelException;

/**
 * packingType is an int, placed between two long IDs.
 */
public void updateForPlantSpecificSettings(long plpcID, long plantID, int packingType, long productID)throws ServerArchipelException;

     /**
      * This method returns  plpc for Non Pool Item
      */
    public PersistentObject getPLPCForNonPoolItem(long customerID, long productID, long plpcID, long plantID) throws ServerArchipelException;
    /**
     * This method returns Higher Frequency DeliveryScheme Id From Sdl
     */
public long getHighestFreqDeliverySchemeIdFromSdl(long customerId, long productId, Date date, long plpcId, long plantId, long applicationAccessCode) throws ServerArchipelException;
/**
 * loadPLPCminInfo
 */
public ProductListPerCustomer loadPLPCminInfo(long plpcID)throws ServerArchipelException;
/**
 * getDelayedEvenExchangeFromPLPC(Long, Long, Long, Long)
  * */
public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long plpcID, long plantID)throws ServerArchipelException;
/**
 * getDelayedEvenExchangeFromPLPC(Long, Long, Long, Long, boolean)
  * */
public int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long plpcID, long plantID, boolean onlyActivePlpcs)throws ServerArchipelException;

/**
 * existsPLPCForProductAndFinishingMethod(Long, Long)
  * */
public boolean existsPLPCForProductAndFinishingMethod(long productID, long finMethod)throws ServerArchipelException;

/** getPLPCForLctTransaction(long, long)
 *
 * */

public ProductListPerCustomer getPLPCForLctTransaction(long plpcID, long productID)throws ServerArchipelException;
    /**
     * This returns a raw ArrayList.
     */
    public java.util.ArrayList getPrices(long customerID, long productID, long finishingMethodID, long plantID, Date currentDate) throws ServerArchipelException;


/**
 * getPlpcWithSameShortCountCode(Long, String, Long, Long, Long)
 */

public ProductListPerCustomer getPLPCWithSameShortCountCode(long customerID, String shortCountCode, long plantID, long productID, long plpcID)throws ServerArchipelException;

/**
 * updateCustomerRelated(Long)
 */

public void updateCustomerRelated(long customerID)throws ServerArchipelException;

/**
 * The date is the last argument here, while many other lookups take it first.
 */
public ProductListPerCustomer getPLPCForInvoiceLineAdjust(long customerID, long productID, long causeID, long plantID, Date date) throws ServerArchipelException;

/**
 * All four parameters are long.
 */
public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long plantID)throws ServerArchipelException;
/**
 * CreatePackingNote: getPSFMForExactMatchingShortCode(long, String)
 */
public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long plantId, String shortCode) throws ServerArchipelException;

/**
 * This is the plural counterpart of getPSFMForExactMatchingShortCode and returns a raw ArrayList
 * rather than a DTO.
 */
public java.util.ArrayList getAllPSFMForShortCode(long plantId, String shortCode) throws ServerArchipelException;
/**
 * Return all finishing methods allowed for a customer for a given product
 */
public ArrayList<FinishingMethod> getPLPCFinishingMethods(long customerID, long plantID, long productID, boolean includePLPC, Date currentDate) throws  ServerArchipelException;
/**
 * returns the billingMethod on PLPC
 */

public int getPLPCBillingMethod(long customerID,long plantID, long productID, long cause)throws  ServerArchipelException;
/**
 * This adds a Date to the four-argument getPLPCBillingMethod.
 */
public int getPLPCBillingMethod(long customerID, long plantID, long productID, long cause, Date date)throws  ServerArchipelException;
/**
 * This adds an active flag after the date.
 */
public int getPLPCBillingMethod(long customerID, long plantID, long productID, long cause, Date date, boolean active)throws  ServerArchipelException;
/**
 * getFirstSizeNotStar(Long, Long, Long)
 */
public long getFirstSizeNotStar(long customerID, long productID, long plantID)throws ServerArchipelException;
/**
 * The plpcRATID parameter is a single long key.
 */
public ProductListPerCustomer getPLPCbelongingToRAT(long plpcRATID)throws ServerArchipelException;
/**
 * This shares its name with the five-argument overload below, but takes only customerID.
 */
public int getPLPCChargeWashOnlyForCog(long customerID)throws ServerArchipelException;
/**
 * This returns a StandardDeliveryLine keyed by plpcID and dateActive.
 */
public StandardDeliveryLine getMinFrequencyPerPLPC(long plpcID, Date dateActive)throws ServerArchipelException;
/**
 * This is the date-based overload of getPLPCChargeWashOnlyForCog. It returns an int, as
 * isProductChargeWashOnlyForCog answers a similar question with a boolean.
 */
public int getPLPCChargeWashOnlyForCog(Date today, long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;
/**
 * customerID, productID and dschemeID are all long and positional.
 */
public java.util.ArrayList loadDeliveryDaysPerDeliveryScheme(long customerID,long productID,long dschemeID)throws ServerArchipelException;
/**
 * statePosID comes before customerID, and both are long.
 */
public void updateDeeDeliveryScheme(long statePosID, long customerID) throws ServerArchipelException;
/**
 * @return boolean
 * @param customerID long
 * @param productID long
 * @param causeID long
 * @param currentDate java.sql.Date
 */
public boolean isAutomaticSales(long customerID, long productID, long causeID, Date currentDate) throws ServerArchipelException;
/**
 * Unlike getCollectionForSoilCount, this takes a SoilCount object and a showAll flag. Its three
 * boolean flags are positional.
 */
public ArrayList getCollectionForSoilCountInternalCalc(long customerID, long productID, Date today, SoilCount sc, boolean ratNotAutomatedOnly, boolean showAll, long plantID, boolean ignoreAutomatedPLPCSettings) throws ServerArchipelException;
/**
 * This returns a raw ArrayList.
 */
public ArrayList getAllOtherPLPCs(long defaultPLPCID, SelectionCriteria theSelectionCriteria) throws ServerArchipelException;
/**
 * chargeExc is an int applied to a raw list of plpc IDs.
 */
public void updateChargeExcess(int chargeExc, ArrayList plpcIds) throws ServerArchipelException;

/**
 * This takes only SelectionCriteria.
 */
public java.util.ArrayList getPLPCDeliveryHistory(SelectionCriteria crit) throws ServerArchipelException;

/**
 * All four parameters are long.
 */
public int getBundleSize(long customerID, long productID, long plpcID, long plantID)throws ServerArchipelException;

/**
 * Parameters arrive bundled in a DTO rather than as positional arguments.
 */
public ArrayList<ProductListPerCustomer> getAllActiveProductListPerCustomerPerDate(DTOGetActivePLPCListPerDate pDTOActivePLPCListPerDate) throws  ServerArchipelException;
    /**
     * This is the widest existsProductListPerCustomer overload. It adds includeDistLocs and a
     * currentDate, and like the others it returns an int.
     */
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean includeShortCountCode, boolean includeDistLocs, Date currentDate) throws  ServerArchipelException;

    /**
     * customerClientID is named differently from customerID elsewhere.
     */
    public ProductListPerCustomer loadPLPForWeb(long customerClientID, long plantID, long productID, long finishingMethodID) throws ServerArchipelException;
    /**
     * This returns a typed list of String.
     */
    public ArrayList<String> getCustomDescriptions(Date currentDate, long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;
    /**
     * This returns a raw ArrayList.
     */
    public ArrayList getDefaultValuesForStockTakeInsert(long customerID, long plantID) throws ServerArchipelException;

    /**
     * This takes only plpcID.
     */
    public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException;
    /**
     * This returns a list of Long IDs, not objects.
     */
    public java.util.List<Long> getPLPCForGDABSStandardInitialUpload(long plantID) throws ServerArchipelException;
    /**
     * The parameter is a contractID, although the method name mentions a customer.
     */
    public java.util.ArrayList getActivePLPCForCustomer(long contractID) throws ServerArchipelException;

    /**
     * The caller supplies the Connection, so the work can run inside the caller's open
     * transaction. The parameter is spelled producfID and holds a product ID.
     */
    public ArrayList loadActiveDeliveryDays(Connection conn, long customerID, java.sql.Date currentDate, long producfID, long plantID, long plpcID, long cause)throws ServerArchipelException;

    /**
     * The source and destination plpc IDs are both long, so swapping them still compiles.
     */
    public void updateRentBUFromPLPC(long sourcePlpcID, long destinationPlpcID, long rentBuID) throws ServerArchipelException;

    /**
     * currentDate is the last argument here.
     */
    public ProductListPerCustomer getPLPCRentBU(long customerID, long productID, long causeID, long plantID, Date currentDate) throws ServerArchipelException;

    /**
     * Four long IDs in a row, all positional.
     */
    public void updatePLPCRentBusinessUnitForRQA(long contractID, long rentBusinessUnitID, long plantID, long plpcID) throws ServerArchipelException;
    /**
     * sizeCode comes before plpcID.
     */
    public int getPLPCSelfPayment(long customerID, long productID, long sizeCode, long plpcID) throws ServerArchipelException;

    /**
     * This has no public modifier, but as an interface member it is still public.
     */
    Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException;

    /**
     * This has no public modifier and is still public, as an interface member.
     */
    ProductListPerCustomer getProductListPerCustomerForUniqueItemLoadInfo(Date currentDate, UniqueItem uniqueItem) throws ServerArchipelException ;
    /**
     * The getProductListPerCustomerForUniqueItem overloads add int purpose, then boolean flags.
     */
    public  ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date currentDate, UniqueItem uniqueItem)throws ServerArchipelException;
    public  ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date currentDate, UniqueItem uniqueItem, int purpose)throws ServerArchipelException;
    /**
     * Here the single boolean is includeFinishingMethodInQuery.
     */
    public  ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date currentDate, UniqueItem uniqueItem, int purpose, boolean includeFinishingMethodInQuery) throws ServerArchipelException;
    /**
     * The two booleans here are includeInactive and checkSizeStarExists.
     */
    public  ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date currentDate, UniqueItem uniqueItem, int purpose, boolean includeInactive, boolean checkSizeStarExists) throws ServerArchipelException;
    /**
     * includeFinishingMethodInQuery now sits second among the flags. Each overload has a different
     * flag order, so check the parameter names when calling.
     */
    public  ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date currentDate, UniqueItem uniqueItem, int purpose, boolean includeInactive, boolean includeFinishingMethodInQuery, boolean checkSizeStarExists)throws ServerArchipelException;
    /**
     * This is the widest form. includeInactiveProducts and includeInactive are separate flags.
     */
    public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date currentDate, UniqueItem uniqueItem, int purpose, boolean includeInactiveProducts, boolean includeFinishingMethodInQuery, boolean includeInactive, boolean checkSizeStarExists) throws ServerArchipelException;
    /**
     * size is passed as a double, not a long ID.
     */
    public List<CustomerProductDTO> getAllCustomerPlpcForRA(String raLfdCode, Plant plant, Date scanDate, double size, MobileDevice terminal) throws ServerArchipelException;

    /**
     * sizeCode is a long between productID and plantID.
     */
    public boolean isFreeCleanChange(Date date, long customerID, long productID, long sizeCode, long plantID)throws ServerArchipelException;
    /**
     * This adds includeSulbmerger to the ten-argument overload.
     */
    public ProductListPerCustomer getProductListPerCustomer(Date currentDelDate, long customerID, long productID, long causeID, long plantID, int wearerFilter, boolean ignorePriceWashStatus, boolean includeRentIndex, boolean getAccountingPricelistAssociations, boolean getPaymentMethod, boolean includeSulbmerger) throws ServerArchipelException;

    /**
     * This returns a filtered list from the list passed in.
     */
    List<ProductListPerCustomer> getSoilCountFilteredOnDeliveryScheme(List<ProductListPerCustomer> plpcList, long deliverySchemeId, Date startDate) throws ServerArchipelException;
    /**
     * productCode and sizeCode are Strings here, not long IDs.
     */
    public ProductListPerCustomer getProductListPerCustomerForGD(long customerID, String productCode, String sizeCode)throws ServerArchipelException;
    /**
     * All four parameters are long.
     */
    public long getResidualValueSchemeID(long customerID, long productID, long plpcID, long plantID)throws ServerArchipelException;

    /**
     * preWash is an int here, while the product variant below also takes a boolean.
     */
    public void updatePLPCPreWashFromCustomer(long customerID, int preWash)throws ServerArchipelException;


    /**
     * This takes customerID, despite the "FromProduct" name.
     */
    public void updatePLPCPreWashFromProduct(long customerID, boolean preWashAllowed, int preWash)throws ServerArchipelException;
    /**
     * The first parameter is named ProductID, although the name of the sibling method refers to a
     * customer.
     */
    public boolean existsPLPCForAllowPreWashCustomer(long ProductID, boolean prWashAllowed, boolean prWash)throws ServerArchipelException;

    /**
     * This adds ignoreStatus to the pattern of the method above.
     */
    public boolean existsPLPCForAllowPreWashProduct(long customerID, boolean prWashAllowed, boolean prWash, boolean ignoreStatus)throws ServerArchipelException;

    /**
     * showInactive is the last argument.
     */
    public ProductListPerCustomer getProductListPerCustomer(Date currentDate, long customerID, long productID, long causeID, long plantID, boolean showInactive) throws ServerArchipelException;

    /**
     * This answers with a boolean for a customer and plant.
     */
    public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long plantID) throws ServerArchipelException;
    /**
     * @param customerID long
     * @return ArrayList of the active PLPC garments relevant for GD import
     */
    public ArrayList<ProductListPerCustomer> getActivePLPCGarmentsForGDImportRelevant(long customerID) throws ServerArchipelException;
    /**
     * This takes a caller-owned Connection, so the check can see rows written earlier in the same
     * transaction.
     */
    public boolean isPLPCTheOnlyRowActive(Connection con, ProductListPerCustomer plpc, boolean isActive) throws ServerArchipelException;
    /**
     * Mark the PLPCs as relevant for GD import
     */
    public void markPLPCsGDImportRelevant(ArrayList<ProductListPerCustomer> plpcList) throws ServerArchipelException;

    /**
     * This also runs on a Connection supplied by the caller.
     */
    public boolean existsGDWithConditions(Connection conn, long customerID) throws ServerArchipelException;

     /**
     * Retrieve: Product, ProductGroup, Wearer, DistributionPoint
     * */
    public ProductListPerCustomer retrievePLPCForCreatePNL(Product product, PackingNoteLine pnl)throws java.sql.SQLException;

    /**
     * This declares java.sql.SQLException instead of ServerArchipelException and returns void.
     * Results reach the caller through the objects passed in.
     */
    public void retrieveStandardDeliveryForCreatePNL(PackingNoteLine pnl, Product product, PackingNote pnote, StandardDelivery standardDelivery)throws java.sql.SQLException;
    /**
     * runCheckPriceListPerCustomer(Long, Customer, Date)
     * */
    public java.util.ArrayList<String> runCheckPriceListPerCustomer(long iPricelist, Customer pCurrentCustomer, Date pCurrentDate) throws java.sql.SQLException;

    /**
     * runCheckProductAlreadyDefinedForCopyPLPC(Long)
     * */
    public int checkProductAlreadyDefinedForCopyPLPC(Customer customer, ProductListPerCustomer plpc)throws java.sql.SQLException;
    /**
     * runCheckProductAlreadyDefinedFMForCopyPLPC(Long)
     * */
    public int checkProductAlreadyDefinedFMForCopyPLPC(Customer customer, ProductListPerCustomer plpc)throws java.sql.SQLException;
    /**
     * resultCheckProductGroupNotDefinedForCopyPLPC(Long)
     * */
    public String checkProductGroupNotDefinedForCopyPLPC(Customer customer, ProductListPerCustomer plpc)throws java.sql.SQLException;
    /**
     * resultCheckActivityNotDefinedForCopyPLPC(Long)
     * */
    public int checkActivityNotDefinedForCopyPLPC(Customer customer, ProductListPerCustomer plpc)throws java.sql.SQLException;
    /**
     * checkCustomerActivityExistForCopyPLPC(Long)
     * */
    public int checkCustomerActivityExistForCopyPLPC(Customer customer, ProductListPerCustomer plpc)throws java.sql.SQLException;

    /**
     * This method determines the price to use for the given parameters
     *
     * @param customerID
     * @param product
     * @param sizeDefinition
     * @param finishingMethod
     * @param plantID
     * @param showInternalExternalPrices
     * @return
     * @throws ServerArchipelException
     */
    public double determinePriceForResValueWearerReport(long customerID, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, long plantID, boolean showInternalExternalPrices) throws ServerArchipelException;

    /**
     * Return residual Price Value with Linear Depreciation Price
     *
     * @param uniqueItem
     * @param currentDate
     * @return
     * @throws ServerArchipelException
     */
    public double getResidualValueWithLinearDepreciationPrice(UniqueItem uniqueItem, Date currentDate) throws ServerArchipelException;

    /**
     * Returns the default soil weight of this plpc
     * @param customerID
     * @param productID
     * @param sizeID
     * @param plantID
     * @return
     * @throws ServerArchipelException
     */
    public double getSoilWeight(long customerID, long productID, long sizeID, long plantID)throws ServerArchipelException;
    
     /**
     * Method isSterilizationRequired is method checks if 
     * Sterilization is required or not for Product 
     * 
     * @param customerID
     * @param productID
     * @param causeID
     * @param plantID
     * @param isPurchased
     * @return
     * @throws ServerArchipelException 
     */
    public boolean isSterilizationRequired(long customerID, long productID, long causeID, long plantID, boolean isPurchased)throws ServerArchipelException;

    /**
     * Method loadDeliveryDays
     *
     * @param plpcID
     * @param loadAllDays
     * @return ArrayList of DeliveryDay
     */
    public ArrayList loadDeliveryDays(long plpcID, boolean loadAllDays) throws ServerArchipelException;

    /**
     * All four parameters are long.
     */
    public boolean useChippingRateExchangeCart(long customerID, long productID, long sizeCode, long plantID) throws ServerArchipelException;

    /**
     * All four parameters are long.
     */
    public boolean hasWashPrice(long customerID, long productID, long finishingMethodID, long plantID) throws ServerArchipelException;

    /**
     * This takes invoiceID and categoryID in addition to the plpc and plant.
     */
    public ProductListPerCustomer getAdditionalInfoForSoilTicket(long productListPerCustomerID, long plantID, long invoiceID, long categoryID) throws ServerArchipelException;

    /**
     * This returns a raw ArrayList.
     */
    public  ArrayList getProdContractFinMethInPriceListPerCustomer(long contractID, long priceListID, long productID, long plantID)throws ServerArchipelException;

    /**
     * This is keyed only by customer and plant.
     */
    public ProductListPerCustomer getPLPCForSpecialScanProduct(long customerID, long plantID) throws ServerArchipelException;

    /**
     * This takes a ProductListPerDistributionPoint rather than a product ID.
     */
    public ProductListPerCustomer getProductListPerCustomerForLA(long customerID, ProductListPerDistributionPoint plpdp) throws ServerArchipelException;
    /**
    * Returns the products for the client, filtered on product and finishing method
    * @param customerID
    * @return
    * @throws ServerArchipelException
    */
    public List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long customerID) throws ServerArchipelException;

    /**
    * Returns the existing standard product
    * @param pProductID
    * @param pCompanySettingsID
    * @return
    * @throws ServerArchipelException
    */
    public long getExistingStandardProduct(long pProductID, long pCompanySettingsID) throws ServerArchipelException;

    /**
    * Removes the standard from the product.
    * @param pProductID
    * @throws ServerArchipelException
    */
    public void removeStandardFromProduct(long pProductID) throws ServerArchipelException;

    /**
     * This takes customerID, while getStandardFinishingMethodForClient takes clientID with the
     * same shape.
     */
    public long getStandardFinishingMethodForCustomer(long customerID, long finishingMethodID) throws ServerArchipelException;

    /**
     * Both parameters are long.
     */
    public long getSingleNotStandardProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException;

    /**
    * Updates the standard for the product.
    * @param productID
    * @throws ServerArchipelException
    */
    public void updateStandardForProduct(long productID) throws ServerArchipelException;

    /**
     * This has the same shape as getStandardFinishingMethodForCustomer but is keyed by clientID.
     */
    public long getStandardFinishingMethodForClient(long clientID, long finishingMethodID) throws ServerArchipelException;

    /**
     * Despite the "exists" name, this returns a long.
     */
    public long existsPlpcForContractProduct(long contractProductID, long customerID, Date startDate) throws ServerArchipelException;
    /**
     * This takes a single date to test against.
     */
    public ProductListPerCustomer getPLPCIfActive(long plpcID, Date date) throws ServerArchipelException;
    /**
     * This returns void and takes the loaded plpc.
     */
    public void updatePLPCForModifyBillingTransaction(ProductListPerCustomer plpcPO) throws ServerArchipelException;
    /**
     * This has the same parameters as existsPlpcForContractProduct, but returns the object.
     */
    public ProductListPerCustomer getPlpcForContractProduct(long contractProductID, long customerID, Date startDate) throws ServerArchipelException;

    /**
     * The date comes first, before the two long IDs.
     */
    public void inactivatePLPCForRouteTransaction(java.sql.Date dateInactive, long plpcID, long customerID) throws ServerArchipelException;
    /**
     * The int interval comes before plpcID.
     */
    public void updateReturnScheduleForRouteTransaction(int intervalBetReturnPickup, long plpcID) throws ServerArchipelException;
    /**
     * This returns a String code for a plpcID.
     */
    public String getContractCodeForPLPC(long plpcID) throws ServerArchipelException;
    /**
     * specificSizeDefinitions is keyed by Long.
     */
    public ArrayList getProdContractSizeCollection(long contractID, long productID, boolean forPriceList, long plantID, Date currDate, Map<Long,ProductSize> specificSizeDefinitions) throws obvatia.exceptions.ServerArchipelException;

    /**
     * returnDuplicatesOfMultipuleSoq is the only flag.
     */
    public ArrayList<ContractProduct> getDummyContractProductsFromPLPC(long customerID, long plantID, boolean returnDuplicatesOfMultipuleSoq) throws ServerArchipelException;

    /**
     * This is keyed only by plpcID.
     */
    public boolean existMultipleProductDeliveryDays(long plpcID) throws ServerArchipelException;

    /**
     * This takes plpcID and a date.
     */
    public boolean existProductConversionLines(long plpcID, Date currentDate) throws ServerArchipelException;

    /**
     * This takes customer, product and a date.
     */
    public boolean isProductConversionInThePastWeek(long customerID, long productID, Date currentDate) throws ServerArchipelException;

    /**
     * This takes a finishing method ID and a date, but no customer.
     */
    public ProductListPerCustomer retrieveProductConversionSourcePLPC(long sourcefinishingMethodID, java.sql.Date currentDate) throws ServerArchipelException;
    /**
     * subcontractor is a long.
     */
    public boolean checkProductListPerCustomerForStockCharge(long customerID, long finishingMethodID, long subcontractor)throws ServerArchipelException;
    /**
     * This returns void.
     */
    public void updatePLPCForChargeRentOnStock(ProductListPerCustomer plpc) throws ServerArchipelException;
    /**
     * This declares no checked exception.
     */
    public PersistenceDelegateHelper getPersistenceDelegate();
    /**
     * cause is the last argument here.
     */
    public long getPLPCFinishingMethodForUISI(long customerID, long productID, long sizeID, long plantID, long cause)throws ServerArchipelException;

    /**
     * This takes only criteria and returns a raw ArrayList.
     */
    public ArrayList dynamicGetCollection(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * dateOut comes first.
     */
    public ProductListPerCustomer getPLPCForPNGeneration(Date dateOut, long customerID, long productID, long cause, long plantID) throws ServerArchipelException;

    /**
     * ignorePriceWashStatus is the only flag.
     */
    public ProductListPerCustomer getProductListPerCustomerBasicInfo(Date currentDelDate, long customerID, long productID, long causeID, long plantID, boolean ignorePriceWashStatus) throws ServerArchipelException;

    /**
     * This is keyed by plpcID.
     */
    public boolean isMerchandiseBuyoutCharge(long plpcID) throws ServerArchipelException;
    /**
     * This returns java.sql.Date.
     */
    public java.sql.Date getDateInactive(long plpcID) throws ServerArchipelException;

    /**
     * dateOfInactive is the last argument.
     */
    public List<ProductListPerCustomer> getPLPCsForInactivateCustomerWithMBYO(long plantID, long customerID, Date dateOfInactive) throws ServerArchipelException;

    /**
     * This returns a long ID.
     */
    public long getActiveProductListPerCustomerID(long customerID, long productID, long sizeID, long causeID) throws ServerArchipelException;
    /**
     * This returns void.
     */
    public void checkAndProcessForMBYO(ProductListPerCustomer plpc) throws ServerArchipelException;
    /**
     * The parameter is SDLID.
     */
    public boolean isSeasonLinkedToSDL(long SDLID) throws ServerArchipelException;
    /**
     * This is keyed by customerID.
     */
    public void resetNoChargeMerchandiseBuyout(long customerID) throws ServerArchipelException;
    /**
     * The parameter is company.
     */
    public List<Product> getProductsForActiveStockLocations(long company) throws ServerArchipelException;
    /**
     * filterType is an int.
     */
    public void removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(long customerID, int filterType) throws ServerArchipelException;

    /**
     * This returns an int.
     */
    public int getOnSiteInventory(long plpcID) throws ServerArchipelException;
    /**
     * This is keyed by productID.
     */
    public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long productID) throws ServerArchipelException;

    /**
     * isProductChargeWashOnlyForCog has the same parameters. The two methods differ only by name.
     */
    public boolean isProductChargeWashForCogOnly(Date date, long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;

    /**
     * The getPlpcId overloads differ by a trailing Date.
     */
    public long getPlpcId(long customerID, long productID, long finishingMethodID, long plantID) throws ServerArchipelException;
    /**
     * This adds a date to the four-argument form.
     */
    public long getPlpcId(long customerID, long productID, long finishingMethodID, long plantID, Date date) throws ServerArchipelException;
    /**
     * This returns a typed List, while most invoicing lookups return raw ArrayLists.
     */
    public java.util.List<obvatia.bl.customer.ProductListPerCustomer> getPLPCToInvoiceLOSSPOOL(Customer customer, Date startDeliverySlipDate, long productStartInvoicingType) throws ServerArchipelException;

    /**
     * This returns a DTONumber2.
     */
    public DTONumber2 getActivePlpcInfoForContractProductAndCustomer(long contractProductID,long customerID)throws ServerArchipelException;

    /**
     * This takes the old ID and a typed list of replacements.
     */
    public void updatePLPCForContractProduct(long oldContractProductID, List<ContractProduct> newContProdsFiles, ContractCustomer cc) throws ServerArchipelException;

    /**
     * This returns a typed List.
     */
    public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID) throws ServerArchipelException;
    /**
     * This returns a long.
     */
    public long getCirculationInventoryBasedOnActiveSDL(long plpcID) throws ServerArchipelException;
    /**
     * This returns an int.
     */
    public int getInventoryInCirc(long customerID, Date startDate) throws ServerArchipelException;
    /**
     * This takes clientTypeID, not customerID.
     */
    public boolean isProductBM6(long clientTypeID, long productID, long sizeID, long plantID) throws ServerArchipelException;
    /**
     * This is keyed by customerID.
     */
    public boolean isBM6Customer(long customerID)throws ServerArchipelException;
    /**
     * This is keyed by plantID.
     */
    public FactorsBM6 getBM6CurrentFactors(long plantID)throws ServerArchipelException;
    //BM6API
    public PLPCBM6 createOrStorePLPCBM6(ProductListPerCustomer plpc)throws ServerArchipelException;
    /**
     * This returns a String.
     */
    public String callBM6RecalculateCircInv(PLPCBM6 plpcBM6)throws ServerArchipelException;
    /**
     * This returns a String.
     */
    public String callBM6RecalculateStdDeliveryQty(PLPCBM6 plpcBM6)throws ServerArchipelException;
    /**
     * reasonText is a String passed with the plpc.
     */
    public String callBM6CreateDeliveryVariation(PLPCBM6 plpcBM6, String reasonText)throws ServerArchipelException;
    /**
     * This declares no checked exception, unlike the callBM6 methods above.
     */
    public String callRecalculation(PLPCBM6 plpcBM6);
    /**
     * This returns void and declares no checked exception.
     */
    public void callRecalculationDeliveryVariations(PLPCBM6 plpcBM6, String disableMessage);
    /**
     * This takes customerID and productID.
     */
    public boolean isFirstPLPCForCustomerAndProductUniquelyCoded(long customerID,long productID)throws ServerArchipelException;
    /**
     * BM1 *...if there exist active PLPC-lines with ‘Rent’ at ‘P’ field
     * @param customerID long
     * @return boolean
     */
    public boolean existActivePLPCLinesWithRentBM1CPWMax(long customerID)throws ServerArchipelException;

    /**
     * BM1 *...collect ‘S’ fields and SizeCodeId of each PLPC-line...
     * @param customerID  long
     * @param productID  long
     * @param currentDate  java.sql.Date
     * @return List<Long>
     * @throws ServerArchipelException
     */
    List<Long> getAllSizesFromActivePlpcBM1RentForCustomerProduct(long customerID, long productID, Date currentDate) throws ServerArchipelException;

    /**
     * Get plpc objects with ChangeEntityFactory.SIMPLE_SAVE for PLPC IDs from list.
     * @param plpcIDs java.util.List<Long> 
     * @return java.util.List<obvatia.bl.customer.ProductListPerCustomer> 
     * @throws ServerArchipelException
     */
    java.util.List<obvatia.bl.customer.ProductListPerCustomer> getPLPCShortInfoForIDs(java.util.List<Long> plpcIDs) throws ServerArchipelException;

     /**
     * Update DateActive and DateInactive values for PLPC with ID with one statement without creating PLPC Object
     *
     * @param plpcID
     * @param dateActive
     * @param dateInactive
     * @throws ServerArchipelException
     */
    void updateDateActiveAndDateInactiveForPLPC(long plpcID, Date dateActive, Date dateInactive)throws ServerArchipelException;

    /**
     * This takes a progress listener first.
     */
    public java.util.List<ReportParam> getPricesPerCustomerForReport(ProxyCallbackProgressListener cb, Date currentDate, long plantID, long customerID, long productID) throws ServerArchipelException;

    /**
     * Method increaseQuantityReturnedWith
     *
     * @param plpcID long
     * @param quantity int
     */
    void increaseQuantityReturnedWith(long plpcID, int quantity) throws ServerArchipelException;

    /**
     * This is keyed by productID.
     */
    public int getSpecificPutUpTypeByProductID(long productID)throws ServerArchipelException;

    /**
     * This returns a raw HashMap of the same type that fillPrices takes as priceLists.
     */
    public HashMap getAllPricelists(Customer cust, Date currentDate)throws ServerArchipelException;

    /**
     * This returns a raw HashMap of the same type that fillPrices takes as discountLists.
     */
    public HashMap getAllDiscountlists(Customer cust, Date currentDate)throws ServerArchipelException;

    /**
     * The two HashMap arguments are raw and adjacent, so swapping priceLists and discountLists
     * still compiles.
     */
    public void fillPrices(ProductListPerCustomer plpc, HashMap priceLists, HashMap discountLists, Date currentDate, boolean forLifespan, int wearerFilter, boolean getImmediate)throws ServerArchipelException;

    /**
     * forRenewedTransponders is the only flag.
     */
    public StockRoom getDefaultStockroomForPLPC(long cstID, long company, long productID, long sizeCode, long finishingMethodID, boolean forRenewedTransponders) throws ServerArchipelException;
   /**
     * Method getDefaultStockroomCodeAndName
     *
     * @param stockRoomID long
     */
    public StockRoom getDefaultStockroomCodeAndName(long stockRoomID) throws ServerArchipelException;
    /**
     * Method updateSRCMethod
     *
     * @param plpcID long
     * @param config int
     */
    void updateSRCMethod(long plpcID, int config) throws ServerArchipelException;

    /**
     * This has the same name as the four-long overload below, but here the last argument is a
     * Date.
     */
    public boolean existActivePLPC(long customerID, long plantID, long productID, Date date) throws ServerArchipelException;

    /**
     * This is keyed by customerID.
     */
    public boolean existsPLPCWithChargeRentStock(long customerID) throws ServerArchipelException;

    /**
     * This returns a double.
     */
    public double getBM6InventoryMaintPercFactor(long plantID) throws ServerArchipelException;

    /**
     * This takes four longs and no date.
     */
    public boolean existActivePLPC(long customerID, long productID, long causeID, long plantID) throws ServerArchipelException;

    /**
     * Despite the "exists" name, this returns a double.
     */
    public double existsRentOnStockChargePercentage(long ratID, SQStockCharge sqStockCharge) throws ServerArchipelException;
    
   /**
     * Get plpcStatement for RA
     *
     * @param printOrder boolean
     * @param multiPlantCondition String
     * @param activeCustomersOnly boolean
     * @return String
     */
    String getPlpcStatementForRA(boolean printOrder, String multiPlantCondition, boolean activeCustomersOnly);

    /**
     * Removes the auto soil info for the product.
     */
    public void removeAutoSoilInfoForProduct(long pProductID) throws ServerArchipelException;
}

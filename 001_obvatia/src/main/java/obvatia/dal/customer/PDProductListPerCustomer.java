package obvatia.dal.customer;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.ScanService;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDPhaseOutWearerInventory;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.stereotype.Repository;

/**
 * Data access delegate for product lists per customer.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Rows are joined to DAY so each delivery day carries its DAYNUMBER as well as its DAY_ID;
     * days without a matching DAY row are not returned.
     */
    private static final String LOAD_DELIVERYDAYS = "select PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,PRODUCTDELIVERYDAY.DAY_ID,DAY.DAYNUMBER,PRODUCTDELIVERYDAY.DELIVERYTYPE,PRODUCTDELIVERYDAY.SYSTEMUSER_ID,PRODUCTDELIVERYDAY.TIMESTAMP " +
            " from PRODUCTDELIVERYDAY, DAY where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ? and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID";
    /**
     * Parameter order must match the column list: product list id, day id, delivery type, system
     * user id, timestamp.
     */
    private static final String ADD_DELIVERYDAY = "insert into PRODUCTDELIVERYDAY( PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + PersistenceDelegate.getParams(5) + ")";
    /**
     * Clears every delivery day of one product list, whatever the day or delivery type.
     */
    private static final String REMOVEALL_DELIVERYDAYS = "delete from PRODUCTDELIVERYDAY " + " where PRODUCTLISTPERCUSTOMER_ID = ? ";
    /**
     * Deletes a single delivery day; day and delivery type must both match, so the same day with
     * another delivery type is kept.
     */
    private static final String REMOVE_DELIVERYDAYS = "delete from PRODUCTDELIVERYDAY " + " where PRODUCTLISTPERCUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE = ?";
    private static final int NO_OF_COLUMNS = 149;
    private static final String EMPTY_STRING = "";
    private static final String NEW_LINE = "\n";

    private static final String MAX = "Max";

    /**
     * Public so callers outside this class can refer to the weekly usage create and store steps by
     * these names.
     */
    public static final String CREATE_WEEKLY_USAGE = "createWeeklyUsage";
    public static final String STORE_WEEKLY_USAGE = "storeWeeklyUsage";
    private ScanService scanService;

    private IPDProduct pdProduct;
    private IPDProductGroup pdProductGroup;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDCustomer pdCustomer;
    private IPDStandardDeliveryLine pdStandardDeliveryHistory;
    private IPDRentalQuantityAdjustment pdRentQtyAdj;
    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private IPDProductConversionLine pdProductConversionLine;
    private IPDProductSize pdProductSize;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDStockRoom pdStockRoom;
    private IPDCustomerReissuePrice pdCustomerReissuePrice;
    private IPDCustomerCostReportPrice pdCustomerReportPrice;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDPLPCBudgetProtection pdPLPCBudgetProtection;
    private IPDSeason pdSeason;
    private IPDPLPCExtraInfo pdPLPCExtraInfo;
    private CustomerService customerService;
    private IPDLabelLayout pdLabelLayout;
    private IPDPLPCBM6 pdPLPCbm6;
    private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;

    private IPDQualityGrade pdQualityGrade;

    private IPDDialogFlexFieldHelper<ProductListPerCustomer> dialogFlexFieldPDHelper;

    /**
     * Outcome codes of a BM6 recalculation; zero is success and each nonzero value names the step
     * that failed.
     */
    public enum BM6RecalculationMessage {
        SUCCESS_BM6RECALC(0), ERRBM6_RECALCFIXEDBILLINGQTY(1), ERRBM6_RECALCCIRCINV(2), ERRBM6_RECALCSTDDELIVERYQTY(3), ERRBM6_CREATEDELIVERYVARIATION(4);

        private int value;

        /**
         * The code passed here selects the message in returnedMessage, so it must stay in step
         * with the switch cases.
         */
        private BM6RecalculationMessage(int value) {
            this.value = value;
        }

        /**
         * Maps the numeric code to a fixed text; values 1 to 4 each name the failing step.
         */
        public String returnedMessage() {
            String retMessage;
            switch (this.value) {
                case 0:
                    retMessage = "Success BM6Recalculate";
                    break;
                case 1:
                    retMessage = "Error BM6RecalculateFixedBillingQty";
                    break;
                case 2:
                    retMessage = "Error BM6RecalculateCircInv";
                    break;
                case 3:
                    retMessage = "Error BM6RecalculateStdDeliveryQty";
                    break;
                case 4:
                    retMessage = "Error BM6CreateDeliveryVariation";
                    break;
                // A code outside 0 to 4 is reported as success rather than as an error.
                default:
                    retMessage = "Success BM6Recalculate";
                    break;
            }
            return retMessage;
        }
    };

}

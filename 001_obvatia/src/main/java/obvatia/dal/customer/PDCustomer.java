package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Customer rows; related per-customer data is handled by the injected
 * IPD* delegates held in the fields below.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    
    private static final int LINEN_TYPE = 1; 
    private static final int GARMENT_TYPE = 2;
    private static final int PWB_TYPE = 5;        
    private static final int REP_RES_LOSS = 7;
    private static final String NEWLINE = "\r\n";
    private static final String TAB = "\t";
    /**
     * SimpleDateFormat is not thread-safe, so sharing this one instance across concurrent calls on
     * the same repository bean can corrupt formatted values. The pattern uses hh, a 12-hour clock
     * with no AM/PM marker.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
    
    
    /**
     * Final but not initialised here, so every constructor must assign it before returning or the
     * class will not compile.
     */
    protected final String TABLE_FIELDS_INI;
    
    private static final String LOAD_DELIVERYDAYS = "select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID,TIMESTAMP "
        + "from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ";
    
    /**
     * getParams(6) must match the six listed columns; adding a column means raising the count too.
     */
    private static final String ADD_DELIVERYDAY= "insert into CUSTOMERDELIVERYDAY( "
        + " CUSTOMER_ID,DAY_ID,TYPEOFMERCHADISE,DELIVERYTYPE,SYSTEMUSER_ID,TIMESTAMP"
        + ")  values (" + getParams(6) + ") ";
    
    /**
     * Deletes every delivery day of one customer for one merchandise type; pair it with
     * ADD_DELIVERYDAY to replace the whole set rather than edit single rows.
     */
    private static final String REMOVEALL_DELIVERYDAYS= "delete from CUSTOMERDELIVERYDAY "
            + " where CUSTOMER_ID=? and TYPEOFMERCHADISE=? ";
    
    
    private static final String LOAD_CUSTOMER_LINK = "select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?";
    
    private static final String LOAD_CUSTOMER_SHORTINFO = "select c.customernumber, c.name, c.defaultbusinessunit_id,\n"
            + "       c.systemuser_id, c.timestamp, c.active, c.dateInactive, c.dateactive\n"
            + "  from customer c where c.customer_id = ? ";

    private HelperService helperService;
    
    private IPDBusinessUnit pdBusinessUnit;  
    private IPDCurrency pdCurrency;
    private IPDAddress pdAddress;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDCustomerEnvInfo pdCustomerEnvInfo;
    private IPDContactPerson pdContactPerson;
    private IPDCostCenter pdCostCenter;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDCustomerBillingComment pdCustomerBillingComment;
    private IPDCustomerPrepCharge pdCustomerPrepCharge;
    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;        
    private IPDCustomerStockChargePrice pdCustomerStockChargePrice;
    private IPDCustomerInterface pdCustomerInterface;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDClientBillingInfo pdClientBillingInfo;
    private IPDDeliveryTerm pdDeliveryTerm;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDEDIInfo pdEDIInfo;
    private IPDCustomerExtraInfo pdCustomerExtraInfo;
    private IPDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private IPDCustomerCashDelayCharge pdCustomerCashDelayCharge;
    private IPDPlantDepartment pdPlantDepartment;
    private IPDCustomerExchangeCharge pdCustomerExchangeCharge;
    private IPDCostCenterGroup pdCostCenterGroup;
    private IPDRouteControl pdRouteControl;
    private IPDCustomerLockerManagement pdCustomerLockerManagement;        
    private IPDDialogFlexFieldHelper<Customer> dialogFlexFieldPDHelper;
    private IPDWEBUserCustomer pdWebUserCustomer;
    private IPDCustomerGeneral pdCustomerGeneral;

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
           
    /**
     * Eight placeholders in column order: link id, customer id, number, name, legacy number,
     * language code, user, timestamp.
     */
    private static final String CREATELINK = "insert into customer_link ( "
            + "\t\tcustomer_link_id, "
            + "\t\tcustomer_id, "
            + "\t\tcustomernumber, "
            + "\t\tname, "
            + "\t\tlegacycustomernumber, "
            + "\t\tlanguagecode, "
            + "\t\tsystemuser_id, "
            + "\t\ttimestamp) "
            + "\tvalues ( ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * The language code is read from the customer row through a subquery, so callers bind the
     * customer id twice: as the third parameter and again as the last.
     */
    private static final String STORELINK = "update customer_link set customernumber = ? , name = ? , "
            + "\t\tlanguagecode = (select l.code from customer c, languages l "
            + "                   where c.language_id = l.language_id and "
            + "                          c.customer_id = ?), "
            + "\t\tlegacycustomernumber = ?,    "
            + "systemuser_id = ?, timestamp = ? where customer_id = ? ";

    /**
     * Column count used by the shown code's consumers; keep it in step with the customer table
     * layout if columns are added or removed.
     */
    private static final int NO_OF_COLUMNS = 249;

}

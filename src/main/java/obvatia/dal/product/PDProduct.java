package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Intrastat;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductCatalogue;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductInfo;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.bm6.IPDProductBM6;
import obvatia.dal.billing.bm6.IPDProductGroupBM6;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.IPDBackOrderAllocationWOL;
import obvatia.dal.garment.IPDBackOrderAllocationWOLE;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOLE;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockValueFifo;
import obvatia.dal.garment.IPDWorkOrderLineEmblemReservation;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.bpa.response.BPAReturnProductDTO;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ga.GAProductDTO;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.dto.issueworkordersinbatch.DTOWorkOrderProductSelectionFilter;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.ors.DTOProductLotNumber;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import obvatia.dto.product.DTOProductSearchCriteria;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.exceptions.WarningException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ITableRowHelper;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Spring repository for Product rows. It builds the PRODUCT statements in the constructor and
 * keeps the SQL for the per-product side tables as constants. Those side tables are PRODUCT_LINK,
 * PRODUCTTAX, PRODUCTMODIFICATIONGROUP, EMBLEMPRODUCT, PRODUCTDETAILMICROSS and PRODUCTINFO.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
    private final DescriptionObjectPDHelper pdDescriptionObject;
    private final DescriptionObjectPDHelper pdLinkDescriptionObject;

    private final BlobPDHelper blobHelper;
    private PDSortAddressProduct pdSortAddressProduct;
    private IPDProductSize pdProductSize;
    private IPDProductFinishingMethod pdProductFinishingMethod;
    private IPDPackContents pdPackContents;
    private IPDTaxGroup pdTaxGroup;
    private IPDCountry pdCountry;
    private IPDGDTransaction pdGDTransaction;
    private IPDLanguage pdLanguage;
    private IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductGroup pdProductGroup;                 
    private IPDDepartment pdDepartment;    
    private IPDProductBM6 pdProductBM6;
    private IPDProductGroupBM6 pdProductGroupBM6;
    private IPDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;
    private IPDBackOrderAllocationWOL     pdBackOrderAllocationWOL;
    private IPDBackOrderAllocationWOLE     pdBackOrderAllocationWOLE;
    private IPDBackOrderWOL     pdBackOrderWOL;
    private IPDBackOrderWOLE     pdBackOrderWOLE;
    private IPDOutOfServiceProduct     pdOutOfServiceProduct;
    private IPDPickListLine     pdPickListLine;
    private IPDStockTransaction     pdStockTransaction;
    private IPDStockValueFifo     pdStockValueFifo;
    private IPDWorkOrderLineEmblemReservation     pdWOrderLineEmblemReservation;
    private IPDWorkOrderLineReservation     pdWorkOrderLineReservation;
    private IPDStockReservationPerGrade     pdStockReservationPerGrade;
    private IPDStockDefinitionPerItem     pdStockDefinitionPerItem;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDContractProductOrderDelivery pdContractProductOrderDelivery;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;


    /**
     * The seven placeholders bind in the listed column order, with TIMESTAMP last.
     */
    private static final String CREATELINK = "insert into product_link ( "
            + "			product_link_id, " + "			product_id, " + "			code, "
            + "     productgroupcode, " + "			legacyproductcode, " + "			systemuser_id, "
            + "			timestamp) values ( ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * The group code is looked up from the productgroup id inside the statement, so the caller
     * binds an id, not a code. The row is matched on product_id, so every product_link row of that
     * product is updated.
     */
    private static final String STORELINK = "update product_link set code = ?, "
            + "     productgroupcode = (select code from productgroup where productgroup_id = ? ), "
            + "     SYSTEMUSER_ID = ?, " + "     TIMESTAMP = ? where product_id = ? ";

    /**
     * The TAXGROUP join is outer, so a country row with no tax group still comes back with null
     * group columns. Only countries flagged DEFINETAX = 'Y' are returned.
     */
    private static final String LOAD_PRODUCTTAX =
            "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID, "
                    + "       TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, "
                    + "PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP from PRODUCTTAX "
                    + "left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY "
                    + "where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' ";

    /**
     * This is kept apart from LOAD_PRODUCTTAX so further conditions can be appended first. It must
     * stay the last clause of the final statement.
     */
    private static final String ORDER_BY_PRODUCTTAX = "order by COUNTRY.CODE";

    private static final String ADD_PRODUCTTAX = "insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
    /**
     * A row is identified by product and country together, so updating a country that has no
     * PRODUCTTAX row changes nothing.
     */
    private static final String MODIFY_PRODUCTTAX = "update PRODUCTTAX " + " set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where PRODUCT_ID = ? and COUNTRY_ID = ?";
    
    /**
     * Rows come back in SEQUENCENUMBER order, which is the order the groups are meant to be listed
     * in.
     */
    private static final String LOAD_MODIFICATIONGROUP = "select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP " 
    		+ " from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER"   ;
    private static final String ADD_MODIFICATIONGROUP = "insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) " 
    		+ " values (?, ?, ?, ?, ?)"   ;
    /**
     * This deletes every modification group of the product at once. Storing the groups is
     * therefore a delete followed by re-inserting the full list with ADD_MODIFICATIONGROUP.
     */
    private static final String DELETE_MODIFICATIONGROUP = "delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?";
    
    private static final String CREATE_EMBLEMPRODUCT = "insert into EMBLEMPRODUCT(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP) "
            + " values (?, ?, ?, ?, ?, ?, ?)";
    
    private static final String STORE_EMBLEMPRODUCT = "update EMBLEMPRODUCT " + " set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?, "
            + "     BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where PRODUCT_ID = ?";
    
    /**
     * The font join is outer, so an emblem product without a font still loads, with a null
     * description.
     */
    private static final String LOAD_EMBLEMPRODUCT = "select EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID, EF.DESCRIPTION, EP.TEXTCOLOR_ID, "
            + "EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP  " + " from EMBLEMPRODUCT EP "
            + "left outer join EMBLEMFONT EF on EF.EMBLEMFONT_ID = EP.EMBLEMFONT_ID " + "where PRODUCT_ID = ?";
    
    private static final String REMOVE_EMBLEMPRODUCT = "delete from EMBLEMPRODUCT where PRODUCT_ID = ?";
    
    private static final String CREATE_PRODUCTDETAILMICROSS = "insert into PRODUCTDETAILMICROSS(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) "
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String STORE_PRODUCTDETAILMICROSS = "update PRODUCTDETAILMICROSS " + " set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, "
            + "     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, " + "     SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where PRODUCT_ID = ? ";

    private static final String LOAD_PRODUCTDETAILMICROSS = "select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, "
            + "       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP " + " from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";

    private static final String REMOVE_PRODUCTDETAILMICROSS = "delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?";

    /**
     * INFO is inserted as an Oracle empty_blob() rather than bound. The row must exist before
     * STOREBLOB can write the content, so the insert has to run before any blob store for the same
     * product and document type.
     */
    private static final String CREATE_PRODUCTINFO = "insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP) "
            + " values (?, ?, ?, empty_blob(), ?, ?)";

    /**
     * Only the filename and audit columns change here. The INFO content is written separately
     * through blobHelper.
     */
    private static final String STORE_PRODUCTINFO = "update PRODUCTINFO " + " set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
            + " where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

    private static final String LOAD_PRODUCTINFO = "select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " + " from PRODUCTINFO where PRODUCT_ID = ?";

    /**
     * This removes a single document type of the product, unlike the other REMOVE statements,
     * which clear all rows for the product.
     */
    private static final String REMOVE_PRODUCTINFO = "delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

    /**
     * Both blob statements take product id and document type in that order. blobHelper is built
     * from them, so the parameter order must stay aligned with it.
     */
    private static final String STOREBLOB = "update PRODUCTINFO set INFO = ? where PRODUCT_ID = ? and DOCUMENTTYPE = ?";
    private static final String LOADBLOB = "select INFO from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?";

    /**
     * Both helpers have the same type. Which bean each one receives depends on Spring's resolution
     * of the constructor parameters, so renaming or reordering these parameters can change the
     * wiring.
     */
    @Autowired
    public PDProduct(DescriptionObjectPDHelper pdDescriptionObject, DescriptionObjectPDHelper pdLinkDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        this.pdLinkDescriptionObject = pdLinkDescriptionObject;

        // The column list and the value list must stay the same length. getParams(113) produces
        // the placeholders, so adding or removing a column means changing both the list and that
        // count.
        CREATE = "insert into PRODUCT (product_id, code, packingsequence, packingamount, " + "active, garmentset, pack, "
                + " model, occupancyrelated, specialsize, volumeunits, theoreticalweight , legacyproductcode, "
                + " fabric_id, color_id, supplier_id, sizetype_id, washingprocess_id , productgroup_id, "
                + "weighingcategory_id, "
                + " parentproduct_id, registrationunit_id, soilcountmethod, recordpassivestock, typeofmerchandise, minimumturnaround, "
                + "autoreplacement, shortdescription, systemuser_id, timestamp, "
                + " invoicecolumn, rentturnovergroup_id, washturnovergroup_id, replacementturnovergroup_id, "
                + " salesturnovergroup_id, image_id, maxwashes, uniquepoolitem, putuptype, exchangemethod, eannumber, "
                + " finishingcode_id, fulfillmentgroup, storeactivestocklocation, misproduct_id, INTRASTAT_ID, benchmarkrelevant, LOSSTURNOVERGROUP_ID, "
                + "MaxCartQty, ADVANCETURNOVERGROUP_ID, CORRECTIONSTURNOVERGROUP_ID,"
                + "OPTIMAFACTOR, defaultResidualValueScheme_ID, abccode, defaultprovisiongroup_id, "
                + "exportdate, squaremeters,washcogturnovergroup_id, "
                + " mountingproduct, showonmountingorder, showondismountingorder, showonpicklistrsc, usegradecategorydefect, defaultreturngrade_id, "
                + " percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id ,  deliverfromonpicklistrsc, alternativesizereservation"
                + "  ,deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn ," + "lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb, "
                + "  productranking_id, defaultstockroom_id, fixedstockroom "
                + " , minqtytodeliver, maxqtytodeliver, mrpcode_id "
                + " , productsortgroup_id, packinggroup, packingproducttype, LOANTURNOVERGROUP_ID, EXTRABAG"
                + ", MINAPPROVALQTY, SIZEBREAKDOWN, NOOFWASHESNOCHECKPOINT, CHARGELOSSFORPOOL "
                + ", confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, rentnotretturnovergroup_id, maximumnumberofrepairs"+
                ", materialmaintenanceprotection, customgarmentcharge "+
                ", cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, FABRIC2_ID, FABRIC3_ID, UHFTAGGED, SALESONLY, BULKPACKINGACTIVESTOCKTYPE, MMPDEFAULTPERCENTAGE, AUTOSOIL, MATERIALLOSSPROTECTION, " + 
                "ALLOWONEOFFORDERINGONRA" + ", CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS)" + " " + " values (" + getParams(113) + ")";

        REMOVE = "delete from PRODUCT where product_id = ?";

        // The placeholders bind in the listed column order, and the final one is the product_id in
        // the where clause. A new column must be added before "where" and bound just before the
        // id.
        STORE = "update PRODUCT set code = ?, packingsequence = ?, packingamount = ?, active = ?, "
                + "  garmentset = ?, pack = ?, model = ?, occupancyrelated = ?, specialsize = ?, volumeunits = ?,  "
                + "  theoreticalweight = ?, legacyproductcode = ?, fabric_id = ?, color_id = ?, supplier_id = ?, "
                + "  sizetype_id = ?,  washingprocess_id = ?, productgroup_id = ?, weighingcategory_id = ?, "
                + "  parentproduct_id = ?, registrationunit_id = ?, soilcountmethod = ?,  recordpassivestock = ?, "
                + "  typeofmerchandise = ?, minimumturnaround = ?, autoreplacement = ?, "
                + "  shortdescription = ?,  systemuser_id = ?, timestamp = ?, invoicecolumn = ?, rentturnovergroup_id = ?, "
                + "  washturnovergroup_id = ?, replacementturnovergroup_id = ?,  salesturnovergroup_id = ?, image_id = ?, "
                + "  maxwashes = ?, uniquepoolitem = ?, putuptype = ?, exchangemethod = ?,  eannumber = ?, finishingcode_id = ?, "
                + "  fulfillmentgroup = ?, storeactivestocklocation = ?, misproduct_id = ?, INTRASTAT_ID = ? , benchmarkrelevant = ?,"
                + "  LOSSTURNOVERGROUP_ID = ?, MaxCartQty = ?,  ADVANCETURNOVERGROUP_ID = ? ," + " CORRECTIONSTURNOVERGROUP_ID = ?, OPTIMAFACTOR = ?, defaultResidualValueScheme_ID = ?  , abccode = ?, defaultprovisiongroup_id = ? ,"
                + " exportdate = ?, squaremeters = ?, washcogturnovergroup_id = ?, "
                + " mountingproduct = ?, showonmountingorder = ?, showondismountingorder = ?, showonpicklistrsc = ?, usegradecategorydefect = ?, defaultreturngrade_id = ?, "
                + " percentagefirstdelivery = ?,defaultsalesgrade_id = ?, defaultmountinggrade_id =?, "
                + " deliverfromonpicklistrsc = ?, alternativesizereservation = ? "
                + " ,deliverfromonpicklistrsc_mo = ?, deliverfromonpicklistrsc_sn = ? " + " ,lotnumberrequired = ?, orpackcontentsallowed = ?, packtype = ?, treatmentcheckscheme_id = ? , remark = ?, remarkforweb = ? "
                + " , productranking_id = ?, defaultstockroom_id = ?, fixedstockroom = ? "
                + " , minqtytodeliver = ?, maxqtytodeliver = ?, mrpcode_id = ? "
                + " , productsortgroup_id = ?, packinggroup = ?, packingproducttype = ?, LOANTURNOVERGROUP_ID = ?, EXTRABAG = ?"
                + ", MINAPPROVALQTY = ?, SIZEBREAKDOWN = ? "
                + " , NOOFWASHESNOCHECKPOINT = ? "
                + " , CHARGELOSSFORPOOL = ? "
                + " , confirmproductonpda = ?, totalpackweight = ?, packvolumeunits = ?, allowprewash = ?, rentnotretturnovergroup_id = ?, " + 
                "maximumnumberofrepairs = ?, materialmaintenanceprotection = ? "+
                " , customgarmentcharge = ?" + 
                ", cleanRoomBatchPairScan = ?, DELIVERYTOBILLRELATIONSHIP = ?" + 
                ", FABRIC2_ID = ?, FABRIC3_ID = ?" + 
                ", UHFTAGGED = ?, SALESONLY = ?, BULKPACKINGACTIVESTOCKTYPE = ?  "+
                ", MMPDEFAULTPERCENTAGE = ?, AUTOSOIL = ?" + 
                ", MATERIALLOSSPROTECTION = ?, " + 
                "ALLOWONEOFFORDERINGONRA = ?" + 
                ", CODETAPEPLACEMENT_ID = ?, SUPPRESSONPACKINGREPORTS = ?" +
                " where product_id = ?";

        // LOAD selects exactly these columns in this order. Reading the result by position relies
        // on this order, so new columns belong at the end, matching where CREATE and STORE put
        // them.
        TABLE_FIELDS = "product_id, code, packingsequence, packingamount, active, garmentset "
                + ", pack, model, occupancyrelated,  specialsize, volumeunits, theoreticalweight "
                + ", legacyproductcode, fabric_id, color_id, supplier_id,  sizetype_id, washingprocess_id "
                + ", productgroup_id, weighingcategory_id, parentproduct_id, registrationunit_id,  "
                + "soilcountmethod, recordpassivestock " + ", typeofmerchandise, minimumturnaround,  "
                + "autoreplacement, shortdescription, systemuser_id " + ", timestamp, invoicecolumn, rentturnovergroup_id,  "
                + "washturnovergroup_id, replacementturnovergroup_id, salesturnovergroup_id "
                + ", image_id, maxwashes,  uniquepoolitem, putuptype, exchangemethod, eannumber "
                + ", finishingcode_id, fulfillmentgroup, storeactivestocklocation,  misproduct_id, INTRASTAT_ID"
                + ", benchmarkrelevant, LOSSTURNOVERGROUP_ID, MaxCartQty,  ADVANCETURNOVERGROUP_ID"
                + ", CORRECTIONSTURNOVERGROUP_ID, OPTIMAFACTOR, defaultResidualValueScheme_ID, abccode, defaultprovisiongroup_id, "
                + " exportdate, squaremeters, washcogturnovergroup_id, " + " mountingproduct, showonmountingorder, showondismountingorder, showonpicklistrsc, usegradecategorydefect, "
                + "defaultreturngrade_id "
                + ", percentagefirstdelivery, defaultsalesgrade_id, defaultmountinggrade_id, "
                + "deliverfromonpicklistrsc, alternativesizereservation "
                + ",deliverfromonpicklistrsc_mo, deliverfromonpicklistrsc_sn "
                + " ,lotnumberrequired, orpackcontentsallowed, packtype, treatmentcheckscheme_id, remark, remarkforweb "
                + " , productranking_id, defaultstockroom_id, fixedstockroom "
                + " , minqtytodeliver, maxqtytodeliver, mrpcode_id" + ", productsortgroup_id, packinggroup, " + "packingproducttype, LOANTURNOVERGROUP_ID"
                + ", EXTRABAG, MINAPPROVALQTY, SIZEBREAKDOWN "
                + " , NOOFWASHESNOCHECKPOINT,CHARGELOSSFORPOOL, confirmproductonpda, totalpackweight, packvolumeunits, allowprewash, rentnotretturnovergroup_id, maximumnumberofrepairs, "
                + "materialmaintenanceprotection, customgarmentcharge, cleanRoomBatchPairScan, DELIVERYTOBILLRELATIONSHIP, FABRIC2_ID, FABRIC3_ID"
                + " , UHFTAGGED, SALESONLY, BULKPACKINGACTIVESTOCKTYPE "
                + ", MMPDEFAULTPERCENTAGE, AUTOSOIL, MATERIALLOSSPROTECTION, ALLOWONEOFFORDERINGONRA" + ", CODETAPEPLACEMENT_ID, SUPPRESSONPACKINGREPORTS";
        LOAD = "select " + TABLE_FIELDS + " from PRODUCT where product_id = ? ";

        // "for update" locks the product row until the transaction ends. The returned
        // systemuser_id and timestamp give the last-change details of the row at the moment it is
        // locked.
        LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from PRODUCT where product_id = ?  for update";
        // This is built after LOADBLOB and STOREBLOB exist. As static constants they are set
        // before the constructor runs.
        blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);

        // Each entry holds either two numbers or one, followed by a qualified column name. The
        // pairs are not always ascending, for example {22, 21} for SUPPLIER_ID, and the entries
        // are not sorted, for example {29, 30} comes last. Keep each entry's shape and number
        // order as written.
        additionalColumnsByRowNum = new Object[][] {

                {2, 3, "PRODUCT.PRODUCTGROUP_ID"}, {17, 18, "PRODUCT.FABRIC_ID"}, {19, 20, "PRODUCT.COLOR_ID"}, {22, 21, "PRODUCT.SUPPLIER_ID"}, {23, 24, "PRODUCT.SIZETYPE_ID"},
                {25, 26, "PRODUCT.WASHINGPROCESS_ID"}, {27, 28, "PRODUCT.WEIGHINGCATEGORY_ID"}, {31, 32, "PRODUCT.REGISTRATIONUNIT_ID"}, {42, "PRODUCT.FINISHINGCODE_ID"}, {43, 44, "TAXGROUP.TAXGROUP_ID"},
                {45, "PRODUCT.PRODUCTRANKING_ID"}, {50, "PRODUCT.MISPRODUCT_ID"}, {62, 63, "PRODUCT.DEFAULTSTOCKROOM_ID"},
                {29, 30, "PRODUCT.PARENTPRODUCT_ID"}
        };
    }


    /**
     * Binds each description helper to its table name. This runs once after injection and before
     * any create or store call uses the helpers.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("PRODUCT_DESC");
        pdLinkDescriptionObject.initialize("PRODUCT_LINK_DESC");
    }

    @Override
    public long create(PreparedStatement stmt, Product product, long sysUserID) throws Exception {
        // Every setter below advances idx by one, so the order of these calls must match the
        // column order of the insert statement prepared by the base class. Adding, removing or
        // reordering a binding shifts every later parameter.
        int idx = 1;
        long id = 0;
        long productID = 0;
        // The ID is taken from the PRODUCT sequence before the insert and written back onto the
        // product. Later steps (descriptions, link, emblem, Micross detail, child records) key
        // their rows on product.getID(), so this must run first.
        id = getTableNextID(Transaction.getConnection(), "PRODUCT");
        product.setID(id);

        stmt.setLong(idx++, product.getID());
        stmt.setString(idx++, product.getCode());
        stmt.setInt(idx++, product.getPackingSequence());
        stmt.setShort(idx++, product.getPackingAmount());
        stmt.setString(idx++, product.isActive() ? "Y" : "N");
        stmt.setString(idx++, product.isGarmentSet() ? "Y" : "N");
        stmt.setString(idx++, product.isPack() ? "Y" : "N");
        stmt.setString(idx++, product.isModel() ? "Y" : "N");
        stmt.setString(idx++, product.isOccupancyRelated() ? "Y" : "N");
        stmt.setString(idx++, product.isSpecialSize() ? "Y" : "N");
        stmt.setFloat(idx++, product.getVolumeUnits());
        stmt.setDouble(idx++, product.getTheoreticalWeight());
        stmt.setString(idx++, product.getLegacyProductCode());
        // Fabric, color, size type, washing process and registration unit are bound without a null
        // check. The product must carry them, or binding throws a NullPointerException before the
        // insert runs.
        stmt.setLong(idx++, product.getFabric().getID());
        stmt.setLong(idx++, product.getColor().getID());
        if (product.getSupplier() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getSupplier().getID());
        }
        stmt.setLong(idx++, product.getSizeType().getID());
        stmt.setLong(idx++, product.getWashingProcess().getID());
        if (product.getProductGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getProductGroup().getID());
        }
        if (product.getWeighingCategory() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getWeighingCategory().getID());
        }
        // A product that is not a model points its parent column at its own new ID. A model
        // product takes the parent's ID, so getParentProduct() must be non-null whenever isModel()
        // is true.
        if (!product.isModel()) {
            stmt.setLong(idx++, product.getID());
        } else {
            stmt.setLong(idx++, product.getParentProduct().getID());
        }
        stmt.setLong(idx++, product.getRegistrationUnit().getID());
        stmt.setInt(idx++, product.getSoilCountMethod());
        stmt.setString(idx++, product.isRecordPassiveStock() ? "Y" : "N");
        stmt.setInt(idx++, product.getTypeOfMerchandise());
        stmt.setDouble(idx++, product.getMinimumTurnAround());
        stmt.setDouble(idx++, product.getAutoReplacement());
        if (product.getShortDescription() == null) {
            stmt.setNull(idx++, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(idx++, product.getShortDescription());
        }
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(idx++, product.getInvoiceColumn());
        if (product.getRentTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getRentTurnoverGroup().getID());
        }
        if (product.getWashTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getWashTurnoverGroup().getID());
        }
        if (product.getReplacementTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getReplacementTurnoverGroup().getID());
        }
        if (product.getSalesTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getSalesTurnoverGroup().getID());
        }
        if (product.getImage() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getImage().getID());
        }

        stmt.setInt(idx++, product.getMaxWashes());
        stmt.setString(idx++, product.isUniquePoolItem() ? "Y" : "N");
        stmt.setInt(idx++, product.getPutUpType());
        stmt.setInt(idx++, product.getExchangeMethod());

        // -999 is the "no value" marker for the EAN number and is written as SQL NULL. Any other
        // value, including 0, is stored as a number.
        if (product.getEANNumber() == -999) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getEANNumber());
        }

        if (product.getFinishingCode() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getFinishingCode().getID());
        }

        // The fulfillment group uses the same -999 marker as the EAN number and maps it to NULL.
        if (product.getFulFillmentGroup() == -999) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getFulFillmentGroup());
        }

        stmt.setString(idx++, product.isStoreActiveStockLocation() ? "Y" : "N");

        if (product.getMISProduct() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getMISProduct().getID());
        }

        if (product.getIntrastat() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getIntrastat().getID());
        }

        stmt.setString(idx++, product.isBenchmarkRelevant() ? "Y" : "N");
        if (product.getLossTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getLossTurnoverGroup().getID());
        }

        stmt.setInt(idx++, product.getMaxCartQty());
        if (product.getAdvanceTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getAdvanceTurnoverGroup().getID());
        }
        if (product.getCorrectionsTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getCorrectionsTurnoverGroup().getID());
        }
        stmt.setInt(idx++, product.getOptimaFactor());
        if (product.getDefaultResidualValueScheme() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getDefaultResidualValueScheme().getID());
        }
        stmt.setString(idx++, product.getABCCode());
        if (product.getDefaultProvisionGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getDefaultProvisionGroup().getID());
        }
        stmt.setTimestamp(idx++, product.getExportDate());
        stmt.setDouble(idx++, product.getSquareMeters());
        if (product.getWashCOGTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getWashCOGTurnoverGroup().getID());
        }
        stmt.setString(idx++, product.isMountingProduct() ? "Y" : "N");
        stmt.setString(idx++, product.isShowOnMountingOrder() ? "Y" : "N");
        stmt.setString(idx++, product.isShowOnDisMountingOrder() ? "Y" : "N");
        stmt.setString(idx++, product.isShowOnPickListRsc() ? "Y" : "N");
        stmt.setString(idx++, product.isUseGradeCategoryDefect() ? "Y" : "N");
        if (product.getDefaultQualityGrade() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getDefaultQualityGrade().getID());
        }
        stmt.setInt(idx++, product.getPercentageFirstDelivery());
        if (product.getDefaultSalesGrade() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getDefaultSalesGrade().getID());
        }
        if (product.getDefaultMountingGrade() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getDefaultMountingGrade().getID());
        }
        stmt.setInt(idx++, product.getDeliverFromOnPickListRSC());
        stmt.setString(idx++, product.isAlternativeSizeReservation() ? "Y" : "N");
        stmt.setInt(idx++, product.getDeliverFromOnPickListRSCMO());
        stmt.setInt(idx++, product.getDeliverFromOnPickListRSCSN());
        stmt.setString(idx++, product.isLotNumberRequired() ? "Y" : "N");
        stmt.setInt(idx++, product.getOrPackContentsAllowed());
        stmt.setInt(idx++, product.getPackType());
        if (product.getTreatmentCheckScheme() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getTreatmentCheckScheme().getID());
        }

        // A null remark is stored as a single space, not NULL. The stream length must equal the
        // string length, e.g. "abc" binds a reader of length 3.
        String str = (product.getRemark() != null) ? product.getRemark().substring(0) : " ";
        stmt.setCharacterStream(idx++, new StringReader(str), str.length());
        // Same single-space default for the web remark, bound as a character stream with its exact
        // length.
        String strWeb = (product.getRemarkForWeb() != null) ? product.getRemarkForWeb().substring(0) : " ";
        stmt.setCharacterStream(idx++, new StringReader(strWeb), strWeb.length());
        if (product.getProductRanking() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getProductRanking().getID());
        }
        if (product.getDefaultStockroom() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getDefaultStockroom().getID());
        }
        stmt.setString(idx++, product.isFixedStockRoom() ? "Y" : "N");
        stmt.setInt(idx++, product.getMinQtyToDeliver());
        stmt.setInt(idx++, product.getMaxQtyToDeliver());
        if (product.getMrpCode() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getMrpCode().getID());
        }

        if (product.getProductSortGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getProductSortGroup().getID());
        }
        stmt.setInt(idx++, product.getPackingGroup());
        stmt.setInt(idx++, product.getPackingProductType());
        if (product.getLoanTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getLoanTurnoverGroup().getID());
        }
        stmt.setString(idx++, product.isExtraBag() ? "Y" : "N");
        stmt.setInt(idx++, product.getMinApprovalQty());
        stmt.setString(idx++, product.isSizeBreakDown() ? "Y" : "N");

        if (product.getNoOfWashesNoCheckPoint() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            // The Integer is narrowed with intValue() and then bound as a long. A null value
            // becomes SQL NULL, not 0.
            stmt.setLong(idx++, product.getNoOfWashesNoCheckPoint().intValue());
        }
        stmt.setString(idx++, product.isChargeLossForPool() ? "Y" : "N");
        // A value of 0 is stored as 2, so the column never receives 0 from this path. Non-zero
        // values pass through unchanged.
        stmt.setInt(idx++, (product.getConfirmProductOnPda() == 0) ? 2 : product.getConfirmProductOnPda());
        stmt.setDouble(idx++, product.getTotalPackWeight());
        stmt.setDouble(idx++, product.getPackVolumeUnits());
        stmt.setInt(idx++, product.getAllowPreWash());
        if (product.getRentNotRetTurnoverGroup() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getRentNotRetTurnoverGroup().getID());
        }
        stmt.setInt(idx++, product.getMaximumNumberOfRepairs());
        stmt.setInt(idx++, product.getMaterialMaintenanceProtection());
        stmt.setString(idx++, product.isCustomGarmentCharge() ? "Y" : "N");
        stmt.setString(idx++, product.isCleanRoomBatchPairScan() ? "Y" : "N");
        stmt.setString(idx++, product.isDirectDeliveryToBillRelationship() ? "Y" : "N");
        if (product.getFabric2() != null) {
            stmt.setLong(idx++, product.getFabric2().getID());
        } else {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        }
        if (product.getFabric3() != null) {
            stmt.setLong(idx++, product.getFabric3().getID());
        } else {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        }
        stmt.setInt(idx++, product.getUhfTagged());
        stmt.setString(idx++, product.isSalesOnly() ? "Y" : "N");
        stmt.setInt(idx++, product.getBulkPackingActiveStockType());
        stmt.setDouble(idx++, product.getMMPDefaultPercentage());
        stmt.setString(idx++, product.isAutoSoil() ? "Y" : "N");
        stmt.setInt(idx++, product.getMaterialLossProtection());
        // With the one-off ordering module active, merchandise types 4 and 2 are forced to
        // disallow ordering on RA. This changes the product object itself before the flag is
        // bound, so the caller sees false afterwards too.
        boolean hasRouteAssistantOneOffOrdering = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
        if (hasRouteAssistantOneOffOrdering && (product.getTypeOfMerchandise() == 4
                || product.getTypeOfMerchandise() == 2)) {
            product.setAllowOrderingOnRA(false);
        }
        stmt.setString(idx++, product.isAllowOrderingOnRA() ? "Y" : "N");
        if (product.getCodeTapePlacement() == null) {
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(idx++, product.getCodeTapePlacement().getID());
        }
        // This is the last parameter, so idx is used without incrementing. The suppress flag is
        // stored as 2 for true and 1 for false, not "Y"/"N" like the other booleans.
        stmt.setInt(idx, product.isSuppressOnPackingReports() == true ? 2 : 1);

        stmt.execute();
        // The returned ID is the one reserved before the insert. It is not read back from the
        // database.
        productID = id;

        // The link row and both description sets are written only after the main insert has
        // executed, because they refer to the new product ID. Both description helpers receive the
        // same description maps and differ only by the table set in initialize().
        createLink(Transaction.getConnection(), product, sysUserID);
        pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());
        pdLinkDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());

        // Merchandise type 4 requires an emblem product. It shares the product's ID, and
        // getEmblemProduct() must not be null for this type.
        if (product.getTypeOfMerchandise() == 4) {
            product.getEmblemProduct().setID(product.getID());
            createOrStoreEmblemProduct(Transaction.getConnection(), product.getEmblemProduct(), sysUserID, true);
        }

        // When the Micross module is active, every new product gets a Micross detail row. An empty
        // detail object is created if none was supplied.
        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        if (hasMicross) {
            if (product.getProductDetailMicross() == null) {
                product.setProductDetailMicross(new ProductDetailMicross());
            }
            product.getProductDetailMicross().setID(product.getID());
            createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, true);
        }
        return productID;
    }

    @Override
    protected void actionsAfterCreatePO(Product obj) throws ServerArchipelException {
        Product product = obj;
        genericStoreAll(product.getID(), product.getAllProductSizes());
        genericStoreAll(product.getID(), product.getAllProductFinishingMethods());
        genericStoreAll(product.getID(), product.getAllProductWashingProcesses());
        genericStoreAll(product.getID(), product.getAllPackContents());
        pdTaxGroup.updateRelatedTaxGroups(
                "insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
                product.getID(), product.getTaxGroups(), false);

        this.storeAllModificationGroups(product.getID(), product.getAllModificationGroups());

        boolean hasAmtSort = false;
        hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);

        // Sort addresses are written only when the AMT sort module is present. Otherwise any sort
        // address on the product is ignored.
        if (hasAmtSort) {
            pdSortAddressProduct.storeSortAddress(product.getID(), product.getSortAddress());
        }
        // The OR pack record is created only for pack type 2 and only if one is attached. It
        // reuses the product ID as its own.
        if (product.getPackType() == 2) {
            if (product.getProductORPack() != null) {
                product.getProductORPack().setID(product.getID());
                genericCreate(product.getProductORPack());
            }
        }
        // Each plant setting is created as given; their IDs are not set from the product here. A
        // null or empty list is skipped.
        if (product.getPlantsProductSetting() != null && !product.getPlantsProductSetting().isEmpty()) {
            Iterator it = product.getPlantsProductSetting().iterator();
            while (it.hasNext()) {
                PlantProductSettings pps = (PlantProductSettings) it.next();
                genericCreate(pps);
            }
        }
        genericStoreAll(product.getID(), product.getAllProductCatalog());
        // Each kind of product info is stored in its own blob slot (last argument of storeBlob)
        if (product.getProductInfo() != null) {
            product.getProductInfo().setID(product.getID());
            try {
                createOrStoreProductInfo(Transaction.getConnection(), product.getProductInfo(), getSysUserID(), true);
                blobHelper.storeBlob(product.getID(), product.getProductInfo().getInfo(), 0);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (product.getProdInfoCertificates() != null) {
            product.getProdInfoCertificates().setID(product.getID());
            try {
                createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoCertificates(), getSysUserID(), true);
                blobHelper.storeBlob(product.getID(), product.getProdInfoCertificates().getInfo(), 2);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (product.getProdInfoInternalMeasurementTable() != null) {
            product.getProdInfoInternalMeasurementTable().setID(product.getID());
            try {
                createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoInternalMeasurementTable(), getSysUserID(), true);
                blobHelper.storeBlob(product.getID(), product.getProdInfoInternalMeasurementTable().getInfo(), 5);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (product.getProdInfoMiscellaneous() != null) {
            product.getProdInfoMiscellaneous().setID(product.getID());
            try {
                createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoMiscellaneous(), getSysUserID(), true);
                blobHelper.storeBlob(product.getID(), product.getProdInfoMiscellaneous().getInfo(), 6);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (product.getProdInfoProductDataSheetExtern() != null) {
            product.getProdInfoProductDataSheetExtern().setID(product.getID());
            try {
                createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetExtern(), getSysUserID(), true);
                blobHelper.storeBlob(product.getID(), product.getProdInfoProductDataSheetExtern().getInfo(), 4);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (product.getProdInfoProductDataSheetIntern() != null) {
            product.getProdInfoProductDataSheetIntern().setID(product.getID());
            try {
                createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoProductDataSheetIntern(), getSysUserID(), true);
                blobHelper.storeBlob(product.getID(), product.getProdInfoProductDataSheetIntern().getInfo(), 3);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (product.getProdInfoTechnicalSketches() != null) {
            product.getProdInfoTechnicalSketches().setID(product.getID());
            try {
                createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoTechnicalSketches(), getSysUserID(), true);
                blobHelper.storeBlob(product.getID(), product.getProdInfoTechnicalSketches().getInfo(), 1);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // Flex fields, the My Uniform Assistant image, unique item service and billing method 6
        // data are stored last, after all product-keyed records above exist.
        dialogFlexFieldPDHelper.storeFlexFields(obj, "Product");
        this.storeMUAProductImage(product);

        this.createUniqueItemServiceInfo(product);
        this.createOrStoreProductBM6(product);

    }

    /**
     * Billing method 6 data is stored only if the module is active and the product carries such
     * data. It shares the product ID.
     */
    private void createOrStoreProductBM6(Product product) throws ServerArchipelException {
        if (this.hasBillingMethod6() && product.getProductBM6() != null) {
            product.getProductBM6().setID(product.getID());
            pdProductBM6.createOrStoreProductBM6(product.getProductBM6());
        }
    }

    private boolean hasBillingMethod6() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
    }

    /**
     * The image record reuses the product ID. It goes through genericStore rather than
     * genericCreate, unlike the other child records here.
     */
    private void storeMUAProductImage(Product product) throws ServerArchipelException {
        if (product.getMyUniformAssistantImage() != null) {
            product.getMyUniformAssistantImage().setID(product.getID());
            genericStore(product.getMyUniformAssistantImage());
        }
    }

    /**
     * Unique item service info is created only when that module is present and the product carries
     * the info.
     */
    private void createUniqueItemServiceInfo(Product product) throws ServerArchipelException {
        if (this.hasUniqueItemServiceModule()) {
            if (product.getUniqueItemService() != null) {
                product.getUniqueItemService().setID(product.getID());
                genericCreate(product.getUniqueItemService());
            }
        }
    }

//--Create Link--//
    public void createLink(Product product) throws ServerArchipelException {
        createLink(Transaction.getConnection(), product, getSysUserID());
    }

  
  
  /**
   * Looks up the product group's code and inserts the matching product_link row. The product must
   * have a product group; if no group row is found, ExhaustedResultSetException is raised and
   * passed to the server exception handler.
   */
  public void createLink(Connection con, Product product,long sysUserID) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try 
    {
      //Fetch the product group's code
      stmt = con.prepareStatement("select code from productgroup where productgroup_id = ?");
      stmt.setLong(1,product.getProductGroup().getID());
      rs = stmt.executeQuery();
      if(!rs.next())
      {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
      String productGroupCode = rs.getString(1);
      
      // The first statement and result set are closed before stmt is reassigned, because the
      // finally block only closes the second ones.
      stmt.close();
      rs.close();
      
      //Create the link record
      stmt = con.prepareStatement( 
        "insert into product_link ( "+
                        "\t\t\tproduct_link_id, "+
                        "\t\t\tproduct_id, "+
                        "\t\t\tcode, "+
                        "     productgroupcode, "+
                        "\t\t\tlegacyproductcode, "+
                        "\t\t\tsystemuser_id, "+
                        "\t\t\ttimestamp"+
                        ") values ( ?, ?, ?, ?, ?, ?, ?) "); 
      
      createLink(stmt, product, sysUserID, productGroupCode);
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);//Close resources
    }
  }//end of createLink()


  /**
   * Binds and executes the product_link insert, then closes the given statement; the caller must
   * not reuse it afterwards. The link ID is the product ID, so a product can have at most one link
   * row if that column is unique.
   */
  public void createLink(PreparedStatement stmt, Product product,long sysUserID,String productGroupCode) throws SQLException 
  {
      stmt.setLong(1,product.getID());
      //Product id and link id are the same
      stmt.setLong(2,product.getID());
      stmt.setString(3,product.getCode());
      stmt.setString(4,productGroupCode); 
      stmt.setString(5,product.getLegacyProductCode());
      stmt.setLong(6,sysUserID);
      stmt.setTimestamp(7,new Timestamp(System.currentTimeMillis())); 
     //Store information
      stmt.executeUpdate();
      //Close statement
      stmt.close();
  }//end of createLink(PreparedStatement stmt, Product product, long sysUserID, String productGroupCode)
  
  /**
   * Binds every column of the product update in a fixed order, then runs it and stores the link
   * row, descriptions and module-dependent detail records. The parameter order must match the
   * update statement prepared by the caller column for column; inserting or removing a binding
   * shifts every later index. The product ID is bound last because it feeds the where clause.
   */
  @Override
  public void store(PreparedStatement stmt, Product obj,long sysUserID) throws Exception
  {
    Product product = (Product) obj;
    int index = 1;
          //Index is incremented every time the stmt object gets a value
    stmt.setString(index++,product.getCode());
    stmt.setInt(index++,product.getPackingSequence());
    stmt.setShort(index++,product.getPackingAmount());
    stmt.setString(index++,((product.isActive())?"Y":"N"));//Active
    stmt.setString(index++,((product.isGarmentSet())?"Y":"N"));//Set
    stmt.setString(index++,((product.isPack())?"Y":"N"));//Pack
    stmt.setString(index++,((product.isModel())?"Y":"N"));//Model
    stmt.setString(index++,((product.isOccupancyRelated())?"Y":"N"));//OccupancyRelated
    stmt.setString(index++,((product.isSpecialSize())?"Y":"N"));//SpecialSize
    stmt.setFloat(index++,product.getVolumeUnits());
    stmt.setDouble(index++,product.getTheoreticalWeight());
    stmt.setString(index++,product.getLegacyProductCode());
    // Fabric, color, size type, washing process, parent product and registration unit are
    // dereferenced without a null check, so they must be set before storing.
    stmt.setLong(index++,product.getFabric().getID());
    stmt.setLong(index++,product.getColor().getID());
    
    // Optional references are written as SQL NULL rather than skipped, so the index still advances
    // by one and later columns keep their positions.
    if (product.getSupplier()==null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getSupplier().getID());
    
    stmt.setLong(index++,product.getSizeType().getID());
    stmt.setLong(index++,product.getWashingProcess().getID());
    
    if (product.getProductGroup()==null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getProductGroup().getID());
    
    if (product.getWeighingCategory()==null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getWeighingCategory().getID());
    
    stmt.setLong(index++,product.getParentProduct().getID());
    stmt.setLong(index++,product.getRegistrationUnit().getID());
    
    stmt.setInt(index++,product.getSoilCountMethod());
    stmt.setString(index++,(product.isRecordPassiveStock()?"Y":"N"));
    stmt.setInt(index++,product.getTypeOfMerchandise());
    stmt.setDouble(index++,product.getMinimumTurnAround());
    stmt.setDouble(index++,product.getAutoReplacement());
    
    if (product.getShortDescription() == null) stmt.setNull(index++, java.sql.Types.VARCHAR);
    else stmt.setString(index++,product.getShortDescription());
    
    stmt.setLong(index++,sysUserID);
    stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis())); 
    stmt.setInt(index++,product.getInvoiceColumn());
    
    if (product.getRentTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getRentTurnoverGroup().getID());
    
    if ( product.getWashTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getWashTurnoverGroup().getID());
    
    if (product.getReplacementTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getReplacementTurnoverGroup().getID());
    
    if (product.getSalesTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getSalesTurnoverGroup().getID());
    
    if (product.getImage() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getImage().getID());
    
    stmt.setInt(index++,product.getMaxWashes());
    stmt.setString(index++,((product.isUniquePoolItem())?"Y":"N"));
    stmt.setInt(index++,product.getPutUpType());
    stmt.setInt(index++,product.getExchangeMethod());

    // -999 marks an absent EAN number and is written as SQL NULL; any other value, including 0, is
    // stored as given.
    if (product.getEANNumber() == -999) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getEANNumber());
    
    if (product.getFinishingCode() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getFinishingCode().getID());

    // The fulfillment group uses the same -999 marker for "none" as the EAN number.
    if (product.getFulFillmentGroup() == -999) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getFulFillmentGroup());
    
    stmt.setString(index++,(product.isStoreActiveStockLocation()?"Y":"N"));    
    
    if (product.getMISProduct() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getMISProduct().getID());
    
    if (product.getIntrastat() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getIntrastat().getID());
    
    stmt.setString(index++,(product.isBenchmarkRelevant()?"Y":"N"));
    
    if (product.getLossTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getLossTurnoverGroup().getID());
    
    stmt.setInt(index++,product.getMaxCartQty());
    
    if (product.getAdvanceTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getAdvanceTurnoverGroup().getID());
    
    if (product.getCorrectionsTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getCorrectionsTurnoverGroup().getID());
    
    stmt.setInt(index++,product.getOptimaFactor());

    if (product.getDefaultResidualValueScheme() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getDefaultResidualValueScheme().getID());
   
    stmt.setString(index++, product.getABCCode());
    
    if (product.getDefaultProvisionGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getDefaultProvisionGroup().getID());

    stmt.setTimestamp(index++, product.getExportDate());

    stmt.setDouble(index++, product.getSquareMeters());
    
    if (product.getWashCOGTurnoverGroup()== null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getWashCOGTurnoverGroup().getID());

    stmt.setString(index++, ((product.isMountingProduct())?"Y":"N"));
    stmt.setString(index++, ((product.isShowOnMountingOrder())?"Y":"N"));
    stmt.setString(index++, ((product.isShowOnDisMountingOrder())?"Y":"N"));
    stmt.setString(index++, ((product.isShowOnPickListRsc())?"Y":"N"));
    stmt.setString(index++, ((product.isUseGradeCategoryDefect())?"Y":"N"));
    if (product.getDefaultQualityGrade() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getDefaultQualityGrade().getID());
    stmt.setInt(index++, product.getPercentageFirstDelivery());
    if (product.getDefaultSalesGrade() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getDefaultSalesGrade().getID());
    if (product.getDefaultMountingGrade() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getDefaultMountingGrade().getID());

    stmt.setInt(index++, product.getDeliverFromOnPickListRSC());
    stmt.setString(index++, ((product.isAlternativeSizeReservation())?"Y":"N"));
    stmt.setInt(index++, product.getDeliverFromOnPickListRSCMO());
    stmt.setInt(index++, product.getDeliverFromOnPickListRSCSN());

    stmt.setString(index++, ((product.isLotNumberRequired())?"Y":"N"));
    stmt.setInt(index++, product.getOrPackContentsAllowed());
    stmt.setInt(index++,product.getPackType());

    if (product.getTreatmentCheckScheme() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++,product.getTreatmentCheckScheme().getID());
            
        
    // A null remark is written as a single space, so the column never receives NULL and the stream
    // length is always at least 1.
    String str =  (product.getRemark() != null) ? product.getRemark().substring(0) : " ";
    // The stream length must equal the string length; a mismatch makes the driver read too little
    // or fail.
    stmt.setCharacterStream(index++, new StringReader(str), str.length());

    String strWeb =  (product.getRemarkForWeb() != null) ? product.getRemarkForWeb().substring(0) : " ";
    stmt.setCharacterStream(index++, new StringReader(strWeb), strWeb.length());
    
    if (product.getProductRanking() == null) stmt.setNull(index++,java.sql.Types.NUMERIC );
    else stmt.setLong(index++,product.getProductRanking().getID()) ;
    
    if (product.getDefaultStockroom() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getDefaultStockroom().getID());
    
    stmt.setString(index++, ((product.isFixedStockRoom())?"Y":"N"));
    
    stmt.setInt(index++, product.getMinQtyToDeliver());
    stmt.setInt(index++, product.getMaxQtyToDeliver());
    
    if (product.getMrpCode() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getMrpCode().getID());
    

    if (product.getProductSortGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getProductSortGroup().getID());
    
    stmt.setInt(index++, product.getPackingGroup());
    
    stmt.setInt(index++, product.getPackingProductType());
    if (product.getLoanTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getLoanTurnoverGroup().getID());
    stmt.setString(index++, (product.isExtraBag()) ? "Y" : "N");
    
    stmt.setInt(index++, product.getMinApprovalQty());
    stmt.setString(index++, (product.isSizeBreakDown()) ? "Y" : "N");
    if(product.getNoOfWashesNoCheckPoint() == null)
    {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    }
    else
    {
      stmt.setInt(index++, product.getNoOfWashesNoCheckPoint());
    }
    stmt.setString(index++, (product.isChargeLossForPool()) ? "Y":"N");
    stmt.setInt(index++, product.getConfirmProductOnPda());
    
    stmt.setDouble(index++, product.getTotalPackWeight());
    
    stmt.setDouble(index++, product.getPackVolumeUnits());

    stmt.setInt(index++, product.getAllowPreWash());
  
    
    if(product.getRentNotRetTurnoverGroup() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getRentNotRetTurnoverGroup().getID());
    
    stmt.setInt(index++, product.getMaximumNumberOfRepairs());
    
    stmt.setInt(index++, product.getMaterialMaintenanceProtection());
    
    stmt.setString(index++, (product.isCustomGarmentCharge())?"Y":"N");
    
    stmt.setString(index++, (product.isCleanRoomBatchPairScan())?"Y":"N");
    
    stmt.setString(index++, (product.isDirectDeliveryToBillRelationship())?"Y":"N");
    
    if (product.getFabric2() != null) {
      stmt.setLong(index++, product.getFabric2().getID());
    } else {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    }
    
    if (product.getFabric3() != null) {
      stmt.setLong(index++, product.getFabric3().getID());
    } else {
      stmt.setNull(index++, java.sql.Types.NUMERIC);
    }
    
    stmt.setInt(index++, product.getUhfTagged());
    stmt.setString(index++, (product.isSalesOnly())?"Y":"N");
    
    stmt.setInt(index++, product.getBulkPackingActiveStockType());
    
    stmt.setDouble(index++, product.getMMPDefaultPercentage());

    stmt.setString(index++, product.isAutoSoil() ? "Y" : "N");
    
    stmt.setInt(index++, product.getMaterialLossProtection());
    
    boolean hasRouteAssistantOneOffOrder = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
    
    // This check mutates the product object itself before its flag is bound, so with the module
    // licensed, merchandise types 4 and 2 are always saved with ordering on the route assistant
    // switched off, whatever the caller set.
    if (hasRouteAssistantOneOffOrder)
    {
      // merchandise types 4 and 2 may not be ordered on the route assistant
      if ((product.getTypeOfMerchandise() == 4)
          || (product.getTypeOfMerchandise() == 2))
      {
        product.setAllowOrderingOnRA(false);
      }
    }
    
    stmt.setString(index++, product.isAllowOrderingOnRA() ? "Y" : "N");
    
    if(product.getCodeTapePlacement() == null) stmt.setNull(index++, java.sql.Types.NUMERIC);
    else stmt.setLong(index++, product.getCodeTapePlacement().getID());
    
    // Suppression is stored as 2 when set and 1 when not, not as a Y/N flag like the other
    // booleans.
    stmt.setInt(index++, product.isSuppressOnPackingReports() ? 2 : 1);
    
    
    //The last id is the where clause.
    stmt.setLong(index++, product.getID());
    int rows = stmt.executeUpdate();//Execute the update and get the number of affected rows
    
    // An update that touches no row means no product with this ID exists; it is reported as a
    // no-data-found SQL error so the caller does not treat the store as successful.
    if (rows == 0) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
   
    PreparedStatement stmtLink = null;
    //Now store the link
    try
    {
      // The subselect derives productgroupcode from the group ID bound here, so the link row
      // follows a change of product group without a separate lookup as in createLink.
      stmtLink = stmt.getConnection().prepareStatement("update product_link set code = ?, " +
      		"     productgroupcode = (select code from productgroup where productgroup_id = ? ), "+
    	    "    SYSTEMUSER_ID = ?, "+
            "    TIMESTAMP = ? "+
            "where product_id = ? ");
      
      storeLink(stmtLink,product,sysUserID);
    } finally{if(stmtLink!=null){stmtLink.close();}}       

    //Store the descriptions
    pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());
    pdLinkDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions(), product.getAllLongDescriptions());

    // For merchandise type 4 the emblem product shares the product's ID; whether a record already
    // exists decides between insert and update.
    if (product.getTypeOfMerchandise() == 4)
    {
      boolean existsEmblemProductRecord = existsEmblemProductForProduct(product.getID());
      product.getEmblemProduct().setID(product.getID());
      // The emblem and Micross records use the transaction's connection rather than stmt's, so
      // they run in the same transaction only if both are the same connection.
      createOrStoreEmblemProduct(Transaction.getConnection(), product.getEmblemProduct(), sysUserID, !existsEmblemProductRecord);
    }

    boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
    if (hasMicross)
    {
      product.getProductDetailMicross().setID(product.getID());

      if (existsProductDetailMicross(Transaction.getConnection(), product.getID()))
      { //call update
        createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, false);
      }
      else
      { //call Insert
        createOrStoreProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross(), sysUserID, true);
      }
    }
  }//end of store()
  
/**
 * Returns true only when an emblem product row with this product ID is found with a positive ID; a
 * lookup failure is logged and treated as not existing, which leads to an insert.
 */
private boolean existsEmblemProductForProduct(long productID) {
    try {
      
      long emblemProductID = HelperService.getIDByCode("EMBLEMPRODUCT", "PRODUCT_ID", "PRODUCT_ID", Long.valueOf(productID));
      return (emblemProductID > 0) ? true : false;
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "EmblemProduct record not found for Product with ID" + productID);
    }
    
    return false;
  }

  /**
   * Perform any operations that must be run before the product is stored
   * 
   * @param obj
   *          the <code>Product</code> object
   * @throws ServerArchipelException
   */
  @Override
  protected void actionsBeforeStorePO(Product obj)
      throws ServerArchipelException
  {
    Product product = (Product) obj; //Get the product
    Product oldProduct = getSessionVariable("oldProduct", null);
    
    try 
    {
      if(oldProduct == null)
      {
        oldProduct = new Product(product.getID());
        loadInfo(oldProduct);
        setSessionVariable("oldProduct", oldProduct);
      }
      // A change of product group (from a non-null group) triggers the dependent activity records
      // and model updates; a UniqueConstrainedException there is silently ignored.
      if(oldProduct.getProductGroup() != null && !oldProduct.getProductGroup().equals(product.getProductGroup()))
      {
        createPgpcAndCustomerActivities(product);
        updateModelsPerProduct(product);
      }
    } catch (UniqueConstrainedException ex) 
    {
    } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
          }
    
    
    boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
    if (!isTaxDefinitionUS && product.getTaxGroup() != null) {
      updateTurnoverGroups(product);
    }
    
    // Switching passive stock recording off deletes the product's stock information; switching it
    // on deletes nothing.
    if(oldProduct.isRecordPassiveStock() && !product.isRecordPassiveStock())
    {
      deleteStockInfo(product.getID());
    }
    
    //Propagate changes of the pre-wash setting to the product lists per customer
    if(oldProduct.getAllowPreWash() == 0 && product.getAllowPreWash() == 2)
    {
      pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 1);
    }
    if(oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 2)
    {
      pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 1);
    }
    
    if (oldProduct.getAllowPreWash() == 1 && product.getAllowPreWash() == 0)
    {
      pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), true, 0);
    }

    if (oldProduct.getAllowPreWash() == 2 && product.getAllowPreWash() == 0)
    {
      pdProductListPerCustomer.updatePLPCPreWashFromProduct(product.getID(), false, 0);
    }

    // UN/F customization: Auto-Soil
    boolean uNFModuleLicensed = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
    // Cleanup runs only when auto-soil goes from on to off with the module licensed; contract,
    // quantity and per-customer records are all cleared for the product.
    if (uNFModuleLicensed && oldProduct.isAutoSoil() && !product.isAutoSoil())
    {// auto-soil was switched off
      pdContractProductOrderDelivery.removeAutoSoilInformationOnProductContracts(product.getID());
      pdAutoSoilQuantity.removeASQForProduct(product.getID());
      pdProductListPerCustomer.removeAutoSoilInfoForProduct(product.getID());
    }

  } // end of actionsBeforeStorePO(Product obj)


    
    /**
     * The related objects are written only after the product row itself is stored, so they can
     * refer to the product ID. Module checks decide which optional parts are written at all.
     */
    @Override
    protected void actionsAfterStorePO(final Product product) throws ServerArchipelException {
        // store all related objects
        // 1. sizes
        genericStoreAll(product.getID(), product.getAllProductSizes());
        // 2. finishing methods
        genericStoreAll(product.getID(), product.getAllProductFinishingMethods());
        // 3. washing processes
        genericStoreAll(product.getID(), product.getAllProductWashingProcesses());
        // 4. catalogs
        genericStoreAll(product.getID(), product.getAllProductCatalog());
        // 5. pack contents
        if (product.getAllPackContents() != null && !product.getAllPackContents().isEmpty()) {
            // Each pack contents entry is stored on its own. An empty or null list stores nothing.
            final Iterator iter = product.getAllPackContents().iterator();
            PackContents pc;
            while (iter.hasNext()) {
                pc = (PackContents) iter.next();
                genericStore(pc);
            }
        }
        
        // store the tax groups as well
        pdTaxGroup.updateORCreateRelatedTaxGroups("update PRODUCTTAX " 
                + " set TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " 
                + " where PRODUCT_ID = ? and COUNTRY_ID = ?", 
                
                "insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP)" 
                + " values (?, ?, ?, ?, ?)", product.getID(), product.getTaxGroups());

        // store all relevant modification groups
        storeAllModificationGroups(product.getID(), product.getAllModificationGroups());
        
        // create GD transactions for the product sizes
        pdGDTransaction.createGDTransactionsForProductSizes(product);
     
        
        // store the sort address of the product, if the amt sort module is present
        boolean hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
        // Sort addresses are written only when the AMTSORT module is installed.
        if (hasAmtSort) {
            pdSortAddressProduct.storeSortAddress(product.getID(), product.getSortAddress());
        }

        // The snapshot taken by loadInfo is read back here and compared field by field with the
        // product being stored. It is dereferenced below without a null check, so a store expects
        // loadInfo to have run earlier in the same session. The null default does not make that
        // optional.
        final Product oldProduct = getSessionVariable("oldProduct", null);
        storeUniqueItemServiceInfo(product, oldProduct);
        if (product.getPackType() == 2 || product.getPackType() == 3) {
            // When the IDs match, this is an update of the product that was loaded, so the
            // snapshot tells us whether the OR pack row already exists. Nothing in the snapshot is
            // stored, so it is used only for this decision.
            if (oldProduct.getID() == product.getID()) {
                if (oldProduct.getProductORPack() == null) {
                    genericCreate(product.getProductORPack());
                }
                else {
                    genericStore(product.getProductORPack());
                }
            }
            else {
                // The IDs differ, so the snapshot cannot be trusted. Instead we probe the database
                // for the pack. Any failure of the probe, including a negative or missing pack ID,
                // counts as "not present" and leads to a create.
                boolean loadOK = false;
                try {
                    if (product.getProductORPack() != null && product.getProductORPack().getID() >= 0) {
                        final ProductORPack pp = new ProductORPack(product.getProductORPack().getID());
                        genericLoadInfo(pp);
                        loadOK = true;
                    }
                }
                catch (Exception e) {
                }
                if (loadOK) {
                    genericStore(product.getProductORPack());
                }
                else {
                    genericCreate(product.getProductORPack());
                }
            }
        }
        else if (product.getPackType() == 0) {
            // Pack type 0 has no pack, so any alternative pack contents left over from an earlier
            // pack type are removed.
            genericRemoveAll(product.getID(), PackContentsAlternative.class);
        }
        
        // Store product information data
        if (oldProduct.getID() == product.getID()) {
            // Each info kind has its own blob slot: 0 info, 1 technical sketches, 2 certificates,
            // 3 internal data sheet, 4 external data sheet, 5 internal measurement table, 6
            // miscellaneous. Every section follows the same rule. If the snapshot had no entry it
            // is created, otherwise it is stored. If the entry was cleared, its row is removed.
            // Each section has its own try block, so an error goes to the handler section by
            // section.
            if (product.getProductInfo() != null) {
                try {
                    // The info object takes the product's ID so the row and the blob are keyed to
                    // this product.
                    product.getProductInfo().setID(product.getID());
                    createOrStoreProductInfo(Transaction.getConnection(), product.getProductInfo(), getSysUserID(), 
                            oldProduct.getProductInfo() == null);
                    blobHelper.storeBlob(product.getID(), product.getProductInfo().getInfo(), 0);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            else if (oldProduct.getProductInfo() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(), 0);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }        
            if (product.getProdInfoCertificates() != null) {
                try {
                    product.getProdInfoCertificates().setID(product.getID());
                    createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoCertificates(), getSysUserID(), 
                            oldProduct.getProdInfoCertificates() == null);
                    blobHelper.storeBlob(product.getID(), product.getProdInfoCertificates().getInfo(), 2);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            else if (oldProduct.getProdInfoCertificates() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(), 2);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            
            if (product.getProdInfoInternalMeasurementTable() != null) {
                try {
                    product.getProdInfoInternalMeasurementTable().setID(product.getID());
                    createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoInternalMeasurementTable(), getSysUserID(), 
                            oldProduct.getProdInfoInternalMeasurementTable() == null);
                    blobHelper.storeBlob(product.getID(), product.getProdInfoInternalMeasurementTable().getInfo(), 
                            5);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            else if (oldProduct.getProdInfoInternalMeasurementTable() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(), 5);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            
            if (product.getProdInfoMiscellaneous() != null) {
                try {
                    product.getProdInfoMiscellaneous().setID(product.getID());
                    createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoMiscellaneous(), getSysUserID(), 
                            oldProduct.getProdInfoMiscellaneous() == null);
                    blobHelper.storeBlob(product.getID(), product.getProdInfoMiscellaneous().getInfo(), 
                            6);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            else if (oldProduct.getProdInfoMiscellaneous() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(), 6);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
    
            if (product.getProdInfoProductDataSheetExtern() != null) {
                try {
                    product.getProdInfoProductDataSheetExtern().setID(product.getID());
                    createOrStoreProductInfo(Transaction.getConnection(), 
                            product.getProdInfoProductDataSheetExtern(), getSysUserID(), 
                            oldProduct.getProdInfoProductDataSheetExtern() == null);
                    blobHelper.storeBlob(product.getID(), 
                            product.getProdInfoProductDataSheetExtern().getInfo(),
                            4);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            else if (oldProduct.getProdInfoProductDataSheetExtern() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(), 4);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoProductDataSheetIntern() != null) {
                try {
                    product.getProdInfoProductDataSheetIntern().setID(product.getID());
                    createOrStoreProductInfo(Transaction.getConnection(), 
                            product.getProdInfoProductDataSheetIntern(), getSysUserID(), 
                            oldProduct.getProdInfoProductDataSheetIntern() == null);
                    blobHelper.storeBlob(product.getID(), 
                            product.getProdInfoProductDataSheetIntern().getInfo(), 
                            3);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            else if (oldProduct.getProdInfoProductDataSheetIntern() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(), 3);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            
            if (product.getProdInfoTechnicalSketches() != null) {
                try {
                    product.getProdInfoTechnicalSketches().setID(product.getID());
                    createOrStoreProductInfo(Transaction.getConnection(), product.getProdInfoTechnicalSketches(), getSysUserID(), 
                            oldProduct.getProdInfoTechnicalSketches() == null);
                    blobHelper.storeBlob(product.getID(), product.getProdInfoTechnicalSketches().getInfo(), 
                            1);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            else if (oldProduct.getProdInfoTechnicalSketches() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(), 1);
                }
                catch (final Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
            
        }
        
        // Flex fields, the MUA image and the BM6 data are written for every store, whether or not
        // the snapshot matched.
        dialogFlexFieldPDHelper.storeFlexFields(product, "Product");
        storeMUAProductImage(product);
        createOrStoreProductBM6(product);
    }
    
    
    
    /**
     * This method creates when the service is new, stores when it is present, and removes when it
     * was cleared since loading. If the module is missing, nothing is touched.
     */
    private void storeUniqueItemServiceInfo(final Product product, final Product oldProduct) throws ServerArchipelException {
        if (hasUniqueItemServiceModule()) {
            if (oldProduct.getUniqueItemService() == null && product.getUniqueItemService() != null) {
                genericCreate(product.getUniqueItemService());
            }
            else if (product.getUniqueItemService() != null) {
                genericStore(product.getUniqueItemService());
            }
            else if (oldProduct.getUniqueItemService() != null && product.getUniqueItemService() == null) {
                // The removal is keyed on the snapshot's ID, because the current product no longer
                // holds a service object.
                genericRemove(oldProduct.getID(), ProductUniqueItemService.class);
            }
        }
    }

    
    public void storeLink(final Product p) throws ServerArchipelException {
        storeLink(Transaction.getConnection(), p, getSysUserID());
    }

    
    public void storeLink(final Connection con, final Product p, final long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("update product_link set code = ?, " 
            		+ "     productgroupcode = (select code from productgroup where productgroup_id = ? ), "
            		+ "     SYSTEMUSER_ID = ?, " 
            		+ "     TIMESTAMP = ? "
            		+ "where product_id = ? ");
            storeLink(stmt, p, sysUserID);
        }
        catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (final Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    
    
    /**
     * The parameter order must match the update statement: code, product group ID for the
     * subselect, user, timestamp, product ID. getProductGroup() must not be null. This method
     * closes the statement itself after executing it.
     */
    public void storeLink(final PreparedStatement stmt, final Product p, final long sysUserID) throws SQLException {
        stmt.setString(1, p.getCode());
        stmt.setLong(2, p.getProductGroup().getID());
        stmt.setLong(3, sysUserID);
        // The timestamp is taken at the moment of storing, not from the product.
        stmt.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
        stmt.setLong(5, p.getID());
        stmt.executeUpdate();
        stmt.close();
    }
    

            
    
    @Override
    public void loadInfo(final PreparedStatement stmt, final Product obj) throws Exception {
        loadInformation(stmt, obj, true);
    }

    
    
    
    @Override
    public void loadInformation(final Product product) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            final Connection conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            loadInformation(stmt, product, false);
        }
        catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    
    
    
    /**
     * The updateOldProduct flag is true only on the loadInfo path. That is the only place the
     * session snapshot used by actionsAfterStorePO is refreshed. When no row is found, an
     * SQLException carrying NO_DATA_FOUND is thrown.
     */
    private void loadInformation(final PreparedStatement stmt, final Product product, final boolean updateOldProduct) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, product.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 is skipped here. The object's fields are read from index 2 onwards.
                readDataIntoObject(rs, product, 2); // begin read at position idx = 2
                loadAdditional(product);
                if (updateOldProduct) {
                    // keep a copy to compare against when the product is stored
                    setSessionVariable("oldProduct", product.makeCopy());
                }
            }
            else {
                // product not found
                throw new SQLException("",  "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        finally {
            DbUtils.close(rs);
        }
    }

    

    private void loadAdditional(final Product product) throws Exception {
        // The helper returns a two-element list: element 0 holds the descriptions and element 1
        // the long descriptions.
        final ArrayList descriptionsAndLongDescriptions = (ArrayList) pdDescriptionObject.loadCodesAndDescriptions(product.getID());
        product.setAllDescriptions((ArrayList) descriptionsAndLongDescriptions.get(0));
        product.setAllLongDescriptions((ArrayList) descriptionsAndLongDescriptions.get(1));
        
        // Only merchandise type 4 carries emblem data.
        if (product.getTypeOfMerchandise() ==  4) {
            product.setEmblemProduct(new EmblemProduct(product.getID()));
            loadEmblemProduct(Transaction.getConnection(), product.getEmblemProduct());
        }
        
        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        if (hasMicross) {
            // With MICROSS enabled, the product always gets a detail object, even when no row
            // exists. In that case the object keeps only its ID.
            product.setProductDetailMicross(new ProductDetailMicross(product.getID()));
            if (existsProductDetailMicross(Transaction.getConnection(), product.getID())) {
                loadProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross());
            }
        }

        loadProductInfo(Transaction.getConnection(), product);
        loadUniqueItemServiceInfo(product);
        
        // The loaded group is replaced by a minimal group looked up by the same ID.
        if (product.getProductGroup() != null) {
            product.setProductGroup(pdProductGroup.getMinimalProductGroupInfo(product.getProductGroup().getID()));
        }

        // This call runs after the group lookup above, because it hangs the BM6 data on the group
        // object that ends up on the product.
        loadBillingMethod6Info(product);
    }

    
    
    private boolean hasUniqueItemServiceModule() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
    }
    
    
    /**
     * If the load fails, the service is set to null. A null service means "none", and
     * storeUniqueItemServiceInfo relies on that meaning.
     */
    @Override
    public void loadUniqueItemServiceInfo(final Product product) {
        if (hasUniqueItemServiceModule()) {
            product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
            try {
                genericLoad(product.getUniqueItemService(), false);
            }
            catch (final ServerArchipelException ex) {
                product.setUniqueItemService(null);
            }
        }
    }


    /**
     * This expects getProductGroup() to be non-null whenever billing method 6 is active. If the
     * load fails, the group's BM6 field is left null.
     */
    @Override
    public void loadBillingMethod6Info(final Product product) {
        if (hasBillingMethod6()) {
            product.getProductGroup().setProductGroupBM6(new ProductGroupBM6(product.getProductGroup().getID()));
            try {
                pdProductGroupBM6.load(product.getProductGroup().getProductGroupBM6());
            }
            catch (final ServerArchipelException ex) {
                product.getProductGroup().setProductGroupBM6(null);
            }
        }
    }



	/**
	 * Maps one product row onto obj by column position, so the order of the reads here must match
	 * the select column order exactly; inserting or dropping a read shifts every later field.
	 * Returns the index one past the last column read.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Product obj, int idx) throws SQLException {
		// Column 1 is skipped and reading starts at column 2, which means the idx argument is not
		// used here.
		int cnt = 2;
		Product ret = obj;
		ret.setCode(rs.getString(cnt++));
		ret.setPackingSequence(rs.getInt(cnt++));
		ret.setPackingAmount(rs.getShort(cnt++));
		// Flag columns count as true only for an exact "Y"; null, lowercase or any other value
		// reads as false.
		ret.setActive("Y".equals(rs.getString(cnt++)));
		ret.setGarmentSet("Y".equals(rs.getString(cnt++)));
		ret.setPack("Y".equals(rs.getString(cnt++)));
		ret.setModel("Y".equals(rs.getString(cnt++)));
		ret.setOccupancyRelated("Y".equals(rs.getString(cnt++)));
		ret.setSpecialSize("Y".equals(rs.getString(cnt++)));
		ret.setVolumeUnits(rs.getFloat(cnt++));
		ret.setTheoreticalWeight(rs.getDouble(cnt++));
		ret.setLegacyProductCode(rs.getString(cnt++));
		ret.setFabric(new Fabric(rs.getLong(cnt++)));
		ret.setColor(new Color(rs.getLong(cnt++)));
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after the read to tell
		// a missing reference from id 0.
		long idSupplier = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setSupplier(null);
		} else {
			ret.setSupplier(new Supplier(idSupplier));
		}
		ret.setSizeType(new SizeType(rs.getLong(cnt++)));
		ret.setWashingProcess(new WashingProcess(rs.getLong(cnt++)));
		long idProductGroup = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setProductGroup(null);
		} else {
			ret.setProductGroup(new ProductGroup(idProductGroup));
		}
		long idWeighingCategory = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setWeighingCategory(null);
		} else {
			ret.setWeighingCategory(new WeighingCategory(idWeighingCategory));
		}
		// No null check here, so a NULL parent column still yields a Product built with id 0,
		// never null; the same holds for fabric, color, size type, washing process and
		// registration unit.
		ret.setParentProduct(new Product(rs.getLong(cnt++)));
		ret.setRegistrationUnit(new RegistrationUnit(rs.getLong(cnt++)));
		ret.setSoilCountMethod(rs.getInt(cnt++));
		ret.setRecordPassiveStock("Y".equals(rs.getString(cnt++)));
		ret.setTypeOfMerchandise(rs.getInt(cnt++));
		ret.setMinimumTurnAround(rs.getDouble(cnt++));
		ret.setAutoReplacement(rs.getDouble(cnt++));
		ret.setShortDescription(rs.getString(cnt++));
		ret.setSystemUserID(rs.getLong(cnt++));
		ret.setTimestamp(rs.getTimestamp(cnt++));
		ret.setInvoiceColumn(rs.getInt(cnt++));
		// The shared id variable is reused for several optional references; each wasNull check
		// must follow its own getLong before the next read overwrites it.
		long id = rs.getLong(cnt++);
		ret.setRentTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setWashTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setReplacementTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setSalesTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setImage(rs.wasNull() ? null : new Image(id));
		ret.setMaxWashes(rs.getInt(cnt++));
		ret.setUniquePoolItem("Y".equals(rs.getString(cnt++)));
		ret.setPutUpType(rs.getInt(cnt++));
		ret.setExchangeMethod(rs.getInt(cnt++));
		// A NULL EAN is first stored as 0 by getLong and then replaced by -999, so callers see
		// -999 rather than 0 for a missing number.
		ret.setEANNumber(rs.getLong(cnt++));
		// -999 marks a missing EAN number
		if (rs.wasNull()) ret.setEANNumber(-999L);
		id = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setFinishingCode(null);
		} else {
			ret.setFinishingCode(new FinishingCode(id));
		}
		ret.setFulFillmentGroup(rs.getInt(cnt++));
		ret.setStoreActiveStockLocation("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setMISProduct(null);
		} else {
			ret.setMISProduct(new MISProduct(id));
		}
		id = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setIntrastat(null);
		} else {
			ret.setIntrastat(new Intrastat(id));
		}
		ret.setBenchmarkRelevant("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		ret.setLossTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		ret.setMaxCartQty(rs.getInt(cnt++));
		id = rs.getLong(cnt++);
		ret.setAdvanceTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		id = rs.getLong(cnt++);
		ret.setCorrectionsTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		ret.setOptimaFactor(rs.getInt(cnt++));
		id = rs.getLong(cnt++);
		ret.setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(id));
		ret.setABCCode(rs.getString(cnt++));
		long provisionGroupID = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultProvisionGroup(new ProvisionGroup(provisionGroupID));
		} else {
			ret.setDefaultProvisionGroup(null);
		}
		ret.setExportDate(rs.getTimestamp(cnt++));
		ret.setSquareMeters(rs.getDouble(cnt++));
		id = rs.getLong(cnt++);
		ret.setWashCOGTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		ret.setMountingProduct("Y".equals(rs.getString(cnt++)));
		ret.setShowOnMountingOrder("Y".equals(rs.getString(cnt++)));
		ret.setShowOnDisMountingOrder("Y".equals(rs.getString(cnt++)));
		ret.setShowOnPickListRsc("Y".equals(rs.getString(cnt++)));
		ret.setUseGradeCategoryDefect("Y".equals(rs.getString(cnt++)));
		long idGrade = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setDefaultQualityGrade(null);
		} else {
			ret.setDefaultQualityGrade(new QualityGrade(idGrade));
		}
		ret.setPercentageFirstDelivery(rs.getInt(cnt++));
		idGrade = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultSalesGrade(new QualityGrade(idGrade));
		} else {
			ret.setDefaultSalesGrade(null);
		}
		idGrade = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultMountingGrade(new QualityGrade(idGrade));
		} else {
			ret.setDefaultMountingGrade(null);
		}
		ret.setDeliverFromOnPickListRSC(rs.getInt(cnt++));
		ret.setAlternativeSizeReservation("Y".equals(rs.getString(cnt++)));
		ret.setDeliverFromOnPickListRSCMO(rs.getInt(cnt++));
		ret.setDeliverFromOnPickListRSCSN(rs.getInt(cnt++));
		ret.setLotNumberRequired("Y".equals(rs.getString(cnt++)));
		ret.setOrPackContentsAllowed(rs.getInt(cnt++));
		ret.setPackType(rs.getInt(cnt++));
		long idTreatmentCheckScheme = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setTreatmentCheckScheme(new TreatmentCheckScheme(idTreatmentCheckScheme));
		} else {
			ret.setTreatmentCheckScheme(null);
		}
		// Remark columns are read as character streams and passed through saveReader before the
		// next column is read.
		ret.setRemark(saveReader(rs.getCharacterStream(cnt++)));
		ret.setRemarkForWeb(saveReader(rs.getCharacterStream(cnt++)));
		long idProdRanking = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setProductRanking(new ProductRanking(idProdRanking));
		} else {
			ret.setProductRanking(null);
		}
		// Unlike the other optional references, a NULL default stockroom leaves whatever stockroom
		// obj already had, because no else branch sets null.
		long idDefaultStockroom = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setDefaultStockroom(new StockRoom(idDefaultStockroom));
		}
		ret.setFixedStockRoom("Y".equals(rs.getString(cnt++)));
		// A NULL minimum quantity is stored as 0, the same as an explicit 0, so the two cannot be
		// told apart after loading.
		int res = rs.getInt(cnt++);
		if (rs.wasNull()) {
			ret.setMinQtyToDeliver(0);
		} else {
			ret.setMinQtyToDeliver(res);
		}
		res = rs.getInt(cnt++);
		if (rs.wasNull()) {
			ret.setMaxQtyToDeliver(0);
		} else {
			ret.setMaxQtyToDeliver(res);
		}
		long mrpCodeID = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setMrpCode(null);
		} else {
			ret.setMrpCode(new MRPCode(mrpCodeID));
		}
		long productSortGroupID = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setProductSortGroup(null);
		} else {
			ret.setProductSortGroup(new ProductSortGroup(productSortGroupID));
		}
		ret.setPackingGroup(rs.getInt(cnt++));
		ret.setPackingProductType(rs.getInt(cnt++));
		long loanTurnoverGroupId = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setLoanTurnoverGroup(null);
		} else {
			ret.setLoanTurnoverGroup(new TurnoverGroup(loanTurnoverGroupId));
		}
		ret.setExtraBag("Y".equals(rs.getString(cnt++)));
		ret.setMinApprovalQty(rs.getInt(cnt++));
		ret.setSizeBreakDown("Y".equals(rs.getString(cnt++)));
		// This count is kept as null when the column is NULL instead of falling back to 0, so the
		// setter must accept a boxed value.
		int noOfWashesNoCheckPoint = rs.getInt(cnt++);
		if (rs.wasNull()) {
			ret.setNoOfWashesNoCheckPoint(null);
		} else {
			ret.setNoOfWashesNoCheckPoint(noOfWashesNoCheckPoint);
		}
		ret.setChargeLossForPool("Y".equals(rs.getString(cnt++)));
		ret.setConfirmProductOnPda(rs.getInt(cnt++));
		ret.setTotalPackWeight(rs.getDouble(cnt++));
		ret.setPackVolumeUnits(rs.getDouble(cnt++));
		ret.setAllowPreWash(rs.getInt(cnt++));
		long rentNotRetTurnoverGroupId = rs.getLong(cnt++);
		if (rs.wasNull()) {
			ret.setRentNotRetTurnoverGroup(null);
		} else {
			ret.setRentNotRetTurnoverGroup(new TurnoverGroup(rentNotRetTurnoverGroupId));
		}
		ret.setMaximumNumberOfRepairs(rs.getInt(cnt++));
		ret.setMaterialMaintenanceProtection(rs.getInt(cnt++));
		ret.setCustomGarmentCharge("Y".equals(rs.getString(cnt++)));
		ret.setCleanRoomBatchPairScan("Y".equals(rs.getString(cnt++)));
		ret.setDirectDeliveryToBillRelationship("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setFabric2(new Fabric(id));
		} else {
			ret.setFabric2(null);
		}
		id = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setFabric3(new Fabric(id));
		} else {
			ret.setFabric3(null);
		}
		ret.setUhfTagged(rs.getInt(cnt++));
		ret.setSalesOnly("Y".equals(rs.getString(cnt++)));
		ret.setBulkPackingActiveStockType(rs.getInt(cnt++));
		ret.setMMPDefaultPercentage(rs.getDouble(cnt++));
		ret.setAutoSoil("Y".equals(rs.getString(cnt++)));
		ret.setMaterialLossProtection(rs.getInt(cnt++));
		ret.setAllowOrderingOnRA("Y".equals(rs.getString(cnt++)));
		id = rs.getLong(cnt++);
		if (!rs.wasNull()) {
			ret.setCodeTapePlacement(new CodeTapePlacement(id));
		} else {
			ret.setCodeTapePlacement(null);
		}
		// Only the value 2 switches suppression on; 0, 1, NULL (read as 0) and any other number
		// give false.
		ret.setSuppressOnPackingReports(rs.getInt(cnt++) == 2);
		// cnt now points past the last column, so a caller can go on reading further columns from
		// the same row at that index.
		return cnt;
	}

	@Override
	public void loadDetails(Product obj) throws ServerArchipelException {
		this.loadProductDetails(obj, false);
	}

	@Override
	public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts) throws ServerArchipelException {
		this.loadProductDetails(obj, loadPartiallySupplierProducts, false);
	}


@Override public void loadProductDetails(Product product, boolean loadPartiallySupplierProducts, boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
    
    /*
     * Now load the related objects
     */
    if( product.getProductGroup() != null ) {
      genericLoadInfo(product.getProductGroup());
    }
    if( product.getWeighingCategory() != null ) {
      genericLoadInfo(product.getWeighingCategory());
    }
    genericLoadInfo(product.getSizeType());
    if( product.getSupplier() != null ) {
      genericLoadInfo(product.getSupplier());
    }
    genericLoadInfo(product.getColor());
    genericLoadInfo(product.getFabric());
    if( product.getFinishingCode() != null ) {
      genericLoadInfo(product.getFinishingCode());
    }
    genericLoadInfo(product.getWashingProcess());
    genericLoadInfo(product.getRegistrationUnit());


    // The partial supplier path uses the size delegate with its filter flags; otherwise all sizes
    // are loaded generically.
    if (loadPartiallySupplierProducts) {
      product.setAllProductSizes(pdProductSize.loadAll(product.getID(),-1L,-1L,false,false,true));
    } else {
      product.setAllProductSizes(genericLoadAll(product.getID(), ProductSize.class));
    }

    product.setAllProductFinishingMethods(pdProductFinishingMethod.loadAll(product.getID(),
                                                                           false,
                                                                           loadProductFinishingMethodCharge, -1L, -1L));
    
    product.setAllProductWashingProcesses(genericLoadAll(product.getID(), ProductWashingProcess.class));

    product.setAllPackContents(pdPackContents.loadAllPackContents(product.getID(), null, product.getPackType()));
    product.setAllProductCatalog(genericLoadAll(product.getID(), ProductCatalogue.class));


    // In US tax mode the taxable country comes from the plant of the session's current business
    // unit; otherwise the default taxable country lookup is used.
    boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
    Country country = null;
    if (isTaxDefinitionUS) {
      long countryId = pdCountry.getCountryIdForPlant(getSession().getCurrentBusinessUnit().getPlant().getID());
      country = pdCountry.getTaxableCountry(countryId, false);
    } else {
      country = pdCountry.getTaxableCountry();
    }
    // With a known country the query is narrowed to that country's tax rows by appending its
    // numeric ID; with no country it returns the rows of every country that defines tax. Rows are
    // ordered by country code either way.
    product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups(
        (country != null) ?
        "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID,        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y'  AND PRODUCTTAX.COUNTRY_ID = " + 
        country.getID() + 
      		" order by COUNTRY.CODE" :
        "select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID,        TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' order by COUNTRY.CODE",
        product.getID()));


    product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
    if (product.getIntrastat() != null) {
      genericLoadInfo(product.getIntrastat());
    }

    // The sort address is read only when the sort module is licensed, so without it the product
    // keeps whatever sort address it already had.
    boolean hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
    if (hasAmtSort) {
      product.setSortAddress(pdSortAddressProduct.getSortAddress(product.getID()));
    }

    if (product.getDefaultResidualValueScheme() != null) {
      genericLoadInfo(product.getDefaultResidualValueScheme());
    }
    boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
    // The default provision group is resolved only with the BDE module present.
    if (hasBDE && product.getDefaultProvisionGroup() != null) {
      genericLoadInfo(product.getDefaultProvisionGroup());
    }
    if(product.getDefaultQualityGrade() != null ) {
      genericLoadInfo(product.getDefaultQualityGrade());
    }
    if(product.getDefaultSalesGrade() != null ) {
      genericLoadInfo(product.getDefaultSalesGrade());
    }
    if(product.getDefaultMountingGrade() != null ) {
      genericLoadInfo(product.getDefaultMountingGrade());
    }
    // oldProduct is read from the session with a null default; the pack block and every info block
    // below call setters on it, so a null here throws as soon as one of those branches runs.
    Product oldProduct = getSessionVariable("oldProduct", null);

    // Only pack types 2 and 3 carry an OR pack record; any failure while loading it, including a
    // null oldProduct, is swallowed and leaves the product without one.
    if( (product.getPackType() == 2) || (product.getPackType() == 3) ) {
      ProductORPack productORPack = new ProductORPack(product.getID());
      try {
        genericLoadInfo(productORPack);
        product.setProductORPack(productORPack);
      	oldProduct.setProductORPack(productORPack);
      } catch (Exception ex) { }
    }

    /// load info
    if (product.getProductInfo() != null) {
      // The second argument selects which info blob is read: 0 general info, 1 sketches, 2
      // certificates, 3 internal data sheet, 4 external data sheet, 5 measurement table, 6
      // miscellaneous. Keep these pairings when adding a kind.
      byte[] buffer = blobHelper.loadInfo(product.getID(), 0);
      // A missing blob leaves the existing info object untouched, but it is still shared with
      // oldProduct below so both refer to the same instance.
      if (buffer != null) {
        product.getProductInfo().setInfo(buffer);
      }
      oldProduct.setProductInfo(product.getProductInfo());
    }
    if (product.getProdInfoCertificates() != null) {
      byte[] buffer = blobHelper.loadInfo(product.getID(), 2);
      if (buffer != null) {
        product.getProdInfoCertificates().setInfo(buffer);
      }
      oldProduct.setProdInfoCertificates(product.getProdInfoCertificates());
    }
    if (product.getProdInfoInternalMeasurementTable() != null) {
      byte[] buffer = blobHelper.loadInfo(product.getID(), 5);
      if (buffer != null) {
        product.getProdInfoInternalMeasurementTable().setInfo(buffer);
      }
      oldProduct.setProdInfoInternalMeasurementTable(product.getProdInfoInternalMeasurementTable());
    }
    if (product.getProdInfoMiscellaneous() != null) {
      byte[] buffer = blobHelper.loadInfo(product.getID(), 6);
      if (buffer != null) {
        product.getProdInfoMiscellaneous().setInfo(buffer);
      }
      oldProduct.setProdInfoMiscellaneous(product.getProdInfoMiscellaneous());
    }
    if (product.getProdInfoProductDataSheetExtern() != null) {
      byte[] buffer = blobHelper.loadInfo(product.getID(), 4);
      if (buffer != null) {
        product.getProdInfoProductDataSheetExtern().setInfo(buffer);
      }
      oldProduct.setProdInfoProductDataSheetExtern(product.getProdInfoProductDataSheetExtern());
    }
    if (product.getProdInfoProductDataSheetIntern() != null) {
      byte[] buffer = blobHelper.loadInfo(product.getID(), 3);
      if (buffer != null) {
        product.getProdInfoProductDataSheetIntern().setInfo(buffer);
      }
      oldProduct.setProdInfoProductDataSheetIntern(product.getProdInfoProductDataSheetIntern());
    }
    if (product.getProdInfoTechnicalSketches() != null) {
      byte[] buffer = blobHelper.loadInfo(product.getID(), 1);
      if (buffer != null) {
        product.getProdInfoTechnicalSketches().setInfo(buffer);
      }
      oldProduct.setProdInfoTechnicalSketches(product.getProdInfoTechnicalSketches());
    }

    // Flex fields are loaded last, under the "Product" entity name.
    dialogFlexFieldPDHelper.loadFlexFields(product, "Product");
  }

@Override public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID) throws ServerArchipelException {
    return loadAllModificationGroups(productID, true);
  }

/**
 * Returns the groups ordered by sequence number. On any SQL or other failure the error is handled
 * and null is returned, so callers must allow for null as well as an empty list.
 */
@Override public ArrayList<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    final String loadAll = "select PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP  from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ? order by SEQUENCENUMBER";
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;


    // The cache key combines the class and the product ID, so every product has its own entry in
    // cache 4 of the current transaction. A cache lookup failure is only logged, and the method
    // then falls back to the database.
    Object cacheKey = null;
    boolean isCachedTransaction = false;
    try {
      isCachedTransaction = Transaction.isCaching();
      if (isCachedTransaction) {
        cacheKey = "#" + ProductModificationGroup.class + "#" + productID + "#";
        if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
          return (ArrayList<ProductModificationGroup>) ServerSessionMgr.getCurrentTransaction().getCacheManager().
              getCache(4).get(cacheKey);
        }
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.writeExceptionToLog(ex, "");
    }

    try {
      stmtLoadAll = con.prepareStatement(loadAll);
      stmtLoadAll.setLong(1, productID);
      rs = stmtLoadAll.executeQuery();
      ArrayList<ProductModificationGroup> productModifGroups = new ArrayList<ProductModificationGroup>();
      // Seeded with ID -1 so that the caching step below receives a non-null object even when no
      // rows exist.
      ProductModificationGroup pmg = new ProductModificationGroup(-1L);
      while (rs.next()) {
        // The sequence is read before the details load and applied afterwards, so the stored order
        // wins over anything the detail load may set.
        short realSequence = rs.getShort(3);
        pmg = new ProductModificationGroup(rs.getLong(2));
        pmg.setProductID(productID);
        try {
          if (loadDetails) {
            // With details requested, the data is copied from the application server cache, and a
            // group missing from that cache keeps only its ID. Without details, the group is
            // filled through the generic loader instead.
            ModificationGroup mg = appServerCache.getModificationGroup(pmg.getID());
            if (mg != null) {
              pmg.setModifications(mg.getModifications());
              pmg.setCode(mg.getCode());
              pmg.setRepairType(mg.getRepairType());
              pmg.setRepairTypeCOG(mg.getRepairTypeCOG());
              pmg.setUnconfirmedFlag(mg.getUnconfirmedFlag());
            }
          } else {
            genericLoadInfo(pmg, ModificationGroup.class);
          }
        } catch (ServerArchipelException sae) {
          ExceptionHandlerServer.handle(sae);
        }
        pmg.setSequenceNumber(realSequence);
        pmg.setSystemUserID(rs.getLong(4));
        pmg.setTimestamp(rs.getTimestamp(5));
        productModifGroups.add(pmg);
      }

      // Only the last group read is passed on; its product ID decides whether the list is cached.
      addProductModificationGroupToCache(cacheKey, isCachedTransaction, productModifGroups, pmg);

      return productModifGroups;
    } catch (Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
      return null;
    } finally {
      try {
        if (stmtLoadAll != null) {
          stmtLoadAll.close();
        }
        DbUtils.close(rs);
      } catch (SQLException sqle) {
        ExceptionHandlerServer.
            handleWithLogOnly(sqle, "");
      }
    }
  }

  private void addProductModificationGroupToCache(Object cacheKey, boolean isCachedTransaction, ArrayList<ProductModificationGroup> productModifGroups,
                                                  ProductModificationGroup pmg) {
    try {
      // An empty result leaves the -1 seed, whose product ID is not set by this code, so whether
      // empty lists get cached depends on that default. A filled list is cached only for positive
      // product IDs.
      if (isCachedTransaction && pmg.getProductID() > 0) {
        ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).
            addToCache(cacheKey, productModifGroups);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.writeExceptionToLog(ex, "");
    }
  }

  @SuppressWarnings("boxing")
@Override public void storeAllModificationGroups(long productID, ArrayList allModificationGroups) throws ServerArchipelException {
    // A null or empty list returns early without touching the database, so existing rows stay;
    // this method cannot be used to clear all groups.
    if (allModificationGroups == null || allModificationGroups.size() < 1) {
      return;
    }
    // All inserted rows share one timestamp and the session user.
    Timestamp sysDate = new Timestamp(System.currentTimeMillis());
    Connection con = Transaction.getConnection();
    long sysUserID = getSysUserID();
    final String createProductModificationGroup = "insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?, ?)";
    final String removeProductModificationGroup = "delete from PRODUCTMODIFICATIONGROUP where PRODUCT_ID = ?";
    PreparedStatement stmtCreate = null;
    PreparedStatement stmtRemove = null;
    try {
      stmtCreate = con.prepareStatement(createProductModificationGroup);
      stmtRemove = con.prepareStatement(removeProductModificationGroup);
      // always first remove all values for this product and then add the given values
      stmtRemove.setLong(1, productID);
      // The product's rows are deleted first and all given groups are reinserted, so the list must
      // hold every group, not just the changed ones. A failure partway is handled without
      // rethrowing, and whatever was already deleted or inserted is left to the surrounding
      // transaction.
      stmtRemove.executeUpdate();
      Iterator it = allModificationGroups.iterator();
      ProductModificationGroup pmg;
      while (it.hasNext()) {
        pmg = (ProductModificationGroup) it.next();
        // Null entries are skipped; duplicate IDs are inserted as they come.
        if (pmg != null) {
          stmtCreate.setLong(1, productID);
          stmtCreate.setLong(2, pmg.getID());
          stmtCreate.setShort(3, pmg.getSequenceNumber());
          stmtCreate.setLong(4, sysUserID);
          stmtCreate.setTimestamp(5, sysDate);
          stmtCreate.executeUpdate();
        }
      }
    } catch (Exception sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      try {
        if (stmtCreate != null) {
          stmtCreate.close();
        }
        if (stmtRemove != null) {
          stmtRemove.close();
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
    }
  }



    @Override
    @SuppressWarnings("unchecked")
    public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {

        // Connection and variables
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null, stmt1 = null, stmt2 = null;
        ResultSet rs = null, rs1 = null, rs2 = null;
        ArrayList al = null;
        Product product = new Product();
        boolean oneRecordFound = false;			//if no record can be found, the select is executed to get an error message
        // The date alone is bound to the three price-list branches, both in the main query and in
        // the diagnostic query.
        Date today = Date.valueOf(LocalDate.now());
        long currentBuID = getSession().getCurrentBusinessUnit().getID();
        long languageID = getSession().getCurrentLanguage().getID();

        // Variables which are part of the SelectionCriteria, but have no direct database column
        // The keys of the ConditionObject are only used  to then filter out the information from the SelectionCriteria
        long filterForProductSupplierID = -1;
        boolean searchForActiveOnStockProduct = false;
        Date filterForCustomerDateActive = null;
        Date filterForCustomerDateInactive = null;
        boolean searchForRecordPassiveStock = false;
        int filterForPackType = -1;
        boolean filterForORSCleanRoom = false;
        int filterForSterileOnORPacks = -1;
        boolean filterForMultiPlantSettings = false;
        boolean searchWithoutProductGroups = false;
        long filterForPLPCustomerID = - 1;
        long filterForPriceListPerCustomer_CustomerID = -1;
        boolean filterForUniqueBundle = false;
        String productGroups = null;
        long excludeConversionOfCustomerID = -1;
        long filterForProductPrefferedSupplierID = -1;
        long SDISupplierID = -1;
        long stockroomID = -1;
        boolean filterInternalProcessingCurrentBU = false;
        long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
        long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1;
        long filterForInternalBusinessUnitId = -1;
        long filterForProcessingBusinessUnitId = -1;
        boolean filterForProdSizeAggSupplProdSize = false;
        long filterForBusinessUnitSpecialScan = - 1;
        boolean excludeBusinessUnitSpecialScans = false;
        long filterForSupplierForAggSupplierProduct = - 1;
        long filterForSupplierProductForAggSupplierProduct = - 1;
        long filterForContractProduct = - 1;
        long filterForSalesOnly = -1;
        long filterForActiveContractsProductsForCustomerID = -1;
        long filterForActiveBrandedContractsProductsForCustomerID = -1;
        boolean filterForProcessingOrAllowedBUs = false;
        boolean filterForProductsLinkedToWorkOrder = false;
        boolean filterForWorkOrderProcessedByCurrentBU = false;
        boolean filterForPersonalizedGarmentWorkOrderType = false;
        long filterForWorkOrderProcessingStockroom = - 1;
        long filterForCustomer = - 1;
        long filterForDeliveryPoint = - 1;
        long filterForDepartment = - 1;
        long filterForWearer = - 1;
        String filterForWorkOrderReference = "";

        // Get values of the key-criteria.
        // The key values are removed in this function!

        // Get values for the product determination
        long processedBUID = -1;
        // Each key-only condition is read and then removed from the criteria. This keeps
        // getSQLWhere from treating it as a table column. Removing the conditions also changes the
        // criteria the caller passed in.
        SelectionCriteria.ConditionObject cond = sc.getConditionForField("businessUnitID");
        if (cond != null) {
            processedBUID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        long customerID = -1;
        cond = sc.getConditionForField("customerID");
        if (cond != null) {
            customerID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        // Detect invoicing for a different BU than the one processing
        // In this case the customer must have a relation to BU/ProductGroup/Product
        long invoicedBUID = -1;
        cond = sc.getConditionForField("invoiceBuID");
        if (cond != null) {
            invoicedBUID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        long productGroupID = -1;
        cond = sc.getConditionForField("productGroupID");
        if (cond != null) {
            productGroupID = ((Long) cond.value).longValue();
            sc.removeCondition(cond);
        }

        // 'B' is the default and adds no MODEL filter. 'P' restricts to MODEL = 'N' and 'M' to
        // MODEL = 'Y'. Only 'B' allows the PRODUCT_LINK union.
        char productType = 'B';
        cond = sc.getConditionForField("SelectedType");
        if (cond != null) {
            productType = ((Character)cond.value).charValue();
            sc.removeCondition(cond);
        }

        int orderByCondition = -1;
        cond = sc.getConditionForField("orderByCond");
        if (cond != null) {
            orderByCondition = ((Integer)cond.value).intValue();
            sc.removeCondition(cond);
        }

        // These lists are taken out of the criteria for the same reason. A null or empty list
        // means no restriction on that column.
        List<Object> allowedTypesOfMerchandize = sc.getValuesForFieldAndDelete("allowedTypes");
        List<Object> allowedSoilMethods = sc.getValuesForFieldAndDelete("allowedMethods");			// allowed soil count methods

        // Also search codes that only exist in PRODUCT_LINK
        boolean alsoNotExisting = false;
        cond = sc.getConditionForField("searchNotExisting");
        if (cond != null) {
            alsoNotExisting = ((Boolean)cond.value).booleanValue();
            sc.removeCondition(cond);
        }

        //try catch all for the real functionality
        try {
            // Filter for products which are located in a supplier's assortment
            Object filter = null;
            // Each optional filter keeps its default (-1, false, null or "") when the key is
            // absent. Ids are only applied when they are above -1 or above 0, as each block below
            // tests.
            filter = calculateFilterValue(sc, "filterForProductSupplierID");
            filterForProductSupplierID = filter != null ? ((Long) filter).longValue() : filterForProductSupplierID;
            filter = calculateFilterValue(sc, "searchForActiveOnStockProduct");
            // Text flags count as set only for the exact value "Y". Any other value, or no value,
            // leaves them false.
            searchForActiveOnStockProduct = filter != null ? "Y".equals(filter) : searchForActiveOnStockProduct;

            filter = calculateFilterValue(sc, "dateactive");
            filterForCustomerDateActive = filter != null ? (java.sql.Date)filter : filterForCustomerDateActive;
            filter = calculateFilterValue(sc, "dateinactive");
            filterForCustomerDateInactive = filter != null ? (java.sql.Date)filter : filterForCustomerDateInactive;
            filter = calculateFilterValue(sc, "filterForPLPCustomerID");
            filterForPLPCustomerID = filter != null ? ((Long) filter).longValue() : filterForPLPCustomerID;
            filter = calculateFilterValue(sc, "uniquebundle");
            filterForUniqueBundle = filter != null ? "Y".equals(filter) : filterForUniqueBundle;

            // Filter for products that are in the pricelist from the customer
            filter = calculateFilterValue(sc, "filterForPriceListPerCustomer");
            filterForPriceListPerCustomer_CustomerID = filter != null ? ((Long) filter).longValue() : filterForPriceListPerCustomer_CustomerID;
            // Filters for products that are recorded as active/passive stock
            filter = calculateFilterValue(sc, "searchForRecordPassiveStock");
            searchForRecordPassiveStock = filter != null ? "Y".equals(filter) : searchForRecordPassiveStock;
            filter = calculateFilterValue(sc, "filterForPackType");
            // Filters to OR Trays
            filterForPackType = filter != null ? ((Integer) filter).intValue() : filterForPackType;
            // Filters to OR Cleanroom-Products
            filter = calculateFilterValue(sc, "filterForORSCleanRoom");
            filterForORSCleanRoom = filter != null ? ((Boolean) filter).booleanValue() : filterForORSCleanRoom;
            // Filters if for OR Trays (PackType = 2) the OR-pack contents should be sterile or non-sterile
            filter = calculateFilterValue(sc, "filterForSterileOnORPacks");
            filterForSterileOnORPacks = filter != null ? ((Integer) filter).intValue() : filterForSterileOnORPacks;
            // Filters if working for multiple plants
            filter = calculateFilterValue(sc, "filterForMultiPlantSettings");
            filterForMultiPlantSettings = filter != null ? "Y".equals(filter): filterForMultiPlantSettings;
            // Exclude products already converted for the given customer
            filter = calculateFilterValue(sc, "excludeConversionOfCustomerID");
            excludeConversionOfCustomerID = filter != null ? ((Long) filter).longValue() : excludeConversionOfCustomerID;
            filter = calculateFilterValue(sc, "filterForProductGroupMultiple");
            productGroups = filter != null ? (String)filter : productGroups;
            filter = calculateFilterValue(sc, "filterForProductPrefferedSupplierID");
            filterForProductPrefferedSupplierID = filter != null ? ((Long) filter).longValue() : filterForProductPrefferedSupplierID;
            filter = calculateFilterValue(sc, "filterForStockDefinitionPerItemSupplierID");
            @SuppressWarnings("unchecked")
            ArrayList<Long> filterForStockDefinitionPerItemSupplierID = filter != null ? (ArrayList<Long>)filter : null;
            // This filter must be a list of exactly two ids: the supplier first, then the
            // stockroom. A list of any other size is ignored, and the stock definition join stays
            // off.
            if ( filterForStockDefinitionPerItemSupplierID != null
                 && filterForStockDefinitionPerItemSupplierID.size() == 2 ) {
                SDISupplierID = filterForStockDefinitionPerItemSupplierID.get(0).longValue();
                stockroomID = filterForStockDefinitionPerItemSupplierID.get(1).longValue();
            }
            filter = calculateFilterValue(sc, "searchWithoutProductGroups");
            searchWithoutProductGroups = filter != null ? "Y".equals(filter) : searchWithoutProductGroups;
            filter = calculateFilterValue(sc, "filterInternalProcessingCurrentBU");
            filterInternalProcessingCurrentBU = filter != null ? "Y".equals(filter) : filterInternalProcessingCurrentBU;
            filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
            filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId;
            filter = calculateFilterValue(sc, "BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
            filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForDefaultOrProcessingOrInvoiceingBusinessUnitId;
            filter = calculateFilterValue(sc, "filterForInternalBusinessUnitId");
            filterForInternalBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForInternalBusinessUnitId;
            filter = calculateFilterValue(sc, "filterForProcessingBusinessUnitId");
            filterForProcessingBusinessUnitId = filter != null ? ((Long)filter).longValue() : filterForProcessingBusinessUnitId;
            filter = calculateFilterValue(sc, "filterForProdSizeAggSupplProdSize");
            filterForProdSizeAggSupplProdSize = filter != null ? ((Boolean)filter).booleanValue() : filterForProdSizeAggSupplProdSize;
            filter = calculateFilterValue(sc, "filterForSupplierForAggSupplierProduct");
            filterForSupplierForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : filterForSupplierForAggSupplierProduct;
            filter = calculateFilterValue(sc, "filterForSupplierProductForAggSupplierProduct");
            filterForSupplierProductForAggSupplierProduct = filter != null ? ((Long)filter).longValue() : filterForSupplierProductForAggSupplierProduct;
            filter = calculateFilterValue(sc, "filterForBusinessUnitSpecialScan");
            filterForBusinessUnitSpecialScan = filter != null ? ((Long)filter).longValue() : filterForBusinessUnitSpecialScan;
            filter = calculateFilterValue(sc, "excludeBusinessUnitSpecialScans");
            excludeBusinessUnitSpecialScans = filter != null ? ((Boolean)filter).booleanValue() : excludeBusinessUnitSpecialScans;
            filter = calculateFilterValue(sc, "filterForContractProduct");
            filterForContractProduct = filter != null ? ((Long)filter).longValue() : filterForContractProduct;
            filter = calculateFilterValue(sc, "filterForSalesOnly");
            filterForSalesOnly = filter != null ? ((Long)filter).longValue() : filterForSalesOnly;
            filter = calculateFilterValue(sc, "filterForActiveContractsProductsForCustomerID");
            filterForActiveContractsProductsForCustomerID = filter != null ? ((Long)filter).longValue() : filterForActiveContractsProductsForCustomerID;
            filter = calculateFilterValue(sc, "filterForActiveBrandedContractProductsForCustomerID");
            filterForActiveBrandedContractsProductsForCustomerID = filter != null ? ((Long)filter).longValue() : filterForActiveBrandedContractsProductsForCustomerID;
            filter = calculateFilterValue(sc, "filterForProductsLinkedToWorkOrder");
            filterForProductsLinkedToWorkOrder = filter != null ? ((Boolean)filter).booleanValue() : filterForProductsLinkedToWorkOrder;
            filter = calculateFilterValue(sc, "filterForWorkOrderProcessedByCurrentBU");
            filterForWorkOrderProcessedByCurrentBU = filter != null ? ((Boolean)filter).booleanValue() : filterForWorkOrderProcessedByCurrentBU;
            filter = calculateFilterValue(sc, "filterForPersonalizedGarments");
            filterForPersonalizedGarmentWorkOrderType = filter != null ? ((Boolean)filter).booleanValue() : filterForPersonalizedGarmentWorkOrderType;
            filter = calculateFilterValue(sc, "filterForWorkOrderReference");
            filterForWorkOrderReference = filter != null ? (String)filter : filterForWorkOrderReference;
            filter = calculateFilterValue(sc, "filterForWorkOrderProcessingStockroom");
            filterForWorkOrderProcessingStockroom = filter != null ? ((Long)filter).longValue() : filterForWorkOrderProcessingStockroom;
            filter = calculateFilterValue(sc, "filterForCustomer");
            filterForCustomer = filter != null ? ((Long)filter).longValue() : filterForCustomer;
            filter = calculateFilterValue(sc, "filterForDeliveryPoint");
            filterForDeliveryPoint = filter != null ? ((Long)filter).longValue() : filterForDeliveryPoint;
            filter = calculateFilterValue(sc, "filterForDepartment");
            filterForDepartment = filter != null ? ((Long)filter).longValue() : filterForDepartment;
            filter = calculateFilterValue(sc, "filterForWearer");
            filterForWearer = filter != null ? ((Long)filter).longValue() : filterForWearer;

            // Only the presence of this key matters. Its value is never read.
            filterForProcessingOrAllowedBUs = calculateFilterValue(sc, "filterForProcessingOrAllowedBUs") != null;

            //We now have every value needed to create the sql statement ;)

            long statusIDContractApproved = appServerCache.getStatusID("CO", "20", getSession().getLocale());
            long statusIDContractExtended = appServerCache.getStatusID("CO", "30", getSession().getLocale());

            // Set query string #1
            String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, PRODUCT.PACKTYPE, PRODUCT.CODE,  PRODUCT.TYPEOFMERCHANDISE, "
                                + getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(languageID)) + ", "
                                + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID))  + ",  PRODUCT.MODEL, "
                                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ", "
                                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                                + ",  PRODUCT.SIZETYPE_ID, (SELECT SIZETYPE.CODE FROM SIZETYPE WHERE SIZETYPE.SIZETYPE_ID = PRODUCT.SIZETYPE_ID), "
                                + getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(languageID)) + ",  PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, "
                                + " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS "
                                + ", UPPER(PRODUCT.CODE) codex ";
            // The alias chosen here (longdescr or DESCR) must match the ORDER BY built further
            // down for the same orderByCondition value. Values other than 0 or 2 get an empty
            // DESCR column and are sorted by code only.
            if (orderByCondition == 2) {
                sqlColumns += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + " ) longdescr ";
            } else if (orderByCondition == 0) {
                sqlColumns += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ") DESCR ";
            } else {
                sqlColumns += ", '' as DESCR ";
            }
            sqlColumns += ", PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.ACTIVE, POP.STERILE, PRODUCT.LOTNUMBERREQUIRED "
                          + ", PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID "
                          + ", PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM, "
                          + " UPPER(" + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc, "
                          + " A.ACTIVITY_ID, A.CODE, "
                          + " UPPER(" + getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc, "
                          + " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, "
                          + " PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.SALESONLY ";


            String sqlTables = " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                               + " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                               + " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID "
                               + " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID";
            // The stock definition table is added with a plain comma. Its link to PRODUCT comes
            // only from the condition added to the WHERE clause below when the same two ids are
            // set.
            if (SDISupplierID > 0 && stockroomID > 0) {
                sqlTables = sqlTables.concat(", STOCKDEFINITIONPERITEM");
            }

            // Create the WHERE-statement
            String whereClause = getSQLWhere(sc);
            // "0=0" is always true. It lets every later fragment start with "and" whatever was
            // added before it.
            String sqlWhere = " WHERE 0=0 ";
            if (whereClause != null) {
                sqlWhere += " and " + whereClause;
            }
            if (filterForPackType == 1) {
                sqlWhere += " and PRODUCT.PACKTYPE = 0 ";
            } else if (filterForPackType == 2) {
                sqlWhere += " and (PRODUCT.PACKTYPE = 0 or PRODUCT.PACKTYPE = 2) ";
            } else if (filterForPackType == 3) {
                sqlWhere += " and PRODUCT.PACKTYPE = 2 ";
            } else if (filterForPackType == 5) {
                sqlWhere += " and PRODUCT.PACKTYPE <> 2 ";
            }
            if (filterForORSCleanRoom) {
                sqlWhere += " and PRODUCT.PACKTYPE = 3 ";
            }

            if (filterForSterileOnORPacks == 1) {
                sqlWhere += " and (PRODUCT.ORPACKCONTENTSALLOWED = 2 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
            } else if (filterForSterileOnORPacks == 2) {
                sqlWhere += " and (PRODUCT.ORPACKCONTENTSALLOWED = 1 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
            }

            if (productType == 'P') {
                sqlWhere += " and PRODUCT.MODEL = 'N' ";
            } else if (productType == 'M') {
                sqlWhere += " and PRODUCT.MODEL = 'Y' ";
            }

            // Filter for a product group
            if (productGroupID != -1) {
                sqlWhere += " and PRODUCT.PRODUCTGROUP_ID = ? ";
            }

            // Filter for a the type of merchandize
            if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5) {
                // Only one type is allowed
                if (allowedTypesOfMerchandize.size() == 1) {
                    sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
                } else if (allowedTypesOfMerchandize.size() == 4) {
                    // Filter for all but one (4)
                    sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
                } else {
                    // In all other cases we need to have multiple entries in the WHERE-statement
                    sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE IN (";
                    // Set entries in query for list minus 1
                    StringBuilder result = new StringBuilder(sqlWhere);
                    // The loop writes size-1 "?, " entries and the final "?) " closes the list.
                    // For example, three types produce "IN (?, ?, ?) ".
                    for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
                        ABSStringUtils.concatenateStringsToStringBuilder(result, "?, ");
                    }
                    sqlWhere = result.toString();
                    // Set last entry in query
                    sqlWhere += "?) ";
                }
            }
            // Filter for SoilCountMethod
            if (allowedSoilMethods != null && !allowedSoilMethods.isEmpty()) {
                sqlWhere += " and PRODUCT.SOILCOUNTMETHOD IN(";
                StringBuilder result = new StringBuilder(sqlWhere);
                // Set entries for the query for list minus 1
                for (int i = 0; i < allowedSoilMethods.size() - 1; i++) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, "?, ");
                }
                sqlWhere = result.toString();
                // Set last entry
                sqlWhere += "?) ";
            }

            // Start of BU and ProductGroup-Restrictions
            String sqlBUFilters = " and (\n (\n 0 = 0 ";
            boolean buFilterActive = false;

            // Restrict on the processing business unit
            if (processedBUID != -1) {
                buFilterActive = true;
                // The bind for this placeholder comes right after the type and soil-method binds,
                // which matches its position in the statement.
                sqlBUFilters += " and exists (select 1 from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG "
                                + " where BA.BUSINESSUNIT_ID = ? and "
                                + " BA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                                + " PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }

            // Method to filter for internal / processing BU
            if (filterInternalProcessingCurrentBU){
                buFilterActive = true;
                // The helper SQL is bound with customer, current BU and current BU further down.
                // If the helper's placeholders change, those binds must change with them.
                sqlBUFilters += ProductTablePDHelper.getInternalCalcFilterSql(false, false);
            }
            // Method to filter for internal / processing BU
            if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1){
                buFilterActive = true;
                // This form is bound with customer, processing BU, internal BU and internal BU, in
                // that order.
                sqlBUFilters += ProductTablePDHelper.getInternalCalcFilterSql(true, true);
            }
            // Filter for processing or allowed BUs
            if (filterForProcessingOrAllowedBUs){
                buFilterActive = true;
                // This form is bound with customer and three times the current BU.
                sqlBUFilters += ProductTablePDHelper.getInternalCalcFilterSql(true, false);
            }
            // Filter for Customer related Activities based data (ProcessingBU, InvoicingBU, InternalProcessingBU)
            if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0){
                buFilterActive = true;
                // This is bound with the BU id three times (process, invoice, internal) and then
                // the customer id.
                sqlBUFilters += " AND EXISTS (SELECT 1 \n"
                                + "                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n"
                                + "                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n"
                                + "                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
                                + "                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ? OR INTERNALPROCESSINGBU_ID = ?) \n"
                                + "                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
            }
            // Filter for Customer related Activities based data (ProcessingBU, InvoicingBU)
            if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0){
                buFilterActive = true;
                // This is bound with the BU id twice (process, invoice) and then the customer id.
                sqlBUFilters += " AND EXISTS (SELECT 1 \n"
                                + "                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n"
                                + "                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n"
                                + "                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
                                + "                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ?) \n"
                                + "                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?)\n";
            }

            // This closes the inner group of AND-ed BU conditions.
            sqlWhere += buFilterActive ? sqlBUFilters + " ) " : "";
            // Alternatively accept any product if the customer has a customer type above 0
            if (processedBUID != -1 && customerID > 0){
                sqlWhere += " or EXISTS (SELECT 1\n"
                            + "   FROM customer c\n"
                            + "   WHERE c.customer_id = ?\n"
                            + "   AND c.customertype > 0)";
            }

            // This closes the outer group opened with the BU filters.
            sqlWhere += buFilterActive ? " ) " : "";

            // Restrict on product groups for which product may be delivered to the current customer
            if (!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1) {
                sqlWhere += " and exists (select 1 from PRODUCTGROUPPERCUSTOMER "
                            + " where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
                            + " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTGROUPPERCUSTOMER.ACTIVE = 'Y' ) ";
            }

            // Restrict on customer which is invoiced by an outside BU
            if (customerID != -1 && invoicedBUID != -1) {
                sqlWhere += " and exists (select 1 from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG "
                            + " where CA.INVOICEBUSINESSUNIT_ID = ? and "
                            + " CA.CUSTOMER_ID = ? and "
                            + " CA.ACTIVITY_ID = PG.ACTIVITY_ID and "
                            + " PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }

            // Restrict the result to a specific supplier assortment.
            if (filterForProductSupplierID > -1) {
                // The supplier id is written into the SQL text, so no bind index is used here.
                sqlWhere += " and exists (select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = "
                            + filterForProductSupplierID
                            + " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID"
                            + "  and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                            + " and SUPPLIERPRODUCT.ACTIVE = 'Y' ) ";
            }
            if (searchForActiveOnStockProduct) {
                sqlWhere += " and PRODUCT.ACTIVE = 'Y' ";
            }
            // Filters for products that are recorded as active/passive stock.
            if (searchForRecordPassiveStock) {
                sqlWhere += " and PRODUCT.RECORDPASSIVESTOCK = 'Y' ";
            }
            if (filterForPLPCustomerID > -1) {
                // The customer id is written into the text. Only the optional date bounds take
                // placeholders, bound active date first.
                sqlWhere += " and exists (select 1 from "
                            + " PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = " + filterForPLPCustomerID
                            + " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
                if (filterForCustomerDateActive != null) {
                    sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEACTIVE >= ? ";
                }
                if (filterForCustomerDateInactive != null) {
                    sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEINACTIVE <= ? ";
                }
                sqlWhere += " ) ";
            }
            if (filterForUniqueBundle) {
                sqlWhere +=  "and (PRODUCT.PACK = 'Y' or exists (SELECT 1 FROM PRODUCTSIZE WHERE PRODUCTSIZE.PRODUCT_ID = PRODUCT.PRODUCT_ID AND PRODUCTSIZE.PACKINGAMOUNT > 1))";
            }
            // This passes if any active general price list of the customer, not yet inactive
            // today, has a wash, rent or sales price for the product. Each of the three branches
            // binds today and the customer id.
            if (filterForPriceListPerCustomer_CustomerID > -1) {
                sqlWhere += " and exists (select 1\n"
                            + "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n"
                            + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                            + "                    gp.generalpricelist_id = w.generalpricelist_id and\n"
                            + "                    gp.active = 'Y' and \n"
                            + "                    ? < plc.dateinactive and\n"
                            + "                    plc.customer_id = ? and\n"
                            + "                    w.product_id = PRODUCT.PRODUCT_ID\n"
                            + "             union all\n"
                            + "             select 1\n"
                            + "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n"
                            + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                            + "                    gp.generalpricelist_id = r.generalpricelist_id and\n"
                            + "                    gp.active = 'Y' and \n"
                            + "                    ? < plc.dateinactive and\n"
                            + "                    plc.customer_id = ? and\n"
                            + "                    r.product_id = PRODUCT.PRODUCT_ID\n"
                            + "             union all\n"
                            + "             select 1\n"
                            + "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n"
                            + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                            + "                    gp.generalpricelist_id = s.generalpricelist_id and\n"
                            + "                    gp.active = 'Y' and \n"
                            + "                    ? < plc.dateinactive and\n"
                            + "                    plc.customer_id = ? and\n"
                            + "                    s.product_id = PRODUCT.PRODUCT_ID)           \n ";
            }

            // Filters for products that are active in the plant of the current business unit
            if (filterForMultiPlantSettings) {
                // The plant id of the current business unit is written into the SQL text.
                sqlWhere += " and exists (  select pps.product_id from plantproductsettings pps where pps.product_id = product.product_id and "
                            + " pps.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID()
                            + " and pps.active = 'Y' )";
            }
            // This excludes products with a started conversion for the customer whose status is
            // not 2. The customer id is in the text.
            if (excludeConversionOfCustomerID > -1) {
                sqlWhere += "      and not exists(" +
                            "          select 1 " +
                            "           from productconversion pc " +
                            "          where pc.startdate <= sysdate " +
                            "            and pc.sourceproduct_id = product.product_id " +
                            "            and pc.status <> 2 " +
                            "           and pc.customer_link_id = " + excludeConversionOfCustomerID + "" +
                            "            )";
            }
            List<Long> productGroupIDs = new ArrayList<>();
            // The text is a comma-separated id list. The number of placeholders equals the number
            // of parsed ids, and one long is bound per id further down.
            if (productGroups != null && productGroups.length() > 0) {
                productGroupIDs = parseIDList(productGroups);
                if (!productGroupIDs.isEmpty()) {
                    StringBuilder placeholders = new StringBuilder();
                    for (int i = 0; i < productGroupIDs.size(); i++) {
                        placeholders.append(i == 0 ? "?" : ", ?");
                    }
                    sqlWhere += " and product.productgroup_id in (" + placeholders + ") ";
                }
            }
            // With a preferred supplier as well, a product also passes when PRODUCT.SUPPLIER_ID
            // matches, even without a stock definition row.
            if (SDISupplierID > 0 && stockroomID > 0) {
                if (filterForProductPrefferedSupplierID > 0) {
                    sqlWhere += " and ((PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID "
                                + " and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + SDISupplierID
                                + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID + ")"
                                + "  OR PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID + ")";
                } else {
                    sqlWhere += " and (PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID "
                                + "and  STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + SDISupplierID
                                + " and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + stockroomID
                                + ") ";

                }
            } else if (filterForProductPrefferedSupplierID > 0) {
                sqlWhere += " and PRODUCT.SUPPLIER_ID = " + filterForProductPrefferedSupplierID;
            }
            // Method to filter for Aggregated supplier product
            if(filterForProdSizeAggSupplProdSize){
                 sqlWhere += " AND EXISTS (SELECT 1\r\n"
                             + "  FROM PRODSIZEAGGSUPPLPRODSIZE PSASPS\r\n"
                             + " WHERE PSASPS.PRODUCT_ID = PRODUCT.PRODUCT_ID )";
            }

            // Method to filter for the aggregate supplier on a product
            if(filterForSupplierForAggSupplierProduct > 0) {
                sqlWhere +=  "AND EXISTS( SELECT 1\r\n"
                             + "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
                             + " WHERE ASP.SUPPLIER_ID = \r\n"
                             + filterForSupplierForAggSupplierProduct
                             + "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
                             + "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
                             + "   AND EXISTS\r\n"
                             + " (SELECT 1\r\n"
                             + "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
                             + "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
                             + "           AND EXISTS\r\n"
                             + "         (SELECT 1\r\n"
                             + "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
                             + "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
                             + "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
                             + "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
            }

            // Method to filter for the aggregate supplier product on a product
            if(filterForSupplierProductForAggSupplierProduct > 0) {
                sqlWhere +=  "AND EXISTS( SELECT 1\r\n"
                             + "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
                             + " WHERE ASP.AGGSUPPLIERPRODUCT_ID = \r\n"
                             + filterForSupplierProductForAggSupplierProduct
                             + "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
                             + "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
                             + "   AND EXISTS\r\n"
                             + " (SELECT 1\r\n"
                             + "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
                             + "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
                             + "           AND EXISTS\r\n"
                             + "         (SELECT 1\r\n"
                             + "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
                             + "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
                             + "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
                             + "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
            }
            // Filter for a specific business unit which has a scan
            if (filterForBusinessUnitSpecialScan != -1) {
                sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
                            + " where BUSINESSUNIT_ID = ? and "
                            + " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
                            + " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }
            // Exclude products with a special scan at the customer's processing business unit
            if (excludeBusinessUnitSpecialScans) {
                sqlWhere += " and not exists  (select 1 "
                            + "          from BUSINESSUNITSPECIALSCAN BUSS, "
                            + "               PRODUCTGROUP            PG, "
                            + "               CUSTOMERACTIVITIES      CA "
                            + "         where BUSS.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                            + "           and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                            + "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID "
                            + "           and CA.CUSTOMER_ID = ? "
                            + "           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) ";
            }

            // Method to filter a contract products
            if (filterForContractProduct > 0){
                sqlWhere +=  " and exists (select 1 "
                             + "          from CONTRACTPRODUCT CP "
                             + "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID "
                             + "         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                             + "         and CO.CONTRACT_ID = ? )";
            }

            // The contract, its customer link and the product line must all be current at sysdate.
            // The contract must not be terminated and its status must be approved or extended. The
            // product line must be released.
            if(filterForActiveContractsProductsForCustomerID > 0){
                sqlWhere += " and exists (select 1 "
                            + "          from CONTRACTPRODUCT CP "
                            + "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID "
                            + "         join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID "
                            + "         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                            + " 					and sysdate between CC.STARTDATE and CC.ENDDATE "
                            + "           and sysdate between CO.STARTDATE and CO.ENDDATE "
                            + "           and sysdate < CO.TERMINATIONDATE "
                            + " 					and CP.ENDDATE > sysdate "
                            + "           and CO.STATUS_ID in (?, ?) "
                            + " 					and CP.RELEASED = ? "
                            + "         	and CC.CUSTOMER_LINK_ID = ? )";
            }

            // This is like the contract filter above, but the contract must be branded. The
            // product line must be brandless or carry a brand assigned to the contract customer.
            // The two extra "Y" binds cover BRANDED and BRANDLESS.
            if (filterForActiveBrandedContractsProductsForCustomerID > 0) {
                sqlWhere += "and exists (select 1 " +
                            "                          from CONTRACTPRODUCT CP " +
                            "                          join CONTRACT CO " +
                            "                            on CO.CONTRACT_ID = CP.CONTRACT_ID " +
                            "                          join CONTRACTPRODUCTMISCELLANEOUS CPM " +
                            "                            on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
                            "                          join CONTRACTCUSTOMER CC " +
                            "                            on CC.CONTRACT_ID = CO.CONTRACT_ID " +
                            "                         where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                            "                           and sysdate between CC.STARTDATE and CC.ENDDATE " +
                            "                           and sysdate between CO.STARTDATE and CO.ENDDATE " +
                            "                           and sysdate < CO.TERMINATIONDATE " +
                            " 					and CP.ENDDATE > sysdate " +
                            "           	and CO.STATUS_ID in (?, ?) " +
                            "                  and CO.BRANDED = ? " +
                            "                           and CC.CUSTOMER_LINK_ID = ? " +
                            " 					and CP.RELEASED = ? " +
                            "                           and (CPM.BRANDLESS = ? OR exists (select 1 " +
                            "                                                                from CONTRACTCUSTOMERBRAND CCB " +
                            "                                                                join CONTRACTPRODUCTBRAND CPB " +
                            "                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
                            "                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
                            "                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)))";

            }

            // Only return the products which are linked to an ongoing work-order
            if (filterForProductsLinkedToWorkOrder){
                // The work-order SQL comes from the helper. Its placeholders are bound last: three
                // work-order statuses and the current BU, then one value each for the optional
                // stockroom, reference, customer, delivery point, department and wearer.
                DTOWorkOrderProductSelectionFilter selectionFilter = new DTOWorkOrderProductSelectionFilter();
                selectionFilter.setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
                        .setFilterForWorkOrderProcessedByCurrentBU(filterForWorkOrderProcessedByCurrentBU)
                        .setFilterForPersonalizedGarments(filterForPersonalizedGarmentWorkOrderType)
                        .setFilterForWorkOrderReference(filterForWorkOrderReference)
                        .setFilterForWorkOrderProcessingStockroom(filterForWorkOrderProcessingStockroom)
                        .setFilterForCustomer(filterForCustomer)
                        .setFilterForDeliveryPoint(filterForDeliveryPoint)
                        .setFilterForDepartment(filterForDepartment)
                        .setFilterForWearer(filterForWearer);

               sqlWhere +=  ProductTablePDHelper.getSQLStatementForProductsLinkedToWorkOrder(selectionFilter);
            }
            // Only return the products that are not sales only
            if (filterForSalesOnly == 0){
               sqlWhere +=  " and PRODUCT.SALESONLY = 'N' ";
            }
            // Set query string for #2
            String sqlStatement = sqlColumns + sqlTables + sqlWhere;

            // The PRODUCT_LINK union is only offered when no model/product type restriction is
            // set.
            if (productType != 'B') {
                alsoNotExisting = false;
            }

            ////////////////////***AlsoNotExisting Part***////////////////////
            if (alsoNotExisting) {
                // Also select codes that only exist in PRODUCT_LINK
                sqlStatement += " UNION ALL select distinct 0, 0, PRODUCT_LINK.CODE,  1, " +
                                " '', '', 'N', " +
                                getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", "
                                + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID))
                                + ", " + " 0, " + " '', '',  0, 0, 0, " + " 'N', 'N', 'N', 'N', null, 0 "
                                + " ,UPPER(PRODUCT_LINK.CODE) codex ";
                if (orderByCondition == 2) {
                    sqlStatement += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") longdescr ";
                } else if (orderByCondition == 0) {
                    sqlStatement += ", UPPER(" + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ") DESCR ";
                } else {
                    sqlStatement += ", '' as DESCR ";
                }
                sqlStatement += ",'N', 'N', 'N', 'N', 'N', null , 100, null, null, null, 'Y', null, 'N', null, 0, 0, 0, null, null, null, 'N', null, null, null, null, null, null, null, 'N', 1, 'N'";
                if (filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1)) {
                	sqlColumns += ", null ";
                }

                sqlStatement += " from PRODUCT_LINK ";
                if (productGroupID != -1) {
                    sqlStatement += ", PRODUCTGROUP ";
                }
                // Only codes not present in PRODUCT are added, so the same code is not returned
                // twice.
                sqlStatement += " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
                if (productGroupID != -1) {
                    sqlStatement += " AND PRODUCTGROUP.CODE = PRODUCT_LINK.PRODUCTGROUPCODE "
                                    + " AND PRODUCTGROUP.PRODUCTGROUP_ID = ? ";
                }

                // Code and description conditions are repeated on PRODUCT_LINK only when the main
                // WHERE clause used them. Their values are bound again further down in the same
                // loop order.
                if (sc != null && whereClause != null) {
                    for (int i = 0; i < sc.getNoConditions(); i++) {
                        if (sc.getField(i).equals("code") && whereClause.indexOf("PRODUCT.CODE") != -1) {
                            sqlStatement += " AND " + getOneWhereClause("code", "PRODUCT_LINK.CODE", sc.getRelOperator(i));
                        }
                        if (sc.getField(i).equals("description") && whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1) {
                            sqlStatement += " AND " + getOneWhereClause("description", "    " +
                                                                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())),
                                                                        sc.getRelOperator(i));
                        }
                        if (sc.getField(i).equals("longDescription") && whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1) {
                            sqlStatement += " AND " + getOneWhereClause("longDescription", getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(getSession().getCurrentLanguage().getID())),
                                            sc.getRelOperator(i));
                        }
                    }
                }
                //to run a select with productcode in order to get productID from recently selected Product_Link
                stmt1 = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
            }
            ////////////////////***end of AlsoNotExisting Part***////////////////////

            //create order by
            String orderBy = "";
            // The sort keys are the column aliases from the select, so the ORDER BY sorts both
            // branches of the union together.
            if (orderByCondition == 2) {
                orderBy += " ORDER BY longdescr, codex ";
            } else if (orderByCondition == 0) {
                orderBy += " ORDER BY descr, codex ";
            } else {
                orderBy += " ORDER BY codex";
            }

            sqlStatement = sqlStatement.concat(orderBy);
            //set query
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Bind positions are 1-based and must follow the order in which the placeholders
            // appear in the final statement. The counter always holds the last index used, so each
            // block increments it before calling setX.
            int numberOfConditions = 0;

            // Binds the variables which are part of the WHERE-Statement
            if (sqlWhere != null && sc != null) {
                // The SelectionCriteria binds start at index 1, so the counter is raised to 1 only
                // to pass it as the start index to doBindVariables.
                numberOfConditions++;
                doBindVariables(numberOfConditions, stmt, sc);
            }

            // Advance past the bind variables used by the SelectionCriteria
            if (sc != null) {
                // This undoes the start index and then advances by the number of values the
                // criteria actually bound. For example, if the criteria bound 3 values, the
                // counter becomes 3 and the next bind goes to index 4.
                numberOfConditions--;
                numberOfConditions += sc.getNoOfConditionsUsedToBindVariables();
            }

            // Sets values for Product Group
            if (productGroupID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, productGroupID);
            }

            // Filter for a the type of merchandize
            if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5) {
                // Four allowed types are turned into a single "TYPEOFMERCHANDISE <> ?". The one
                // value missing from the list is bound, checked in the order 3, 1, 2, 4, 5. For
                // example, the list {1, 2, 4, 5} binds 3. The contains() checks compare against
                // Integer, so the list must hold Integer values.
                if (allowedTypesOfMerchandize.size() == 4) {
                    // All entries in the list of possible values, except for one
                    if (!allowedTypesOfMerchandize.contains(3)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 3);
                    } else if (!allowedTypesOfMerchandize.contains(1)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 1);
                    } else if (!allowedTypesOfMerchandize.contains(2)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 2);
                    } else if (!allowedTypesOfMerchandize.contains(4)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 4);
                    } else if (!allowedTypesOfMerchandize.contains(5)) {
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, 5);
                    }
                } else {
                    // All other cases, each entry in the list needs to be bound seperately
                    for (Iterator it = allowedTypesOfMerchandize.iterator(); it.hasNext();) {
                        int value = ((Integer) it.next()).intValue();
                        numberOfConditions++;
                        stmt.setInt(numberOfConditions, value);
                    }
                }
            }
            // Filter for the soil count method
            if (allowedSoilMethods != null && !allowedSoilMethods.isEmpty()) {
                // This binds one Integer per soil-count-method placeholder, in list order, which
                // matches the IN list built for the WHERE clause.
                for (int i = 0; i < allowedSoilMethods.size(); i++) {
                    int value = ((Integer) allowedSoilMethods.get(i)).intValue();
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, value);
                }
            }
            // Sets value for Business Unit which processes the information
            if (processedBUID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, processedBUID);
            }

            // Method to filter for internal / processing
            if (filterInternalProcessingCurrentBU) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
            }
            // Sets values for Customer InternalProcessingBusinessUnit
            if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForProcessingBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
            }

            // Binds variable for filterForProcessingOrAllowedBUs
            if (filterForProcessingOrAllowedBUs) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, currentBuID);
            }

            if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }
            if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }

            if (processedBUID != -1 && customerID > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }
            // Binds customer and the business unit that invoices this customer
            if (customerID != -1) {
                if (invoicedBUID != -1) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, invoicedBUID);
                }


                if (!searchWithoutProductGroups) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, customerID);
                }
            }

            // Selection for customer data in the product list
            if (filterForPLPCustomerID > -1) {
                if (filterForCustomerDateActive != null) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, filterForCustomerDateActive);
                }
                if (filterForCustomerDateInactive != null) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, filterForCustomerDateInactive);
                }
            }

            if (filterForPriceListPerCustomer_CustomerID > -1) {
                numberOfConditions++;
                stmt.setDate(numberOfConditions, today);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);

                numberOfConditions++;
                stmt.setDate(numberOfConditions, today);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);

                numberOfConditions++;
                stmt.setDate(numberOfConditions, today);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForPriceListPerCustomer_CustomerID);
            }

            // Filter for multiple product groups
            for (Long groupID : productGroupIDs) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, groupID.longValue());
            }

            // Filter for a specific business unit which has a scan
            if (filterForBusinessUnitSpecialScan != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForBusinessUnitSpecialScan);
            }

            // Filter out the special scan products
            if (excludeBusinessUnitSpecialScans) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }

            ///////begin to set bind variables for alsoNotExisting/////////
            if (alsoNotExisting && productGroupID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, productGroupID);
            }
            if (alsoNotExisting && whereClause != null && sc != null) {
                for (int i = 0; i < sc.getNoConditions(); i++) {
                    // This condition must match the three tests used when the union text was
                    // built. Otherwise placeholders and bound values get out of step.
                    if (sc.getField(i).equals("code") && whereClause.indexOf("PRODUCT.CODE") != -1 ||
                        sc.getField(i).equals("description") && whereClause.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1 ||
                        sc.getField(i).equals("longDescription") && whereClause.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1) {

                        numberOfConditions++;
                        stmt.setObject(numberOfConditions, getBinding(i, sc));
                    }
                }
            }
            ///////end to set bind variables for alsoNotExisting/////////

            // Filter out a Contract product
            if (filterForContractProduct > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForContractProduct);
            }

            if (filterForActiveContractsProductsForCustomerID > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractApproved);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractExtended);
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForActiveContractsProductsForCustomerID);
            }

            if (filterForActiveBrandedContractsProductsForCustomerID > 0) {

                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractApproved);
                numberOfConditions++;
                stmt.setLong(numberOfConditions, statusIDContractExtended);
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
                numberOfConditions++;
                stmt.setLong(numberOfConditions, filterForActiveBrandedContractsProductsForCustomerID);
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
                numberOfConditions++;
                stmt.setString(numberOfConditions, "Y");
            }

            // The codes "10", "20" and "25" are resolved to work-order status ids through the
            // cache.
            if (filterForProductsLinkedToWorkOrder){
                numberOfConditions++;
                stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "10", getSession().getLocale()));
                numberOfConditions++;
                stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "20", getSession().getLocale()));
                numberOfConditions++;
                stmt.setLong(numberOfConditions, appServerCache.getStatusID("WO", "25", getSession().getLocale()));
                numberOfConditions++;
                stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getID());

                if( filterForWorkOrderProcessingStockroom > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForWorkOrderProcessingStockroom);
                }
                // The reference is bound only when it is non-empty. The default "" therefore adds
                // no bind.
                if( !(filterForWorkOrderReference.isEmpty()) ) {
                    numberOfConditions++;
                    stmt.setString(numberOfConditions, filterForWorkOrderReference);
                }
                if( filterForCustomer > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForCustomer);
                }
                if( filterForDeliveryPoint > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForDeliveryPoint);
                }
                if( filterForDepartment > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForDepartment);
                }
                if( filterForWearer > 0) {
                    numberOfConditions++;
                    stmt.setLong(numberOfConditions, filterForWearer);
                }

            }

            // Run the main query
            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity. The list grows with the rows read.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                oneRecordFound = true;
                long id = rs.getLong(1);
                product = setProductFields(orderByCondition, rs, filterForInternalBusinessUnitId, filterForProcessingBusinessUnitId, invoicedBUID, id);
                // An id of 0 marks a row from the PRODUCT_LINK branch. Its real id is looked up by
                // code, and the first matching row is taken.
                if (alsoNotExisting && id == 0L) {
                    stmt1.setString(1, product.getCode());
                    rs1 = stmt1.executeQuery();
                    rs1.next();
                    product.setID(rs1.getLong(1));
                }
                al.add(product);
            }
            // Nothing found for a searched product code: find out why and report it
            if (!oneRecordFound && sqlWhere.indexOf("PRODUCT.CODE = ?") >= 0) {
                // Call the calculation of the messages. This tells the user that
                // a) the product does not exist
                // b) the product exists but does not match the active filters
                String errorMsg = "";
                try {
                    // The column positions are fixed: 1 id, 2 model, 3 group id, 4 type, 5 group
                    // code, 6 pack type, 7 OR-pack contents. The supplier, when requested, comes
                    // 8th, followed by one column per other criteria field.
                    String newSql = "SELECT distinct PRODUCT.PRODUCT_ID, PRODUCT.MODEL, PRODUCT.PRODUCTGROUP_ID, PRODUCT.TYPEOFMERCHANDISE "
                                    + " ," + "PRODUCTGROUP.CODE, " +
                                    "PRODUCT.PACKTYPE, PRODUCT.ORPACKCONTENTSALLOWED ";
                    if (filterForProductPrefferedSupplierID > 0) {
                        newSql += ", PRODUCT.SUPPLIER_ID";
                    }
                    int noOfCond = sc.getNoConditions();
                    int saveIndexProductCode = 0;
                    StringBuilder result = new StringBuilder(newSql);
                    // The position of the "code" condition is remembered so that its value can be
                    // bound alone. Every other field becomes an extra select column for
                    // buildErrorMsg_Part1 to check.
                    for (int i = 0; i < noOfCond; i++) {
                        if (sc.getField(i).equals("code")) {
                            saveIndexProductCode = i;
                        } else {
                            ABSStringUtils.concatenateStringsToStringBuilder(result, ", ", getDBColumnByProperty(sc.getField(i)));
                        }
                    }
                    newSql = result.toString();
                    String newSqlTables = " FROM PRODUCT  ";
                    newSqlTables += " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
                    String newSqlWhere = " where " + getDBColumnByProperty("code") + " = ? ";
                    newSql += newSqlTables + newSqlWhere;

                    // The main result set and statement are closed before the variables are reused
                    // for the diagnostic query.
                    DbUtils.close(rs, stmt);
                    stmt = con.prepareStatement(newSql);
                    stmt.setObject(1, sc.getValue(saveIndexProductCode));
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        long realProductID = rs.getLong(1);
                        int realMerchandizeType = rs.getInt(4);
                        long realProductGroupID = rs.getLong(3);
                        String realProductGroupCode = rs.getString(5);
                        // The counter is left after the OR-pack column, so buildErrorMsg_Part1
                        // reads the supplier and criteria columns from there on.
                        int posToTakeObject = 6;
                        int realPackType = rs.getInt(posToTakeObject++);
                        int realOrPackContentsAllowed = rs.getInt(posToTakeObject++);
                        errorMsg = buildErrorMsg_Part1(sc, productGroupID, productType, allowedTypesOfMerchandize, rs, productGroups, filterForProductPrefferedSupplierID, errorMsg, noOfCond,
                                                       saveIndexProductCode, realMerchandizeType, realProductGroupID, posToTakeObject);
                        // Check if the product is part of the assortment of the processing BU
                        if (processedBUID != -1) {
                            // stmt2 is reused for each check, so any previous statement is closed
                            // before the next is prepared.
                            DbUtils.close(stmt2);
                            stmt2 = con.prepareStatement("select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
                                                         " where BUSINESSUNIT_ID = ? and  " +
                                                         "BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
                                                         " pg.PRODUCTGROUP_ID = ?  ");
                            stmt2.setLong(1, processedBUID);
                            stmt2.setLong(2, realProductGroupID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n - " + getResourceBundle(). getString("msgPDProduct14");
                            }
                        }

                        // Check whether the Productgroup is valid for the customer
                        if (!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from PRODUCTGROUPPERCUSTOMER  " +
                                                         "where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = ? and " +
                                                         " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? ");
                            stmt2.setLong(1, realProductGroupID);
                            stmt2.setLong(2, customerID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct15") + " "
                                            + realProductGroupCode + " "
                                            + getResourceBundle(). getString("msgPDProduct15_1");
                            }
                        }

                        // Check whether the customer is served by the invoicing BU
                        if (customerID != -1 && invoicedBUID != -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg " +
                                                         " where INVOICEBUSINESSUNIT_ID = ? and  " +
                                                         "CUSTOMERACTIVITIES.CUSTOMER_ID = ? and " +
                                                         " CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
                                                         " pg.PRODUCTGROUP_ID = ? ");
                            stmt2.setLong(1, invoicedBUID);
                            stmt2.setLong(2, customerID);
                            stmt2.setLong(3, realProductGroupID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct16");
                            }
                        }

                        // Filter for the supplier assortment if filter is active and the parameter are set up as needed
                        if (filterForProductSupplierID > -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT "
                                                         + "WHERE SUPPLIERPRODUCT.SUPPLIER_ID = " + filterForProductSupplierID
                                                         + " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
                                                         + " and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ? "
                                                         + " and SUPPLIERPRODUCT.ACTIVE = 'Y' ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct23");
                            } else if ("N".equals(rs2.getString(1))) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct24");
                            }
                        }
                        if (filterForUniqueBundle) {
                            errorMsg += "\n - " + getResourceBundle(). getString("msgNoProductUniqueBundle");
                        }
                        if (excludeConversionOfCustomerID > -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select PC.SOURCEPRODUCT_ID from PRODUCTCONVERSION PC WHERE PC.STARTDATE <= SYSDATE AND PC.SOURCEPRODUCT_ID = ? AND PC.STATUS <> 2 AND pc.customer_link_id = " + excludeConversionOfCustomerID + " ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgAlreadyConverted");
                            }
                        }
                        // Filter for products which are (passive/active) stock
                        if (searchForActiveOnStockProduct || searchForRecordPassiveStock) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select ACTIVE, RECORDPASSIVESTOCK from PRODUCT  WHERE PRODUCT_ID = ? ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next()) {
                                boolean isActive = "Y".equals(rs2.getString(1));
                                boolean isRecordPassiveStock = "Y".equals(rs2.getString(2));
                                if (!isActive && searchForActiveOnStockProduct) {
                                    errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct28");
                                }
                                if (!isRecordPassiveStock && searchForRecordPassiveStock) {
                                    errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct29");
                                }
                            }
                        }

                        if (filterForPriceListPerCustomer_CustomerID > -1) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement(" select 1\n"
                                                         + "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n"
                                                         + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                                                         + "                    gp.generalpricelist_id = w.generalpricelist_id and\n"
                                                         + "                    gp.active = 'Y' and \n"
                                                         + "                    ? < plc.dateinactive and\n"
                                                         + "                    plc.customer_id = ? and\n"
                                                         + "                    w.product_id = ?\n"
                                                         + "             union all\n"
                                                         + "             select 1\n"
                                                         + "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n"
                                                         + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                                                         + "                    gp.generalpricelist_id = r.generalpricelist_id and\n"
                                                         + "                    gp.active = 'Y' and \n"
                                                         + "                    ? < plc.dateinactive and\n"
                                                         + "                    plc.customer_id = ? and\n"
                                                         + "                    r.product_id = ?\n"
                                                         + "             union all\n"
                                                         + "             select 1\n"
                                                         + "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n"
                                                         + "              where plc.generalpricelist_id = gp.generalpricelist_id and\n"
                                                         + "                    gp.generalpricelist_id = s.generalpricelist_id and\n"
                                                         + "                    gp.active = 'Y' and \n"
                                                         + "                    ? < plc.dateinactive and\n"
                                                         + "                    plc.customer_id = ? and\n"
                                                         + "                    s.product_id = ? ");

                            stmt2.setDate(1, today);
                            stmt2.setLong(2, filterForPriceListPerCustomer_CustomerID);
                            stmt2.setLong(3, realProductID);
                            stmt2.setDate(4, today);
                            stmt2.setLong(5, filterForPriceListPerCustomer_CustomerID);
                            stmt2.setLong(6, realProductID);
                            stmt2.setDate(7, today);
                            stmt2.setLong(8, filterForPriceListPerCustomer_CustomerID);
                            stmt2.setLong(9, realProductID);

                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct27");
                            }
                        }
                        //In case only articles without pack, pack or or should be selected
                        if (filterForPackType == 1 && realPackType != 0) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeNoPack");
                        }
                        //In case that only products from the cleanroom lab should be selected
                        if (filterForORSCleanRoom && realPackType != 3) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeCleanroomProduct");
                        }
                        if (filterForPackType == 2 && realPackType != 0 && realPackType != 2) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeNoPackAndNoORPack");
                        }
                        if (filterForPackType == 3 && realPackType != 2) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeORPack");
                        }
                        if (filterForSterileOnORPacks == 2 && realOrPackContentsAllowed != 1 &&
                            realOrPackContentsAllowed != 3) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeNonSterileOrBoth");
                        }
                        if (filterForSterileOnORPacks == 1 && realOrPackContentsAllowed != 2 &&
                            realOrPackContentsAllowed != 3) {
                            errorMsg += "\n -  " + getResourceBundle(). getString("msgSrfProductShouldBeSterileOrBoth");
                        }
                        if (filterForMultiPlantSettings) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select pps.product_id from plantproductsettings pps where pps.product_id =? " +
                                                                    "and  pps.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " and pps.active = 'Y'");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProduct_FilterForMultiPlantSettings");
                            }
                        }

                        if (SDISupplierID > 0 && stockroomID > 0) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select 1 from stockdefinitionperitem sdi "
                                                         + "where sdi.product_id = ? "
                                                         + "and sdi.defaultsupplier_id = ? "
                                                         + "and sdi.stockroom_id = ?");
                            stmt2.setLong(1, realProductID);
                            stmt2.setLong(2, SDISupplierID);
                            stmt2.setLong(3, stockroomID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProductSDISupplier");
                            }
                        }
                        // Execute statement to check if product is coming from a special business unit scan
                        if (excludeBusinessUnitSpecialScans) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement(" select 1 "
                                                         + "          from BUSINESSUNITSPECIALSCAN BUSS, "
                                                         + "               PRODUCTGROUP            PG, "
                                                         + "               CUSTOMERACTIVITIES      CA "
                                                         + "         where BUSS.PRODUCT_ID = ? "
                                                         + "           and PG.PRODUCTGROUP_ID = ? "
                                                         + "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID "
                                                         + "           and CA.CUSTOMER_ID = ? "
                                                         + "           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID ");

                            stmt2.setLong(1, realProductID);
                            stmt2.setLong(2, realProductGroupID);
                            stmt2.setLong(3, customerID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProductNoSpecialScans");
                            }
                        }

                        // Selection whether the product is part of a defined contract
                        if (filterForContractProduct > 0){
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("SELECT CP.PRODUCT_ID "
                                                         + " FROM CONTRACTPRODUCT CP "
                                                         + " JOIN CONTRACT CO "
                                                         + "   ON CO.CONTRACT_ID = CP.CONTRACT_ID"
                                                         + " WHERE CO.CONTRACT_ID = ? "
                                                         + "  AND CP.PRODUCT_ID = ?");
                            stmt2.setLong(1, filterForContractProduct);
                            stmt2.setLong(2, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()){
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDNoContractProduct");
                            }
                        }

                        // Selection whether the product is part of an active contract of the customer
                        if (filterForActiveContractsProductsForCustomerID > 0){
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select CP.PRODUCT_ID "
                                                         + "         from CONTRACTPRODUCT CP "
                                                         + "         join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID "
                                                         + "         join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID "
                                                         + "         where CP.PRODUCT_ID = ? "
                                                         + " 					and sysdate between CC.STARTDATE and CC.ENDDATE "
                                                         + "           and sysdate between CO.STARTDATE and CO.ENDDATE "
                                                         + "           and sysdate < CO.TERMINATIONDATE "
                                                         + " 					and CP.ENDDATE > sysdate "
                                                         + "           and CO.STATUS_ID in "
                                                         + " 							(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) "
                                                         + "         and CC.CUSTOMER_LINK_ID = ?");

                            stmt2.setLong(1, realProductID);
                            // Unlike the main query, the statuses here are matched by their codes
                            // through STATUS instead of by cached ids.
                            stmt2.setString(2, "20");
                            stmt2.setString(3, "30");
                            stmt2.setLong(4, filterForActiveContractsProductsForCustomerID);
                            rs2 = stmt2.executeQuery();

                            if (!rs2.next()){
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDNoContractProductOnAllContractsForCustomer");

                            }
                        }

                        // Selection whether the product is part of an active branded contract of the customer
                        // Only returns the contract products that are brandless or stated in the brand assignment table
                        if (filterForActiveBrandedContractsProductsForCustomerID > 0) {
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select CP.PRODUCT_ID "
                                                         + "                           from CONTRACTPRODUCT CP "
                                                         + "                           join CONTRACT CO "
                                                         + "                             on CO.CONTRACT_ID = CP.CONTRACT_ID "
                                                         + "                           join CONTRACTPRODUCTMISCELLANEOUS CPM "
                                                         + "                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
                                                         + "                           join CONTRACTCUSTOMER CC "
                                                         + "                             on CC.CONTRACT_ID = CO.CONTRACT_ID "
                                                         + "                          where CP.PRODUCT_ID = ? "
                                                         + "                            and sysdate between CC.STARTDATE and CC.ENDDATE "
                                                         + "                            and sysdate between CO.STARTDATE and CO.ENDDATE "
                                                         + "                            and sysdate < CO.TERMINATIONDATE "
                                                         + " 										and CP.ENDDATE > sysdate "
                                                         + "            				and CO.STATUS_ID in "
                                                         + " 										 	(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) "
                                                         + "                            and CO.BRANDED = ? "
                                                         + "                            and CC.CUSTOMER_LINK_ID = ? "
                                                         + "                            and (CPM.BRANDLESS = ? OR exists (select 1 "
                                                         + "                                                                from CONTRACTCUSTOMERBRAND CCB "
                                                         + "                                                                join CONTRACTPRODUCTBRAND CPB "
                                                         + "                                                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
                                                         + "                                                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID "
                                                         + "                                                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))");

                            stmt2.setLong(1, realProductID);
                            stmt2.setString(2, "20");
                            stmt2.setString(3, "30");
                            stmt2.setString(4, "Y");
                            stmt2.setLong(5, filterForActiveBrandedContractsProductsForCustomerID);
                            stmt2.setString(6, "Y");
                            rs2 = stmt2.executeQuery();
                            if (!rs2.next()) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDProductNotBrandless");
                            }
                        }
                        // Selection whether the product was marked as sales only or not
                        // If marked as salesonly, it will not be shown
                        if (filterForSalesOnly == 0){
                            DbUtils.close(rs2, stmt2);
                            stmt2 = con.prepareStatement("select SALESONLY from PRODUCT where PRODUCT_ID = ? ");
                            stmt2.setLong(1, realProductID);
                            rs2 = stmt2.executeQuery();
                            if (rs2.next() &&  "Y".equals(rs2.getString(1))) {
                                errorMsg += "\n -  " + getResourceBundle(). getString("msgPDSalesOnlyProduct");
                            }
                        }
                    } else {
                        // No product has this code at all, so this single message replaces any
                        // other reason.
                        errorMsg = "\n - " + getResourceBundle(). getString("msgPDProduct17");
                    }
                } catch (Exception exx) {
                    // A failure while building the reasons is only logged. The warning is still
                    // raised with the text gathered so far.
                    ExceptionHandlerServer.handleWithLogOnly(exx, "");
                }

                // The warning is raised inside the outer try, so it passes through the handlers
                // below.
                throw new WarningException(errorMsg, "");
            }
        } catch (ProcessCancelledException pce) {
            // Do nothing, methods are finished
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // All three statement and result pairs are closed whatever happened. Closing is done
            // in its own try, so a close error does not replace the result.
            try {
                DbUtils.close(rs, stmt);
                DbUtils.close(rs1, stmt1);
                DbUtils.close(rs2, stmt2);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // This is null only when a cancellation was caught before the list was created.
        return al;
    }

    /**
     * This splits on commas and skips blank entries. For example, "12, ,7" gives [12, 7]. A token
     * that is not a number throws NumberFormatException.
     */
    private static List<Long> parseIDList(String ids) {
        List<Long> result = new ArrayList<>();
        for (String token : ids.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) {
                result.add(Long.valueOf(trimmed));
            }
        }
        return result;
    }



    /**
     * Appends one line to errorMsg for each reason the row in rs fails the requested filters, and
     * returns the extended message. posToTakeObject must point at the first filter column after
     * the supplier column; each condition other than the one at saveIndexProductCode consumes one
     * column in criteria order.
     */
    protected String buildErrorMsg_Part1(SelectionCriteria sc, long productGroupID, int productType, List<Object> allowedTypesOfMerchandize,
    		ResultSet rs, String productGroups, long filterForProductPrefferedSupplierID, String errorMsg, int noOfCond, int saveIndexProductCode, int realMerchandizeType, long realProductGroupID, int posToTakeObject) throws SQLException
    {
	// Column 2 holds the flag tested against product types 80 and 77.
	if (productType == 80 && "Y".equals(rs.getObject(2)))
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct1");
	}

	if (productType == 77 && "N".equals(rs.getObject(2)))
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct2");
	}

	// -1 means no single product group filter was requested.
	if (productGroupID != -1 && productGroupID != realProductGroupID)
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct3");
	}

	// the product is not found because the productgroup is not found that is
	// assigned to the product
	if (productGroups != null && productGroups.length() > 0 && productGroups.indexOf(String.valueOf(realProductGroupID)) < 0)
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductProductGroupsMultiple");
	}

	// The supplier column is consumed only when a supplier filter is set, which shifts the columns
	// read by the loop below.
	if (filterForProductPrefferedSupplierID > 0 && filterForProductPrefferedSupplierID != rs.getLong(posToTakeObject++))
	{
	    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProductPrefferedSupplier");
	}

	if (allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.contains(realMerchandizeType))
	{
	    // Merchandise type 5 has a message here but not in the typeOfMerchandise condition below.
	    if (realMerchandizeType == 2)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
	    else if (realMerchandizeType == 1)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
	    else if (realMerchandizeType == 3)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
	    else if (realMerchandizeType == 4)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
	    else if (realMerchandizeType == 5)
		errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct26");
	}

	// check all other conditions which are left
	for (int i = 0; i < noOfCond; i++)
	{
	    // The product code condition has no column of its own, so it is skipped without advancing
	    // posToTakeObject.
	    if (saveIndexProductCode != i)
	    {
		if (sc.getField(i).equals("pack"))
		{
		    if (!((String) sc.getValue(i)).equals(rs.getString(posToTakeObject)))
		    {
			if ("Y".equals(sc.getValue(i)))
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct4");
			else
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct5");
		    }
		}
		else if (sc.getField(i).equals("typeOfMerchandise"))
		{
		    int realTOM = rs.getInt(posToTakeObject);
		    int fixedTOM = (Integer) sc.getValue(i);
		    // Relational operator 1 is treated as requiring equality and 2 as requiring
		    // inequality, the same as for product_id below.
		    if ((realTOM == fixedTOM && sc.getRelOperator(i) == 2)
			    || (realTOM != fixedTOM && sc.getRelOperator(i) == 1))
		    {
			if (realTOM == 2)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct6");
			else if (realTOM == 1)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct7");
			else if (realTOM == 3)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct8");
			else if (realTOM == 4)
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct9");
		    }
		}
		else if (sc.getField(i).equals("active"))
		{
		    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject)))
		    {
			if ("Y".equals(sc.getValue(i)))
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct10");
			else
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct11");
		    }
		}
		else if (sc.getField(i).equals("code"))
		{
		    // don't care at the present
		}
		else if ("product_id".equals(sc.getField(i)))
		{
		    long filteredProductID = (Long) sc.getValue(i);
		    if ((filteredProductID != rs.getLong(posToTakeObject) && sc.getRelOperator(i) == 1)
			    || (filteredProductID == rs.getLong(posToTakeObject) && sc.getRelOperator(i) == 2))
		    {
			errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct12");
		    }
		}
		else if (sc.getField(i).equals("recordPassiveStock"))
		{
		    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getString(posToTakeObject)))
		    {
			if ("Y".equals(sc.getValue(i)))
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct22");
			else
			    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct21");
		    }
		}
		else
		{
		    // Fields with no specific handling report the database column and the row's value.
		    errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByPropertyName(sc.getField(i)) + ":"
			    + rs.getObject(posToTakeObject);
		}

		// Advances for every handled condition, including code, which reads nothing.
		posToTakeObject++;
	    }

	}

	if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5)
	{
	}

	return errorMsg;
    }
    

    /**
     * Maps one result-set row to a Product, reading columns strictly in sequence from index 2. Any
     * change to the query's column order or count must be matched here, or every later field
     * shifts by the difference.
     */
    private Product setProductFields(int orderByCondition, ResultSet rs, long filterForInternalBusinessUnitId, long filterForProcessingBusinessUnitId, long invoiceBuID, long id) throws SQLException
    {
	int idx = 2;
	int packType = rs.getInt(idx++);

	PersistentObject object;

	// Pack types 2 and 3 yield a ProductORPack so the sterile value read further down can be
	// stored; every other pack type yields a plain Product.
	if ((packType == 2) || (packType == 3))
	{
		object = new ProductORPack(id);
	}
	else
	{
		object = new Product(id);
	}

	((Product) object).setPackType(packType);
	((Product) object).setCode(rs.getString(idx++));
	((Product) object).setTypeOfMerchandise(rs.getInt(idx++));

	Color color = new Color();
	color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	((Product) object).setColor(color);

	Fabric fabric = new Fabric();
	fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	((Product) object).setFabric(fabric);

	((Product) object).setModel("Y".equals(rs.getString(idx++)));

	// Only one of the two description columns is used. With orderByCondition 2 the first is
	// skipped and the second becomes the long description; otherwise the first becomes the
	// description and the second is skipped. Both branches advance idx by two.
	if (orderByCondition == 2)
	{
	    idx++;
	    ((Product) object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	}
	else
	{
	    ((Product) object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	    idx++;
	}

	((Product) object).setSizeType(new SizeType(rs.getLong(idx++)));
	((Product) object).getSizeType().setCode(rs.getString(idx++));
	((Product) object).getSizeType().setDescription(rs.getString(idx++));

	((Product) object).setSoilCountMethod(rs.getInt(idx++));
	long wpID = rs.getLong(idx++);
	((Product) object).setWashingProcess(rs.wasNull() ? null : new WashingProcess(wpID));
	((Product) object).setPutUpType(rs.getInt(idx++));
	((Product) object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
	((Product) object).setActive("Y".equals(rs.getString(idx++)));
	((Product) object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
	((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));

	Timestamp exportDate = rs.getTimestamp(idx++);
	((Product) object).setExportDate(rs.wasNull() ? null : exportDate);

	((Product) object).setSquareMeters(rs.getDouble(idx++));
	// skip two columns that are not mapped here
	idx += 2;

	((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));

	((Product) object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));

	((Product) object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));

	((Product) object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));

	((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));

	// A null or zero grade id both mean no default grade. The residual value scheme below treats
	// only null as absent, so an id of 0 still creates a scheme.
	long idGrade = rs.getLong(idx++);

	((Product) object).setDefaultQualityGrade(!rs.wasNull() && idGrade != 0 ? new QualityGrade(idGrade) : null);

	((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));

	long idResidualValue = rs.getLong(idx++);
	((Product) object).setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(idResidualValue));

	idGrade = rs.getLong(idx++);
	((Product) object).setDefaultSalesGrade(!rs.wasNull() && idGrade != 0 ? new QualityGrade(idGrade) : null);

	idGrade = rs.getLong(idx++);
	((Product) object).setDefaultMountingGrade(!rs.wasNull() && idGrade != 0 ? new QualityGrade(idGrade) : null);
	((Product) object).setActive("Y".equalsIgnoreCase(rs.getString(idx++)));

	// The column is always consumed to keep idx aligned, even when the object is a plain Product
	// and the value is dropped.
	int sterile = rs.getInt(idx++);

	if (!rs.wasNull() && object instanceof ProductORPack)
	{
	    ((ProductORPack) object).setSterile(sterile);
	}

	((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
	((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));

	((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));

	// A null minimum or maximum delivery quantity is stored as 0.
	int res = rs.getInt(idx++);
	((Product) object).setMinQtyToDeliver(rs.wasNull() ? 0 : res);

	res = rs.getInt(idx++);
	((Product) object).setMaxQtyToDeliver(rs.wasNull() ? 0 : res);

	long mrpCodeID = rs.getLong(idx++);
	((Product) object).setMrpCode(rs.wasNull() ? null : new MRPCode(mrpCodeID));

	((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
	((Product) object).getProductGroup().setCode(rs.getString(idx++));
	((Product) object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
	((Product) object).getProductGroup().setDescription(rs.getString(idx++));
	((Product) object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
	((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
	((Product) object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

	long defaultStockroomID = rs.getLong(idx++);

	// With no default stockroom, its code and name columns are still skipped so that the columns
	// after them stay in position.
	if (rs.wasNull())
	{
	    ((Product) object).setDefaultStockroom(null);
	    idx += 2;
	}
	else
	{
	    ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
	    ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
	    ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
	}

	((Product) object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
	((Product) object).setAllowPreWash(rs.getInt(idx++));
	((Product) object).setSalesOnly("Y".equals(rs.getString(idx)));

	// The legacy code is set only when both business unit filters are given, e.g. processing 7,
	// internal 3, invoice 9 gives "7*3*9".
	if ((filterForInternalBusinessUnitId != -1) && (filterForProcessingBusinessUnitId != -1))
	{
	    ((Product) object).getProductGroup().setLegacyProductGroupCode(
		    filterForProcessingBusinessUnitId + "*" + filterForInternalBusinessUnitId + "*" + invoiceBuID);
	}

	return (Product) object;
    }

    // Returns the value of the condition on the given field and removes that condition from the criteria
    protected Object calculateFilterValue(SelectionCriteria sc, String filterName)
    {
	// Returns null when sc is null or has no condition on filterName. Otherwise the condition is
	// removed from sc, so a second call for the same field returns null unless sc held more than
	// one.
	SelectionCriteria.ConditionObject co = null;
	Object filterValue = null;

	if (sc != null)
	{
	    co = sc.getConditionForField(filterName);
	}

	if (co != null)
	{
	    filterValue = co.value;
	    sc.removeCondition(co);
	}

	return filterValue;
    }


    /** {@inheritDoc} */
    @Override
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PersistentObject object = null;
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The product description subselect appears twice because the result is read once as
            // the short and once as the long description; the color description uses language 1
            // while the others use the session language.
            String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, POP.STERILE, PRODUCT.CODE, " +
                    " PRODUCT.TYPEOFMERCHANDISE, " +
                    getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(1)) + ", " +
                    getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID))+", " +
                    " PRODUCT.MODEL, " +
                    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " +
                    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " +
                    " PRODUCT.SIZETYPE_ID, PRODUCT.SOILCOUNTMETHOD," +
                    " PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, " +
                    " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION," +
                    " PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS," +
                    " PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC," +
                    " PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID," +
                    " PRODUCT.LOTNUMBERREQUIRED , PRODUCT.PACKTYPE, PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED," +
                    " PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID ," +
                    " PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM, " +
                    " UPPER(" +
                    getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc, " +
                    " A.ACTIVITY_ID, A.CODE, " +
                    " UPPER(" +
                    getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc, " +
                    " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME " +
                    ", PRODUCT.PACK, PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.BULKPACKINGACTIVESTOCKTYPE " + (hasUniqueItemServiceModule ? ", PUIS.TYPE" : "");

            String sqlTables = " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                    " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
                    " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
                    " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID" +
                    (hasUniqueItemServiceModule ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : " ") + " where PRODUCT.CODE = ?";
            String sqlStatement = sqlColumns + sqlTables;

            if(searchForNotExisting) {
                // When enabled, codes that exist only in PRODUCT_LINK come back as a row whose
                // first column is 0, which is how the reader below tells them apart from real
                // products.
                sqlStatement += " UNION ALL select distinct 0, null, PRODUCT_LINK.CODE, " +
                        " 1, " +
                        " '', " +
                        " '', " +
                        " 'N', " +
                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        " 0, 0, 0, 0, " +
                        " 'N', 'N', 'N', 'N'," +
                        " null, 0 ,'N', 'N', 'N', 'N', 'N', 0 , 100," +
                        " null, null, 'N', 0," +
                        " null, 0, 0, 0," +
                        " null, null," +
                        " null, 'N', null, null," +
                        " null, null," +
                        " null, null," +
                        " null, 'N', 'N'," +
                        " 0, 0 " + (hasUniqueItemServiceModule ? ", null " : "") +
                        " from PRODUCT_LINK " +
                        " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, productCode);

            rs = stmt.executeQuery();
            // Only the first row is used; with the union enabled, a real product row and a
            // placeholder row cannot both match, since placeholders exclude codes already present
            // in PRODUCT.
            if (!rs.next()) {
                //Product not found
                return null;
            }
            // Every read below advances idx, so the order of the setters must follow the column
            // order of sqlColumns exactly; adding or removing a column in one place means doing
            // the same in the other.
            int idx = 1;

            long id = rs.getLong(idx++);
            // A zero id marks a PRODUCT_LINK placeholder row; the link id is fetched separately
            // and returned as a bare Product with no other fields set.
            if (searchForNotExisting && id == 0) {
                DbUtils.close(stmt);
                // The earlier statement is closed before being replaced so it is not left open;
                // the finally block then closes the new statement and result set.
                stmt = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
                stmt.setString(1, productCode);

                DbUtils.close(rs);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    object = new Product(rs.getLong(1));
                    return (Product) object;
                }
                return null;
            }

            // Sterile comes from the outer join on PRODUCTORPACK, so a null value means there is
            // no matching pack row and a plain Product is built instead of a ProductORPack.
            int sterile = rs.getInt(idx++);
            //if sterile information is null, this is not a OrPack product.
            if (rs.wasNull()) {
                object = new Product(id);
            } else {
                object = new ProductORPack(id);
                ((ProductORPack)object).setSterile(sterile);
            }
            ((Product)object).setCode(rs.getString(idx++));
            ((Product)object).setTypeOfMerchandise(rs.getInt(idx++));
            Color color = new Color();
            color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).setColor(color);
            Fabric fabric = new Fabric();
            fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).setFabric(fabric);
            ((Product)object).setModel("Y".equals(rs.getString(idx++)));
            ((Product)object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).setSizeType(new SizeType(rs.getLong(idx++)));
            ((Product)object).setSoilCountMethod(rs.getInt(idx++));
            // wasNull is checked right after the read because getLong returns 0 for SQL null,
            // which would otherwise look like a real id.
            long wpID = rs.getLong(idx++);
            if(rs.wasNull())
              ((Product)object).setWashingProcess(null);
            else
              ((Product)object).setWashingProcess(new WashingProcess(wpID));
            ((Product)object).setPutUpType(rs.getInt(idx++));
            ((Product)object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
            ((Product)object).setActive("Y".equals(rs.getString(idx++)));
            ((Product)object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
            ((Product)object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
            // getTimestamp already returns null for SQL null; the wasNull check keeps the same
            // meaning explicit.
            Timestamp exportDate = rs.getTimestamp(idx++);
            ((Product)object).setExportDate(rs.wasNull()?null:exportDate);
            ((Product)object).setSquareMeters(rs.getDouble(idx++));
            ((Product)object).setMountingProduct("Y".equals(rs.getString(idx++)));
            ((Product)object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
            ((Product)object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
            ((Product)object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
            ((Product)object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));

            // A null and a zero id are both treated as no grade; the same rule applies to the
            // sales and mounting grades below.
            long idGrade = rs.getLong(idx++);
            if (rs.wasNull() || idGrade == 0)
              ((Product)object).setDefaultQualityGrade(null);
            else
              ((Product)object).setDefaultQualityGrade(new QualityGrade(idGrade));

            ((Product)object).setPercentageFirstDelivery(rs.getInt(idx++));

            idGrade = rs.getLong(idx++);
            if (rs.wasNull() || idGrade == 0)
              ((Product)object).setDefaultSalesGrade(null);
            else
              ((Product)object).setDefaultSalesGrade(new QualityGrade(idGrade));

            idGrade = rs.getLong(idx++);
            if (rs.wasNull() || idGrade == 0)
              ((Product)object).setDefaultMountingGrade(null);
            else
              ((Product)object).setDefaultMountingGrade(new QualityGrade(idGrade));

            ((Product)object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
            ((Product)object).setPackType(rs.getInt(idx++));
            ((Product)object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
            ((Product)object).setOrPackContentsAllowed(rs.getInt(idx++));
            // A null minimum or maximum delivery quantity is stored as 0.
            int res = rs.getInt(idx++);
            if (rs.wasNull()) {
                ((Product)object).setMinQtyToDeliver(0);
            } else {
                ((Product)object).setMinQtyToDeliver(res);
            }
            res = rs.getInt(idx++);
            if (rs.wasNull()) {
                ((Product)object).setMaxQtyToDeliver(0);
            } else {
                ((Product)object).setMaxQtyToDeliver(res);
            }
            long mrpCodeID = rs.getLong(idx++);
            if(rs.wasNull())
              ((Product)object).setMrpCode(null);
            else
              ((Product)object).setMrpCode(new MRPCode(mrpCodeID));

            //Product Group
            ((Product)object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
            ((Product)object).getProductGroup().setCode(rs.getString(idx++));
            ((Product)object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
            ((Product)object).getProductGroup().setDescription(rs.getString(idx++));
            ((Product)object).getProductGroup().setAllDescriptions(pdProductGroup.getAllDescriptions(((Product)object).getProductGroup().getID()));

            //activity
            ((Product)object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
            ((Product)object).getProductGroup().getActivity().setCode(rs.getString(idx++));
            ((Product)object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

            //Default Stockroom
            long defaultStockroomID = rs.getLong(idx++);
            // When there is no default stockroom the joined code and name columns are still in the
            // row, so idx is moved past both to keep the following columns aligned.
            if(rs.wasNull()) {
                ((Product)object).setDefaultStockroom(null);
                idx++;
                idx++;
            } else {
                ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
                ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
            }

            ((Product)object).setPack("Y".equals(rs.getString(idx++)));
            ((Product)object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
            ((Product)object).setAllowPreWash(rs.getInt(idx++));
            ((Product)object).setBulkPackingActiveStockType(rs.getInt(idx++));
            // The type column is only present in the query when the module is on, so it is read
            // only under the same condition, as the last column, without advancing idx.
            if (hasUniqueItemServiceModule) {
                ((Product)object).setUniqueItemService(new ProductUniqueItemService(((Product)object).getID()));
                ((Product)object).getUniqueItemService().setType(rs.getInt(idx));
            }
            ((Product) object).setAllModificationGroups(loadAllModificationGroups(((Product) object).getID()));

            return (Product)object;
        } catch (Exception e) {
            // Exceptions are passed to the handler; if it returns instead of throwing, control
            // falls through to the final return, which gives back whatever object was built so
            // far, possibly partly filled or null.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on every exit path, including the early returns, so result set and statement
            // are always closed; the connection belongs to the transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }
        return (Product)object;
    }

    /** {@inheritDoc} 
     * @throws obvatia.exceptions.ServerArchipelException 
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Passing -1 delegates to the two-argument overload.
        return getCollection(sc, -1);
    }

   

    /**
     * Returns all non-model products, ordered by code, each with its turnover groups and
     * descriptions in the session's current language. A lookup failure is passed to
     * ExceptionHandlerServer, and null is returned if the handler does not throw.
     */
    @Override
    public ArrayList getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Product product = new Product();
        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        String crtLanguageID = String.valueOf(languageID);

        try {
        
            // Column order is the contract with the index-based reads below. Columns 1 to 10 hold
            // the product fields. Each turnover group then takes three columns: id, code and
            // description. For example, rent is 11 to 13 and rent-not-returned is 38 to 40. Adding
            // or moving a column shifts every later index.
            String sqlColumns = " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, " 
                + " PRODUCT.ACTIVE, PRODUCT.MODEL, PRODUCT.RECORDPASSIVESTOCK, PRODUCT.TYPEOFMERCHANDISE, " 
                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " 
                + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) 
                + ", " // also use instead of long desc !
                + " PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, "
                + " PRODUCT.RENTTURNOVERGROUP_ID,RENT_TG.CODE,"
                + getCFsDescriptionSubSelect("RENT_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Rent
                + " PRODUCT.WASHTURNOVERGROUP_ID,WASH_TG.CODE,"
                + getCFsDescriptionSubSelect("WASH_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " //  Wash
                + " PRODUCT.REPLACEMENTTURNOVERGROUP_ID, REPLACE_TG.CODE,"
                + getCFsDescriptionSubSelect("REPLACE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Replace
                + " PRODUCT.SALESTURNOVERGROUP_ID, SALES_TG.CODE,"
                + getCFsDescriptionSubSelect("SALES_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Sales
                + " PRODUCT.LOSSTURNOVERGROUP_ID, LOSS_TG.CODE, "
                + getCFsDescriptionSubSelect("LOSS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Loss
                + " PRODUCT.ADVANCETURNOVERGROUP_ID, ADVANCE_TG.CODE, "
                + getCFsDescriptionSubSelect("ADVANCE_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Advance
                + " PRODUCT.CORRECTIONSTURNOVERGROUP_ID, CORRECTIONS_TG.CODE, "
                + getCFsDescriptionSubSelect("CORRECTIONS_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Corrections
                + " PRODUCT.WASHCOGTURNOVERGROUP_ID,WASHCOG_TG.CODE,"
                + getCFsDescriptionSubSelect("WASHCOG_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " //  WashCOG
                + " PRODUCT.LOANTURNOVERGROUP_ID, LOAN_TG.CODE, "
                + getCFsDescriptionSubSelect("LOAN_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + ", " // Loan
                + " PRODUCT.RENTNOTRETTURNOVERGROUP_ID, RENTNOTRET_TG.CODE, "
                + getCFsDescriptionSubSelect("RENTNOTRET_TG.TURNOVERGROUP_ID", "TURNOVERGROUP", crtLanguageID)
                + " "; // RentNotRet
        
        // Left outer joins keep products whose turnover group ids are null. Those rows carry null
        // id, code and description in the group's three columns.
        String sqlTables = " from PRODUCT "
                + " left outer join TURNOVERGROUP RENT_TG on PRODUCT.RENTTURNOVERGROUP_ID = RENT_TG.TURNOVERGROUP_ID" // joins
                + " left outer join TURNOVERGROUP WASH_TG on PRODUCT.WASHTURNOVERGROUP_ID = WASH_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP REPLACE_TG on PRODUCT.REPLACEMENTTURNOVERGROUP_ID = REPLACE_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP SALES_TG on PRODUCT.SALESTURNOVERGROUP_ID = SALES_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP LOSS_TG on PRODUCT.LOSSTURNOVERGROUP_ID = LOSS_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP ADVANCE_TG on PRODUCT.ADVANCETURNOVERGROUP_ID = ADVANCE_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP CORRECTIONS_TG on PRODUCT.CORRECTIONSTURNOVERGROUP_ID = CORRECTIONS_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP WASHCOG_TG on PRODUCT.WASHCOGTURNOVERGROUP_ID = WASHCOG_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP LOAN_TG on PRODUCT.LOANTURNOVERGROUP_ID = LOAN_TG.TURNOVERGROUP_ID"
                + " left outer join TURNOVERGROUP RENTNOTRET_TG on PRODUCT.RENTNOTRETTURNOVERGROUP_ID = RENTNOTRET_TG.TURNOVERGROUP_ID "; 
        
        // Only rows with MODEL = 'N' are returned, so model products never appear here, whatever
        // the criteria.
        String sqlWhere = " where PRODUCT.MODEL = 'N' ";
        
        // add passed where
        String whereClause = this.getSQLWhere(sc);
        // The caller's conditions are always ANDed after the model filter, so they can narrow the
        // result but never widen it.
        if (whereClause != null) {
            sqlWhere += " and " + whereClause;
        }
        String sqlStatement = sqlColumns + sqlTables + sqlWhere; 
        
        sqlStatement = sqlStatement.concat(" ORDER BY PRODUCT.CODE");
                    
            // The statement text is rebuilt on every call because the where clause depends on the
            // criteria.
            stmt = con.prepareStatement(sqlStatement);
            
            // value of bind variables
            if (whereClause != null) {
                // Binding happens only when getSQLWhere produced a clause, because the
                // placeholders come from that clause. Binding must happen before execution.
                doBindVariables(stmt, sc);
            }

            // execute
            rs = stmt.executeQuery();

            // array list
            al = new ArrayList(rs.getFetchSize());
            // Each row builds a new Product, so no state carries over between rows.
            while (rs.next()) {
                product = new Product(rs.getLong(1));   
                product.setCode(rs.getString(2));
                // Flag columns are true only for the exact value "Y". Null or any other value
                // reads as false.
                product.setActive("Y".equals(rs.getString(3)));
                product.setModel("Y".equals(rs.getString(4)));
                product.setRecordPassiveStock("Y".equals(rs.getString(5)));
                product.setTypeOfMerchandise(rs.getInt(6));
                    product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(7)));
                    // The long description is filled from the same subselect as the short
                    // description, so both hold the same text.
                    product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(8)));
                product.setSystemUserID(rs.getLong(9));
                product.setTimestamp(rs.getTimestamp(10));

                    // TURNOVERGROUP rent
                    TurnoverGroup rentTG = new TurnoverGroup(rs.getLong(11));
                    // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                    // group from id 0. It must be called right after getLong(11), before any other
                    // column is read.
                    if (!rs.wasNull()) {
                        rentTG.setCode(rs.getString(12));
                        rentTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(13)));
                        // Rent, loss, advance, corrections, loan and rent-not-returned are set on
                        // the product only when their id is not null.
                        product.setRentTurnoverGroup(rentTG);                        
                    }
                    // TURNOVERGROUP wash
                    TurnoverGroup washTG = new TurnoverGroup(rs.getLong(14));
                    // This check refers to column 14 only because no other column is read between
                    // it and the getLong call.
                    if (!rs.wasNull()) {
                        washTG.setCode(rs.getString(15));
                        washTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(16)));
                    }
                    // Wash, replacement, sales and washCOG are set on the product even when their
                    // id is null. In that case the product gets a group built from id 0 with no
                    // code or description.
                    product.setWashTurnoverGroup(washTG);                        
                    // TURNOVERGROUP REPLACE
                    TurnoverGroup replaceTG = new TurnoverGroup(rs.getLong(17));
                    if (!rs.wasNull()) {
                        replaceTG.setCode(rs.getString(18));
                        replaceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(19)));
                    }
                    product.setReplacementTurnoverGroup(replaceTG);                        
                    // TURNOVERGROUP SALES
                    TurnoverGroup salesTG = new TurnoverGroup(rs.getLong(20));
                    if (!rs.wasNull()) {
                        salesTG.setCode(rs.getString(21));
                        salesTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(22)));
                    }
                    product.setSalesTurnoverGroup(salesTG);                        
                    // TURNOVERGROUP LOSS
                    TurnoverGroup lossTG = new TurnoverGroup(rs.getLong(23));
                    if (!rs.wasNull()) {
                        lossTG.setCode(rs.getString(24));
                        lossTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(25)));
                        product.setLossTurnoverGroup(lossTG);
                    }
                    // TURNOVERGROUP ADVANCE
                    TurnoverGroup advanceTG = new TurnoverGroup(rs.getLong(26));
                    if (!rs.wasNull()) {
                        advanceTG.setCode(rs.getString(27));
                        advanceTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(28)));
                        product.setAdvanceTurnoverGroup(advanceTG);
                    }
                    // TURNOVERGROUP CORRECTIONS
                    TurnoverGroup correctionsTG = new TurnoverGroup(rs.getLong(29));
                    if (!rs.wasNull()) {
                        correctionsTG.setCode(rs.getString(30));
                        correctionsTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(31)));
                        product.setCorrectionsTurnoverGroup(correctionsTG);
                    }
                    // TURNOVERGROUP WASHCOG
                    TurnoverGroup washCOGTG = new TurnoverGroup(rs.getLong(32));
                    if (!rs.wasNull()) {
                        washCOGTG.setCode(rs.getString(33));
                        washCOGTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(34)));
                    }
                    product.setWashCOGTurnoverGroup(washCOGTG);                        
                    // TURNOVERGROUP LOAN
                    TurnoverGroup loanTG = new TurnoverGroup(rs.getLong(35));
                    if (!rs.wasNull()) {
                        loanTG.setCode(rs.getString(36));
                        loanTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(37)));
                        product.setLoanTurnoverGroup(loanTG);
                    }
                    // TURNOVERGROUP RENTNOTRET
                    TurnoverGroup rentNotRetTG = new TurnoverGroup(rs.getLong(38));
                    if (!rs.wasNull()) {
                        rentNotRetTG.setCode(rs.getString(39));
                        rentNotRetTG.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(40)));
                        product.setRentNotRetTurnoverGroup(rentNotRetTG);                        
                    }
                    
                    al.add(product);
                }
            // The list is empty, not null, when no product matches.
            return al;
                
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // The result set and statement are closed on every path, including after an exception.
            DbUtils.close(rs, stmt);
        }
    }


/**
 * Delegates with a null third argument and adds no filtering of its own.
 */
@Override
public ArrayList getCollection(SelectionCriteria sc, long buID)
            throws ServerArchipelException {
    
        return getCollection(sc, buID, null);
    }



	/**
	 * Loads products, optionally filtered by sc, business unit and plant. Each row is either added
	 * as a Product or passed through tableRowHelper.mapObjectToRow first. On SQLException the
	 * error is handled and null is returned instead of a list.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc, long buID,
			ITableRowHelper tableRowHelper) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Product product = new Product();

		Language crtLanguage = getSession().getCurrentLanguage();
		long languageID = crtLanguage.getID();
		String crtLanguageID = String.valueOf(languageID);
		boolean selectOnlyCurrentPlant = false;
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
		// Under US tax definition the taxable country is looked up from the current plant's
		// country, otherwise the single default is used. A null country drops the tax join and
		// selects three null placeholder columns instead.
		Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit()
						.getPlant().getCountry().getID(), false) : pdCountry
						.getTaxableCountry(); 

		boolean hasAmtSort = false;
		boolean hasMicross = false;
		boolean hasBDE = false;
    	int minMaxQtyToDeliverSetting=0;

    	try{
			// A settings lookup failure is only logged and treated as 0, which leaves out the
			// MIN/MAXQTYTODELIVER columns.
			minMaxQtyToDeliverSetting=systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
		}catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			minMaxQtyToDeliverSetting=0;
		}

			// selectOnlyForPlant is a pseudo-condition and not a real column. It must be removed
			// from sc before getSQLWhere/doBindVariables run, and it is turned into the
			// PLANTPRODUCTSETTINGS join with a plant bind parameter.
			if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
				selectOnlyCurrentPlant = true;
				sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
			}
			
		boolean forCentralStockRoom = false;
		
		// forCentralStockRoom is also a pseudo-condition. Removing it here keeps it out of the
		// generated WHERE, and it adds four stockroom columns after the ranking columns.
		if(sc != null && sc.getConditionForField("forCentralStockRoom") != null){
			forCentralStockRoom = true;
			sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
		}
		
			hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
			hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
			hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);

		try {
			String sqlColumns = " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT.PACKINGSEQUENCE,  PRODUCT.PACKINGAMOUNT, PRODUCT.ACTIVE, PRODUCT.GARMENTSET, PRODUCT.PACK, PRODUCT.MODEL, "
					+ " PRODUCT.OCCUPANCYRELATED, PRODUCT.SPECIALSIZE, PRODUCT.VOLUMEUNITS, PRODUCT.THEORETICALWEIGHT,  PRODUCT.LEGACYPRODUCTCODE,  PRODUCT.SOILCOUNTMETHOD, PRODUCT.RECORDPASSIVESTOCK, "
					+ " PRODUCT.TYPEOFMERCHANDISE, PRODUCT.MINIMUMTURNAROUND, "
					+ " PRODUCT.AUTOREPLACEMENT, PRODUCT.SHORTDESCRIPTION, PRODUCT.ALLOWONEOFFORDERINGONRA, PRODUCT.CODETAPEPLACEMENT_ID, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
							crtLanguageID)
					+ ", "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
							crtLanguageID) + ", " + " PRODUCT.FABRIC_ID, FABRIC.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC",
							crtLanguageID) + ", " + " PRODUCT.COLOR_ID, COLOR.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR",
							crtLanguageID) + ", "
					+ " PRODUCT.SUPPLIER_ID, SUPPLIER.SUPPLIERNUMBER, SUPPLIER.NAME, "
					+ " PRODUCT.SIZETYPE_ID, SIZETYPE.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE",
							crtLanguageID) + ", " + " PRODUCT.WASHINGPROCESS_ID, WASHINGPROCESS.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS",
							crtLanguageID) + ", " + " PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP",
							crtLanguageID) + ", " +
						" PRODUCT.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID",
							"WEIGHINGCATEGORY", crtLanguageID) + ", "
					+ " PRODUCT.PARENTPRODUCT_ID, a.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID",
							"PRODUCT", crtLanguageID) + ", "
					+ " PRODUCT.REGISTRATIONUNIT_ID, REGISTRATIONUNIT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID",
							"REGISTRATIONUNIT", crtLanguageID) + ", "
					+ " PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, "
					+ " a.PRODUCTGROUP_ID, PRODUCTGROUPa.CODE, "
					+ getCFsDescriptionSubSelect("a.PRODUCTGROUP_ID", "PRODUCTGROUP",
							crtLanguageID) + ", " +
						" a.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORYa.CODE, "
					+ getCFsDescriptionSubSelect("a.WEIGHINGCATEGORY_ID",
							"WEIGHINGCATEGORY", crtLanguageID) + ", "
					+ " PRODUCT.INVOICECOLUMN, "
					+ " PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, "
					+ " PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, PRODUCT.LOSSTURNOVERGROUP_ID, "
					+ " PRODUCT.MAXWASHES, PRODUCT.UNIQUEPOOLITEM, PRODUCT.PUTUPTYPE, PRODUCT.EXCHANGEMETHOD, PRODUCT.EANNUMBER, "
					+ " PRODUCT.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, " +
						" PRODUCT.FULFILLMENTGROUP, PRODUCT.STOREACTIVESTOCKLOCATION, "
					+ " PRODUCT.MISPRODUCT_ID, MISPRODUCT.CODE, "
					+ " PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS, ";
			// When MICROSS is off, nine literal zeros stand in for the nine pdm columns, so later
			// column positions stay the same. The reader skips them with idx += 9.
			if (hasMicross)
				sqlColumns += " pdm.PRODUCT_ID, pdm.STORAGELINE, pdm.OVERFLOWLINE, pdm.OVERFLOWLINE2, pdm.CLEANLINE, "
						+ " pdm.AMBERWEIGHT, pdm.REDWEIGHT, pdm.OVERWEIGHT, pdm.DRYPROGRAM ";
			else
				sqlColumns += " 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
				sqlColumns += ", PRODUCT.MAXCARTQTY, " 
					+ " PRODUCT.ADVANCETURNOVERGROUP_ID , PRODUCT.CORRECTIONSTURNOVERGROUP_ID, PRODUCT.OPTIMAFACTOR, " 
					+ " PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID",
							"RESIDUALVALUESCHEME", crtLanguageID) + "  , PRODUCT.ABCCODE, null, ";
			// The BDE off branch selects 0 rather than NULL. The reader therefore sees a non-null
			// 0 and creates ProvisionGroup(0) instead of leaving it null.
			if (hasBDE)
				sqlColumns += " provgr.PROVISIONGROUP_ID";
			else
				sqlColumns += " 0 ";
				sqlColumns += " , PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID ";
				sqlColumns += " , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID ";
				sqlColumns += " , PRODUCT.DELIVERFROMONPICKLISTRSC ";
				sqlColumns += " , PRODUCT.ALTERNATIVESIZERESERVATION ";
			if (country != null)
				sqlColumns += ", TAXGROUP.TAXGROUP_ID, TAXGROUP.CODE,TAXGROUP.DESCRIPTION ";
			else
				sqlColumns += ", null, null, null ";
				// Column order from here must match the tail of the row reader. The optional
				// stockroom (4) and min/max quantity (2) blocks sit between the ranking and
				// LOANTURNOVERGROUP_ID and are guarded by the same flags on both sides.
				sqlColumns += ", PRODUCT.REMARK, PRODUCT.REMARKFORWEB " 
					+ " , PRODUCT.PRODUCTRANKING_ID, PRODUCTRANKING.RANKING "; if(forCentralStockRoom) sqlColumns += ", PRODUCT.DEFAULTSTOCKROOM_ID, PRODUCT.FIXEDSTOCKROOM, S.CODE, S.NAME ";
					if(minMaxQtyToDeliverSetting==1)sqlColumns+=", PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER ";
					sqlColumns+=", PRODUCT.LOANTURNOVERGROUP_ID, PRODUCT.EXTRABAG, PRODUCT.SALESONLY, PRODUCT.BULKPACKINGACTIVESTOCKTYPE, PRODUCT.MMPDEFAULTPERCENTAGE, PRODUCT.AUTOSOIL, PRODUCT.MATERIALLOSSPROTECTION ";

			// The left outer joins come before the comma-separated table list, because each join
			// attaches to the table immediately preceding it. Moving PRODUCT a after its joins
			// would rebind PRODUCTGROUPa, WEIGHINGCATEGORYa and provgr.
			String sqlTables = " from PRODUCT "
					+ " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
					+ " left outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "
					+ " left outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
					+ " left outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "
					+ " left outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID "
					+ " left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID "
					+ ((country != null) ? ("left outer join (PRODUCTTAX join TAXGROUP on "
							+ "\t\t\t\t\t\t\t\t\tPRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
							+ "\t\t\t\t\t\t\t\t\tPRODUCTTAX.COUNTRY_ID = " + country.getID() + ") " + " on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ")
							: "") 
							+ ((hasMicross) ? "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID "
											: "")
							+ ((forCentralStockRoom) ? " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID "
											: "")
					+ " , FABRIC, COLOR, "
					+ " SUPPLIER, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, "
					+ ((selectOnlyCurrentPlant) ? " PLANTPRODUCTSETTINGS PPS, "
							: "")
					+ " 	PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID  "
					+ "		left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID "
					+ ((hasBDE) ? "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID "
							: "");

			// These are inner joins by equality. Products lacking a size type, parent, supplier,
			// color, fabric, registration unit or washing process are never returned. A top-level
			// product is returned only if its PARENTPRODUCT_ID points to an existing product.
			String sqlWhere = " where  PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and  PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and  PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID " 
				+ " and  PRODUCT.COLOR_ID = COLOR.COLOR_ID and  PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID " +
					"and  PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID " +
					"and  PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";

			String whereClause = getSQLWhere(sc);

			if (whereClause != null)
				sqlWhere += " and " + whereClause;

			// -1 means no business unit filter. Otherwise a product qualifies when its product
			// group's activity belongs to the business unit.
			if (buID != -1L)
				sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and "
						+ " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
						+ "  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";

			sqlWhere += (selectOnlyCurrentPlant) ? " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? "
					: "";

			String sqlStatement = sqlColumns + sqlTables + sqlWhere;

			stmt = con.prepareStatement(sqlStatement);

			// Bind order follows the order of the placeholders in the final SQL: first the sc
			// conditions, then the business unit, then the plant. Positions continue from the
			// number of sc conditions.
			int numberOfConditions = 0;

			if (whereClause != null) {
				doBindVariables(stmt, sc);
				if (sc != null)
					numberOfConditions = sc.getNoConditions();
			}

			if (buID != -1L)
				stmt.setLong(++numberOfConditions, buID);

			if (selectOnlyCurrentPlant)
				stmt.setLong(++numberOfConditions, getSession()
						.getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next()) {
				// idx walks the SELECT list in order. Every branch must advance it by the number
				// of columns it covers, whether the value is used or not.
				int idx = 1;
				long id = rs.getLong(idx++);
				product = new Product(id, false);
				product.setCode(rs.getString(idx++));
				product.setPackingSequence(rs.getInt(idx++));
				product.setPackingAmount(rs.getShort(idx++));
				product.setActive("Y".equals(rs.getString(idx++)));
				product.setGarmentSet("Y".equals(rs.getString(idx++)));
				product.setPack("Y".equals(rs.getString(idx++)));
				product.setModel("Y".equals(rs.getString(idx++)));
				product.setOccupancyRelated("Y".equals(rs.getString(idx++)));
				product.setSpecialSize("Y".equals(rs.getString(idx++)));
				product.setVolumeUnits(rs.getFloat(idx++));
				product.setTheoreticalWeight(rs.getDouble(idx++));
				product.setLegacyProductCode(rs.getString(idx++));
				product.setSoilCountMethod(rs.getInt(idx++));
				product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
				product.setTypeOfMerchandise(rs.getInt(idx++));
				product.setMinimumTurnAround(rs.getDouble(idx++));
				product.setAutoReplacement(rs.getDouble(idx++));
				product.setShortDescription(rs.getString(idx++));
				product.setAllowOrderingOnRA("Y".equals(rs.getString(idx++)));
				// The "Temp" in the variable name notwithstanding, this holds
				// CODETAPEPLACEMENT_ID. A null ID leaves the placement unset.
				long codeTempPlacementID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setCodeTapePlacement(new CodeTapePlacement(codeTempPlacementID));

				// The same description subselect is selected twice. The first feeds the short
				// description and the second feeds the long description.
				product.addDescription(new DescriptionObject('X', crtLanguage,
						rs.getString(idx++)));

				product.addLongDescription(new DescriptionObject('X',
						crtLanguage, rs.getString(idx++)));

				product.setFabric(new Fabric(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++))));

				product.setColor(new Color(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++))));

				product.setSupplier(new Supplier(rs.getLong(idx++), false, rs
						.getInt(idx++), rs.getString(idx++)));

				product.setSizeType(new SizeType(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++))));

				product.setWashingProcess(new WashingProcess(rs.getLong(idx++),
						rs.getString(idx++), new DescriptionObject('X',
								crtLanguage, rs.getString(idx++))));

				// For a null group ID the code and description columns are skipped (two
				// increments) so that idx stays aligned.
				long idProductGroup = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setProductGroup(null);
					idx++;
					idx++;
				} else {
					product.setProductGroup(new ProductGroup(idProductGroup, rs
							.getString(idx++), new DescriptionObject('X',
							crtLanguage, rs.getString(idx++))));
				}

				long idWeighingCategory = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setWeighingCategory(null);
					idx++;
					idx++;
				} else
					product.setWeighingCategory(new WeighingCategory(
							idWeighingCategory, rs.getString(idx++),
							new DescriptionObject('X', crtLanguage, rs
									.getString(idx++))));

				// The parent product fields come from alias a, which is the same PRODUCT table
				// joined by PARENTPRODUCT_ID.
				Product parentProduct = new Product(rs.getLong(idx++), rs
						.getString(idx++), new DescriptionObject('X',
						crtLanguage, rs.getString(idx++)));

				product.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++),
						rs.getString(idx++), new DescriptionObject('X',
								crtLanguage, rs.getString(idx++))));
				// The parent's own group and weighing category follow the system user and
				// timestamp columns in the SELECT list, so they are read here and not together
				// with the parent.
				product.setSystemUserID(rs.getLong(idx++));
				product.setTimestamp(rs.getTimestamp(idx++));

				idProductGroup = rs.getLong(idx++);
				if (rs.wasNull()) {
					parentProduct.setProductGroup(null);
					idx++;
					idx++;
				} else {
					parentProduct.setProductGroup(new ProductGroup(
							idProductGroup, rs.getString(idx++),
							new DescriptionObject('X', crtLanguage, rs
									.getString(idx++))));

				}

				idWeighingCategory = rs.getLong(idx++);
				if (rs.wasNull()) {
					parentProduct.setWeighingCategory(null);
					idx++;
					idx++;
				} else
					parentProduct.setWeighingCategory(new WeighingCategory(
							idWeighingCategory, rs.getString(idx++),
							new DescriptionObject('X', crtLanguage, rs
									.getString(idx++))));

				product.setParentProduct(parentProduct);

				product.setInvoiceColumn(rs.getInt(idx++));

				long tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setRentTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setWashTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setReplacementTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setSalesTurnoverGroup(new TurnoverGroup(tgID));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setLossTurnoverGroup(new TurnoverGroup(tgID));

				product.setMaxWashes(rs.getInt(idx++));
				product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
				product.setPutUpType(rs.getInt(idx++));
				product.setExchangeMethod(rs.getInt(idx++));
				// A null EAN is stored as -999 because getLong returns 0 for NULL.
				product.setEANNumber(rs.getLong(idx++));
				if (rs.wasNull())
					product.setEANNumber(-999L);
				// FINISHINGCODE and MISPRODUCT have a single dependent column, so only one idx is
				// skipped on null.
				long finishingCodeID = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setFinishingCode(null);
					idx++;
				} else
					product.setFinishingCode(new FinishingCode(finishingCodeID,
							rs.getString(idx++)));
				product.setFulFillmentGroup(rs.getInt(idx++));
				product.setStoreActiveStockLocation("Y".equals(rs
						.getString(idx++)));

				long misProductID = rs.getLong(idx++);
				if (rs.wasNull()) {
					product.setMISProduct(null);
					idx++;
				} else {
					product.setMISProduct(new MISProduct(misProductID, rs
							.getString(idx++)));
				}

				product.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));

				Timestamp exportDate = rs.getTimestamp(idx++);
				product.setExportDate((rs.wasNull()) ? null : exportDate);

				product.setSquareMeters(rs.getDouble(idx++));

				// The first pdm column is the PRODUCTDETAILMICROSS key, used only to detect a
				// missing detail row. Eight value columns follow, so 8 are skipped when the key is
				// null, or 9 including the key when the module is off. An empty
				// ProductDetailMicross is attached even when no detail row exists.
				if (hasMicross) {
					product.setProductDetailMicross(new ProductDetailMicross());
					rs.getLong(idx++); // ID
					if (!rs.wasNull())
						product.getProductDetailMicross().fillValues(
								product.getID(), rs.getInt(idx++),
								rs.getInt(idx++), rs.getInt(idx++),
								rs.getInt(idx++), rs.getDouble(idx++),
								rs.getDouble(idx++), rs.getDouble(idx++),
								rs.getInt(idx++));
					else {
						idx += 8;
					}
				} else
					idx += 9;
				product.setMaxCartQty(rs.getInt(idx++));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product
							.setAdvanceTurnoverGroup(new TurnoverGroup(
									tgID));

				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setCorrectionsTurnoverGroup(new TurnoverGroup(tgID));

				product.setOptimaFactor(rs.getInt(idx++));
				// The sort address is fetched with a separate lookup per row and does not use a
				// column, so idx does not move.
				if (hasAmtSort)
					product.setSortAddress(pdSortAddressProduct.getSortAddress(id));
				long rvsID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					product
							.setDefaultResidualValueScheme(new ResidualValueScheme(
									rvsID));
					product.getDefaultResidualValueScheme().setCode(
							rs.getString(idx++));
					// The description here is tagged ' ' while all others use 'X'.
					product.getDefaultResidualValueScheme().addDescription(
							new DescriptionObject(' ', getSession().getCurrentLanguage(),
									rs.getString(idx++)));
				} else {
					idx++;
					idx++;
				}
				product.setABCCode(rs.getString(idx++));
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setWashCOGTurnoverGroup(new TurnoverGroup(tgID));
				// When BDE is on this reads provgr from the parent product's
				// DEFAULTPROVISIONGROUP_ID (alias a) and not the product's own.
				long provisionGroup_ID = rs.getLong(idx++);
				if (!rs.wasNull())
					product
							.setDefaultProvisionGroup(new ProvisionGroup(
									provisionGroup_ID));
				else
					product.setDefaultProvisionGroup(null);

				product.setMountingProduct("Y".equals(rs.getString(idx++)));
				product.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
				product.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
				product.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
				product.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
				long idGrade = rs.getLong(idx++);
				if(rs.wasNull()){
					product.setDefaultQualityGrade(null);
				}else{
					product.setDefaultQualityGrade(new QualityGrade(idGrade, false));
				}
				
				product.setPercentageFirstDelivery(rs.getInt(idx++));
				
				idGrade = rs.getLong(idx++);
				if(rs.wasNull()){
					product.setDefaultSalesGrade(null);
				}else{
					product.setDefaultSalesGrade(new QualityGrade(idGrade, false));
				}
				
				idGrade = rs.getLong(idx++);
				if(rs.wasNull()){
					product.setDefaultMountingGrade(null);
				}else{
					product.setDefaultMountingGrade(new QualityGrade(idGrade, false));
				}
				product.setDeliverFromOnPickListRSC(rs.getInt(idx++));
				product.setAlternativeSizeReservation("Y".equals(rs.getString(idx++)));
				// Three tax columns: ID, code and description. With no taxable country they are
				// the null placeholders and are skipped together.
				if (country != null) {
					long idTaxGroup = rs.getLong(idx++);
					if (!rs.wasNull())
						product.setTaxGroup(new TaxGroup(idTaxGroup, rs
								.getString(idx++), rs.getString(idx++),
								country));
					else {
						idx++;
						idx++;
					}
				} else
					idx += 3;
				// REMARK and REMARKFORWEB are read as character streams via saveReader.
				product.setRemark(saveReader(rs.getCharacterStream(idx++)));
				product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

				long idRanking = rs.getLong(idx++);
				if (!rs.wasNull()){
					product.setProductRanking(new ProductRanking(idRanking));
					product.getProductRanking().setRanking(rs.getString(idx++));
				} else{
					product.setProductRanking(null);
					idx++;
				}
				
				if(forCentralStockRoom){
					long defaultStockRoomID = rs.getLong(idx++);
					if (!rs.wasNull()){
						product.setDefaultStockroom(new StockRoom(defaultStockRoomID));
						product.setFixedStockRoom("Y".equals(rs.getString(idx++)));
						product.getDefaultStockroom().setCode(rs.getString(idx++));
						product.getDefaultStockroom().setName(rs.getString(idx++));
					}
					else{
						idx++;
						idx++;
						idx++;
					}
				}
				
				if(minMaxQtyToDeliverSetting==1){
					product.setMinQtyToDeliver(rs.getInt(idx++));
					product.setMaxQtyToDeliver(rs.getInt(idx++));
				}
				tgID = rs.getLong(idx++);
				if (!rs.wasNull())
					product.setLoanTurnoverGroup(new TurnoverGroup(tgID));
				product.setExtraBag("Y".equals(rs.getString(idx++)));
				product.setSalesOnly("Y".equals(rs.getString(idx++)));
				product.setBulkPackingActiveStockType(rs.getInt(idx++));
				product.setMMPDefaultPercentage(rs.getDouble(idx++));
				product.setAutoSoil("Y".equals(rs.getString(idx++)));
				// This is the last column, so idx is not incremented.
				product.setMaterialLossProtection(rs.getInt(idx));
				boolean added = false;
				// When a row helper is used, only the mapped row is kept and not the Product. A
				// false return from add stops reading any further rows.
				if (tableRowHelper != null) {
					Object obj = tableRowHelper.mapObjectToRow(product);
					added = al.add(obj);
					product = null;
				} else
					added = al.add(product);
				if (!added)
					break;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			al = null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive,boolean checkInvoiceBu ,ArrayList allowedMerchandizeTypes)
	throws ServerArchipelException
	{
		return getProductListPerCustomer(customerID, businessUnitID, Boolean.valueOf(onlyActive),
										 allowedMerchandizeTypes, null, checkInvoiceBu);
	}
	
	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
											   Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts)
	throws ServerArchipelException
	{
		// Uses a -1 invoice business unit and disables internal-calculation filtering, the invoice
		// BU check and the clean-count check.
		return getProductListPerCustomer(customerID, businessUnitID,
						 /* not used for internal calculation */-1,
						 onlyActive, allowedMerchandizeTypes, null, null, null, /*filterProductsForInternalCalculation*/false,
						 /*checkInvoiceBu*/false, /*checkCleanCount:*/ false,/*deliveryDate:*/ null);
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
											   Boolean onlyActive, ArrayList allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID)
		throws ServerArchipelException
	{
		// Adds the order-request-service flag and internal business unit. processingBuID is not
		// passed on.
		return getProductListPerCustomer(customerID, businessUnitID, /* not used */-1, onlyActive,
			allowedMerchandizeTypes, null, null, Boolean.valueOf(activeProducts), /*filterProductsForInternalCalculation*/false,
			/*checkInvoiceBu*/false, isCalledFromORS, internalBuID, /*checkCleanCount*/false, /*deliveryDate*/null, true, false);
	}

	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
											   ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean checkInvoiceBu)
	throws ServerArchipelException
	{
		return getProductListPerCustomer(customerID, businessUnitID,
						 /* not used for internal calculation */-1,
						 onlyActive, allowedMerchandizeTypes, allowedBillingMethods,
										 null, null,/*filterProductsForInternalCalculation*/false,  checkInvoiceBu, false, null);
	}
	
	
	@Override
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
											   ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
											   String uniquePoolProducts)
	throws ServerArchipelException
	{
		return getProductListPerCustomer(customerID, businessUnitID,
										 /* not used for internal calculation */-1,
										 onlyActive, allowedMerchandizeTypes, allowedBillingMethods, null, null,
										 /*filterProductsForInternalCalculation*/false, false,false, null);
	}
	
	
	
	/**
	 * Defaults isCalledFromORS to false, the internal business unit to -1, the unique-item-service
	 * flag to true and the non-PLPC flag to false.
	 */
	protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID,
														long invoiceBusinessUnitID, Boolean onlyActive,
														ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods,
														String uniquePoolProducts, Boolean onlyActiveProducts,
														boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBu,
														boolean checkCleanCount, Date deliveryDate)
														
	throws ServerArchipelException{	return getProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, onlyActiveProducts, filterInternalProcessingCurrentBU, checkInvoiceBu, false, -1, checkCleanCount, deliveryDate, true, false);}	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getProductListPerCustomer(DTOProductSearchCriteria dtoProductSearchCriteria)
	throws ServerArchipelException {
		// Maps the search criteria onto the full overload. The invoice and internal business units
		// stay -1 because internal calculation is not requested.
		return getProductListPerCustomer(dtoProductSearchCriteria.getCustomerID(),
				dtoProductSearchCriteria.getBusinessUnitID(),
				/* not used for internal calculation */-1,
				Boolean.valueOf(dtoProductSearchCriteria.isOnlyActive()),
				dtoProductSearchCriteria.getAllowedTypesOfMerchandise(), 
				null, null, null, false, 
				dtoProductSearchCriteria.isCheckInvoiceBU(), /*isCalledFromORS*/false,
				/* not used in case is not called from order request service */-1, /*checkCleanCount*/false, null, 
				dtoProductSearchCriteria.isAllowedProdUniqueItemService(), dtoProductSearchCriteria.isOnlyNonPlpcBM6());
	}
	
	/**
	 * Returns active products on the customer's product list that are valid on the delivery date.
	 * sc may be null, in which case no optional filters apply.
	 */
	@Override
	public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes, Date deliveryDate,SelectionCriteria sc)
	throws ServerArchipelException
	{
		// Uses the transaction's shared connection, so only the result set and statement are
		// closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> productList = null;
		boolean filterForInternalCalc = false;
		long processingBuID = -1;
		long internalBuID = -1;
		long invoiceBuID = -1; 
		boolean checkInvoiceBu = false;
		boolean checkCleanCount = false;
		boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
		long languageID = getSession().getCurrentLanguage().getID();
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		String checkForUniquelyCoded = "";
		
		try
		{
			if (sc != null)
			{
				// Only the presence of filterForInternalCalc matters, not its value. The
				// business-unit conditions are read only when it is present.
				filterForInternalCalc = sc.getConditionForField("filterForInternalCalc") != null;
				if(filterForInternalCalc)
				{
					if (sc.getConditionForField("processingBusinessUnitID") != null)
						processingBuID = (Long)sc.getConditionForField("processingBusinessUnitID").value;
					if (sc.getConditionForField("internalBusinessUnitID") != null)
						internalBuID = (Long)sc.getConditionForField("internalBusinessUnitID").value; 
					checkInvoiceBu = sc.getConditionForField("checkInvoiceBU") != null;
					if(sc.getConditionForField("invoiceBusinessUnitID") != null)
						invoiceBuID = (Long)sc.getConditionForField("invoiceBusinessUnitID").value;
				}
				// Presence alone enables the CLEANCOUNT restriction, which is later bound to "Y".
				checkCleanCount = sc.getConditionForField("checkCleanCount") != null;
				// A missing codeUniquely condition leaves checkForUniquelyCoded empty, so no
				// CODEUNIQUELY restriction or parameter is added. A present condition must hold a
				// Boolean.
				if(sc.getConditionForField("codeUniquely") != null)
				{
					if(((Boolean)sc.getConditionForField("codeUniquely").value).booleanValue() == true)
						checkForUniquelyCoded = "Y";
					else
						checkForUniquelyCoded = "N";
				}
				
								
			}
			
			// merchandise type 4 is the emblem type, which needs the EMBLEMPRODUCT columns
			String sqlStatement =
			   "select\r\n"
			 + getTableFields("P")
			 + ",\r\n"
			 + ((allowedMerchandiseTypes != null && allowedMerchandiseTypes.contains(Integer.valueOf(4)))
			 ? 
			   "			EP.PRODUCT_ID,\r\n" +
				"			EP.EMBLEMTYPE,\r\n" +
        "       EP.EMBLEMFONT_ID,\r\n" +
        "       EP.TEXTCOLOR_ID,\r\n" +
        "       EP.BORDERCOLOR_ID,\r\n" +
        "       EP.SYSTEMUSER_ID,\r\n" +
        "       EP.TIMESTAMP,\r\n"
			 : "")
       + (hasMicross?
        	   "			PDM.PRODUCT_ID,\r\n" + 
               "       PDM.STORAGELINE,\r\n" +
               "       PDM.OVERFLOWLINE,\r\n" +
               "       PDM.OVERFLOWLINE2,\r\n" +
               "       PDM.CLEANLINE,\r\n" +
               "       PDM.AMBERWEIGHT,\r\n" +
               "       PDM.REDWEIGHT,\r\n" +
               "       PDM.OVERWEIGHT,\r\n" +
               "       PDM.DRYPROGRAM,\r\n" +
               "       PDM.SYSTEMUSER_ID,\r\n" +
               "       PDM.TIMESTAMP,\r\n"
        	   : ""
        	)
        	 + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + ",\r\n"
        	 + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "\r\n"
        	 + (hasUniqueItemServiceModule? ", PUIS.TYPE" : "") + "\r\n"
        	 + "from PRODUCT P\r\n" + (hasUniqueItemServiceModule ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID " : "") +
        	 "\r\n"
       + ((allowedMerchandiseTypes != null && allowedMerchandiseTypes.contains(Integer.valueOf(4)))
			 ?
        "  left outer join EMBLEMPRODUCT EP\r\n" +
        "    on EP.PRODUCT_ID = P.PRODUCT_ID\r\n"
			 : "")
       + (hasMicross ?
        "  left outer join PRODUCTDETAILMICROSS PDM\r\n" +
        "    on PDM.PRODUCT_ID = P.PRODUCT_ID\r\n"
       	 : "") +
        " where P.PRODUCT_ID in\r\n" +
        "       (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT \r\n"+
 			   " \t\t\t\twhere PLPC.CUSTOMER_ID = ?\r\n"+
			   " \t\t\t\tand PRODUCT.PRODUCT_ID = PLPC.PRODUCT_ID \r\n"+	   
			   (!checkForUniquelyCoded.isEmpty()  ? " and PLPC.CODEUNIQUELY = ? " : "") + (checkCleanCount ? " and PLPC.CLEANCOUNT = ? " : "");
			// One placeholder is generated per allowed merchandise type. The loop near the bind
			// stage must set exactly that many values.
			if(allowedMerchandiseTypes != null && !allowedMerchandiseTypes.isEmpty())			
			{
			sqlStatement += " AND " + prepareConditionsForSqlInSplitted("PRODUCT.TYPEOFMERCHANDISE", allowedMerchandiseTypes.size());	
			}
			sqlStatement += " and PRODUCT.ACTIVE = 'Y'";							
		 	// Keeps only products whose product group, or whose parent product's group, belongs to
		 	// an activity of this customer in the requested business units.
		 	if(filterForInternalCalc)
		 	{
		 		sqlStatement += "and exists\r\n" +
		 		 " (select 1\r\n" +
		 		 "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
		 		 "         where CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n";
		 		sqlStatement += "and ( ";			
		 		// A processing unit of -1 means none was given. The filter then accepts the
		 		// business unit from the first placeholder or the allowed internal-calculation
		 		// condition; otherwise both must match.
		 		if(processingBuID == -1 )
						sqlStatement += " CA.PROCESSBUSINESSUNIT_ID = ? or "+ PDCustomerActivities.getInternalCalcFilterForAllowedSql();
				else
		 			sqlStatement +=	" CA.PROCESSBUSINESSUNIT_ID = ?\r\n" +
		 							(checkInvoiceBu && invoiceBuID > 0 ?"and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" : "" ) +
		 					" and " +  PDCustomerActivities.getInternalCalcFilterForAllowedSql();
		 		sqlStatement += ") ";
		 		sqlStatement +=
		 		 "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
						 "           and PG.PRODUCTGROUP_ID in\r\n" +
						 "               (select PRODUCTGROUP_ID\r\n" +
						 "                  from PRODUCT\r\n" +
						 "                 where PRODUCT_ID = PLPC.PRODUCT_ID\r\n" +
						 "                union all\r\n" +
						 "                select PROD.PRODUCTGROUP_ID\r\n" +
						 "                  from PRODUCT PROD, PRODUCT MODEL\r\n" +
						 "                 where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID\r\n" +
						 "                   and MODEL.PRODUCT_ID = PLPC.PRODUCT_ID))";
		 	}
		 	// This closing parenthesis ends the PLPC sub-select opened after "P.PRODUCT_ID in".
		 	sqlStatement += " and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE\r\n)";
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the same order their placeholders appear in the SQL:
			// customer, CODEUNIQUELY, CLEANCOUNT, merchandise types, business-unit filter, then
			// the delivery date.
			int idx = 1;
			stmt.setLong (idx++, customerID);
			if (!checkForUniquelyCoded.isEmpty())
			{
				stmt.setString(idx++, checkForUniquelyCoded);
			}
			
			if(checkCleanCount)
				stmt.setString(idx++, "Y");
			
			if (allowedMerchandiseTypes != null )
			{
				for(int i = 0; i < allowedMerchandiseTypes.size(); i++)
				{
					stmt.setInt(idx++, (Integer)allowedMerchandiseTypes.get(i));
				}
			}
			if(filterForInternalCalc)
			{
				// Without a processing business unit, the first CA.PROCESSBUSINESSUNIT_ID
				// placeholder takes the internal business unit instead.
				if(processingBuID != -1)
				{
					stmt.setLong (idx++, processingBuID); 
				}else
				{ 
					stmt.setLong (idx++, internalBuID); 		
				}
				// the invoice business unit placeholder only exists when a processing business unit is given
				if (processingBuID != -1 && checkInvoiceBu && invoiceBuID > 0)
				{
					stmt.setLong(idx++, invoiceBuID);
				}
				
				// After the processing unit and optional invoice unit, two more placeholders in
				// the filter each receive internalBuID.
				stmt.setLong(idx++, internalBuID);
				stmt.setLong(idx++, internalBuID);
			}
			
			// With no delivery date, the PLPC DATEACTIVE/DATEINACTIVE window is checked against
			// today's date.
			if(deliveryDate != null)
			{
				stmt.setDate(idx++, deliveryDate);
			}else
			{
				LocalDate date = LocalDate.now();
				stmt.setDate(idx++, Date.valueOf(date));
			}

				
			rs = stmt.executeQuery();
			
			productList = new ArrayList<Product>();
			while (rs.next()) {
				idx = 1;
				Product product = new Product(rs.getLong(idx++));
				
				idx = readDataIntoObject(rs, product, idx);
				// The emblem columns are selected only when type 4 is allowed, so the read cursor
				// must advance past them on every row, whether or not that row is an emblem
				// product.
				if (allowedMerchandiseTypes != null && allowedMerchandiseTypes.contains(4))
				{
					if(product.getTypeOfMerchandise() == 4)
					{
						product.setEmblemProduct(new EmblemProduct(rs.getLong(idx++)));
						idx = readDataIntoObjectEmblem(rs, product.getEmblemProduct(), idx);
					}
					else
						// skip the seven emblem columns
						idx += 7;
				}
			
				// The Micross detail begins with its own PRODUCT_ID column, which becomes the
				// detail's ID before the remaining Micross columns are read.
				if (hasMicross)
				{
					product.setProductDetailMicross(new ProductDetailMicross(rs.getLong(idx++)));
					idx = readDataIntoObjectMicross(rs, product.getProductDetailMicross(), idx);
				}
				
				// The short and long descriptions come from the two sub-selects and always follow
				// the optional emblem and Micross blocks.
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				
				// The product group's legacy code carries the business-unit IDs joined by '*'. For
				// example, processing 12, internal 7 and no invoice unit give "12*7*-1".
				if(filterForInternalCalc)
				{
					String buIDs = processingBuID + "*" + internalBuID + "*" + invoiceBuID;
					product.getProductGroup().setLegacyProductGroupCode(buIDs);
				}
				
				// TYPE is the last selected column, so idx is read without being advanced.
				if (hasUniqueItemServiceModule) {
					product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
					product.getUniqueItemService().setType(rs.getInt(idx));
				}
				productList.add(product);
			}

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return productList;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return productList;

	}


    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean isCalledFromORS, long internalBuID, boolean checkCleanCount, Date deliveryDate, boolean isAllowedProdUniqueItemService, boolean isOnlyNonBM6) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        boolean hasBillingMethod6Module = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The column order built here must match the read order in the row loop: product
            // fields, then emblem columns, then Micross columns, then the two descriptions, then
            // the legacy group code, then PUIS2.TYPE. Adding or moving a column means changing the
            // matching idx steps below.
            sqlStatement = " select " + getTableFields("P")
                    + ((allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4))) ? "\t, EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID, " +
                    "   (select EF.DESCRIPTION from EMBLEMFONT EF " +
                    "    where  EP.EMBLEMFONT_ID = EF.EMBLEMFONT_ID) DESCRIPTION, EP.TEXTCOLOR_ID, EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP "
                    : "")
                    + (hasMicross ? ("\t, PDM.PRODUCT_ID, PDM.STORAGELINE, PDM.OVERFLOWLINE, PDM.OVERFLOWLINE2, PDM.CLEANLINE, "
                    + "\tPDM.AMBERWEIGHT, PDM.REDWEIGHT, PDM.OVERWEIGHT, PDM.DRYPROGRAM, PDM.SYSTEMUSER_ID, PDM.TIMESTAMP") : "")
                    + ", "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + "\r\n, "
                    + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + "\r\n"
                    + ((filterInternalProcessingCurrentBU) ? ", ( " + getLegacyProductGroupCodeSQL("P") + " ) " : "")
                    + ((hasUniqueItemServiceModule) ? ", PUIS2.TYPE " : " ")
                    + "   from PRODUCT P " +
                    ((hasUniqueItemServiceModule) ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS2 on P.PRODUCT_ID = PUIS2.PRODUCT_ID " : " ") +
                    ((allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4))) ? "\tleft outer join EMBLEMPRODUCT EP on EP.PRODUCT_ID = P.PRODUCT_ID "
                            : "") + ((hasMicross) ? (" left outer join PRODUCTDETAILMICROSS PDM on PDM.PRODUCT_ID = P.PRODUCT_ID ") : "") + "  where ";

            // The merchandise-type list is bound by the loop further down, one int per element.
            // The IN condition built here must therefore expect exactly
            // allowedMerchandizeTypes.size() values.
            if (allowedMerchandizeTypes != null && !allowedMerchandizeTypes.isEmpty()) {
                sqlStatement = sqlStatement + prepareConditionsForSqlInSplitted("P.TYPEOFMERCHANDISE", allowedMerchandizeTypes.size());
                sqlStatement = sqlStatement + " and ";
            }

            // These conditions end in a bare "and". That is valid SQL only because the exists
            // clause is always appended right after.
            if (uniquePoolProducts != null)
                sqlStatement = sqlStatement + " P.UNIQUEPOOLITEM = ? and";

            if (onlyActiveProducts != null)
                sqlStatement = sqlStatement + " P.ACTIVE = ? and";

            // Every condition from here up to the closing parenthesis sits inside this subquery on
            // PRODUCTLISTPERCUSTOMER, so the filters apply to the customer's product-list rows,
            // not to PRODUCT directly.
            sqlStatement = sqlStatement + " exists ( select 1 from PRODUCTLISTPERCUSTOMER ";
            sqlStatement =
                    sqlStatement + " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
                            + "  and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID ";

            if (isCalledFromORS)
                sqlStatement = sqlStatement + " and P.PACKTYPE = 2";

            if (checkCleanCount)
                sqlStatement = sqlStatement + " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";

            if (allowedBillingMethods != null && !allowedBillingMethods.isEmpty())
                sqlStatement = sqlStatement + " and "
                        + prepareConditionsForSqlInSplitted("PRODUCTLISTPERCUSTOMER.BILLINGMETHOD", allowedBillingMethods.size());

            // A positive business unit restricts the list to activities of that unit. When
            // INTERNALCALC is active and internalBuID is positive, the internal processing unit
            // replaces the processing unit. The binding code further down applies the same rule.
            if (businessUnitID > 0)
                sqlStatement =
                        sqlStatement
                                + ("and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID AND "
                                + (hasInternalCalc && internalBuID > 0 ? " CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? " : " CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ")
                                + (checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : " ")
                                + (isCalledFromORS ? " AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID IN (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID FROM ORDELIVERBUSINESSUNIT ORBU WHERE ORBU.ORBUSINESSUNIT_ID = ?) \n" : " ")
                                + "AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID union all select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ");

            // A value of zero or below disables the invoice business unit filter and binds no
            // parameter.
            if (invoiceBusinessUnitID > 0)
                sqlStatement =
                        sqlStatement
                                + "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID in "
                                + " (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID union all select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";

            if (filterInternalProcessingCurrentBU)
                sqlStatement =
                        sqlStatement
                                + "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and  "
                                + "(CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? "
                                + (checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : "")
                                + " OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) " +
                                " and  CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID "
                                + "in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID "
                                + "union all select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID "
                                + "and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";

            // With null there is no date filter. With true, the date must fall between DATEACTIVE
            // and DATEINACTIVE. With false, only rows not yet inactive on that date are kept.
            if (onlyActive != null) {
                if (onlyActive)
                    sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
                else
                    sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
            }

            // Products with a unique item service of TYPE 1 are excluded unless the caller allows
            // them. Without the module this filter is never added.
            if (hasUniqueItemServiceModule && !isAllowedProdUniqueItemService)
                sqlStatement = sqlStatement.concat(
                        " and not exists (select 1 \r\n" + "                  from PRODUCTUNIQUEITEMSERVICE PUIS \r\n"
                                + "                 where PUIS.PRODUCT_ID = P.PRODUCT_ID \r\n" + "                   and PUIS.TYPE = 1 )");

            if (hasBillingMethod6Module && isOnlyNonBM6)
                sqlStatement = sqlStatement.concat("and productlistpercustomer.billingmethod <> " + "6");

            // Closes the exists subquery opened above.
            sqlStatement = sqlStatement + ")";

            stmt = con.prepareStatement(sqlStatement);
            int pos = 1;

            if (filterInternalProcessingCurrentBU) {
                stmt.setLong(pos++, customerID);
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(pos++, customerID);
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(pos++, customerID);
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
            }

            // The loop runs only for a non-null list. An empty list adds no IN condition and binds
            // nothing.
            if (allowedMerchandizeTypes != null)
                for (int i = 0; i < allowedMerchandizeTypes.size(); i++)
                    stmt.setInt(pos++, (Integer) allowedMerchandizeTypes.get(i));

            // Any value other than "Y" is bound as "N".
            if (uniquePoolProducts != null)
                stmt.setString(pos++, "Y".equals(uniquePoolProducts) ? uniquePoolProducts : "N");

            // The tri-state Boolean maps to the Y/N flag only when it is non-null. A null value
            // adds neither a condition nor a binding.
            if (onlyActiveProducts != null)
                stmt.setString(pos++, onlyActiveProducts ? "Y" : "N");

            stmt.setLong(pos++, customerID);

            // A clean-count check always filters on "Y". Callers cannot ask for "N" here.
            if (checkCleanCount)
                stmt.setString(pos++, "Y");

            if (allowedBillingMethods != null)
                for (int i = 0; i < allowedBillingMethods.size(); i++)
                    stmt.setInt(pos++, (Integer) allowedBillingMethods.get(i));

            // This branch must add one binding for each placeholder that the business unit branch
            // of the SQL added, in the same order. The order is the process or internal unit, then
            // the invoice unit, then the ORS unit.
            if (businessUnitID > 0) {
                if (hasInternalCalc && internalBuID > 0)
                    stmt.setLong(pos++, internalBuID);
                else
                    stmt.setLong(pos++, businessUnitID);

                if (checkInvoiceBU)
                    stmt.setLong(pos++, businessUnitID);

                if (isCalledFromORS) {
                    if (hasInternalCalc && internalBuID > 0)
                        stmt.setLong(pos++, internalBuID);
                    else
                        stmt.setLong(pos++, businessUnitID);
                }
            }

            if (invoiceBusinessUnitID > 0)
                stmt.setLong(pos++, invoiceBusinessUnitID);

            // Check if product's mercos BU is same as the BU of product
            if (filterInternalProcessingCurrentBU) {
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                if (checkInvoiceBU)
                    stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
            }

            // Without a delivery date, today's date is used.
            if (onlyActive != null) {
                if (deliveryDate != null)
                    stmt.setDate(pos, deliveryDate);
                else
                    stmt.setDate(pos, java.sql.Date.valueOf(LocalDate.now()));
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint for the list. It does not limit the
            // number of rows.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                Product o = new Product(rs.getLong(idx++));
                idx = readDataIntoObject(rs, o, idx);
                // Emblem columns exist in the result only when type 4 is in the allowed list.
                // There are 8 of them: product id, type, font id, font description, text colour,
                // border colour, user and timestamp.
                if (allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(4)) {
                    if (o.getTypeOfMerchandise() == 4) {
                        long id = rs.getLong(idx++);
                        // A null emblem product id means there is no EMBLEMPRODUCT row. The id has
                        // already been read, so the remaining 7 columns are skipped.
                        if (!rs.wasNull()) {
                            o.setEmblemProduct(new EmblemProduct(id));
                            idx = readDataIntoObjectEmblem(rs, o.getEmblemProduct(), idx);
                        } else {
                            // skip the remaining emblem columns
                            idx += 7;
                        }
                    } else {
                        // skip all emblem columns
                        idx += 8;
                    }
                }

                // The Micross block has 11 columns: product id plus 10 detail columns. When the
                // left join finds no row, the 10 columns after the id are skipped.
                if (hasMicross) {
                    long id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        o.setProductDetailMicross(new ProductDetailMicross(id));
                        idx = readDataIntoObjectMicross(rs, o.getProductDetailMicross(), idx);
                    } else {
                        // skip the remaining micross columns
                        idx += 10;
                    }
                }

                // Descriptions are stored under the session's current language, which is the same
                // language used to build the description sub-selects.
                o.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                o.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                if (filterInternalProcessingCurrentBU && (o.getProductGroup() != null)) {
                    String buIds = rs.getString(idx++);
                    // A missing legacy code falls back to the current business unit repeated three
                    // times with "*" separators. For unit 12 this gives "12*12*12".
                    if (rs.wasNull())
                        buIds = getSession().getCurrentBusinessUnit().getID() + "*"
                                + getSession().getCurrentBusinessUnit().getID() + "*"
                                + getSession().getCurrentBusinessUnit().getID();

                    o.getProductGroup().setLegacyProductGroupCode(buIds);
                }

                if (hasUniqueItemServiceModule) {
                    // A service object is attached whenever the module is active. Products with no
                    // service row get the type that getInt returns for SQL NULL, which is 0.
                    o.setUniqueItemService(new ProductUniqueItemService(o.getID()));
                    o.getUniqueItemService().setType(rs.getInt(idx));
                }
                resultArrayList.add(o);
            }
            return resultArrayList;
        } catch (Exception ex) {
            // Errors are passed to the handler, and null is returned if it does not throw, so
            // callers must handle a null list.
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            // Only the result set and statement are closed. The connection belongs to the current
            // Transaction.
            DbUtils.close(rs, stmt);
        }
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    @Override
    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, boolean onlyActive, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {
            // Distinct is needed because the joins and activity matches can yield the same product
            // more than once. An invoiceBusinessUnitID of -1 switches off the extra invoice-unit
            // check and its two bindings.
            sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT, PRODUCTGROUP where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and " + "exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ?) and " + "ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID)  " + (invoiceBusinessUnitID != -1 ? " and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID) " : "");
            if (onlyActive)
                sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
            if (checkCleanCount)
                sqlStatement = sqlStatement + " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";
            // This is always added last, so its placeholder is always bound last.
            sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The binding order follows the SQL: customer, customer, unit for the processing
            // match, unit for the invoice match, then the optional invoice pair, date and
            // clean-count flag.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, businessUnitID);
            stmt.setLong(idx++, businessUnitID);
            if (invoiceBusinessUnitID != -1) {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, invoiceBusinessUnitID);
            }
            if (onlyActive) {
                if (deliveryDate != null) {
                    stmt.setDate(idx++, deliveryDate);
                } else {
                    stmt.setDate(idx++, new Date(System.currentTimeMillis())); // current date by
                    // default
                }
            }
            if (checkCleanCount)
                stmt.setString(idx++, "Y"); // clean count
            // Products of merchandise type 5 are always excluded from this list.
            stmt.setInt(idx++, 5);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Product o = new Product(rs.getLong(1));
                // Each product is loaded by a separate loadInfo call, so the cost grows with the
                // number of distinct products returned.
                loadInfo(o);
                resultArrayList.add(o);
            }
            return resultArrayList;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	
	@Override
	public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Product product = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		int idx;

		try
		{
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
					+ " and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND  PRODUCT.RECORDPASSIVESTOCK ='Y' AND PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED ='Y' ";
			// A business unit ID of zero or below means no business unit filter: only products
			// whose group's activity the customer runs in that unit otherwise.
			if(businessUnitID > 0)
			{
				sqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID) ";
			}
			// With onlyActive, a list entry counts only if today lies in its active range;
			// otherwise any entry not yet inactive counts, including ones that start in the
			// future.
			if(onlyActive)
			{
				sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");

			}
			else
			{
				sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
			}

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, customerID);
			// Must mirror the condition that appended the business unit subquery, or the
			// placeholder count and the binds fall out of step.
			if(businessUnitID > 0)
			{
				stmt.setLong(idx++, businessUnitID);
			}
			// Today's date is always the last parameter and fills whichever date condition
			// onlyActive chose; its position is 2 or 3 depending on whether the business unit bind
			// was added.
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list still grows as rows are read.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				product = new Product(rs.getLong(1));
				// Each row carries only the ID; loadInfo issues the further loading per product,
				// so cost grows with the row count.
				loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		}
		catch(Exception ex)
		{
			// On failure the handler is called and the method falls through to return null, so
			// callers must handle null as well as an empty list.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	  /* (non-Javadoc)
     * @see obvatia.dal.product.IPDProduct#getAllProductsPerDistributionPoint(long, long, long, java.sql.Date, boolean, boolean, boolean)
     */
    @Override
    @SuppressWarnings("unchecked")
	public List<Product> getAllProductsPerDistributionPoint(long customerID, long distribPointID, long departmentID, Date deliveryDate, boolean onlySER, boolean isORPack, boolean isFromDV)
			  throws ServerArchipelException
	  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx;
		// Read before the query is built because it decides both whether the internal-calc
		// subquery is added and whether its binds are set.
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		long currentBuID = getSession().getCurrentBusinessUnit().getID();

		try
		{
			  String sqlStatement = 
			  "select distinct P.PRODUCT_ID \n"
			  +   "\t\t\t from  STANDARDDELIVERYLINE SDL\t\n"  
			  +   "             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n"
			  +   "             STANDARDDELIVERY SD, \n"
			  +   "             standarddeliveryamount sda, \n"
			  +   "\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n"  
			  +   "             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n" 
              +   "\t\t\t where \n"  
              +   "\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n"  
              +   "\t\t\t       DIP.ACTIVE = 'Y' AND  \n"  
              +   "\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n"  
              +   "\t\t\t       DEP.ACTIVE = 'Y' AND       \n"  
              +   "\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n"  
              +   "\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n"  
              +   "\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n"
              +   "\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? and \n"  
              +   "            DEP.DEPARTMENT_ID = ? and \n" 
              +   "            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n"  
              +   "            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n"
              +   "            P.TYPEOFMERCHANDISE <> 5 AND \n"
              +   "            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n" 
              +   "            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n"  
              +   "            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" 
              +   "            sda.day_id = D.DAY_ID \n"
			  + (onlySER ? "and exists (select 1 from productlistpercustomer plpc             where plpc.productlistpercustomer_id = sdl.productlistpercustomer_id               and plpc.straightevenexchange = 'Y')" : "")
			  + (isORPack ? "and P.PACKTYPE = 2" : "")
              + ((hasInternalCalc && isFromDV) ? "   and exists\r\n" + 
              		" (select 1\r\n" +  
              		"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +  
              		"         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +  
              		"           and CA.CUSTOMER_ID = DEP.CUSTOMER_ID\r\n" +  
              		"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +  
              		"           and (CA.PROCESSBUSINESSUNIT_ID = ? or \r\n" +  
              		PDCustomerActivities.getInternalCalcFilterForAllowedSql() +  
              		"))" : "")
              + "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n"
              +	 "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n"  
              +	 "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n"  
              + "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n";
              
              
               stmt = con.prepareStatement(sqlStatement);
               idx = 1;
               stmt.setLong(idx++, customerID);
               stmt.setLong(idx++, distribPointID);
               stmt.setLong(idx++, departmentID);
               // The same delivery date fills both SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE > ?,
               // so a line inactive on exactly that date is excluded.
               stmt.setDate(idx++, deliveryDate);
               stmt.setDate(idx++, deliveryDate);
               // The internal-calc subquery has one placeholder of its own; the two further binds
               // assume the fragment from PDCustomerActivities adds exactly two more. Changing
               // that fragment's placeholder count shifts every later bind.
               if (hasInternalCalc && isFromDV)
               {
                   stmt.setLong(idx++, currentBuID);
                   stmt.setLong(idx++, currentBuID);
                   // Last bind does not advance idx, so nothing may be bound after this without
                   // incrementing first.
                   stmt.setLong(idx, currentBuID);
               }
               rs = stmt.executeQuery();
			final List<Product> resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next())
			{
			    final Product product = new Product(rs.getLong(1));
			    loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		}
		catch(Exception ex)
		{
			// On failure this returns an empty list rather than null, unlike the other finders
			// here.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return Collections.emptyList();
	}	
  

	/**
	 * return all products of a treatmentCheckScheme
	 * @param treatmentCheckSchemeID
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Product product = null;
		ArrayList products = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = "select product.code,\n"
			+"       (select pd.description\n"
			+"          from product_desc pd\n"
			+"         where pd.product_id = product.product_id\n"
			+"           and pd.language_id = ?),\n"
			+"       (select pg.code\n"
			+"          from productgroup pg\n"
			+"         where pg.productgroup_id = product.productgroup_id),\n"
			+"       (select f.code from fabric f where f.fabric_id = product.fabric_id),\n"
			+"       (select wp.code\n"
			+"          from washingprocess wp\n"
			+"         where wp.washingprocess_id = product.washingprocess_id),\n"
			+"       (select pgd.description\n"
			+"          from productgroup_desc pgd\n"
			+"         where pgd.productgroup_id =\n"
			+"               (select pg.productgroup_id\n"
			+"                  from productgroup pg\n"
			+"                 where pg.productgroup_id = product.productgroup_id)\n"
			+"           and pgd.language_id = ?),\n"
			+"       (select fd.description\n"
			+"          from fabric_desc fd\n"
			+"         where fd.fabric_id =\n"
			+"               (select f.fabric_id\n"
			+"                  from fabric f\n"
			+"                 where f.fabric_id = product.fabric_id)\n"
			+"           and fd.language_id = ?),\n"
			+"       (select wpd.description\n"
			+"          from washingprocess_desc wpd\n"
			+"         where wpd.washingprocess_id =\n"
			+"               (select wp.washingprocess_id\n"
			+"                  from washingprocess wp\n"
			+"                 where wp.washingprocess_id = product.washingprocess_id)\n"
			+"           and wpd.language_id = ?),\n"
			+"       product.typeofmerchandise,\n"
			+"       (select s.suppliernumber\n"
			+"          from supplier s\n"
			+"         where s.supplier_id = product.supplier_id),\n"
			+"       (select s.name from supplier s where s.supplier_id = product.supplier_id),\n"
			+"       product.systemuser_id,\n"
			+"\t\t\t\tproduct.timestamp\n"
			+"  from product where product.treatmentcheckscheme_id = ?\n";

			// concatenate the where clause
			String whereClause = getSQLWhere(sc);
			// A null where clause means no extra filter; the binds below are skipped in that case
			// too.
			if(whereClause != null)
			{
				sqlStatement += (" and " + whereClause);
			}

			stmt = con.prepareStatement(sqlStatement);
			// One language ID feeds all four description subqueries, so every description comes
			// back in the session's current language.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			stmt.setLong(5, treatmentCheckSchemeID);

			if(whereClause != null)
			{
				// Criteria binds start at 6 because placeholders 1 to 5 are the four language IDs
				// and the scheme ID, in the order they appear in the select.
				doBindVariables(6, stmt, sc);
			}

			rs = stmt.executeQuery();

			products = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				product = new Product();
				product.setCode(rs.getString(1));
				product.setShortDescription(rs.getString(2));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(3));
				product.setFabric(new Fabric());
				product.getFabric().setCode(rs.getString(4));
				product.setWashingProcess(new WashingProcess());
				product.getWashingProcess().setCode(rs.getString(5));
				// Columns 6 to 8 are the product group, fabric and washing process descriptions,
				// stored in these fields by position, so any reordering of the select changes what
				// lands here.
				product.setABCCode(rs.getString(6));
				product.setLegacyProductCode(rs.getString(7));
				product.setSortAddress(rs.getString(8));
				product.setTypeOfMerchandise(rs.getInt(9));
				product.setSupplier(new Supplier());
				// getInt turns a null supplier number into 0.
				product.getSupplier().setSupplierNumber(rs.getInt(10));
				product.getSupplier().setName(rs.getString(11));
				product.setSystemUserID(rs.getLong(12));
				product.setTimestamp(rs.getTimestamp(13));
				products.add(product);
			}
			return products;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing.
		return null;
	}

	 // maps a property name to its SQL column or sub-select
	public String getDBColumnByPropertyName(String property)
	{
		// Both description properties map to the same localized sub-select built from the session
		// language.
		if(property.equals("description"))
		{
			return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
											  String.valueOf(getSession().getCurrentLanguage().getID()));
		}
		else if(property.equals("code"))
		{
			return "PRODUCT.CODE";
		}
		else if(property.equals("longDescription"))
		{
			return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
											  String.valueOf(getSession().getCurrentLanguage().getID()));
		}
		else if(property.equals("shortDescription"))
		{
			return "PRODUCT.SHORTDESCRIPTION";
		}
		else if(property.equals("autoReplacement"))
		{
			return "PRODUCT.AUTOREPLACEMENT";
		}
		else if(property.equals("garmentSet"))
		{
			return "PRODUCT.GARMENTSET";
		}
		else if(property.equals("active"))
		{
			return "PRODUCT.ACTIVE";
		}
		else if(property.equals("legacyProductCode"))
		{
			return "PRODUCT.LEGACYPRODUCTCODE";
		}
		else if(property.equals("minimumTurnAround"))
		{
			return "PRODUCT.MINIMUMTURNAROUND";
		}
		else if(property.equals("model"))
		{
			return "PRODUCT.MODEL";
		}
		else if(property.equals("occupancyRelated"))
		{
			return "PRODUCT.OCCUPANCYRELATED";
		}
		else if(property.equals("pack"))
		{
			return "PRODUCT.PACK";
		}
		else if(property.equals("packingAmount"))
		{
			return "PRODUCT.PACKINGAMOUNT";
		}
		else if(property.equals("packingSequence"))
		{
			return "PRODUCT.PACKINGSEQUENCE";
		}
		else if(property.equals("recordPassiveStock"))
		{
			return "PRODUCT.RECORDPASSIVESTOCK";
		}
		else if(property.equals("soilCountMethod"))
		{
			return "PRODUCT.SOILCOUNTMETHOD";
		}
		else if(property.equals("specialSize"))
		{
			return "PRODUCT.SPECIALSIZE";
		}
		else if(property.equals("theoreticalWeight"))
		{
			return "PRODUCT.THEORETICALWEIGHT";
		}
		else if(property.equals("typeOfMerchandise"))
		{
			return "PRODUCT.TYPEOFMERCHANDISE";
		}
		else if(property.equals("volumeUnits"))
		{
			return "PRODUCT.VOLUMEUNITS";
		}
		else if(property.equals("parentProduct.code"))
		{
			// Returns a bare alias, so it only works inside a query that joins the parent product
			// as "a".
			return "a.CODE";
		}
		else if(property.equals("parentProduct"))
		{
			return "PRODUCT.PARENTPRODUCT_ID";
		}
		else if(property.equals("invoiceColumn"))
		{
			return "PRODUCT.INVOICECOLUMN";
		}
		else if(property.equals("maxWashes"))
		{
			return "PRODUCT.MAXWASHES";
		}
		else if(property.equals("exchangeMethod"))
		{
			return "PRODUCT.EXCHANGEMETHOD";

		}
		else if(property.equals("squareMeters"))
		{
			return "PRODUCT.SQUAREMETERS";
		}
		else if("language_id".equals(property))
		{
			return "PRODUCT_DESC.LANGUAGE_ID";
		}
		else if("businessunit_id".equals(property))
		{
			return "BUSINESSUNITACTIVITIES.BUSINESSUNIT_ID";
		}
		else if(property.equals("RANKING"))
		{
			return "PRODUCTRANKING.RANKING";
		}
		else if(property.equals("productGroup"))
		{
			return "PRODUCT.PRODUCTGROUP_ID";
		}
		else if("parentproductgroup_id".equals(property))
		{
			return "PARENTPRODUCT.PRODUCTGROUP_ID";
		}
		else if("product_id".equals(property))
		{
			return "PRODUCT.PRODUCT_ID";
		}
		else if(property.equals("uniquePoolItem"))
		{
			return "PRODUCT.UNIQUEPOOLITEM";
		}
		else if(property.equals("putUpType"))
		{
			return "PRODUCT.PUTUPTYPE";
		}
		else if(property.equals("finishingcode"))
		{
			return "FINISHINGCODE.FINISHINGCODE";
		}
		else if(property.equals("fulfillmentgroup"))
		{
			return "PRODUCT.FULFILLMENTGROUP";
		}
		else if(property.equals("misproduct"))
		{
			return "MISPRODUCT.CODE";
		}
		else if(property.equals("benchmarkrelevant"))
		{
			return "PRODUCT.BENCHMARKRELEVANT";
		}
		else if(property.equals("storageLine"))
		{
			// The pdm. columns need a query that joins that table under the alias pdm.
			return "pdm.STORAGELINE";
		}
		else if(property.equals("overFlowLine"))
		{
			return "pdm.OVERFLOWLINE";
		}
		else if(property.equals("overFlowLine2"))
		{
			return "pdm.OVERFLOWLINE2";
		}
		else if(property.equals("cleanLine"))
		{
			return "pdm.CLEANLINE";
		}
		else if(property.equals("amberWeight"))
		{
			return "pdm.AMBERWEIGHT";
		}
		else if(property.equals("redWeight"))
		{
			return "pdm.REDWEIGHT";
		}
		else if(property.equals("overWeight"))
		{
			return "pdm.OVERWEIGHT";
		}
		else if(property.equals("dryProgram"))
		{
			return "pdm.DRYPROGRAM";
		}
		else if(property.equals("maxcartqty"))
		{
			return "PRODUCT.MAXCARTQTY";
		}
		else if(property.equals("optimafactor"))
		{
			return "PRODUCT.OPTIMAFACTOR";

		}
		else if(property.equals("packType"))
		{
			return "PRODUCT.PACKTYPE";

		}
		else if (property.equals("productGroupCode"))
		{
			return  "       (select pg.code\n"
			+"          from productgroup pg\n"
			+"         where pg.productgroup_id = product.productgroup_id)";
		}
		else if(property.equals("fabricCode"))
		{
			return "(select f.code from fabric f where f.fabric_id = product.fabric_id)";
		}
		else if(property.equals("washingProcessCode"))
		{
			return "       (select wp.code\n"
			+"          from washingprocess wp\n"
			+"         where wp.washingprocess_id = product.washingprocess_id)";

		}
		else if(property.equals("productGroupDesc"))
		{
			return "       (select pgd.description\n"
			+ "          from productgroup_desc pgd\n"
			+ "         where pgd.productgroup_id =\n"
			+ "               (select pg.productgroup_id\n"
			+ "                  from productgroup pg\n"
			+ "                 where pg.productgroup_id = product.productgroup_id)\n"
			+ "           and pgd.language_id = "+getSession().getCurrentLanguage().getID()+")";
		}
		else if(property.equals("fabricDesc"))
		{
			return "       (select fd.description\n"
			+ "          from fabric_desc fd\n"
			+ "         where fd.fabric_id =\n"
			+ "               (select f.fabric_id\n"
			+ "                  from fabric f\n"
			+ "                 where f.fabric_id = product.fabric_id)\n"
			+ "           and fd.language_id = "+getSession().getCurrentLanguage().getID()+")";
		}
		else if(property.equals("washingProcessDesc"))
		{
			return "       (select wpd.description\n"
			+ "          from washingprocess_desc wpd\n"
			+ "         where wpd.washingprocess_id =\n"
			+ "               (select wp.washingprocess_id\n"
			+ "                  from washingprocess wp\n"
			+ "                 where wp.washingprocess_id = product.washingprocess_id)\n"
			+ "           and wpd.language_id = "+getSession().getCurrentLanguage().getID()+")";
		}
		else if(property.equals("supplierNumber"))
		{
			return "       (select s.suppliernumber\n"
			+ "          from supplier s\n"
			+ "         where s.supplier_id = product.supplier_id)";
		}
		else if(property.equals("supplierName"))
		{
			return "(select s.name from supplier s where s.supplier_id = product.supplier_id)";
		}
		else if(property.equals("productranking_id"))
		{
			return "PRODUCT.PRODUCTRANKING_ID";
		}
		else if(property.equals("lotnumberrequired"))
		{
			return "PRODUCT.LOTNUMBERREQUIRED";
		}
		else if(property.equals("minApprovalQty"))
		{
			return "PRODUCT.MINAPPROVALQTY";
		}
		else if(property.equals("totalPackWeight"))
		{
			return "PRODUCT.TOTALPACKWEIGHT";
		}
		else if(property.equals("packVolumeUnits"))
		{
			return "PRODUCT.PACKVOLUMTEUNITS";
		}
		else if(property.equals("materialMaintenanceProtection"))
		{
			// Any value other than 1, including null, reads as 'N'.
			return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" +  
					"         when 1 then\r\n" +  
					"          'Y'\r\n" +  
					"         else\r\n" +  
					"          'N'\r\n" +  
					"       END)";
		}
		else if(property.equals("customGarmentCharge"))
		{
			return "PRODUCT.CUSTOMGARMENTCHARGE";
		}
		else if(property.equals("cleanRoomBatchPairScan"))
		{
			return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
		}
		else if(property.equals("uhfTagged"))
		{
			return "PRODUCT.UHFTAGGED";
		}
		else if(property.equals("bulkPackingActiveStockType"))
		{
			return "PRODUCT.BULKPACKINGACTIVESTOCKTYPE";
		}
		// Any property not listed fails here rather than yielding a column; matching is
		// case-sensitive, so "ranking" does not match "RANKING".
		throw new IllegalArgumentException("Wrong column property " + property);
	}



    @Override
    public String getDBColumnByProperty(String property) {
        // Nested property paths are routed by prefix to the persistence delegate that owns that
        // column. Color and fabric map straight to their CODE columns whatever follows the prefix.
        if (property.startsWith("supplier.")) {
            return PDSupplier.getDBColumnByPropertyName(property.substring(property.indexOf("supplier.") + "supplier.".length()));
        } else if (property.startsWith("color.")) {
            return "COLOR.CODE";
        } else if (property.startsWith("fabric.")) {
            return "FABRIC.CODE";
        } else if (property.startsWith("productGroup.")) {
            return PDProductGroup.getDBColumnByPropertyName(property.substring(property.indexOf("productGroup.") + "productGroup.".length()));
        } else if (property.startsWith("sizeType.")) {
            return PDSizeType.getDBColumnByPropertyName(property.substring(property.indexOf("sizeType.") + "sizeType.".length()));
        } else if (property.startsWith("washingProcess.")) {
            return PDWashingProcess.getDBColumnByPropertyName(property.substring(property.indexOf("washingProcess.") + "washingProcess.".length()));
        } else if (property.startsWith("weighingCategory.")) {
            return PDWeighingCategory.getDBColumnByPropertyName(property.substring(property.indexOf("weighingCategory.") + "weighingCategory.".length()));
        } else if (property.startsWith("taxgroup.")) {
            return PDTaxGroup.getDBColumnByPropertyName(property.substring(property.indexOf("taxgroup.") + "taxgroup.".length()));
        } else {
            return getDBColumnByPropertyName(property);
        }
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, false);
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException {
        // With no current business unit in the session, both current-unit filters are turned off,
        // because the filtered paths read the current unit's ID and could not bind it.
        return getInvoiceBusinessUnit(customerID, productID, getSession().getCurrentBusinessUnit() == null, getSession().getCurrentBusinessUnit() == null, checkInternalBU);
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities) throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities, excludeFilterForCurrentBUBusinessActivities, false);
    }

    @Override
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities, boolean checkInternalBU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        // The lookup falls through three sources in order: the customer's activity for this
        // product, then the customer's default invoice unit, then the unit activity for the
        // product's group. The first row found wins, and a customerID of -1 or lower skips the two
        // customer steps.
        try {
            if (customerID > -1) {
                sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU where CA.CUSTOMER_ID = ? and " +
                        "CA.ACTIVITY_ID = PG.ACTIVITY_ID and " +
                        " P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
                        " BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID and" +
                        " P.PRODUCT_ID = ? ";
                // The parameter indexes below must match the clauses appended here. When both
                // filters are on, slot 3 and slot 4 both take the current unit, so a match on
                // either the process unit or the internal processing unit counts.
                if (!excludeFilterForCurrentBUCustomerActivities) {
                    sqlStatement += "AND (CA.PROCESSBUSINESSUNIT_ID = ? ";
                    if (checkInternalBU) {
                        sqlStatement += " OR CA.INTERNALPROCESSINGBU_ID = ?";
                    }
                    sqlStatement += ")";
                }
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                if (!excludeFilterForCurrentBUCustomerActivities) {
                    stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                    if (checkInternalBU) {
                        stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
                    }
                }
                rs = stmt.executeQuery();
                if (rs.next()) {
                    BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                    bu.setCode(rs.getString(2));
                    bu.setDescription(rs.getString(3));
                    return bu;
                }
                rs.close();
                stmt.close();
                sqlStatement = "select C.DEFAULTINVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION from CUSTOMER C, BUSINESSUNIT BU where C.CUSTOMER_ID = ?  and BU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                    bu.setCode(rs.getString(2));
                    bu.setDescription(rs.getString(3));
                    return bu;
                }
                rs.close();
                stmt.close();
            }
            sqlStatement = "select BA.INVOICEDBYBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU " +
                    "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
                    "PG.ACTIVITY_ID = BA.ACTIVITY_ID and " +
                    "P.PRODUCT_ID = ?  and " +
                    "BU.BUSINESSUNIT_ID = BA.INVOICEDBYBUSINESSUNIT_ID " +
                    (excludeFilterForCurrentBUBusinessActivities ? "" : " AND BA.BUSINESSUNIT_ID = ?");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            if (!excludeFilterForCurrentBUBusinessActivities) {
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                BusinessUnit bu = new BusinessUnit(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                return bu;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        BusinessUnit internalBu = null;
        try {
            sqlStatement = "SELECT ca.internalprocessingbu_id \n"
                    + "FROM customeractivities ca, productgroup pg, product p \n"
                    + "WHERE ca.customer_id = ? \n"
                    + "      AND ca.activity_id = pg.activity_id \n"
                    + "      AND pg.productgroup_id = p.productgroup_id \n"
                    + "      AND p.product_id = ? \n"
                    + "      AND ca.processbusinessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, processBusinessUnitId);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // The value is read once so that wasNull can be checked. A NULL internal
                // processing unit then gives null rather than a unit with ID 0.
                rs.getLong(1);
                if (!rs.wasNull()) {
                    internalBu = new BusinessUnit(rs.getLong(1));
                } else {
                    internalBu = null;
                }
            }
        } catch (Exception e) {
            internalBu = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return internalBu;
    }

    @Override
    public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        // The first try is limited to the plant of the session's current unit. If that finds
        // nothing, or there is no such plant (-1), a second try runs across all plants.
        long plantID = (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID()
                : -1;
        BusinessUnit bu = getProcessBusinessUnit(customerID, productID, plantID);
        if (bu != null) {
            return bu;
        }
        return getProcessBusinessUnit(customerID, productID, -1);
    }

    public BusinessUnit getProcessBusinessUnit(long customerID, long productID, long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        BusinessUnit bu = null;
        try {
            sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID , BU.PLANT_ID, PL.LANGUAGE_ID, BU.CODE , PL.CODE  "
                    + " from CUSTOMERACTIVITIES CA , PRODUCTGROUP PG, PRODUCT P, \n"
                    + "        BUSINESSUNIT BU, PLANT PL \n"
                    + " \t\t\t\twhere CA.CUSTOMER_ID = ? and  \n"
                    + "\t\t\t\t\t\t\tCA.ACTIVITY_ID = PG.ACTIVITY_ID and  \n"
                    + "\t\t\t\t\t\t\tP.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  \n"
                    + "\t\t\t\t \t\t  P.PRODUCT_ID = ?  AND \n"
                    + "              BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID AND "
                    + "\t\t\t\t\tPL.PLANT_ID = BU.PLANT_ID "
                    + (plantID > -1 ? " AND PL.PLANT_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            if (plantID > -1) {
                stmt.setLong(3, plantID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setPlant(new Plant(rs.getLong(2)));
                bu.getPlant().setLanguage(new Language(rs.getLong(3)));
                bu.getPlant().setCode(rs.getString(5));
                bu.setCode(rs.getString(4));
                return bu;
            }
            rs.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }

    @Override
    public Product getInfoProduct(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        Product product = null;
        try {
            sqlStatement = "select code, pack, parentproduct_id, TYPEOFMERCHANDISE, active, theoreticalweight from PRODUCT " + " where PRODUCT_ID =  ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                // If no row is found the result is null.
                product = new Product(productID);
                product.setCode(rs.getString(idx++));
                // The flag columns hold "Y" for true. Any other value, including NULL, reads as
                // false.
                product.setPack("Y".equals(rs.getString(idx++)));
                // A NULL parent product ID comes back from getLong as 0, so the parent is always
                // set, with ID 0 when the column is empty.
                product.setParentProduct(new Product(rs.getLong(idx++)));
                product.setTypeOfMerchandise(rs.getInt(idx++));
                product.setActive("Y".equals(rs.getString(idx++)));
                product.setTheoreticalWeight(rs.getDouble(idx++));
            }
            return product;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return product;
    }

    @Override
    public TreatmentCheckScheme getTreatmentCheckScheme(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        TreatmentCheckScheme tcs = null;
        try {
            sqlStatement = "select TREATMENTCHECKSCHEME_ID from PRODUCT " + " where PRODUCT_ID =  ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                // A product with no row gives null. A NULL scheme ID gives a scheme with ID 0.
                tcs = new TreatmentCheckScheme(rs.getLong(idx++));
            }
            return tcs;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return tcs;
    }

    @Override
    public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        boolean found = false;
        try {
            con = Transaction.getConnection();
            // the table name is put into the SQL text, so only plain identifiers are accepted
            if (!tableName.matches("[A-Za-z0-9_.]+")) {
                throw new IllegalArgumentException("Invalid table name: " + tableName);
            }
            String sqlStatement = "";
            if ("PRODUCTLISTPERDISTRIBPOINT".equals(tableName)) {
                sqlStatement = "select count(*) \n"
                        + "from productlistperdistribpoint a , standarddeliveryline b \n"
                        + "where a.productlistperdistribpoint_id = b.productlistperdistribpoint_id \n"
                        + " and ? between b.dateactive and b.dateinactive \n"
                        + " and product_id = ?";
            } else if ("STANDARDLOCATIONPERPRODUCT".equals(tableName)) {
                sqlStatement = "select count(*) \n"
                        + "  from STANDARDLOCATIONPERPRODUCT SLP \n"
                        + "  join STANDARDLOCATIONPERSIZE SLS \n"
                        + "    on SLP.STANDARDLOCATIONPERPRODUCT_ID = SLS.STANDARDLOCATIONPERPRODUCT_ID \n"
                        + " where SLP.PRODUCT_ID = ? \n";
            } else {
                // Any other table must have a PRODUCT_ID column, plus FINISHINGMETHOD_ID and
                // SIZEDEFINITION_ID columns whenever those filters are passed.
                sqlStatement = "SELECT COUNT(*) FROM " + tableName + " WHERE PRODUCT_ID = ? ";
            }

            if ("PRODUCTLISTPERCUSTOMER".equals(tableName)) {
                sqlStatement = sqlStatement.concat(" AND ? between DATEACTIVE AND DATEINACTIVE ");
            }

            if (finishingMethodID != -1) {
                sqlStatement += " AND FINISHINGMETHOD_ID = ? ";
            }
            // For the location table the size definition sits on the joined per-size table, so it
            // is qualified with that alias.
            if ("STANDARDLOCATIONPERPRODUCT".equals(tableName) && sizeDefinitionID != -1) {
                sqlStatement += " and SLS.SIZEDEFINITION_ID = ? ";
            } else if (sizeDefinitionID != -1) {
                sqlStatement += " AND SIZEDEFINITION_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bind order follows the SQL text: the date comes first for the distribution point
            // query, because its date test comes before product_id. For the customer list the date
            // comes after the product ID.
            if ("PRODUCTLISTPERDISTRIBPOINT".equals(tableName)) {
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            }
            stmt.setLong(idx++, productID);
            if ("PRODUCTLISTPERCUSTOMER".equals(tableName)) {
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            }
            // The finishing method comes before the size definition, in the same order as the
            // appended clauses. Either one is skipped when it is -1.
            if (finishingMethodID != -1) {
                stmt.setLong(idx++, finishingMethodID);
                if (sizeDefinitionID != -1) {
                    stmt.setLong(idx++, sizeDefinitionID);
                }
            } else if (sizeDefinitionID != -1) {
                stmt.setLong(idx++, sizeDefinitionID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Returns true when at least one matching line exists. When an exception is
                // handled, the method returns false.
                if (rs.getLong(1) > 0) {
                    found = true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            DbUtils.close(rs, stmt);
        }
        return found;
    }

    @Override
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
        return getMerchandiseGarmentsPerCustomer(customerID, billingMethod, false);
    }

    @Override
    public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
        // A billing method of 0 is passed when only the converted-list filter is given.
        return getMerchandiseGarmentsPerCustomer(customerID, 0, excludeConvertedPlpc);
    }


	

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID,
			int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID "
					+ "from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			// A billing method of zero or less means no filter; the same test decides both the
			// clause and its binding below.
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}
			// The first branch returns model children (PRODUCT_ID differs from PARENTPRODUCT_ID);
			// this branch returns standalone parents, so a product appears through only one of the
			// two branches for a given row.
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID "
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			// A parent is skipped when an active model child of it is listed for the same
			// customer, so the child is returned instead of its parent.
			sqlStatement += " and not exists (SELECT B.PRODUCT_ID "
					+ "from PRODUCTLISTPERCUSTOMER A, PRODUCT B where A.CUSTOMER_ID = ? and A.PRODUCT_ID = B.PRODUCT_ID and B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  and ? between A.DATEACTIVE and A.DATEINACTIVE  ";
			
			if (billingMethod > 0) {
				sqlStatement += " AND A.BILLINGMETHOD = ? ";
			}
			sqlStatement +=   ")";
			
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}
				

			// Placeholders are bound strictly in text order, so the optional billing-method and
			// conversion clauses must be appended and bound in the same sequence; adding a clause
			// in one place and not the other shifts every later parameter.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis());
			stmt.setLong(index++, customerID); 
			stmt.setDate(index++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			// The conversion check follows the billing method because its clause is appended after
			// it in the first branch; the status is always bound as 1 and the start date as today.
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			stmt.setLong(index++, customerID); 
			stmt.setDate(index++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			// The third customer/date pair belongs to the NOT EXISTS subquery that hides a
			// non-model parent when the customer already has an active model child of it.
			stmt.setLong(index++,customerID); 
			stmt.setDate(index++, sysDate); 
			
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			// In the second branch the conversion clause sits after the closing parenthesis of the
			// subquery, so its two values are bound last, after the subquery's billing method.
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list; results are added one by one.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// Each product is fully loaded here with one extra round of lookups per row, so
				// large lists cost several queries per product.
				loadInfo(product);
				loadProductDefined(product, customerID);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			// Any failure is passed to the handler and the caller receives null instead of a list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(
			long customerID) throws ServerArchipelException {
		// Converted product lines are included by default.
		return getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}

	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(
			long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			// Unlike the full variant this one has no billing-method filter and keeps lines whose
			// inactive date is still in the future, so lines not yet active are also returned.
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT  where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and ? < PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}
					
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID"
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? < PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			if (excludeConvertedPlpc){
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
						+ "                 WHERE pc.productconversion_id = pcl.productconversion_id \n"
						+ "                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"
						+ "                       AND pc.status = ? AND pc.startdate <= ?) ";
			}


			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis());
			// The description sub-select comes first in the select list, so its language parameter
			// is bound before the customer and date of each branch.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());			
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (excludeConvertedPlpc){
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate); 
			}
			
			rs = stmt.executeQuery();
			// On error this variant returns an empty list rather than null.
			ArrayList resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(this.getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(3));
				product.addDescription(descObj);
				// Only the size type ID is set; the size type itself is not loaded.
				product.setSizeType(new SizeType(rs.getLong(4)));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerForReplacement(
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {
			// A line counts when it is active today or when an active conversion of status 1 has
			// started for the product; the conversion is matched to the customer directly, through
			// its debtor or through its master account depending on CUSTOMERSELECTION 0, 1 or 2.
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID from PRODUCTLISTPERCUSTOMER, PRODUCT  where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID "
					+ " and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) "
					+ "        or exists \n"
					+ "        (select 1 \n"
					+ "           from PRODUCTCONVERSION PC \n"
					+ "           join CUSTOMER C \n"
					+ "             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n"
					+ "          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
					+ "            and PC.STATUS = ? \n"
					+ "            and PC.STARTDATE <= ?)) \n";
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT")
					+ ", PRODUCT.SIZETYPE_ID"
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID "
					+ " and ((? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE) "
					+ "        or exists \n"
					+ "        (select 1 \n"
					+ "           from PRODUCTCONVERSION PC \n"
					+ "           join CUSTOMER C \n"
					+ "             on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = C.CUSTOMER_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = C.DEBTOR_ID) "
					+ " \n"
					+ "                or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID)) \n"
					+ "          where PC.SOURCEPRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "            and C.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
					+ "            and PC.STATUS = ? \n"
					+ "            and PC.STARTDATE <= ?)) \n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis());
			// Binding order per branch is language, customer, today, conversion status 1, today;
			// the second branch repeats the same five values.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, sysDate); 
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID()); 
			stmt.setLong(index++,customerID);
			stmt.setDate(index++, sysDate);
			stmt.setInt(index++, 1);
			stmt.setDate(index++, sysDate); 
			
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(this.getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(3));
				product.addDescription(descObj);
				product.setSizeType(new SizeType(rs.getLong(4)));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<Product> getGarmentsForWEB(long customerID, long wearerFunctionID,
			WebLanguagesDTO languages, boolean showParentProduct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = null;
		String sqlStatement = null;
		
		// With WEARERFUNCTIONWEBPORTAL at 2 or above, or a wearer function ID of -1, no
		// standard-inventory filter is applied and its parameters are not bound.
		boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
		int ssWEARERFUNCTIONWEBPORTAL = systemSettingsAndModulesMgr.getIntSettingValue("WEARERFUNCTIONWEBPORTAL");
		boolean shouldSearchForWearerFunction = wearerFunctionID != -1 
												&& ssWEARERFUNCTIONWEBPORTAL < 2;
		
		try {
			sqlStatement = "select distinct P.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, P.CODE, P.IMAGE_ID, " 
						 + " COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  " 
						 + getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT") + ") "
							 
						 + " from PRODUCTLISTPERCUSTOMER, PRODUCT P where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ?" 
						 + " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID"
						 + " and PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1"
						 + " and P.TYPEOFMERCHANDISE = 2"
						 + " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";
			if (shouldSearchForWearerFunction){
				sqlStatement +=  " and exists (select PRODUCT_ID from STANDARDINVENTORY "
						 + "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and STANDARDINVENTORY.WEARERFUNCTION_ID = ?) ";
			}
						 
			// The NOT EXISTS here looks at any active merchandise line of the customer, which
			// includes the rows of the first branch, so this branch adds rows only when the first
			// finds none.
			sqlStatement += " union all "						 
						 + " select distinct P.PRODUCT_ID, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, P.CODE, P.IMAGE_ID, " 
						 + " COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  "
						 + getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT")
						 + ") "
                         + " from PRODUCTLISTPERCUSTOMER, PRODUCT P " 
                         + "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
                         + "and   PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID " 
                         + "and  PRODUCTLISTPERCUSTOMER.ORDERVIAWEB = 1 "
                         + "and  P.TYPEOFMERCHANDISE = 2 and  ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "
                         + " and not exists (select B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B where A.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and A.PRODUCT_ID = B.PRODUCT_ID and B.TYPEOFMERCHANDISE = 2 and ? between A.DATEACTIVE and A.DATEINACTIVE) ";
			if (shouldSearchForWearerFunction){
                 sqlStatement += " and exists (select PRODUCT_ID from STANDARDINVENTORY "
                 		+ "where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and STANDARDINVENTORY.WEARERFUNCTION_ID = ?) ";
			}
                 
			// Ordering by PRODUCT_ID keeps duplicates of one product next to each other in the
			// result.
			sqlStatement += "order by PRODUCT_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The description expression takes two language IDs, the web user's and the plant's,
			// ahead of each branch's customer and date.
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			if (shouldSearchForWearerFunction){
				stmt.setLong(index++, wearerFunctionID);
			}
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			// This extra date belongs to the NOT EXISTS subquery and must stay before the optional
			// wearer-function value.
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			if (shouldSearchForWearerFunction){
				stmt.setLong(index++, wearerFunctionID);
			}
			
			
			
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				Product product = new Product(rs.getLong(idx++));
				// the customer's own code wins; the product code is only used when none is set
				product.setCode(rs.getString(idx++));
				// Columns are read in order, so the product code column is skipped when a custom
				// code is present to keep idx on the image column.
				if (product.getCode() == null){
					product.setCode(rs.getString(idx++));
				}else{
					idx++;
				}
				long imageID = rs.getLong(idx++);
				// A null image ID reads as 0, so wasNull is checked to leave the image unset.
				if (!rs.wasNull()) {
				    product.setImage(new Image(imageID));
				}
				// Any existing descriptions are replaced by the single one from the query, custom
				// description first and product description otherwise.
				product.setAllDescriptions(new ArrayList());
				product.addDescription(new DescriptionObject(
						'X',
						null,
						rs.getString(idx++)));
				
				if (showParentProduct) {
					loadParentWithCodeAndDescriptionForWeb(product, languages);
				}
				// Products with several customer lines would appear more than once; contains
				// relies on Product equality to keep only the first row.
				if (!resultArrayList.contains(product))
					resultArrayList.add(product);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	
	@Override
	public String getDescription(long parentID, long languageID)
			throws ServerArchipelException {
		try {
			// Errors are reported through the handler and null is returned.
			return pdDescriptionObject.getDescription(parentID, languageID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}


  @Override
  public String getLinkDescription(long parentID, long languageID) throws ServerArchipelException
  {
    try
    {
      return pdLinkDescriptionObject.getDescription(parentID, languageID);
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      // The handler call is expected to report the error. null is returned only if it does not
      // throw.
      return null;
    }
  }

  // Loads the emblem data of the given emblem product.
  public void loadEmblemProduct(Connection conn, PersistentObject obj) throws
      ServerArchipelException, SQLException
  {
    EmblemProduct eProduct = (EmblemProduct) obj;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // The SELECT lists PRODUCT_ID first, so emblem reading starts at column 2.
      stmt = conn.prepareStatement("select EP.PRODUCT_ID, EP.EMBLEMTYPE, " +
                                   "EP.EMBLEMFONT_ID, EF.DESCRIPTION, " +
                                   "EP.TEXTCOLOR_ID, EP.BORDERCOLOR_ID, " +
                                   "EP.SYSTEMUSER_ID, EP.TIMESTAMP  " +
                                   " from EMBLEMPRODUCT EP " +
                                   "left outer join EMBLEMFONT EF " +
                                   "on EF.EMBLEMFONT_ID = EP.EMBLEMFONT_ID " +
                                   "where PRODUCT_ID = ?");
      stmt.setLong(1, eProduct.getID());
      rs = stmt.executeQuery();
      if (rs.next())
      {
        readDataIntoObjectEmblem(rs, eProduct, 2);
      }
      else
      {
        // A missing row is raised as an exception and then passed to the handler below, together
        // with the product ID.
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex, "",
                                    getResourceBundle().getString("msgPDProduct18")
          + "ID = " + eProduct.getID() + " "
          + getResourceBundle().getString("msgPDProduct19"), false, true);
    }
    finally
    {
      // The result set is closed before the statement that produced it.
      if (rs != null)
      { rs.close(); }

      DbUtils.close(stmt);
    }
  }

  /**
   * Reads the emblem columns starting at idx, in the order type, font ID, font description, text
   * color, border color, user, timestamp. It returns the index just past the last column read.
   * With idx = 2 it reads columns 2 to 8 and returns 9, so callers can keep reading further
   * columns.
   */
  public int readDataIntoObjectEmblem(ResultSet rs, EmblemProduct eProduct, int idx) throws SQLException
  {
    int evaluatedIndex = idx;
    long id;

    eProduct.setEmblemType(rs.getInt(evaluatedIndex++));
    // A font object is always created. Because of the left outer join, a missing font reads as ID
    // 0 with a null description, not as a null font.
    eProduct.setFont(new EmblemFont(rs.getLong(evaluatedIndex++)));
    eProduct.getFont().setDescription(rs.getString(evaluatedIndex++));
    // wasNull must be checked right after getLong, because a NULL color column also reads as 0.
    id = rs.getLong(evaluatedIndex++);
    if (rs.wasNull()) eProduct.setTextColor(null);
    else eProduct.setTextColor(new Color(id));

    id = rs.getLong(evaluatedIndex++);
    if (rs.wasNull()) eProduct.setBorderColor(null);
    else eProduct.setBorderColor(new Color(id));

    eProduct.setSystemUserID(rs.getLong(evaluatedIndex++));
    eProduct.setTimestamp(rs.getTimestamp(evaluatedIndex++));

    return evaluatedIndex;
  }

  @Override
  public void loadInfoForPrintQueue(Product product, Language language) throws
      ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // The three description sub-selects come before the WHERE clause. Their placeholders are
      // numbered ahead of the product ID placeholder in MODEL.PRODUCT_ID = ?.
      String sqlStatement = "select MODEL.PARENTPRODUCT_ID, PROD.CODE, " +
                            getCFsDescriptionSubSelect("MODEL.PARENTPRODUCT_ID", "PRODUCT") + ", " +
                            "MODEl.MODEL, " +
                            "MODEL.CODE, " +
                            getCFsDescriptionSubSelect("MODEL.PRODUCT_ID", "PRODUCT") + ", " +
                            "MODEL.FABRIC_ID, FABRIC.CODE, " +
                            getCFsDescriptionSubSelect("MODEL.FABRIC_ID", "FABRIC") + ", " +
                            "MODEL.WASHINGPROCESS_ID, WP.CODE, WP.SORTCODE , MODEL.Abccode, " +
                            "\r\n" +
                            "       MODEL.Legacyproductcode from " +
                            "PRODUCT PROD, PRODUCT MODEL, FABRIC, WASHINGPROCESS WP where " +
                            "MODEL.PRODUCT_ID = ? and " +
                            "MODEL.PARENTPRODUCT_ID = PROD.PRODUCT_ID and " +
                            "MODEL.FABRIC_ID = FABRIC.FABRIC_ID and " +
                            "MODEL.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, language.getID());
      stmt.setLong(2, language.getID());
      stmt.setLong(3, language.getID());
      // The three description sub-selects take the language ID first, so the product ID binds to
      // the fourth placeholder. Adding or reordering a sub-select shifts this index.
      stmt.setLong(4, product.getID());
      rs = stmt.executeQuery();
      if (rs.next())
      {
        product.setParentProduct(new Product(rs.getLong(1)));
        product.getParentProduct().setCode(rs.getString(2));
        product.getParentProduct().addDescription(new DescriptionObject('X', language,
                                                                       rs.getString(3)));
        // The model flag is stored as a 'Y' string. Any other value, including NULL, gives false.
        product.setModel("Y".equals(rs.getString(4)));
        product.setCode(rs.getString(5));
        product.addDescription(new DescriptionObject('X', language, rs.getString(6)));
        product.setFabric(new Fabric(rs.getLong(7)));
        product.getFabric().setCode(rs.getString(8));
        product.getFabric().addDescription(new DescriptionObject('X', language, rs.getString(9)));
        product.setWashingProcess(new WashingProcess(rs.getLong(10)));
        product.getWashingProcess().setCode(rs.getString(11));
        product.getWashingProcess().setSortCode(rs.getString(12));
        product.setABCCode(rs.getString(13));
        product.setLegacyProductCode(rs.getString(14));
      }
      else
      {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
    }
    catch (Exception e)
    {
      // A missing row is raised as an exception and passed to the handler. The product may already
      // have some fields set when a later column read fails.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  public void createOrStoreEmblemProduct(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception
  {
    EmblemProduct eProduct = (EmblemProduct) obj;
    PreparedStatement stmt = null;
    int index = 1;
    try
    {
      // The insert and the update bind the same values in different orders. The insert binds
      // PRODUCT_ID first, and the update binds it last for its WHERE clause.
      stmt = conn.prepareStatement(createOrStore
                                   ?
                                   "insert into EMBLEMPRODUCT" +
                                   "(PRODUCT_ID, EMBLEMTYPE, EMBLEMFONT_ID, TEXTCOLOR_ID, " +
                                   "BORDERCOLOR_ID, SYSTEMUSER_ID, TIMESTAMP) " +
                                   " values (?, ?, ?, ?, ?, ?, ?)"
          :
          "update EMBLEMPRODUCT " +
          " set EMBLEMTYPE = ?, EMBLEMFONT_ID = ?, TEXTCOLOR_ID = ?," +
          "      BORDERCOLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
          " where PRODUCT_ID = ?");
      // The running index keeps both statements aligned. The product ID takes slot 1 only on
      // insert, so every later value shifts by one compared with the update.
      if (createOrStore)
      { stmt.setLong(index++, eProduct.getID()); }
      stmt.setInt(index++, eProduct.getEmblemType());
      // A missing font, text color or border color is written as SQL NULL. Each branch still
      // advances the index by exactly one, so the later slots stay in place.
      if (eProduct.getFont() == null)
      { stmt.setNull(index++, Types.NUMERIC); }
      else
      { stmt.setLong(index++, eProduct.getFont().getID()); }
      if (eProduct.getTextColor() == null)
      { stmt.setNull(index++, Types.NUMERIC); }
      else
      { stmt.setLong(index++, eProduct.getTextColor().getID()); }
      if (eProduct.getBorderColor() == null)
      { stmt.setNull(index++, Types.NUMERIC); }
      else
      { stmt.setLong(index++, eProduct.getBorderColor().getID()); }
      stmt.setLong(index++, sysUserID);
      // The stored timestamp is always the server's current time. Any timestamp already held on
      // the object is ignored.
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      // On update the product ID binds to the seventh placeholder, after the timestamp.
      if (!createOrStore)
      { stmt.setLong(index++, eProduct.getID()); }

      stmt.executeUpdate();
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Deletes the emblem product and its text color.
   */
  public void removeEmblemProduct(Connection conn, PersistentObject obj) throws Exception
  {
    EmblemProduct eProduct = (EmblemProduct) obj;
    Color textColor = eProduct.getTextColor();
    PreparedStatement stmt = null;
    try
    {
      stmt = conn.prepareStatement("delete from EMBLEMPRODUCT where PRODUCT_ID = ?");
      stmt.setLong(1, eProduct.getID());
      stmt.executeUpdate();
      // The first statement is closed and cleared here, so the finally block only closes the
      // second one. That block closes nothing when there is no text color.
      stmt.close();
      stmt = null;
      if (textColor != null)
      {
        stmt = conn.prepareStatement("delete from color where color_id = ?");
        stmt.setLong(1, textColor.getID());
        stmt.executeUpdate();
      }
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * Runs only when the product's stored group differs from its new group. It adds group links for
   * the new group for customers that had the old group. If the activity also changes, it copies
   * those customers' activity settings to the new activity.
   */
  protected void createPgpcAndCustomerActivities(Product product) throws
      ServerArchipelException
  {
    getSession().getSysUserProfile().getObjectID();
    long newPGID = product.getProductGroup().getID();
    long newActivityID = -1;
    long oldActivityID = -1;
    long oldPGID = -1;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = Transaction.getConnection();
      String sqlStatement = "SELECT PG.PRODUCTGROUP_ID, PG.ACTIVITY_ID " +
                            "from PRODUCT, PRODUCTGROUP PG " +
                            " WHERE PRODUCT_ID = ? and " +
                            "PG.PRODUCTGROUP_ID = " +
                            "PRODUCT.PRODUCTGROUP_ID";
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, product.getID());
      rs = stmt.executeQuery();
      // For a product with no stored row, the old group and activity stay -1, so any real new
      // group counts as a change.
      if (rs.next())
      {
        oldPGID = rs.getLong(1);
        oldActivityID = rs.getLong(2);
      }
      DbUtils.close(stmt);
      DbUtils.close(rs);
      if (oldPGID != newPGID)
      {
        sqlStatement = "select ACTIVITY_ID from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
        stmt = conn.prepareStatement(sqlStatement);
        stmt.setLong(1, newPGID);
        rs = stmt.executeQuery();
        if (rs.next())
        { newActivityID = rs.getLong(1); }
        DbUtils.close(rs, stmt);
        sqlStatement =
            "select PGPC.CUSTOMER_ID\n               from PRODUCTGROUPPERCUSTOMER PGPC\n              where PGPC.PRODUCTGROUP_ID = ?\n                and not exists (select X.PRODUCTGROUP_ID\n                                  from PRODUCTGROUPPERCUSTOMER X\n                                 where X.PRODUCTGROUP_ID = ?\n                                   and X.CUSTOMER_ID = PGPC.CUSTOMER_ID)\n                and exists (select distinct X.PRODUCT_ID\n                              from PRODUCTLISTPERCUSTOMER X\n                             where X.CUSTOMER_ID = PGPC.CUSTOMER_ID\n                               and (X.PRODUCT_ID = ? or exists (select PRODUCT_ID\n                                                                  from PRODUCT\n                                                                 where PARENTPRODUCT_ID = ?\n                                                                   and PRODUCT_ID != PARENTPRODUCT_ID)))";

        stmt = conn.prepareStatement(sqlStatement);
        // Parameter order: old group, new group, then the product ID twice. This selects customers
        // of the old group that lack the new group and have a product-list entry for this product.
        stmt.setLong(1, oldPGID);
        stmt.setLong(2, newPGID);
        stmt.setLong(3, product.getID());
        stmt.setLong(4, product.getID());
        rs = stmt.executeQuery();
        while (rs.next())
        {
          long customerID = rs.getLong(1);
          // Checked again per customer before each create, so a link that already exists is not
          // inserted twice.
          if (!pdProductGroupPerCustomer.existsProductGroupPerCustomer(newPGID, customerID))
          {
            ProductGroupPerCustomer pg = new ProductGroupPerCustomer();
            pg.setProductGroup(new ProductGroup(newPGID));
            pg.setCustomer(new Customer(customerID));
            pg.setActive(true);
            // A failed link creation is only logged. The loop continues with the remaining
            // customers.
            try
            {
              genericCreate(pg, false);
            }
            catch (Exception ex)
            {
              ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage() + " "
                  + newPGID + "/" + customerID);
            }
          }
        }
        DbUtils.close(rs, stmt);
        // Activity rows are copied only when the two groups belong to different activities. An
        // unknown new group leaves newActivityID at -1.
        if (oldActivityID != newActivityID)
        {
          sqlStatement = "select  newPGPC.CUSTOMER_ID, oldCA.PROCESSBUSINESSUNIT_ID " +
                         ", oldCA.INVOICEBUSINESSUNIT_ID, oldCA.CUTOFFDATE, " +
                         "oldCA.INVOICEFREQUENCY_ID FROM PRODUCTGROUPPERCUSTOMER newPGPC, " +
                         "CUSTOMERACTIVITIES oldCA " +
                         " WHERE newPGPC.CUSTOMER_ID = oldCA.CUSTOMER_ID AND oldCA.ACTIVITY_ID = ? " +
                         "and newPGPC.PRODUCTGROUP_ID = ? and  NOT EXISTS (SELECT x.ACTIVITY_id " +
                         "from CUSTOMERACTIVITIES x  WHERE x.ACTIVITY_ID = ? AND  " +
                         "x.CUSTOMER_ID = newPGPC.CUSTOMER_ID  ) AND  EXISTS " +
                         "(SELECT newBUA.ACTIVITY_id from BUSINESSUNITACTIVITIES newBUA  WHERE " +
                         "newBUA.ACTIVITY_ID = ? AND  newBUA.BUSINESSUNIT_ID = " +
                         "oldCA.PROCESSBUSINESSUNIT_ID) ";
          stmt = conn.prepareStatement(sqlStatement);
          // The old activity selects the source rows. The new group limits them to customers
          // linked in the loop above. The new activity appears twice: once to skip customers that
          // already have it, and once to require that the old process business unit supports it.
          stmt.setLong(1, oldActivityID);
          stmt.setLong(2, newPGID);
          stmt.setLong(3, newActivityID);
          stmt.setLong(4, newActivityID);
          rs = stmt.executeQuery();
          while (rs.next())
          {
            CustomerActivities cua = new CustomerActivities();
            cua.setActivity(new Activity(newActivityID));
            cua.setCustomer(new Customer(rs.getLong(1)));
            cua.setProcessBusinessUnit(new BusinessUnit(rs.getLong(2)));
            cua.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(3)));
            // Each copied activity starts without a final invoice. It keeps the old business
            // units, cut-off date and invoice frequency.
            cua.setFinalInvoiceCreated(false);
            cua.setCutOffDate(rs.getDate(4));
            cua.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(5)));
            try
            {
              genericCreate(cua, false);
            }
            catch (Exception ex)
            {
              // a failed creation is ignored
            }
          }
          DbUtils.close(stmt);
          DbUtils.close(rs);
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      // Statements closed earlier in the body are closed again here. A failure while closing goes
      // to the handler and is not propagated.
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * This group of overloads fills the omitted filters with fixed defaults before calling the full
   * method. The defaults are -1 for unset business unit, distribution point and sales filter, null
   * for the delivery date, and false for excludeGarments. poolItem defaults to false in the
   * delivery-date form and to true in the two forms without a pool flag.
   */
  @Override
  public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID,
                                                        boolean poolItem, boolean codeUniquely,
                                                        boolean onlyCleanCount,
                                                        int filterForSalesOnly)
      throws ServerArchipelException
  {
    return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount,
                                                false, filterForSalesOnly);
  }

  @Override
  public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely,
                                                        boolean onlyCleanCount,
                                                        long processingBusinessUnitId,
                                                        long internalBusinessUnitId,
                                                        long distrPointId, Date delDate)
      throws ServerArchipelException
  {
    return getGarmentsAndNonGarmentsPerCustomer(customerID, false, codeUniquely, onlyCleanCount,
                                                false, processingBusinessUnitId,
                                                internalBusinessUnitId, distrPointId, delDate, -1);
  }

  public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely,
                                                        boolean onlyCleanCount)
      throws ServerArchipelException
  {
    return getGarmentsAndNonGarmentsPerCustomer(customerID, true, codeUniquely, onlyCleanCount,
                                                false, -1);
  }

  @Override
  public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely,
                                                        boolean onlyCleanCount,
                                                        long processingBusinessUnitId,
                                                        long internalBusinessUnitId)
      throws ServerArchipelException
  {
    return
        getGarmentsAndNonGarmentsPerCustomer(customerID, true, codeUniquely, onlyCleanCount,
                                             false, processingBusinessUnitId, internalBusinessUnitId,
                                             -1);
  }

  @Override
  public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID,
                                                        boolean poolItem, boolean codeUniquely,
                                                        boolean onlyCleanCount,
                                                        boolean excludeGarments,
                                                        int filterForSalesOnly)
      throws ServerArchipelException
  {
    return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount,
                                                excludeGarments, -1L, -1L, filterForSalesOnly);
  }

  public ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem,
                                                        boolean codeUniquely,
                                                        boolean onlyCleanCount,
                                                        boolean excludeGarments,
                                                        long processingBusinessUnitId,
                                                        long internalBusinessUnitId,
                                                        int filterForSalesOnly)
      throws ServerArchipelException
  {
    return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount,
                                                excludeGarments, processingBusinessUnitId,
                                                internalBusinessUnitId, -1L, null, filterForSalesOnly);
  }


	/**
	 * Loads the model and non-model products from the product list of a customer that are active today,
	 * including their modification groups.
	 */
    @SuppressWarnings({ "unused", "unchecked" })
	protected ArrayList getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointID, Date delDate, int filterForSalesOnly) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;

		String sqlStatement = null;
		boolean hasInternalCalc = this.systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		boolean hasBatchJob = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		try {
			long departmentID = -1;
			// The department is looked up only when both modules are active. It is read only by
			// the plant department validation, which needs the same two modules. Otherwise it
			// stays -1 and is never bound.
			if(hasInternalCalc && hasBatchJob){
				Department department = this.pdDepartment.getDepartmentForDistributionPointId(distrPointID);
				departmentID = department.getID();
			}
			long currentPlantDepartmentID = getSession().getCurrentPlantDepartmentID();
			long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID \n"
					+ "from PRODUCTLISTPERCUSTOMER, PRODUCT \n"
					+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n"
					+ "      and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "      and PRODUCT.MODEL = 'Y' \n"
					+ "      and (" +
						(excludeGarments ? " " : // When excluding garments,
												  // the first row doesn't have
												  // to be included in the
												  // result
							" (PRODUCT.TYPEOFMERCHANDISE = 2) or ")
						+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) \n"
					+ "      and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID \n"
					+ "      and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n";

			if(codeUniquely)
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			if(poolItem)
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			if(onlyCleanCount)
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";

			// A positive processing business unit takes precedence over plant department
			// validation; the two filters never both apply. The internal unit is only added as a
			// condition when INTERNALCALC is active, and the bind at the matching position follows
			// the same test.
			if (processingBusinessUnitId > 0) {
				sqlStatement += "      AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
						      + "                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n"
						      + "                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
						      + "                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc)
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}
			// 0 keeps only products with SALESONLY 'N'. 1 also admits entries with billing method
			// 4. Any other value applies no sales-only filter and binds nothing.
			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}
			sqlStatement += " \n"
					+ " union all \n"
					+ " select distinct PRODUCT.PRODUCT_ID \n"
					+ " from PRODUCTLISTPERCUSTOMER, PRODUCT \n"
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n"
					+ "       and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "       and PRODUCT.MODEL != 'Y' \n"
					+ "       and (" +
					(excludeGarments ? " " : // When excluding garments, this block wouldn't have to be included in the result
											  // (if the model field is set to No)
						" (PRODUCT.TYPEOFMERCHANDISE = 2) or ")
					+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) \n"
					+ "       and PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID \n"
					+ "       and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n";
			// Leaves out a parent product when an active model child of the same merchandise type
			// is already in this customer's list. This keeps the customer from getting both the
			// parent and its model variant.
			sqlStatement += "       and not exists (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B \n"
					+ "                       where A.CUSTOMER_ID = ? \n"
					+ "                             and A.PRODUCT_ID = B.PRODUCT_ID \n"
					+ "                             and B.MODEL = 'Y' \n"
					+ "                             and B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE \n"
					+ "                             and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID \n"
					+ "                             and ? between A.DATEACTIVE and A.DATEINACTIVE ) \n";
			if(codeUniquely)
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			if(poolItem)
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			if(onlyCleanCount)
				sqlStatement += "       and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";

			if (processingBusinessUnitId > 0) {
				sqlStatement += "      AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n"
						      + "                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n"
						      + "                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n"
						      + "                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc)
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}
			// Only the second half is restricted to the distribution point. Its standard delivery
			// line must be active on delDate: DateActive <= delDate < DateInactive. This end is
			// exclusive, unlike the inclusive "between" used for the customer list dates.
			if (distrPointID > 0) {
                sqlStatement += "      AND exists (SELECT 1\r\n" +
                "          FROM ProductListPerDistribPoint PLDP, StandardDeliveryLine SDL \r\n" +
                "         Where PLDP.DistributionPoint_ID = ? \r\n" +
                "           And PLDP.Product_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID \r\n" +
                "           And PLDP.SizeDefinition_ID = PRODUCTLISTPERCUSTOMER.SizeDefinition_ID \r\n" +
                "           And PLDP.FinishingMethod_ID = PRODUCTLISTPERCUSTOMER.FinishingMethod_ID \r\n" +
                "           And SDL.ProductListPerDistribPoint_ID = \r\n" +
                "               PLDP.ProductListPerDistribPoint_ID \r\n" +
                "           And SDL.DateActive <= ? \r\n" +
                "           And SDL.DateInactive > ?) ";
			}
			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound strictly in the order they appear in sqlStatement, so every
			// conditional append above needs a matching conditional bind here, in the same order.
			// First half: customer, today, optional business unit or plant department block,
			// optional sales-only values. Second half: customer, today, the not-exists subquery's
			// customer and today, the same optional block, the distribution point block, then
			// sales-only again.
			int idx = 1;
			// One date taken once and reused for every "today" placeholder, so both halves see the
			// same day.
			java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);

			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if(hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) {// Self Calculation
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}

			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);

			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, sysDate);

			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if(hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) { // self calculation
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}
			if (distrPointID > 0) {
				stmt.setLong(idx++, distrPointID);
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);
			}
			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list still grows as rows are
			// added.
			resultArrayList = new ArrayList(rs.getFetchSize());
			Product product = null;
			while (rs.next()){
				product = new Product( rs.getLong ( 1 ) );
				loadInfo ( product );

				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

    /**
     * The case reads the first match. It is 1 if the department-specific configuration gives the
     * current plant department. It is 0 if that configuration exists with a different plant
     * department. Otherwise it is 1 only if the current plant department is in the
     * customer-activity level configuration. A department-level setting therefore overrides the
     * customer-activity level one.
     */
    private String getSqlForPlantDepartmentValidation(){

        /*
         * This method compares the plantdepartment for the product from plantdepartment configuration to that
         * from the department of the distribution point for which the order is made.
         */
        return (" and  (select (case\r\n" +
                "                 when ("+ getSqlSubselectPlantDepartmentID() + " = ?) then\r\n" +
                "                  1\r\n" +
                "                 when ("+ getSqlSubselectPlantDepartmentID() + "<> ?) then\r\n" +
                "                  0\r\n" +
                "                 when (? in "+ getSqlSubselectPlantDeptID() +" ) then\r\n" +
                "                  1\r\n" +
                "                 else\r\n" +
                "                  0\r\n" +
                "               end)\r\n" +
                "          from DUAL) = 1 \r\n");
    }

    /**
     * Five placeholders: customer, internal business unit twice, internal business unit for the
     * "in" list, department. The internal unit matches directly, or through a different configured
     * unit. In that case the activity allows all internal units and the current unit is listed for
     * it.
     */
    private String getSqlSubselectPlantDepartmentID() {

        return ("(select PLANTDEPARTMENT_ID\r\n"+
                "  from PLANTDEPTPERCUSTACTDEPT PDCAD\r\n"+
                "  join PRODUCTGROUP PG\r\n"+
                "    on PG.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n"+
                "   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"+
                "   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n"+
                "  join CUSTOMERACTIVITIES CA\r\n"+
                "    on CA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n"+
                "   and CA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\r\n"+
                "   and CA.PROCESSBUSINESSUNIT_ID = PDCAD.PROCESSBUSINESSUNIT_ID\r\n"+
                " where PDCAD.CUSTOMER_ID = ?\r\n" +
                "   and ((CA.INTERNALPROCESSINGBU_ID = PDCAD.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\tand CA.INTERNALPROCESSINGBU_ID = ?)\r\n " +
                "\t\tor (PDCAD.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\t\t\t\tand PDCAD.INTERNALPROCESSINGBU_ID = ?\r\n" +
                "   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n " +
                "      \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n"+
                "                 from INTERNALBUACTIVITIES IBUA\r\n"+
                "                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n"+
                "                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n " +
                "\t\t))\r\n" +
                "\t\t\t\t\tand PDCAD.DEPARTMENT_ID = ? )\r\n");
    }

    /**
     * Same matching as getSqlSubselectPlantDepartmentID without the department condition. It
     * therefore has four placeholders: customer and the internal business unit three times.
     */
    private String getSqlSubselectPlantDeptID(){
        return ("(select PLANTDEPARTMENT_ID\r\n"+
                "  from PLANTDEPTPERCUSTACT PDCA\r\n"+
                "  join PRODUCTGROUP PG\r\n"+
                "    on PG.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n"+
                "   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n"+
                "   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n"+
                "  join CUSTOMERACTIVITIES CA\r\n"+
                "    on CA.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n"+
                "   and CA.CUSTOMER_ID = PDCA.CUSTOMER_ID\r\n"+
                "   and PDCA.PROCESSBUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n"+
                " where PDCA.CUSTOMER_ID = ?\r\n" +
                "   and ((CA.INTERNALPROCESSINGBU_ID = PDCA.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\tand CA.INTERNALPROCESSINGBU_ID = ?) " +
                " \t\tor (PDCA.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" +
                "\t\t\t\t\tand PDCA.INTERNALPROCESSINGBU_ID = ?\r\n" +
                "   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n" +
                "       \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n"+
                "                 from INTERNALBUACTIVITIES IBUA\r\n"+
                "                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n"+
                "                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n" +
                " ))\r\n" +
                ")\r\n");

    }

	/**
	 * Returns the supplier of a certain bonite
	 * @param productID
	 * @throws ServerArchipelException
	 */
	@Override
    public Supplier getSupplierInfo(long productID) throws ServerArchipelException{

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			conn = Transaction.getConnection();

			String sqlStatement = "SELECT SUPPLIER.SUPPLIER_ID,\n"+
				                  "       SUPPLIER.CURRENCY_ID,\n"+
				                  "       SUPPLIER.SUPPLIERNUMBER,\n"+
				                  "       SUPPLIER.NAME,\n"+
				                  "       SUPPLIER.SUPPLIERTYPE,\n"+
				                  "       SUPPLIER.DATEACTIVE,\n"+
				                  "       SUPPLIER.DATEINACTIVE\n"+
				                  "  FROM PRODUCT, SUPPLIER\n"+
				                  " WHERE SUPPLIER.SUPPLIER_ID = PRODUCT.SUPPLIER_ID\n"+
				                  "   AND PRODUCT.PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, productID);

			rs = stmt.executeQuery();
		    // Returns null both when the product does not exist and when its supplier id has no
		    // SUPPLIER row.
		    if (!rs.next()) return null;

			Supplier supplier = new Supplier(rs.getLong(1));
			supplier.setCurrency(new Currency(rs.getLong(2)));
			supplier.setSupplierNumber(rs.getInt(3));
			supplier.setName(rs.getString(4));
			supplier.setSupplierType(rs.getInt(5));
			supplier.setDateactive(rs.getDate(6));
			supplier.setDateinactive(rs.getDate(7));

			return supplier;
		} catch(Exception e){
			// If the handler returns, the caller gets null as it would for a missing product.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the id from the supplier of a certain bonite
	 * @param productID
	 * @throws ServerArchipelException
	 */
	@Override
    public long getSupplierID(long productID) throws ServerArchipelException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when the product is absent or the query fails. A product whose SUPPLIER_ID is
		// NULL yields 0, since getLong maps SQL NULL to 0.
		long supplierID = -1;

		try {
			conn = Transaction.getConnection();

			String sqlStatement = "select SUPPLIER_ID " +
					                "  from PRODUCT " +
				                    " where PRODUCT_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()){
				supplierID = rs.getLong(1);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}

		return supplierID;
	}

	/**
	 * Returns the parent of the product or -1 when the product is not found
	 * @param productID
	 * @return the parent product id
	 * @throws ServerArchipelException
	 */
	@Override
    public long getParentProductId(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Stays -1 when the product is absent. A NULL parent reads as 0 rather than -1.
		long result = -1;
		String sqlStatement = null;
		try {
			sqlStatement ="select parentproduct_id  from product where product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs=stmt.executeQuery();

			if(rs.next()){
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

		return result;
	}


	
	/**
	 * Clears the turnovergroups whose taxgroup differs from the taxgroup of the product
	 */
	public void updateTurnoverGroups(Product obj) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "SELECT TURNOVERGROUP.TAXGROUP_ID FROM TURNOVERGROUP" +
				" WHERE TURNOVERGROUP_ID = ?";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			// Every turnover group of the product is checked the same way with the one prepared
			// statement. Each setLong replaces the earlier parameter, and each executeQuery
			// replaces the earlier result set, so only the last one is closed in finally.
			if (obj.getRentTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getRentTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					// The tax group is compared before wasNull is checked, because wasNull
					// describes the getLong just read. A turnover group without a tax group reads
					// as 0 and is kept. A turnover group id with no matching row is also kept.
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setRentTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getWashTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getWashTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setWashTurnoverGroup(null);
					}				
				}
						
			}
			if (obj.getReplacementTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getReplacementTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setReplacementTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getSalesTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getSalesTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setSalesTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getLossTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getLossTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setLossTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getAdvanceTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getAdvanceTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setAdvanceTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getCorrectionsTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getCorrectionsTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setCorrectionsTurnoverGroup(null);
					}		
				}
						
			}
			
			if (obj.getWashCOGTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getWashCOGTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setWashCOGTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getLoanTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getLoanTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setLoanTurnoverGroup(null);
					}		
				}
						
			}
			if (obj.getRentNotRetTurnoverGroup() != null)
			{
				stmt.setLong(1,obj.getRentNotRetTurnoverGroup().getID());
				rs = stmt.executeQuery();			
				if (rs.next())
				{
					if (rs.getLong(1) != obj.getTaxGroup().getID() && !rs.wasNull())
					{
						obj.setRentNotRetTurnoverGroup(null);
					}		
				}
						
			}
		}
		catch (Exception e) 
    	{
    		// Errors are passed to the handler, and the product can be left partly cleared.
    		ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}		
	}
	
	
	/**
	 * update the models which belongs to the product with the new productgroup
	 */
	private void updateModelsPerProduct(Product obj) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try
		{
			// Only model rows are changed, meaning rows whose parent is this product, excluding
			// the product itself (a product can be its own parent). Their product group, user and
			// timestamp are set to match the parent.
			sqlStatement = 	"UPDATE PRODUCT set PRODUCTGROUP_ID = ?, systemuser_id = ?, timestamp = ? where " +
							"PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,obj.getProductGroup().getID());	
			stmt.setLong(2, this.getSysUserID());
			stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));			
			stmt.setLong(4,obj.getID());
			
			stmt.executeUpdate();
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * check if a product has models
	 */
	@Override
	public boolean hasModels(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select COUNT(*) " +
							" from PRODUCT where PARENTPRODUCT_ID = ? and PRODUCT_ID != PARENTPRODUCT_ID";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			
			
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int count = rs.getInt(1);
				// Any positive count means at least one model exists.
				return count == 0 ? false : true;
			}
			// no row returned, treated as having no models
			return false;
		}
		catch (Exception e) 
    	{
    		// A failure is reported as "no models", which is the same answer as an empty result.
    		ExceptionHandlerServer.handle(e);
    		return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * is any non-zero stock, order or reservation quantity found for the product
	 */
	
	public boolean existItemsInStock(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = " SELECT * FROM STOCKDEFINITIONPERITEM A, STOCKRESERVATIONPERGRADE B, STOCKQUANTITY C " +
				" WHERE product_id = ? and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID AND " +
				"B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID AND " +
				"(C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE <> 0 OR "+
				"B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED <> 0 OR "+
				"B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED <> 0)";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			
			
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return true;
			}
			// if we arrive here, no lines found
			return false;
		}
		catch (Exception e) 
    	{
    		// On failure the method answers true, so callers treat the product as still having
    		// stock.
    		ExceptionHandlerServer.handle(e);
    		return true;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * is any data found in standardlocationperproduct
	 */
	
	public boolean existStandardLocations(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
					
			sqlStatement = " SELECT * FROM STANDARDLOCATIONPERPRODUCT " +
				" WHERE PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			
			
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return true;
			}
			// if we arrive here, no lines found
			return false;
		}
		catch (Exception e) 
    	{
    		// On failure the method answers true, so callers treat the product as still having
    		// standard locations.
    		ExceptionHandlerServer.handle(e);
    		return true;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * remove the stock info and references to the product before it is removed
	 */

	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException 
	{		
		// delete all stockrows
		deleteStockInfo(id);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try
		{
			// unlink the product from product_link (customers products), the link rows remain
			sqlStatement = "update product_link set product_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where product_id = ?" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, this.getSysUserID());	
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3,id);
			stmt.executeUpdate();
			// The statement is closed before the variable is reused. Otherwise only the last
			// statement would be closed in finally.
			stmt.close();

			// delete from olditemtonewitem
			sqlStatement = "delete from olditemtonewitem where newproduct_id = ?" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,id);
			stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
			
		}
	}

	
	
	/**
	 * check if product is to be checked on passive stock
	 */
	public boolean isRecordPassiveStock(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select recordpassivestock " +
							" from PRODUCT where PRODUCT_ID = ?";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Only an exact "Y" counts. NULL, a missing product or a failure all give false.
				return ("Y".equals(rs.getString(1)));
			}
			return false;
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * check if EANNumber is unique (can't be the same of another package) 
	 */
	public boolean isEANNumberUnique(long productID, long eanNumber) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select count(*)" +
							" from PRODUCT where PRODUCT_ID != ? and EANNUMBER = ?";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	
			stmt.setLong(2,eanNumber);	
			
					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// The product's own row is excluded, so saving its current EAN again still counts
				// as unique.
				return (rs.getInt(1) == 0);
			}
			// COUNT(*) always returns a row, so this only matters if the driver returns none. The
			// exception is then handled like any other failure, and the EAN is reported as not
			// unique.
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * getFulfillmentGroup
	 */
	public int getFulfillmentGroup(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select fulfillmentgroup " +
							" from product where product_id = ? ";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// A NULL column reads as 0, the same value returned for a missing product or a
				// failure.
				return rs.getInt(1);
			}
			return 0;
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	
	/**
	 * Returns TYPEOFMERCHANDISE for the product. NULL, a missing product and a failure all give 0.
	 */
	public int getTypeOfMerchandise(long productID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try
		{
			sqlStatement = 	"select TYPEOFMERCHANDISE " +
							"\tfrom PRODUCT  where PRODUCT_ID = ? ";	
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);					
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getInt(1);
			}
			return 0;
		}
		catch (Exception e) 
    	{
    		ExceptionHandlerServer.handle(e);
    		return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Fetch all active unique pool products that are packs or whose packing amount reaches the default bundle quantity
	 */
	public ArrayList<BundleProduct> getAllBundleProducts(long customerID, long productID, String shortDesc, boolean distinct) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<BundleProduct> all = null;
		String sqlStatement = null;
		int uniqueBundleSingleProductSystemSetting = 1;
		try
		{
			// If the setting can't be read, the failure is only logged and the default 1 is used,
			// so the bundle threshold falls back to 2.
			uniqueBundleSingleProductSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}
		
		try
		{
			
			// The "*" size definition is excluded from product sizes. For a customer, it matches
			// any size in the customer list.
			long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
		 
			
			//	get a.product_id, a.code , d.sizedefinition_id, d.code, e.finishingmethod_id, e.code, b.packingamount, descr product, descr finishingmethod, a.pack
			sqlStatement = "select a.product_id , a.code , d.sizedefinition_id ,d.code ,e.finishingmethod_id ,e.code , b.packingamount, " +
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID()) + "," +
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", ""+getSession().getCurrentLanguage().getID()) +  
							" fin_descr, a.pack "; 
			sqlStatement += ",a.shortdescription ";
			
			if (customerID > 0)
			{
				sqlStatement +=",plpc.custombundlesize ";
			}
			
			sqlStatement += " from product a ,productsize b, productfinishingmethod c, sizedefinition d, finishingmethod e ";
			
			if (customerID > 0)
			{
				sqlStatement +=", productlistpercustomer plpc ";
			} 
			
			// A setting value of 2 lets a single piece count as a bundle (threshold 1). Any other
			// value, including the fallback 1, requires a packing amount of at least 2.
			int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;
				
			sqlStatement += "where a.active = 'Y' and a.product_id = b.product_id and a.product_id = c.product_id and b.sizedefinition_id = d.sizedefinition_id and c.finishingmethod_id = e.finishingmethod_id " +
							(productID > 0 ? " and a.product_id = " +productID : "") +
							(customerID > 0 ? "and ((a.pack = 'Y') or (b.packingamount >= "  +defaultBundleQuantity+" or plpc.custombundlesize >= "+defaultBundleQuantity+")) " : "and ((a.pack = 'Y') or (b.packingamount >= "+defaultBundleQuantity+")) ") +
							" and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";
			
			if (customerID > 0)
			{
				// Only customer list rows active today are used (dateactive <= today <=
				// dateinactive).
				sqlStatement += " and plpc.customer_id = ? and plpc.product_id = a.product_id " +
							" and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) " +
							" and plpc.finishingmethod_id = c.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";
			}
			
			// An empty short description adds no filter. It still switches the sort order below,
			// because only null keeps the code-based ordering.
			if (shortDesc != null && !"".equals(shortDesc)) 
			{
				sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
			}

			if (shortDesc != null) 
			{
				sqlStatement += " order by a.shortdescription ";
			}
			else 
			{			
				sqlStatement += 	" order by a.code, b.sequencenumber, d.code, fin_descr";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizestar_id);
			if (customerID > 0)
			{
				stmt.setLong(2, customerID);
				stmt.setLong(3, sizestar_id);
				stmt.setDate(4, new Date(System.currentTimeMillis()));
				stmt.setDate(5, new Date(System.currentTimeMillis()));
			}
			if (shortDesc != null && !"".equals(shortDesc)) 
			{
				// the short description parameter follows the customer parameters
				stmt.setString(customerID > 0 ? 6 : 2, shortDesc + "%");
			}
			rs = stmt.executeQuery();
			all = new ArrayList<BundleProduct>();
			while (rs.next())
			{
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				// Columns 8 and 9 are the description subselects. Column 9 is aliased fin_descr so
				// the ordering can refer to it.
				product.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(8)));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(9)));
				ps.setPackingAmount(rs.getLong(7));
				product.setPack("Y".equals(rs.getString(10)));
				product.setShortDescription (rs.getString(11)); 
				// Column 12 only exists when a customer was given. A custom bundle size of 0, 1 or
				// NULL is ignored, so the product size keeps its own packing amount.
				if (customerID > 0 && rs.getLong(12)>1)
				{
					ps.setPackingAmount(rs.getLong(12));
				}
				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);
				if (distinct)
				{
					if (!all.contains(product))
					{
						if (!all.add(product))
						{
							return all;
						}
					}
				}
				else
				{
					if (!all.add(product))
					{
						return all;
					}
				}
					
			}
			return all;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return all;
	}


	
	/**
	 * Returns all substitute products witch belong to the specified product group.
	 *
	 * @param sizeID zero or less if no size is specified
	 * @param productGroupID productgroup whose members should be included in the substitute list
	 * @param onlyStock only substitute products which have stock available are returned
	 * @return returned list contains qty on stock per product
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		String sqlStatement = null;
		try {
			
			// This query returns for a specific product group all products with the available non unique and unique stock summed up.
			sqlStatement =
			" select prodid, prodcode, proddescr, sum(a)  from " +
			"(select prodid, prodcode, proddescr, sum(NUN) a  from (SELECT p.product_id prodid,  " +
			"p.code prodcode, " +
			getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + "") + " proddescr, " +
			(onlyStock ? " SRPG.STOCKRESERVATIONPERGRADE_ID id,  " +
			"( (select sum(SQ.QTYNONUNIQUE)   from STOCKQUANTITY SQ   where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID)  " +
			"+ SRPG.QTYNONUNIQUE - srpg.qtynonuniquereserved) NUN " :
			" -1, 0 NUN ") +
			"FROM "+
			(onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,  " +
			" STOCKDEFINITIONPERITEM   SDPI,  " +
			" STOCKRESERVATIONPERGRADE SRPG, " : " ") +
			"  Product                  p  " +
			"WHERE  p.productgroup_id = ? " +
			"AND p.active = 'Y' "+
			(onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? " +
			"AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID " +
			"AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
			"AND  SDPI.PRODUCT_ID = p.product_id  " + 
			(sizeID > 0 ? 
			" AND SDPI.SIZEDEFINITION_ID = ?  " : "")+ " ) where NUN > 0 " : " ) ")+
			" group by prodid, prodcode, proddescr " +
			" UNION ALL  select prodid, prodcode, proddescr, sum(UN) a  from " +
			"(SELECT p.product_id prodid,  " +
			"p.code prodcode,  " +
			getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + "") + " proddescr, " +
			(onlyStock ? 
			" SRPG.STOCKRESERVATIONPERGRADE_ID id,  " +
			"(select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS)    from STOCKQUANTITY SQ    where SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) - " +
			"       (srpg.qtyuniquereserved +srpg.qtyuniquewiithmodifreserved) UN " :
			" -1, 0 UN")+ " FROM " +
			(onlyStock ? " STOCKROOMSSERVICINGBU    SRBU,  " +
			"STOCKDEFINITIONPERITEM   SDPI,  " +
			"STOCKRESERVATIONPERGRADE SRPG, " : " ") +
			" Product                  p  " +
			"WHERE  p.productgroup_id = ? " +
			"AND p.active = 'Y'  "+
			(onlyStock ? " AND SRBU.BUSINESSUNIT_ID = ? " +
			"AND  SDPI.STOCKROOM_ID = SRBU.STOCKROOM_ID " +
			"AND  SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
			"AND  SDPI.PRODUCT_ID = p.product_id  " + 
			(sizeID > 0 ? 
			" AND SDPI.SIZEDEFINITION_ID = ?  " : "") + " ) where UN > 0 " : " ) ")+
			" group by prodid, prodcode, proddescr " +
			" order by 2) " +
			" group by prodid, prodcode, proddescr " +
			" order by prodcode "; 
			// The placeholders are bound in text order: group, then business unit and optional
			// size for the non-unique branch, then the same again for the unique branch. Changing
			// either branch's WHERE clause means changing both binding blocks below.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productGroupID);
			if (onlyStock)
			{
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				if (sizeID > 0)
					stmt.setLong(index++, sizeID);
			}
			// Second productGroupID is for the UNION ALL unique-stock branch; without it the
			// parameter count no longer matches the SQL.
			stmt.setLong(index++, productGroupID);
			if (onlyStock)
			{
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				if (sizeID > 0)
					stmt.setLong(index++, sizeID);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are read, so a driver
			// returning 0 here still works.
			all = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				SubstituteProduct sp = new SubstituteProduct();
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				sp.setProduct(product);
				// Column 4 sums non-unique and unique stock per product, e.g. 5 non-unique plus 3
				// unique gives 8. A SQL NULL leaves the quantity unset on the substitute.
				long qtyOnStock = rs.getLong(4);
				if(!rs.wasNull()){
					sp.setQtyOnStock(qtyOnStock);
				}
				// With onlyStock the SQL already drops rows whose stock is not positive; this
				// repeats the check on the summed total so products with null or zero stock are
				// still excluded.
				if (!onlyStock ||(onlyStock && sp.getQtyOnStock() != null && sp.getQtyOnStock() > 0))
					all.add(sp);
			}
		}
		catch(Exception e)
		{
			// Errors are passed to the handler and the method falls through, so the caller may
			// receive null or a partly filled list.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	
	/** 
	 * Returns sizes witch belong to the specified product.
	 */
	@Override
	public ArrayList getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		String sqlStatement = null;
		try
		{
			sqlStatement =
			"select d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, \n" +
			"      sum((select sum(SQ.QTYNONUNIQUE)               from STOCKQUANTITY SQ              where SQ.STOCKRESERVATIONPERGRADE_ID =  c.STOCKRESERVATIONPERGRADE_ID)         + c.qtynonunique - c.qtynonuniquereserved),  \n" +
			"      sum((select sum(f.qtyunique+f.qtyuniquewithmodifications) \n" +
			"\t\t\t  \t\tfrom stockquantity f where f.stockreservationpergrade_id = c.stockreservationpergrade_id)), \n" +
			"\t\t\t -sum(c.qtyuniquereserved+c.qtyuniquewiithmodifreserved), e.priority  \n" +
			"from stockdefinitionperitem a, stockroomsservicingbu b, stockreservationpergrade c, sizedefinition d, qualitygrade e  \n" +
			"where b.businessunit_id = ? and  \n" +
			"\t\t\ta.stockroom_id = b.stockroom_id and \n" +
			"\t\t\ta.product_id = ? and  \n" +
			"\t\t\t" + (sizeID > 0 ? "a.sizedefinition_id = ? and " : "") + "\n" +
			"\t\t\ta.stockdefinitionperitem_id = c.stockdefinitionperitem_id and \n" +
			"\t\t\ta.sizedefinition_id = d.sizedefinition_id and  \n" +
			"\t\t\tc.qualitygrade_id = e.qualitygrade_id  \n" +
			"group by d.sizedefinition_id,d.code,e.qualitygrade_id,e.code, e.priority";

			stmt = con.prepareStatement(sqlStatement);
			// Placeholder order is business unit, product, then size only when sizeID is positive,
			// matching the optional clause in the SQL.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, productID);
			if( sizeID > 0)
				stmt.setLong(3, sizeID);
			
			rs = stmt.executeQuery();
			all = new ArrayList(rs.getFetchSize());
			ArrayList sizes  = new ArrayList();
			while(rs.next())
			{
				SubstituteSize ss = new SubstituteSize();
				SizeDefinition size = new SizeDefinition(rs.getLong(1));
				size.setCode(rs.getString(2));
				QualityGrade qg = new QualityGrade(rs.getLong(3));
				qg.setCode(rs.getString(4));
				// Priority is column 8 because column 7 is the negated sum of reserved unique
				// quantities.
				qg.setPriority(rs.getInt(8));
				ss.setSize(size);
				ss.setQualityGrade(qg);
				ss.setQtyNonUnique(rs.getLong(5));
				// Unique availability is stock minus reservations: column 7 is already negative,
				// e.g. 10 in stock and 4 reserved gives 10 + (-4) = 6.
				ss.setQtyUnique(rs.getLong(6)+rs.getLong(7));
				// Over-reservation can make availability negative; it is clamped to zero so
				// callers never see negative quantities.
				if (ss.getQtyNonUnique() < 0)
					ss.setQtyNonUnique(0L);
				if (ss.getQtyUnique() < 0)
					ss.setQtyUnique(0L);
				if (!onlyAvailableStock ||(onlyAvailableStock && 
					 (ss.getQtyNonUnique() >0  ||  ss.getQtyUnique() > 0) ) )
				{
					all.add(ss);
					// Sizes already returned with stock are remembered so the product-size pass
					// below does not add them twice.
					sizes.add(size);
				}
			}
			// When all sizes are wanted, product sizes with no stock rows are appended without a
			// quality grade and with default quantities.
			if(!onlyAvailableStock) {
				List productSizes = genericLoadAll(productID, ProductSize.class);
				if (productSizes != null)
				{
					for (Iterator it = productSizes.iterator(); it.hasNext();)
					{
						ProductSize ps = (ProductSize)it.next();
						// A product size coded "*" is skipped and never offered as a substitute.
						if ("*".equals(ps.getCode()))
							continue;
						// The lookup builds a SizeDefinition from the ProductSize ID, so it relies
						// on SizeDefinition equality comparing by ID.
						if (!sizes.contains(new SizeDefinition(ps.getID())))
						{
							SubstituteSize ss = new SubstituteSize();
							ss.setSize(new SizeDefinition(ps.getID()));
							ss.getSize().setCode(ps.getCode());
							ss.setQualityGrade(null);
							all.add(ss);
						}
					}
				}
			}
		} 
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return all;
	}

	@Override
	public ArrayList getAllStockRoomProducts( long locationID) throws ServerArchipelException {		

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = null;
		String sqlStatement = null;
		try
		{
			// DISTINCT is needed because the join to stockquantity yields one row per quantity
			// record in the location.
			sqlStatement =
			"select distinct a.product_id , a.code , " +
			getCFsDescriptionSubSelect("a.product_id", "product", getSession().getCurrentLanguage().getID() + "") + " , A.USEGRADECATEGORYDEFECT " +
			" from product a , stockreservationpergrade srg, stockdefinitionperitem sdi, stockquantity sq " +
			"  where a.active = 'Y' and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and  sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and  " +
			" sdi.product_id = a.product_id and sq.stockroomlocation_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, locationID);
			rs = stmt.executeQuery();
			all = new ArrayList(rs.getFetchSize());
			while(rs.next()){
				Product product = new Product(rs.getLong(1));
				product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				// The flag is true only for the exact value "Y"; null or anything else reads as
				// false.
				product.setUseGradeCategoryDefect("Y".equals(rs.getString(4)));
				all.add(product);
			}
			return all;
		} 
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return all;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * createOrStore true inserts a new row, false updates the existing row keyed by product ID.
	 */
	public void createOrStoreProductDetailMicross(Connection conn, PersistentObject obj, 
			long sysUserID, boolean createOrStore)throws Exception{

		ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement((createOrStore)
					? 
					"insert into PRODUCTDETAILMICROSS" +
					"(PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, " +
					"AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP) " +
					" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
					: 
					"update PRODUCTDETAILMICROSS  " +
					"set STORAGELINE = ?, OVERFLOWLINE = ?, OVERFLOWLINE2 = ?, " +
					"     CLEANLINE = ?, AMBERWEIGHT = ?, REDWEIGHT = ?, OVERWEIGHT = ?, DRYPROGRAM = ?, " +
					"     SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					" where PRODUCT_ID = ? ");
			// The product ID comes first for the insert but last for the update's WHERE clause, so
			// it is bound at the start or the end depending on the mode.
			int index = 1;
			if (createOrStore) {
				stmt.setLong(index++, productDetailMicross.getID());
			}
			stmt.setInt(index++, productDetailMicross.getStorageLine());
			stmt.setInt(index++, productDetailMicross.getOverFlowLine());
			stmt.setInt(index++, productDetailMicross.getOverFlowLine2());
			stmt.setInt(index++, productDetailMicross.getCleanLine());
			stmt.setDouble(index++, productDetailMicross.getAmberWeight());
			stmt.setDouble(index++, productDetailMicross.getRedWeight());
			stmt.setDouble(index++, productDetailMicross.getOverWeight());
			stmt.setInt(index++, productDetailMicross.getDryProgram());
			stmt.setLong(index++, sysUserID);
			// The timestamp is always the server's current time, not a value taken from the
			// object.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			if (!createOrStore) {
				stmt.setLong(index++, productDetailMicross.getID());
			}
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public void loadProductDetailMicross(Connection conn, PersistentObject obj) 
			throws ServerArchipelException, SQLException {

		ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(
			"select PRODUCT_ID, STORAGELINE, OVERFLOWLINE, OVERFLOWLINE2, CLEANLINE, " + 
			"       AMBERWEIGHT, REDWEIGHT, OVERWEIGHT, DRYPROGRAM, SYSTEMUSER_ID, TIMESTAMP " +
			" from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
			int index = 1;
			stmt.setLong(index++, productDetailMicross.getID());
			rs = stmt.executeQuery();
			
			// A product without a detail row is reported as an error rather than leaving the
			// object unchanged.
			if(!rs.next())
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			// Reading starts at column 2 because column 1 is PRODUCT_ID, which the object already
			// holds.
			readDataIntoObjectMicross(rs, productDetailMicross, 2);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex, "",
					getResourceBundle().getString("msgPDProduct25") +" ID = " + productDetailMicross.getID() + " " +
					getResourceBundle().getString("msgPDProduct19"), false, true);
		}
		finally
		{
			if (rs != null) {
				rs.close();
			}
			DbUtils.close(stmt);
		}
	}

	/**
	 * Reads ten consecutive columns starting at index and returns the index just past them, so
	 * callers can keep reading further columns of the same row.
	 */
	public int readDataIntoObjectMicross(ResultSet rs, ProductDetailMicross productDetailMicross,
			int index) throws Exception{
		productDetailMicross.setStorageLine(rs.getInt(index++));
		productDetailMicross.setOverFlowLine(rs.getInt(index++));
		productDetailMicross.setOverFlowLine2(rs.getInt(index++));
		productDetailMicross.setCleanLine(rs.getInt(index++));
		productDetailMicross.setAmberWeight(rs.getDouble(index++));
		productDetailMicross.setRedWeight(rs.getDouble(index++));
		productDetailMicross.setOverWeight(rs.getDouble(index++));
		productDetailMicross.setDryProgram(rs.getInt(index++));
		productDetailMicross.setSystemUserID(rs.getLong(index++));
		productDetailMicross.setTimestamp(rs.getTimestamp(index++));
		return index;
	}

	//sets whether the product is defined for the customer; an inactive product is never defined
	@Override
	public void loadProductDefined(Product prod, long customerID)throws ServerArchipelException  {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
		// An inactive product is marked undefined without querying the database.
		if(!prod.isActive()){
			prod.setProductDefined(false);
			return;
		}

		try {
			String LOAD_PRODUCT_DEFINED = 
			" select "+
			PDWearerInventory.getExistPLPCForWearerInventory("PRODUCT", false, false) +
			"   from PRODUCT where product_id = ? ";
			stmt = Transaction.getConnection().prepareStatement(LOAD_PRODUCT_DEFINED);
			// Placeholder order is customer, the current date twice, then product ID. The first
			// three belong to the fragment built by getExistPLPCForWearerInventory, whose
			// placeholder count must stay in step with these bindings.
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, now);
			stmt.setDate(index++, now);
			stmt.setLong(index++, prod.getID());
			rs = stmt.executeQuery();
			if (!rs.next()){
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			// Only "Y", in any case, counts as defined.
			prod.setProductDefined("Y".equalsIgnoreCase(rs.getString(1)));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex,"");
		}finally{
			try{DbUtils.close(rs, stmt);}catch (Exception ex) {ExceptionHandlerServer.handle(ex,"");}
		}
	}

	public boolean existsProductDetailMicross(Connection conn, long productID) 
			throws ServerArchipelException, SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = conn.prepareStatement(
			"SELECT PRODUCT_ID FROM PRODUCTDETAILMICROSS WHERE PRODUCT_ID = ? ");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// The ID comparison is an extra check on top of the WHERE clause; an empty result
			// returns false.
			return rs.next() && rs.getLong(1) == productID;
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex,"");
		}
		finally
		{
			if (rs != null) {
				rs.close();
			}
			DbUtils.close(stmt);
		}
		// Reached only after an error has been handled, and then reports that no row exists.
		return false;
	}

	public void removeProductDetailMicross(Connection conn, PersistentObject obj) throws Exception{

		ProductDetailMicross productDetailMicross = (ProductDetailMicross)obj;
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement("delete from PRODUCTDETAILMICROSS where PRODUCT_ID = ?");
			stmt.setLong(1, productDetailMicross.getID());
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns the number of customers whose product tax would change as result of a new tax for the product.
	 * Counts the customers that have a turnover group defined for the product whose tax group differs from the new one,
	 * excluding those customers that have a customer product tax definition for the product.
	 * 
	 * @param productID the id of the product for which should be found the number of the customers
	 * @param newTaxID the id of the new intended tax.
	 * @return the number of the customers
	 */	
	@Override
	public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Customers that have their own tax definition for the product keep that tax, so they
			// are excluded from the count. productID is bound twice, once for the outer query and
			// once for the NOT EXISTS subquery.
			String sqlStatement = "SELECT COUNT (DISTINCT CPTOGDEF.CUSTOMER_ID) " +
					"FROM CUSTOMERPRODUCTTOGDEF CPTOGDEF, TURNOVERGROUP TG " +
					"WHERE CPTOGDEF.PRODUCT_ID = ? "+
					"AND CPTOGDEF.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID " +
					"AND TG.TAXGROUP_ID <> ? " +
					"AND NOT EXISTS (SELECT 1 FROM CUSTOMERPRODUCTTAXDEF CPTAXDEF " + 
					"     WHERE CPTAXDEF.CUSTOMER_ID = CPTOGDEF.CUSTOMER_ID and CPTAXDEF.PRODUCT_ID = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, newTaxID);
			stmt.setLong(3, productID);
			rs = stmt.executeQuery();
			if(rs.next())
				return rs.getLong(1);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returned when the count row is missing or an error was handled.
		return 0;
	}

	/**
	 * Returns garments and non garments for a work order, garments included.
	 *
	 * @param customerID used on the returned Products
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, int filterForSalesOnly)
			throws ServerArchipelException {
		// Uses the overload with the third argument false.
		return getGarmentsAndNonGarmentsForWorkOrder(customerID, distributionPointID, false, filterForSalesOnly);
	}



	/**
	* Returns the garments and non-garments of a given customer for a work order
	* @param long
	* 			customerID
	* @param long
	* 			distributionPointID
	* @param boolean
	* 			excludeGarments
	* @param int
	* 			filterForSalesOnly
	* @return ArrayList
	* 			resultArray
	*/
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID,boolean excludeGarments, int filterForSalesOnly)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList  resultArrayList = null;
		String sqlStatement = null;
		try{
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID " +
						   "from PRODUCTLISTPERCUSTOMER, PRODUCT " +
						   "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? " +
						   "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
						   "and PRODUCT.MODEL = 'Y' "+
						   "and (" + (!excludeGarments ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " " ) + " (PRODUCT.TYPEOFMERCHANDISE = 1)) " +
						   "and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  " +
						   "and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
			// A positive distribution point narrows the list to uniquely coded pool items or
			// products linked to that point; zero or negative skips the filter and its bind
			// entirely.
			if (distributionPointID > 0){
				sqlStatement = sqlStatement +
							   " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ?  "+
							   "and plpdp.product_id = product.product_id))"; 
			}
			// 0: only products that are not sales-only; 1: also products billed with method 4
			if (filterForSalesOnly == 0){
			   sqlStatement = sqlStatement + " and PRODUCT.SALESONLY = ? ";
			}else if (filterForSalesOnly == 1){
			   sqlStatement = sqlStatement + " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) "; 
			}
			// The second branch returns parent products that are not models, only when the
			// customer has no active model child of the same merchandise type, so a parent is not
			// listed alongside its own model variants.
			sqlStatement = sqlStatement +
					   	   " union all " +
					       " select distinct PRODUCT.PRODUCT_ID " +
					       " from PRODUCTLISTPERCUSTOMER, PRODUCT " +
					       " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " +
					       "  PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " +
					       " PRODUCT.MODEL != 'Y' and ("+
					       (!excludeGarments ? "(PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") + 
					       " (PRODUCT.TYPEOFMERCHANDISE = 1)" +
					       ") and " +
					       " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "+
					       "and not exists  (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B "+ 
					       "where A.CUSTOMER_ID = ? and A.PRODUCT_ID = B.PRODUCT_ID and B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE "+
					       "and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  and ? between A.DATEACTIVE and A.DATEINACTIVE )"  ;
			if (distributionPointID > 0){
				sqlStatement = sqlStatement +
								" and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ?  "+
								"and plpdp.product_id = product.product_id))"; 
				}
			if (filterForSalesOnly == 0){
				sqlStatement = sqlStatement + " and PRODUCT.SALESONLY = ? ";
			}else if (filterForSalesOnly == 1){
				sqlStatement = sqlStatement + " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) "; 
			}

			// Placeholders are numbered in the order the SQL text is built, so the binds below
			// must follow that same order: customer, today, optional distribution point,
			// sales-only values, then customer, today, customer, today for the second branch and
			// its subquery, then the optional pair again.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++,customerID);
			// Each branch compares against the current date, so only list entries active today are
			// returned.
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			if (distributionPointID > 0){
				stmt.setLong(index++, distributionPointID);
			}
			if (filterForSalesOnly == 0){
				stmt.setString(index++,"N");
			}else if (filterForSalesOnly == 1){
				stmt.setString(index++,"N");
				stmt.setInt(index++,4);
			}
			stmt.setLong(index++,customerID);
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			stmt.setLong(index++,customerID);
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			if (distributionPointID > 0){
				stmt.setLong(index++, distributionPointID);
			}
			if (filterForSalesOnly == 0){
				stmt.setString(index++,"N");
			}else if (filterForSalesOnly == 1){
				stmt.setString(index++,"N");
				stmt.setInt(index++,4);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity hint; the list grows as rows are added.
			resultArrayList = new  ArrayList(rs.getFetchSize());
			while (rs.next()){
				Product product = new Product (rs.getLong(1));
				// Every product found is loaded in full with its modification groups, one extra
				// load per row.
				loadInfo(product);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
			return resultArrayList;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return null;
	}
	
	
	@Override
	public long getMaxLegacyProductCode()throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = "select getmaxlegacyproductcode() from dual ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// With no row from the database function the method returns 0.
			if (rs.next()){
				return rs.getLong(1);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return 0;
	}
	
	
	@Override
	public ArrayList getCollectionToExportForLeanLift(SelectionCriteria sc)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = new ArrayList();
		String sqlStatement = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try{
			// Legacy codes fall back to the regular product and size codes when empty, and the
			// description uses the session language.
			sqlStatement = "select PRODUCT.PRODUCT_ID , coalesce(PRODUCT.LEGACYPRODUCTCODE, PRODUCT.CODE), "+
						   getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT",String.valueOf(languageID))+
						   ", PRODUCT.VOLUMEUNITS, SIZEDEFINITION.SIZEDEFINITION_ID, coalesce(SIZEDEFINITION.LEGACYSIZECODE, SIZEDEFINITION.CODE)"+
						   " from PRODUCT, PRODUCTSIZE, SIZEDEFINITION"+
						   " where  PRODUCT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID "+
						   " and SIZEDEFINITION.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID "+
						   " and "+ getSQLWhere(sc) +
						   " order by PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			doBindVariables(stmt,sc);
			rs = stmt.executeQuery();
			// One ProductSize is produced per product and size row, each carrying its own Product
			// instance, so a product with several sizes appears several times.
			while (rs.next()){
				Product product = new Product(rs.getLong(1));
				product.setLegacyProductCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X',null,rs.getString(3)));
				product.setVolumeUnits((float)rs.getDouble(4));
				ProductSize ps = new ProductSize (rs.getLong(5));
				ps.setLegacySizeCode(rs.getString(6));
				ps.setProduct(product);
				resultArrayList.add(ps);
			}
			return resultArrayList;
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return null;
	}



	/**
	 * Writes one separator-delimited line per product, size and customer-activity bucket found in
	 * the union query, and returns how many lines were written. Returns -1 when there is no
	 * writer, 0 after a failure that is not a cancellation, and the lines written so far after a
	 * cancellation.
	 */
	@Override
	public long writeExportWeekly(final OutputStreamWriter osw, final ProxyCallbackProgressListener proxyPL,
			final Date minDate, final Date maxDate, final String minProductGroup, final String maxProductGroup,
			final boolean allProductGroups, final String minProduct, final String maxProduct, final boolean allProducts,
			final long sizeStarID, final String separator, final String msgProduct) throws ServerArchipelException {
		if (osw == null) {
			return -1;
		}
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The language, business unit, size and status IDs are placed straight into the SQL text.
		// Only dates and code ranges are bound as parameters, so the number of '?' markers depends
		// only on allProducts and allProductGroups.
		final long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
		final long buID = getSession().getCurrentBusinessUnit().getID();
		long noOfProducts = 0;

		try {
			// Packing notes count toward pieces delivered only when they have this status.
			final long statusPNID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			final int type1 = 1;
			final int type2 = 2;
			final int type5 = 5;
			final int type9 = 9;
			final int subType = 36;
			// Eight branches joined by UNION ALL. Every branch returns the same 16 columns:
			// product code, custactiv, ten measure columns, product description, group code, group
			// description and size code. Each branch fills only its own measure column and puts 0
			// in the others, so the reader can add rows together. Measure columns in order are 3
			// out-of-circulation, 4/5 lost amount/qty, 6/7 damaged amount/qty, 8 new pieces, 9
			// rental, 10 delivered amount, 11 pieces delivered and 12 purchase price. custactiv is
			// 1 when the customer's dateactive is before minDate, and 2 otherwise.
			final String sqlStatement = " select p.code,\n"
					+ "       ochTable.custactiv,\n"
					+ "       SUM(ochTable.quantity),\n"
					+ "       0,0,0, 0,0,0, 0,0, 0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "       pg.code,\n"
					+ "       (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID + " ),"
					+ "       sd.code\n"
					+ "  from productgroup            pg,\n"
					+ "       product                 p,\n"
					+ "       productsize             ps,\n"
					+ "       sizedefinition          sd,\n"
					+ "       (select (case\n"
					+ "           when (c.dateactive < ? ) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         och.quantity,\n"
					+ "         och.product_link_id,\n"
					+ "         och.sizedefinition_link_id\n"
					+ "    from customer c, outofcirculationhistory och\n"
					+ "   where och.processbusinessunit_id = " + buID + " \n"
					+ "          and och.customer_link_id = c.customer_id \n"
					+ "         and och.ragreason_id is not null\n"
					+ "         and och.outofcircdate >= ? \n"
					+ "         and och.outofcircdate <= ? and och.quantity <> 0) ochTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "   and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and p.product_id = ps.product_id\n"
					+ "   and ps.sizedefinition_id = sd.sizedefinition_id\n"
					+ "   and ochTable.product_link_id = p.product_id\n"
					+ "   and ochTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, ochTable.custactiv, pg.code, pg.productgroup_id, sd.code "
					+ " UNION ALL\n"

					+ "select p.code,\n"
					+ "       lostTable.custactiv,\n"
					+ "       0,\n"
					+ "       SUM(lostTable.amount),\n"
					+ "       SUM(lostTable.billedqty),\n"
					+ "       0,0,0,0,0, 0, 0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID + " "
					+ "), "
					+ "       sd.code\n"
					+ "  from productgroup       pg,\n"
					+ "       product            p,\n"
					+ "       productsize        ps,\n"
					+ "       sizedefinition     sd,\n"
					+ "        (select (case\n"
					+ "                 when (c.dateactive < ?) then\n"
					+ "                  1\n"
					+ "                 else\n"
					+ "                  2\n"
					+ "               end) custactiv,\n"
					+ "               il.amount, il.billedqty,\n"
					+ "               ilp.product_link_id,\n"
					+ "               ilp.sizedefinition_link_id\n"
					+ "          from customer           c,\n"
					+ "               invoiceheader      ih,\n"
					+ "               invoiceline        il,\n"
					+ "               invoicelineproduct ilp ----\\n  + \n"
					+ "         where ih.invoiceheader_id = il.invoiceheader_id\n"
					+ "           and ih.invoicebusinessunit_id = " + buID + " \n"
					+ "            and ih.invoicedate >= ? \n"
					+ "           and ih.invoicedate <= ? \n"
					+ "           and il.invoicelinetype_id = " + type9 + " and il.invoicelinesubtype <> " + subType + " \n"
					+ "            and il.invoiceline_id = ilp.invoiceline_id\n"
					+ "           and il.extend = 'Y'\n"
					+ "           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) lostTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and lostTable.product_link_id = p.product_id\n"
					+ "   and lostTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, lostTable.custactiv, pg.code, pg.productgroup_id, sd.code "
					+ " UNION ALL\n"

					+ "select p.code,\n"
					+ "       damagedTable.custactiv,\n"
					+ "       0,0,0,\n"
					+ "       SUM(damagedTable.amount),\n"
					+ "       SUM(damagedTable.billedqty),\n"
					+ "       0,0, 0,0,0,\n"
					+ "        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), "
					+ "       sd.code\n"
					+ "  from productgroup       pg,\n"
					+ "       product            p,\n"
					+ "       productsize        ps,\n"
					+ "       sizedefinition     sd,\n"
					+ "       (select (case\n"
					+ "                 when (c.dateactive < ? ) then\n"
					+ "                  1\n"
					+ "                 else\n"
					+ "                  2\n"
					+ "               end) custactiv,\n"
					+ "               il.amount, il.billedqty,\n"
					+ "               ilp.product_link_id,\n"
					+ "               ilp.sizedefinition_link_id\n"
					+ "          from customer           c,\n"
					+ "               invoiceheader      ih,\n"
					+ "               invoiceline        il,\n"
					+ "               invoicelineproduct ilp ----\\n  + \n"
					+ "         where ih.invoiceheader_id = il.invoiceheader_id\n"
					+ "           and ih.invoicebusinessunit_id =  " + buID + " \n"
					+ "            and ih.invoicedate >= ? \n"
					+ "           and ih.invoicedate <= ? \n"
					+ "           and il.invoicelinetype_id = " + type9 + " and il.invoicelinesubtype = " + subType + " \n"
					+ "            and il.invoiceline_id = ilp.invoiceline_id\n"
					+ "           and il.extend = 'Y'\n"
					+ "           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) damagedTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and damagedTable.product_link_id = p.product_id\n"
					+ "   and damagedTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, damagedTable.custactiv, pg.code, pg.productgroup_id, sd.code"

					+ " UNION ALL\n"
					+ "select p.code,\n"
					+ "       newPiecesinCircTable.custactiv,\n"
					+ "       0,0,0,0,0,\n"
					+ "       sum(newPiecesinCircTable.quantity),\n"
					+ "       0,0,0,0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code ,(select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code \n"
					+ "  from productgroup   pg,\n"
					+ "       product        p,\n"
					+ "       productsize    ps,\n"
					+ "       sizedefinition sd,\n"
					+ "       (select (case\n"
					+ "           when (c.dateactive < ?) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         ish.quantity,\n"
					+ "         ish.product_link_id,\n"
					+ "         ish.sizedefinition_link_id\n"
					+ "    from customer c, issuehistory ish,\n"
					+ "         qualitygrade qg\n"
					+ "   where ish.customer_link_id = c.customer_id\n"
					+ "         and ish.processbusinessunit_id = " + buID + " \n"
					+ "          and ish.issuegrade_id = qg.qualitygrade_id\n"
					+ "         and qg.newgarment = 'Y'\n"
					+ "         and ish.assigndate >= ? \n"
					+ "         and ish.assigndate <= ? and ish.quantity<>0) newPiecesinCircTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    AND newPiecesinCircTable.product_link_id = P.PRODUCT_ID\n"
					+ "   and newPiecesinCircTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, newPiecesinCircTable.custactiv, pg.code, pg.productgroup_id, sd.code"
					+ " UNION ALL\n"

					+ "select p.code,\n"
					+ "       rentTable.custactiv,"
					+ "       0,0,0,0, "
					+ "0, 0,\n"
					+ "       SUM(rentTable.amount),\n"
					+ "       0, 0, 0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code\n"
					+ "  from productgroup       pg,\n"
					+ "       product            p,\n"
					+ "       productsize        ps,\n"
					+ "       sizedefinition     sd,\n"
					+ "       (select (case\n"
					+ "                 when (c.dateactive < ?) then\n"
					+ "                  1\n"
					+ "                 else\n"
					+ "                  2\n"
					+ "               end) custactiv,\n"
					+ "               il.amount,\n"
					+ "               ilp.product_link_id,\n"
					+ "               ilp.sizedefinition_link_id\n"
					+ "          from customer           c,\n"
					+ "               invoiceheader      ih,\n"
					+ "               invoiceline        il,\n"
					+ "               invoicelineproduct ilp ----\\n  + \n"
					+ "         where ih.invoiceheader_id = il.invoiceheader_id\n"
					+ "           and ih.invoicebusinessunit_id =  " + buID + " \n"
					+ "            and ih.invoicedate >= ? \n"
					+ "           and ih.invoicedate <= ? \n"
					+ "       and il.invoicelinetype_id = " + type1 + " \n"
					+ "            and il.invoiceline_id = ilp.invoiceline_id\n"
					+ "           and il.extend = 'Y'\n"
					+ "           and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) rentTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    AND rentTable.product_link_id = P.PRODUCT_ID\n"
					+ "   and rentTable.sizedefinition_link_id = sd.sizedefinition_id\n"
					+ " GROUP BY P.CODE, p.product_id, rentTable.custactiv, pg.code, pg.productgroup_id, sd.code "

					+ "union all "
					+ "select p.code, totalDelAmount.custactiv,"
					+ "0, 0, 0, 0, 0,"
					+ "0, 0, SUM(totalDelAmount.amount),"
					+ "0, 0, "
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code"
					+ "      from productgroup pg, product p, productsize ps, sizedefinition sd, "
					+ "          (select (case when (c.dateactive < ?) then 1  else 2 end ) custactiv, il.amount, ilp.product_link_id, ilp.sizedefinition_link_id "
					+ "                from customer c, invoiceheader ih, invoiceline il, invoicelineproduct ilp ----\\n  + \n"
					+ "              where ih.invoiceheader_id = il.invoiceheader_id"
					+ " AND ih.invoiceheader_id = il.invoiceheader_id \n"
					+ "                    and ih.invoicebusinessunit_id =  " + buID + " \n"
					+ "                     and ih.invoicedate >= ? and ih.invoicedate <= ? "
					+ "      and il.invoicelinetype_id in (" + type2 + ", " + type5 + " ) \n"
					+ "                     and il.invoiceline_id = ilp.invoiceline_id \n"
					+ "                    and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) totalDelAmount \n"
					+ "   where p.productgroup_id = pg.productgroup_id \n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "        and p.product_id = totalDelAmount.product_link_id "
					+ "       and totalDelAmount.sizedefinition_link_id = sd.sizedefinition_id \n"
					+ "        GROUP BY P.CODE, p.product_id, totalDelAmount.custactiv , pg.code, pg.productgroup_id, sd.code       \n"
					+ " UNION ALL\n"
					+ "select p.code,\n"
					+ "       piecesDeliveredTable.custactiv,\n"
					+ "       0,0,0,0,0,0,0,0,\n"
					+ "       SUM(piecesDeliveredTable.deliveredamount),\n"
					+ "       0,\n"
					+ "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "       pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "      sd.code \n"
					+ "  from productgroup    pg,\n"
					+ "       product         p,\n"
					+ "       productsize     ps,\n"
					+ "       sizedefinition  sd,\n"
					+ "       (select (case\n"
					+ "           when (c.dateactive < ?) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         pnl.deliveredamount,\n"
					+ "         pnl.product_id,\n"
					+ "         pnl.sizedefinition_id\n"
					+ "    from customer c, packingnoteline pnl,\n"
					+ "         packingnote pn, distributionpoint_link dpl, department_link dl\n"
					+ "   where pn.distributionpoint_id = dpl.distributionpoint_id and dpl.department_link_id = dl.department_link_id and dl.customer_link_id = c.customer_id\n"
					+ "         and pn.packingnote_id = pnl.packingnote_id\n"
					+ "         and pn.processbusinessunit_id =  " + buID + " \n"
					+ "          and pn.deliverydate >= ? \n"
					+ "         and pn.deliverydate <= ? \n"
					+ "         and pn.status_id = " + statusPNID + "  and pnl.deliveredamount<>0) piecesDeliveredTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    AND piecesDeliveredTable.product_id = P.PRODUCT_ID\n"
					+ "   and piecesDeliveredTable.sizedefinition_id = sd.sizedefinition_id\n" + " GROUP BY P.CODE, p.product_id, piecesDeliveredTable.custactiv, pg.code, pg.productgroup_id, sd.code \n"

					+ " UNION ALL\n"
					+ "select p.code,\n"
					+ "       priceTableTable.custactiv,\n"
					+ "       0, 0, 0, 0, 0, 0, 0, 0, 0,\n"
					+ "       MAX(priceTableTable.purchaseprice),\n"
					+ "        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = " + languageID + " ),"
					+ "        pg.code , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = " + languageID
					+ " ), " + "       sd.code \n"
					+ "  from productgroup             pg,\n"
					+ "       product                  p,\n"
					+ "       productsize              ps,\n"
					+ "       sizedefinition           sd,\n"
					+ "        (select (case\n"
					+ "           when (c.dateactive < ? ) then\n"
					+ "            1\n"
					+ "           else\n"
					+ "            2\n"
					+ "         end) custactiv,\n"
					+ "         spp.purchaseprice,\n"
					+ "         pspsp.product_id,\n"
					+ "         pspsp.sizedefinition_id,\n"
					+ "         sp.supplier_id\n"
					+ "    from customer c, SUPPLIERPRODUCTPRICE spp,\n"
					+ "         productsizepersupproduct pspsp,\n"
					+ "         supplierproduct sp\n"
					+ "   where spp.supplierproduct_id = pspsp.supplierproduct_id\n"
					+ "     and pspsp.supplierproduct_id = sp.supplierproduct_id\n"
					+ "     and spp.purchaseprice <> 0\n"
					+ "     and spp.startdate =\n"
					+ "       (select MAX(spp2.startdate)\n"
					+ "          from SUPPLIERPRODUCTPRICE spp2\n"
					+ "         where spp2.supplierproduct_id = spp.supplierproduct_id\n"
					+ "           and spp2.startdate <= ? \n"
					+ "           and spp2.purchaseprice <> 0)) priceTableTable\n"
					+ " where p.productgroup_id = pg.productgroup_id\n"
					+ "   and p.product_id = ps.product_id\n"
					+ "   and sd.sizedefinition_id = ps.sizedefinition_id \n"
					+ "       and PS.SIZEDEFINITION_ID <> " + sizeStarID + " \n"
					+ "    and priceTableTable.product_id = p.product_id\n"
					+ "   and priceTableTable.sizedefinition_id = sd.sizedefinition_id   \n"
					+ "   and priceTableTable.supplier_id = p.supplier_id\n"
					+ "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "
					+ (allProducts ? " "
							: "      and p.code >= ? and p.code <= ?  ")
					+ (allProductGroups ? " "
							: "      and pg.code >= ? and pg.code <= ?  ")
					+ " group by p.code, p.product_id, priceTableTable.custactiv, pg.code, pg.productgroup_id, sd.code\n order by 2 desc ,1,16 ";

			// The bind order must match the '?' order in the SQL text. Each of the first seven
			// branches binds minDate for custactiv, then minDate/maxDate for its date range, then
			// the optional product range, then the optional group range. With both ranges active
			// that is 7 binds per branch, so 7 x 7 + 6 = 55 in total.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// totalPiecesOutOfCirc
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountLost
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountDamaged
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalPiecesinCirc
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountRental
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// totalAmountDelivered
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// piecesDelivered
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}
			// PurchasePrice
			stmt.setDate(idx++, minDate);
			stmt.setDate(idx++, maxDate);
			if (!allProducts) {
				stmt.setString(idx++, minProduct);
				stmt.setString(idx++, maxProduct);
			}
			if (!allProductGroups) {
				stmt.setString(idx++, minProductGroup);
				stmt.setString(idx++, maxProductGroup);
			}

			// Rows arrive sorted by custactiv descending, then product code, then size code. All
			// rows for one product, size and bucket are therefore adjacent, and the loop relies on
			// this to sum them.
			rs = stmt.executeQuery();

			String prodCode = "";
			String prodDesc = "";
			String prodGroup = "";
			String prodGroupDesc = "";
			String sizeCode = "";
			boolean productChanged = false;
			boolean sizeChanged = false;
			int ochQty= 0 ;
			int newBusiness=0;
			double amountLost = 0.0;
			double piecesLost = 0.0;
			double amountDamaged = 0.0;
			double piecesDamaged = 0.0;
			int ishQty = 0;
			double totalDeliveredAmount = 0.0;
			double totalRentalAmount = 0.0;
			int piecesDelivered = 0;
			double supplierPrice = 0.0;
			String prevProduct = "";
			String prevDesc = "";
			String prodCodeToWrite = "";
			String prevSize = "";
			double priceValue = 0.0;
			NumberFormat nf0 = NumberFormat.getInstance();
			nf0.setMinimumFractionDigits(0);
			nf0.setMaximumFractionDigits(0);
			nf0.setParseIntegerOnly(true);
			nf0.setGroupingUsed(false);
			NumberFormat nf2 = NumberFormat.getInstance();
			nf2.setMinimumFractionDigits(2);
			nf2.setMaximumFractionDigits(2);
			nf2.setGroupingUsed(false);
			boolean firstLine = true;
			boolean businessChanged = false;
			int previousBusiness = 0;
		
			//  Size of progress bar
			if(proxyPL!=null){
				// The bar is sized from the result set's fetch size, not from a row count.
				proxyPL.setNoOfUnitsBar(rs.getFetchSize()+1);
			}

			// Control-break loop. When the product, size or bucket changes, the totals collected
			// so far are written out before the current row is added to them.
			while (rs.next()) {
				idx = 1;
			// Verifying header line (to be written to exported file)
				prodCode = rs.getString(idx++);
				productChanged = !prevProduct.equals(prodCode);
				// Columns 13 and 16 are read by position because idx only advances through the
				// leading columns here.
				prodDesc = rs.getString(13);
				sizeCode = rs.getString(16);
				sizeChanged = !prevSize.equals(sizeCode);
				newBusiness =rs.getInt(idx++);
				businessChanged = previousBusiness!=newBusiness;
				// The first row has no earlier group to close, so no line is written for it.
				if (firstLine == false && (productChanged || (productChanged == false && sizeChanged) || businessChanged)) {
					// A group is written only if at least one total is nonzero. A purchase price
					// on its own does not count, so such a group is not written and its totals are
					// kept for the next group.
					if ((piecesDelivered !=0) ||(totalRentalAmount !=0.0) ||(totalDeliveredAmount!=0.0) ||(ishQty!=0) ||(piecesLost!=0.0) ||(amountLost!=0.0) ||(piecesDamaged!=0.0) ||(amountDamaged!=0.0) ||(ochQty!=0)) {
						if(proxyPL!=null){
								proxyPL.setMessage(msgProduct + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(prodCodeToWrite, separator, false), 12, ' ') + "     "
										+ fmtForWeeklyExport(prevDesc, separator, false) + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(prevSize, separator, false), 12, ' '));
						}
						// business identifier
						if (previousBusiness>1){
							osw.write(fmtForWeeklyExport("*", separator, false));
						}
						// product Group code
						osw.write(fmtForWeeklyExport(prodGroup, separator, false) + separator);
						// product group description
						osw.write(fmtForWeeklyExport(prodGroupDesc, separator, false) + separator);
						// product code
						osw.write(fmtForWeeklyExport(prodCodeToWrite, separator, false) + separator);
						// product description
						osw.write(fmtForWeeklyExport(prevDesc, separator, false) + separator);
						// product size code
						osw.write(fmtForWeeklyExport(prevSize, separator, false) + separator);
						// total issues delivered, pieces and amount Rental
						osw.write(fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true) + separator);
						// total amount delivered
						osw.write(fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true) + separator);
						// Purchase Price
						osw.write(fmtForWeeklyExport(nf2.format(supplierPrice), separator, true) + separator);
						// total pieces in circulation
						osw.write(fmtForWeeklyExport(nf0.format(ishQty), separator, true) + separator);
						// total amount lost
						osw.write(fmtForWeeklyExport(nf0.format(piecesLost), separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2.format(amountLost), separator, true) + separator);
						// total amount damaged
						osw.write(fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true) + separator);
						osw.write(fmtForWeeklyExport(nf2.format(amountDamaged), separator, true) + separator);
						//total pieces out of circulation
						osw.write(fmtForWeeklyExport(nf0.format( ochQty), separator, true));
						osw.write("\r\n");
						osw.flush();
						noOfProducts++;
						// Reset the totals so they are not counted twice
						ochQty = 0;
						amountLost = 0.0;
						amountDamaged = 0.0;
						piecesLost = 0.0;
						piecesDamaged = 0.0;
						ishQty = 0;
						totalDeliveredAmount = 0.0;
						totalRentalAmount = 0.0;
						piecesDelivered = 0;
						supplierPrice = 0.0;
					}
					// Remember the values of the new line
					if (productChanged){
						prevProduct = prodCode;
						prevDesc = prodDesc;
						prodCodeToWrite = prodCode;
					}
					if (sizeChanged){
						prevSize = sizeCode;
					}
					if(businessChanged){
						previousBusiness =newBusiness;
						businessChanged = false;
					}
				}

				// Treating issues tuple
				ochQty += rs.getInt(idx++); 
				amountLost += rs.getDouble(idx++);
				piecesLost += rs.getDouble(idx++);
				amountDamaged += rs.getDouble(idx++);
				piecesDamaged += rs.getDouble(idx++);
				ishQty += rs.getInt(idx++);
				totalRentalAmount += rs.getDouble(idx++);
				totalDeliveredAmount += rs.getDouble(idx++);
				piecesDelivered += rs.getInt(idx++);
				priceValue = rs.getDouble(idx++);
				// The price is kept, not summed. Zero columns from other branches must not
				// overwrite a price that was already read.
				if (priceValue != 0) {
					supplierPrice = priceValue;
				}
				
				// Skips column 13, the product description, which was already read by position.
				idx++;
				prodGroup = rs.getString(idx++);
				prodGroupDesc = rs.getString(idx++);
				// The first row sets the previous-key values directly, because the break check is
				// skipped for it.
				if (firstLine) {
					// First record read: initialise the previous values
					firstLine = false;
					prevProduct = prodCode;
					prevSize = sizeCode;
					prodCodeToWrite = prodCode;

					prevDesc = prodDesc;
					previousBusiness = newBusiness;
				}
				if(proxyPL!=null) proxyPL.incrementBar();
			}
			
			// Last Line
			if (firstLine == false && ((piecesDelivered !=0) ||(totalRentalAmount !=0.0) ||(totalDeliveredAmount!=0.0) ||(ishQty!=0) ||(piecesLost!=0.0) ||(amountLost!=0.0) ||(piecesDamaged!=0.0) ||(amountDamaged!=0.0) ||(ochQty!=0))) {
				if(proxyPL!=null){
						proxyPL.setMessage(msgProduct + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(prodCodeToWrite, separator, false), 12, ' ') + "     "
								+ fmtForWeeklyExport(prodDesc, separator, false) + " " + ABSStringUtils.rightPad(fmtForWeeklyExport(sizeCode, separator, false), 12, ' '));
				}
				// business identifier
				if (newBusiness>1){
					osw.write(fmtForWeeklyExport("*", separator, false));
				}
				// product Group code
				osw.write(fmtForWeeklyExport(prodGroup, separator, false) + separator);
				// product group description
				osw.write(fmtForWeeklyExport(prodGroupDesc, separator, false) + separator);
				// product code
				osw.write(fmtForWeeklyExport(prodCodeToWrite, separator, false) + separator);
				// product description
				osw.write(fmtForWeeklyExport(prodDesc, separator, false) + separator);
				// product size code
				osw.write(fmtForWeeklyExport(sizeCode, separator, false) + separator);
				// total issues delivered
				osw.write(fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true) + separator);
				// total amount delivered
				osw.write(fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true) + separator);
				// Purchase Price
				osw.write(fmtForWeeklyExport(nf2.format(supplierPrice), separator, true) + separator);
				// total pieces in circulation
				osw.write(fmtForWeeklyExport(nf0.format(ishQty), separator, true) + separator);
				// total amount lost
				osw.write(fmtForWeeklyExport(nf0.format(piecesLost), separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2.format(amountLost), separator, true) + separator);
				// total amount damaged
				osw.write(fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true) + separator);
				osw.write(fmtForWeeklyExport(nf2.format(amountDamaged), separator, true) + separator);
				//total pieces out of circulation
				osw.write(fmtForWeeklyExport(nf0.format(ochQty), separator, true));
				osw.write("\r\n");
				osw.flush();
				noOfProducts++;
				if(proxyPL!=null) proxyPL.incrementBar();
			}
			return noOfProducts;
		} catch (final ProcessCancelledException e) {
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			// Any other failure reports zero lines, even though some lines may already have been
			// written to osw.
			noOfProducts=0;
		}finally {
			// Closes the result set and statement. The connection belongs to the transaction and
			// is not closed here.
			DbUtils.close(rs, stmt);
		}
		return noOfProducts;
	}


    /**
     * Formats a value for the weekly export. Null gives an empty string. For a number, the decimal
     * separator (comma or dot) becomes a dot, so "1,5" with "," gives "1.5". Otherwise every
     * occurrence of the separator is removed, so "a;b" with ";" gives "ab". Surrounding whitespace
     * is always trimmed.
     */
    private String fmtForWeeklyExport(final String stringToFormat, final String dcfSeparator, final boolean isNumber) {

        if (stringToFormat == null) {
            return "";
        }

        if (isNumber) {
            // The comma and dot branches give the same result. Any other separator on a number
            // falls through and is stripped, as for text.
            if (",".equals(dcfSeparator)) {
                return stringToFormat.trim().replace(dcfSeparator, ".");
            } else if (".".equals(dcfSeparator)) {
                return stringToFormat.trim().replace(dcfSeparator, ".");
            }
        }

        return stringToFormat.trim().replace(dcfSeparator, "");
    }

    @Override
    public ArrayList getPricesPerProduct(final PreparedStatement pstmtStrPrice, final PreparedStatement pstmtStrPrice1,
                                         final long prodId) throws ServerArchipelException {
        ResultSet rs = null;
        final ArrayList pricePerProduct = new ArrayList();

        try {
            // First add the price from the product's own supplier
            pstmtStrPrice.setLong(3, prodId);
            rs = pstmtStrPrice.executeQuery();
            // Only the first row counts, so the statement's ORDER BY on the size sequence decides
            // which own-supplier price is used.
            if (rs.next()) {
                pricePerProduct.add(Double.valueOf(rs.getDouble(1)));
            } else {
                pricePerProduct.add(Double.valueOf(0));
            }

            // Then look for prices from other suppliers
            pstmtStrPrice1.setLong(3, prodId);
            // The first result set is closed before the second query runs on the other statement,
            // so only one is open at a time.
            DbUtils.close(rs);
            rs = pstmtStrPrice1.executeQuery();

            int idx = 0;
            // The idx check stops after two rows and ignores any further prices.
            while (rs.next() && idx < 2) {
                pricePerProduct.add(Double.valueOf(rs.getDouble(1)));
                idx++;
            }

            // Fill with zeros
            while (idx < 2) {
                pricePerProduct.add(Double.valueOf(0));
                idx++;
            }

        } catch (final Exception e) {
            // On error the list may be partial, with fewer than three entries.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
            } catch (final Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return pricePerProduct;
    }

    @Override
    public ArrayList getProductsForProteusExport(final String minProduct, final String maxProduct, final int select,
                                                 final boolean filterActive) throws ServerArchipelException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PreparedStatement pstmtStrPrice = null;
        PreparedStatement pstmtStrPrice1 = null;
        ArrayList products = null;

        try {
            final Date today = new Date(System.currentTimeMillis());
            final long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            final Language languageFIN = pdLanguage.getLanguageForCode("FI_FI");
            final Language languageSVE = pdLanguage.getLanguageForCode("SV_SE");
            String descriptionFIN = null;
            String descriptionSVE = null;
            final long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
            final Language currentLanguage = new Language();
            currentLanguage.setID(languageID);
            genericLoadInfo(currentLanguage);

            final Connection conn = Transaction.getConnection();
            String strSQL =
                    " select p.product_id, p.code, ";

            // The Finnish and Swedish description columns are in the SELECT only when the language
            // exists. A null descriptionFIN or descriptionSVE marks that its column is present.
            // The row reader relies on this to keep its column positions aligned.
            if (languageFIN != null) {
                strSQL += getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageFIN.getID()))
                        + ", ";
            } else {
                descriptionFIN = "";
            }

            if (languageSVE != null) {
                strSQL += getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageSVE.getID()))
                        + ", ";
            } else {
                descriptionSVE = "";
            }

            strSQL +=
                    "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "
                            +   languageID + " ),      p.exportdate, p.active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code,     coalesce((select t.code from turnovergroup t where t.turnovergroup_id = p.washturnovergroup_id),               (select t.code from turnovergroup t where t.turnovergroup_id = pg.washturnovergroup_id )),       pr.code            ,  (select tg.taxrate  from producttax pt , taxgroup tg  where pt.product_id = p.product_id and pt.country_id = ?"
                            +   " and tg.taxgroup_id = pt.taxgroup_id)   ,  (select tg.taxrate from productgrouptax pgt , taxgroup tg  where pgt.productgroup_id = p.productgroup_id and pgt.country_id = ?"
                            +   " and tg.taxgroup_id = pgt.taxgroup_id)   "
                            +   "from product p left outer join  weighingcategory wc on p.weighingcategory_id = wc.weighingcategory_id , product pr , registrationunit ru, productgroup pg  where p.parentproduct_id = pr.product_id and        p.registrationunit_id = ru.registrationunit_id and        p.productgroup_id = pg.productgroup_id and        p.typeofmerchandise in (1,2,3)";

            if ((minProduct != null) && (maxProduct != null)) {
                strSQL += " and p.code >= ? and p.code <= ? ";
            }

            if (select == 2) {
                // A null export date is mapped to 01/01/0001, so null and that sentinel date both
                // count as never exported.
                strSQL += " and nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            } else if (select == 3) {
                strSQL += " and ( nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or p.exportdate < p.timestamp) ";
            }
            if (filterActive) {
                // add condition to the SQL statement
                strSQL += " and p.active = 'Y' ";
            }

            pstmt = conn.prepareStatement(strSQL);
            // Parameters 1 and 2 are the country for the product tax and product-group tax
            // sub-selects. They must stay first because the code-range parameters are numbered
            // from 3.
            pstmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
            pstmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());

            int idx = 3;
            if ((minProduct != null) && (maxProduct != null)) {
                pstmt.setString(idx++, minProduct);
                pstmt.setString(idx++, maxProduct);
            }
            rs = pstmt.executeQuery();

            pstmtStrPrice = conn.prepareStatement(" select spp.purchaseprice from \n      product p, supplier s, supplierproduct sp, sizedefinition sd, productsize ps ,\n      supplierproductprice spp,  productsizepersupproduct pspsp  where \n      p.supplier_id = s.supplier_id and sp.supplier_id = s.supplier_id   and \n      pspsp.supplierproduct_id = sp.supplierproduct_id and  \n      pspsp.product_id = p.product_id and  \n      pspsp.sizedefinition_id = ps.sizedefinition_id and        ps.sizedefinition_id = sd.sizedefinition_id and \n      ps.product_id = p.product_id and \n      sd.sizedefinition_id <> ? and spp.startdate <= ? and \n      spp.supplierproduct_id = sp.supplierproduct_id  and \n      p.product_id = ?  and spp.purchaseprice <> 0    \n       order by ps.sequencenumber asc ");

            // Parameters 1 and 2 are bound once here for all rows. getPricesPerProduct only
            // rebinds the product id at position 3.
            pstmtStrPrice.setLong(1, sizestar_id);
            pstmtStrPrice.setDate(2, today);

            pstmtStrPrice1 = conn.prepareStatement(" select spp.purchaseprice from        product p, supplierproduct sp, sizedefinition sd, productsize ps ,       supplierproductprice spp,  productsizepersupproduct pspsp   where \n       ps.sizedefinition_id = sd.sizedefinition_id and \n       pspsp.supplierproduct_id = sp.supplierproduct_id and  \n       pspsp.product_id = p.product_id and  \n       pspsp.sizedefinition_id = ps.sizedefinition_id and         ps.product_id = p.product_id and sp.supplier_id <> p.supplier_id and\n       sd.sizedefinition_id <> ? and spp.startdate <= ?  and \n       spp.supplierproduct_id = sp.supplierproduct_id and p.product_id = ? and spp.purchaseprice <> 0  ");

            pstmtStrPrice1.setLong(1, sizestar_id);
            pstmtStrPrice1.setDate(2, today);

            products = new ArrayList();
            Product product = null;
            while (rs.next()) {
               idx = 1;
               product = new Product(rs.getLong(idx++));
               product.setCode(rs.getString(idx++));
               if (descriptionFIN == null) {
                  product.addDescription(new DescriptionObject(
                     'X', languageFIN, rs.getString(idx++)));
               } else {
                  product.addDescription(new DescriptionObject(
                     'X', languageFIN, descriptionFIN));
               }

               if (descriptionSVE == null) {
                  product.addDescription(new DescriptionObject(
                     'X', languageSVE, rs.getString(idx++)));
               } else {
                  product.addDescription(new DescriptionObject(
                     'X', languageSVE, descriptionSVE));
               }

               product.addDescription(new DescriptionObject(
                  'X', currentLanguage, rs.getString(idx++)));

               final Timestamp exportDate = rs.getTimestamp(idx++);
               // rs.wasNull() applies to the column just read, the export date, so a SQL null
               // becomes a Java null.
               product.setExportDate(rs.wasNull() ? null : exportDate);

               product.setActive("Y".equals(rs.getString(idx++))); //Product active

               //Registration unit
               product.setRegistrationUnit(new RegistrationUnit());
               product.getRegistrationUnit().setCode(rs.getString(idx++));

               product.setTheoreticalWeight(rs.getDouble(idx++));

               // The column index is kept so the EAN can be read twice: once as text to detect
               // null, then as a number.
               final int eanIdx = idx++;
               if (rs.getString(eanIdx) != null) {
                  product.setEANNumber(rs.getLong(eanIdx));
               } else {
                  // A missing EAN is exported as this fixed value rather than 0.
                  product.setEANNumber(1111111L);
               }

               //Product group
               product.setProductGroup(new ProductGroup());
               product.getProductGroup().setCode(rs.getString(idx++));

               //Weighing category
               product.setWeighingCategory(new WeighingCategory());
               product.getWeighingCategory().setCode(rs.getString(idx++));

               //Product Wash TG group
               product.setWashTurnoverGroup(new TurnoverGroup());
               product.getWashTurnoverGroup().setCode(rs.getString(idx++));

               //Parent product code
               product.setParentProduct(new Product());
               // The query joins every product to a parent row. A product that is its own parent
               // is exported with no parent code.
               final String parentCode = rs.getString(idx++);
               if (parentCode.equals(product.getCode())) {
                  product.getParentProduct().setCode(null);
               } else {
                  product.getParentProduct().setCode(parentCode);
               }
               //Exchange method(VAT)
               int taxRate = rs.getInt(idx++);
               if (!rs.wasNull()) {
                  product.setExchangeMethod(taxRate);
               } else {
                  taxRate = rs.getInt(idx++);
                  if (!rs.wasNull()) {
                     product.setExchangeMethod(taxRate);
                  } else {
                     product.setExchangeMethod(0);
                  }
               }

               // The three supplier prices from getPricesPerProduct are stored as the product's
               // modification groups.
               product.setAllModificationGroups(getPricesPerProduct(
                  pstmtStrPrice, pstmtStrPrice1, product.getID()));

               products.add(product);
            }
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
               DbUtils.close(rs, pstmt);
               if (pstmtStrPrice != null) {
                  pstmtStrPrice.close();
               }
               if (pstmtStrPrice1 != null) {
                  pstmtStrPrice1.close();
               }
            } catch (final Exception e) {
               ExceptionHandlerServer.handle(e);
            }
        }
        return products;
     }

   @Override
   public void updateExportDate(final long productID) throws ServerArchipelException {

      final Connection conn = Transaction.getConnection();
      PreparedStatement pstmt = null ;
      final long sysUserID = getSession().getSysUserProfile().getID();
      final Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

      try {
         String sqlStatement = "UPDATE product SET exportdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE PRODUCT_ID = ? ";

         pstmt = conn.prepareStatement(sqlStatement);

         int index = 1;
         pstmt.setTimestamp(index++, timeStamp);
         pstmt.setLong(index++, sysUserID);
         pstmt.setTimestamp(index++, timeStamp);
         pstmt.setLong(index++, productID);

         pstmt.executeUpdate();
      } catch (final Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(pstmt);
      }

   }

   @Override
   public ArrayList getProductsForExportToIndaut(final long languageId) throws ServerArchipelException {
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      final ArrayList al = new ArrayList();
      Product pr = null ;
      ProductGroup productgroup = null;
      RegistrationUnit ru = null ;

      try {

         final Connection conn = Transaction.getConnection();
         String sqlStatement = "select pr.product_id, pr.code , ( select product_desc.description \n\t                                                     from product_desc \n\t\t                                                   where product_desc.language_id= ? and\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tpr.product_id=product_desc.product_id ) \n,\t\t\t\t\t\t\t\t\t\t\t\t\t\t pg.code, pr.packingsequence,\n      \t\t\t\t\t\t\t\t\t\t\t pr.occupancyrelated, r.code, pr.theoreticalweight\n\t\t\t\t\t\t\t\t\t\tfrom product pr , productgroup pg, registrationunit r \n\t\t\t\t\t\t\t\t\t\twhere pr.productgroup_id=pg.productgroup_id\n\t\t\t\t\t\t\t\t\t\t\t\t\tand r.registrationunit_id=pr.registrationunit_id";

         pstmt = conn.prepareStatement(sqlStatement);

         pstmt.setLong(1, languageId);

         rs = pstmt.executeQuery();

         while (rs.next()) {
               int idx = 1;
               pr = new Product(rs.getLong(idx++));
               pr.setCode(rs.getString(idx++));
               pr.setShortDescription(rs.getString(idx++));
               // A product without a description gets a single space instead of null.
               if (rs.wasNull()) {
                  pr.setShortDescription(" ");
               }

               productgroup = new ProductGroup();
               productgroup.setCode(rs.getString(idx++));
               pr.setProductGroup(productgroup);

               pr.setPackingSequence(rs.getInt(idx++));
               pr.setOccupancyRelated("Y".equals(rs.getString(idx++)));

               ru = new RegistrationUnit();
               ru.setCode(rs.getString(idx++));
               pr.setRegistrationUnit(ru);
               pr.setTheoreticalWeight(rs.getDouble(idx++));

               al.add(pr);
         }

      } catch (final Exception e) {
         ExceptionHandlerServer.handleWithLogOnly(e, "");
      } finally {
         DbUtils.close(rs, pstmt);
      }

      return al;
   }

	@Override
	public ArrayList getAllProductsMinimalInfo(final SelectionCriteria criteria) throws ServerArchipelException {
		return getAllProductsMinimalInfo(criteria, -1);
	}

	/**
	 * Returns null, not an empty list, when any exception occurs. Pass -1 as buID to skip the
	 * business-unit restriction.
	 */
	public ArrayList getAllProductsMinimalInfo(final SelectionCriteria criteria, final long buID) throws ServerArchipelException {

		final Connection conn = Transaction.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList al = null;
      Product product = new Product();
      final Language crtLanguage = getSession().getCurrentLanguage();
      final long languageID = crtLanguage.getID();
      final String crtLanguageID = String.valueOf(languageID);
      WeighingCategory wc = null;
      ProductGroup pg = null;

      try {
         int numberOfConditions;
         // from here we will build the 'SQL string'
         String strSQL = " SELECT PRODUCT.PRODUCT_ID,  PRODUCT.CODE, PRODUCT.TYPEOFMERCHANDISE,  PRODUCT.UNIQUEPOOLITEM, "
             + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", "
             + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + " ,PRODUCT.RECORDPASSIVESTOCK FROM PRODUCT ";

				// "0 = 0" lets every later condition be appended with " and " without checking
				// whether a WHERE already exists.
				String sqlWhere = " WHERE 0 = 0 ";
				// from 'SelectionCriteria' we will get the 'WHERE string'
				final String whereClause = getSQLWhere(criteria);

				if (whereClause != null) {
					sqlWhere += " and " +  whereClause;
				}
				if (buID != -1) {
				   sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
				   		" where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID " +
				   		"and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
				}

				// compose the final string
				strSQL += sqlWhere;
				strSQL = strSQL.concat(" ORDER BY PRODUCT.CODE ");

				pstmt = conn.prepareStatement(strSQL);

				// bind the variables of the prepared statement
				numberOfConditions = 0;
				// The criteria placeholders come first in the SQL, so the business-unit
				// placeholder is bound at the next position. For example, with 3 criteria
				// conditions it is parameter 4.
				if (whereClause != null) {
					doBindVariables(pstmt, criteria);
					if (criteria != null)
						numberOfConditions = criteria.getNoConditions();
				}
				if (buID!=-1) {
				    numberOfConditions++;
					pstmt.setLong(numberOfConditions, buID);
				}
				rs = pstmt.executeQuery();
				// The fetch size is only an initial capacity hint. The list grows as rows are
				// read.
				al = new ArrayList(rs.getFetchSize());
				while (rs.next()) {
               int idx = 1;
               final long id = rs.getLong(idx++);
               product = new Product(id);
               product.setCode(rs.getString(idx++));
               product.setTypeOfMerchandise(rs.getInt(idx++));
               product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
               product.addDescription(new DescriptionObject('X', crtLanguage,
                   rs.getString(idx++)));
               product.addLongDescription(new DescriptionObject('X',
                   crtLanguage, rs.getString(idx++)));
					 product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
					al.add(product);
				}
			} catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
			} finally {
				DbUtils.close(rs,pstmt);
			}
		return al;
	}

    @Override
    public ArrayList<Product> getAllCustomerProductsForWeb(final long customerID,final int productType, final WebLanguagesDTO languages)
            throws ServerArchipelException {
        final Connection conn = Transaction.getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Product> al = null;
        Product product = null;
        //check if the system settings param is true or false
        final boolean showLongProductDesc = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

        try {

            String strSQL =  " SELECT distinct p.product_id, p.code, \n"
                    + " COALESCE(plpc.customdescription,  "  + getProductDescription(showLongProductDesc, "P.PRODUCT_ID", "PRODUCT")
                    + ") descr"
                    +" FROM product p, productlistpercustomer plpc "
                    + " WHERE p.product_id = plpc.product_id "
                    + "       AND p.typeofmerchandise = ? "
                    + "       AND plpc.customer_id = ? "
                    + " ORDER BY descr";

            pstmt = conn.prepareStatement(strSQL);

            int idx = 1;
            // The two language ids are bound before the type and customer. They follow the
            // placeholder order of the description sub-select, which comes first in the SQL:
            // web-user language first, then plant language.
            pstmt.setLong(idx++, languages.getWebUserLanguageID());
            pstmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            pstmt.setInt(idx++, productType);
            pstmt.setLong(idx++, customerID);
            rs = pstmt.executeQuery();

            al = new ArrayList<Product>(rs.getFetchSize());

            while (rs.next()) {
                idx = 1;
                product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                // The description is stored without a language, because it may come from the
                // customer text or either language.
                product.addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                al.add(product);
            }
        } catch (final Exception e) {
            // After an error the method returns null if the query never ran, otherwise the rows
            // read so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, pstmt);
        }
        return al;
    }


    @Override
    public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        Product product;

        try {
            sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT";

            // The PRODUCTGROUP table and its filter are added only for a positive group id;
            // otherwise all groups are included and parameter 3 is never bound.
            if (productGroupID > 0) {
                sqlStatement = sqlStatement.concat(", PRODUCTGROUP ");
            }

            sqlStatement = sqlStatement.concat(" where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                    + "and  PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
                    + "and  ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE");

            if (productGroupID > 0) {
                sqlStatement = sqlStatement.concat(" and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                        + "and  PRODUCTGROUP.PRODUCTGROUP_ID = ?");
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // A single current date is bound and the check uses between, so both DATEACTIVE and
            // DATEINACTIVE count as active days, unlike the > dateinactive test in the conversion
            // queries.
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            if (productGroupID > 0) {
                stmt.setLong(3, productGroupID);
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint and may be 0; it serves here as the initial
            // capacity and does not limit how many rows are read.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                product = new Product(rs.getLong(1));
                // One extra load per product id returned by the query.
                loadInfo(product);
                resultArrayList.add(product);
            } // end while ...

            return resultArrayList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsFinMethodSize(long productID, long fmID) throws ServerArchipelException {

        return this.pdProductFinishingMethod.existsFinMethodSize(productID, fmID);
    }

    @Override
    public ArrayList refreshProductsForConversion(long customerID, int customerSelection, Date startDate, int productCategory) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String conditionForProductCategory = "";
        int idx;

        String customerField = "customer_id";

        // Chooses which customer column the customer id is matched against; any value outside 0 to
        // 4 keeps customer_id. The name is spliced into the SQL text rather than bound, so only
        // these fixed literals may ever reach it.
        switch (customerSelection) {
            case 0:
                customerField = "customer_id";
                break;
            case 1:
                customerField = "debtor_id";
                break;
            case 2:
                customerField = "masteraccount_id";
                break;
            case 3:
                customerField = "commoncustomer_id";
                break;
            case 4:
                customerField = "othercustomer_id";
                break;
            default: // select from tbCustomer.customer_id
                break;
        }

        // Each condition carries its own placeholders (one for cases 0 and 1, two for case 2); the
        // values are bound later in the same case order.
        switch (productCategory) {
            case 0:

                conditionForProductCategory = " p.typeofmerchandise = ? ";//2
                break;
            case 1:

                conditionForProductCategory = " p.packtype = ? "; //2
                break;
            case 2:

                conditionForProductCategory = " p.typeofmerchandise = ? and p.packtype <> ? ";//1 2
                break;
            default:
                break;
        }

        try {
            // Two halves joined by UNION, which also removes duplicate rows. The first keeps
            // customer products whose product and size pair has no matching conversion; the second
            // keeps list entries with no conversion line and whose product has no conversion at
            // all for the customer. Both use dateactive <= today < dateinactive.
            sqlStatement = "  select p.product_id,          p.code, " +
                    getCFsDescriptionSubSelect("p.product_id", "product", "?") +
                    ",          s1.sizetype_id,          s1.code, " +
                    getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
                    "    from product p, sizetype s1    where " + conditionForProductCategory +
                    "     and s1.sizetype_id = p.sizetype_id      and p.product_id in (                     select plpc.product_id                       from productlistpercustomer plpc, customer c                      where plpc.customer_id = c.customer_id                        and plpc.dateactive <= ?                        and plpc.dateinactive > ?                        and c." + customerField +
                    " = ?             and ( ( plpc.product_id, plpc.sizedefinition_id )  not in\n" +
                    "               (select pc.sourceproduct_id, ps.sourcesizedefinition_id\n" +
                    "                  from productconversion pc\n" +
                    "                  left outer join productconversionline pcl\n" +
                    "                    on pc.productconversion_id = pcl.productconversion_id\n" +
                    "                , productconversionsize ps\n" +
                    "                 where pc.customer_link_id = plpc.customer_id\n" +
                    "                      and pc.productconversion_id=ps.productconversion_id\n" +
                    "                   and pc.sourceproduct_id = plpc.product_id\n" +
                    "                   and pc.customer_link_id = c.customer_id\n" +
                    "                   and pc.sourceproduct_id = p.product_id\n" +
                    "                   and nvl(pcl.sourceplpc_id, plpc.productlistpercustomer_id) =\n" +
                    "                       plpc.productlistpercustomer_id\n" +
                    "                   and nvl(pc.sourceproduct_id, plpc.product_id) =\n" +
                    "                       plpc.product_id\n" +
                    "                   ) )                         )  UNION   select p.product_id,          p.code, " +
                    getCFsDescriptionSubSelect("p.product_id", "product", "?") +
                    ",          s1.sizetype_id,          s1.code, " +
                    getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
                    "    from product p, sizetype s1    where " + conditionForProductCategory +
                    "     and s1.sizetype_id = p.sizetype_id      and p.product_id in (                     select plpc.product_id                       from productlistpercustomer plpc, customer c                      where plpc.customer_id = c.customer_id                        and plpc.dateactive <= ?                        and plpc.dateinactive > ?                        and c." + customerField +
                    " = ?                        and plpc.productlistpercustomer_id not in\n" +
                    "               (select pcl.sourceplpc_id\n" +
                    "                  from productconversionline pcl, productconversion pc\n" +
                    "                 where pc.productconversion_id = pcl.productconversion_id\n" +
                    "                   and pc.sourceproduct_id = p.product_id\n" +
                    "                   and pc.customer_link_id = c.customer_id\n" +
                    "                \n" +
                    "                )\n" +
                    "           and p.product_id not in\n" +
                    "               (select pc.sourceproduct_id\n" +
                    "                  from productconversion pc\n" +
                    "                 where pc.sourceproduct_id = p.product_id\n" +
                    "                   and pc.customer_link_id = c.customer_id)                          ) ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;

            // Parameter order must follow the SQL text exactly: the two language ids come first
            // because the description sub-selects appear in the select list before the where
            // clause, then the category values, then the two dates and the customer id, and the
            // whole sequence repeats for the second half of the UNION.
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());


            // The values bound here must match the placeholders in conditionForProductCategory
            // case for case; adding a case to one switch without the other shifts every later
            // parameter index. For any other category the condition is empty and the SQL reads
            // "where and ...", which fails to parse.
            switch (productCategory) {
                case 0:
                    stmt.setLong(idx++, 2);
                    break;
                case 1:
                    stmt.setLong(idx++, 2);
                    break;
                case 2:
                    stmt.setLong(idx++, 1);
                    stmt.setLong(idx++, 2);
                    break;
                default:
                    break;
            }

            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);

            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());


            // Second half of the UNION repeats the same placeholders in the same order, so this
            // block has to stay identical to the first one.
            switch (productCategory) {
                case 0:
                    stmt.setLong(idx++, 2);
                    break;
                case 1:
                    stmt.setLong(idx++, 2);
                    break;
                case 2:
                    stmt.setLong(idx++, 1);
                    stmt.setLong(idx++, 2);
                    break;
                default:
                    break;
            }

            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            Product product;
            SizeType st;

            // Columns are read by position in select order: product id, code, description, size
            // type id, code, description. Any change to the select list must be mirrored here.
            while (rs.next()) {
                idx = 1;
                product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                product.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                st = new SizeType(rs.getLong(idx++));
                st.setCode(rs.getString(idx++));
                st.addDescription(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                product.setSizeType(st);

                // Two extra queries per product row, so the cost grows with the number of products
                // returned.
                product.setAllProductSizes(this.pdSizeDefinition.getAllSizesForConversion(customerID, customerField, product.getID()));
                product.setAllProductFinishingMethods(this.pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField, product.getID()));

                resultArrayList.add(product);
            }

            return resultArrayList;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(
            long customerID, long productId, int customerSelection)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPlpcEmblemTemplateInfo> resultArrayList = null;
        int idx;
        String customerField = "customer_id";
        // Same customer column mapping as in refreshProductsForConversion; the chosen name is
        // concatenated into the SQL text.
        switch (customerSelection) {
            case 0:
                customerField = "customer_id";
                break;
            case 1:
                customerField = "debtor_id";
                break;
            case 2:
                customerField = "masteraccount_id";
                break;
            case 3:
                customerField = "commoncustomer_id";
                break;
            case 4:
                customerField = "othercustomer_id";
                break;
            default: // select from tbCustomer.customer_id
                break;
        }

        try {
            String sqlStatement = "" +
                    "SELECT DISTINCT plpc.customer_id, plpc.sizedefinition_id, plpc.finishingmethod_id, et.emblemtemplate_id, et.code, et.description \n" +
                    "FROM productlistpercustomer plpc LEFT OUTER JOIN emblemtemplate et on plpc.emblemtemplate_id = et.emblemtemplate_id " +
                    "    , customer c, product p \n" +
                    "WHERE plpc.customer_id = c.customer_id \n" +
                    "      AND plpc.product_id = p.product_id \n" +
                    "      AND plpc.product_id = ? \n" +
                    "      AND p.typeofmerchandise = ? \n" +
                    "      AND plpc.dateactive <= ? \n" +
                    "      AND plpc.dateinactive > ? \n" +
                    "      AND c." + customerField + " = ? \n ";
            stmt = con.prepareStatement(sqlStatement);
            // One date serves both bounds, so the active window check is dateactive <= today <
            // dateinactive for a single moment in time.
            java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
            idx = 1;
            stmt.setLong(idx++, productId);
            // Binds typeofmerchandise = 2, the same value bound for category 0 in
            // refreshProductsForConversion.
            stmt.setLong(idx++, 2);
            stmt.setDate(idx++, sysDate);
            stmt.setDate(idx++, sysDate);
            stmt.setLong(idx++, customerID);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList<DTOPlpcEmblemTemplateInfo>(rs.getFetchSize());
            DTOPlpcEmblemTemplateInfo dto;
            while (rs.next()) {
                idx = 1;
                dto = new DTOPlpcEmblemTemplateInfo();
                dto.setCustomerId(rs.getLong(idx++));
                dto.setSizeDefinitionId(rs.getLong(idx++));
                dto.setFinishingMethodId(rs.getLong(idx++));
                long id = rs.getLong(idx++);
                // The emblem template comes from a left outer join, so a missing template shows up
                // as a null id; wasNull must be checked straight after getLong, which returns 0
                // for null.
                if (!rs.wasNull()) {
                    dto.setEmblemTemaplateId(id);
                    dto.setEmblemTemplateCode(rs.getString(idx++));
                    dto.setEmblemTemplateDescription(rs.getString(idx++));
                } else {
                    //set an id so that the null emblem can be recognized.
                    dto.setEmblemTemaplateId(-1);
                    // Keeps idx in step with the column positions even though the code and
                    // description columns are not read in this branch.
                    idx++; //skip other two columns if they are null
                    idx++;
                }
                resultArrayList.add(dto);
            }

        } catch (Exception e) {
            // If an error occurs, the list may still be null or partly filled when it is returned,
            // depending on where the failure happened.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return resultArrayList;
    }

    @Override
    public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
        String sqlStatement = "SELECT PRODUCT.UNIQUEPOOLITEM FROM PRODUCT WHERE 0 = 0 ";

        SelectionCriteria sc = new SelectionCriteria();
        // A single condition on PRODUCT_ID is appended after "WHERE 0 = 0", so the generic helper
        // can add its conditions with "and".
        sc.addCondition("PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9);
        String s = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
        // Only the exact value "Y" counts as true; null, a missing row or any other value gives
        // false.
        return "Y".equals(s);
    }

    /**
     * Fetches product lot number information
     *
     * @return the list of found lot numbers, empty if none
     */
    @Override
    public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException {
        ArrayList list = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select vlr.lotnumber, bu.code, bu.description, sd.code," +
                getCFsDescriptionSubSelect("vlr.sizedefinition_link_id", "sizedefinition", "?") +
                " , vlr.quantity, vlu.quantity, vlr.Businessunit, vlr.Sizedefinition_link_id, vlr.Product_link_id, p.code, " +
                getCFsDescriptionSubSelect("vlr.product_link_id", "product", "?") +
                " from v_lotnumberreceived vlr left outer join v_lotnumberused vlu \n" +
                "                                                   on vlr.product_link_id = vlu.product_id and                          vlr.sizedefinition_link_id = vlu.sizedefinition_id\n" +
                "                         and vlr.lotnumber = vlu.lotnumber,\n" +
                "     sizedefinition sd,\n" +
                "     businessunit bu,\n" +
                "     product p\n" +
                "where vlr.product_link_id = ?  and p.product_id = vlr.product_link_id " +
                (((lotNumber == null) || (lotNumber.length() <= 0)) ? "" : " and vlr.lotnumber like ?||'%'") +
                ((businessUnitID <= 0) ? " and vlr.businessunit in (select businessunit_id from businessunitsperusergroup buu where buu.usergroup_id = ?)" : " and vlr.businessunit = ?") +
                " and vlr.businessunit = bu.businessunit_id and sd.sizedefinition_id = vlr.sizedefinition_link_id" +
                (showOnlyAvailable ? " and vlr.quantity > nvl(vlu.quantity, 0)" : "");
        DTOProductLotNumber dto;
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Both language ids come first because the two description sub-selects sit in the
            // select list ahead of the where placeholders.
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, productID);
            if ((lotNumber != null) && (lotNumber.length() > 0)) {
                stmt.setString(index++, lotNumber);
            }
            if (businessUnitID > 0) {
                stmt.setLong(index++, businessUnitID);
            } else {
                long userGroupID = this.getSession().getSysUserProfile().getUserGroup().getID();
                stmt.setLong(index++, userGroupID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                dto = new DTOProductLotNumber();
                dto.setLotNumber(rs.getString(1));

                dto.setBusinessUnitCode(rs.getString(2));
                dto.setBusinessUnitDescription(rs.getString(3));

                dto.setSizeDefinitionCode(rs.getString(4));
                dto.setSizeDefinitionDescription(rs.getString(5));
                dto.setQuantityVLR(rs.getInt(6));
                // vlu comes from an outer join, so its quantity can be null; getInt then returns
                // 0.
                dto.setQuantityVLU(rs.getInt(7));

                dto.setBusinessUnitID(rs.getLong(8));
                dto.setSizeDefinitionID(rs.getLong(9));

                dto.setProductID(rs.getLong(10));
                dto.setProductCode(rs.getString(11));
                dto.setProductDescription(rs.getString(12));
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error, whatever rows were read before the failure are returned rather than null.
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }


   /**
    * Dettagli di un lotto di un prodotto.<br>
    *
    * @param receivedOrUsed 1 per le ricezioni in magazzino del lotto, 2 per i pacchi che contengono il lotto
    */
   @Override
   public final ArrayList getCollectionForProductLotNumberDetails(final long businessUnitID, final long productID, final String lotNumber, final long sizeDefinitionID, final int receivedOrUsed) throws ServerArchipelException {
      final ArrayList collection = new ArrayList<>();

      Connection con = Transaction.getConnection();

      PreparedStatement stmt = null, stmtSupplier1 = null, stmtSupplier2 = null;
      ResultSet rs = null, rsSupplier = null;
      String sqlStatement = null, sqlStatementSupplier1 = null, sqlStatementSupplier2 = null;
      // The value of receivedOrUsed selects the query, the parameter binding and the row mapping
      // below; only 1 and 2 are handled, so any other value leaves sqlStatement null,
      // prepareStatement fails, the exception goes to the handler and an empty list is returned.
      if (receivedOrUsed == 1) {
         // Ricezioni in magazzino del lotto, le più recenti in alto.
         sqlStatement =
                  "select rsh.receivedate,\n" +
                           "       rsh.quantity,\n" +
                           "       stk.code,\n" +
                           "       stk.name,\n" +
                           "       rsh.rowcode,\n" +
                           "       rsh.locationcode,\n" +
                           "       ssu.username,\n" +
                           "       rsh.timestamp,\n" +
                           "       rsh.purchaseordernumber,\n" +
                           "       rsh.customer_link_id,\n" + // index 10
                           "       rsh.customerowned,\n" + // index 11
                           "       rsh.stockroom_id\n" + // index 12
                           "       from receiveinstockhistory rsh,\n" +
                           "       stockroom stk, systemuser ssu\n" +
                           "       where rsh.processbusinessunit_id = ?\n" +
                           "       and rsh.product_link_id = ?\n" +
                           "       and rsh.sizedefinition_link_id = ?\n" +
                           "       and upper(rsh.lotnumber) = upper(?)\n" +
                           "       and rsh.stockroom_id = stk.stockroom_id\n" +
                           "       and rsh.systemuser_id = ssu.systemuser_id\n" +
                           "       order by rsh.receivedate desc";
      } else if (receivedOrUsed == 2) {
         // Pacchi che contengono il lotto del prodotto, i più recenti in alto.
         sqlStatement
                 = "select vuorp.assembletimestamp,\n"
                 + "       c.customernumber,\n"
                 + "       c.name,\n"
                 + "       vuorp.primaryid,\n"
                 + "       vuorp.chargenumber,\n"
                 + "       upc.remark,\n"
                 + "       upc.packsequence,\n"
                 + "       uop.deliverytimestamp,\n"
                 + "       s.code,\n"
                 + getCFsDescriptionSubSelect("vuorp.status_id", "status", "?")
                 + ",        e.employeenumber,\n"
                 + "       e.name,\n"
                 + "       ste.code,\n"
                 + "       ste.description,\n"
                 + "       p.code,\n"
                 + getCFsDescriptionSubSelect("vuorp.product_id", "product", "?")
                 + ",        upc.qtynonunique,\n"
                 + "       pkn.notenumber\n"
                 + "  from uniqueorpackcontents upc,\n"
                 + "       v_uniqueorpack       vuorp left outer join customer c on vuorp.customer_id = c.customer_id\n"
                 + "                                  left outer join sterilizer ste on vuorp.sterilizer_id = ste.sterilizer_id\n"
                 + "                                  left outer join packingnote pkn on vuorp.packingnote_id = pkn.packingnote_id,\n"
                 + "       employee             e,\n"
                 + "       uniqueorpack         uop,\n"
                 + "       status               s,\n"
                 + "       product              p\n"
                 + " where vuorp.uniqueitem_id = uop.uniqueitem_id\n"
                 + "   and vuorp.uniqueitem_id = upc.uniqueitem_id\n"
                 + "   and vuorp.assembleemployee_id = e.employee_id\n"
                 + "   and vuorp.status_id = s.status_id\n"
                 + "   and vuorp.product_id = p.product_id\n"
                 + "   and upc.product_id = ?\n"
                 + "   and upc.sizedefinition_id = ?\n"
                 + "   and upper(upc.lotnumber) = upper(?)\n"
                 + " order by vuorp.assembletimestamp desc\n";
      }
      sqlStatementSupplier1
              = "select SPL.SUPPLIERNUMBER, SPL.NAME\n"
              + "  from SUPPLIER SPL, PURCHASEORDERHEADER POH\n"
              + " where SPL.SUPPLIER_ID = POH.SUPPLIER_ID\n"
              + "   and POH.BUSINESSUNIT_ID = ?\n"
              + "   and POH.PURCHASEORDERNUMBER = ?";
      sqlStatementSupplier2
              = "select SPL.SUPPLIERNUMBER, SPL.NAME\n"
              + "  from SUPPLIER SPL, STOCKDEFINITIONPERITEM STKI\n"
              + " where STKI.STOCKROOM_ID = ?\n"
              + "   and STKI.PRODUCT_ID = ?\n"
              + "   and STKI.SIZEDEFINITION_ID = ?\n"
              + "   and STKI.CUSTOMER_ID = ?\n"
              + "   and UPPER(STKI.CUSTOMEROWNED) = UPPER(?)";
      try {
         stmt = con.prepareStatement(sqlStatement);
         stmtSupplier1 = con.prepareStatement(sqlStatementSupplier1);
         stmtSupplier2 = con.prepareStatement(sqlStatementSupplier2);

         int index = 1;
         if (receivedOrUsed == 1) {
            stmt.setLong(index++, businessUnitID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setString(index++, lotNumber);
         } else if (receivedOrUsed == 2) {
            // Both language parameters come first because the two description sub-selects sit in
            // the select list, before the where-clause placeholders for product, size and lot
            // number.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setString(index++, lotNumber);
         }

         DTOProductLotNumberDetails dto = null;
         rs = stmt.executeQuery();
         while (rs.next()) {
            dto = new DTOProductLotNumberDetails();
            if (receivedOrUsed == 1) {
               dto.setDate(rs.getDate(1));
               dto.setQuantity(rs.getInt(2));
               dto.setStockRoomCode(rs.getString(3));
               dto.setStockRoomName(rs.getString(4));
               dto.setRowCode(rs.getString(5));
               dto.setLocationCode(rs.getString(6));
               dto.setUsername(rs.getString(7));
               dto.setTimestamp(rs.getTimestamp(8));
               // A null purchase order number reads as 0 from getInt, so wasNull is checked
               // straight after this read, before any other column is read, to decide which
               // supplier query applies.
               int poNumber = rs.getInt(9);
               if (!rs.wasNull()) {
                  stmtSupplier1.setLong(1, businessUnitID);
                  stmtSupplier1.setInt(2, poNumber);
                  // The previous supplier result set is closed before the statement is re-executed
                  // for this row, so that only one supplier cursor stays open at a time inside the
                  // loop.
                  DbUtils.close(rsSupplier);
                  rsSupplier = stmtSupplier1.executeQuery();
               } else {
                  // Senza ordine d'acquisto il fornitore si ricava dalla definizione di stock dell'articolo.
                  long stockRoomID = rs.getLong(12);
                  long customerID = rs.getLong(10);
                  String custOwned = rs.getString(11);
                  stmtSupplier2.setLong(1, stockRoomID);
                  stmtSupplier2.setLong(2, productID);
                  stmtSupplier2.setLong(3, sizeDefinitionID);
                  stmtSupplier2.setLong(4, customerID);
                  stmtSupplier2.setString(5, custOwned);
                  DbUtils.close(rsSupplier);
                  rsSupplier = stmtSupplier2.executeQuery();
               }
               // When no supplier row matches, supplier number and name are left unset on the DTO,
               // and the row is still added.
               if (rsSupplier.next()) {
                  dto.setSupplierNumber(rsSupplier.getInt(1));
                  dto.setSupplierName(rsSupplier.getString(2));
               }
            } else if (receivedOrUsed == 2) {
               dto.setTimestamp(rs.getTimestamp(1));
               int custNo = rs.getInt(2);
               // A missing customer from the outer join is stored as -1 instead of 0, so callers
               // can tell it apart from a real customer number.
               if (rs.wasNull()) {
                  dto.setCustomerNumber(-1);
               } else {
                  dto.setCustomerNumber(custNo);
               }
               String custName = rs.getString(3);
               if (rs.wasNull()) {
                  dto.setCustomerName(null);
               } else {
                  dto.setCustomerName(custName);
               }
               dto.setPrimaryID(rs.getString(4));
               dto.setChargeNumber(rs.getString(5));
               dto.setRemark(rs.getString(6));
               dto.setPackSequence(rs.getInt(7));
               dto.setDeliveryTimestamp(rs.getTimestamp(8));
               dto.setStatusCode(rs.getString(9));
               dto.setStatusDescription(rs.getString(10));
               dto.setEmployeeNumber(rs.getInt(11));
               dto.setEmployeeName(rs.getString(12));
               dto.setSterilizerCode(rs.getString(13));
               dto.setSterilizerDescription(rs.getString(14));
               dto.setProductCode(rs.getString(15));
               dto.setProductDescription(rs.getString(16));
               dto.setQuantity(rs.getInt(17));
               // A null packing note from the outer join reads as 0 here, because getLong gives 0
               // for SQL null and wasNull is not checked.
               dto.setNoteNumber(rs.getLong(18));
            }
            collection.add(dto);
         }
      } catch (Exception e) {
         // Errors are passed to the handler and whatever rows were added before the failure are
         // still returned, whereas the web method below returns null on error.
         ExceptionHandlerServer.handle(e);
      } finally {
         // Both supplier statements are closed even when receivedOrUsed is 1 and only one of them
         // ran, or when only some were prepared.
         DbUtils.close(rs, stmt);
         DbUtils.close(rsSupplier);
         DbUtils.close(stmtSupplier1);
         DbUtils.close(stmtSupplier2);
      }
      return collection;
   }

   /**
    * Articoli residenziali del cliente per il web.
    *
    * @param customerID
    * @return
    * @throws ServerArchipelException
    */
   @Override
   public final ArrayList<Product> getResidentialItemsForWeb(long customerID, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {

      Connection con = Transaction.getConnection();

      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<Product> al = null;
      Product product = null;
      Date today = new Date(System.currentTimeMillis());

      // The wildcard size id is fetched once before the query so each row can be compared against
      // it without another lookup.
      final long sizeStarID = this.pdSizeDefinition.getSizeStarID();

      boolean showLongProductDescription;
      try {
         // If the setting cannot be read, the short product description is used.
         showLongProductDescription = this.systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
      } catch (Exception ex) {
         showLongProductDescription = false;
      }

      try {
         // PLPC.CUSTOMDESCRIPTION wins over the product description through COALESCE. The select
         // list holds two language-dependent sub-selects, each taking a user language and a plant
         // language parameter, so four language binds come before the customer id.
         String sqlStatement
                 = "select distinct P.PRODUCT_ID,\n"
                 + "                P.CODE,\n"
                 + "       COALESCE(PLPC.CUSTOMDESCRIPTION, \n"
                 + getProductDescription(showLongProductDescription, "P.PRODUCT_ID", "PRODUCT")
                 + ") DESCR, "
                 + "\n                P.WASHINGPROCESS_ID,"
                 + "\n                P.COLOR_ID,"
                 + "\n                PLPC.SIZEDEFINITION_ID,\n"
                 + getCFsDescriptionSubSelectForWeb("P.WASHINGPROCESS_ID", "WASHINGPROCESS")
                 + ",\n                (select WS.CODE\n                   from WASHINGPROCESS WS\n                  where WS.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID)"
                 + "\n  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
                 + " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
                 + "\t\tand PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
                 + "   and PLPC.CUSTOMER_ID = ?\n"
                 + "   and P.TYPEOFMERCHANDISE = ?\n"
                 + "   and PLPC.DATEACTIVE <= ?\n"
                 + "   and PLPC.DATEINACTIVE > ?\n"
                 + "   and (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
                 + "       or exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC1\n"
                 + "                     where PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
                 + "                       and PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                 + "                       and ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
                 + "                       and PLPC1.CLIENTFILTERSTANDARD = ?))\n";

         // Sorting uses the DESCR alias, so rows follow the description shown, custom or standard,
         // rather than the product code.
         sqlStatement += " order by descr\n";

         stmt = con.prepareStatement(sqlStatement);
         int idx = 1;
         // These four binds must stay in the same order as the description sub-selects in the
         // select list: user language, then plant language, for the product first and then for the
         // washing process.
         stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
         stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

         stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
         stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

         stmt.setLong(idx++, customerID);
         // The merchandise type is bound as the literal 5.
         stmt.setInt(idx++, 5);
         // A listing is active when DATEACTIVE is on or before today and DATEINACTIVE is strictly
         // after today. The exists clause uses BETWEEN, which also includes the inactive date
         // itself.
         stmt.setDate(idx++, today);
         stmt.setDate(idx++, today);
         // Products pass the filter when the customer's CLIENTFILTERASSIGNPRODUCT differs from 2,
         // or when a current listing for the same product has CLIENTFILTERSTANDARD equal to 1,
         // which is bound below.
         stmt.setInt(idx++, 2);
         stmt.setDate(idx++, today);
         stmt.setInt(idx++, 1);

         rs = stmt.executeQuery();
         // getFetchSize is only a driver hint and may be 0; it serves as an initial capacity and
         // does not limit the number of rows.
         al = new ArrayList<>(rs.getFetchSize());

         while (rs.next()) {
            product = new Product(rs.getLong(1));
            product.setCode(rs.getString(2));
            // 'X' and a null second argument are passed to every DescriptionObject in this method,
            // for both product and washing process descriptions.
            product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
            product.setWashingProcess(new WashingProcess(rs.getLong(4)));
            product.setColor(new Color(rs.getLong(5)));

            // Check speciale per la taglia jolly.
            long sizeID = rs.getLong(6);
            // A row whose size is the wildcard is marked as a special size and gets no SizeType,
            // so later code must check the special-size flag before reading the size type.
            if (sizeID == sizeStarID) {
               product.setSpecialSize(true);
            } else {
               product.setSizeType(new SizeType(sizeID));
            }

            // Descrizione e codice del processo di lavaggio.
            product.getWashingProcess().addDescription(new DescriptionObject('X', null, rs.getString(7)));
            product.getWashingProcess().setCode(rs.getString(8));

            al.add(product);
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         // On any error the method returns null, not an empty list, so callers must handle null.
         al = null;
      } finally {
         DbUtils.close(rs, stmt);
      }

      return al;
   }

   /**
    * Maps a column index to the SQL expression used for it. Indexes 73 to 79 and anything above 80
    * give an empty string, so callers must not place that result in SQL unchecked.
    */
   @Override
   public String getDBColumnNameByIndex(int index) {
      switch (index) {
         case 0:
            return "PRODUCT.CODE";
         case 1:
            // The current session language id is put into the sub-select as literal text instead
            // of a bind parameter, so the expression can be used on its own, for example in an
            // order-by clause.
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 2:
            return "PRODUCTGROUP.CODE";
         case 3:
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 4:
            return "PRODUCT.PACKINGSEQUENCE";
         case 5:
            return "PRODUCT.PACK";
         case 6:
            return "PRODUCT.ACTIVE";
         case 7:
            return "PRODUCT.PACKINGAMOUNT";
         case 8:
            return "PRODUCT.GARMENTSET";
         case 9:
            return "PRODUCT.MODEL";
         case 10:
            return "PRODUCT.OCCUPANCYRELATED";
         case 11:
            return "PRODUCT.SPECIALSIZE";
         case 12:
            return "PRODUCT.VOLUMEUNITS";
         case 13:
            return "PRODUCT.THEORETICALWEIGHT";
         case 14:
            return "PRODUCT.LEGACYPRODUCTCODE";
         case 15:
            return "PRODUCT.SYSTEMUSER_ID";
         case 16:
            return "PRODUCT.TIMESTAMP";
         case 17:
            return "FABRIC.CODE";
         case 18:
            return getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 19:
            return "COLOR.CODE";
         case 20:
            return getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 21:
            return "SUPPLIER.SUPPLIERNUMBER";
         case 22:
            return "SUPPLIER.NAME";
         case 23:
            return "SIZETYPE.CODE";
         case 24:
            return getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 25:
            return "WASHINGPROCESS.CODE";
         case 26:
            return getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 27:
            return "WEIGHINGCATEGORY.CODE";
         case 28:
            return getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 29:
            // a and pdm, provgr and S are table aliases; the query that uses this mapping must
            // define them.
            return "a.CODE";
         case 30:
            return getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 31:
            return "REGISTRATIONUNIT.CODE";
         case 32:
            return getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 33:
            return getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()));
         case 34:
            return "PRODUCT.SHORTDESCRIPTION";
         case 35:
            return "PRODUCT.TYPEOFMERCHANDISE";
         case 36:
            return "PRODUCT.MAXWASHES";
         case 37:
            return "PRODUCT.PUTUPTYPE";
         case 38:
            return "PRODUCT.SOILCOUNTMETHOD";
         case 39:
            return "PRODUCT.RECORDPASSIVESTOCK";
         case 40:
            return "PRODUCT.EXCHANGEMETHOD";
         case 41:
            return "PRODUCT.UNIQUEPOOLITEM";
         case 42:
            return "FINISHINGCODE.FINISHINGCODE";
         case 43:
            return "TAXGROUP.CODE";
         case 44:
            return "TAXGROUP.DESCRIPTION";
         case 45:
            return "PRODUCTRANKING.RANKING";
         case 46:
            return "PRODUCT.SQUAREMETERS";
         case 47:
            return "PRODUCT.FULFILLMENTGROUP";
         case 48:
            return "PRODUCT.EANNUMBER";
         case 49:
            return "PRODUCT.STOREACTIVESTOCKLOCATION";
         case 50:
            return "MISPRODUCT.CODE";
         case 51:
            return "pdm.STORAGELINE";
         case 52:
            return "pdm.OVERFLOWLINE";
         case 53:
            return "pdm.OVERFLOWLINE2";
         case 54:
            return "pdm.CLEANLINE";
         case 55:
            return "pdm.AMBERWEIGHT";
         case 56:
            return "pdm.REDWEIGHT";
         case 57:
            return "pdm.OVERWEIGHT";
         case 58:
            return "pdm.DRYPROGRAM";
         case 59:
            return "PRODUCT.MAXCARTQTY";
         case 60:
            return "PRODUCT.OPTIMAFACTOR";
         case 61:
            return "provgr.PROVISIONGROUP_ID";
         case 62:
            return "S.CODE";
         case 63:
            return "S.NAME";
         case 64:
            return "PRODUCT.FIXEDSTOCKROOM";
         case 65:
            return "PRODUCT.PACKINGGROUP";
         case 66:
            return "PRODUCT.PACKINGPRODUCTTYPE";
         case 67:
            return "PRODUCT.MINAPPROVALQTY";
         case 68:
            return "PRODUCT.TOTALPACKWEIGHT";
         case 69:
            return "PRODUCT.PACKVOLUMEUNITS";
         case 70:
            // The flag is shown as 'Y' when it equals 1 and as 'N' for any other value, including
            // null.
            return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n"
                    + "         when 1 then\r\n"
                    + "          'Y'\r\n"
                    + "         else\r\n"
                    + "          'N'\r\n"
                    + "       END)";
         case 71:
            return "PRODUCT.CUSTOMGARMENTCHARGE";
         case 72:
            return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
         case 80:
            return "PRODUCT.UHFTAGGED";
         default:
            return "";
      }
   }


    @Override
    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.PreparedStatement stmtForRoute = null;
        java.sql.ResultSet rs = null;
        java.sql.ResultSet rsForRoute = null;
        ArrayList al = null;
        Product product = new Product();
        Language crtLanguage = getSession().getCurrentLanguage();
        boolean selectOnlyCurrentPlant = false;
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry();
        int minMaxQtyToDeliverSetting = 0;
        try {
            minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            minMaxQtyToDeliverSetting = 0;
        }
        if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
            selectOnlyCurrentPlant = true;
            sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
        }

        long maxBytes = 0;
        //If exist a condition "forCentralStokRoom" in the SelectionCriteria.
        //Then the select should run with additional join on DEFAULTSTOCKROOM and with additional columns.
        boolean forCentralStockRoom = false;
        if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
            forCentralStockRoom = true;
            sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
        }
        try {

            boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
            boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);

            /******************
             * FROM clause
             */
            String sqlStatement = " from PRODUCT left outer join PRODUCTGROUP "
                    + "on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
                    + "left outer join WEIGHINGCATEGORY "
                    + "on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "
                    + "left outer join FINISHINGCODE "
                    + "on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
                    + "left outer join RESIDUALVALUESCHEME "
                    + "on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID ";

            sqlStatement = sqlStatement + "left outer join MISPRODUCT "
                    + "on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID ";

            sqlStatement = sqlStatement + "left outer join PRODUCTRANKING "
                    + "on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID ";
            // Add table with Tax group if exists the country
            if (country != null) {
                sqlStatement = sqlStatement + "left outer join "
                        + "(PRODUCTTAX join TAXGROUP "
                        + "on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
                        + "PRODUCTTAX.COUNTRY_ID = " + country.getID() + ") "
                        + "on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
            }

            if (hasMicross) {
                sqlStatement += "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID ";
            }
            //If selectedConditions contains info for centralStockRoom this mean, 
            //forCentralStockRoom parameter is set to true. It mean that we have to join
            //STOCKROOM table with PRODUCT table.
            if (forCentralStockRoom) {
                sqlStatement = sqlStatement + " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";
            }
            //add supplier
            sqlStatement = sqlStatement + " left outer join SUPPLIER on  PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID ";

            sqlStatement = sqlStatement + " , FABRIC, COLOR, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, " + (selectOnlyCurrentPlant ? " PLANTPRODUCTSETTINGS PPS, " : "") + " PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";
            if (hasBDE) {
                sqlStatement = sqlStatement + "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID ";
            }

            long userID = -1;
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("USERID_OR_CONDITION");
                if (co != null) {
                    userID = (Long) co.value;
                    sc.removeCondition(co);
                }
            }

            /******************
             * WHERE clause (part 1)
             */

            String sqlWhereAtt = "";

            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Additional Info");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 0)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Certificates");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 2)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Intern");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 3)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Extern");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 4)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Prod Data Int Measurement");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 5)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Miscellaneous");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 6)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Tecnical Sketches");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 1)";
                }
            }

            String sqlWhere = " where " +
                    " PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID " +
                    "and " +
                    " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID " +
                    "and " +
                    " PRODUCT.COLOR_ID = COLOR.COLOR_ID " +
                    "and " +
                    " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID " +
                    "and " +
                    " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID " +
                    "and " +
                    " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";

            /**************
             * WHERE clause (part 2)
             */
            sqlWhere = sqlWhere + sqlWhereAtt;

            String whereClause = getSQLWhere(sc);
            if (whereClause != null) {
                sqlWhere = sqlWhere + " and " + whereClause;
            }

            if (selectOnlyCurrentPlant) {
                sqlWhere += " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? ";
            }

            sqlStatement = sqlStatement + sqlWhere;

            /******************
             * SELECT clause
             */
            final boolean columns[] = getVisibleColumns(sc, 81);

            final boolean extraColumns[] = getVisibleAdditionalColumns(sc);

            String fixedColumns = "PRODUCT.PRODUCT_ID";
            if (hasMicross) {
                fixedColumns += ", pdm.PRODUCT_ID PDM_PROD";
            }

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "PRODUCT.PRODUCT_ID", this);
            //Without a taxable country the TAXGROUP table is not joined, so its columns are selected as null.
            if (country == null && (columns[44] || columns[43])) {
                List<String> taxgroupList = Arrays.asList(new String[]{"TAXGROUP.TAXGROUP_ID", "TAXGROUP.CODE", "TAXGROUP.DESCRIPTION"});
                for (String tax : taxgroupList) {
                    sqlToExecute = sqlToExecute.replace(tax, "null");
                }
            }
            stmt = con.prepareStatement(sqlToExecute);
            int index = 1;
            doBindVariables(index, stmt, sc);
            int numberOfConditions = sc.getNoConditions();
            if (selectOnlyCurrentPlant) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getPlant().getID());
            }
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            if (isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(1));
            } else {
                while (rs.next()) {
                    int idx = 1;
                    long id = rs.getLong(idx++);
                    product = new Product(id);
                    if (hasMicross) {
                        product.setProductDetailMicross(new ProductDetailMicross());
                        long productDetailMicrossID = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.getProductDetailMicross().setID(productDetailMicrossID);
                        }
                    }
                    if (country == null && (columns[44] || columns[43])) {
                        //Load tax groups for each product
                        product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups("select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID, " +
                                "       TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP " +
                                "from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY " +
                                "where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' order by COUNTRY.CODE", product.getID()));
                    }
                    if (extraColumns[0]) {
                        product.setProductGroup(new ProductGroup(rs.getLong(idx++)));
                    }
                    if (extraColumns[1]) {
                        product.setFabric(new Fabric(rs.getLong(idx++)));
                    }
                    if (extraColumns[2]) {
                        product.setColor(new Color(rs.getLong(idx++)));
                    }
                    if (extraColumns[3]) {
                        product.setSupplier(new Supplier(rs.getLong(idx++)));
                    }
                    if (extraColumns[4]) {
                        product.setSizeType(new SizeType(rs.getLong(idx++)));
                    }
                    if (extraColumns[5]) {
                        product.setWashingProcess(new WashingProcess(rs.getLong(idx++)));
                    }
                    if (extraColumns[6]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setWeighingCategory(new WeighingCategory(id));
                        } else {
                            product.setWeighingCategory(null);
                        }
                    }
                    if (extraColumns[7]) {
                        product.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++)));
                    }
                    if (extraColumns[8]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setFinishingCode(new FinishingCode(id));
                        } else {
                            product.setFinishingCode(null);
                        }
                    }
                    if (extraColumns[9]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setTaxGroup(new TaxGroup(id, "", "", country));
                        }
                    }
                    if (extraColumns[10]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setProductRanking(new ProductRanking(id));
                        } else {
                            product.setProductRanking(null);
                        }
                    }
                    if (extraColumns[11]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setMISProduct(new MISProduct(id));
                        } else {
                            product.setMISProduct(null);
                        }
                    }
                    if (extraColumns[12]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setDefaultStockroom(new StockRoom(id));
                        } else {
                            product.setDefaultStockroom(null);
                        }
                    }
                    if (extraColumns[13]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setParentProduct(new Product(id));
                        } else {
                            product.setParentProduct(null);
                        }
                    }

                    if (columns[0]) {
                        product.setCode(rs.getString(idx++));
                    }
                    if (columns[1]) {
                        product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                    }
                    if (columns[2]) {
                        if (product.getProductGroup() != null) {
                            product.getProductGroup().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[3]) {
                        if (product.getProductGroup() != null) {
                            product.getProductGroup().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[4]) {
                        product.setPackingSequence(rs.getInt(idx++));
                    }
                    if (columns[5]) {
                        product.setPack("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[6]) {
                        product.setActive("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[7]) {
                        product.setPackingAmount(rs.getShort(idx++));
                    }
                    if (columns[8]) {
                        product.setGarmentSet("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[9]) {
                        product.setModel("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[10]) {
                        product.setOccupancyRelated("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[11]) {
                        product.setSpecialSize("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[12]) {
                        product.setVolumeUnits(rs.getFloat(idx++));
                    }
                    if (columns[13]) {
                        product.setTheoreticalWeight(rs.getDouble(idx++));
                    }
                    if (columns[14]) {
                        product.setLegacyProductCode(rs.getString(idx++));
                    }
                    if (columns[15]) {
                        product.setSystemUserID(rs.getLong(idx++));
                    }
                    if (columns[16]) {
                        product.setTimestamp(rs.getTimestamp(idx++));
                    }
                    if (columns[17]) {
                        if (product.getFabric() != null) {
                            product.getFabric().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[18]) {
                        if (product.getFabric() != null) {
                            product.getFabric().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[19]) {
                        if (product.getColor() != null) {
                            product.getColor().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[20]) {
                        if (product.getColor() != null) {
                            product.getColor().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[21]) {
                        if (product.getSupplier() != null) {
                            product.getSupplier().setSupplierNumber(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[22]) {
                        if (product.getSupplier() != null) {
                            product.getSupplier().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[23]) {
                        if (product.getSizeType() != null) {
                            product.getSizeType().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[24]) {
                        if (product.getSizeType() != null) {
                            product.getSizeType().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[25]) {
                        if (product.getWashingProcess() != null) {
                            product.getWashingProcess().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[26]) {
                        if (product.getWashingProcess() != null) {
                            product.getWashingProcess().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[27]) {
                        if (product.getWeighingCategory() != null) {
                            product.getWeighingCategory().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[28]) {
                        if (product.getWeighingCategory() != null) {
                            product.getWeighingCategory().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[29]) {
                        if (product.getParentProduct() != null) {
                            product.getParentProduct().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[30]) {
                        if (product.getParentProduct() != null) {
                            product.getParentProduct().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[31]) {
                        if (product.getRegistrationUnit() != null) {
                            product.getRegistrationUnit().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[32]) {
                        if (product.getRegistrationUnit() != null) {
                            product.getRegistrationUnit().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[33]) {
                        product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                    }
                    if (columns[34]) {
                        product.setShortDescription(rs.getString(idx++));
                    }
                    if (columns[35]) {
                        product.setTypeOfMerchandise(rs.getInt(idx++));
                    }
                    if (columns[36]) {
                        product.setMaxWashes(rs.getInt(idx++));
                    }
                    if (columns[37]) {
                        product.setPutUpType(rs.getInt(idx++));
                    }
                    if (columns[38]) {
                        product.setSoilCountMethod(rs.getInt(idx++));
                    }
                    if (columns[39]) {
                        product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[40]) {
                        product.setExchangeMethod(rs.getInt(idx++));
                    }
                    if (columns[41]) {
                        product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[42]) {
                        //FInishingCode code
                        if (product.getFinishingCode() != null) {
                            product.getFinishingCode().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[43]) {
                        if (product.getTaxGroup() != null && country != null) {
                            product.getTaxGroup().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[44]) {
                        if (product.getTaxGroup() != null && country != null) {
                            product.getTaxGroup().setDescription(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[45]) {
                        if (product.getProductRanking() != null) {
                            product.getProductRanking().setRanking(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[46]) {
                        product.setSquareMeters(rs.getDouble(idx++));
                    }
                    if (columns[47]) {
                        product.setFulFillmentGroup(rs.getInt(idx++));
                    }
                    if (columns[48]) {
                        product.setEANNumber(rs.getLong(idx++));
                        if (rs.wasNull()) {
                            product.setEANNumber(-999L);
                        }
                    }
                    if (columns[49]) {
                        product.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[50]) {
                        if (product.getMISProduct() != null) {
                            product.getMISProduct().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[51] && hasMicross) { //StorageLine
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setStorageLine(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[52] && hasMicross) { //OverFlowLine
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setOverFlowLine(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[53] && hasMicross) { //OverFlowLine2
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setOverFlowLine2(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[54] && hasMicross) { //CleanLine
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setCleanLine(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[55] && hasMicross) { //AmberWeigth
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setAmberWeight(rs.getDouble(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[56] && hasMicross) { //RedWeigth
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setRedWeight(rs.getDouble(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[57] && hasMicross) { //OverWeight
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setOverWeight(rs.getDouble(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[58] && hasMicross) { //DryProgram
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setDryProgram(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[59]) {
                        product.setMaxCartQty(rs.getInt(idx++));
                    }
                    if (columns[60]) {
                        product.setOptimaFactor(rs.getInt(idx++));
                    }
                    if (columns[61]) {
                        product.setDefaultProvisionGroup(new ProvisionGroup(rs.getLong(idx++)));
                    }
                    if (columns[62] && forCentralStockRoom) {
                        if (product.getDefaultStockroom() != null) {
                            product.getDefaultStockroom().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[63] && forCentralStockRoom) {
                        if (product.getDefaultStockroom() != null) {
                            product.getDefaultStockroom().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[64] && forCentralStockRoom) {
                        product.setFixedStockRoom("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[65]) {
                        product.setPackingGroup(rs.getInt(idx++));
                    }
                    if (columns[66]) {
                        product.setPackingProductType(rs.getInt(idx++));
                    }
                    if (columns[67]) {
                        product.setMinApprovalQty(rs.getInt(idx++));
                    }
                    if (columns[68]) {
                        product.setTotalPackWeight(rs.getDouble(idx++));
                    }
                    if (columns[69]) {
                        product.setPackVolumeUnits(rs.getDouble(idx++));
                    }
                    if (columns[70]) {
                        product.setMaterialMaintenanceProtection("Y".equals(rs.getString(idx++)) ? 1 : 0);
                    }
                    if (columns[71]) {
                        product.setCustomGarmentCharge("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[72]) {
                        product.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[80]) {
                        product.setUhfTagged(rs.getInt(idx++));
                    }

                    try {
                        loadProductInfo(con, product);
                    } catch (Exception e) {
                        //Do not stop the loading..
                        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    }

                    al.add(product);
                }

            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rsForRoute != null) {
                    rsForRoute.close();
                }
                if (stmtForRoute != null) {
                    stmtForRoute.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }


	@Override
	public int getPackingSequence(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select (CASE WHEN pps.packingsequence is null THEN p.PACKINGSEQUENCE ELSE pps.packingsequence END) seq\n" + 
					"from product p\n" + 
					"left outer join plantproductsettings pps\n" + 
					"on pps.product_id = p.product_id and pps.plant_id = ? \n" +
					"where p.product_id = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			// The first placeholder is the plant of the session's current business unit, so the
			// plant-specific sequence overrides the product's own value only for that plant.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// No product row gives 0, the same value returned when the query fails and the handler
			// does not rethrow.
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	@Override
	public Map<Long, Integer> getPackingSequencesFromPNLs(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Integer> productPackingSequences = new HashMap<>();
		List<Long> productIDs = packingNoteLines.stream().map(packingNoteLine -> packingNoteLine.getProduct().getID()).collect(Collectors.toList());
		// An empty list returns an empty map without querying, because an IN condition over zero
		// IDs would not form valid SQL.
		if (productIDs.isEmpty()) return productPackingSequences;
		try {
			// @formatter:off
			String sqlStatement = "select P.PRODUCT_ID,\r\n" + 
					"       (case\r\n" + 
					"         when PPS.PACKINGSEQUENCE is null then\r\n" + 
					"          P.PACKINGSEQUENCE\r\n" + 
					"         else\r\n" + 
					"          PPS.PACKINGSEQUENCE\r\n" + 
					"       end) SEQ\r\n" + 
					"  from PRODUCT P\r\n" + 
					"  left outer join PLANTPRODUCTSETTINGS PPS\r\n" + 
					"    on PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and PPS.PLANT_ID = ?\r\n" + 
					" where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs, productIDs.size());
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			// Only the plant ID is bound here; the product IDs are written into the SQL text by
			// prepareConditionsForSqlInSplitted.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Products with no row in PRODUCT are absent from the map, and a product repeated
				// across packing note lines ends up as a single key.
				productPackingSequences.put(rs.getLong(1), rs.getInt(2));
			}
			return productPackingSequences;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productPackingSequences;
	}

	@Override
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Stays null when a SQLException is handled, so callers can get null rather than an empty
		// list.
		ArrayList result = null;
		Language language = getSession().getSysUserProfile().getLanguage();
		long languageID = language.getID();
		try {
			String sqlStatement = "SELECT PRODUCT.PRODUCT_ID,\nPRODUCT.CODE,\n" + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ",\n"
					+ getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR") + ",\n" + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC")
					+ ",\nPRODUCTGROUP.CODE,\nPRODUCT.SIZEBREAKDOWN\n" + "FROM PRODUCT,\nPRODUCTGROUP\nWHERE PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
			String sqlWhere = null;
			if (sc != null) {
				sqlWhere = this.getSQLWhere(sc);
			}
			if (sqlWhere != null)
				sqlStatement += " AND " + sqlWhere;
			// Sorting is by the third column, the product description in the user's language, not
			// by code.
			sqlStatement = sqlStatement.concat(" order by 3 asc");
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the SQL text: the three description sub-selects come before
			// the WHERE clause, so their language placeholders take positions 1 to 3 and the
			// criteria start at 4.
			int idx = 1;
			// first 3 parameters are for language translation
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			result = new ArrayList();
			while (rs.next()) {
				idx = 1;
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setColor(new Color());
				product.getColor().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setFabric(new Fabric());
				product.getFabric().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(idx++));
				// Only the exact value "Y" counts as size breakdown; null or any other value gives
				// false.
				product.setSizeBreakDown("Y".equals(rs.getString(idx++)));
				result.add(product);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException {
		// A null product or one with an ID of 0 or less is not loaded and gives null instead of
		// the argument.
		if (product != null && product.getID() > 0) {
			product.setAllProductSizes(genericLoadAll(product.getID(), ProductSize.class));
			product.setAllProductFinishingMethods(genericLoadAll(product.getID(), ProductFinishingMethod.class));
			String sizeBreakDown = (String) HelperService.getObjectByCode("PRODUCT", "SIZEBREAKDOWN", 1, new String[] { "PRODUCT_ID" },
					new Object[] { product.getID() });
			product.setSizeBreakDown("Y".equals(sizeBreakDown));
			return product;
		}
		return null;
	}

	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException {
		return getProcessingBUByProductGroup(productID, customerID, -1, true);
	}

	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID, boolean loadInfoBU)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID,\n" + 
					"       (select BU.CODE\n" + 
					"          from BUSINESSUNIT BU\n" + 
					"         where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID)\n" + 
					"  from CUSTOMERACTIVITIES CA\n" + 
					" where CA.ACTIVITY_ID = (select PG.ACTIVITY_ID\n" + 
					"                           from PRODUCTGROUP PG, PRODUCT P\n" + 
					"                          where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" + 
					"                            and P.PRODUCT_ID = ?)\n" + 
					"   and CA.CUSTOMER_ID = ?\n" + 
					" order by 2 asc";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			index = 1;
			BusinessUnit bu = new BusinessUnit(rs.getLong(index++));
			bu.setCode(rs.getString(index++));
			// The first row, ordered by business unit code, is used when no default is given (-1)
			// or when it already is the default.
			if (defaultBusinessUnitID == -1 || bu.getID() == defaultBusinessUnitID) {
				// With loadInfoBU false only the ID and code are filled in.
				if (loadInfoBU)
					genericLoad(bu);
				return bu;
			} else {
				// look for the default business unit among the remaining rows
				while (rs.next()) {
					index = 1;
					long businessUnitID = rs.getLong(index++);
					if (businessUnitID == defaultBusinessUnitID) {
						bu = new BusinessUnit(businessUnitID);
						bu.setCode(rs.getString(index++));
						if (loadInfoBU)
							genericLoad(bu);
						return bu;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public Product getProductFabricInfo(long productID, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select  p.remarkforweb, \n "   
					  + getCFsDescriptionSubSelect("P.COLOR_ID", "COLOR", String.valueOf(languageID))
					  + ",  " + getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC", String.valueOf(languageID))+ ", p.image_id   " +          
					  "from product p \n" +
					  " where p.product_id = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (!rs.next())
				return null;

			Product product = new Product(productID);
			// Columns are read in select order: remark, color description, fabric description,
			// image ID.
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));
			Color color = new Color();
			ArrayList<DescriptionObject> descrColor = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobColor = new DescriptionObject();
			dobColor.setLanguage(new Language(languageID));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor);
			color.setAllDescriptions(descrColor);
			product.setColor(color);
			
			Fabric fabric = new Fabric();
			ArrayList<DescriptionObject> descrFabric = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languageID));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF);
			fabric.setAllDescriptions(descrFabric);
			product.setFabric(fabric);
			product.setImage(new Image(rs.getLong(idx++)));
			return product;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@Override
	public Product getProductFabricInfoForWeb(long productID, WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select  p.remarkforweb, \n"   
					  + getCFsDescriptionSubSelectForWeb("P.COLOR_ID", "COLOR")
					  + ", " + getCFsDescriptionSubSelectForWeb("P.FABRIC_ID", "FABRIC")+ ", p.image_id   " +          
					  "from product p \n" +
					  " where p.product_id = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			// Each web description sub-select takes two placeholders, the web user language then
			// the plant language, so color and fabric use 1 to 4 and the product ID is 5.
			int idx = 1;
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			stmt.setLong(idx, productID);
			rs = stmt.executeQuery();
			idx = 1;
			if (!rs.next())
				return null;

			Product product = new Product(productID);
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));
			Color color = new Color();
			ArrayList<DescriptionObject> descrColor = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobColor = new DescriptionObject();
			// Descriptions are tagged with the web user language even when the text came from the
			// plant language.
			dobColor.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor);
			color.setAllDescriptions(descrColor);
			product.setColor(color);
			
			Fabric fabric = new Fabric();
			ArrayList<DescriptionObject> descrFabric = new ArrayList<DescriptionObject>(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF);
			fabric.setAllDescriptions(descrFabric);
			product.setFabric(fabric);
			product.setImage(new Image(rs.getLong(idx++)));
			return product;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select DEFAULTSALESGRADE_ID \n" + "from product p\n" + "where p.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return new QualityGrade(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList<Product> getAllProductsFromDeliveryHistory(ArrayList<Long> customerIDs, WebLanguagesDTO languages)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> result = null;

		try {
			String sqlStatement = "select distinct P.PRODUCT_ID, P.CODE, \n"
					+ getCFsDescriptionSubSelectForWeb("P.PRODUCT_ID", "PRODUCT") + " \n" + "from PRODUCT P \n" + "where exists (select 1\r\n"
					+ "          from DELIVERYHISTORY DH\r\n" + "           where dh.product_link_id = p.product_id \r\n"
					+ "           and DH.CUSTOMER_LINK_ID in (" + getParams(customerIDs.size()) + ")" + ") \n"
					+ " order by P.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			// The two language placeholders of the description sub-select come before the customer
			// IDs of the IN list, which follow in list order.
			int index = 1;
			stmt.setLong(index++, languages.getWebUserLanguageID());
			stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}
			rs = stmt.executeQuery();
			result = new ArrayList<Product>();
			Product p = null;
			while (rs.next()) {
				index = 1;
				p = new Product(rs.getLong(index++));
				p.setCode(rs.getString(index++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(index++)));
				// The query is already distinct, but a product can still occur twice when its
				// description sub-select differs between rows; contains relies on Product
				// equality.
				if (!result.contains(p)) {
					result.add(p);
				}
			}
		} catch (Exception e) {
			// On failure null is returned, not a partial list.
			result = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The module check decides the SQL shape: with related loan billing one more column is
			// set, and the product ID moves from placeholder 12 to 13.
			boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
			String sqlStatement = "update product set rentturnovergroup_id = ?, washturnovergroup_id = ?, washcogturnovergroup_id = ?, "
					+ "replacementturnovergroup_id = ?, salesturnovergroup_id = ?, lossturnovergroup_id = ?, "
					+ "advanceturnovergroup_id = ?, correctionsturnovergroup_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, rentnotretturnovergroup_id = ? ";
			if (hasRelatedLoanBilling) {
				sqlStatement += ",loanturnovergroup_id = ?  where product_id = ? ";
			} else {
				sqlStatement += "where product_id = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Every turnover group getter must return a non-null group, since its ID is read
			// directly.
			stmt.setLong(index++, p.getRentTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashCOGTurnoverGroup().getID());
			stmt.setLong(index++, p.getReplacementTurnoverGroup().getID());

			stmt.setLong(index++, p.getSalesTurnoverGroup().getID());
			stmt.setLong(index++, p.getLossTurnoverGroup().getID());

			stmt.setLong(index++, p.getAdvanceTurnoverGroup().getID());
			stmt.setLong(index++, p.getCorrectionsTurnoverGroup().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, p.getRentNotRetTurnoverGroup().getID());
			// This bind must stay under the same condition as the extra column, otherwise the
			// placeholder count no longer matches.
			if (hasRelatedLoanBilling)
				stmt.setLong(index++, p.getLoanTurnoverGroup().getID());
			stmt.setLong(index++, p.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long determineLanguageTranslateDescriptionLA(long webUserID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when the web user is not linked to the customer or the query fails.
		long languageID = -1;
		try {
			// @formatter:off
			String sqlStatement = "select w.webuser_id,\n" +
					"       c.customer_id,\n" +
					"       coalesce((select l1.language_id\n" +
					"                  from languages l1\n" +
					"                 where l1.language_id = w.language_id\n" +
					"                   and l1.translatedescription = 'Y'),\n" +
					"                (select l2.language_id\n" +
					"                   from languages l2\n" +
					"                  where l2.language_id = c.language_id\n" +
					"                    and l2.translatedescription = 'Y'),\n" +
					"                (select l3.language_id\n" +
					"                   from languages l3\n" +
					"                  where l3.language_id = p.language_id\n" +
					"                    and l3.translatedescription = 'Y'),\n" +
					"                (select min(l4.language_id)\n" +
					"                   from languages l4\n" +
					"                  where l4.translatedescription = 'Y')) language_id\n" +
					"  from webusercustomer wc, webuser w, customer c, plant p\n" +
					" where wc.webuser_id = w.webuser_id\n" +
					"   and wc.customer_id = c.customer_id\n" +
					"   and p.plant_id = w.plant_id\n" +
					"   and w.webuser_id = ?\n" +
					"   and c.customer_id = ?\n";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				languageID = rs.getLong(3);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close errors are passed to the handler on their own so they do not replace the
			// result of the query.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return languageID;
	}

	@Override
	public String getProductDescription(boolean showLongProductDescription, String columnIDName, String tableName) {
		// Both variants return only SQL text, which the caller places in its own statement and
		// binds the matching language parameters for.
		return showLongProductDescription ? getCFsLongDescriptionSubSelectForWeb(columnIDName, tableName)
				: getCFsDescriptionSubSelectForWeb(columnIDName, tableName);

	}

	private void populateLastCustomerProduct(long customerID) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call populate_lacustomerproduct(?)}");
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.execute();
		} catch (Exception thr) {
			ExceptionHandlerServer.handle(thr);
			// A failed call rolls back the whole current transaction, not only this statement,
			// after the handler has run.
			Transaction.rollback();
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Reads the LA customer products of one customer, with descriptions in the given language. A
	 * custom product description wins over the translated one. Size and finishing descriptions are
	 * null when no translation exists. On SQL errors the handler is called and the rows read so
	 * far are returned.
	 */
	private ArrayList<LAProductDTO> getProductDataOnlyLA(long languageID, long customerID)
			throws ServerArchipelException {
		ArrayList<LAProductDTO> products = new ArrayList<LAProductDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The first three placeholders are all the language; the fourth is the customer. The
		// setters below depend on this order.
		String sqlStatement = "select a.lacustomerproduct_id,\n"
				+ "       a.customer_id,\n"
				+ "       a.product_id,\n"
				+ "       a.sizedefinition_id,\n"
				+ "       a.finishingmethod_id,\n"
				+ "       a.productcode,\n"
				+ "       a.sizecode,\n"
				+ "       a.finmethodcode,\n"
				+ "       nvl(a.productcustomdesc,\n"
				+ "           (select pd.description\n"
				+ "              from product_desc pd\n"
				+ "             where pd.product_id = a.product_id\n"
				+ "               and pd.language_id = ?)) productdesc,\n"
				+ "       (select sd.description\n"
				+ "          from sizedefinition_desc sd\n"
				+ "         where sd.sizedefinition_id = a.sizedefinition_id\n"
				+ "           and sd.language_id = ?) sizedesc,\n"
				+ "       (select fd.description\n"
				+ "          from finishingmethod_desc fd\n"
				+ "         where fd.finishingmethod_id = a.finishingmethod_id\n"
				+ "           and fd.language_id = ?) finmethoddesc,\n"
				+ "       a.typeofmerchandise,\n"
				+ "       a.sizesequence,\n"
				+ "       a.codeuniquely,\n"
				+ "       a.onsiteinventorycount\n"
				+ "  from lacustomerproduct a\n" + " where a.customer_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, customerID);
			LAProductDTO product = null;
			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				// Columns are read by position, so the setter order must follow the select list
				// exactly.
				index = 1;
				product = new LAProductDTO();
				product.setCustomerProductID(rs.getLong(index++));
				product.setCustomerID(rs.getLong(index++));
				product.setProductID(rs.getLong(index++));
				product.setSizeDefinitionID(rs.getLong(index++));
				product.setFinishingMethodID(rs.getLong(index++));
				product.setProductCode(rs.getString(index++));
				product.setSizeCode(rs.getString(index++));
				product.setFinishingMethodCode(rs.getString(index++));
				product.setProductDescription(rs.getString(index++));
				product.setSizeDescription(rs.getString(index++));
				product.setFinishingMethodDescription(rs.getString(index++));
				product.setTypeOfMerchandise(rs.getLong(index++));

				product.setSizeSequence(rs.getLong(index++));
				product.setCodeUniquely(rs.getString(index++));
				product.setOnSiteInventory(rs.getString(index++));
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return products;
	}

	@Override
	public ArrayList<LAProductDTO> getProductDataForLA(long webUserID,
			long customerID) throws ServerArchipelException {
		
		long languageID = determineLanguageTranslateDescriptionLA(webUserID,
				customerID);
		// The customer product table is refreshed by a stored procedure before it is read, so the
		// query below sees the current rows. Keep this call between the language lookup and the
		// select.
		populateLastCustomerProduct(customerID);
		return getProductDataOnlyLA(languageID, customerID);
	}
	
	

	/**
	 * Resolves the language used for GA descriptions. The result is -1 when the web user is not
	 * linked to the customer, in which case description subselects match no row.
	 */
	private long determineLanguageTranslateDesciptionGA(long webUserID,
			long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = -1;

		// Picks the first translatable language of the web user, the customer
		// or the plant, falling back to the lowest translatable language
		String sqlStatement = "select w.webuser_id,\n"
				+ "       c.customer_id,\n"
				+ "       coalesce((select l1.language_id\n"
				+ "                  from languages l1\n"
				+ "                 where l1.language_id = w.language_id\n"
				+ "                   and l1.translatedescription = 'Y'),\n"
				+ "                (select l2.language_id\n"
				+ "                   from languages l2\n"
				+ "                  where l2.language_id = c.language_id\n"
				+ "                    and l2.translatedescription = 'Y'),\n"
				+ "                (select l3.language_id\n"
				+ "                   from languages l3\n"
				+ "                  where l3.language_id = p.language_id\n"
				+ "                    and l3.translatedescription = 'Y'),\n"
				+ "                (select min(l4.language_id)\n"
				+ "                   from languages l4\n"
				+ "                  where l4.translatedescription = 'Y')) language_id\n"
				+ "  from webusercustomer wc, webuser w, customer c, plant p\n"
				+ " where wc.webuser_id = w.webuser_id\n"
				+ "   and wc.customer_id = c.customer_id\n"
				+ "   and p.plant_id = w.plant_id\n"
				+ "   and w.webuser_id = ?\n" + "   and c.customer_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// At most one row is used; the coalesce makes language_id null only if no language is
			// translatable, and getLong then yields 0.
			if (rs.next()) {
				languageID = rs.getLong(3);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return languageID;
	}
	
	private void populateLastCustomerProductGA(long customerID) throws ServerArchipelException{
		CallableStatement stmt = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call populate_gacustomerproduct(?)}");
			// Returning early here skips execution but still closes the statement in finally.
			if (stmt == null) {
				return;
			}
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.execute();
		} catch (Exception thr) {
			ExceptionHandlerServer.handle(thr);
			// A failing refresh rolls back the shared transaction, so any earlier work on this
			// connection is undone too.
			Transaction.rollback();
		} finally {
			DbUtils.close(stmt);
		}		
	}

	@Override
	public ArrayList<GAProductDTO> getProductDataForGA(long webUserID,
			long customerID) throws ServerArchipelException {
		long languageID = determineLanguageTranslateDesciptionGA(webUserID,
				customerID);
		// Refresh gacustomerproduct through the stored procedure before reading it; the order
		// matters for the same reason as in the LA variant.
		populateLastCustomerProductGA(customerID);
		return getProductDataOnlyGA(languageID, customerID);
	}

	/**
	 * Same as the LA reader but over gacustomerproduct; keep both queries and their column order
	 * in step.
	 */
	private ArrayList<GAProductDTO> getProductDataOnlyGA(long languageID,
			long customerID) throws ServerArchipelException {
		ArrayList<GAProductDTO> products = new ArrayList<GAProductDTO>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Placeholders 1 to 3 are the language and 4 is the customer.
		String sqlStatement = "select a.gacustomerproduct_id,\n"
				+ "       a.customer_id,\n"
				+ "       a.product_id,\n"
				+ "       a.sizedefinition_id,\n"
				+ "       a.finishingmethod_id,\n"
				+ "       a.productcode,\n"
				+ "       a.sizecode,\n"
				+ "       a.finmethodcode,\n"
				+ "       nvl(a.productcustomdesc,\n"
				+ "           (select pd.description\n"
				+ "              from product_desc pd\n"
				+ "             where pd.product_id = a.product_id\n"
				+ "               and pd.language_id = ?)) productdesc,\n"
				+ "       (select sd.description\n"
				+ "          from sizedefinition_desc sd\n"
				+ "         where sd.sizedefinition_id = a.sizedefinition_id\n"
				+ "           and sd.language_id = ?) sizedesc,\n"
				+ "       (select fd.description\n"
				+ "          from finishingmethod_desc fd\n"
				+ "         where fd.finishingmethod_id = a.finishingmethod_id\n"
				+ "           and fd.language_id = ?) finmethoddesc,\n"
				+ "       a.typeofmerchandise,\n"
				+ "       a.sizesequence,\n"
				+ "       a.codeuniquely,\n"
				+ "       a.onsiteinventorycount\n"
				+ "  from gacustomerproduct a\n" + " where a.customer_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, customerID);
			GAProductDTO product = null;
			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				// Positional reads; the order must match the select list above.
				index = 1;
				product = new GAProductDTO();
				product.setCustomerProductID(rs.getLong(index++));
				product.setCustomerID(rs.getLong(index++));
				product.setProductID(rs.getLong(index++));
				product.setSizeDefinitionID(rs.getLong(index++));
				product.setFinishingMethodID(rs.getLong(index++));
				product.setProductCode(rs.getString(index++));
				product.setSizeCode(rs.getString(index++));
				product.setFinishingMethodCode(rs.getString(index++));
				product.setProductDescription(rs.getString(index++));
				product.setSizeDescription(rs.getString(index++));
				product.setFinishingMethodDescription(rs.getString(index++));
				product.setTypeOfMerchandise(rs.getLong(index++));

				product.setSizeSequence(rs.getLong(index++));
				product.setCodeUniquely(rs.getString(index++));
				product.setOnSiteInventory(rs.getString(index++));
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return products;
	}

	@Override
	public List<ProductDTO> getAllProductsForRA(
			List<Long> customerIDList, List<Long> rsContractsProdIds, List<Long> packingNoteList)
			throws ServerArchipelException {

		// An empty or null customer list returns null rather than an empty list, so callers must
		// check for null. Without this guard the IN conditions built below would be empty.
		if (customerIDList == null || customerIDList.isEmpty())
			return null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductDTO> list = null;
		String sqlStatement = null;
		// With the SmartBarcodes module each select gets an extra product sort group column
		boolean hasSmartBarcodes = this.systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);

		try {
			// Every branch of this union must produce the same column list in the same order,
			// including the optional sort group column, or the union fails. When hasSmartBarcodes
			// is true all four selects carry the extra column; when false none of them do.
			sqlStatement = "select p.product_id,\n"
					+ "       p.code,\n"
					+ "       nvl((select pd.description\n"
					+ "              from product_desc pd\n"
					+ "              where pd.product_id = p.product_id\n"
					+ "              and pd.language_id = ?),p.code) description,\n"
					+ "       p.productgroup_id,\n"
					+ "       p.typeofmerchandise,\n"
					+ "       p.active,\n"
					+ "\t\t\t\tp.allowoneofforderingonra\n"
					+ (hasSmartBarcodes 
					? ", (select psg.code\n" + 
							  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
							  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
					: "")
					+ " from product p\n"
					+ " where p.typeofmerchandise <= 3\n"
					+ " and p.product_id in ((select pl.product_id\n"
					+ "                          from productlistpercustomer pl\n"
					+ "                         where "+prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size())+") \n" 
					+(
						(packingNoteList != null && !packingNoteList.isEmpty())?
						"                      union \t\t\t\t\t\t\t\t\t\t\t (select distinct PNL.PRODUCT_ID\r\n" + 
					    "  \t\t\t\t\t\t\t\t\t\t     from PACKINGNOTELINE PNL\r\n" + 
					    " \t\t\t\t\t\t\t\t\t\t\t  where "+prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNoteList, packingNoteList.size())+")"
					    : " "
					)
					+ " ) \n"
					+" union\n"
					+ " select p.product_id,\n"
					+ "       p.code,\n"
					+ "       nvl((select pd.description\n"
					+ " \t\t\t\t\t\tfrom product_desc pd\n"
					+ "\t\t\t\t\t\t  where pd.product_id = p.product_id\n"
					+ " \t\t\t\t\t\tand pd.language_id = ?),p.code) description,\n"
					+ "       p.productgroup_id,\n"
					+ "       p.typeofmerchandise,\n"
					+ "       p.active,\n"
					+ "\t\t\t\tp.allowoneofforderingonra\n"
					+ (hasSmartBarcodes 
					? ", (select psg.code\n" + 
							  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
							  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
					: "")
					// products in wearer inventory that are not in the customer's product list
					+ " from product p\n"
					+ " where p.typeofmerchandise <= 3\n"
					+ " and p.product_id in (select wi.product_id\n"
					+ "\t\t\t\t\t\t\t\t\t\t   from wearerinventory wi, wearer w, weareremployment we\n"
					+ " \t\t\t\t\t\t\t\t\t\t where wi.weareremployment_id = we.weareremployment_id\n"
					+ " \t\t\t\t\t\t\t\t\t\t and w.wearer_id = we.wearer_id\n"
					+ "                      and "+prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size())+")"
					+" "
					+ " and p.product_id not in (select pl.product_id\n"
					+ "                          from productlistpercustomer pl\n"
					+ "                          where  "+prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size())+")"
					+ " "
					+ " union"
					+ "\n"
					+ "\tselect p.product_id,\n"
					+ "       p.code,\n"
					+ "       nvl((select pd.description\n"
					+ "             from product_desc pd\n"
					+ "            where pd.product_id = p.product_id\n"
					+ "              and pd.language_id = ?),\n"
					+ "           p.code) description,\n"
					+ "       p.productgroup_id,\n"
					+ "       p.typeofmerchandise,\n"
					+ "       p.active,\n"
					+ "\t\t\t\tp.allowoneofforderingonra\n"
					+ (hasSmartBarcodes 
					? ", (select psg.code\n" + 
							  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
							  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
					: "")
					+ " from unrelatedloan u, product p\n"
					+ " where u.product_id = p.product_id\n"
					+ " and "+prepareConditionsForSqlInSplitted("U.CUSTOMER_ID", customerIDList, customerIDList.size())
							+ (rsContractsProdIds != null && !rsContractsProdIds.isEmpty() ? 
								 " union\n" +
								 "\tselect p.product_id,\n" + 
								 "       p.code,\n" + 
								 "       nvl((select pd.description\n" + 
								 "             from product_desc pd\n" + 
								 "            where pd.product_id = p.product_id\n" + 
								 "              and pd.language_id = ?),\n" +
								 "           p.code) description,\n" + 
								 "       p.productgroup_id,\n" +
								 "       p.typeofmerchandise,\n" + 
								 "       p.active,\n"
								 + "\t\t\t\tp.allowoneofforderingonra\n"
								+ (hasSmartBarcodes 
								? ", (select psg.code\n" + 
								  "          \t\t\t\t\t\t\tfrom productsortgroup psg\n" + 
								  "        \t\t\t\t\t\t\t where psg.productsortgroup_id = p.productsortgroup_id)\n"
							: "")
					+ " from product p\n" +
								" where "+prepareConditionsForSqlInSplitted("P.PRODUCT_ID", rsContractsProdIds, rsContractsProdIds.size()) : "");
			// The bind count must match the number of language placeholders: three from the first
			// three selects, plus a fourth only when the contracts select was appended. Any IN
			// lists built by prepareConditionsForSqlInSplitted are spliced into the text rather
			// than bound, so they do not shift these indexes.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, getSession().getCurrentLanguage().getID());
			if (rsContractsProdIds != null && !rsContractsProdIds.isEmpty())
				stmt.setLong(4, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint, used here as the initial capacity; the list
			// still grows to hold every row.
			list = new ArrayList<ProductDTO>(rs.getFetchSize());

			while (rs.next()) {
				ProductDTO prodDTO = new ProductDTO();
				int index = 1;
				prodDTO.setId(rs.getLong(index++));
				prodDTO.setProductCode(rs.getString(index++));
				prodDTO.setProductDesc(rs.getString(index++));
				prodDTO.setProductGroupID(rs.getLong(index++));
				prodDTO.setTypeOfMerchandise(rs.getInt(index++));
				// Flags are stored as 'Y'/'N' text; any value other than 'Y', including null,
				// becomes false.
				prodDTO.setActiveYN("Y".equals(rs.getString(index++)));
				prodDTO.setAllowOneOffOrderingOnRA("Y".equals(rs.getString(index++)));
				// The sort group is read only when the select includes that column; otherwise
				// index already points past the last column, so an empty string is used instead.
				prodDTO.setProductSortGroup(hasSmartBarcodes ? rs.getString(index) : "");
				list.add(prodDTO);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * This method will be used to get description of the specified product, in
	 * the current language.
	 */
	@Override
	public String getProductDescriptionForProduct(long productID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns the long description in the session language, or null when no row exists or the
		// query fails.
		String sqlStatement = null;
		String result = null;

		try {
			sqlStatement = "SELECT PD.LONGDESCRIPTION\n"
					+ "  FROM PRODUCT_DESC PD\n" + " WHERE PD.PRODUCT_ID = ?\n"
					+ "   AND PD.LANGUAGE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getString(1);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public Product getProductMinimalInfo(long productID) throws ServerArchipelException
	{
		return getProductMinimalInfo(productID, getSession().getCurrentLanguage().getID());
	}
	

	/**
	 * Reads only the code and one description from product_link. The description comes from
	 * getCFsDescriptionSubSelect with a "?" placeholder, so the language is bound first and the id
	 * second. Returns null when no row matches or an error was handled.
	 */
	public Product getProductMinimalInfo(long productID, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// NOTE: If for some reason you need more fields here please create
		// new method

		try {
			String sqlStatement = "select p.code, \n"
					+ getCFsDescriptionSubSelect("p.product_link_id", "PRODUCT_LINK", "?")
					+ "  from product_link p\n" + " where " + "p.product_link_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, productID);
			// idx is positional: 1 is the code, 2 is the description subselect.
			int idx = 1;
			rs = stmt.executeQuery();

			if (rs.next()) {
				Product product = new Product(productID);
				product.setCode(rs.getString(idx++));
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject dobProd = new DescriptionObject();
				// The product carries a single description, tagged with the requested language.
				dobProd.setLanguage(new Language(languageID));
				dobProd.setDescription(rs.getString(idx++));
				descrProd.add(dobProd);
				product.setAllDescriptions(descrProd);

				return product;
			}

			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;

	}

	
	@Override
	public ArrayList<Product> getAllProductsForWebReport(ArrayList<Long> customerIDs, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		// Returns null, not an empty list, when no customer is given. Callers must check for null.
		// This also avoids building an empty IN () list.
		if(customerIDs==null||customerIDs.isEmpty())
			return null;
		PreparedStatement stmt=null;
		ResultSet	rs=null;
		ArrayList<Product> al=new ArrayList<Product>();
		Product p=null;
		try
		{
			Connection con=Transaction.getConnection();
			String sqlStatement ="select distinct p.product_id, p.code,\n" +
								 		 getCFsDescriptionSubSelectForWeb("p.product_id", "product")+
								 "  from product                    p\n"+
								 "\t join productlistperdistribpoint plpd on plpd.product_id = p.product_id\r\n" +
								 "  join  distributionpoint          dip on plpd.distributionpoint_id = dip.distributionpoint_id and dip.active='Y'\r\n" +
								 "  join  department                 dep on dip.department_id = dep.department_id and dep.active='Y'\r\n" +
								 "  and dep.customer_id in ("+getParams(customerIDs.size())+")\n" +
								 "  join  standarddeliveryline       sdl on sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and sdl.dateinactive >= ?\n";

			Calendar cal = ABSCalendar.getInstance();
			// The cutoff works out to 1 February of the previous year: DAY_OF_YEAR 1 gives 1
			// January, then MONTH 1 (February, since months count from zero) keeps the day of
			// month at 1. So a report run in year N drops delivery lines inactive before 1
			// February of year N-1.
			cal.set(Calendar.YEAR, ABSDateUtils.getYearNumber(new Date(System.currentTimeMillis())) -1); 
			cal.set(Calendar.DAY_OF_YEAR, 1); //this specifies the 1st day
			cal.set(Calendar.MONTH, 1); //0 based 
			int idx=1;

			// transform java.util.date to sql.date
			java.util.Date date = cal.getTime();
			java.sql.Date dateSQL = new java.sql.Date(date.getTime());

			stmt = con.prepareStatement(sqlStatement);
			// Binds must follow the placeholder order in the SQL text. The two language IDs come
			// first because the description subselect sits in the select list, ahead of the
			// customer IN list and the date.
			stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());
			for (Long customerID: customerIDs)
			{
				stmt.setLong(idx++, customerID);
			}
			stmt.setDate(idx++,  dateSQL );
			rs=stmt.executeQuery();
			while (rs.next())
			{
				p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				String desc = rs.getString(3) ;
				// The product keeps a single description in the web user's language, tagged 'X'
				// with no language object attached.
				p.addDescription(new DescriptionObject('X',null,desc));
				p.setDescription(desc);
				al.add(p);
			}
		}
		catch(Exception e)
		{
			// Errors go to the handler, and the products read so far are still returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return al;

	}

	/**
	 * With createOrStore true, a new row is inserted with an empty blob for INFO, so the content
	 * can be written separately. With false, only the filename, user and timestamp of an existing
	 * row are updated, and INFO is left as is.
	 */
	public void createOrStoreProductInfo(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
		ProductInfo pi = (ProductInfo) obj;
		PreparedStatement stmt = null;

		int index = 1;
		try { 
			stmt = conn.prepareStatement(
					createOrStore
					? "insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP) " +
							" values (?, ?, ?, empty_blob(), ?, ?)"
							: "update PRODUCTINFO " +
									" set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
									" where PRODUCT_ID = ? and DOCUMENTTYPE = ?" 
			);
			// The insert binds the key (product, document type) first. The update binds it last,
			// in its WHERE clause. The shared middle binds fill the three slots in between for
			// both forms.
			if(createOrStore) {
				stmt.setLong(index++, pi.getID());
				stmt.setLong(index++, pi.getDocumentType());
			}
			stmt.setString(index++, pi.getFileName());
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			if(!createOrStore) {
				stmt.setLong(index++, pi.getID());
				stmt.setLong(index++, pi.getDocumentType());
			}
			// An update that matches no row changes nothing and raises no error.
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Deletes every info row of this product with the given document type.
	 */
	public void removeProductInfo(Connection conn, long productID, int docType) throws Exception {
		PreparedStatement stmt = null;
		
        try { 
    		stmt = conn.prepareStatement(
			"delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?" 
            );
    		stmt.setLong(1, productID);
    		stmt.setLong(2, docType);
    		stmt.executeUpdate();		
    		stmt.close();
        } finally {
             DbUtils.close(stmt);
        }
    }
	
    /**
     * Each PRODUCTINFO row is put into a product slot chosen by its document type, 0 to 6. A row
     * with any other type is read and then dropped. If two rows share a type, the later one
     * overwrites the earlier.
     */
    public void loadProductInfo(Connection conn, PersistentObject obj) throws Exception {
   		Product p = (Product) obj;
   		ResultSet rs = null;
    	PreparedStatement stmt = null;
    	ProductInfo pi = null;
    	
        try { 
            stmt = conn.prepareStatement(
                "select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " +
                " from PRODUCTINFO" +
                " where PRODUCT_ID = ?"
            );
            stmt.setLong(1, p.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
            	pi = new ProductInfo(p.getID());
            	int docType = rs.getInt(2);
            	pi.setFileName(rs.getString(3));
            	pi.setSystemUserID(rs.getLong(4));
            	pi.setTimestamp(rs.getTimestamp(5));
            	
                switch(docType) { 
                case 0:
                	pi.setDocumentType(docType);
                	p.setProductInfo(pi);
                	break;
                case 1:
                	pi.setDocumentType(docType);
                	p.setProdInfoTechnicalSketches(pi);
                	break;
                case 2:
                	pi.setDocumentType(docType);
                	p.setProdInfoCertificates(pi);
                	break;
                case 3:
                	pi.setDocumentType(docType);
                	p.setProdInfoProductDataSheetIntern(pi);
                	break;
                case 4:
                	pi.setDocumentType(docType);
                	p.setProdInfoProductDataSheetExtern(pi);
                	break;
                case 5:
                	pi.setDocumentType(docType);
                	p.setProdInfoInternalMeasurementTable(pi);
                	break;
                case 6:
                	pi.setDocumentType(docType);
                	p.setProdInfoMiscellaneous(pi);
                	break;
                }
            }
        } catch (Exception e) {
            // Errors are passed to the handler and not rethrown, so the product may keep only the
            // info slots set before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
             DbUtils.close(rs, stmt);
        }
    }

	@Override
	public LAProductDTO getProductForLACustomerProduct(long laCustomerProductID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sql="SELECT LACP.PRODUCT_ID,"+
				   "LACP.SIZEDEFINITION_ID,LACP.Finishingmethod_Id "+
				   " FROM LACUSTOMERPRODUCT LACP "+
				   "WHERE LACP.LACUSTOMERPRODUCT_ID = ?";
		LAProductDTO product=null;
		try{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, laCustomerProductID);
			rs = stmt.executeQuery();
			// Returns null when no LA customer product has this ID. It also returns null when an
			// error is handled.
			if(!rs.next()) return null;
			product = new LAProductDTO();
           
            product.setProductID(rs.getLong(1));
            product.setSizeDefinitionID(rs.getLong(2));
            // getLong returns 0 for a SQL NULL, so a missing size definition or finishing method
            // reads as 0.
            product.setFinishingMethodID(rs.getLong(3));
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs,stmt);
		}
		return product;
	}

	@Override
	public ArrayList<Product> getAllActiveProducts(long customerId, long languageId, Date date,
			ArrayList<Long> productIDs) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		ArrayList<Product>	al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();

			// The single description placeholder is bound first with the language ID. The same
			// date is then bound twice, so that dateactive <= date <= dateinactive.
			String sqlStatement ="select distinct plpc.product_id, p.code, \n "+
					 				getCFsDescriptionSubSelect("p.product_id", "PRODUCT","?")+
					 		" from product                    p,     productlistpercustomer       plpc "+
					 		" where p.product_id = plpc.product_id "+
					 		"   and p.active = 'Y' "+
					 		"   and p.typeofmerchandise in (1, 2, 3) "+
					 		"   and plpc.dateactive <= ? "+
					 		"   and plpc.dateinactive >= ? "+
					 		"   and plpc.customer_id = ?";
			// productIDs must not be null. Its entries are excluded from the result. An empty list
			// adds no NOT IN clause, because "not in ()" is invalid SQL.
			if(!productIDs.isEmpty()){
				sqlStatement += "\t\tand plpc.product_id not in ( "+getParams(productIDs.size())+" )";
			}
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, languageId);
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, customerId);

			for(Long l: productIDs)
			{
				stmt.setLong(idx++, l);
			}
			rs=stmt.executeQuery();

			while (rs.next()){
				Product p=new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(languageId));
				descObjProd.setDescription(rs.getString(3));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				// The same description is held both in the language-tagged list and as the plain
				// description.
				p.setDescription(rs.getString(3));
				al.add(p);
			}

		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public boolean isAlternativeSizeReservation(long productID) throws ServerArchipelException {
		// "0 = 0" gives the WHERE clause a fixed start, so the selection criteria can be appended
		// as further conditions.
		String sqlStatement = "SELECT PRODUCT.ALTERNATIVESIZERESERVATION FROM PRODUCT WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition( "PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9 );
		String s = (String) selectOneColumnGeneric(Transaction.getConnection() , sqlStatement, sc );

		// Only an exact "Y" counts as true. A null or any other value gives false.
		return "Y".equals(s);
	}

	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		List<Product>		al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();
			String sqlStatement ="SELECT P.PRODUCT_ID,\n"+
					  getCFsDescriptionSubSelect("p.product_id", "PRODUCT","?")+
					  "  FROM PRODUCT P\n"+
					  " WHERE P.TYPEOFMERCHANDISE <> ?\n"+
					  "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"+
					  "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n"+
					  "         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n"+
					  "         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"+
					  "           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n"+
					  "         AND ASP.AGGSUPPLIERPRODUCT_ID = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, aggSupplierProductID);

			rs=stmt.executeQuery();

			while (rs.next()){
				Product p=new Product(rs.getLong(1));
				// loadInfo runs once per product while the result set is still open, so large
				// results cost one extra load per row.
				loadInfo(p);
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				al.add(p);
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	@Override
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -999 marks "no packing sequence". It is returned when the current plant has no settings
		// row, when the column is NULL, or when an error is handled.
		int packingSequence = -999;
		try {
			final String sql = "SELECT PPS.PACKINGSEQUENCE "
					+ "FROM PLANTPRODUCTSETTINGS PPS "
					+ "WHERE PPS.PRODUCT_ID = ? "
					+ "AND PPS.PLANT_ID = ?";
			stmt = conn.prepareStatement(sql);
	
			stmt.setLong(1, productID);
			// The result depends on the session's current business unit, through its plant.
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				packingSequence = rs.getInt(1);
				if (rs.wasNull()) {
					packingSequence = -999;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingSequence;
	}

	@Override
	public void convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID, long buID, boolean includePriceLists, boolean testRun, long abslogProcessJobPartID, boolean isCustomerSelected, long jobRunID) throws ServerArchipelException {
		Connection conn     = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			// Installations with the AUSCUSTOM module call their own variant of the procedure.
			// Both variants take the same parameter list.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM))
			{
				stmt = conn.prepareCall("{call aus_productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			}
			else
			{
				stmt = conn.prepareCall("{call productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			}
			int index = 1;
			stmt.setLong(index++, fromProductID);
			if (fromSizeID == -1l)
				stmt.setNull(index++, Types.NUMERIC); 
			else
				stmt.setLong(index++, fromSizeID);
			stmt.setLong(index++,intoProductID);
			if (intoSizeID == -1l)
				stmt.setNull(index++, Types.NUMERIC); 
			else
				stmt.setLong(index++, intoSizeID);
			if (buID == -1l)
				stmt.setNull(index++, Types.NUMERIC); 
			else
				stmt.setLong(index++, buID);
			if (includePriceLists)
			{
				stmt.setString(index++, "Y");
			}
			else
			{
				stmt.setString(index++, "N");
			}
			if (testRun)
			{
				stmt.setString(index++, "Y");
			}
			else
			{
				stmt.setString(index++, "N");
			}
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, abslogProcessJobPartID);
			if (isCustomerSelected)
			{
				stmt.setString(index++, "Y");
			}
			else
			{
				stmt.setString(index++, "N");
			}
			stmt.setLong(index++, jobRunID);
			// two output parameters: a numeric one and a text one
			stmt.setNull(index, Types.NUMERIC);
			stmt.registerOutParameter(index++, Types.NUMERIC); 
			stmt.setNull(index, Types.VARCHAR);
			stmt.registerOutParameter(index++, Types.VARCHAR);

	    	stmt.execute();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public int getORPackContentsAllowed(long productID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// 0 is returned when the product does not exist, when the column is NULL, or when an error
		// is handled.
		int result = 0;
		try {
			final String sql = "SELECT PRODUCT.ORPACKCONTENTSALLOWED "
											 + "FROM PRODUCT "
											 + "WHERE PRODUCT.PRODUCT_ID = ?";
			
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	return result;
	}

	/**
	 * Get the related products for this aggregated supplier model
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		List<Product>		al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();
			String sqlStatement ="SELECT P.PRODUCT_ID,\n"+
					  getCFsDescriptionSubSelect("p.product_id", "PRODUCT","?")+
					  "  FROM PRODUCT P\n"+
					  " WHERE P.TYPEOFMERCHANDISE <> ?\n"+
					  "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"+
					  "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n"+
					  "         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n"+
					  "         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"+
					  "           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n"+
					  "         AND ASP.SUPPLIERMODEL_ID = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, supplierModelID);

			rs=stmt.executeQuery();

			while (rs.next())
			{
				Product p=new Product(rs.getLong(1));
				loadInfo(p);
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				al.add(p);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	/**
	 * Get the related products for this aggregated supplier product size
	 */
	@Override
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException {
		PreparedStatement	stmt=null;
		ResultSet			rs=null;
		List<Product>		al=new ArrayList<Product>();
		int idx					=	1;
		try{
			Connection con=Transaction.getConnection();
			String sqlStatement ="SELECT P.PRODUCT_ID,\n"+
					  getCFsDescriptionSubSelect("p.product_id", "PRODUCT","?")+
					  "  FROM PRODUCT P\n"+
					  " WHERE P.TYPEOFMERCHANDISE <> ?\n"+
					  "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"+
					  "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA\n"+
					  "         WHERE PSA.PRODUCT_ID = P.PRODUCT_ID\n"+
					  "           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ?) ";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, aggSupplierProductSizeID);

			rs=stmt.executeQuery();

			while (rs.next())
			{
				Product p=new Product(rs.getLong(1));
				loadInfo(p);
				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
				descObjProd.setDescription(rs.getString(2));
				descrProd.add(descObjProd);
				p.setAllDescriptions(descrProd);
				p.setDescription(rs.getString(2));
				al.add(p);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return al;
	}


  @Override
  public List<DTOCode> findAllProductsForProcessBuffer(long productGroupID, long plantID)
  		throws ServerArchipelException {
  	// The language condition sits in WHERE, so products with no description in the current
  	// language are dropped despite the outer join. DISTINCT collapses the repeated buffer rows per
  	// product.
  	String sql = "SELECT DISTINCT p.product_id, pd.description || ' (' || p.code || ')' name \n"
  			+ "  FROM uniqueitembufferinfo ubi, product p \n" 
  			+ "  LEFT OUTER JOIN product_desc pd \n" + "    ON pd.product_id = p.product_id \n"
  			+ " WHERE ubi.plant_id = ? \n" + "   AND p.product_id = ubi.product_link_id \n"
  			+ "   AND p.productgroup_id = ? \n" + "   AND pd.language_id = ? ";
  	List<DTOCode> products = new ArrayList<DTOCode>();
  	Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	try {
  		stmt = con.prepareStatement(sql);
  		int pos = 1;
  		stmt.setLong(pos++, plantID);
  		stmt.setLong(pos++, productGroupID);
  		stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
  		rs = stmt.executeQuery();
  		while (rs.next()) {
  			// The code column of the DTO is left empty; the code is already part of the name, e.g.
  			// "Towel (T01)".
  			DTOCode product = new DTOCode(rs.getLong(1), "", rs.getString(2));
  			products.add(product);
  		}
  	} catch (Exception e) {
  		ExceptionHandlerServer.handle(e);
  	} finally {
  		DbUtils.close(rs, stmt);
  	}
  	return products;
  }
  
  @Override
  public List<ItemDispenseProductDTO> getAllProducts(List<Long> productIDs, long languageID)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<ItemDispenseProductDTO> products = new ArrayList<ItemDispenseProductDTO>();
    try {
      // The description falls back to the product code when no row exists for the given language.
      // The IN condition is built from the ids themselves, so only the language is bound.
      String sqlStatement = "select P.PRODUCT_ID,\r\n" + 
        "       NVL((select PD.DESCRIPTION\r\n" + 
        "             from PRODUCT_DESC PD\r\n" + 
        "            where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
        "              and PD.LANGUAGE_ID = ?),\r\n" + 
        "           P.CODE) DESCRIPTION,\r\n" + 
        "       (select I.IMAGE from IMAGE I where I.IMAGE_ID = P.IMAGE_ID),\r\n" + 
        "       P.PACKINGSEQUENCE\r\n" + 
        "  from PRODUCT P\r\n" + 
        " where "+prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs, productIDs.size());
  		
      stmt = con.prepareStatement(sqlStatement);
        
      int pos = 1;
      stmt.setLong(pos++, languageID);
      
      rs = stmt.executeQuery();
      while (rs.next()) {
    	  ItemDispenseProductDTO product = new ItemDispenseProductDTO();
          product.setId(rs.getLong(1));
          product.setDescription(rs.getString(2));
          byte[] imageBytes = rs.getBytes(3);
          // Images are returned as Base64 text so the DTO carries a string.
          if (imageBytes != null) { // product may not have an image
            product.setImage(Base64.getEncoder().encodeToString(imageBytes));
          }
          // A NULL packing sequence reads as 0.
          product.setPackingSequence(rs.getInt(4));
          products.add(product);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return products;
  }
  
  @Override
  public int getProductPackingGroup(long productID)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // Returns 0 when the product does not exist or its packing group is NULL.
    int result = 0;
    try {
      String sql = "SELECT PRODUCT.PACKINGGROUP FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";
      stmt = con.prepareStatement(sql);
      stmt.setLong(1 , productID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        result = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return result;
  }
  
  @Override
  public ArrayList dynamicGetBundleProductsCollection(SelectionCriteria sc, long productID,
      String shortDesc, boolean distinct) 
          throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    BundleProduct product = null;
    ProductSize ps = null;
    ArrayList all = new ArrayList();
    try {

      // Rows whose size is the "*" size definition are excluded by the placeholder bound below.
      long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
          "*");

      String fromWhere = " from product a ,productsize b, sizedefinition d  "
          + "where a.active = 'Y' and a.product_id = b.product_id  "
          + "and b.sizedefinition_id = d.sizedefinition_id "
          + (productID > 0 ? " and a.product_id = " + productID : "")
          +" and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";

      if (shortDesc != null && !"".equals(shortDesc)) {
        // Single quotes are doubled because the text is inlined into the SQL literal; a trailing %
        // makes this a case-insensitive prefix match.
        fromWhere = fromWhere + " and UPPER(a.shortdescription) like UPPER('"
            + shortDesc.replace("'", "''") + "%')";
      }

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        fromWhere = fromWhere.concat(" AND " + sqlWhere);
      }

      String SqlStr = "select a.product_id , a.code prodcode,  d.sizedefinition_id , d.code prodsizecode, b.packingamount, "
          + getCFsDescriptionSubSelect("a.product_id", "product",
              "" + getSession().getCurrentLanguage().getID())
          + ", a.pack ,a.shortdescription " + fromWhere;

      // An empty shortDesc adds no filter but still selects ordering by short description; only
      // null falls back to code, sequence and size code.
      if (shortDesc != null) {
        SqlStr += " order by a.shortdescription ";
      } else {
        SqlStr += " order by a.code, b.sequencenumber, d.code";
      }

      // Ordered columns are cleared before building the dynamic SQL, so any sort requested in the
      // criteria is ignored and the ORDER BY appended above applies.
      sc.setOrderedColumns(null);
      String sqlToExecute =
          persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null,
              "a.product_id", this,
              SqlStr);

      stmt = con.prepareStatement(sqlToExecute);

      int pos = 1;

      // The "*" size definition is bound first because it is the only placeholder in fromWhere;
      // criteria variables bound by doBindRowLoadVariables follow it.
      stmt.setLong(pos++ , sizeStarID);

      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();
      all = new ArrayList();
      // A count select yields one row whose single value is returned in place of products; if that
      // query returns no row, the loop below reads nothing and the list stays empty.
      if (isCountSelect(sc)) {
        if (rs.next()) {
          all.add(Long.valueOf(rs.getLong(1)));
          return all;
        }
      }

      while (rs.next()) {
        product = new BundleProduct(rs.getLong(1));
        product.setCode(rs.getString(2));
        ps = new ProductSize(rs.getLong(3));
        ps.setCode(rs.getString(4));
        ps.setPackingAmount(rs.getLong(5));
        product.addDescription(
            new DescriptionObject(
                'X',
                getSession().getCurrentLanguage(),
                rs.getString(6)));
        // Only the exact value "Y" counts as packed; NULL or any other value gives false.
        product.setPack("Y".equals(rs.getString(7)));
        product.setShortDescription(rs.getString(8));
        product.addProductSize(ps);
        all.add(product);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }

  
  @Override
  public List<BundleProduct> getBundleProductsCollection(long productID, String shortDesc, boolean distinct) 
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    BundleProduct product = null;
    ProductSize ps = null;
    List<BundleProduct> all = new ArrayList<BundleProduct>();
    String sqlStatement = null;

    try {

      long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
          "*");

      // Same query as the dynamic variant but without selection criteria or count support; the
      // only bound parameter is the excluded "*" size.
      sqlStatement =
          " select a.product_id , a.code ,  d.sizedefinition_id , "
              + "d.code , b.packingamount, "
              + getCFsDescriptionSubSelect("a.product_id", "product",
                  "" + getSession().getCurrentLanguage().getID())
              + ", a.pack ,a.shortdescription  "
              + "from product a ,productsize b, sizedefinition d  "
              + "where a.active = 'Y' and a.product_id = b.product_id  "
              + "and b.sizedefinition_id = d.sizedefinition_id " + (productID > 0
                  ? " and a.product_id = " + productID : "") + " and a.uniquepoolitem = 'Y' "
              +"and b.sizedefinition_id <> ? ";

      if (shortDesc != null && !"".equals(shortDesc)) {
        sqlStatement =
            sqlStatement + " and UPPER(a.shortdescription) like UPPER('"
                + shortDesc.replace("'", "''") + "%')";
      }

      // An empty string orders by short description without filtering; only null orders by code,
      // sequence and size code.
      if (shortDesc != null) {
        sqlStatement = sqlStatement + " order by a.shortdescription ";
      } else {
        sqlStatement = sqlStatement + " order by a.code, b.sequencenumber, d.code";
      }

      stmt = con.prepareStatement(sqlStatement);

      int pos = 1;
      stmt.setLong(pos++ , sizeStarID);
      rs = stmt.executeQuery();
      all = new ArrayList<BundleProduct>();
      while (rs.next()) {
        product = new BundleProduct(rs.getLong(1));
        product.setCode(rs.getString(2));
        ps = new ProductSize(rs.getLong(3));
        ps.setCode(rs.getString(4));
        ps.setPackingAmount(rs.getLong(5));
        product.addDescription(
            new DescriptionObject(
                'X',
                getSession().getCurrentLanguage(),
                rs.getString(6)));
        product.setPack("Y".equals(rs.getString(7)));
        product.setShortDescription(rs.getString(8));
        product.addProductSize(ps);
        all.add(product);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }


  @Override
  public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc,
      long customerID,
      String shortDesc, boolean distinct) 
          throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    BundleProduct product = null;
    ArrayList all = new ArrayList();
    String sqlStatement = null;
    // Fallback used when the setting lookup fails; it gives the stricter bundle threshold of 2.
    int uniqueBundleSingleProductSystemSetting = 1;
    try {
      uniqueBundleSingleProductSystemSetting =
          systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
    } catch (Exception exception) {
      ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
      uniqueBundleSingleProductSystemSetting = 1;
    }

    try {

      long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
          "*");

      // Setting value 2 lowers the bundle threshold to 1, so a single-item packing or custom
      // bundle size qualifies; any other value, including the fallback of 1 when the setting
      // cannot be read, requires at least 2. Packed products ('Y') qualify regardless of quantity.
      int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;

      String fromWhere =
          " from product a ,productsize b, sizedefinition d, finishingmethod e  , productlistpercustomer plpc  "
              + "where a.active = 'Y' and a.product_id = b.product_id  "
              + "and b.sizedefinition_id = d.sizedefinition_id  and ((a.pack = 'Y') or (b.packingamount >= "
              + defaultBundleQuantity + " or plpc.custombundlesize >= "
              + defaultBundleQuantity + "))  and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? "
              + " and plpc.customer_id = ? and plpc.product_id = a.product_id  and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?)  and plpc.finishingmethod_id = e.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";

      if (shortDesc != null && !"".equals(shortDesc)) {
        fromWhere = fromWhere + " and UPPER(a.shortdescription) like UPPER('"
            + shortDesc.replace("'", "''") + "%')";
      }

      sqlStatement =
          " select a.product_id , a.code prodcode,  d.sizedefinition_id ,"
              + "d.code sizecode, e.finishingmethod_id ,e.code fmcode , b.packingamount, "
              + getCFsDescriptionSubSelect("a.product_id", "product",
                  "" + getSession().getCurrentLanguage().getID())
              + "," + getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod",
                  "" + getSession().getCurrentLanguage().getID())
              + " fin_descr, a.pack  ,a.shortdescription " + ",plpc.custombundlesize " + fromWhere;

      if (shortDesc != null) {
        sqlStatement = sqlStatement + " order by a.shortdescription ";
      } else {
        sqlStatement =
            sqlStatement + " order by a.code, b.sequencenumber, d.code, fin_descr";
      }

      String sqlToExecute =
          persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null,
              "a.product_id", this,
              sqlStatement);

      stmt = con.prepareStatement(sqlToExecute);

      int pos = 1;

      // The order of binds must follow the placeholders in fromWhere: excluded size, customer,
      // size wildcard, then today twice for the active-date window. doBindRowLoadVariables appends
      // its variables after these five, so new placeholders in fromWhere must be bound here before
      // that call.
      stmt.setLong(pos++ , sizeStarID);
      stmt.setLong(pos++ , customerID);
      // The same "*" size id is bound a second time, so a customer list entry on the wildcard size
      // matches every concrete size of the product.
      stmt.setLong(pos++ , sizeStarID);
      // The current date is used for both bounds, so only list entries with dateactive <= today <=
      // dateinactive are returned; both bounds are inclusive.
      stmt.setDate(pos++ , new java.sql.Date(System.currentTimeMillis()));
      stmt.setDate(pos++ , new java.sql.Date(System.currentTimeMillis()));

      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();
      all = new ArrayList();
      if (isCountSelect(sc)) {
        if (rs.next()) {
          all.add(Long.valueOf(rs.getLong(1)));
          return all;
        }
      }

      while (rs.next()) {
        product = new BundleProduct(rs.getLong(1));
        product.setCode(rs.getString(2));
        product.addDescription(
            new DescriptionObject(
                'X',
                getSession().getCurrentLanguage(),
                rs.getString(8)));
        ProductSize ps = new ProductSize(rs.getLong(3));
        ps.setCode(rs.getString(4));

        ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
        pfm.setCode(rs.getString(6));
        pfm.addDescription(
            new DescriptionObject('X',
                getSession().getCurrentLanguage(),
                rs.getString(9)));

        ps.setPackingAmount(rs.getLong(7));
        product.setPack("Y".equals(rs.getString(10)));
        product.setShortDescription(rs.getString(11));
        // A custom bundle size above 1 from the customer list overrides the product size's packing
        // amount; 0, 1 or SQL NULL (read as 0) keeps the product default.
        if (rs.getLong(12) > 1) {
          ps.setPackingAmount(rs.getLong(12));
        }
        product.addProductSize(ps);
        product.addProductFinishingMethod(pfm);
        // With distinct set, a product already present in the list is skipped, so only its first
        // row in sort order is kept; this relies on BundleProduct equality, and each row builds a
        // fresh product carrying one size and one finishing method.
        if (!distinct || (distinct && !all.contains(product))) {
          if (!all.add(product)) {
            return all;
          }
        }
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }
  
  @Override
  public List<BundleProduct> getBundleProductsCollectionForCustomer(long customerID, String shortDesc, boolean distinct)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    BundleProduct product = null;
    List<BundleProduct> all = new ArrayList<BundleProduct>();
    String sqlStatement = null;
    int uniqueBundleSingleProductSystemSetting = 1;
    try {
      uniqueBundleSingleProductSystemSetting =
          systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
    } catch (Exception exception) {
      ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
      uniqueBundleSingleProductSystemSetting = 1;
    }

    try {

      long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID",
          "*");

      int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;

      sqlStatement =
          " select a.product_id , a.code ,  d.sizedefinition_id ,"
              + "d.code , e.finishingmethod_id ,e.code , b.packingamount, "
              + getCFsDescriptionSubSelect("a.product_id", "product",
                  "" + getSession().getCurrentLanguage().getID())
              + "," + getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod",
                  "" + getSession().getCurrentLanguage().getID())
              + " fin_descr, a.pack  ,a.shortdescription " + ",plpc.custombundlesize "
              + " from product a ,productsize b, sizedefinition d, finishingmethod e  , productlistpercustomer plpc  "
              + "where a.active = 'Y' and a.product_id = b.product_id  "
              + "and b.sizedefinition_id = d.sizedefinition_id  and ((a.pack = 'Y') or (b.packingamount >= "
              + defaultBundleQuantity + " or plpc.custombundlesize >= "
              + defaultBundleQuantity + "))  and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? "
              + " and plpc.customer_id = ? and plpc.product_id = a.product_id  and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?)  "
              + "and plpc.finishingmethod_id = e.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";

      if (shortDesc != null && !"".equals(shortDesc)) {
        sqlStatement = sqlStatement + " and UPPER(a.shortdescription) like UPPER('"
            + shortDesc.replace("'", "''") + "%')";
      }

      if (shortDesc != null) {
        sqlStatement = sqlStatement + " order by a.shortdescription ";
      } else {
        sqlStatement =
            sqlStatement + " order by a.code, b.sequencenumber, d.code, fin_descr";
      }

      stmt = con.prepareStatement(sqlStatement);

      int pos = 1;

      // Bind order must match the placeholders in the statement: excluded size, customer, size
      // wildcard, then today twice for the inclusive active-date window.
      stmt.setLong(pos++ , sizeStarID);
      stmt.setLong(pos++ , customerID);
      stmt.setLong(pos++ , sizeStarID);
      stmt.setDate(pos++ , new java.sql.Date(System.currentTimeMillis()));
      stmt.setDate(pos++ , new java.sql.Date(System.currentTimeMillis()));

      rs = stmt.executeQuery();
      all = new ArrayList<BundleProduct>();
      while (rs.next()) {
        product = new BundleProduct(rs.getLong(1));
        product.setCode(rs.getString(2));
        product.addDescription(
            new DescriptionObject(
                'X',
                getSession().getCurrentLanguage(),
                rs.getString(8)));
        ProductSize ps = new ProductSize(rs.getLong(3));
        ps.setCode(rs.getString(4));

        ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
        pfm.setCode(rs.getString(6));
        pfm.addDescription(
            new DescriptionObject('X',
                getSession().getCurrentLanguage(),
                rs.getString(9)));

        ps.setPackingAmount(rs.getLong(7));
        product.setPack("Y".equals(rs.getString(10)));
        product.setShortDescription(rs.getString(11));
        // A custom bundle size above 1 replaces the default packing amount; NULL reads as 0 and is
        // ignored.
        if (rs.getLong(12) > 1) {
          ps.setPackingAmount(rs.getLong(12));
        }
        product.addProductSize(ps);
        product.addProductFinishingMethod(pfm);
        // With distinct set, duplicates by BundleProduct equality are dropped and the first row in
        // sort order wins.
        if (!distinct || (distinct && !all.contains(product))) {
          if (!all.add(product)) {
            return all;
          }
        }
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }
  
  /**
   * Fills code and pack type into the passed product and returns the same instance; if no row
   * matches, it comes back unchanged.
   */
  @Override
  public Product loadPackType(Product product) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          "select p.code, p.packtype \n" + "  from product p\n" + " where p.product_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      int pos = 1;
      stmt.setLong(pos++, product.getID());

      rs = stmt.executeQuery();
      if (rs.next()) {
        product.setCode(rs.getString(1));
        // A NULL pack type reads as 0.
        product.setPackType(rs.getInt(2));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }

        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    return product;
  }

  @Override
  public boolean isProductScanCleanroomPair(long productID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    boolean result = false;
    String sqlStatement = null;

    try {

      sqlStatement =
          "select P.CLEANROOMBATCHPAIRSCAN from PRODUCT P where P.PRODUCT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1 , productID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        // Only "Y" means the product needs the cleanroom pair scan; a missing product or NULL
        // value yields false.
        result = "Y".equals(rs.getString(1));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return result;
  }


	@Override
	public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

		// Defaults to true, so a failed query or an empty result treats the report as having
		// records; only a non-null count of 0 yields false.
		boolean hasRecordsToPrintingOrderFormReport = true;

		try {
			// The view name carries the company short name, so a separate view must exist per
			// company.
			sqlStatement = 			"select count(1) from V_ORDERFORM_SUM_" + databaseSettingsCache.getCompanyShortName() + " VOFS where VOFS.REPORTPARAM_ID = ? and VOFS.CUSTOMER_ID = ? and VOFS.DISTRIBUTIONPOINT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, reportParamRunID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, distributionPointID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				long count = rs.getLong(1);
				if (!rs.wasNull()) {
					hasRecordsToPrintingOrderFormReport = count > 0;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasRecordsToPrintingOrderFormReport;
	}

	@Override
	public long getProductByCode(String productCode)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;

		// -1 is returned when no product has the code or when the handler swallows an exception.
		long productID = -1;

		try {
			sqlStatement = "select P.PRODUCT_ID from PRODUCT P where P.CODE = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, productCode);

			rs = stmt.executeQuery();

			if (rs.next()) {
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productID;
	}


	@Override
	public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) 	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "";

		ArrayList all = new ArrayList();

		try {
			Date today = new Date(System.currentTimeMillis());
			sqlStatement = 			"select distinct P.PRODUCT_ID,\n" +
											"                P.CODE,\n" +
											"                (select PD.DESCRIPTION\n" +
											"                   from PRODUCT_DESC PD\n" +
											"                  where PD.PRODUCT_ID = P.PRODUCT_ID\n" +
											"                    and PD.LANGUAGE_ID = ?)\n" +
											"  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n" +
											" where PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
											"   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
											"   and PLPC.CUSTOMER_ID = ?\n" +
											"   and PLPC.DATEACTIVE <= ?\n" +
											"   and PLPC.DATEINACTIVE > ?\n" +
											"   and PLPC.CODEUNIQUELY = ?\n" +
											"   and PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
											"   and P.TYPEOFMERCHANDISE = ?\n" +
											"\t\tand (C.CLIENTFILTERASSIGNPRODUCT <> ?\n" +
											"\t\t\t\t\tor exists(select 1 from PRODUCTLISTPERCUSTOMER PLPC1 where\n" +
											"\t\t\t\t\t\t\t\tPLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID and\n" +
											"\t\t\t\t\t\t\t\tPLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
											"   \t\t\t\t\t\tand ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n" +
											"   \t\t\t\t\t\tand PLPC1.CLIENTFILTERSTANDARD = ?))\n";

			stmt = con.prepareStatement(sqlStatement);
			// Parameters bind in the order of the ? markers: language, customer, today twice for
			// the active window, "Y", type 5, filter value 2, today for the nested window, then
			// standard filter 1.
			int idx = 1;
			stmt.setLong(	idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setString(idx++, "Y");
			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 2);

			// Unlike the outer check, which excludes DATEINACTIVE, the nested "between" includes
			// both boundary dates.
			stmt.setDate(idx++, today);

			stmt.setInt(idx++, 1);

			rs = stmt.executeQuery();

			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
				all.add(p);
			}
		} catch (Exception e) {
			// Returns null rather than a partial list when the query fails and the handler does
			// not rethrow.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {

			DbUtils.close(rs, stmt);
		}
		return all;
	}


	@Override
	public void loadProductORPackCode(ProductORPack po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = 		"select P.CODE, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())) + "  from PRODUCT P " +
											" where P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, po.getID());

			rs = stmt.executeQuery();

			// Only the current language's description is loaded, and it replaces all previous
			// descriptions of the object.
			if (rs.next()) {
				po.setCode(rs.getString(1));
				ArrayList descr = new ArrayList(1);
				DescriptionObject dob = new DescriptionObject();
				dob.setLanguage(getSession().getCurrentLanguage());
				dob.setDescription(rs.getString(2));
				descr.add(dob);
				po.setAllDescriptions(descr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long[] getFabricIDsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Unfound products and null second or third fabric IDs leave 0 in the corresponding slots.
		long[] fabrics = new long[3];


		try {

			String sqlStatement = 		"select P.FABRIC_ID, P.FABRIC2_ID, P.FABRIC3_ID " +
													"  from PRODUCT P " +
													" where P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				fabrics[0] = rs.getLong(1);
				long id = rs.getLong(2);
				// getLong returns 0 for SQL NULL; wasNull is checked so a null ID leaves the slot
				// at its default rather than relying on that 0.
				if (!rs.wasNull()) fabrics[1] = id;
				id = rs.getLong(3);
				if (!rs.wasNull()) fabrics[2] = id;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;
	}

	@Override
	public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOCodeDesc[] fabrics = new DTOCodeDesc[3];


		try {

			String sqlStatement = 		"select P.FABRIC_ID," +
											"        (select F1.CODE from FABRIC F1 where F1.FABRIC_ID = P.FABRIC_ID), " + getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC") +
											"," +
											"        P.FABRIC2_ID," +
											"        (select F2.CODE from FABRIC F2 where F2.FABRIC_ID = P.FABRIC2_ID), " + getCFsDescriptionSubSelect("P.FABRIC2_ID", "FABRIC") +
											"," +
											"        P.FABRIC3_ID," +
											"        (select F3.CODE from FABRIC F3 where F3.FABRIC_ID = P.FABRIC3_ID), " + getCFsDescriptionSubSelect("P.FABRIC3_ID", "FABRIC") +
											"  from PRODUCT P " +
											" where P.PRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			long languageID = getSession().getCurrentLanguage().getID();

			// The three description sub-selects each take the language ID as a parameter, so they
			// occupy placeholders 1 to 3 and the product ID is the fourth.
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);

			stmt.setLong(4, productID);

			rs = stmt.executeQuery();
			DTOCodeDesc dto;
			if (rs.next()) {

				int idx = 1;

				// The first fabric is always filled when a row exists; slots 1 and 2 stay null
				// when their IDs are null, and all three stay null when the product is not found.
				dto = new DTOCodeDesc(rs.getLong(idx++));
				dto.setCode(rs.getString(idx++));
				dto.setDescription(rs.getString(idx++));
				fabrics[0] = dto;

				// Columns come in groups of three (ID, code, description) per fabric; when an
				// optional ID is null its remaining two columns must still be stepped over so the
				// next group is read from the right index.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));
					fabrics[1] = dto;
				} else {
					// skip the code and description columns of the second fabric
					idx += 2;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));
					fabrics[2] = dto;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;
	}

	@Override
	public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {


			String sqlStatement =
				"select P.TYPEOFMERCHANDISE\n" +
					"  from CONTRACTPRODUCT CP, PRODUCT P\n" +
					" where CP.PRODUCT_ID = P.PRODUCT_ID\n" +
					"   and CP.CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);

			rs = stmt.executeQuery();

			// 0 is returned both when the contract product is missing and after a handled SQL
			// error.
			if (!rs.next()) return 0;
			else return rs.getInt(1);

		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<DeliveryDay> getLinenDeliveryDays(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DeliveryDay> linenDeliveryDays = new ArrayList<>();

		try {

			// Rows are returned only when the customer has no delivery days of merchandise type 2;
			// any type 2 entry empties the result.
			String sqlStatement =
				" select CDD.DAY_ID, CDD.DELIVERYTYPE from CUSTOMERDELIVERYDAY CDD" +
				" where CDD.TYPEOFMERCHADISE = ? and CDD.CUSTOMER_ID = ? and not exists " +
				"(select 1 from CUSTOMERDELIVERYDAY CDD2 " +
				" where CDD2.TYPEOFMERCHADISE = ? and CDD2.CUSTOMER_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, 1);
			stmt.setLong(2, customerID);

			stmt.setInt(3, 2);
			stmt.setLong(4, customerID);

			rs = stmt.executeQuery();

			DeliveryDay deliveryDay;
			while (rs.next()) {
				deliveryDay = new DeliveryDay(new Day(rs.getLong(1)));
				// Takes the first character of DELIVERYTYPE; a null or empty value throws, and it
				// is not caught because only SQLException is handled.
				deliveryDay.setDeliveryType(rs.getString(2).charAt(0));
				linenDeliveryDays.add(deliveryDay);
			}

		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return linenDeliveryDays;
	}

	@Override
	public int getTypeOfMerchandiseForPLPC(long plpcID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {


			String sqlStatement =
				" select P.TYPEOFMERCHANDISE" +
					" from PRODUCT P " +
					" where P.PRODUCT_ID = (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC " +
					"where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);

			rs = stmt.executeQuery();

			// 0 is returned when the PRODUCTLISTPERCUSTOMER entry is missing or a handled SQL
			// error occurs.
			if (!rs.next()) return 0;
			else return rs.getInt(1);

		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the released garment products of the contract that are currently valid. <br>
	 * For contract garment rent specification 6, only products whose contract product
	 * billing method is 3 are returned.
	 */
	@Override
	public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(
			long contractID, int contractGarmentRentSpecification)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;

		String sqlStatement = null;

		try {


			sqlStatement =
					"\tselect distinct CONTRACTPRODUCT.PRODUCT_ID\n" +
					"  \tfrom CONTRACT\n" +
					"  \tjoin CONTRACTPRODUCT\n" +
					"    \ton CONTRACT.CONTRACT_ID = CONTRACTPRODUCT.CONTRACT_ID\n" +
					"  \tjoin PRODUCT\n" +
					"    \ton CONTRACTPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID\n";

			// The billing join and its filter are added together, both only for specification 6;
			// adding one without the other would leave the billing condition unresolved.
			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement +
					" join CONTRACTPRODUCTBILLING\n" +
					" \t\t\ton CONTRACTPRODUCTBILLING.CONTRACTPRODUCT_ID = CONTRACTPRODUCT.CONTRACTPRODUCT_ID\n";}

			sqlStatement = sqlStatement +
					"  where CONTRACT.CONTRACT_ID = ?\n" +
					"    and CONTRACTPRODUCT.Released = 'Y' " +
					"    and sysdate between CONTRACTPRODUCT.STARTDATE and CONTRACTPRODUCT.ENDDATE\n"+
					"    and PRODUCT.TYPEOFMERCHANDISE = 2\n";
			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement +
					"  and CONTRACTPRODUCTBILLING.BILLINGMETHOD = 3\n";}


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractID);

			rs = stmt.executeQuery();
			// The fetch size is only a sizing hint for the list, not the row count.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				Product cp = new  Product(rs.getLong(1));
				// Each product is loaded one by one after its ID is read, so one extra load per
				// returned product.
				loadInfo(cp);
				resultArrayList.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	@Override
	public boolean existsProductForSearchField(long processedBUID, long customerID,
			List allowedTypesOfMerchandize) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean existsProductForSearchField = false;

		try{
			 sqlStatement=
            "select 1" +
            " from PRODUCT " +
            "left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
            " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
            " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
            " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID " +
            " where 0=0 ";

			 // A null list or one with 5 or more types adds no merchandise filter at all; size 4
			 // is expressed as exclusion of the one missing type, sizes 2 and 3 as an IN list.
			 if (allowedTypesOfMerchandize!=null && allowedTypesOfMerchandize.size() < 5){
				if (allowedTypesOfMerchandize.size() == 1){
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
				}
				else{
					if(allowedTypesOfMerchandize.size() == 4){
						sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
					}
					else{
						sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE IN (";

						StringBuilder result = new StringBuilder(sqlStatement);
						// Appends size-1 "?, " markers and the closing "?)" follows, giving one
						// placeholder per list element; for 3 types the clause ends "IN (?, ?, ?)
						// ".
						for (int i = 0; i < allowedTypesOfMerchandize.size()-1; i++){
				            ABSStringUtils.concatenateStringsToStringBuilder(result,new String[]{"?, "});
				        }
						sqlStatement= result.toString();
						sqlStatement += "?) ";
					}
				}
			}

			// Parameter order must match the order placeholders are appended: merchandise types
			// first, then business unit, then customer; -1 means "no filter" for either ID.
			if (processedBUID!=-1l || customerID!=-1l){
				sqlStatement += "and (exists\n";

				if (processedBUID!=-1l){
					sqlStatement +=
	                "(select 1\n" +
	                "           from BUSINESSUNITACTIVITIES, PRODUCTGROUP PG\n" +
	                "          where BUSINESSUNIT_ID = ?\n" +
	                "            and BUSINESSUNITACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID\n" +
	                "            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID)\n";

					// When both IDs are given the two exists clauses are joined by "or", so a
					// product qualifies if either condition holds.
					if (customerID!=-1l)
						sqlStatement += " or exists\n";
				}

				if (customerID!=-1l){
					sqlStatement +=
	                "(select 1\n" +
	                "           from CUSTOMER C\n" +
	                "          where C.CUSTOMER_ID = ?\n" +
	                "            and C.CUSTOMERTYPE > 0)\n";
				}
				sqlStatement += ")\n";
			}
			// The query only tests existence, so one row is enough.
			sqlStatement += " and ROWNUM < 2\n";
			stmt = con.prepareStatement(sqlStatement);
			int numberOfConditions = 0;
			// Binding mirrors the SQL built above: with 4 allowed types the first missing value
			// among 3, 1, 2, 4, 5 fills the single "<>" placeholder; otherwise each element is
			// bound in list order, so the list must hold Integers.
			if (allowedTypesOfMerchandize!=null && allowedTypesOfMerchandize.size() < 5){
				if(allowedTypesOfMerchandize.size() == 4){
					// bind the single type of merchandise that is not allowed
					if (!allowedTypesOfMerchandize.contains(3)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 3);
					}
					else if (!allowedTypesOfMerchandize.contains(1)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 1);
					}
					else if (!allowedTypesOfMerchandize.contains(2)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 2);
					}
					else if (!allowedTypesOfMerchandize.contains(4)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 4);
					}
					else if (!allowedTypesOfMerchandize.contains(5)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 5);
					}
				}
				else{
					for (Object obj : allowedTypesOfMerchandize) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, (Integer) obj);
					}
				}
			}

			if (processedBUID!=-1l){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, processedBUID);
			}

			if (customerID!=-1l){
				numberOfConditions++;
				stmt.setLong(numberOfConditions,customerID);
			}
			rs = stmt.executeQuery();
			// Any returned row means true; on an exception the handler runs and false is returned
			// unless it rethrows.
			if(rs.next()){
				existsProductForSearchField = true;
			}
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsProductForSearchField;
	}


    @Override
    public List<BPAReturnProductDTO> getProductsForReturn(String idCode, String plantCode) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BPAReturnProductDTO returnProduct;
        List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
        int idx = 1;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = getProductsForReturnQuery();
            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            // Binding order must follow the placeholders in getProductsForReturnQuery: four
            // language IDs for the four description subselects, then plant code, the SLPP.ACTIVE
            // flag, the stockroom location unique id and the two TYPEOFMERCHANDISE values.
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setString(idx++, plantCode);
            stmt.setString(idx++, "Y");
            stmt.setString(idx++, idCode);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 3);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                returnProduct = new BPAReturnProductDTO();
                returnProduct.setProductId(rs.getLong(idx++));
                returnProduct.setProductCode(rs.getString(idx++));
                returnProduct.setProductDescription(rs.getString(idx++));
                returnProduct.setProductColor(rs.getString(idx++));
                // SIZEDEFINITION_ID comes from the left outer join, so it is SQL NULL when no
                // per-size location exists. getLong turns that into 0, which sends the row to the
                // else branch.
                long sizeDefinitionId = rs.getLong(idx++);
                // Size code and description are only read when a size exists. idx is reset for
                // each row, so skipping them does not shift the next row.
                if (sizeDefinitionId > 0) {
                    returnProduct.setSizeDefinitionId(sizeDefinitionId);
                    returnProduct.setProductSizeCode(rs.getString(idx++));
                    returnProduct.setProductSizeDescription(rs.getString(idx++));
                    returnProductList.add(returnProduct);
                } else {
                    // no size on the standard location: return one entry per size of the product
                    returnProductList.addAll(getAllSizeDefinitionForProduct(
                            returnProduct.getProductId(),
                            returnProduct.getProductCode(),
                            returnProduct.getProductDescription(),
                            returnProduct.getProductColor()
                    ));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return returnProductList;
    } // method getProductsForReturn

    private String getProductsForReturnQuery() {
        // Every "?" here is bound by position in getProductsForReturn. Adding or reordering a
        // subselect means changing the binding order there. STANDARDLOCATIONPERSIZE is outer
        // joined so that products without per-size locations still appear.
        return
            "select P.PRODUCT_ID,\n" +
            "       P.CODE,\n" +
            "       (select PD.DESCRIPTION\n" +
            "          from PRODUCT_DESC PD\n" +
            "         where PD.PRODUCT_ID = P.PRODUCT_ID\n" +
            "           and PD.LANGUAGE_ID = ?) PRODDESC,\n" +
            "       (select CD.DESCRIPTION\n" +
            "          from COLOR_DESC CD\n" +
            "         where CD.COLOR_ID = P.COLOR_ID\n" +
            "           and CD.LANGUAGE_ID = ?) COLORDESC,\n" +
            "       SDLS.SIZEDEFINITION_ID,\n" +
            "       (select SD.CODE\r\n" +
            "          from SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD\n" +
            "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID\n" +
            "           and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
            "           and SDD.LANGUAGE_ID = ?) SIZECODE,\n" +
            "       (select SDD.DESCRIPTION\n" +
            "          from SIZEDEFINITION_DESC SDD\n" +
            "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID\n" +
            "           and SDD.LANGUAGE_ID = ?) SIZEDESC\n" +
            "  from STOCKROOM S, BUSINESSUNIT BU, PLANT PLT, STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP\n" +
            "  left outer join STANDARDLOCATIONPERSIZE SDLS\n" +
            "    on SDLS.STANDARDLOCATIONPERPRODUCT_ID =\n" +
            "       SLPP.STANDARDLOCATIONPERPRODUCT_ID, PRODUCT P\n" +
            " where SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID\n" +
            "   and SLPP.PRODUCT_ID = P.PRODUCT_ID\n" +
            "   and SRL.STOCKROOM_ID = S.STOCKROOM_ID\n" +
            "   and S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\n" +
            "   and BU.PLANT_ID = PLT.PLANT_ID\n" +
            "   and PLT.CODE = ?\n" +
            "   and SLPP.ACTIVE = ?\n" +
            "   and SRL.UNIQUEID = ?\n" +
            "   and P.TYPEOFMERCHANDISE in (?, ?)\n";
    } // method getProductsForReturnQuery

    /**
     * Expands one product into one entry per PRODUCTSIZE row, with size code and description in
     * the session language. This runs once per size-less row while the caller's result set is
     * still open on the same connection. productId must be non-null because it is unboxed for
     * setLong. A product with no sizes adds nothing.
     */
    private List<BPAReturnProductDTO> getAllSizeDefinitionForProduct(Long productId,
                                                                     String productCode,
                                                                     String productDescription,
                                                                     String productColor) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BPAReturnProductDTO returnProduct;
        List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
        int idx = 1;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                    "select PS.SIZEDEFINITION_ID, SD.CODE, SDD.DESCRIPTION\r\n" +
                            "  from PRODUCTSIZE PS, SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD\r\n" +
                            " where PS.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID\r\n" +
                            "   and SDD.LANGUAGE_ID = ?\r\n" +
                            "   and PS.PRODUCT_ID = ?\r\n" +
                            "   and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID";
            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, productId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                returnProduct = new BPAReturnProductDTO();
                returnProduct.setProductId(productId);
                returnProduct.setProductCode(productCode);
                returnProduct.setProductDescription(productDescription);
                returnProduct.setProductColor(productColor);
                returnProduct.setSizeDefinitionId(rs.getLong(idx++));
                returnProduct.setProductSizeCode(rs.getString(idx++));
                returnProduct.setProductSizeDescription(rs.getString(idx++));
                returnProductList.add(returnProduct);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return returnProductList;
    } // method getAllSizeDefinitionForProduct

    /**
     * Fills obj's parent product when one exists and returns obj. If no parent row matches, obj is
     * returned unchanged. If several rows match, the last one read wins.
     */
    @Override
    public Product loadParentWithCodeAndDescriptionForWeb(Product obj,
                                                          WebLanguagesDTO languages) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The setting selects which description expression getProductDescription builds into
            // the select list.
            Boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

            String sqlStatement =
                    "select distinct product.product_id,\r\n" +
                            "                product.parentproduct_id,\r\n" +
                            getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT") + " descr,\r\n" +
                            "                p.code                   parent_code\r\n" +
                            "  from product, product p\r\n" +
                            " where product.parentproduct_id = p.product_id\r\n" +
                            "   and product.product_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The binding assumes the description fragment consumes the first two placeholders,
            // web user language then plant language, before the product id. A fragment with a
            // different placeholder count breaks the binding.
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, obj.getID());

            rs = stmt.executeQuery();
            while (rs.next()) {
                String description = rs.getString("descr");
                Product parentProduct = new Product(
                        rs.getLong("parentproduct_id"),
                        rs.getString("parent_code"),
                        new DescriptionObject('X', null, description));
                parentProduct.setDescription(description);
                obj.setParentProduct(parentProduct);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return obj;
    } // method loadParentWithCodeAndDescriptionForWeb

    /**
     * Builds a correlated subquery returning "process*internal*invoice" business unit IDs, for
     * example "10*20*30". A match on the process BU (priority 1) is preferred over internal
     * processing (2), then invoice (3). ROWNUM = 1 is applied outside the ordered inline view, so
     * the lowest priority row is the one kept. The caller must bind customer ID and BU ID three
     * times in that order.
     */
    private String getLegacyProductGroupCodeSQL(String productAlias) {
        String sql =
                "select BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.INTERNALPROCESSINGBU_ID || '*' ||\r\n" +
                        "       BUID.INVOICEBUSINESSUNIT_ID\r\n" +
                        "  from (select 1 PRIORITY,\r\n" +
                        "               CA.PROCESSBUSINESSUNIT_ID,\r\n" +
                        "               CA.INTERNALPROCESSINGBU_ID,\r\n" +
                        "               CA.INVOICEBUSINESSUNIT_ID,\r\n" +
                        "               PG.PRODUCTGROUP_ID\r\n" +
                        "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
                        "         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                        "           and CA.CUSTOMER_ID = ?\r\n" +
                        "           and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" +
                        "        union all\r\n" +
                        "        select 2 PRIORITY,\r\n" +
                        "               CA.PROCESSBUSINESSUNIT_ID,\r\n" +
                        "               CA.INTERNALPROCESSINGBU_ID,\r\n" +
                        "               CA.INVOICEBUSINESSUNIT_ID,\r\n" +
                        "               PG.PRODUCTGROUP_ID\r\n" +
                        "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
                        "         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                        "           and CA.CUSTOMER_ID = ?\r\n" +
                        "\t\t\t\t\t\tand CA.INTERNALPROCESSINGBU_ID = ?        union all\r\n" +
                        "        select 3 PRIORITY,\r\n" +
                        "               CA.PROCESSBUSINESSUNIT_ID,\r\n" +
                        "               CA.INTERNALPROCESSINGBU_ID,\r\n" +
                        "               CA.INVOICEBUSINESSUNIT_ID,\r\n" +
                        "               PG.PRODUCTGROUP_ID\r\n" +
                        "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
                        "         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                        "           and CA.CUSTOMER_ID = ?\r\n" +
                        "           and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" +
                        "         order by PRIORITY) BUID\r\n" +
                        " where BUID.PRODUCTGROUP_ID = " + (productAlias != null && !"".equals(productAlias) ? productAlias + "." : "")
                        + "PRODUCTGROUP_ID\r\n" +
                        "   and ROWNUM = 1\r\n";

        return sql;
    } // method getLegacyProductGroupCodeSQL

    /**
     * True when at least one PRODUCTVERTEXTAXONLY row exists for the product. Returns false if the
     * handler returns after an error.
     */
    @Override
    public boolean existsVertexTaxOnlyProductForProductID(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select 1 from PRODUCTVERTEXTAXONLY PVTO where PVTO.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    } // method existsVertexTaxOnlyProductForProductID

    @Override
    public void loadMaterialBudgetProtectionInfo(Product obj) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select P.MATERIALMAINTENANCEPROTECTION,\n"
                    + "       P.MMPDEFAULTPERCENTAGE,\n"
                    + "       P.MATERIALLOSSPROTECTION\n"
                    + "  from PRODUCT P\n"
                    + " where P.PRODUCT_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                obj.setMaterialMaintenanceProtection(rs.getInt(index++));
                obj.setMMPDefaultPercentage(rs.getInt(index++));
                obj.setMaterialLossProtection(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    } // method loadMaterialBudgetProtectionInfo

    /**
     * Returns distinct content products of packs linked to the customer through unique items. The
     * pack must have a type 1 service row and the content a type 2 service row. With the
     * INTERNALCALC module, results are also limited to product groups whose customer activity is
     * allowed for the current business unit.
     */
    @Override
    public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> resultArrayList = new ArrayList<>();
        String sqlStatement = null;
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        // Read outside the try, so a failure to get the session business unit is not passed to
        // ExceptionHandlerServer.
        long currentBuID = getSession().getCurrentBusinessUnit().getID();
        try {
            sqlStatement = "select distinct PC.PRODUCT_ID \r\n" +
                    "  from UNIQUEITEM               UI,\r\n" +
                    "       PACKCONTENTS             PC,\r\n" +
                    "       PRODUCTUNIQUEITEMSERVICE PACKCABINET,\r\n" +
                    "       PRODUCTUNIQUEITEMSERVICE CONTENTCABINET\r\n" +
                    " where UI.RELATEDCUSTOMER_ID = ? \r\n" +
                    "   and UI.PRODUCT_ID = PC.PACK_ID\r\n" +
                    "   and PACKCABINET.PRODUCT_ID = PC.PACK_ID\r\n" +
                    "   and PACKCABINET.TYPE = 1\r\n" +
                    "   and CONTENTCABINET.PRODUCT_ID = PC.PRODUCT_ID\r\n" +
                    "   and CONTENTCABINET.TYPE = 2\r\n"
                    + (hasInternalCalc ? "   and exists\r\n" +
                    " (select 1\r\n" +
                    "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P\r\n" +
                    "         where P.PRODUCT_ID = PC.PRODUCT_ID\r\n" +
                    "           and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +
                    "           and CA.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" +
                    "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                    "           and (CA.PROCESSBUSINESSUNIT_ID = ? or\r\n" +
                    PDCustomerActivities.getInternalCalcFilterForAllowedSql() +
                    "))" : "");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            if (hasInternalCalc) {
                // The first BU ID is for PROCESSBUSINESSUNIT_ID. The next two are consumed by the
                // SQL from getInternalCalcFilterForAllowedSql, so their count must match its
                // placeholders.
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx, currentBuID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                // loadInfo runs once per product row, so large results mean one extra load per
                // product.
                loadInfo(product);
                resultArrayList.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    } // method getAllProductContentForCabinetService

    /**
     * Returns 0 both when the product does not exist and when PACKINGAMOUNT is NULL.
     */
    @Override
    public int getPackingAmount(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select PACKINGAMOUNT from PRODUCT where PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    } // method getPackingAmount

    @Override
    public int getBulkPackingActiveStockType(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select P.BULKPACKINGACTIVESTOCKTYPE from PRODUCT P where P.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    } // method getBulkPackingActiveStockType

    @Override
    public double getAutoReplacementPercentage(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select P.AUTOREPLACEMENT from PRODUCT P where P.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    } // method getAutoReplacementPercentage

    @Override
    public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> resultArrayList = new ArrayList<>();
        String sqlStatement = null;
        try {
            sqlStatement =
                    "select distinct PLPC.PRODUCT_ID\n" +
                            "  from PRODUCTLISTPERCUSTOMER PLPC\n" +
                            " where PLPC.CUSTOMER_ID = ?\n" +
                            "   and PLPC.BM1RENTCPWMAX = 0\n" +
                            "   and PLPC.DATEACTIVE <= ?\n" +
                            "   and PLPC.DATEINACTIVE >= ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // Both bounds use today's date from the JVM default time zone.
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                loadInfo(product);
                resultArrayList.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    } // method getProductsWithNoRentBM1CPWMax

    @Override
    public Fabric getFabricInfoForProduct(long productID, long languageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select F.FABRIC_ID,\r\n" +
                    "\t\t\t\tF.CODE,\r\n" +
                    "\t\t\t\tF.DISPLAYBGCOLOR,\r\n" +
                    getCFsDescriptionSubSelect("F.FABRIC_ID", "FABRIC", String.valueOf(languageID)) +
                    "  from PRODUCT P, FABRIC F\r\n" +
                    " where P.FABRIC_ID = F.FABRIC_ID\r\n" +
                    "   and P.PRODUCT_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                Fabric fabric = new Fabric(rs.getLong(idx++));
                fabric.setCode(rs.getString(idx++));
                fabric.setDisplayBackground(rs.getString(idx++));
                List<DescriptionObject> descrFabric = new ArrayList<>();
                DescriptionObject dobF = new DescriptionObject();
                dobF.setLanguage(new Language(languageID));
                // The description column follows code and display colour, so it is the fourth
                // column.
                dobF.setDescription(rs.getString(idx));
                descrFabric.add(dobF);
                fabric.setAllDescriptions(descrFabric);
                return fabric;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    } // method getFabricInfoForProduct

    @Override
    public DTONumber getProductExchangeMethodAndTomForContractProduct(long contractProductID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTONumber dtoNumber = null;
        try {
            String sqlStatement =
                    " select P.EXCHANGEMETHOD, P.TYPEOFMERCHANDISE\r\n" +
                            "   from CONTRACTPRODUCT CP\r\n" +
                            "   join PRODUCT P\r\n" +
                            "     on P.PRODUCT_ID = CP.PRODUCT_ID\r\n" +
                            "  where CP.CONTRACTPRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // ID holds the exchange method, Number the type of merchandise
                dtoNumber = new DTONumber();
                dtoNumber.setID(rs.getLong(1));
                dtoNumber.setNumber(rs.getLong(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtoNumber;
    } // method getProductExchangeMethodAndTomForContractProduct


	@Override
	public boolean productsHaveRecordPassiveStockN (final Set<Long> productsId ) throws ServerArchipelException{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = "select 1\n"
					+ "  from PRODUCT P\n"
					+ " where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productsId.size())
							+ "   and P.RECORDPASSIVESTOCK = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			for(long id : productsId )
				stmt.setLong(i++, id);

			rs = stmt.executeQuery();
			return !rs.next();
		} catch (final Exception e) {
			// If the handler returns instead of throwing, control falls through to the final
			// return false.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
	  }
		return false;
	}
	/**
	 * Both id lists are read before anything is deleted. The definition query reaches its rows
	 * through STOCKRESERVATIONPERGRADE, so once the reservations are gone it would find no
	 * definitions.
	 */
	private void deleteStockInfo(long productId){
		List<Long> stockReservationPerGradeIds = getStockReservationPerGradeIds(productId),
		           stockDefinitionPerItemIds = getStockDefinitionPerItemIds(productId);
		// Reservations and their dependents go first; definitions are removed only after no
		// reservation refers to them.
		deleteStockReservationPerGradeRelatedRecords(stockReservationPerGradeIds);
		deleteStockDefinitionPerItem(stockDefinitionPerItemIds);
	}
	/**
	 * The subquery picks the product's stock definitions that have at least one grade reservation
	 * whose stock, ordered and reserved sums are all zero. The outer query then returns every
	 * reservation of those definitions, not only the zero ones.
	 */
	private List<Long> getStockReservationPerGradeIds(long productId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> stockReservationPerGradeIds = new ArrayList<>();
		String sqlStatement = "select distinct SRG.STOCKRESERVATIONPERGRADE_ID\n"
				+ "  from STOCKRESERVATIONPERGRADE SRG\n"
				+ " where SRG.STOCKDEFINITIONPERITEM_ID in\n"
				+ "       (select distinct A.STOCKDEFINITIONPERITEM_ID\n"
				+ "          from STOCKDEFINITIONPERITEM   A,\n"
				+ "               STOCKRESERVATIONPERGRADE B,\n"
				+ "               STOCKQUANTITY            C\n"
				+ "         where PRODUCT_ID = ?\n"
				+ "           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n"
				+ "           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n"
				+ "           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n"
				+ "               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n"
				+ "               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while(rs.next())
				stockReservationPerGradeIds.add(rs.getLong(idx));
		} catch (final Exception e) {
			// Errors are only logged. The caller then gets the ids read so far, possibly an empty
			// list, and deletes just those.
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return stockReservationPerGradeIds;
		} finally{
			DbUtils.close(rs,stmt);
		}
		return stockReservationPerGradeIds;
	}
	/**
	 * Uses the same filter as getStockReservationPerGradeIds but returns the distinct definition
	 * ids. Keep both queries in step so each deleted definition has its reservations deleted
	 * first.
	 */
	private List<Long> getStockDefinitionPerItemIds(long productId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> stockReservationPerGradeIds = new ArrayList<>();
		String sqlStatement = "select distinct SRG.STOCKDEFINITIONPERITEM_ID\n"
				+ "  from STOCKRESERVATIONPERGRADE SRG\n"
				+ " where SRG.STOCKDEFINITIONPERITEM_ID in\n"
				+ "       (select distinct A.STOCKDEFINITIONPERITEM_ID\n"
				+ "          from STOCKDEFINITIONPERITEM   A,\n"
				+ "               STOCKRESERVATIONPERGRADE B,\n"
				+ "               STOCKQUANTITY            C\n"
				+ "         where PRODUCT_ID = ?\n"
				+ "           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n"
				+ "           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n"
				+ "           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n"
				+ "               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n"
				+ "               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while(rs.next())
				stockReservationPerGradeIds.add(rs.getLong(idx));
		} catch (final Exception e) {
			// As above, a failure is only logged and yields the rows collected so far.
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return stockReservationPerGradeIds;
		} finally{
			DbUtils.close(rs,stmt);
		}
		return stockReservationPerGradeIds;
	}
	private void deleteStockReservationPerGradeRelatedRecords(List<Long> stockReservationPerGradeIds){
		if(stockReservationPerGradeIds==null||stockReservationPerGradeIds.isEmpty())
			return;
		// For each reservation id, the rows that reference it are deleted before the reservation
		// itself, which is always last.
		stockReservationPerGradeIds.forEach(e -> {
			// These two custom tables are cleared only when the AUJCUSTOM module is active.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)){
				deleteRecordsFromAUJADJWORESERVATIONS(e);
				deleteRecordsFromAUJCHECKERORDERQTY(e);
			}
			pdBackOrderAllocationWOL.deleteBackOrderAllocationWOLForStockReservationPerGradeId(e);
			pdBackOrderAllocationWOLE.deleteBackOrderAllocationWOLEForStockReservationPerGradeId(e);
			pdBackOrderWOL.deleteBackOrderWOLForStockReservationPerGradeId(e);
			pdBackOrderWOLE.deleteBackOrderWOLEForStockReservationPerGradeId(e);
			pdOutOfServiceProduct.deleteOutOfServiceProductForStockReservationPerGradeId(e);
			pdPickListLine.deletePickListLineForStockReservationPerGradeId(e);
			pdStockTransaction.deleteStockTransactionForStockReservationPerGradeId(e);
			pdStockValueFifo.deleteStockValueFifoForStockReservationPerGradeId(e);
			pdWOrderLineEmblemReservation.deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(e);
			pdWorkOrderLineReservation.deleteWorkOrderLineReservationForStockReservationPerGradeId(e);
			pdStockReservationPerGrade.deleteStockReservationPerGrade(e);
		});
	}
	private void deleteStockDefinitionPerItem(List<Long> stockDefinitionPerItemIds){
		// A null or empty list means nothing to delete.
		if(stockDefinitionPerItemIds==null||stockDefinitionPerItemIds.isEmpty())
			return;
		stockDefinitionPerItemIds.forEach(e -> pdStockDefinitionPerItem.deleteStockDefinitionPerItem(e));
	}
	/**
	 * Deletes the AUJ_CHECKERORDERQTY rows for one reservation. An SQL error is logged and not
	 * rethrown, so the remaining deletes still run.
	 */
	private void deleteRecordsFromAUJCHECKERORDERQTY(Long stockReservationPerGradeId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlString = "delete from AUJ_CHECKERORDERQTY A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";
		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, stockReservationPerGradeId);
			stmt.executeUpdate();
		} catch (final SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return;
		}finally{
			DbUtils.close(stmt);
		}
	}
	/**
	 * Deletes the AUJ_ADJWORESERVATIONS rows for one reservation. As with the other custom table,
	 * an SQL error is logged and not rethrown.
	 */
	private void deleteRecordsFromAUJADJWORESERVATIONS(Long stockReservationPerGradeId){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlString = "delete from AUJ_ADJWORESERVATIONS A where A.STOCKRESERVATIONPERGRADE_ID = ?\n";
		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, stockReservationPerGradeId);
			stmt.executeUpdate();
		} catch (final SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"");
			return;
		}finally{
			DbUtils.close(stmt);
		}
	}
}

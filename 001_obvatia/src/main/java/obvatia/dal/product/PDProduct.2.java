package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.bm6.IPDProductBM6;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    private final DescriptionObjectPDHelper pdDescriptionObject;
    private final DescriptionObjectPDHelper pdLinkDescriptionObject;
    private final BlobPDHelper blobHelper;
    private PDSortAddressProduct pdSortAddressProduct;
    private IPDTaxGroup pdTaxGroup;
    private IPDProductBM6 pdProductBM6;
    private IPDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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
}

package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.bm6.ProductGroupBM6;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.bm6.IPDProductGroupBM6;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

/**
 * This class persists Product and its dependent rows. It keeps a session snapshot taken at load
 * time so a later store can tell which rows to create, update or remove.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
    private final DescriptionObjectPDHelper pdDescriptionObject;
    private final BlobPDHelper blobHelper;
    
    private PDSortAddressProduct pdSortAddressProduct;
    private IPDTaxGroup pdTaxGroup;
    private IPDGDTransaction pdGDTransaction;
    private IPDProductGroup pdProductGroup;
    private IPDProductGroupBM6 pdProductGroupBM6;
     
    private IPDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    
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
    private void loadInformation(final PreparedStatement stmt, final Product obj, final boolean updateOldProduct) throws Exception {
        final Product product = obj;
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


    
}

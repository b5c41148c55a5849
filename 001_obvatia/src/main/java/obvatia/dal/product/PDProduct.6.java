package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Country;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductCatalogue;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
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

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

  private final BlobPDHelper blobHelper;
  
  
  private PDSortAddressProduct pdSortAddressProduct;

  private IPDProductSize pdProductSize;
  private IPDProductFinishingMethod pdProductFinishingMethod;
  private IPDPackContents pdPackContents;
  private IPDTaxGroup pdTaxGroup;
  private IPDCountry pdCountry;
  private IPDDialogFlexFieldHelper<Product> dialogFlexFieldPDHelper;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

@Override public void loadProductDetails(Product obj, boolean loadPartiallySupplierProducts, boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
		Product product = obj;
    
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

}

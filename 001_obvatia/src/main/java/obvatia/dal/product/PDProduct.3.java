package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractProductOrderDelivery;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{
  private final DescriptionObjectPDHelper pdDescriptionObject;
  private final DescriptionObjectPDHelper pdLinkDescriptionObject;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
  private IPDContractProductOrderDelivery pdContractProductOrderDelivery;
  private IPDAutoSoilQuantity pdAutoSoilQuantity;
  
  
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

}

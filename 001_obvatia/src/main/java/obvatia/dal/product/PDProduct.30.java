package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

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
}

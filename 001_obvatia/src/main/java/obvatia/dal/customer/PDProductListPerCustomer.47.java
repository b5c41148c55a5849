package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 @label Product List Per Customer Persistence Delegate
*/
@Repository // CAREFUL, WITH A CAPITAL "R"!
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
                                            implements IPDProductListPerCustomer {

  @Override
  public int getNumberWashesSpecialTreatment(final long plpcID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final Connection con = Transaction.getConnection();
      // Reads the stored value for one PLPC by its primary key.
      final String sqlStatement = "select plpc.numberwashesspecialtreatment "
                                + " from productlistpercustomer plpc " + " where plpc.productlistpercustomer_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpcID);
      rs = stmt.executeQuery();
      // Returns 0 both when no row matches the ID and when the handler absorbs an exception.
      if (rs.next()) return rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  @Override
  public boolean existsPLPCWithDeeSchemeDelivery(final long customerID, final long deliverySchemeID)
        throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement =
              "SELECT plpc.productlistpercustomer_id\n" + "  FROM productlistpercustomer plpc\n"
            + " WHERE plpc.delayedevenexchange = 7\n" + "   AND plpc.customer_id = ?\n"
            + "   AND plpc.deedeliveryscheme_id = ?\n" + "   AND plpc.dateactive <= ?\n"
            + "   AND plpc.dateinactive >= ?\n";
      // One date is bound to both bounds, so dateactive and dateinactive are both inclusive of
      // today.
      final java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);
      stmt.setLong(2, deliverySchemeID);
      stmt.setDate(3, sysDate);
      stmt.setDate(4, sysDate);

      rs = stmt.executeQuery();
      if (rs.next()) return true;

    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Returns all active PLPCs of the customer whose product is a garment
   * @param custID
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<ProductListPerCustomer> getActivePLPCGarmentsForGDImportRelevant(final long custID)
      throws ServerArchipelException {
    PreparedStatement stmt = null;
    final Connection con = Transaction.getConnection();
    ResultSet rs = null;
    ArrayList<ProductListPerCustomer> result = null;
    String sqlStatement = null;

    try {
      sqlStatement = "SELECT plpc.productlistpercustomer_id,\n"
                   + "       plpc.product_id,\n"
                   + "       plpc.sizedefinition_id,\n"
                   + "       plpc.dateactive,\n"
                   + "       plpc.dateinactive\n"
                   + " FROM productlistpercustomer plpc\n"
                   + " LEFT OUTER JOIN product p\n"
                   + " ON plpc.product_id = p.product_id\n"
                   + " WHERE plpc.customer_id = ? "
                   + " AND trunc(plpc.dateactive) <= trunc(sysdate)\n"
                   + " AND trunc(sysdate) <= trunc(plpc.dateinactive)\n"
                   + " AND p.typeofmerchandise = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, custID);
      // Binds typeofmerchandise to 2; the query keeps only products of that type. The left outer
      // join acts as an inner join because p.typeofmerchandise is tested in the WHERE clause.
      stmt.setInt(2, 2);
      rs = stmt.executeQuery();

      // getFetchSize is a driver fetch hint, not the row count; it only sizes the initial
      // capacity.
      result = new ArrayList<ProductListPerCustomer>(rs.getFetchSize());
      while (rs.next()) {
        final ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
        plpc.setProduct(new Product(rs.getLong(2)));
        plpc.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
        plpc.setCustomerID(custID);
        result.add(plpc);
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
      // On a handled SQL error the caller gets an empty list rather than a partial one.
      return new ArrayList<ProductListPerCustomer>();
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * checks if the customer has a gd with enhanced = Y
   * importwearertrans = Y and interface = 2
   * @param con
   * @param customerID
   * @return
   * @throws ServerArchipelException
   */
  @Override
  public boolean existsGDWithConditions(final Connection con, final long customerID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      final String sqlStatement = "SELECT 1\n" + "  FROM customergarmentdispenser cgd\n"
                                + " WHERE cgd.customer_id = ?\n"
                                + "   AND cgd.interface = ? \n"
                                + "   AND cgd.enhanced = 'Y'\n"
                                + "   AND cgd.importwearertrans = 'Y'\n"
                                + "   AND rownum = 1";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      // Binds interface to 2, together with enhanced and importwearertrans both 'Y'.
      stmt.setInt(2, 2);
      rs = stmt.executeQuery();
      if (rs.next()) return true;

    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Answer true if no other PLPC than the given one is active for this product/sizedefinition for this customer within the current date range.
   * @param addMode if true, the PLPC is not stored yet, so no active row may exist at all
   * @see obvatia.dal.customer.IPDProductListPerCustomer#isPLPCTheOnlyRowActive(java.sql.Connection, obvatia.bl.customer.ProductListPerCustomer, boolean)
   */
  @Override
  public boolean isPLPCTheOnlyRowActive(final Connection conn, final ProductListPerCustomer plpc, final boolean addMode)
      throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      final String sqlStatement = "SELECT count(1)\n" +
                                  "  FROM productlistpercustomer plpc\n" +
                                  " WHERE plpc.customer_id = ?\n" +
                                  "   AND trunc(plpc.dateactive) <= trunc(sysdate)\n" +
                                  "   AND trunc(sysdate) <= trunc(plpc.dateinactive)\n" +
                                  "   AND plpc.product_id = ?\n" +
                                  "   AND plpc.sizedefinition_id = ?";
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setLong(1, plpc.getCustomerID());
      stmt.setLong(2, plpc.getProduct().getID());
      stmt.setLong(3, plpc.getSizeDefinition().getID());
      rs = stmt.executeQuery();
      // count(1) always yields exactly one row, so the loop assigns once; 0 stays if no row is
      // read.
      int count = 0;
      while (rs.next()) {
        count = rs.getInt(1);
      }
      // In add mode the PLPC is not stored yet, so any matching active row means a duplicate. In
      // edit mode the stored PLPC counts itself, so only a count above 1 means another active row
      // exists. Example: count 1 with addMode false returns true, with addMode true returns false.
      if ((count > 0) && addMode) {
        return false;
      } else if (count > 1) {
        return false;
      } else {
        return true;
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the query failed and the handler returned instead of throwing; then the
    // check answers false.
    return false;
  }

  /**
   * Removes the markIndicator from all active and relevant PLPCs of the customer with the product and size definition of the given PLPC
   * @param plpc
   * @throws ServerArchipelException
   */
  private void removeGDImportRelevantFromOtherLines(final ProductListPerCustomer plpc) throws ServerArchipelException {

    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // rs is always null here; it is passed only so the shared close call has both arguments.
    final ResultSet rs = null;
    try {
      final String sqlStatement = "UPDATE productlistpercustomer plpc\n" + "   SET plpc.gdimportrelevant = 'N'\n"
                                + " WHERE plpc.customer_id = ?\n" + "   AND plpc.product_id = ?\n"
                                + "   AND plpc.sizedefinition_id = ?\n"
                                + "   AND plpc.gdimportrelevant  = 'Y' \n"
                                + "   AND sysdate between plpc.dateactive and plpc.dateinactive ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plpc.getCustomerID());
      stmt.setLong(2, plpc.getProduct().getID());
      stmt.setLong(3, plpc.getSizeDefinition().getID());

      stmt.executeUpdate();
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Changes the value of gdImportRelevant to Y
   * @param listPLPC
   * @throws ServerArchipelException
   */
  @Override
  public void markPLPCsGDImportRelevant(final ArrayList<ProductListPerCustomer> listPLPC)
      throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    final ResultSet rs = null;
    ProductListPerCustomer plpc;

    try {
      String sqlStatement =
        "UPDATE productlistpercustomer plpc\n" + "   SET plpc.gdimportrelevant = 'Y'\n"
      + " WHERE plpc.productlistpercustomer_id IN (";

      final StringBuilder buf = new StringBuilder();

      buf.append(sqlStatement);
      // First pass only counts elements to emit one "?," per PLPC; the IDs are bound in the second
      // loop. Example: three PLPCs give "IN (?,?,?,-1)".
      for (final Iterator it = listPLPC.iterator(); it.hasNext();) {
        it.next();
        buf.append("?,");
      }
      sqlStatement = buf.toString();

      // The trailing -1 closes the "?," list so the IN clause is valid SQL even when listPLPC is
      // empty; with an empty list the statement is "IN (-1)" and updates nothing. Placeholders are
      // numbered 1..n in list order, so both loops must walk the same list.
      sqlStatement += "-1)";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      for (final Iterator it = listPLPC.iterator(); it.hasNext();) {
        plpc = (ProductListPerCustomer) it.next();
        stmt.setLong(idx++, plpc.getID());
      }
      stmt.executeUpdate();
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ProductListPerCustomer retrievePLPCForCreatePNL(final Product product, final PackingNoteLine pnl)
        throws SQLException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ProductListPerCustomer plpc = null;
    ResultSet rs = null;

    final String sqlPLPC =
            "select t.productlistpercustomer_id,\n" + "       t.product_id,\n"
          + "       t.sizedefinition_id,\n" + "       fm.code,\n"
          + "       fm.finishingmethod_id,\n" + "       t.customcode,\n"
          + "       t.customdescription,\n" + "       t.specificputuptype "
          + " from productlistpercustomer t, finishingmethod fm\n"
          + " where t.finishingmethod_id = fm.finishingmethod_id\n" + "   and t.product_id = ?\n"
          + "   and t.sizedefinition_id = ?\n" + " order by t.product_id, t.sizedefinition_id, fm.code\n";
    try {
      stmt = con.prepareStatement(sqlPLPC);

      stmt.setLong(1, product.getID());
      stmt.setLong(2, pnl.getSizeDefinition().getID());
      rs = stmt.executeQuery();

      // Only the first row by the order clause is used, so among several finishing methods the
      // lowest fm.code wins. Returns null when no PLPC exists for the product and size.
      if (rs.next()) {
        plpc = new ProductListPerCustomer(rs.getLong(1));
        plpc.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
        plpc.setCustomCode(rs.getString(6));
        plpc.setCustomDescription(rs.getString(7));
        plpc.setSpecificPutUpType(rs.getInt(8));
      }
    } finally {
      DbUtils.close(rs, stmt);
    }
    return plpc;
  }

  @Override
  public void retrieveStandardDeliveryForCreatePNL(final PackingNoteLine pnl, final Product product, final PackingNote pn,
        final StandardDelivery sd) throws SQLException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
    final String sqlStandardDelivery =
            "select sdl.location, sdl.remarkforpackinginstructions\n"
          + "  from standarddeliveryline sdl, productlistperdistribpoint plpd\n"
          + " where sdl.productlistperdistribpoint_id =\n" + "       plpd.productlistperdistribpoint_id\n"
          + "   and plpd.distributionpoint_id = ?\n" + "   and plpd.product_id = ?\n"
          + "   and plpd.sizedefinition_id = ?\n" + "   and plpd.finishingmethod_id = ?\n"
          + "   and sdl.standarddelivery_id = ?\n" + "   and sdl.dateactive <= ?\n" + "   and sdl.dateinactive >= ?";
    try {
      stmt = con.prepareStatement(sqlStandardDelivery);

      stmt.setLong(index++, pn.getDistributionPoint().getID());
      stmt.setLong(index++, product.getID());
      stmt.setLong(index++, pnl.getSizeDefinition().getID());
      stmt.setLong(index++, pnl.getFinishingMethod().getID());
      // Without a standard delivery -1 is bound, which matches no standarddelivery_id, so location
      // and remark on pnl stay unchanged.
      stmt.setLong(index++, (sd != null) ? sd.getID() : -1);
      // The delivery date is bound to both bounds, so the line must be active on that date,
      // inclusive.
      stmt.setDate(index++, pn.getDeliveryDate());
      stmt.setDate(index++, pn.getDeliveryDate());

      rs = stmt.executeQuery();

      // Only the first matching line is applied; with no match pnl is not touched.
      if (rs.next()) {
        pnl.setLocation(rs.getString(1));
        pnl.setRemarkForPackingInstructions(rs.getString(2));
      }
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList<String> runCheckPriceListPerCustomer(final long fromCustomerID, final Customer destinationCustomer, final Date currentDate)
        throws SQLException {
    final Connection con = Transaction.getConnection();
    final ArrayList<String> notFoundPrices = new ArrayList<String>();

    PreparedStatement stmtCheckPriceListPerCustomer = null;
    ResultSet rs = null;

    try {
      final String sqlStatement =
              "select pl1.pricetype from pricelistpercustomer pl1 where pl1.customer_id = ? and nvl(pl1.generalpricelist_id, 0) = 0 and not exists (select 1 from pricelistpercustomer pl2 where pl2.customer_id = ? and nvl(pl2.generalpricelist_id, 0) = 0 and pl2.pricetype = pl1.pricetype and pl2.dateactive <= ? and pl2.dateinactive >= ?)";

      stmtCheckPriceListPerCustomer = con.prepareStatement(sqlStatement);

      stmtCheckPriceListPerCustomer.setLong(1, fromCustomerID);
      stmtCheckPriceListPerCustomer.setLong(2, destinationCustomer.getID());
      stmtCheckPriceListPerCustomer.setDate(3, currentDate);
      stmtCheckPriceListPerCustomer.setDate(4, currentDate);
      rs = stmtCheckPriceListPerCustomer.executeQuery();
      while (rs.next()) {
        // price types: 1 = wash, 2 = rent, 3 = replacement, 4 = sales
        switch (rs.getInt(1)) {
        case 1:
          notFoundPrices.add("wash");
          break;
        case 2:
          notFoundPrices.add("rent");
          break;
        case 3:
          notFoundPrices.add("replacement");
          break;
        case 4:
          notFoundPrices.add("sales");
          break;
        // Unknown price types are skipped and produce no entry.
        default:
          break;
        }
      }
    } finally {
      DbUtils.close(rs);
      if (stmtCheckPriceListPerCustomer != null) {
        stmtCheckPriceListPerCustomer.close();
      }
    }
    return notFoundPrices;
  }

  @Override
  public int checkProductAlreadyDefinedForCopyPLPC(final Customer destinationCustomer, final ProductListPerCustomer plpc)
        throws SQLException {
    final Connection con = Transaction.getConnection();

    PreparedStatement stmtCheckProductAlreadyDefined = null;
    ResultSet rs = null;
    int existRow = 0;

    try {
      final String sqlStatement =
        "select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.CUSTOMER_ID = ? " +
          "and plpc.PRODUCT_ID = ? " + "and plpc.SIZEDEFINITION_ID = ? and plpc.FINISHINGMETHOD_ID = ?";

      stmtCheckProductAlreadyDefined = con.prepareStatement(sqlStatement);

      stmtCheckProductAlreadyDefined.setLong(1, destinationCustomer.getID());
      stmtCheckProductAlreadyDefined.setLong(2, plpc.getProduct().getID());
      stmtCheckProductAlreadyDefined.setLong(3, plpc.getSizeDefinition().getID());
      stmtCheckProductAlreadyDefined.setLong(4, plpc.getFinishingMethod().getID());
      rs = stmtCheckProductAlreadyDefined.executeQuery();
      if (rs.next()) {
        existRow = rs.getInt(1);
      }
      // Matches on customer, product, size and the same finishing method; 0 means the copy would
      // not duplicate.
      return existRow;
    } finally {
      DbUtils.close(rs, stmtCheckProductAlreadyDefined);
    }
  }

  @Override
  public int checkProductAlreadyDefinedFMForCopyPLPC(final Customer destinationCustomer, final ProductListPerCustomer plpc)
        throws SQLException {
    final Connection con = Transaction.getConnection();

    PreparedStatement stmtCheckProductAlreadyDefinedFM = null;
    ResultSet rs = null;
    int existRow = 0;

    try {
      final String sqlStatement =
        "select count(*) from PRODUCTLISTPERCUSTOMER plpc where plpc.CUSTOMER_ID = ? " +
          "and plpc.PRODUCT_ID = ? " + "and plpc.SIZEDEFINITION_ID = ? and plpc.FINISHINGMETHOD_ID <> ?";

      stmtCheckProductAlreadyDefinedFM = con.prepareStatement(sqlStatement);

      stmtCheckProductAlreadyDefinedFM.setLong(1, destinationCustomer.getID());
      stmtCheckProductAlreadyDefinedFM.setLong(2, plpc.getProduct().getID());
      stmtCheckProductAlreadyDefinedFM.setLong(3, plpc.getSizeDefinition().getID());
      stmtCheckProductAlreadyDefinedFM.setLong(4, plpc.getFinishingMethod().getID());
      rs = stmtCheckProductAlreadyDefinedFM.executeQuery();
      if (rs.next()) {
        existRow = rs.getInt(1);
      }
      return existRow;
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (stmtCheckProductAlreadyDefinedFM != null) {
        stmtCheckProductAlreadyDefinedFM.close();
      }
    }
  }

  @Override
  public String checkProductGroupNotDefinedForCopyPLPC(final Customer destinationCustomer, final ProductListPerCustomer plpc)
        throws SQLException {
    String result = null;
    final Connection con = Transaction.getConnection();

    PreparedStatement stmtCheckProductGroupNotDefined = null;
    ResultSet rs = null;

    try {

      final String sqlStatement =
        "select pgpc.ACTIVE from PRODUCTGROUPPERCUSTOMER pgpc " + "where pgpc.CUSTOMER_ID = ? " +
                       "and  pgpc.PRODUCTGROUP_ID = ? ";

      stmtCheckProductGroupNotDefined = con.prepareStatement(sqlStatement);

      stmtCheckProductGroupNotDefined.setLong(1, destinationCustomer.getID());
      stmtCheckProductGroupNotDefined.setLong(2, plpc.getProduct().getProductGroup().getID());

      rs = stmtCheckProductGroupNotDefined.executeQuery();
      // Returns the ACTIVE value of the first matching row, or null when the customer has no entry
      // for the product group.
      if (rs.next()) {
        return rs.getString(1);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (stmtCheckProductGroupNotDefined != null) {
        stmtCheckProductGroupNotDefined.close();
      }
    }
    return result;
  }

  @Override
  public int checkActivityNotDefinedForCopyPLPC(final Customer destinationCustomer, final ProductListPerCustomer plpc)
        throws SQLException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmtCheckActivityNotDefined = null;
    ResultSet rs = null;

    int existRow = 0;
    try {
      final String sqlStatement =
        "select count(*) from BUSINESSUNITACTIVITIES bua " + "where bua.BUSINESSUNIT_ID = ? " +
                       "and bua.ACTIVITY_ID = ? ";

      stmtCheckActivityNotDefined = con.prepareStatement(sqlStatement);

      // Checks the activity against the destination customer's default business unit, not the
      // customer itself.
      stmtCheckActivityNotDefined.setLong(1, destinationCustomer.getDefaultBU().getID());
      stmtCheckActivityNotDefined.setLong(2, plpc.getProduct().getProductGroup().getActivity().getID());
      rs = stmtCheckActivityNotDefined.executeQuery();
      if (rs.next()) {
        existRow = rs.getInt(1);
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (stmtCheckActivityNotDefined != null) {
        stmtCheckActivityNotDefined.close();
      }
    }
    return existRow;
  }

  @Override
  public int checkCustomerActivityExistForCopyPLPC(final Customer destinationCustomer, final ProductListPerCustomer plpc)
        throws SQLException {
    final Connection con = Transaction.getConnection();

    PreparedStatement stmtCheckCustomerActivityExist = null;
    ResultSet rs = null;
    int existRow = 0;

    try {

      final String sqlStatement =
        "select count(*) from CUSTOMERACTIVITIES x  where x.ACTIVITY_ID = ? " +
        "and  x.CUSTOMER_ID = ?";
      stmtCheckCustomerActivityExist = con.prepareStatement(sqlStatement);

      stmtCheckCustomerActivityExist.setLong(1, plpc.getProduct().getProductGroup().getActivity().getID());
      stmtCheckCustomerActivityExist.setLong(2, destinationCustomer.getID());
      rs = stmtCheckCustomerActivityExist.executeQuery();
      if (rs.next()) {
        existRow = rs.getInt(1);
      }
      return existRow;
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (stmtCheckCustomerActivityExist != null) {
        stmtCheckCustomerActivityExist.close();
      }
    }
  }

  /**
   * Get the replacement price of a garment for the residual value wearer report.
   * It is not an absolute value for a garment for the respective date.
   * The answer is used to calculate the residual value.
   *
   * @param customerID Customer to get the price for
   * @param product The product for which you need the price
   * @param sizeDefinition needed to get the price
   * @param finishingMethod needed to get the price
   * @param lresValueDate residual value date; not used, the price is determined for the current date
   * @param useGeneralPriceList not used
   *
   * @return the price for right now
   *
   */
  @Override
  public double determinePriceForResValueWearerReport(final long customerID, final Product product,
        final SizeDefinition sizeDefinition,
        final FinishingMethod finishingMethod,
        final long lresValueDate,
        final boolean useGeneralPriceList)
    throws ServerArchipelException {
    final String sqlCall = "{? = call pack_price.replacement_Price(?, ?, ?, ?, ?)}";

    final Connection con = Transaction.getConnection();
    try {
      // The try-with-resources closes the statement before the outer catch runs; 0 is returned
      // only when the handler absorbs the error.
      try (CallableStatement cstmt = con.prepareCall(sqlCall)) {
        int i = 1;
        cstmt.registerOutParameter(i++, Types.DOUBLE);
        cstmt.setLong(i++, customerID);
        cstmt.setLong(i++, product.getID());
        cstmt.setLong(i++, sizeDefinition.getID());
        cstmt.setLong(i++, finishingMethod.getID());
        // The price is always taken for the current date; lresValueDate and useGeneralPriceList do
        // not affect the call.
        cstmt.setDate(i++, new Date(System.currentTimeMillis()));
        cstmt.execute();
        return cstmt.getDouble(1);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    return 0;
  }

  /**
   * Calls the same replacement price function, taking customer, product, size and finishing method
   * from the unique item.
   */
  @Override
  public double getResidualValueWithLinearDepreciationPrice(final UniqueItem ui, final Date resValueDate)
    throws ServerArchipelException {
    final String sqlCall = "{? = call pack_price.replacement_Price(?, ?, ?, ?, ?)}";
    final Connection con = Transaction.getConnection();
    try {
      try (CallableStatement cstmt = con.prepareCall(sqlCall)) {
        int i = 1;
        cstmt.registerOutParameter(i++, Types.DOUBLE);
        cstmt.setLong(i++, ui.getCustomer().getID());
        cstmt.setLong(i++, ui.getProduct().getID());
        cstmt.setLong(i++, ui.getSizeDefinition().getID());
        cstmt.setLong(i++, ui.getFinishingMethod().getID());
        // resValueDate is not bound; the current date is used, so the result equals the
        // replacement price for today.
        cstmt.setDate(i++, new Date(System.currentTimeMillis()));
        cstmt.execute();
        return cstmt.getDouble(1);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    return 0;
  }
}

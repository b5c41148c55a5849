package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct
{
  /**
   * Helper for the link descriptions.
   */
  private final DescriptionObjectPDHelper pdLinkDescriptionObject;

  private IPDProductGroupPerCustomer pdProductGroupPerCustomer;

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

}

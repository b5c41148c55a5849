/*
 * Reads loss-charge data for a loss charges monitor by building Oracle-style SQL as strings
 * (ROWNUM, NVL, DUAL, sysdate) and mapping each result row by column position into business
 * objects. getInvLinesForLossChargesMonitor unions loss-charge invoice lines from settled and
 * unsettled invoices and pairs each line with a display DTO. The two wearer-inventory methods
 * return inventories that are expired or carry auto flags, or inventories of one customer that are
 * active on a date, and getLossChargedQtyForLossChargesMonitor counts items already charged for
 * loss. Each public method takes its connection from Transaction, binds placeholders in the order
 * they appear in the assembled text, and closes only its result set and statement. Status IDs,
 * stay IDs and flags come from the shared AppServerCache, keyed by the current session's locale.
 */
package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Holds no per-call state: only the three collaborators below are shared, and every query method
 * builds its SQL anew on each call.
 */
@Repository
public class PDLossChargeMonitor implements IPersistenceDelegateBasic {

  /**
   * Supplies status IDs, stay IDs and auto flags by code; the IDs it returns are either written
   * into SQL text as literals or bound as parameters.
   */
  private AppServerCache appServerCache;
  
  /**
   * Supplies the ROUTESORTING module check and the CHARGELOSSFORDECREASEMAX setting, and both
   * change the column list of the generated queries and so the order in which results are read.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  
  /**
   * Used only to turn the loss subtype list into an IN-style condition on a named column.
   */
  private PDInvoiceLine pdInvoiceLine;
  
  /**
   * Current server session, read for the language ID used by the description subqueries and for
   * the locale used by cache lookups.
   */
  private Session getSession() {
    return ServerSessionMgr.getCurrentSession();
  }
  
  /**
   * Returns each loss-charge invoice line together with its monitor DTO, narrowed by the dialog
   * filters, where a filter value of 0 or less means no restriction. Rows come from two branches
   * joined by union: lines on the latest recent settled invoice that no later unsettled invoice
   * repeats, and lines on unsettled invoices.
   */
  public Map<InvoiceLineProduct, DTOLossChargesMonitor> getInvLinesForLossChargesMonitor(
      long plantNumberFromFilter, long depotIdFromFilter, long routeNumberFromFilter, 
      long businessUnitID, long customerID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // Adds R.ROUTECODE to the select list. The same flag must reach the reader so that it reads
    // the extra column, or every later column would shift by one.
    boolean hasROUTESORTING = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);

    long currlanguageID = getSession().getCurrentLanguage().getID();
    // Day number as ABSDateUtils counts it. It is compared with CUSTOMERDELIVERYDAY.DAY_ID in SQL
    // and used again in Java to turn the next billing day into a date, so both sides must use the
    // same numbering.
    int currentDayOfWeek = ABSDateUtils.getABSDayOfWeek(new Date(System.currentTimeMillis()));

    // Invoice line subtypes treated as loss charges; the same list feeds both union branches and
    // the last-invoice subquery, so all three select the same kind of line.
    List<Integer> lossSubtypeList = Arrays.asList(1, 33, 34, 35, 36, 39, 40);

    // Filled in place by the row reader and left empty when no row matches.
    Map<InvoiceLineProduct, DTOLossChargesMonitor> result = new HashMap<InvoiceLineProduct, DTOLossChargesMonitor>();
    
    try {
      // Status IDs are written into the SQL as literals rather than bound, so they add no
      // placeholders of their own.
      long invoiceStatusSettledID =
          appServerCache.getStatusID("IN", "2", getSession().getLocale());
      
      long invoiceStatusUnsettledID =
          appServerCache.getStatusID("IN", "1", getSession().getLocale());
      
      
      // Built once and reused in both branches, so every row carries a NEXTBILLINGDAYID computed
      // against the same current day.
      String sqlForNextBillingDay = concatSqlStmtColumnForNextBillingDay(currentDayOfWeek);
      
      // The settled branch comes first. Its WHERE clause from getSqlStatement is extended with the
      // dialog filters, the latest-invoice condition (passed the settled status ID) and the
      // no-later-unsettled-invoice condition, all placed before the union keyword so they apply to
      // that branch only. The unsettled branch gets only the dialog filters. Union, not union all,
      // drops rows that are identical across the two branches.
      String sqlStatement =
          getSqlStatement(true, hasROUTESORTING, lossSubtypeList, invoiceStatusSettledID,
              invoiceStatusUnsettledID, sqlForNextBillingDay);
      
      // apply the filters from the dialog
      sqlStatement =
          sqlStatement
              + concatSqlStmtConditionForDialogFilters(plantNumberFromFilter, depotIdFromFilter,
                  routeNumberFromFilter, businessUnitID, customerID)
              + concatSqlStmtConditionForLossChargesAddedOnLastInvoice(invoiceStatusSettledID,
                  lossSubtypeList)
              + concatSqlStmtConditionNoFutureLossChargesAddedOnLastInvoice(invoiceStatusUnsettledID)
              + " union "
              + getSqlStatement(false, hasROUTESORTING, lossSubtypeList, invoiceStatusSettledID,
                  invoiceStatusUnsettledID, sqlForNextBillingDay)
              // apply the filters from the dialog
              + concatSqlStmtConditionForDialogFilters(plantNumberFromFilter, depotIdFromFilter,
                  routeNumberFromFilter, businessUnitID, customerID);
      
      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;

      // Each branch has three description subqueries with a LANGUAGE_ID placeholder (product,
      // size, finishing method), so the two-branch union needs six values, and all six take the
      // same language ID.
      for (int i = 1; i <= 6; i++)
        stmt.setLong(idx++, currlanguageID);

      rs = stmt.executeQuery();
      // Fetch size is a driver hint for the number of rows per round trip and does not change the
      // result.
      rs.setFetchSize(100);

      // Keys are new InvoiceLineProduct objects built for each row.
      getInvoiceLinesWithDTOFromRS(rs, hasROUTESORTING, currentDayOfWeek, result);
    } catch (Exception e) {
      // If the handler returns instead of throwing, the rows already added to result are still
      // returned.
      ExceptionHandlerServer.handle(e);
    } finally {
      // Closes the result set and statement; the connection belongs to Transaction and is not
      // closed here.
      DbUtils.close(rs, stmt);
    }
    
    return result;
  }

  /**
   * Maps each row to an InvoiceLineProduct with only IDs and a few values filled in, then reads
   * the remaining columns into its DTO. Reading is purely positional, so the index sequence must
   * follow the select list of getSqlStatement column for column.
   */
  private void getInvoiceLinesWithDTOFromRS(
      ResultSet rs, boolean hasROUTESORTING, int currentDayOfWeek, Map<InvoiceLineProduct, DTOLossChargesMonitor> invoiceLinesWithDTO)
      throws SQLException {
    InvoiceLineProduct line = null;
    while (rs.next()) {
      int index = 1;
      // Columns 1 to 7 hold the line ID, header ID, delivery customer ID, rent specification,
      // depreciation flag, header end date and subtype.
      line = new InvoiceLineProduct(rs.getLong(index++));
      line.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
      line.getInvoiceHeader().setCustomer(new Customer(rs.getLong(index++)));
      line.getInvoiceHeader().getCustomer().setGarmentRentSpecification(rs.getInt(index++));
      // 'Y' maps to true; any other value, including NULL, maps to false.
      line.getInvoiceHeader().getCustomer().setDepreciationLossCharge("Y".equals(rs.getString(index++)));
      line.getInvoiceHeader().setEndDate(rs.getDate(index++));
      line.setInvoiceLineSubType(rs.getLong(index++));
      // getLong returns 0 for SQL NULL, so wasNull right after the read decides whether a linked
      // object is created. The same pattern is used for size, finishing method, wearer employment,
      // reason code and product list entry.
      long id = rs.getLong(index++);
      line.setProduct(rs.wasNull() ? null : new Product(id));

      id = rs.getLong(index++);
      line.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));

      id = rs.getLong(index++);
      line.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));

      id = rs.getLong(index++);
      line.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
      // The wearer number is attached only when there is a wearer employment to hold it and the
      // column was not NULL; otherwise it is read and dropped to keep the index in step.
      long wearerNumber = rs.getLong(index++);
      if (line.getWearerEmployment() != null && !rs.wasNull()) {
        line.getWearerEmployment().setWearer(new Wearer());
        line.getWearerEmployment().getWearer().setWearerNumber(wearerNumber);
      }
      
      // getDouble yields 0.0 for NULL quantities, prices or amounts.
      line.setAdjustmentBilledQty(rs.getDouble(index++));
      line.setPrice(rs.getDouble(index++));
      line.setAmount(rs.getDouble(index++));
      line.setCredit("Y".equals(rs.getString(index++)));
      long reasonCodeId = rs.getLong(index++);
      line.setAdjustmentReason(rs.wasNull() ? null : new ReasonCode(reasonCodeId));
      
      // PLPCID comes from a subquery limited to one row; NULL means the customer has no product
      // list entry for this product.
      long plpcID = rs.getLong(index++);
      line.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
      
      // Read even when there is no product list entry, so that index moves past column 19 and
      // points at PRODUCT_CODE (column 20) when it is handed to the DTO builder.
      Date plpcEndDate = rs.getDate(index++);
      if (line.getProductListPerCustomer() != null) {
        line.getProductListPerCustomer().setDateInactive(plpcEndDate);
      } 
      
      // index is passed by value; the builder goes on reading from column 20, and the loop needs
      // only the returned DTO.
      DTOLossChargesMonitor dto = createDTOLossChargeMonitor(rs, hasROUTESORTING, currentDayOfWeek, line, index);

      // put replaces the value if the map already holds an equal key.
      invoiceLinesWithDTO.put(line, dto);
    }
  }

  /**
   * Fills the DTO from the descriptive columns that follow the invoice line columns, ending with
   * NEXTBILLINGDAYID, and turns that day number into a date relative to today.
   */
  private DTOLossChargesMonitor createDTOLossChargeMonitor(ResultSet rs, boolean hasROUTESORTING,
      int currentDayOfWeek, InvoiceLineProduct line, int index) throws SQLException {
    DTOLossChargesMonitor dto = new DTOLossChargesMonitor(line.getID());
    // The customer ID is copied from the line already built rather than read again.
    dto.setCustomerID(line.getInvoiceHeader().getCustomer().getID());
    dto.setProductCode(rs.getString(index++));
    dto.setProductDescription(rs.getString(index++));
    dto.setSizeCode(rs.getString(index++));
    dto.setSizeDescription(rs.getString(index++));
    dto.setFinishingMethodCode(rs.getString(index++));
    dto.setFinishingMethodDescription(rs.getString(index++));
    
    dto.setRouteNumber(rs.getInt(index++));
    dto.setRouteDescription(rs.getString(index++));
    
    // The column exists only when ROUTESORTING is on and must be skipped otherwise, or the depot
    // and all later columns would be read from the wrong positions.
    if (hasROUTESORTING) {
      dto.setRouteCode(rs.getString(index++));
    }
    
    dto.setDepotID(rs.getLong(index++));
    dto.setDepotCode(rs.getString(index++));
    dto.setDepotName(rs.getString(index++));
    dto.setCustomerNumber(rs.getLong(index++));
    dto.setCustomerName(rs.getString(index++));
    dto.setProcessingBUCode(rs.getString(index++));
    dto.setProcessingBUDescription(rs.getString(index++));
    dto.setInvoicingBUCode(rs.getString(index++));
    dto.setInvoicingBUDescription(rs.getString(index++));
    dto.setPlantCode(rs.getString(index++));
    dto.setPlantName(rs.getString(index++));
    
    dto.setWearerLockerNumber(rs.getString(index++));
    dto.setBank(rs.getString(index++));
    
    // This is the last column, so index is not advanced. NEXTBILLINGDAYID is 0 when the customer
    // has no billing delivery day (the NVL default), and getInt also returns 0 for NULL.
    int nextBillingDayID = rs.getInt(index);
    if (nextBillingDayID == 0) {
      dto.setNextBillingDate(null);
    } else if (nextBillingDayID > currentDayOfWeek) {
      dto.setNextBillingDate(Date.valueOf(LocalDate.now().plusDays(
          (long) nextBillingDayID - currentDayOfWeek)));
    } else {
      dto.setNextBillingDate(Date.valueOf(LocalDate.now().plusDays(
          7 - currentDayOfWeek + nextBillingDayID)));
    }
    return dto;
  }

  /**
   * Builds one union branch: the select list read by getInvoiceLinesWithDTOFromRS and
   * createDTOLossChargeMonitor, the joins from invoice header through delivery scheme and route to
   * depot, customer, business units and plant, and a WHERE clause for extended loss lines with
   * negative billed quantity. fromLastSettledInvoice only chooses which status ID goes into the
   * WHERE clause. The caller appends further conditions directly after the returned text, which
   * therefore has to end inside the WHERE clause.
   */
  private String getSqlStatement(boolean fromLastSettledInvoice, boolean hasROUTESORTING, List<Integer> lossSubtypeList,
      long invoiceStatusSettledID, long invoiceStatusUnsettledID, String sqlForNextBillingDay) {
    // Column order is the contract with the readers: 19 invoice line columns, then codes and
    // descriptions, route, the optional route code, depot, customer, business units, plant,
    // locker, bank, and NEXTBILLINGDAYID last. The inner joins through the delivery scheme, stop
    // and route drop lines whose customer has no stop on the scheme's day, and they can return a
    // line once per matching stop. The outer join keeps routes without a depot, whose depot
    // columns then read as 0 or null.
    return "select IL.INVOICELINE_ID,  "
    + "      IH.INVOICEHEADER_ID,  "
    + "      IH.DELTOCUSTOMER_LINK_ID,  "
    + "      C.GARMENTRENTSPECIFICATION,  "
    + "      C.DEPRECIATIONLOSSCHARGE,  "
    + "      IH.ENDDATE,  "
    + "      IL.INVOICELINESUBTYPE,  "
    + "      ILP.PRODUCT_LINK_ID,  "
    + "      ILP.SIZEDEFINITION_LINK_ID,  "
    + "      ILP.FINISHINGMETHOD_ID,  "
    + "      ILP.WEAREREMPLOYMENT_LINK_ID,  "
    + "      ILP.WEARERNUMBER,  "
    + "      IL.ADJUSTMENTBILLEDQTY,  "
    + "      IL.PRICE,  "
    + "      IL.AMOUNT,  "
    + "      IL.CREDIT,  "
    + "      IL.ADJUSTMENTREASON_ID,  "
    + "      (select PLPC.PRODUCTLISTPERCUSTOMER_ID " 
    + "         from PRODUCTLISTPERCUSTOMER PLPC "
    + "        where PLPC.PRODUCT_ID = ILP.PRODUCT_LINK_ID "
    + "          and PLPC.CUSTOMER_ID = C.CUSTOMER_ID "
    + "          and ROWNUM = 1) PLPCID, "
    + "      (select PLPC.DATEINACTIVE " 
    + "         from PRODUCTLISTPERCUSTOMER PLPC "
    + "        where PLPC.PRODUCT_ID = ILP.PRODUCT_LINK_ID "
    + "          and PLPC.CUSTOMER_ID = C.CUSTOMER_ID "
    + "          and ROWNUM = 1) PLPCDATEINACTIVE, "    
    + "      (select p.CODE "
    + "         from PRODUCT p "
    + "         where p.PRODUCT_ID = ilp.PRODUCT_LINK_ID) PRODUCT_CODE, "
    + "      (select pd.DESCRIPTION "
    + "         from PRODUCT_DESC pd "
    + "         where pd.PRODUCT_ID = ilp.PRODUCT_LINK_ID "
    + "           and pd.LANGUAGE_ID = ?) PRODUCT_DESC, "
    + "      (select sd.CODE "
    + "         from SIZEDEFINITION sd "
    + "         where sd.SIZEDEFINITION_ID = ilp.SIZEDEFINITION_LINK_ID) SIZE_CODE, "
    + "      (select sdd.DESCRIPTION "
    + "         from SIZEDEFINITION_DESC sdd "
    + "         where sdd.SIZEDEFINITION_ID = ilp.SIZEDEFINITION_LINK_ID "
    + "           and sdd.LANGUAGE_ID = ?) SIZE_DESC, "
    + "      (select fm.CODE "
    + "         from FINISHINGMETHOD fm "
    + "         where fm.FINISHINGMETHOD_ID = ilp.FINISHINGMETHOD_ID) FINISHING_METOD_CODE, "
    + "      (select fmd.DESCRIPTION "
    + "         from FINISHINGMETHOD_DESC fmd "
    + "         where fmd.FINISHINGMETHOD_ID = ilp.FINISHINGMETHOD_ID "
    + "           and fmd.LANGUAGE_ID = ?) FINISHING_METOD_DESC, "
    + "      R.ROUTENUMBER, "
    + "      R.DESCRIPTION, "
    + (hasROUTESORTING ? "R.ROUTECODE," : "")
    + "      D.DEPOT_ID, "
    + "      D.CODE, "
    + "      D.DESCRIPTION, "
    + "      C.CUSTOMERNUMBER, "
    + "      C.LEGALNAME, "
    + "      DEFBU.CODE, "
    + "      DEFBU.DESCRIPTION, "
    + "      INVBU.CODE, "
    + "      INVBU.DESCRIPTION, "
    + "      PLANT.CODE, "
    + "      PLANT.NAME, "
    + "      ILP.WEARERLOCKER, "
    + "      ILP.WEARERBANK, "
    + sqlForNextBillingDay
    + "  from INVOICEHEADER IH "
    
    + "  join INVOICELINE IL "
    + "    on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "

    + "  left outer join INVOICELINEPRODUCT ILP "
    + "    on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "

    + "  join CUSTOMERDELIVERYSCHEME CDS "
    + "    on CDS.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "

    + "  join DELIVERYSCHEME DS "
    + "    on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID "

    + "  join DELIVERYSCHEMESPERSTOP DSPS "
    + "    on DSPS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
    + "   and DSPS.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
    + "   and DSPS.DAY_ID = CDS.DAY_ID "

    + "  join ROUTESTOP RS "
    + "    on RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID "

    + "  join ROUTE R "
    + "    on R.ROUTE_ID = RS.ROUTE_ID "

    + "  left outer join DEPOT D "     
    + "    on D.DEPOT_ID = R.DEPOT_ID "

    + "  join CUSTOMER C "
    + "    on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "

    + "  join BUSINESSUNIT DEFBU "
    + "    on DEFBU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "

    + "  join BUSINESSUNIT INVBU "
    + "    on INVBU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID "

    + "  join PLANT "
    + "    on PLANT.PLANT_ID = DEFBU.PLANT_ID "

    + "where IH.STATUS_ID = " + (fromLastSettledInvoice ? invoiceStatusSettledID : invoiceStatusUnsettledID) + " "
    + "  and IL.INVOICELINETYPE_ID = 9 "
    + "  and " + pdInvoiceLine.getEquivalentINStatement("IL.INVOICELINESUBTYPE", lossSubtypeList, false) + " "
    + "  and IL.EXTEND = 'Y' "
    + "  and IL.ADJUSTMENTBILLEDQTY < 0 "
    + "  and (IL.CREDIT = 'Y' or IL.ADJUSTMENTBILLEDQTY < 0 or (IL.ADJUSTEDAMOUNT = 0 and IL.ADJUSTMENTREASON_ID is not null)) "
    + "  and IL.LOSSRECHARGECANCELTIMESTAMP is null";
  }

  /**
   * Returns a scalar subquery column, NEXTBILLINGDAYID. It holds the smallest billing delivery day
   * ('B', merchandise type 2) of the delivery customer after currentDayOfWeek; failing that, the
   * smallest such day at all, which falls in the following week; failing that, 0. Example: with
   * billing days 2 and 5, today 3 gives 5 and today 6 gives 2. The current day is written into the
   * text, so the column is fixed at build time.
   */
  private String concatSqlStmtColumnForNextBillingDay(int currentDayOfWeek) {
    return "(select NVL(NVL((select (min(CDD.DAY_ID)) "
    + "                        from CUSTOMERDELIVERYDAY CDD "
    + "                       where CDD.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
    + "                         and CDD.DELIVERYTYPE = 'B' "
    + "                         and CDD.DAY_ID > " + currentDayOfWeek + " "
    + "                         and CDD.TYPEOFMERCHADISE = 2), "
    + "                      (select min(CDD.DAY_ID) "
    + "                         from CUSTOMERDELIVERYDAY CDD "
    + "                        where CDD.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
    + "                          and CDD.DELIVERYTYPE = 'B' "
    + "                          and CDD.TYPEOFMERCHADISE = 2)), "
    + "                     0) "
    + "             from DUAL) as NEXTBILLINGDAYID";
  }

  /**
   * Appends one AND condition for each filter above 0; 0 or a negative value leaves that filter
   * out, and with all filters at 0 the result is empty. The plant filter checks the invoicing
   * business unit's plant, and the route filter also requires the route to equal the header's own
   * ROUTE_ID. Example: depot 12 and customer 40 alone give ' and D.DEPOT_ID = 12 and
   * IH.DELTOCUSTOMER_LINK_ID = 40'.
   */
  private String concatSqlStmtConditionForDialogFilters(long plantNumberFromFilter, long depotIdFromFilter,
      long routeNumberFromFilter, long businessUnitID, long customerID) {
    String concatSqlStmtDlgFilters = "";
    if (plantNumberFromFilter > 0)
      concatSqlStmtDlgFilters = concatSqlStmtDlgFilters + " and INVBU.PLANT_ID = " + plantNumberFromFilter;

    if (depotIdFromFilter > 0)
      concatSqlStmtDlgFilters = concatSqlStmtDlgFilters + " and D.DEPOT_ID = " + depotIdFromFilter;

    if (routeNumberFromFilter > 0)
      concatSqlStmtDlgFilters = concatSqlStmtDlgFilters + " and R.ROUTE_ID = IH.ROUTE_ID "
          + "                        and R.ROUTENUMBER = " + routeNumberFromFilter;

    if (customerID > 0)
      concatSqlStmtDlgFilters = concatSqlStmtDlgFilters + " and IH.DELTOCUSTOMER_LINK_ID = "
          + customerID;
    
    if (businessUnitID > 0)
      concatSqlStmtDlgFilters = concatSqlStmtDlgFilters + " and INVBU.BUSINESSUNIT_ID = "
          + businessUnitID;
    
    return concatSqlStmtDlgFilters;
  }
  
  /**
   * Keeps only rows whose header has the latest invoice date among that delivery customer's
   * invoices in the given status that carry an extended loss line with negative billed quantity.
   * Only invoices dated within the last 30 days count. The caller passes the settled status ID. If
   * no such invoice falls within 30 days, max returns NULL, the equality is never true, and the
   * customer adds no rows to this branch.
   */
  private String concatSqlStmtConditionForLossChargesAddedOnLastInvoice(long invoiceStatusUnsettledID, List<Integer> lossSubtypeList) {
    return " and IH.INVOICEDATE = (select max(IHE.INVOICEDATE) "       
    + "        from INVOICEHEADER IHE "       
    + "        join INVOICELINE ILI on ILI.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID "      
    + "       where IHE.DELTOCUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID "    
    + "         and IHE.STATUS_ID = " + invoiceStatusUnsettledID + " "  
    + "         and ILI.INVOICELINETYPE_ID = 9 "
    + "         and " + pdInvoiceLine.getEquivalentINStatement("ILI.INVOICELINESUBTYPE", lossSubtypeList, false) + " "
    + "         and ILI.EXTEND = 'Y' "    
    + "         and ILI.ADJUSTMENTBILLEDQTY < 0 "  
    + "         and IHE.INVOICEDATE > sysdate - 30)";
  }
  
  /**
   * Drops a row when a later-dated invoice in the given status (the caller passes the unsettled
   * ID) for the same delivery customer has an extended loss line of the same subtype for the same
   * wearer employment, product, size and finishing method. Because SQL equality with NULL is never
   * true, a line with any of those four columns NULL is never dropped by this test.
   */
  private String concatSqlStmtConditionNoFutureLossChargesAddedOnLastInvoice(long invoiceStatusUnsettledID) {
    return " and not exists (" 
    + "        select 1 " 
    + "         from INVOICEHEADER FUTURE_IH "
    + "         join INVOICELINE FUTURE_IL on FUTURE_IL.INVOICEHEADER_ID = FUTURE_IH.INVOICEHEADER_ID "
    + "         join INVOICELINEPRODUCT FUTURE_ILP on FUTURE_ILP.INVOICELINE_ID = FUTURE_IL.INVOICELINE_ID "
    + "        where FUTURE_IH.DELTOCUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID "
    + "          and FUTURE_IH.STATUS_ID = " + invoiceStatusUnsettledID + " "
    + "          and FUTURE_IL.INVOICELINETYPE_ID = 9 "
    + "          and FUTURE_IL.INVOICELINESUBTYPE = IL.INVOICELINESUBTYPE "
    + "          and FUTURE_IL.EXTEND = 'Y' "
    + "          and FUTURE_ILP.WEAREREMPLOYMENT_LINK_ID = ILP.WEAREREMPLOYMENT_LINK_ID "
    + "          and FUTURE_ILP.PRODUCT_LINK_ID = ILP.PRODUCT_LINK_ID "
    + "          and FUTURE_ILP.SIZEDEFINITION_LINK_ID = ILP.SIZEDEFINITION_LINK_ID "
    + "          and FUTURE_ILP.FINISHINGMETHOD_ID = ILP.FINISHINGMETHOD_ID "
    + "          and FUTURE_IH.INVOICEDATE > IH.INVOICEDATE)";
  }
  
  /**
   * Returns wearer inventories of the given customers, ordered by customer ID. It includes those
   * whose wearer or inventory inactive date has passed and, when both auto flags exist,
   * still-active inventories with at least one item carrying a bound flag. The SQL is a WITH
   * query: VW1_WEARERINVEMP holds one row per inventory with counts and dates, while VW2_UNIQUE
   * and VW3_NONUNIQUE hold flagged unique and non-unique items. updateBasedOnStay limits
   * unique-item counts by stay.
   */
  public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoiceForLossChargeMonitor(
      List<Long> customerIDs, boolean updateBasedOnStay) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
     
      // When the setting is 1, the query gains the columns CALC1, CALC3 and CALC4 and, in the
      // flagged branch, eight more placeholders; any other value leaves them out.
      int chargeLossForDecreaseMax =
          systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
      
      // Either flag may be null. Without the replacement flag, the REPLACEFLAGSTART columns become
      // NULL literals with no placeholders, and the flagged branch is built only when both flags
      // exist.
      Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
      
      Flag autoDecreaseMaxInventoryFlag =
          appServerCache.getAutoFlag(7);

      // VW1 columns must stay in the order the outer selects list them, and the literal CALC
      // columns keep VW1's width equal to the flagged branch. CIRINV counts unique items in the
      // first bound status that are not customer owned, have no loss charge invoice line, are not
      // charged for loss and are not free extras, plus non-unique items that are neither charged
      // for loss nor free.
      String withSqlStatement = "with VW1_WEARERINVEMP as (" 
      + "select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, "
      + "       WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, (select count(U1.UNIQUEITEM_ID) " 

      + (updateBasedOnStay ? "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
          + "   where u1.uniqueitem_id = u2.uniqueitem_id\n" + "     and u2.status_id = ?\n"
          + "     and u2.customerowned = 'N'\n" + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
          + "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
          + "     and u1.chargedforloss = 'N'\n" + "     and u2.stay_id = s.stay_id\n"
          + "     and s.staytype = 1\n" + "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"
          + "     and u1.freeextragarment = 'N' \n" :
            "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
            + "   where u1.uniqueitem_id = u2.uniqueitem_id\n" 
            + "     and u2.status_id = ?\n"
            + "     and u2.customerowned = 'N'\n" 
            + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
            + "     and u1.chargedforloss = 'N'\n" 
            + "     and u2.stay_id = s.stay_id\n"
            + "     and u1.freeextragarment = 'N' \n")

      + " and U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID and U1.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) + "

      + "(select count(A.NONUNIQUEITEM_ID) " + "   FROM NONUNIQUEITEM A\n"
      + "   WHERE A.chargedforloss = 'N'\n" + "   AND A.freeitem = 'N' "
      + " and A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID ) CIRINV, "

      + (chargeLossForDecreaseMax == 1 ? " 0 CALC1," : "")

      + " WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, "
      + " WEARER.DATEACTIVE WEARERDTACTIVE, WEARER.DATEINACTIVE WEARERDTINACTIVE, "
      + " WINV.DATEACTIVE WINVDTACTIVE, WINV.DATEINACTIVE WINVDTINACTIVE, "

      // subquery for loss qty
      + "(select count(1) " + " from UNIQUEITEM U, UNIQUEITEMNONPOOL UN "
      + "where UN.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
      + "and UN.CHARGEDFORLOSS = 'Y' " + "and U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID "
      + (updateBasedOnStay ? "and U.STAY_ID = " + getStayAtCustomerID() : "")
      + " and U.STATUS_ID = " + getStatusInCircID() + ") +  "
      + "(select count(1) from NONUNIQUEITEM NU "
      + "where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " + " and NU.CHARGEDFORLOSS = 'Y') LOSSCOUNT, "

      + " 0 CALC2,"

      + (autoReplacementFlag != null ?
          "(select max(UIF.STARTDATE) "
          + "      from UNIQUEITEMNONPOOL UINP "
          + "      join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
          + "      join UNIQUEITEMFLAG UIF on UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
          + "      where UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
          + "        and UIF.FLAG_ID = ? " 
          + ") " : " null") + " REPLACEFLAGSTARTUI,"

      + (autoReplacementFlag != null ? 
          "(select max(NUI.FLAGSTARTDATE) " 
          + "      from NONUNIQUEITEM NUI "
          + "      where NUI.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
          + "        and NUI.FLAG_ID = ?" 
          + ")" : " null") + " REPLACEFLAGSTARTNUI,"

      + (chargeLossForDecreaseMax == 1 ? "null CALC3, null CALC4," : "")

      + " null CALC5, 0 CALC6, WEARER.CUSTOMER_ID from WEARERINVENTORY WINV, WEARER, FINISHINGMETHOD FM, "
          + "WEAREREMPLOYMENT WEMP where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and  "
          + "WEMP.WEARER_ID = WEARER.WEARER_ID and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID and "
          + PersistenceDelegate.prepareConditionsForSqlInSplitted("WEARER.CUSTOMER_ID", customerIDs.size()) + ")";
      
      // VW2 and VW3 are defined, and referenced, only when both flags exist. Each of their FLAG_ID
      // lists has three placeholders, bound as the replacement flag, -1 and the decrease flag.
      if (autoReplacementFlag != null && autoDecreaseMaxInventoryFlag != null) {
        withSqlStatement = withSqlStatement 
          + ", VW2_UNIQUE as (select UINP.WEARERINVENTORY_ID, UINP.WEAREREMPLOYMENT_ID, "
          + "UI.UNIQUEITEM_ID, UIF.FLAG_ID, UIF.STARTDATE " 
          + " FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, VW1_WEARERINVEMP VW1, "
          + (updateBasedOnStay ?  "STAY S, " : "" ) + " UNIQUEITEMFIXEDINFO UIFI "
          + " where UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
          + " and UINP.WEARERINVENTORY_ID = VW1.WEARERINVENTORY_ID "
          + " and UINP.WEAREREMPLOYMENT_ID = VW1.WEAREREMPLOYMENT_ID "
          + (updateBasedOnStay ? " and UI.STAY_ID = S.STAY_ID "
                               + " and S.STAYTYPE = 1 "
                               + " and S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )" : "")
          + " and UI.STATUS_ID = ? "
          + " and  UI.CUSTOMEROWNED = 'N' and UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID and UIF.FLAG_ID in ( ?, ? , ?) "
          + "and UIF.STARTDATE <= sysdate and UINP.CHARGEDFORLOSS = 'N' "
          + " and  UIFI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID "
          + "and NVL(UIFI.LOSSCHARGEINVOICELINE_ID, 0) = 0), "
          + " VW3_NONUNIQUE as (select A.WEARERINVENTORY_ID, A.NONUNIQUEITEM_ID, A.FLAG_ID, "
          + "A.FLAGSTARTDATE from NONUNIQUEITEM A, VW1_WEARERINVEMP VW1 "
          + " where A.WEARERINVENTORY_ID = VW1.WEARERINVENTORY_ID and "
          + "A.FLAG_ID in ( ?, ? , ?) and A.FLAGSTARTDATE <= sysdate and A.CHARGEDFORLOSS = 'N') ";
      }

      // The first branch takes every inventory whose wearer or inventory inactive date is not
      // after sysdate straight from VW1.
      withSqlStatement = withSqlStatement + " select WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, "
          + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CIRINV, LOSSCOUNT, "
          + (chargeLossForDecreaseMax == 1 ? "CALC1," : "")
          + " WEARER_ID, WEARERNUMBER, FULLNAME, "
          + "WEARERDTACTIVE, WEARERDTINACTIVE, WINVDTACTIVE, WINVDTINACTIVE, CALC2, REPLACEFLAGSTARTUI, "
          + "REPLACEFLAGSTARTNUI, "
          + (chargeLossForDecreaseMax == 1 ? "CALC3, CALC4," : "")
          + " CALC5, 0 CALC6, CUSTOMER_ID from VW1_WEARERINVEMP "
          + "where (WEARERDTINACTIVE <= sysdate or WINVDTINACTIVE <= sysdate) ";

      
      if (autoReplacementFlag != null && autoDecreaseMaxInventoryFlag != null) {
        // Each use of either fragment adds two FLAG_ID placeholders. The fragments are used six
        // times, or ten when CHARGELOSSFORDECREASEMAX is 1, so the binder supplies 12 or 20 values
        // for them, pair by pair in text order.
        String fromViewUI = " from VW2_UNIQUE VW2 where VW2.WEARERINVENTORY_ID = SECONDARY.WEARERINVENTORY_ID "
                 +  "and VW2.WEAREREMPLOYMENT_ID = SECONDARY.WEAREREMPLOYMENT_ID and VW2.FLAG_ID in (?,?) ";
        String fromViewNUI =  " from VW3_NONUNIQUE VW3 where VW3.WEARERINVENTORY_ID = SECONDARY.WEARERINVENTORY_ID "
            + " and VW3.FLAG_ID in (?, ?) ";
        
        // The second branch covers active inventories. Here CIRINV becomes the number of items
        // carrying the flags bound for that use, CALC1 (when present) a second such count, and the
        // start-date columns and CALC3/CALC4 the earliest flag start dates. Column count and order
        // must equal the first branch for union all.
        withSqlStatement = withSqlStatement 
            + " union all select WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, "
            + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, (select count(VW2.UNIQUEITEM_ID) "
            + fromViewUI + ") + (select count(VW3.NONUNIQUEITEM_ID) " + fromViewNUI + "), "
            + "LOSSCOUNT, "
            + (chargeLossForDecreaseMax == 1 ? "(select count(VW2.UNIQUEITEM_ID) " + fromViewUI + ")" 
                      + " + (select count(VW3.NONUNIQUEITEM_ID) " 
                      + fromViewNUI + "), " : "")
            + " WEARER_ID, WEARERNUMBER, FULLNAME, "  
            + " WEARERDTACTIVE, WEARERDTINACTIVE, WINVDTACTIVE, WINVDTINACTIVE, "
            + " 0 CALC2, (SELECT MIN(VW2.STARTDATE) " + fromViewUI
            + "),  (select min(VW3.FLAGSTARTDATE) " + fromViewNUI + "), "
            + (chargeLossForDecreaseMax == 1 ? 
                "(select min(VW2.STARTDATE) " + fromViewUI + ")," 
                + " (select min(VW3.FLAGSTARTDATE) " + fromViewNUI + "), " : "")
            + " null, 0, CUSTOMER_ID ";
            
        // Both inactive dates must be after sysdate, so no inventory appears in both branches, and
        // an inventory with a NULL inactive date is in neither. Only inventories with at least one
        // matching flagged item are kept.
        withSqlStatement = withSqlStatement 
            + " from VW1_WEARERINVEMP SECONDARY "
            + "where SECONDARY.WEARERDTINACTIVE > sysdate and SECONDARY.WINVDTINACTIVE > sysdate "
            + "and ((select count(VW2.UNIQUEITEM_ID) " 
            + fromViewUI
            + ") + (SELECT COUNT(vw3.NONUNIQUEITEM_ID) " + fromViewNUI + ") > 0 ) ";
      }
      // The ordering applies to the whole union. Rows of one wearer employment need not be
      // adjacent, which affects how the reader groups them.
      withSqlStatement += " order by CUSTOMER_ID";

      stmt = con.prepareStatement(withSqlStatement);

      bindVariablesToSTMTForLossChargeMonitor(customerIDs, stmt, 
          chargeLossForDecreaseMax, autoReplacementFlag, autoDecreaseMaxInventoryFlag);

      rs = stmt.executeQuery();
      rs.setFetchSize(100);

      // true selects the reader layout that includes CALC1, CALC3 and CALC4.
      return getWearerInventoryFromRS(rs, chargeLossForDecreaseMax == 1);

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Reached only when the handler returns after an SQL error.
    return new ArrayList<>();
  }

  /**
   * Binds values in the order their placeholders appear in the text built by
   * getOldWearerInvOrWithReplacedItemsToInvoiceForLossChargeMonitor, so any change to that text
   * must be mirrored here. Example with both flags, setting 1 and two customers: 1 status, 2
   * replacement flags, 2 customer IDs, 1 status plus 6 flags for VW2 and VW3, and 20 for the
   * reused fragments, 32 in all; with the setting at 0 it is 24.
   */
  private void bindVariablesToSTMTForLossChargeMonitor(List<Long> customerIDs,
      PreparedStatement stmt, int chargeLossForDecreaseMax, Flag autoReplacementFlag,
      Flag autoDecreaseMaxInventoryFlag) throws SQLException {
    
    int index =  1;
    // The first placeholder in VW1 is u2.status_id in the CIRINV subquery.
    stmt.setLong(index++, getStatusInCircID());
    // These are the two REPLACEFLAGSTART subqueries, present only when the replacement flag
    // exists.
    if(autoReplacementFlag != null) {
      stmt.setLong(index++, autoReplacementFlag.getID()); //UIF.FLAG_ID = ?" 
      stmt.setLong(index++, autoReplacementFlag.getID()); //NUI.FLAG_ID = ?" 
    }
    
    // Customer IDs are bound in list order where the customer condition stands in VW1.
    for (Long customerid : customerIDs) {
      stmt.setLong(index++, customerid);
    }

    if (autoReplacementFlag != null && autoDecreaseMaxInventoryFlag != null) {
      stmt.setLong(index++, getStatusInCircID()); //UI.STATUS_ID = ?
      
      //VW2
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      stmt.setLong(index++, -1); //Dummy Flag
      stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID()); //Flag
      
      //VW3
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      stmt.setLong(index++, -1); //Dummy Flag
      stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID()); //Flag
      
      //used by COUNT SELECT
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      // CIRINV of the second branch: the unique and non-unique fragments each take the replacement
      // flag paired with -1.
      stmt.setLong(index++, -1); //Dummy Flag
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      stmt.setLong(index++, -1); //Dummy Flag

      // CALC1 count: the decrease flag paired with -1, for both fragments.
      if (chargeLossForDecreaseMax == 1) {
        stmt.setLong(index++, -1); //Dummy Flag
        stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID()); //Flag
        //VW3
        stmt.setLong(index++, -1); //Dummy Flag
        stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID()); //Flag
      }

      //used by MIN SELECT
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      stmt.setLong(index++, -1); //Dummy Flag
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      stmt.setLong(index++, -1); //Dummy Flag
      
      // CALC3 and CALC4, the earliest decrease-flag dates, present only when the setting is 1.
      if (chargeLossForDecreaseMax == 1) {
        stmt.setLong(index++, -1); //Dummy Flag
        stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID()); //Flag
        //VW3
        stmt.setLong(index++, -1); //Dummy Flag
        stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID()); //Flag
      }
      
      //TOTAL IN COND
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      
      // The WHERE count of the second branch. With the setting at 1 it matches either flag;
      // otherwise it matches only the replacement flag, paired with -1.
      if (chargeLossForDecreaseMax == 1) {
        stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID()); //Flag
      } else {
        stmt.setLong(index++, -1); //Dummy Flag
      }
      
      stmt.setLong(index++, autoReplacementFlag.getID()); //Flag
      
      if (chargeLossForDecreaseMax == 1) {
        // This is the last placeholder, so index is not advanced.
        stmt.setLong(index, autoDecreaseMaxInventoryFlag.getID()); //Flag
      } else {
        stmt.setLong(index, -1); //Dummy Flag
      }
    }
  }
  
  /**
   * Maps rows of the wearer-inventory query by position. The layout depends on
   * selectDecreaseInventory, which adds CALC1 after LOSSCOUNT and CALC3 and CALC4 after the
   * replacement start dates. Consecutive rows with the same wearer employment ID share one
   * WearerEmployment and Wearer object, built from the first such row.
   */
  private List<WearerInventory> getWearerInventoryFromRS(ResultSet rs, boolean selectDecreaseInventory) throws SQLException {
    List<WearerInventory> wearerInventoryList = new ArrayList<>();
    long lastWEmpID = -1;
    WearerEmployment wEmp = null;
    WearerInventory wInv = null;
    
    while (rs.next()) {
      // Columns 1 and 2 (inventory and employment IDs) are read by number, so sequential reading
      // starts at column 3.
      int idx = 3;
      wInv = new WearerInventory(rs.getLong(1));
      wInv.setProduct(new Product(rs.getLong(idx++)));
      wInv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
      wInv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
      // CIRINV holds counted items in the first branch and flagged items in the second branch.
      wInv.setCircInventory(rs.getInt(idx++));
      wInv.setLossChargedQty(rs.getInt(idx++));
      if (selectDecreaseInventory) {
        wInv.setDecreaseInventory(rs.getInt(idx++));
      }
      
      // Grouping depends on row order. Because the query sorts only by customer ID, an employment
      // whose rows are not adjacent gets a separate object for each run.
      long wEmpID = rs.getLong(2);
      if (lastWEmpID != wEmpID) {
        lastWEmpID = wEmpID;
        wEmp = new WearerEmployment(wEmpID);              
        wEmp.setWearer(new Wearer(rs.getLong(idx++)));
        wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
        wEmp.getWearer().setFullName(rs.getString(idx++));
        
        wEmp.getWearer().setDateActive(rs.getDate(idx++));
        wEmp.getWearer().setDateInactive(rs.getDate(idx++));
      } else {
        // Skips the wearer ID, number, name and the two wearer dates so that idx lands on the
        // inventory dates.
        idx++;
        idx++;
        idx++;
        idx++;
        idx++;
      }
      
      wInv.setDateActive(rs.getDate(idx++));
      wInv.setDateInActive(rs.getDate(idx++));
      // Reads CALC2, which both branches select as 0.
      wInv.setReturnedQty(rs.getInt(idx++));
      wInv.setWearerEmployment(wEmp);
      
      
      // Reads REPLACEFLAGSTARTUI and REPLACEFLAGSTARTNUI.
      idx = setDummyFlagStartDate(rs, idx, wInv);
      
      idx = setDummyFlagDecreaseStartDate(rs, selectDecreaseInventory, idx, wInv); 
      
      idx++;// CALC5 is not used
      
      // Reads CALC6, which both branches select as 0.
      wInv.setCircInvCOG(rs.getInt(idx++));
      // CUSTOMER_ID is the last column, so idx is not advanced; it is set on the wearer for every
      // row.
      wInv.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(idx)));
      
      wearerInventoryList.add(wInv);
    }

    return wearerInventoryList;
  }

  /**
   * Reads CALC3 and CALC4 when they are present and stores the earlier non-null one, or
   * ABSDateUtils.getABSMaxDate when both are null. Without the decrease columns it reads nothing,
   * returns idx unchanged and leaves the decrease start date unset.
   */
  private int setDummyFlagDecreaseStartDate(ResultSet rs, boolean selectDecreaseInventory, int idx,
      WearerInventory wInv) throws SQLException {
    if (selectDecreaseInventory) {
      Date minDecreaseFlagU = rs.getDate(idx++);
      if (rs.wasNull())
        minDecreaseFlagU = null;

      Date minDecreaseFlagNU = rs.getDate(idx++);
      if (rs.wasNull())
        minDecreaseFlagNU = null;

      Date minDecreaseDate = null;
      if (minDecreaseFlagU == null) {
        minDecreaseDate = minDecreaseFlagNU;
      } else if (minDecreaseFlagNU == null) {
        minDecreaseDate = minDecreaseFlagU;
      } else {
        // Ties go to the unique-item date, which is the same day either way.
        minDecreaseDate =
            ABSDateUtils.compareSQLDates(minDecreaseFlagU, minDecreaseFlagNU) <= 0 ? minDecreaseFlagU
                : minDecreaseFlagNU;
      }

      wInv.setDummyFlagDecreaseStartDate(minDecreaseDate != null ? minDecreaseDate
          : ABSDateUtils.getABSMaxDate());
    }
    return idx;
  }

  /**
   * Reads the two replacement start dates (unique and non-unique items) and stores the earlier
   * one. When both are missing, it stores ABSDateUtils.getABSMaxDate, so the value is never null.
   * Example: with only the non-unique date present, that date is used.
   */
  private int setDummyFlagStartDate(ResultSet rs, int idx, WearerInventory wInv) throws SQLException {
    Date minFlagU = rs.getDate(idx++);
    if (rs.wasNull()) {
      minFlagU = null;
    }

    Date minFlagNU = rs.getDate(idx++);
    if (rs.wasNull()) {
      minFlagNU = null;
    }

    Date minDate = null;
    if (minFlagU == null) {
      minDate = minFlagNU;
    } else if (minFlagNU == null) {
      minDate = minFlagU;
    } else {
      minDate =
          ABSDateUtils.compareSQLDates(minFlagU, minFlagNU) <= 0 ? minFlagU : minFlagNU;
    }

    wInv.setDummyFlagStartDate(minDate != null ? minDate : ABSDateUtils.getABSMaxDate());
    return idx;
  }

  /**
   * Returns the inventories of one customer's wearers with positive WINV.CIRCINVENTORY, ordered by
   * wearer employment. It can be limited to those active on invoiceDate and outside a temporary
   * rent stop, to those matching the product, size (or specialSizeID) and finishing method of ilp,
   * and, when needForRent is false, to those not covered by an active product list entry of the
   * customer.
   */
  public List<WearerInventory> getWearerInvToInvoiceForLossChargeMonitor(long customerID,
      Date invoiceDate, boolean alsoTemporaryRentStop, boolean countItemsInCirculation,
      InvoiceLineProduct ilp, long specialSizeID, boolean needForRent)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      
      // The default count column is the stored circulation inventory, with no placeholder.
      // countItemsInCirculation replaces it with a live count restricted to type 1 stays with
      // listed stay numbers; otherwise, when needForRent is false, with a live count over any
      // stay. Both count variants carry one status placeholder, which the binder supplies under
      // the same condition.
      String sqlForCircInv = " WINV.CIRCINVENTORY, ";

      if (countItemsInCirculation) {
        sqlForCircInv =
            " (select count(U1.UNIQUEITEM_ID) \n"
                + "   from uniqueitemnonpool u1, uniqueitem u2, stay s, "
                + "uniqueitemfixedinfo uifi\n" + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
                + "     and u2.status_id = ?\n" + "     and u2.customerowned = 'N'\n"
                + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
                + "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" // check for uniqueitemfixedinfo
                                                                          // data content
                + "     and u1.chargedforloss = 'N'\n" + "     and u2.stay_id = s.stay_id\n"
                + "     and s.staytype = 1\n"
                + "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"
                + "     and u1.freeextragarment = 'N' \n"
                + " and U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) + "

                +

                "(select count(A.NONUNIQUEITEM_ID) " + "   FROM NONUNIQUEITEM A\n"
                + "   WHERE A.chargedforloss = 'N'\n" + "   AND A.freeitem = 'N' "
                + " and A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) CIRINV, ";
      } else if (!needForRent) {
        sqlForCircInv = " (select count(U1.UNIQUEITEM_ID) \n"
            + "   from uniqueitemnonpool u1, uniqueitem u2, stay s, "
            + "uniqueitemfixedinfo uifi\n" + "   where u1.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and u2.status_id = ?\n" + "     and u2.customerowned = 'N'\n"
            + "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
            + "     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" // check for uniqueitemfixedinfo
                                                                      // data content
            + "     and u1.chargedforloss = 'N'\n" + "     and u2.stay_id = s.stay_id\n"
            + "     and u1.freeextragarment = 'N' \n"
            + " and U1.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) + "

            +

            "(select count(A.NONUNIQUEITEM_ID) " + "   FROM NONUNIQUEITEM A\n"
            + "   WHERE A.chargedforloss = 'N'\n" + "   AND A.freeitem = 'N' "
            + " and A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID) CIRINV, ";
      }

      // count loss items
      String sqlSubSelectLossQty =
          " (select count(1) " + "             from UNIQUEITEM U, UNIQUEITEMNONPOOL UN "
              + "            where UN.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
              + "              and UN.CHARGEDFORLOSS = 'Y' "
              + "              and U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID " + "and U.STAY_ID = "
              + getStayAtCustomerID() + " " + "             and U.STATUS_ID = "
              + getStatusInCircID() + ") + " + "         (select count(1) "
              + "             from NONUNIQUEITEM NU "
              + "            where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
              + "              and NU.CHARGEDFORLOSS = 'Y') LOSSCOUNT, ";

      // Column order is inventory ID, product, size, finishing method, count, LOSSCOUNT,
      // employment ID, five wearer columns, then the inventory dates, the order
      // getWInvFromRSForLossChargeMonitor reads. LOSSCOUNT takes its stay and status IDs as
      // literals.
      String sqlStatement =
          "select  WINV.WEARERINVENTORY_ID, WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID,"
              + sqlForCircInv + sqlSubSelectLossQty
              + " WINV.WEAREREMPLOYMENT_ID, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.DATEACTIVE, "
              + "W.DATEINACTIVE, WINV.DATEACTIVE, WINV.DATEINACTIVE "
              + " from WEARERINVENTORY WINV, WEARER W, WEAREREMPLOYMENT WEMP, FINISHINGMETHOD FM " ;
      
      // Each optional block ends with 'and', so the fixed CIRCINVENTORY condition always completes
      // the WHERE clause.
      sqlStatement = sqlStatement + 
          " where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
              + "  and WEMP.WEARER_ID = W.WEARER_ID " 
              + "  and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "
              + "  and W.CUSTOMER_ID = ? and ";

      // A null invoiceDate skips all date checks, including the temporary rent stop test.
      if (invoiceDate != null) {
        sqlStatement += "W.DATEACTIVE <= ? "
            + "  and W.DATEINACTIVE >= ? "
            + "  and WINV.DATEACTIVE <= ? "
            + "  and WINV.DATEINACTIVE >= ? and";
        // An inventory passes when invoiceDate lies before the rent stop starts or after it ends,
        // or when no stop start date is set, because NVL then substitutes the same constant the
        // expression is compared with.
        if (!alsoTemporaryRentStop) {
          sqlStatement +=
              " (WINV.TEMPORARYRENTSTOPSTARTDATE > ? or "
                  + "      WINV.TEMPORARYRENTSTOPENDDATE < ? or "
                  + "      NVL(WINV.TEMPORARYRENTSTOPSTARTDATE, "
                  + "           TO_DATE('01/01/0001', 'dd/mm/yyyy')) = "
                  + "      TO_DATE('01/01/0001', 'dd/mm/yyyy')) and";
        }
      }
      sqlStatement += " WINV.CIRCINVENTORY > 0 ";
      
      // Applied only when ilp and all three of its references are set; the IDs go into the text as
      // literals, and specialSizeID is accepted as an alternative size.
      if (ilp != null && ilp.getProduct() != null && ilp.getSizeDefinition() != null
          && ilp.getFinishingMethod() != null) {
        sqlStatement +=
            " and WINV.PRODUCT_ID = " + ilp.getProduct().getID()
              + " and (WINV.SIZEDEFINITION_ID = " + ilp.getSizeDefinition().getID() 
              + " or WINV.SIZEDEFINITION_ID = " + specialSizeID + ")"
                     + " and WINV.FINISHINGMETHOD_ID = " + ilp.getFinishingMethod().getID();
      }
      
      // Excludes inventories whose product, finishing method and size (or specialSizeID) appear on
      // a product list entry of the customer active on invoiceDate; its three placeholders come
      // last.
      if (!needForRent) {
        sqlStatement += "and not exists (select PLPC.PRODUCTLISTPERCUSTOMER_ID "
            + "         from PRODUCTLISTPERCUSTOMER PLPC "
            + "        where PLPC.CUSTOMER_ID = W.CUSTOMER_ID "
            + "          and PLPC.PRODUCT_ID = WINV.PRODUCT_ID "
            + "          and PLPC.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID "
            + "          and (PLPC.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID or "
            + "              PLPC.SIZEDEFINITION_ID = ?) " //special size id
            + "          and PLPC.DATEACTIVE <= ? "
            + "          and PLPC.DATEINACTIVE >= ?)";
      }
      // Sorting by employment lets the reader share one WearerEmployment across adjacent rows.
      sqlStatement += " order by WINV.WEAREREMPLOYMENT_ID";

      stmt = con.prepareStatement(sqlStatement);

      bindVariablesToSTMT(customerID, invoiceDate, alsoTemporaryRentStop, countItemsInCirculation,
          needForRent, specialSizeID, stmt);

      rs = stmt.executeQuery();

      // An empty result gives an empty list.
      return getWInvFromRSForLossChargeMonitor(rs);

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return new ArrayList<>();
  }

  /**
   * Mirrors the placeholder order of the query text: the status for the count column, the
   * customer, four invoice dates for the active ranges, two for the rent stop test, then the
   * special size and two dates for the product list test. Example: countItemsInCirculation true,
   * invoiceDate set, alsoTemporaryRentStop false and needForRent true give 1 + 1 + 4 + 2 = 8
   * values.
   */
  private void bindVariablesToSTMT(long customerID, Date invoiceDate, boolean alsoTemporaryRentStop,
      boolean countItemsInCirculation, boolean needForRent, long specialSizeID, PreparedStatement stmt)
      throws SQLException {
    int idx = 1;

    // Matches the two cases in which the count column carries a status placeholder.
    if (countItemsInCirculation || !needForRent) {
      stmt.setLong(idx++, getStatusInCircID());
    }

    stmt.setLong(idx++, customerID);

    if (invoiceDate != null) {
      stmt.setDate(idx++, invoiceDate);
      stmt.setDate(idx++, invoiceDate);
      stmt.setDate(idx++, invoiceDate);
      stmt.setDate(idx++, invoiceDate);
      if (!alsoTemporaryRentStop) {
        stmt.setDate(idx++, invoiceDate);
        stmt.setDate(idx++, invoiceDate);
      }
    }
    if (!needForRent) {
      stmt.setLong(idx++, specialSizeID);
      stmt.setDate(idx++, invoiceDate);
      stmt.setDate(idx, invoiceDate);
    }
  }

  /**
   * Maps rows by position into inventories. Rows arrive sorted by wearer employment ID, so each
   * run of equal IDs shares one WearerEmployment, whose wearer fields come from the first row of
   * the run.
   */
  private List<WearerInventory> getWInvFromRSForLossChargeMonitor(ResultSet rs) throws SQLException {
    List<WearerInventory> wearerInventoryList = new ArrayList<>();
    long lastWEmpID = -1;
    WearerEmployment wEmp = null;
    WearerInventory wInv = null;
    while (rs.next()) {
      int idx = 1;
      wInv = new WearerInventory(rs.getLong(idx++));
      
      wInv.setProduct(new Product(rs.getLong(idx++)));
      wInv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
      wInv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
      wInv.setCircInventory(rs.getInt(idx++));
      wInv.setLossChargedQty(rs.getInt(idx++));
      
      long wEmpID = rs.getLong(idx++);
      if (lastWEmpID != wEmpID) {
        lastWEmpID = wEmpID;
        wEmp = new WearerEmployment(wEmpID);              
        wEmp.setWearer(new Wearer(rs.getLong(idx++)));
        wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
        wEmp.getWearer().setFullName(rs.getString(idx++));
        
        wEmp.getWearer().setDateActive(rs.getDate(idx++));
        wEmp.getWearer().setDateInactive(rs.getDate(idx++));
      } else {
        // Skips the five wearer columns already read for this employment.
        idx++;
        idx++;
        idx++;
        idx++;
        idx++;
      }
      
      wInv.setDateActive(rs.getDate(idx++));
      // This is the last column, so idx is not advanced.
      wInv.setDateInActive(rs.getDate(idx));
      
      wInv.setWearerEmployment(wEmp);
      
      wearerInventoryList.add(wInv);
    }
    return wearerInventoryList;
  }
  
  /**
   * Counts the items of one inventory already charged for loss: non-unique items plus unique
   * items, where updateBasedOnStay joins UNIQUEITEM to keep only unique items in the stay from
   * getStayAtCustomerID. It returns 0 when no row comes back, and also after an exception if the
   * handler returns.
   */
  public int getLossChargedQtyForLossChargesMonitor(long wearerInventoryID, boolean updateBasedOnStay)
      throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement;

    try {
      // The join and the stay condition are added together under updateBasedOnStay, so the
      // statement has four or five placeholders, matching the bindings below.
      sqlStatement = " select (select count(1) " 
                + "\n                     from NONUNIQUEITEM NUI " 
                + "\n                    where NUI.WEARERINVENTORY_ID = ? "
                + "\n                      and NUI.CHARGEDFORLOSS = ? ) + " 
                + "\n                  (select count(1) " 
                + "\n                     from UNIQUEITEMNONPOOL UINP " 
                + (updateBasedOnStay ? "  join UNIQUEITEM UI on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " 
                    : " ") 
                    + "\n                    where UINP.WEARERINVENTORY_ID = ? "
                + "\n                      and UINP.CHARGEDFORLOSS = ?  \n"
                + (updateBasedOnStay ? " and UI.STAY_ID = ?) " : " )")
                +  "            as TOTAL from DUAL";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;      
      stmt.setLong(idx++, wearerInventoryID);
      stmt.setString(idx++, "Y");

      stmt.setLong(idx++, wearerInventoryID);
      stmt.setString(idx++, "Y");
      if (updateBasedOnStay) {
        stmt.setLong(idx++, getStayAtCustomerID());
      }

      rs = stmt.executeQuery();            
      if (!rs.next())
        return 0;

      return rs.getInt(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }
  
  /**
   * Looks up the stay ID in the cache. On failure it logs the error and returns 0, and callers
   * then use 0 as the stay ID in their SQL.
   */
  private long getStayAtCustomerID() {
    long stayAtCustomerID = 0 ;
    try {
      stayAtCustomerID =
          appServerCache.getStayID(1, 20, getSession().getLocale());
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    return stayAtCustomerID;
  }
  
  /**
   * Looks up the unique-item status ID in the cache. On failure it logs the error and returns 0,
   * which callers then bind or write into their SQL in its place.
   */
  private long getStatusInCircID() {
    long statusInCircID = 0 ;
    try {
      statusInCircID = appServerCache.getStatusID("UI", "20", getSession().getLocale());
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    return statusInCircID;
  }
  
}

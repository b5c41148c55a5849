package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for packing notes: the soil count XML for the PDA, the export to DELNOTE, data for
 * external route optimization, and the stop reassignment that follows from it.
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Get the countsheet per stop per plant
   *
   * @param stop the stop
   * @param plant the plant
   * @param rc the route control giving the count date
   * @return the count data as XML, or an empty string
   * @throws ServerArchipelException
   */
  public String getSoilCountForPDAEU(Stop stop, Plant plant, RouteControl rc) throws ServerArchipelException {

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StringBuilder result = new StringBuilder("");
    boolean isSOILCOUNTINSTREVENEXCH = false;
    try {
      // Get system settings for SOILCOUNTINSTREVENEXCH
      try {
        isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
            "SOILCOUNTINSTREVENEXCH");
      } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e,
            getResourceBundle().getString("Error_setting") + "SOILCOUNTINSTREVENEXCH");
        isSOILCOUNTINSTREVENEXCH = false;
      }
      // When the plant setting is off or cannot be read, no connection is opened and an empty
      // string is returned.
      if (!isSOILCOUNTINSTREVENEXCH) {
        return "";
      }

      con = Transaction.getConnection();
      stmt = null;
      rs = null;
      String strSelect =
          " select distinct dp.description, d.departmentnumber , d.description , " +
              "  \n                dbp.distributionpointnumber, dbp.description, dbp.proofofvisitbarcode, " +
              "dbp.driverinstruction, " +
              " -1, \n                scl.soilcountline_id,  p.code, \n                pd.description, " +
              "sdd.description,  \n                fnd.description ,  \n                pg.code, p.product_id,\n " +
              "               fm.finishingmethod_id, sd.sizedefinition_id, dbp.distributionpoint_id ,  \n          " +
              "      pg.code, dp.signaturebarcode " +
              "     from  " +
              " productlistpercustomer plpc,deliverypoint dp, distributionpoint dbp, distributionpoint_link dpl, " +
              "department d,  customer c, stop s, \n           soilcountline scl, soilcount sc,  product_link pl, " +
              "sizedefinition_link sdl,  \n           product p \n             left outer join product_desc pd on " +
              "pd.product_id = p.product_id and pd.language_id = ? , \n           finishingmethod fm \n" +
              "             left outer join finishingmethod_desc fnd on fnd.finishingmethod_id = fm" +
              ".finishingmethod_id and \n                               fnd.language_id = ?, \n           " +
              "sizedefinition sd\n             left outer join sizedefinition_desc sdd on sdd.sizedefinition_id = sd" +
              ".sizedefinition_id and sdd.language_id = ?,  \n" +
              "           productsize ps left outer join provisiongroup pg on pg.provisiongroup_id = ps" +
              ".provisiongroup_id     \n     where \n          plpc.customer_id = c.customer_id and " +
              "          plpc.product_id = p.product_id and plpc.sizedefinition_id = sd.sizedefinition_id and " +
              "          plpc.finishingmethod_id = fm.finishingmethod_id and " +
              "          plpc.soilcountmethod = 1 and plpc.straightevenexchange = 'N' and " +
              "           dp.deliverypoint_id = dbp.deliverypoint_id and\n           dbp.distributionpoint_id = dpl" +
              ".distributionpoint_id and\n           dpl.distributionpoint_link_id = sc.distributionpoint_link_id and " +
              "  \n           sc.soilcount_id = scl.soilcount_id and \n           dbp.department_id = d.department_id " +
              "and \n           p.product_id = pl.product_id and \n           pl.product_link_id = scl" +
              ".product_link_id and                 \n           sd.sizedefinition_id = sdl.sizedefinition_id " +
              "and\n           scl.sizedefinition_link_id = sdl.sizedefinition_link_id and \n           scl" +
              ".finishingmethod_id = fm.finishingmethod_id  and \n           ps.product_id = p.product_id and \n   " +
              "        ps.sizedefinition_id = sd.sizedefinition_id  and \n           c.customer_id = d.customer_id " +
              "and s.customer_link_id = d.customer_id and s.stop_id = ? and             sc.countdate =  ? and" +
              "            not exists( select pnl.packingnoteline_id from packingnoteline pnl, packingnote pn \n     " +
              "            where pnl.product_id = p.product_id and\n                 pnl.finishingmethod_id = fm" +
              ".finishingmethod_id and pnl.sizedefinition_id = sdl.sizedefinition_link_id  and\n                 pn" +
              ".packingnote_id = pnl.packingnote_id and pn.distributionpoint_id  = dbp.distributionpoint_id and\n  " +
              "               pn.stop_id = ?)  and\n           not exists(select * from straightevenreturn str where " +
              "str.product_id = p.product_id and \n               str.sizedefinition_id = sd.sizedefinition_id and " +
              "str.finishingmethod_id = fm.finishingmethod_id and\n               str.distributionpoint_id = dp" +
              ".deliverypoint_id and str.distributionpoint_id = dbp.distributionpoint_id and\n               str." +
              "stop_id = ?) \n           order by 1, 2, 4";

      // The bind order follows the placeholders in the text: three language ids for the
      // left-joined description tables, then the stop, then the count date, then the stop twice
      // for the two not-exists subqueries.
      stmt = con.prepareStatement(strSelect);
      stmt.setLong(1, plant.getLanguage().getID());
      stmt.setLong(2, plant.getLanguage().getID());
      stmt.setLong(3, plant.getLanguage().getID());
      stmt.setLong(4, stop.getID());
      stmt.setDate(5, rc.getDrivingDate());
      stmt.setLong(6, stop.getID());
      stmt.setLong(7, stop.getID());

      rs = stmt.executeQuery();
      result = new StringBuilder(
          "<DelNotesData " + getNameValue("StopID", String.valueOf(stop.getID())) + "><Delnotes>");
      String departmentCode = "";
      long departmentNumber = -1;
      long consumptionPoint = -1;
      long deliveryNote = -2;
      long deliveryNoteLineID = -1;

      while (rs.next()) {
        // The grouping only works because the query orders by delivery point, department number
        // and distribution point (columns 1, 2, 4). Each change of a key closes every open element
        // below it and opens a new one.
        if (!departmentCode.equals(rs.getString(1))) {
          departmentNumber = -1;
          if (!departmentCode.isEmpty()) {
            result.append("</Lines></Delnte></Conspnt></Conspnts></Dpt></Dpts></Delpnt>");
          }
          departmentCode = rs.getString(1);
          result.append(
              "<Delpnt" + getNameValue("DD", rs.getString(1)) + getNameValue("SBC", rs.getString(20)) + "><Dpts>");
        }

        // A department change closes the open Conspnt and Delnte as well. Resetting
        // consumptionPoint to -1 makes the next block open a new Conspnt without closing it a
        // second time.
        if (departmentNumber != rs.getLong(2)) {
          consumptionPoint = -1;
          if (departmentNumber != -1) {
            result.append("</Lines></Delnte></Conspnt></Conspnts></Dpt>");
          }
          departmentNumber = rs.getLong(2);
          result.append("<Dpt" + getNameValue("Code", String.valueOf(departmentNumber)) + getNameValue("Desc",
              rs.getString(3)) + "><Conspnts>");
        }

        if (consumptionPoint != rs.getLong(4)) {
          // Resetting to -2 forces a new Delnte to open under the new consumption point, even
          // though column 8 is always -1.
          deliveryNote = -2;
          if (consumptionPoint != -1) {
            result.append("</Lines></Delnte></Conspnt>");
          }
          consumptionPoint = rs.getLong(4);
          result.append("<Conspnt" + getNameValue("Code", String.valueOf(consumptionPoint)) +
              getNameValue("Desc", rs.getString(5)) +
              getNameValue("POV", rs.getString(6)) +
              getNameValue("Instr", rs.getString(7)) +
              ">");
        }

        // Column 8 is the constant -1 in the select, so this block runs once per consumption point
        // and opens one Delnte with Nr -1. The starting value -2 is chosen so that the first row
        // always differs from -1.
        if (deliveryNote != rs.getLong(8)) {
          deliveryNoteLineID = -1;
          if (deliveryNote != -2) {
            result.append("</Lines></Delnte>");
          }
          deliveryNote = rs.getLong(8);
          result.append("<Delnte" + getNameValue("Nr", String.valueOf(-1)) + "><Lines>");
        }

        // The line ID is the soil count line id with a "*" prefix, for example "*1234". Delivered
        // and picked quantities are always written as 0.
        deliveryNoteLineID = rs.getLong(9);
        result.append("<Line" +
            getNameValue("ID", String.valueOf("*" + deliveryNoteLineID)) +
            getNameValue("Code",
                rs.getString(9) != null ? rs.getString(9) : "") +
            getNameValue("Desc", rs.getString(10) != null ? rs.getString(10) : "") +
            getNameValue("Size",
                rs.getString(11)) +
            getNameValue("Fin",
                rs.getString(12)) +
            getNameValue("DelQty", "0") +
            getNameValue("Pickqty", "0") +
            getNameValue("Tube", "") +
            getNameValue("Freq", "") +
            getNameValue("ProvGrp", rs.getString(16)) +
            "/>");

      }

      // The closing tags are written innermost first. Each one is guarded by its tracker's
      // starting value so that elements that were never opened are not closed.
      if (deliveryNote != -2) {
        result.append("</Lines></Delnte>");
      }
      if (consumptionPoint != -1) {
        result.append("</Conspnt>");
      }
      if (departmentNumber != -1) {
        result.append("</Conspnts></Dpt>");
      }
      if (!departmentCode.isEmpty()) {
        result.append("</Dpts></Delpnt>");
      }
      // Nothing was appended inside the loop when all four trackers still hold their starting
      // values, so the query returned no rows and the method returns an empty string instead of an
      // empty DelNotesData wrapper.
      if (deliveryNote == -2 && consumptionPoint == -1 && departmentNumber == -1 && departmentCode.isEmpty()) {
        result = new StringBuilder("");
      } else {
        result.append("</Delnotes></DelNotesData>");
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = new StringBuilder("");
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result.toString();
  }

  /**
   * Writes the packing notes for export to DELNOTE and returns how many were written
   *
   * @param plant the plant
   * @return the number of exported records, 0 on error
   */
  @Override
  public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter osw,
      FileWriter log) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long countRec = 0;
    try {
      String sqlStatement =
          "select  pn.deliverydate, c.customernumber," +
              "c.legacycustomernumber,\n" +
              "     ps.legacycode , p.code , \n" +
              "     pn.notenumber, sum(pnl.deliveredamount)\n" +
              " from packingnote pn , status st , businessunit b , packingnoteline pnl, productsize ps, \n" +
              "      deliverypoint dp ,  customer c, product p \n" +
              " where pn.status_id = st.status_id and st.statustype = ? and st.code = ? and\n" +
              "      pn.exported = ? and\n" +
              "      pn.processbusinessunit_id = b.businessunit_id and \n" +
              "      b.plant_id = ? and pnl.packingnote_id = pn.packingnote_id and\n" +
              "      ps.product_id = pnl.product_id and\n" +
              "      ps.sizedefinition_id = pnl.sizedefinition_id and\n" +
              "      dp.deliverypoint_id = pn.deliverypoint_id and\n" +
              "      dp.customer_id = c.customer_id and p.product_id = ps.product_id \n" +
              "  group by pn.deliverydate, " +
              " c.customer_id,c.customernumber,c.legacycustomernumber,\n" +
              "      pnl.product_id, pnl.sizedefinition_id , ps.legacycode, ps.product_id, p.code, pn.notenumber ";

      stmt = conn.prepareStatement(sqlStatement);
      // Only packing notes of status type PN with code 30 that are not yet exported ('N') for this
      // plant are selected.
      stmt.setString(1, "PN");
      stmt.setString(2, "30");
      stmt.setString(3, "N");
      stmt.setLong(4, plant.getID());
      rs = stmt.executeQuery();
      PackingNote pn = null;

      // One record is written per grouped row, that is per delivery date, customer, product size
      // and note number. Rows are counted, not distinct notes.
      while (rs.next()) {
        countRec += 1;
        pn = new PackingNote();
        pn.setDeliveryDate(rs.getDate(1));
        pn.setDeliveryPoint(new DeliveryPoint());
        pn.getDeliveryPoint().setCustomer(new Customer());
        pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(2));
        pn.getDeliveryPoint().getCustomer().setLegacyCustomerNumber(rs.getString(3));
        // Column 4 (legacy size code) goes into the reference number and column 5 (product code)
        // into the remark, because the export writer reads them from those fields.
        pn.setReferenceNumber(rs.getString(4));
        pn.setNoteNumber(rs.getLong(6));
        pn.setRemark(rs.getString(5));
        // The total is the summed delivered amount of the grouped lines.
        pn.setTotalAmount(rs.getDouble(7));
        ExportDeliveryNotes.writeLineinLogs(DateTimeFormatter.ofPattern("yyyyMMdd"), pn, osw, log);
      }
    } catch (Exception e) {
      // A failure returns 0, even if some records were already written to the stream.
      ExceptionHandlerServer.handle(e);
      countRec = 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return countRec;
  }

  @Override
  public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // This marks the notes with the same status (PN 30) and unexported flag that the export
      // query reads as exported. If this ran before the export, those notes would not be written.
      long printedPNStatusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
      String sqlStatement =
          " update packingnote " + "set exported = ?, " +
              "systemuser_id = ?, " +
              "timestamp = ? " +
              " where status_id = ? and  processbusinessunit_id in (select businessUnit_id from  businessunit b where" +
              " b.plant_id = ? and exported = ?)";
      stmt = conn.prepareStatement(sqlStatement);
      stmt.setString(1, "Y");
      stmt.setLong(2, getSysUserID());
      // The user and timestamp record who marked the notes and when.
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

      stmt.setLong(4, printedPNStatusID);
      stmt.setLong(5, plant.getID());
      stmt.setString(6, "N");
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  @Override
  public ArrayList getTransportArticlesForExternalRouteOptimization(long stopID, long languageID)
      throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    // A single date is taken for all four date bindings, so both subqueries compare against the
    // same day.
    Date currentdate = new java.sql.Date(System.currentTimeMillis());
    try {
      String sqlStatement =
          "select min(pn.packingnote_id), --pn.packingnote_id,\n"
              + "       count(pn.packingnote_id) deliveredQty , "
              + "\n       null deliveredQty,\n       null deliveredQty,\n"
              + "       ta.transportarticle_id,\n       ta.code,"
              + "\n       (select tad.description\n          from transportarticle_desc tad"
              + "\n         where tad.transportarticle_id = ta.transportarticle_id"
              + "\n           and tad.language_id = ?),"
              + "\n        min(sdl.dateactive), max(sdl.dateactive),"
              + "\n     --  pn.distributionpoint_id," + "\n       min(dp.distributionpointnumber),"
              + "        min(dp.description),"
              + "        'Y' isTransportArticle, " + "\n        0, "
              + "\n        null frequency "
              + "\n  from packingnote       pn,"
              + "\n       transportarticle  ta,"
              + "\n       distributionpoint dp,"
              + "\n       packingnoteline   pnl,"
              + "\n       product           p,      "
              + "\n       productlistperdistribpoint plpd, standarddeliveryline sdl"
              + "\n where pn.status_id not in (?, ?) " + "\n   and pn.transportarticle_id = ta.transportarticle_id" +
              "\n   and pn.distributionpoint_id = dp.distributionpoint_id" + "\n   and pn.stop_id = ? " +
              "\n   and pn.packingnote_id = pnl.packingnote_id" + "\n   and pnl.product_id = p.product_id" +
              "\n   and p.typeofmerchandise <> ? " + "\n   and pn.distributionpoint_id = plpd.distributionpoint_id" +
              "\n   and plpd.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id" +
              "\n group by " + "\n          -- pn.deliverypoint_id," +
              "\n          ta.transportarticle_id" + "\n          , ta.code" +
              // Non garment articles of the packing notes
              "\nUNION ALL"
              + "\nselect min(pn.packingnote_id)," + "\n       sum(pnlds.deliveredqty) ,"
              + "\n       sum(pnlns.deliveredqty) ,"
              + "\n       sum(pnl.deliveredamount) delAmount, "
              + "\n       p.product_id,"
              + "\n       p.code," + "\n       (select pd.description"
              + "\n          from product_desc pd" + "\n         where pd.product_id = p.product_id"
              + "\n           and pd.language_id = ? ),"
              + "\n       (select min(sdl.dateactive) "
              + "from  standarddeliveryline sdl, productlistperdistribpoint plpd "
              + "where   sdl.dateactive <= ? "
              + "\n                                                                                                           and sdl.dateinactive > ? "
              + "\n                                                                                                           and plpd" +
              ".productlistperdistribpoint_id = sdl.productlistperdistribpoint_id"
              + "\n                                                                                                            and plpd.product_id = p.product_id"
              + "\n        ),"
              + "\n        (select max(sdl.dateactive) "
              + "from  standarddeliveryline sdl, productlistperdistribpoint plpd "
              + "where   sdl.dateactive <= ? "
              + "\n                                                                                                           and sdl.dateinactive > ? "
              + "\n                                                                                                           and plpd" +
              ".productlistperdistribpoint_id = sdl.productlistperdistribpoint_id"
              + "\n                                                                                                            and plpd.product_id = p.product_id"
              + "\n        ),"
              + "\n     --  pn.distributionpoint_id," + "\n        min(dp.distributionpointnumber),"
              + "\n        min(dp.description),"
              + "\n      'N' isTransportArticle, "
              + "\n         ds.frequency,"
              + "\n       ds2.frequency "
              + "\n  from packingnote pn, packingnoteline pnl " +
              "           left outer join (packingnotelineperdelscheme pnlds left outer join deliveryscheme ds" +
              "\n                                         on pnlds.deliveryscheme_id=ds.deliveryscheme_id) " +
              "\n                                         on pnl.packingnoteline_id=pnlds.packingnoteline_id " +
              "\n           left outer join (pnlineperdelschemenonsee pnlns left outer join deliveryscheme ds2 " +
              "\n                                         on pnlns.deliveryscheme_id=ds2.deliveryscheme_id) " +
              "\n                                         on pnlns.packingnoteline_id=pnl.packingnoteline_id " +
              "\n        , product p, distributionpoint dp"
              + "\n where pn.status_id not in (?, ?) " +
              "\n   and pn.stop_id = ? " +
              "\n   and pn.packingnote_id = pnl.packingnote_id" +
              "\n   and pnl.product_id = p.product_id" +
              "\n   and pn.distributionpoint_id = dp.distributionpoint_id" +
              "\n   and p.typeofmerchandise = ? " +
              "-- non garm " +
              "\n group by p.product_id," +
              "\n          p.code," +
              "\n          --pn.packingnote_id," +
              "\n          ds.frequency, ds2.frequency " +
              "\n order by 6 " +
              "\n";
      stmt = conn.prepareStatement(sqlStatement);

      // Packing notes in status 40 or 60 of type PN are excluded from both parts of the query.
      long statusPNCancelled = appServerCache.getStatusID("PN", "40", getSession().getLocale());
      long statusPNPrepackingNote = appServerCache.getStatusID("PN", "60", getSession().getLocale());

      // The 14 bindings must follow the placeholder order in the UNION text. For the transport
      // article part these are language, two excluded statuses, stop and merchandise type 1. For
      // the second part they are language, the current date four times for the two date
      // subqueries, two statuses, stop and merchandise type 1. Adding a placeholder shifts every
      // binding after it.
      int i = 1;
      stmt.setLong(i++, languageID);
      stmt.setLong(i++, statusPNCancelled);
      stmt.setLong(i++, statusPNPrepackingNote);
      stmt.setLong(i++, stopID);
      stmt.setLong(i++, 1);

      stmt.setLong(i++, languageID);
      stmt.setDate(i++, currentdate);
      stmt.setDate(i++, currentdate);

      stmt.setDate(i++, currentdate);
      stmt.setDate(i++, currentdate);
      stmt.setLong(i++, statusPNCancelled);

      stmt.setLong(i++, statusPNPrepackingNote);
      stmt.setLong(i++, stopID);
      stmt.setLong(i++, 1);
      rs = stmt.executeQuery();
      int idx = 1;
      int qty = 0;
      PackingNote pn = null;
      // Each row becomes one PackingNote used as a carrier. The first branch of the UNION gives
      // transport articles, and the second gives non-garment products grouped by product and both
      // delivery scheme frequencies.
      while (rs.next()) {
        idx = 1;
        pn = new PackingNote(rs.getLong(idx++)); // 1
        // The quantity takes the first positive, non-null value from column 2 or 3. Otherwise
        // column 4 is used as it is. idx is always left on column 5. For a transport article row,
        // column 2 is the packing note count and columns 3 and 4 are null.
        qty = rs.getInt(idx++);
        if (!rs.wasNull() && qty > 0) {
          pn.setNoOfLockers(qty); // 2 redeemed qty
          idx++; // 3 sales product nb
          idx++; // 4 Del. Amount
        } else {
          qty = rs.getInt(idx++); // 3 sales product nb
          if (!rs.wasNull() && qty > 0) {
            pn.setNoOfLockers(qty);
            idx++; // 4 Del. Amount
          } else {
            pn.setNoOfLockers(rs.getInt(idx++)); // 4 Del. Amount
          }
        }
        pn.setTransportArticle(new TransportArticle(rs.getLong(idx++))); // 5
        pn.getTransportArticle().setCode(rs.getString(idx++)); // 6
        pn.getTransportArticle()
                .addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(idx++))); // 7
        pn.setProductionDate(rs.getDate(idx++)); // 8 Validfrom
        pn.setReturnDateLoan(rs.getDate(idx++)); // 9 Validuntil
        pn.setDistributionPoint(new DistributionPoint()); // 10-11 Department code and name
        pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++)); // 10 Department code
        pn.getDistributionPoint().setDescription(rs.getString(idx++)); // 11 Department name
        // Column 12 is 'Y' only for the transport article branch, so the remark flag marks those
        // rows.
        pn.setDeliveryRemark("Y".equals(rs.getString(idx++))); // 12
        // The frequency comes from column 13 (ds) when that is not null, otherwise from column 14
        // (ds2). When both are null it defaults to 1. Transport article rows select null for both,
        // so they always get 1.
        pn.setNoOfGarmentsInLocker(rs.getInt(idx)); // 13 Frequency
        if (!rs.wasNull()) {
          idx++; // 13 frequency
          idx++; // 14 second frequency
        } else {
          idx++;
          pn.setNoOfGarmentsInLocker(rs.getInt(idx++)); //14
          if (rs.wasNull()) {
            pn.setNoOfGarmentsInLocker(1);
          }
        }
        // The list is created only when the first row arrives, so the caller gets null both when
        // there are no rows and when an error occurs.
        if (result == null) {
          result = new ArrayList();
        }
        result.add(pn);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Update the packingnote items STOPNUMBER, ROUTECONTROL_ID, ROUTE_ID and STOP_ID depending on the
   * values passed as parameters
   *
   * @param oldStopID the old stop, against which the update is done <br/>
   * @param newStopID the new stop, for which the change is made <br/>
   * @param newRouteControlID the new route control id
   * @param newStopNumber the new stop number of the stopID
   * @param newRouteID the new route id
   * @throws ServerArchipelException overall exception of module if anything goes wrong
   */
  @Override
  public void updateForExternalOptimizing(long oldStopID, long newStopID, long newRouteControlID, int newStopNumber,
      long newRouteID) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // The routecontrol_id, route_id and stop_id assignments are included only when their value
      // is above zero. Otherwise the current value is kept. The bindings below must test the same
      // conditions in the same order.
      String sqlStatement =
          "update packingnote pn \n set pn.stopnumber = ? \n " +
              (newRouteControlID > 0 ? "      , pn.routecontrol_id = ? \n " : " ") +
              (newRouteID > 0 ? "      , pn.route_id = ? " : " ") +
              (newStopID > 0 ? "      , pn.stop_id = ? " : " ") +
              "      , pn.systemuser_id = ?, pn.timestamp = ? \n where pn.stop_id = ? \n ";

      stmt = conn.prepareStatement(sqlStatement);
      // idx goes up only for the clauses that were included. For example, with only newStopID
      // above zero, the stop number is 1, the new stop is 2, the user is 3, the timestamp is 4 and
      // the old stop is 5.
      int idx = 1;
      stmt.setInt(idx++, newStopNumber);

      if (newRouteControlID > 0) {
        stmt.setLong(idx++, newRouteControlID);
      }
      if (newRouteID > 0) {
        stmt.setLong(idx++, newRouteID);
      }
      if (newStopID > 0) {
        stmt.setLong(idx++, newStopID);
      }
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
      // All packing notes on the old stop are moved, not a single note.
      stmt.setLong(idx++, oldStopID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Return PackingNote for container stickers
   *
   * @param packingNoteID the packing note id
   * @return the packing note, or null if none was found
   * @throws ServerArchipelException
   */
  @Override
  public PackingNote getPackingNoteForContainerStickerLST(long packingNoteID) throws ServerArchipelException {
    // A single id is wrapped in a one-element list so the list-based lookup can be reused. Only
    // the first result is returned.
    ArrayList pnIDs = new ArrayList(1);
    pnIDs.add(packingNoteID);
    ArrayList result = getPackingNotesForContainerStickerLST(pnIDs);
    PackingNote pn = null;
    // Null is returned when the lookup gives null or an empty list.
    if (result != null && !result.isEmpty()) {
      pn = (PackingNote) result.get(0);
    }
    return pn;
  }
}

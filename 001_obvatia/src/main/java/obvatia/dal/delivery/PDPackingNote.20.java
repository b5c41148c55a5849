package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * This method gets delivery notes to deliver for an ASCII file.
     *
     * @param passNumbers If true, delivery numbers are passed in, otherwise
     * delivery ids.
     * @return ArrayList of PackingNote objects.
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getDeliveryNotesForAsciiPrinting(ArrayList notes, boolean passNumbers) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            // An empty or null list gives null, not an empty list.
            if (notes == null || notes.isEmpty()) {
                return null;
            }
            String inClause = "";
            Iterator it = notes.iterator();
            StringBuilder resultInClause = new StringBuilder("");
            while (it.hasNext()) {

                long id = ((Long) it.next()).longValue();
                // No comma before the first id, e.g. ids 5 and 7 give "5,7".
                if ("".equals(resultInClause.toString())) {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, ""+id);
                } else {
                    ABSStringUtils.concatenateStringsToStringBuilder(resultInClause, ","+id);
                }
            }

            // The same list is matched against note numbers or packing note ids depending on
            // passNumbers.
            if (passNumbers) {
                inClause = " and h.notenumber in (" + resultInClause.toString() + ") ";
            } else {
                inClause = " and h.packingnote_id in (" + resultInClause.toString() + ") ";
            }
            String sqlStatement = "select h.packingnote_id, h.notenumber, h.deliverydate, " +
                    "       dp.distributionpoint_id, dp.distributionpointnumber, dp.description dp_desc, " +
                    "       d.department_id, d.departmentnumber, d.description dep_desc, " +
                    "       c.customer_id, c.customernumber, c.name cust_name, c.extraname1, c.extraname2, " +
                    "       c.language_id, lang.code lang_code, " +
                    "       c.visitaddress_id, a.street, a.street2, a.city, a.state, a.zipcode, " +
                    "       h.routecontrol_id, rc.drivernumber, h.daynumber, " +
                    "       r.route_id, r.routenumber, r.description route_desc, " +
                    "       e.employee_id, e.employeenumber, e.name, e.searchname, " +
                    "       h.remark, h.stopnumber " +
                    "from packingnote h left outer join routecontrol rc on h.routecontrol_id = rc.routecontrol_id " +
                    "                   left outer join route r on h.route_id = r.route_id " +
                    "                   left outer join employee e on h.employee_id = e.employee_id " +
                    "     , distributionpoint dp, department d, customer c, address a, languages lang " +
                    "where h.distributionpoint_id = dp.distributionpoint_id " +
                    "      and dp.department_id = d.department_id " +
                    "      and d.customer_id = c.customer_id " +
                    "      and c.language_id = lang.language_id " +
                    "      and c.visitaddress_id = a.address_id " + inClause +
                    " order by h.notenumber ";

            // Distribution point, department, customer, language and visit address are inner
            // joins, so notes lacking any of them are not returned. Route control, route and
            // employee are outer joins and may be null.
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id;
                PackingNote pn = new PackingNote(rs.getLong(1));
                pn.setNoteNumber(rs.getLong(2));
                pn.setDeliveryDate(rs.getDate(3));
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(5));
                pn.getDistributionPoint().setDescription(rs.getString(6));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(7)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(8));
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(9));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
                pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
                pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
                pn.getDistributionPoint().getDepartment().getCustomer().setExtraname1(rs.getString(13));
                pn.getDistributionPoint().getDepartment().getCustomer().setExtraname2(rs.getString(14));
                pn.getDistributionPoint().getDepartment().getCustomer().setLanguage(new Language(rs.getLong(15)));
                pn.getDistributionPoint().getDepartment().getCustomer().getLanguage().setCode(rs.getString(16));
                Address delivAddress = new Address(rs.getLong(17));
                delivAddress.setStreet(rs.getString(18));
                delivAddress.setStreet2(rs.getString(19));
                delivAddress.setCity(rs.getString(20));
                delivAddress.setState(rs.getString(21));
                delivAddress.setZipCodeNotNull(rs.getString(22));
                pn.getDistributionPoint().getDepartment().getCustomer().setVisitAddress(delivAddress);
                id = rs.getLong(23);
                // Route control is only set when the outer join found one. The driver then gets
                // only an employee number.
                if (!rs.wasNull()) {
                    pn.setRouteControl(new RouteControl(id));
                    pn.getRouteControl().setDriver(new Employee());
                    id = rs.getLong(24);
                    pn.getRouteControl().getDriver().setEmployeeNumber(id);
                }
                pn.setDayNumber(rs.getInt(25));
                id = rs.getLong(26);
                // Route is left null when the note has none.
                if (!rs.wasNull()) {
                    pn.setRoute(new Route(id));
                    pn.getRoute().setRouteNumber(rs.getInt(27));
                    pn.getRoute().setDescription(rs.getString(28));
                }                
                id = rs.getLong(29);
                // Employee is left null when the note has none.
                if (!rs.wasNull()) {
                    pn.setEmployee(new Employee(id));
                    pn.getEmployee().setEmployeeNumber(rs.getLong(30));
                    pn.getEmployee().setName(rs.getString(31));
                    pn.getEmployee().setSearchName(rs.getString(32));
                }                

                String remark = rs.getString(33);
                if (rs.wasNull()) {
                    pn.setRemark(null);
                } else {
                    pn.setRemark(remark);
                }                                

                int i = rs.getInt(34);
                if (!rs.wasNull()) {
                    pn.setStopNumber(i);
                } else {
                    // A null stop number is stored as -999.
                    pn.setStopNumber(-999);
                }                
                                                
                result.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error the notes read so far are returned.
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }//getDeliveryNotesForAsciiPrinting

  /**
   * Update ShowOnInvoiceAppendix field of Packingnote record.
     * If the flag is set to false, the packing notes that correct the given
     * Packingnote record and still have showOnInvoiceAppendix = true get the
     * flag set to false as well. Method returns the ArrayList of ids of those
     * correcting packing notes. Returns null when the flag is set to true or
     * when the given id is not valid.
   * @param packingNoteID long
   * @param newShowOnInvoiceAppendix boolean
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long
                                   packingNoteID, boolean newShowOnInvoiceAppendix)
   throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    try {
      if (packingNoteID <= 0) {
        return null;
      }

      String sqlStatement = "";
      // Correcting packing notes (origin 3) that still show on the appendix are only collected
      // when the flag is switched off. When switching on, result is null and only the given note
      // is updated.
      if (newShowOnInvoiceAppendix == false) { //If variable have to be set to false.

           // origin 3: correcting packing notes
           sqlStatement = "select pn.packingnote_id " +
                          "from packingnote pn " +
                          " where pn.origin = 3 " +
                          "      and pn.showoninvoiceappendix = ? " +
                          "      and pn.correctednotenumber = (select n.notenumber from packingnote n " +
                          "                                     where n.packingnote_id = ?) ";
           stmt = con.prepareStatement(sqlStatement);
           // "Y" is the stored form of true for this flag.
           stmt.setString(1, "Y"); //ShowOnInvoiceAppendix = true
           stmt.setLong(2, packingNoteID);
           rs = stmt.executeQuery();
           long id = -1;
           while (rs.next()) {
             id = rs.getLong(1);
             result.add(Long.valueOf(id));
          }
          // Closed here because stmt and rs are reused for the update below.
          DbUtils.close(rs, stmt);
     } else {
          result = null;
      }

      //Update PACKINGNOTE records on the chain.
      ArrayList all = new ArrayList();
      if (result != null && !result.isEmpty()) {
          all.addAll(result);
      }
      // The given note is always updated, added after its correcting notes.
      all.add(Long.valueOf(packingNoteID));

      sqlStatement = "update PACKINGNOTE set SHOWONINVOICEAPPENDIX = ?, systemuser_id = ?, " +
                     "timestamp = ? where packingnote_id in ( ";

      StringBuilder resultSqlStmt = new StringBuilder("");
      // One placeholder per id, e.g. 3 ids give " ? ,  ? ,  ? ". This must match the number of ids
      // bound from index 4 on.
      for (int k = 0; k < all.size(); k++) {
          if (k != all.size() - 1) {
              ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, " ? , ");
          } else {
              ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, " ? ");
          }
      }
      sqlStatement = sqlStatement + resultSqlStmt.toString() + " ) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, (newShowOnInvoiceAppendix == true) ? "Y" : "N");
      stmt.setLong(2, getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));

      // Ids are bound from index 4, after the flag, user and timestamp.
      for (int k = 0; k < all.size(); k++) {
          stmt.setLong(4 + k, ((Long) all.get(k)).longValue());
      }
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On error the collected ids, or null, are returned even though the update may not have run.
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Updates the packingnote_id field in the outofcirculationhistory table for
   * every out of circulation history record which has not got a packingnote_id
   * yet and which has a uniqueitem, when the packing note contains products of
   * type of merchandise 2. The packingnote_id of the given packing note is
   * written when scanOnDeliveryNote is at least 8 or the OUTOFCIRCHISTORYTOPN
   * setting is 1, otherwise -1 is written.
   *
   * @param pn, the packing note
   * @param scanOnDeliveryNote
   * @throws obvatia.exceptions.ServerArchipelException
   */
  @Override
  public void updateOutOfCirculationHistoryForPackingNote(PackingNote pn, int scanOnDeliveryNote) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int settingOutOfCircHistOpn = 0;
    // Based on the presence of the internal calc module, the query 
    // is different for solution A (with internal calc module) 
    // and solution B (without internal calc)
    boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
    
    // If the setting cannot be read it counts as 0, so only scanOnDeliveryNote decides whether the
    // real id is written.
    try {      
        //Check the value in the out of circulation history setting  
        settingOutOfCircHistOpn =
                systemSettingsAndModulesMgr.getIntSettingValue("OUTOFCIRCHISTORYTOPN");
    } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex,
                getResourceBundle().getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
        settingOutOfCircHistOpn = 0;
    }
    
    try {
      
        String sqlStatement = 
            "update outofcirculationhistory \n" +
            " set packingnote_id = ?, systemuser_id = ?, timestamp = ? \n" + 
            " where outofcirculationhistory_id in \n" + 
            " ( \n" +
            " select distinct outofcirculationhistory.outofcirculationhistory_id \n" + 
            " from outofcirculationhistory " + (hasInternalCalc ? " " : " ,workstation, packingnote") + " \n" + 
            "  where         nvl(outofcirculationhistory.packingnote_id, 0) = 0 \n " +
                            (hasInternalCalc ? " " : " and outofcirculationhistory.forbusinessunit_id = packingnote.processbusinessunit_id \n ") +
            "      and outofcirculationhistory.distributionpoint_link_id = " +
                    (hasInternalCalc ? pn.getDistributionPoint().getID() + " " : "packingnote.distributionpoint_id \n  and packingnote.packingnote_id = ? ") +
            "      and outofcirculationhistory.uniqueitem_link_id is not null \n " +
                    (hasInternalCalc ? " " : "      and outofcirculationhistory.workstationcode = workstation.code \n       and workstation.plantdepartment_id = packingnote.plantdepartment_id \n ") +
            ")   and exists (select 1 from  packingnoteline pnl, product pr where pnl.packingnote_id=? \n" +
            "  and pnl.product_id = pr.product_id \n" + 
            "  and pr.typeofmerchandise=? \n" +
            "  )"
                            ;
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
                    
          // The note's own id is written only when scanOnDeliveryNote is at least 8 or the setting
          // is 1. Otherwise -1 is written, which still marks the rows as handled:
          // nvl(packingnote_id, 0) = 0 no longer matches them, so a later call will not pick them
          // up again.
          if (scanOnDeliveryNote >= 8 || settingOutOfCircHistOpn == 1) {
            stmt.setLong(idx++, pn.getID());
          } else {
            stmt.setLong(idx++, -1 );
          }            
            
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
        // Placeholder order must follow the SQL text: 1 value, 2 user, 3 timestamp, then the
        // packingnote_id of the join (without internal calc only), then the packing note of the
        // exists clause, then the type of merchandise.
        if (!hasInternalCalc) {
            stmt.setLong(idx++, pn.getID());            
        }            
            
            stmt.setLong(idx++, pn.getID());
            // Rows are only updated when the note has at least one line whose product has type of
            // merchandise 2.
            stmt.setLong(idx++, 2L); // type of merchandise
           stmt.executeUpdate();
    } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
        // Errors go to the handler and the method returns without rethrowing.
        return;
    } finally {
        DbUtils.close(stmt);
    }
  }
  /**
   * This method checks whether the given PackingNote has packing lines that
   * contain wipers and a box.
   * For BDE a box line is matched with a wiper line by the size definition
   * code; otherwise the pack contents of the products are checked.
   * In both cases the putup type of the box product is 3.
   * @param packingNoteID long
   * @param isBDE boolean
   * @return boolean
   * @throws ServerArchipelException
   */
  @Override
  public boolean containsWiperBox(long packingNoteID, boolean isBDE)
          throws ServerArchipelException {

    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      // For BDE a box line (putup type 3) counts when its product code equals the size definition
      // code of any line on the same note.
      if (isBDE) {
        stmt = conn.prepareStatement("select count(box.packingnoteline_id) " +
                                     "from packingnoteline box, product boxp, " +
                                     "      packingnoteline wiper, sizedefinition wipersz " +
                                     "where box.packingnote_id = ? " +
                                     "      and wiper.packingnote_id = ? " +
                                     "      and box.product_id = boxp.product_id " +
                                     "      and boxp.putuptype = ? " +
                                     "      and wiper.sizedefinition_id = wipersz.sizedefinition_id " +
                                     "      and boxp.code = wipersz.code ");
        stmt.setLong(1, packingNoteID);
        stmt.setLong(2, packingNoteID);
        stmt.setInt(3, 3);
      } else {
        // Otherwise a line counts only if its product is a pack of putup type 3 with exactly two
        // contents: one of amount 1 (box) and one of amount above 1 (wipers). The note must also
        // have a route control, and the amount checked depends on status (30 delivered, 10/20 to
        // be delivered).
        stmt = conn.prepareStatement("select count(pnl.packingnoteline_id) " +
                                    "	from packingnote pn, packingnoteline pnl, product p, status s " +
                                    "	where pn.packingnote_id = ? and " +
                                    "			pn.packingnote_id = pnl.packingnote_id and " +
                                    "			pnl.product_id = p.product_id and " +
                                    "			pn.status_id = s.status_id and" +
                                    "			p.putuptype = ? and " +
                                    "			p.pack = 'Y' and " +
                                    "			pn.routecontrol_id is not null and " +
                                    "			((s.code = '30' and pnl.deliveredamount > 0) or (s.code in ('10', '20') and pnl.tobedeliveredamount > 0)) and " +
                                    "			exists (select box.product_id from packcontents box " +
                                    "						where p.product_id = box.pack_id and box.amount = 1) and " +
                                    "			exists (select wipers.product_id from packcontents wipers " +
                                    "						where p.product_id = wipers.pack_id and wipers.amount > 1) and " +
                                    "			(select count(pack.packcontents_id) from packcontents pack where pack.pack_id = p.product_id) = 2");
        stmt.setLong(1, packingNoteID);
        stmt.setInt(2, 3);
      }
      rs = stmt.executeQuery();
      // A count query always returns one row, so next() is not checked.
      rs.next();
      result = rs.getInt(1) > 0;
    } catch (Exception e) {
      // On error false is returned.
      ExceptionHandlerServer.handle(e);
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }//containsWiperBox

  /**
   * This method retrieves Packingnotes with their PackingNoteLines that result in
   * POD WiperStickers ( specifically: only for BNL ).
   * @return ArrayList
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getPackingNotesForWiperStickerBNL(ArrayList packingNoteIDs)
          throws ServerArchipelException {

    if (packingNoteIDs == null || packingNoteIDs.isEmpty()) {
        return null;
    }
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
        String sqlStatement =
                "select pn.packingnote_id, pn.notenumber, rc.routecontrol_id, rc.drivingdate, r.route_id, r.routenumber, \n" +
                "        pn.deliverypoint_id, dp.deliveryaddress_id, c.customer_id, c.customernumber, c.name, \n" +
                "        a.street, a.zipcode, a.city, a.state, a.county, a.street2, a.housenumber, a.housenumberext, \n" +
                "        st.status_id, st.code, \n" +
                "        pnl.packingnoteline_id, pnl.product_id, p.code, \n" +
                "        (select pd.description from product_desc pd where pd.product_id = pnl.product_id and pd.language_id = ?), \n" +
                "        pnl.finishingmethod_id, \n" +
                "        (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = pnl.finishingmethod_id and fd.language_id = ?), \n" +
                "        pnl.tobedeliveredamount, pnl.deliveredamount \n" +
                " from packingnote pn, status st, routecontrol rc, route r, deliverypoint dp, address a, customer c, \n" +
                "      packingnoteline pnl, product p \n" +
                " where pn.deliverypoint_id = dp.deliverypoint_id \n" +
                "       and dp.deliveryaddress_id = a.address_id \n" +
                "       and dp.customer_id = c.customer_id \n" +
                "       and pn.status_id = st.status_id \n" +
                "       and pn.routecontrol_id = rc.routecontrol_id \n" +
                "       and rc.route_id = r.route_id \n" +
                "       and pn.packingnote_id = pnl.packingnote_id \n" +
                "       and pnl.product_id = p.product_id \n" +
                "       and p.pack = 'Y' and p.putuptype = ? \n" +
                "       and exists (select * from packingnotelinecontent box where box.packingnoteline_id = pnl.packingnoteline_id \n" +
                "                         and box.quantity = 1) \n" +
                "       and exists (select * from packingnotelinecontent wiper where wiper.packingnoteline_id = pnl.packingnoteline_id \n" +
                "                         and wiper.quantity > 1) \n" +
                "       and ((st.code in ('20', '10') and pnl.tobedeliveredamount > 0) or \n" +
                "            (st.code not in ('20', '10') and pnl.deliveredamount > 0)) " +
                "       and pn.packingnote_id in ( ";

        StringBuilder resultSqlStmt = new StringBuilder("");
        for (int i = 0; i < packingNoteIDs.size(); i++) {
            if (i < packingNoteIDs.size() - 1) {
                // Ids are joined with commas, e.g. 5 and 7 give "5, 7  ".
                ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, ((Long) packingNoteIDs.get(i)).longValue() + ", ");
            } else {
                ABSStringUtils.concatenateStringsToStringBuilder(resultSqlStmt, ((Long) packingNoteIDs.get(i)).longValue() + "  ");
            }
        }
        sqlStatement = sqlStatement + resultSqlStmt.toString() + " ) ";
        sqlStatement += " ORDER BY r.routenumber, pn.packingnote_id ";
        stmt = conn.prepareStatement(sqlStatement);
        int idx = 1;
        // The current language is bound twice, once for each description subselect, followed by
        // putup type 3.
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
        stmt.setInt(idx++, 3);
      rs = stmt.executeQuery();

      long prevPackingNoteID = -1;
      long id = -1;
      PackingNote pn = null;
      PackingNoteLine pnl = null;
      int toBeDelAmt = 0;
      int delAmt = 0;
      while (rs.next()) {
        idx = 1;
        id = rs.getLong(idx++);
        // Grouping depends on all rows of one packing note coming one after another. ORDER BY
        // routenumber, packingnote_id keeps them together as long as a note has a single route.
        if (id != prevPackingNoteID) {   //The first packingNoteLine on this packingnote.
          prevPackingNoteID = id;
          pn = new PackingNote(id);
          pn.setAllPackingNoteLines(new ArrayList());
          // Header columns 2 to 21 are read only on the first row of each note; later rows carry
          // the same values.
          idx = 2;
          pn.setNoteNumber(rs.getLong(idx++));
          pn.setRouteControl(new RouteControl(rs.getLong(idx++)));
          pn.getRouteControl().setDrivingDate(rs.getDate(idx++));
          pn.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
          pn.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
          pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
          pn.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
          pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(idx++)));
          pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(idx++));
          pn.getDeliveryPoint().getCustomer().setName(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setState(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(idx++));
          pn.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(idx++));
          // A null house number is stored as -1.
          id = rs.getLong(idx++);
          if (rs.wasNull()) {
            pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(-1);
          } else {
            pn.getDeliveryPoint().getDeliveryAddress().setHouseNr(id);
          }
          pn.getDeliveryPoint().getDeliveryAddress().setHouseNrExt(rs.getString(idx++));
          pn.setStatus(new Status(rs.getLong(idx++)));
          pn.getStatus().setCode(rs.getString(idx++));

          // Result stays null, not an empty list, when no row matches.
          if (result == null) {
            result = new ArrayList();
          }
          result.add(pn);
        }

        // Line columns always start at 22, whether or not the header was read on this row.
        idx = 22;
        pnl = new PackingNoteLine(rs.getLong(idx++));
        pnl.setProduct(new Product(rs.getLong(idx++)));
        pnl.getProduct().setCode(rs.getString(idx++));
        pnl.getProduct().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
        pnl.getFinishingMethod().addDescription( new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
        toBeDelAmt = rs.getInt(idx++);
        delAmt = rs.getInt(idx++);
        // Amount choice mirrors the SQL filter. For status 10 or 20 the to-be-delivered amount is
        // used, for any other status the delivered amount.
        if (pn.getStatus().getCode().equals("20") ||
            pn.getStatus().getCode().equals("10")) {
          pnl.setToBeDeliveredAmount(toBeDelAmt);
        } else {
          pnl.setToBeDeliveredAmount(delAmt);
        }
        // One extra query is run per line to load its box and wiper contents.
        pnl.getProduct().setAllPackContents( getPackContentsForWiperStickers(pnl.getID()) );

        pn.getAllPackingNoteLines().add(pnl);
      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      // On error the notes read so far, or null, are returned.
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }//getPackingNotesForWiperStickerBNL


  /**
   * Method creates and fills an arraylist of productPackContents and returns it.
   * One PackCont item is the box and one is the wiper.
   * @param packingNoteLineID long
   * @throws ServerArchipelException
   * @return ArrayList
   */
    private ArrayList getPackContentsForWiperStickers(long packingNoteLineID)
            throws ServerArchipelException {
        ArrayList result = new ArrayList();
        // Order is fixed: the box entry comes first, the wiper entry second.
        result.add(getPackContentsForWiperStickers(packingNoteLineID, true));
        result.add(getPackContentsForWiperStickers(packingNoteLineID, false));
        return result;
    }

}

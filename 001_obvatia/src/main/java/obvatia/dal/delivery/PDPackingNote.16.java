package obvatia.dal.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private IPDBusinessUnit pdBusinessUnit;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDWEBUserCustomer pdWebUserCustomer;

    @Override
    public ArrayList<PackingNote> getPackingNotesForWeb(SelectionCriteria sc, long webUserID, long customerID) throws ServerArchipelException{
        String sqlStatement;
        List<Long> departmentIDsForWebUserAndCustomer;
        Connection con;
        PreparedStatement stmt;
        ResultSet rs;
        con = Transaction.getConnection();
        stmt = null;
        rs = null;
        try{
            departmentIDsForWebUserAndCustomer = pdWebUserCustomer.getIDsOfDepartmentsForWebUserAndCustomer(webUserID, customerID);
            sqlStatement = "select a.notenumber,\n" +
"       a.deliverydate,\n" +
"       a.origin,\n" +
"       (select count(pnc.packingnote_id)\n" +
"          from packingnotecontainer pnc\n" +
"         where pnc.packingnote_id = a.packingnote_id),\n" +
"       a.numberofcolli,\n" +
"       (select sum(pnc.grossweight - pnc.tareweight)\n" +
"          from packingnotecontainer pnc\n" +
"         where pnc.packingnote_id = a.packingnote_id),\n" +
"       dep.description,\n" +
"       dep.departmentnumber,\n" +
"       dp.description,\n" +
"       dp.code,\n" +
"       dip.distributionpointnumber,\n" +
"       dip.description,\n" +
"       a.packingnote_id,\n" +
"\t\t\t\t(select count(distinct vlines.invoicenumber)\n" +
"          from (select distinct ih.invoicenumber, pnl.packingnote_id\n" +
"                  from packingnoteline pnl, invoiceheader ih\n" +
"                 where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
"                union all\n" +
"                select distinct ih.invoicenumber, pnc.packingnote_id\n" +
"                  from packingnotecontainer pnc, invoiceheader ih\n" +
"                 where pnc.invoiceheader_id = ih.invoiceheader_id) vlines\n" +
"         where vlines.packingnote_id = a.packingnote_id),\n" +
"       (select min(vlines2.invoicenumber)\n" +
"          from (select ih.invoicenumber, pnl.packingnote_id\n" +
"                  from packingnoteline pnl, invoiceheader ih\n" +
"                 where pnl.invoiceheader_id = ih.invoiceheader_id\n" +
"                union all\n" +
"                select ih.invoicenumber, pnc.packingnote_id\n" +
"                  from packingnotecontainer pnc, invoiceheader ih\n" +
"                 where pnc.invoiceheader_id = ih.invoiceheader_id) vlines2\n" +
"         where vlines2.packingnote_id = a.packingnote_id),\n" +
"       (select cn.consignmentnotenumber\n" +
"          from consignmentnote cn\n" +
"         where cn.consignmentnote_id = a.consignmentnote_id)\n" +
"  from packingnote       a,\n" +
"       distributionpoint dip,\n" +
"       department        dep,\n" +
"       deliverypoint     dp\n" +
" where a.distributionpoint_id = dip.distributionpoint_id\n" +
"   and dip.department_id = dep.department_id\n" +
"   and a.deliverypoint_id = dp.deliverypoint_id\n" +
"   and dep.customer_id = ?\n" +
"   and a.status_id = (select s.status_id \n" +
"                           from status s \n" +
"                          where s.statustype='PN' and s.code='30')\n" +
"   and a.origin <> 7\n" +
"   and a.showoninvoiceappendix <> 'N'\n";
            // The department filter is added only when the web user has department restrictions
            // for this customer. With a null or empty list, every department of the customer is
            // shown. The IDs are inlined into the text, so they take no bind slot.
            if(departmentIDsForWebUserAndCustomer != null && !departmentIDsForWebUserAndCustomer.isEmpty()) {
                sqlStatement = sqlStatement 
                               + " and " 
                               + prepareConditionsForSqlInSplitted("DEP.DEPARTMENT_ID", departmentIDsForWebUserAndCustomer, departmentIDsForWebUserAndCustomer.size());
            }
            String invHeadNo = null;
            int relOperator = -1;
            // An invoice-number condition cannot go through the generic where-clause builder. It
            // has to search both invoice sources of a packing note, its lines and its containers.
            // So it is turned into its own subquery here and removed from the criteria before
            // getSQLWhere runs.
            if(sc != null && sc.getConditionForField("invoiceNumber") != null) {
                obvatia.util.SelectionCriteria.ConditionObject co = sc.getConditionForField("invoiceNumber");
                if(co != null) {
                    invHeadNo = (String)co.value;
                    relOperator = co.relOperator;
                    // 15: invoice number ends with, 3: greater than, 1: equals
                    if(co.relOperator == 15){
                        sqlStatement = sqlStatement + "and exists \n" + 
                                "   (select distinct vlines3.invoicenumber\n" + 
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" + 
                                "                       from packingnoteline pnl, invoiceheader ih\n" + 
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" + 
                                "                     union all\n" + 
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" + 
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" + 
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" + 
                                "              where vlines3.packingnote_id = a.packingnote_id  and vlines3.invoicenumber like ?)\n";
                    } else if(co.relOperator == 3) {
                        sqlStatement = sqlStatement + "and exists \n" + 
                                "   (select distinct vlines3.invoicenumber\n" + 
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" + 
                                "                       from packingnoteline pnl, invoiceheader ih\n" + 
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" + 
                                "                     union all\n" + 
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" + 
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" + 
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" + 
                                "              where vlines3.packingnote_id = a.packingnote_id  and vlines3.invoicenumber > ?)\n";
                    } else if(co.relOperator == 1) {
                       sqlStatement = sqlStatement + "and ? in \n" + 
                                "   (select distinct vlines3.invoicenumber\n" + 
                                "               from (select distinct ih.invoicenumber, pnl.packingnote_id\n" + 
                                "                       from packingnoteline pnl, invoiceheader ih\n" + 
                                "                      where pnl.invoiceheader_id = ih.invoiceheader_id\n" + 
                                "                     union all\n" + 
                                "                     select distinct ih.invoicenumber, pnc.packingnote_id\n" + 
                                "                       from packingnotecontainer pnc, invoiceheader ih\n" + 
                                "                      where pnc.invoiceheader_id = ih.invoiceheader_id) vlines3\n" + 
                                "              where vlines3.packingnote_id = a.packingnote_id)\n";
                    }
                    // Removing the condition keeps getSQLWhere and doBindVariables from emitting
                    // and binding it a second time. This mutates the caller's SelectionCriteria.
                    sc.removeCondition(co);
                }
            }
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null){
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            sqlStatement = sqlStatement + " order by a.notenumber desc";
            // Placeholders are bound in the order they appear in the text. That order is the
            // customer, then the optional invoice number, then the generic criteria. Any new
            // clause must keep this sequence.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, customerID);
            // A value is bound only when relOperator is 15, 3 or 1. For any other operator no
            // subquery was appended, yet invHeadNo is still bound here.
            if(invHeadNo != null){
                // Relation code 15 binds the value with a leading wildcard, so it matches invoice
                // numbers that end in it. For example, "123" is bound as "%123".
                if(relOperator == 15){
                    stmt.setString(idx++, "%" + invHeadNo);
                } else {
                    stmt.setString(idx++, invHeadNo);
                }
            }
            if(sqlWhere != null){
                this.doBindVariables(idx++, stmt, sc);
            }
            ArrayList<PackingNote> al = new ArrayList<PackingNote>();
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                PackingNote pn = new PackingNote();
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setOrigin(rs.getInt(idx++));
                // The result columns are read by position and must stay in the select-list order.
                // The container count is read first; when it is above zero it replaces the stored
                // number of colli. A note with 3 containers and numberofcolli 5 reports 3.
                int noOfPNCs = rs.getInt(idx++);
                long noOfColli = rs.getLong(idx++);
                if(noOfPNCs > 0) {
                    pn.setNumberOfColli(noOfPNCs);
                } else {
                    pn.setNumberOfColli(noOfColli);
                }
                pn.setCorrectedNoteNumber(rs.getLong(idx++));
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                pn.setDeliveryPoint(new DeliveryPoint());
                pn.getDeliveryPoint().setDescription(rs.getString(idx++));
                pn.getDeliveryPoint().setCode(rs.getString(idx++));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));
                pn.setID(rs.getLong(idx++));
                // The distinct invoice count decides the reference shown. With 1 invoice its
                // number is used, with 0 an empty string, and with more than one the literal
                // "<Multiple>". The minimum invoice number is read even when it is not used.
                long noOfInvoices = rs.getLong(idx++);
                String invNumber = rs.getString(idx++);
                if(noOfInvoices == 1){
                    pn.setReferenceNumber(invNumber);
                } else if(noOfInvoices == 0){
                    pn.setReferenceNumber("");
                } else if(noOfInvoices > 1){
                    pn.setReferenceNumber("<Multiple>");
                }
                // The consignment note number is set only when the subquery returned a value.
                // Otherwise getLong gives 0 and wasNull keeps 0 from being stored.
                long consignmentNoteNumber = rs.getLong(idx++);
                if(!rs.wasNull()) {
                    pn.setConsignmentNoteNr(consignmentNoteNumber);
                }
                al.add(pn);
            }
            return al;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally{
            // Only the result set and statement are closed here. The connection belongs to the
            // Transaction.
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<java.lang.Long> getDeliveryNotesOnCompleteSettlement(long routeControlID, java.sql.Date routeControlDate) throws ServerArchipelException{
        java.sql.Connection con;
        PreparedStatement stmt;
        List<java.lang.Long> result;
        con = Transaction.getConnection();
        stmt = null;
        result = new ArrayList<Long>();
        ResultSet rs;
        rs = null;
        java.lang.String sqlStatement = "";
        try{
            // The status code is compared as a string, so '30' and lower codes use text ordering,
            // not numeric ordering.
            sqlStatement += "update packingnote set deliverydate = ?, daynumber = ?, systemuser_id = ?, timestamp = ?, year = ?, week = ? " +
                            " where routecontrol_id = ? " + 
                            " and status_id in (select status_id from status where statustype = 'PN' and code < '30') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, routeControlDate);
            // Day number, year and week are all derived from the route control date. This keeps
            // them in step with the new delivery date.
            stmt.setInt(2, ABSDateUtils.getABSDayOfWeek(routeControlDate));
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setInt(5, ABSDateUtils.getYearNumberOfWeek(routeControlDate));
            stmt.setInt(6, ABSDateUtils.getWeekNumber(routeControlDate));
            stmt.setLong(7, routeControlID);
            stmt.executeUpdate();

            // The select reuses the update's filter, so it returns exactly the notes just
            // rescheduled. That holds unless a status changes between the two statements in the
            // same connection.
            sqlStatement = "select packingnote_id from packingnote " + 
                           " where routecontrol_id = ? " + 
                           " and status_id in (select status_id from status where statustype = 'PN' and code < '30') ";
            // The update statement is closed before the variable is reused. Otherwise it would
            // never be closed, because the finally block only sees the last statement.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()){
                result.add(rs.getLong(1));
            }
        } catch(Exception e) {
            // On failure the IDs collected so far are returned, possibly none. The update may
            // already have been applied.
            ExceptionHandlerServer.handle(e);
            return result;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    
    /**
     * Gets the Packing Notes that a consignment note has to be made for. The settings determine the delivery date
     * selection, whether bulk packing notes are included and whether only notes of the current business unit are used.
     * @param customerID the customer ID for which these Packing Notes will be used.
     * @param toDate the deliverydate of the last packing note of which the consignment note can be created.
     * @param minDepartmentNr the first department number that has to be processed, -1 for all.
     * @param maxDepartmentNr the last department number that has to be processed.
     * @param minDelPoint the first delivery point that has to be processed, null for all.
     * @param maxDelPoint the last delivery point that has to be processed.
     * @param consNoteLevel the consignment note level; on level 3 the notes are sorted by delivery point first.
     * @param onDeliveryDateOnly only select packing notes with toDate as delivery date.
     * @param deliveryPointID the delivery point of the packing notes, -1 for all.
     * @param routeID the route of the packing notes, -1 for all.
     * @param pnReferenceNumber the reference number of the packing note.
     * @throws ServerArchipelException
     * @return a list with the packing notes for which a consignment note has to be created.
     */
    @Override
    public List<PackingNote> getNotesForConsignment(long customerID, Date toDate, long minDepartmentNr, long maxDepartmentNr,
                              String minDelPoint, String maxDelPoint, int consNoteLevel, 
                              boolean onDeliveryDateOnly, long deliveryPointID, long routeID, String pnReferenceNumber) throws ServerArchipelException{
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String sqlStatement = null;
        // Defaults apply when a setting cannot be read. These are date procedure 1, bulk notes
        // excluded (0) and no business unit restriction (0). The read errors are only logged.
        int consNoteProcedure = 1;
        int bulkOnConsNote = 0;
        int consNotePerBU = 0;

        try{
            consNotePerBU = systemSettingsAndModulesMgr.getIntSettingValue("CONSNOTEPERBU");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

        try{
            bulkOnConsNote = systemSettingsAndModulesMgr.getIntSettingValue("BULKONCONSIGNMENTNOTE");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }

         try{
            consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
        }catch(Exception ex){                                                       
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }
        try{

            sqlStatement = "select PN.PACKINGNOTE_ID, " +
                                 "PN.NOTENUMBER, " +
                                 "PN.STATUS_ID, " +
                                 "PN.REFERENCENUMBER, " +
                                 "PN.DELIVERYDATE, " +
                                 "DIP.DISTRIBUTIONPOINT_ID, " +
                                 "DIP.DISTRIBUTIONPOINTNUMBER, " +
                                 "DIP.DESCRIPTION, " +
                                 "DIP.DEPARTMENT_ID, " +
                                 "DEP.DEPARTMENTNUMBER, " +
                                 "DEP.CUSTOMER_ID, " +
                                 "DEP.DESCRIPTION, " +
                                 "PN.ROUTE_ID, " +
                                 "PN.STOPNUMBER , " +
                                 "DP.DELIVERYPOINT_ID, " +
                                 "DP.CODE, " +
                                 "DP.DESCRIPTION , " +
                                 "DP.CONSIGNMENTNOTETOEMAIL, " +
                                 "DEP.CONSIGNMENTNOTETOEMAIL, " +
                                 "PN.PROCESSBUSINESSUNIT_ID " + 
                           "from PACKINGNOTE PN , " +
                                 "DISTRIBUTIONPOINT DIP, " +
                                 "DEPARTMENT DEP, " +
                                 "DELIVERYPOINT DP " +
                          "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                            "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                            "and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
                            "AND DEP.CUSTOMER_ID = ? " +
                            "and (PN.STATUS_ID = ? or PN.STATUS_ID = ? or PN.STATUS_ID = ?) " +
                            "and ";
            // With onDeliveryDateOnly or procedure 2 only notes on exactly toDate qualify. With
            // procedure 1 every note up to and including toDate qualifies.
            if(onDeliveryDateOnly == true || consNoteProcedure == 2){
                sqlStatement += "PN.DELIVERYDATE = ? " +
                                 "and ";
            }else if((onDeliveryDateOnly == false) && (consNoteProcedure == 1)){
                sqlStatement += "PN.DELIVERYDATE <= ? " +
                                 "and ";
            }
            // A note qualifies only when it has no consignment note yet and is not itself a
            // correction for one (flag 0). No other note may be a consignment-note correction
            // (flag 1) for it. The 0 and 1 are bound further down.
            sqlStatement +=  " nvl(PN.CONSIGNMENTNOTE_ID, 0) = 0 " +
                                 " and PN.CORRECTCONSIGNMENTNOTE = ? " +
                                 " and not exists (select 1" +
                                                  "            from PACKINGNOTE CN " +
                                                 "          where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID " +
                                                   "            and CN.CORRECTCONSIGNMENTNOTE = ?) " +
                                 (minDepartmentNr != -1 ?
                                 " AND DEP.DEPARTMENTNUMBER >= ? " +
                                 "AND DEP.DEPARTMENTNUMBER <= ? "
                                 : "") +
                                 (minDelPoint != null ?
                                 " AND DP.CODE >= ? " +
                                 "AND DP.CODE <= ? " 
                                 : "") +
                                 ((consNotePerBU == 1 || consNotePerBU == 2) ? " AND PN.PROCESSBUSINESSUNIT_ID = ? " : "") +
                                 (deliveryPointID != -1? " AND PN.DELIVERYPOINT_ID = ? " : "") +
                                 ((bulkOnConsNote == 0)? " AND nvl(PN.BULKPACKINGNOTE_ID, 0) = 0 " : "") +
                                 (routeID != -1? " AND PN.ROUTE_ID = ? " : "") +
                                 ((pnReferenceNumber != null && !("".equals(pnReferenceNumber)))? " and PN.REFERENCENUMBER = ? " : "") +
                                 ((pnReferenceNumber != null && "".equals(pnReferenceNumber))? " and (PN.REFERENCENUMBER = '' or PN.REFERENCENUMBER is null) " : "") +
                           " order by " + ((consNoteLevel == 3) ? " DP.CODE, " : "") + 
                                " DEP.DEPARTMENTNUMBER, " +
                                "DIP.DISTRIBUTIONPOINTNUMBER, " +
                                "PN.NOTENUMBER for update of PN.PACKINGNOTE_ID";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // Notes with status code 30, 20 or 10 all qualify. The IDs are resolved through the
            // cache for the session locale.
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(idx++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
            // toDate is bound whenever one of the two date clauses above was added. This condition
            // must stay aligned with that choice.
            if(onDeliveryDateOnly == true || consNoteProcedure == 2 || consNoteProcedure == 1){
                stmt.setDate(idx++, toDate);
            }
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 1);
            // Each optional bind below must follow the same order and conditions as the clauses
            // appended to the text. A mismatch shifts every later parameter.
            if(minDepartmentNr != -1){
                stmt.setLong(idx++, minDepartmentNr);
                stmt.setLong(idx++, maxDepartmentNr);
            }
            if(minDelPoint != null){
                stmt.setString(idx++, minDelPoint);
                stmt.setString(idx++, maxDelPoint);
            }
            if(consNotePerBU == 1 || consNotePerBU == 2){
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            }
            if(deliveryPointID != -1){
                stmt.setLong(idx++, deliveryPointID);
            }
            if(routeID != -1){
                stmt.setLong(idx++, routeID);
            }
            if((pnReferenceNumber != null) && !("".equals(pnReferenceNumber))){
                stmt.setString(idx++, pnReferenceNumber);
            }
            List<PackingNote> al = new ArrayList<PackingNote>();
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                PackingNote pn = new PackingNote(rs.getLong(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setStatus(new Status(rs.getLong(idx++)));
                // A null reference number is stored as an empty string, so callers never see null
                // here.
                String pnReference = rs.getString(idx++);
                if(!rs.wasNull()){
                    pn.setReferenceNumber(pnReference);
                }else{
                    pn.setReferenceNumber("");
                }
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                pn.getDistributionPoint().setDescription(rs.getString(idx++));
                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                // A null route column makes getLong return 0. wasNull then replaces the
                // placeholder Route with null.
                pn.setRoute(new Route(rs.getLong(idx++)));
                if(rs.wasNull()){
                    pn.setRoute(null);
                }
                pn.setStopNumber(rs.getInt(idx++));
                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
                pn.getDeliveryPoint().setCode(rs.getString(idx++));
                pn.getDeliveryPoint().setDescription(rs.getString(idx++));
                // Only the value "Y" enables e-mail; any other value, including null, means false.
                pn.getDeliveryPoint().setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
                pn.getDistributionPoint().getDepartment().setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
                // The last column is read without advancing idx. The business unit ID is resolved
                // to its code and description through the business unit delegate, one call per
                // row.
                pn.setProcessBU(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(idx)));
                al.add(pn);
            }
            return al;
        }catch(Exception e){
            // Any failure, including lock or SQL errors, is handled and null is returned instead
            // of a list.
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    
}

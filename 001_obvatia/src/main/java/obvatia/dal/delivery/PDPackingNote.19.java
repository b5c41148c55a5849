package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteTax;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for packing notes.
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public ArrayList getOutstandingNotInvoicedNotes(long customerID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Status IDs are resolved through the cache for the session locale before the query,
            // then bound as numeric IDs.
            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());

            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.NOTENUMBER " + "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                    "from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " + "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                    "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " + "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
                    "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                    "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + "DEP.CUSTOMER_ID = ? and " +
                    "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + "PN.STATUS_ID in (?, ?, ?) and " +
                    "\n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + "PN.INVOICEBUSINESSUNIT_ID = ? and \n" +
                    "                                 exists ( SELECT 1 \n" +
                    "                                              FROM  PACKINGNOTELINE PNLINE\n" +
                    "                                              WHERE PNLINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and \n" +
                    "                                                    nvl(PNLINE.INVOICEHEADER_ID, 0) = 0)\n" +
                    "                            order by PN.NOTENUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusNew);
            stmt.setLong(3, statusInProgress);
            stmt.setLong(4, statusProcessed);
            stmt.setLong(5, buID);

            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();

            PackingNote pn;
            while (rs.next()) {
                // Only ID, delivery date and note number are filled. Other fields of the returned
                // notes stay at their defaults.
                pn = new PackingNote(rs.getLong(1));
                pn.setDeliveryDate(rs.getDate(2));
                pn.setNoteNumber(rs.getLong(3));
                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after the handler returned without throwing. Callers then get null instead
        // of a list.
        return null;
    }

    @Override
    public List<PackingNote> getNotesForBulkConsignment(long customerID, Date toDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select PN.PACKINGNOTE_ID, PN.NOTENUMBER\n" + "  from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP\n" +
                            " where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + "   and DEP.CUSTOMER_ID = ?\n" +
                            "   and PN.STATUS_ID = ?\n" + "   and PN.DELIVERYDATE = ?\n" +
                            "   and NVL(PN.CONSIGNMENTNOTE_ID, 0) = 0\n" +
                            "   and PN.CORRECTCONSIGNMENTNOTE = 0\n" + "   and PN.ORIGIN = 3\n" +
                            "   and (not exists (select 1\n" + "                      from PACKINGNOTE CN\n" +
                            "                     where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID\n" +
                            "                       and CN.CORRECTCONSIGNMENTNOTE = 1))";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setDate(index++, toDate);

            List<PackingNote> al = new ArrayList<>();

            rs = stmt.executeQuery();
            PackingNote pn;
            while (rs.next()) {
                // Reset per row because the index is shared with the parameter binding above.
                index = 1;
                pn = new PackingNote(rs.getLong(index++));
                pn.setNoteNumber(rs.getLong(index++));
                al.add(pn);
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Same as above: null signals a failure that the handler did not rethrow.
        return null;
    }

    @Override
    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean weightBySize)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = null;

            // With weightBySize the weight comes from the product size row matching the line's
            // size definition. Lines without such a row drop out of the sum.
            if (weightBySize) {
                sqlStatement =
                        "select sum(b.deliveredamount * prod.theoreticalweight)\n" + "  from packingnote a, packingnoteline b, productsize prod\n" +
                                " where a.packingnote_id = ?\n" + "   and a.packingnote_id = b.packingnote_id\n" +
                                "   and b.product_id = prod.product_id\n" +
                                "   and prod.sizedefinition_id = b.sizedefinition_id";
            } else {
                sqlStatement =
                        "select sum(b.deliveredamount*c.theoreticalweight) from packingnote a, packingnoteline b, product c " +
                                "where a.packingnote_id = ? and a.packingnote_id = b.packingnote_id and b.product_id = c.product_id ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            // An aggregate without group by always returns one row. A null sum, such as a note
            // with no lines or no matching product size, is read as 0 by getDouble.
            if (!rs.next()) {
                return 0d;
            }
            return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler does not throw, so a failure is returned as weight 0.
        return 0d;
    }

    @Override
    public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from packingnoteline l , packingnote n " +
                    "where n.packingnote_id = ? " +
                    "      and n.packingnote_id = l.packingnote_id " +
                    "      and l.deliveredamount < l.tobedeliveredamount ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, bulkPackingnoteID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            // Any line whose delivered amount is below the amount to be delivered counts as a
            // shortage.
            return rs.getLong(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // A failure that is not rethrown reads as no shortages.
        return false;
    }

    @Override
    public long getPackingNoteInProgress(long distributionpointID, long deliverypointID, long processBUID,
                                         Date deliveryDate, long plantDeptID, long internalBusinessUnitId)
            throws ServerArchipelException {
        // Same lookup with fromScansAndCounts false, so the origin filter is added only when the
        // internal calculation module is active.
        return getPackingNoteInProgress(distributionpointID, deliverypointID, processBUID, deliveryDate, plantDeptID,
                internalBusinessUnitId, false);
    }


    @Override
    public long getPackingNoteInProgress(long distributionpointID, long deliverypointID, long processBUID,
                                         Date deliveryDate, long plantDeptID, long internalBusinessUnitId,
                                         boolean fromScansAndCounts) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // whether the internal calculation module is active
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        try {
            String sqlStatement = "select a.packingnote_id \n" +
                    "from packingnote a, status s \n" + "where a.distributionpoint_id = ? \n" +
                    "      and a.deliverypoint_id = ? \n" + "      and a.processbusinessunit_id = ? \n" +
                    "      and a.deliverydate = ? \n" + "      and a.status_id = s.status_id \n" +
                    "      and (s.code = ? or s.code = ?) \n" +
                    (plantDeptID > 0 ? "      and a.plantdepartment_id = ? \n" : "");
            // The same condition must guard the bind at the origin parameter, or every later
            // placeholder shifts by one.
            if (hasInternalCalc || fromScansAndCounts) {
                sqlStatement = sqlStatement + " and a.origin = ? ";
            }

            if (hasInternalCalc) {
                sqlStatement = sqlStatement + "      and a.internalprocessingbu_id = ? \n";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, processBUID);
            stmt.setDate(idx++, deliveryDate);
            // Codes are bound as strings because the query compares STATUS.CODE, not STATUS_ID.
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "20");
            // Must mirror the plantDeptID > 0 check in the SQL text so the placeholder count
            // matches.
            if (plantDeptID > 0) {
                stmt.setLong(idx++, plantDeptID);
            }

            // Binds must follow the order in which the optional clauses were appended: plant
            // department, origin, then internal processing business unit.
            if (hasInternalCalc || fromScansAndCounts) {
                stmt.setInt(idx++, 2);
            }

            if (hasInternalCalc) {
                stmt.setLong(idx++, internalBusinessUnitId);
            }

            rs = stmt.executeQuery();
            // No matching note gives 0. If several match, only the first row's ID is returned.
            if (!rs.next()) {
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // 0 is returned both when no note matches and on a failure the handler does not rethrow.
        return 0;
    }

    @Override
    public long getRouteID(long packingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select PN.ROUTE_ID " + "from PACKINGNOTE PN " + "where PN.PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An unknown packing note yields 0, and so does a null ROUTE_ID, because getLong
                // returns 0 for SQL null.
                return 0;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public PackingNote getPackingNoteInfoForPrintingContainerLabels(long packingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select pn.packingnote_id, pn.notenumber, pn.deliverydate, " +
                    "        dp.distributionpoint_id, dp.distributionpointnumber, dp.description," +
                    "        d.department_id, d.departmentnumber, d.description," +
                    "        c.customer_id, c.customernumber, c.name," +
                    "        r.route_id, r.routenumber, r.description, " +
                    "        dy.day_id, dy.daynumber," + "        e.employee_id, e.employeenumber, e.name," +
                    "        pn.stopnumber from packingnote pn " +
                    "         left outer join (route r " +
                    "            left outer join employee e on e.employee_id = r.driver_id and e.plant_id = r.plant_id " +
                    "           left outer join day dy on dy.day_id = r.drivingday_id) " +
                    "        on r.route_id = pn.route_id, " +
                    "       distributionpoint dp, department d, customer c " +
                    "where pn.distributionpoint_id = dp.distributionpoint_id " +
                    "       and dp.department_id = d.department_id " + "       and d.customer_id = c.customer_id " +
                    "       and pn.packingnote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            // The inner joins on distribution point, department and customer mean a note missing
            // any of these yields null, like an unknown ID.
            if (!rs.next()) {
                return null;
            }
            PackingNote pn = new PackingNote(packingnoteID);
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

            long id = rs.getLong(13);
            // The route comes from an outer join. A null ROUTE_ID means no route, and then the
            // route, driving day, driver and stop number all stay unset.
            if (!rs.wasNull()) {
                pn.setRoute(new Route(id));
                pn.getRoute().setRouteNumber(rs.getInt(14));
                pn.getRoute().setDescription(rs.getString(15));
                pn.getRoute().setDrivingDay(new Day(rs.getLong(16)));
                pn.getRoute().getDrivingDay().setDayNumber(rs.getByte(17));
                id = rs.getLong(18);
                // The driver is joined separately, so a route can exist without a driver. Column
                // 18 is checked for null on its own.
                if (!rs.wasNull()) {
                    pn.getRoute().setDriver(new Employee(id));
                    pn.getRoute().getDriver().setEmployeeNumber(rs.getLong(19));
                    pn.getRoute().getDriver().setName(rs.getString(20));
                }
                // Stop number is set only when a route exists, even though it is a packing note
                // column.
                pn.setStopNumber(rs.getInt(21));
            }

            return pn;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList<PackingNote> getAllForExportToPassePartout(Date minDate, Date maxDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null if preparing or running the query fails, so callers get null rather than an
        // empty list in that case.
        ArrayList<PackingNote> al = null;
        try {
            String sqlStatement = "select A.PACKINGNOTE_ID,\n" + "       A.NOTENUMBER,\n" +
                    "       E.CUSTOMERNUMBER,\n" + "       E.NAME,\n" + "       A.DELIVERYDATE,\n" + "       P.CODE,\n" +
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT",
                            String.valueOf(getSession().getCurrentLanguage().getID())) + "       B.DELIVEREDAMOUNT,\n" +
                    "       SZ.CODE           SZ_CODE,\n" + "       FM.CODE           FM_CODE\n" +
                    "  from PACKINGNOTE A\n" + "  left outer join(PACKINGNOTELINE B\n" +
                    "  join PRODUCT P\n" + "    on B.PRODUCT_ID = P.PRODUCT_ID\n" + "  join SIZEDEFINITION SZ\n" +
                    "    on B.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID\n" + "  join FINISHINGMETHOD FM\n" +
                    "    on B.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID) on A.PACKINGNOTE_ID = B.PACKINGNOTE_ID, DISTRIBUTIONPOINT C, DEPARTMENT D, CUSTOMER E, STATUS S\n" +
                    " where A.STATUS_ID = S.STATUS_ID\n" + "   and S.CODE = ?\n" +
                    "   and A.PROCESSBUSINESSUNIT_ID = ?\n" + "   and A.DELIVERYDATE >= ?\n" +
                    "   and A.DELIVERYDATE <= ?\n" + "   and A.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID\n" +
                    "   and C.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + "   and D.CUSTOMER_ID = E.CUSTOMER_ID\n" +
                    " order by E.CUSTOMERNUMBER, A.DELIVERYDATE, A.NOTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "30");
            // Uses the session's current business unit, not a parameter, so results depend on the
            // caller's session.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(index++, minDate);
            // Both date bounds are inclusive.
            stmt.setDate(index, maxDate);

            rs = stmt.executeQuery();
            // The fetch size is only used as the initial capacity. The list still grows as rows
            // are added.
            al = new ArrayList<>(rs.getFetchSize());

            // -1 is never a real note ID, so the first row always opens a new note.
            long prevID = -1;
            long id;
            PackingNote pn = null;
            PackingNoteLine pnl;
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                // Rows are grouped by note ID. A new note starts whenever the ID changes, so lines
                // of one note are collected together only when their rows arrive one after
                // another.
                if (id != prevID) {
                    if (pn != null) {
                        al.add(pn);
                    }
                    pn = new PackingNote(id);
                    pn.setNoteNumber(rs.getLong(index++));
                    pn.setDistributionPoint(new DistributionPoint());
                    pn.getDistributionPoint().setDepartment(new Department());
                    pn.getDistributionPoint().getDepartment().setCustomer(new Customer());
                    pn.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
                    pn.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
                    pn.setDeliveryDate(rs.getDate(index++));
                    prevID = id;
                }
                // Whether a line is read depends on wasNull() for the column read just before. For
                // a new note that is the delivery date. For a further row of the same note it is
                // the note ID.
                if (!rs.wasNull()) {
                    pnl = new PackingNoteLine();
                    pnl.setProduct(new Product());
                    pnl.getProduct().setCode(rs.getString(index++));
                    pnl.getProduct()
                            .addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                                    rs.getString(index++)));
                    pnl.setDeliveredAmount(rs.getInt(index++));
                    pnl.setSizeDefinition(new SizeDefinition());
                    pnl.getSizeDefinition().setCode(rs.getString(index++));
                    pnl.setFinishingMethod(new FinishingMethod());
                    pnl.getFinishingMethod().setCode(rs.getString(index));
                    pn.addPackingNoteLine(pnl);
                }
            }
            // The loop adds a note only when the next ID appears, so the last note is added here.
            // With no rows the list stays empty.
            if (pn != null) {
                al.add(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void insertPackingNoteTax(PackingNoteTax pnt) throws ServerArchipelException {
        PreparedStatement stmt = null;
        // One timestamp per insert, taken before the statement runs.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        java.sql.Connection conn = Transaction.getConnection();

        try {
            String sqlStatement =
                    "insert into PACKINGNOTETAX (PACKINGNOTE_ID, TAXGROUPCODE, TAXGROUPDESCRIPTION, TAXPERCENTAGE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, pnt.getPackingnoteID());
            stmt.setString(2, pnt.getTaxGroupCode());
            stmt.setString(3, pnt.getTaxGroupDescription());
            stmt.setDouble(4, pnt.getTaxPercentage());
            stmt.setDouble(5, pnt.getAmount());
            // The inserting user is taken from the session profile, not from the tax object.
            stmt.setLong(6, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(7, timestamp);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // A failure while closing is passed to the handler separately, so it is not lost
            // behind an insert failure already handled.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

}

package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SendReportsFromServer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for the packing note
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    private DeliveryService deliveryService;

    /**
     * @param packingNoteIDs ArrayList
     * @param fromGeneration boolean
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //Load from DB
        String sqlStatement = null;
        long statusIDCANCELLED = appServerCache.getStatusID("PN", "40", getSession().getLocale());
        long statusIDPrepackingnote = appServerCache.getStatusID("PN", "60", getSession().getLocale());

        try {
            int i;
            Iterator itVar;
            sqlStatement =
                    "SELECT PN.NOTENUMBER, PN.DELIVERYPOINT_ID, " +
                            "SUBSTR( BT.PRIMARYID, -2, 2), " +
                            "BT.EXTRABAG " +
                            (fromGeneration ? ", (SELECT COUNT(1) FROM PACKINGNOTE PNN, BAGTAG BTT WHERE PNN.PACKINGNOTE_ID IN " + addMarksInSQLStatement(packingNoteIDs.size()) +
                                    " AND PNN.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID AND BTT.PACKINGNOTE_ID = PNN.PACKINGNOTE_ID AND PNN.STATUS_ID NOT IN (?, ?) AND BTT.EXTRABAG='N') "
                                    : "") +
                            "FROM PACKINGNOTE PN, BAGTAG BT " +
                            "WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STATUS_ID NOT IN (?, ?) AND PN.PACKINGNOTE_ID IN " + addMarksInSQLStatement(packingNoteIDs.size()) + " " +
                            "ORDER BY PN.DELIVERYPOINT_ID, PN.NOTENUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            i = 1;
            itVar = packingNoteIDs.iterator();
            // Parameters must be bound in the order their placeholders appear in the SQL. With
            // fromGeneration the priority sub-select comes first in the select list, so its
            // packing note IDs and its two status IDs are bound before those of the outer WHERE
            // clause.
            if (fromGeneration) {
                // PNN.PACKINGNOTE_ID IN (?, ...)
                while (itVar.hasNext()) {
                    stmt.setLong(i++, (Long) itVar.next());
                }
                stmt.setLong(i++, statusIDCANCELLED); //PNN.STATUS_ID NOT IN (?, ?)
                stmt.setLong(i++, statusIDPrepackingnote); // PNN.STATUS_ID NOT IN (?, ?)
            }
            stmt.setLong(i++, statusIDCANCELLED); //PN.STATUS_ID NOT IN (?, ?)
            stmt.setLong(i++, statusIDPrepackingnote); // PN.STATUS_ID NOT IN (?, ?)
            // The iterator is created again because the first loop has already used up the
            // previous one when fromGeneration is set. In the other case it restarts an iterator
            // nobody has touched yet.
            itVar = packingNoteIDs.iterator(); // PN.PACKINGNOTE_ID IN (?, ...)
            while (itVar.hasNext()) {
                stmt.setLong(i++, (Long) itVar.next());
            }
            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {
                i = 1;
                BagTag bt = new BagTag();
                bt.setPackingNote(new PackingNote());
                bt.getPackingNote().setNoteNumber(rs.getLong(i++)); //1
                bt.getPackingNote().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++))); // 2
                bt.setPrimaryID(rs.getString(i++)); // 3
                bt.setExtraBag("Y".equals(rs.getString(i++))); // 4
                // Column 5 exists only when the priority sub-select was added to the query.
                // Reading it without fromGeneration would point past the end of the result row.
                if (fromGeneration) {
                    bt.setPriority(rs.getInt(i++)); // 5
                }
                al.add(bt);
            }

            return al;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return null;
    }


    /**
     * @param pnEmptyIDs ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public void updateStatusEmptyPackingNotes(ArrayList<Long> pnEmptyIDs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int i;
        String sqlStatement = "";
        long rows;
        // The IN condition is built before the empty check, so it also runs for an empty list. The
        // number of its placeholders must equal pnEmptyIDs.size(), because the binding loop below
        // fills one placeholder per ID starting at index 5.
        String inClause = prepareConditionsForSqlInSplitted("pn.packingnote_id", pnEmptyIDs.size());
        try {
            // An empty list runs no statement and updates nothing.
            if (pnEmptyIDs.isEmpty() == false) {
                // Only notes that are still in status PN/30 and have neither lines nor containers
                // are moved to status PN/40. IDs that do not meet these conditions are left
                // unchanged without any error.
                sqlStatement =
                        "update PACKINGNOTE PN " +
                                "   set pn.status_id = ?, pn.systemuser_id = ?, pn.timestamp = ? " +
                                " where pn.status_id = ? " +
                                "   and not exists " +
                                "         (select 1 " +
                                "            from packingnoteline pl " +
                                "           where pl.packingnote_id = pn.packingnote_id) " +
                                "   and not exists " +
                                " (select 1 " +
                                "            from packingnotecontainer pc " +
                                "           where pc.packingnote_id = pn.packingnote_id) " +
                                "and   " + inClause;

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, deliveryService.getStatus("PN", "40").getID());
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(4, deliveryService.getStatus("PN", "30").getID());
                i = 5;
                Iterator itVar = pnEmptyIDs.iterator();
                while (itVar.hasNext()) {
                    stmt.setLong(i++, (Long) itVar.next());
                }
                rows = stmt.executeUpdate();
                logger.debug("updateStatusEmptyPackingNotes, updated " + rows + " rows.");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(stmt);
        }
    }

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * This returns true when either of the two modules is present.
     */
    private boolean hasTextileControlling() {
        boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
        boolean hasBudgetMgmInvoicing = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
        return hasTextileControlling || hasBudgetMgmInvoicing;

    }

    /**
     * Loads the printed packing notes of the plant that are not yet archived as PDF
     */
    @Override
    public ArrayList<PackingNote> exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackingNote> packingNotesToBeExported = new ArrayList<PackingNote>();
        String sqlStatement = "select pn.packingnote_id, pn.notenumber,\n" +
                "       pbu.code,\n" +
                "       ibu.code,\n" +
                "       c.customer_id,\n" +
                "       c.customernumber,\n" +
                "       dep.departmentnumber,\n" +
                "       distp.distributionpointnumber,\n" +
                "       pn.deliverydate\n" +
                "  from packingnote       pn,\n" +
                "       businessunit      pbu,\n" +
                "       businessunit      ibu,\n" +
                "       customer          c,\n" +
                "       deliverypoint     delp,\n" +
                "       department        dep,\n" +
                "       distributionpoint distp\n" +
                " where pn.processbusinessunit_id = pbu.businessunit_id\n" +
                "   and pn.invoicebusinessunit_id = ibu.businessunit_id\n" +
                "   and pn.deliverypoint_id = delp.deliverypoint_id\n" +
                "   and delp.customer_id = c.customer_id\n" +
                "   and pn.distributionpoint_id = distp.distributionpoint_id\n" +
                "   and distp.department_id = dep.department_id\n" +
                "   and pbu.plant_id = ?\n" +
                "   and pn.status_id = (select status_id\n" +
                "                         from status s\n" +
                "                        where s.statustype = ?\n" +
                "                          and s.code = ?)\n" +
                "   and pn.pdfarchived = ?\n";

        try {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, plantID);
            stmt.setString(index++, "PN");
            stmt.setString(index++, "30");

            stmt.setString(index++, "N");

            rs = stmt.executeQuery();
            PackingNote note = null;
            while (rs.next()) {
                index = 1;
                note = new PackingNote(rs.getLong(index++));
                note.setNoteNumber(rs.getLong(index++));

                BusinessUnit processingBU = new BusinessUnit();
                processingBU.setCode(rs.getString(index++));
                note.setProcessBU(processingBU);

                BusinessUnit invoicingBU = new BusinessUnit();
                invoicingBU.setCode(rs.getString(index++));
                note.setInvoiceBU(invoicingBU);

                Customer customer = new Customer(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));

                Department department = new Department();
                department.setNumber(rs.getLong(index++));
                department.setCustomer(customer);

                DistributionPoint distributionPoint = new DistributionPoint();
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                distributionPoint.setDepartment(department);

                note.setDistributionPoint(distributionPoint);

                note.setDeliveryDate(rs.getDate(index++));

                packingNotesToBeExported.add(note);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return packingNotesToBeExported;
    } //exportToSaperionPDFArchiving


    /**
     * Finds the packing note from the original delivery date and the distribution point
     *
     * @param distributionPointID
     * @param deliveryDate
     * @param origin
     * @param plantDepartmentID
     * @param straightEvenReturn
     * @return PackingNote
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote getPackingNoteFound(long distributionPointID, Date deliveryDate, int origin, long plantDepartmentID, boolean straightEvenReturn) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        PackingNote pn = null;
        String sqlStatement = null;
        try {
            int idx;
            long cancellStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
            sqlStatement = "select PN.PACKINGNOTE_ID from PACKINGNOTE PN" +
                    " where PN.DISTRIBUTIONPOINT_ID = ? and PN.ORIGINALDELIVERYDATE = ? and PN.ORIGIN = ?" +
                    " and PN.CLEANROOMBATCH = 'N'" +
                    " and PN.PLANTDEPARTMENT_ID = ?" +
                    " and ((PN.STATUS_ID != ?)" +
                    " or  exists (select 1 from PACKINGNOTE A where A.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID and  A.STATUS_ID !=? )" +
                    " or (PN.SEQUENCENUMBER = ? and PN.standardDeliveryIncluded > 0) " +
                    " ) " +
                    " and PN.STRAIGHTEVENRETURN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setInt(idx++, origin);
            stmt.setLong(idx++, plantDepartmentID);
            stmt.setLong(idx++, cancellStatusID);
            stmt.setLong(idx++, cancellStatusID);
            // This binds PN.SEQUENCENUMBER = ? from the condition above.
            stmt.setByte(idx++, (byte) 2);
            stmt.setString(idx++, straightEvenReturn ? "Y" : "N");

            rs = stmt.executeQuery();

            // Only the first matching row is used. The query has no ORDER BY, so if several rows
            // match, which one comes back depends on the database.
            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                loadInfo(pn);
                /* To Load PackingNoteLines */
                pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * Reloads the status of the packing note
     *
     * @param pn
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote loadPackingNoteStatus(PackingNote pn) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT S.STATUS_ID, S.CODE, PN.TIMESTAMP, S.FACTORYDESCRIPTION FROM PACKINGNOTE PN, STATUS S " +
                    "WHERE PN.STATUS_ID = S.STATUS_ID AND PN.PACKINGNOTE_ID = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, pn.getID());
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                pn.setStatus(new Status(rs.getLong(index++)));
                pn.getStatus().setCode(rs.getString(index++));
                pn.setTimestamp(rs.getTimestamp(index++));
                pn.getStatus().setFactoryDescription(rs.getString(index));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) rs.close();
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return pn;
    }

    /**
     * @param mobileDeviceID
     * @throws ServerArchipelException
     */
    @Override
    public void unlockPackingNote(long mobileDeviceID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = Transaction.getConnection();
            String sqlStatement = " delete from workstationpnlock wl " +
                    " where wl.workstation_id = " +
                    "       (select md.packingassistantworkstation_id " +
                    "          from mobiledevice md " +
                    "         where md.mobiledevice_id = ?) ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, mobileDeviceID);
            stmt.executeUpdate();

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param mobileDeviceID
     * @param packingNoteID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public boolean isPackingNoteLockedByAnotherWorkstation(long mobileDeviceID, long packingNoteID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = Transaction.getConnection();
            String sqlStatement = " select * " +
                    " from workstationpnlock wl, mobiledevice md " +
                    " where wl.workstation_id <> md.packingassistantworkstation_id " +
                    " and wl.packingnote_id = ? " +
                    " and md.mobiledevice_id = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setLong(2, mobileDeviceID);

            rs = stmt.executeQuery();
            return rs.next();

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return false;
    }


    /**
     * @param distributionpointID
     * @param productID
     * @param sizeID
     * @param finishingmethodID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Map<Long, Long> getVisitedDays(long distributionpointID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            //Load from DB
            String sqlStatement = null;
            int idx;
            long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            sqlStatement = " select DISTINCT rc.drivingdate " +
                    "   from routecontrol rc, stop st, packingnote pn, packingnoteline pnl " +
                    " where st.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.stop_id = st.stop_id " +
                    "   and pnl.packingnote_id = pn.packingnote_id " +
                    "   and pn.status_id = ? " +
                    "       and pn.distributionpoint_id = ? " +
                    "   and pnl.product_id = ? " +
                    "   and pnl.sizedefinition_id = ? " +
                    "   and pnl.finishingmethod_id = ? " +
                    "       and st.status in (?, ?) " +
                    "   and st.reasoncode_id is null " +
                    "    order by 1 asc ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, statusPrinted);
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingmethodID);
            // These two values fill st.status in (?, ?).
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, 3L);

            Map<Long, Long> hm = new HashMap<Long, Long>();
            rs = stmt.executeQuery();

            while (rs.next()) {
                Long lDate = ABSDateUtils.fromDateToLong(rs.getDate(1));
                hm.put(lDate, lDate);
            }

            return (hm);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * @param plantDepID
     * @param distributionPointID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public long existsPackingNoteForDistribPoint(long plantDepID, long distributionPointID) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packingNoteID = -1;
        String sqlStatement = null;

        try {
            conn = Transaction.getConnection();
            sqlStatement = "SELECT PN.PACKINGNOTE_ID\n" +
                    "  FROM PACKINGNOTE PN\n" +
                    " WHERE PN.PLANTDEPARTMENT_ID = ?\n" +
                    "   AND PN.STATUS_ID = ?\n" +
                    "   AND PN.DISTRIBUTIONPOINT_ID = ?\n" +
                    "   AND PN.DELIVERYDATE >= TRUNC(SYSDATE)\n";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, plantDepID);
            stmt.setLong(2, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(3, distributionPointID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                packingNoteID = rs.getLong(1);
            }

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return packingNoteID;
    }

    /**
     * @param noteNumber
     * @param wsPlantDepID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long wsPlantDepID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        PackingNote pn = null;
        // Only notes in status PN/10 or PN/20 of the given plant department can match.
        try {

            sqlStatement = "" +
                    "  select pn.packingnote_id \n" +
                    "    from packingnote pn\n" +
                    "   where pn.notenumber = ?\n" +
                    "     and pn.plantdepartment_id = ?\n" +
                    "     and pn.status_id in (select s.status_id\n" +
                    "                            from status s\n" +
                    "                           where s.statustype = 'PN'\n" +
                    "                             and s.code in (10, 20))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, noteNumber);
            stmt.setLong(2, wsPlantDepID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                load(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * @param noteNumber
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        PackingNote pn = null;
        try {

            // The note number alone is the filter, with no plant or status condition, so the first
            // row returned is used.
            sqlStatement = "select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.NOTENUMBER = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, noteNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                load(pn);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return pn;
    }

    /**
     * This returns the distinct product groups delivered to the delivery point on printed notes.
     * The delivery date range excludes fromDate and includes toDate.
     */
    @Override
    public List<ProductGroup> getVisitedDaysForDeliveryPoint(long deliveryPointID, Date fromDate, Date toDate, long languageId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            //Load from DB
            String sqlStatement = null;
            int idx;
            long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            sqlStatement = " select DISTINCT PG.PRODUCTGROUP_ID, pg.code, " +  getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")+" " +
                    " from routecontrol rc, stop st, packingnote pn, packingnoteline pnl, " +
                    "  product p, productgroup pg, distributionpoint dp, deliverypoint devp " +
                    " where st.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.routecontrol_id = rc.routecontrol_id " +
                    "   and pn.stop_id = st.stop_id " +
                    "   and pnl.packingnote_id = pn.packingnote_id " +
                    "   and pn.status_id = ? " +
                    "   and pnl.product_id = p.product_id " +
                    "   and p.productgroup_id = pg.productgroup_id " +
                    "   and pn.distributionpoint_id = dp.distributionpoint_id " +
                    "   and dp.deliverypoint_id = ? " +
                    " and pn.deliverydate > ? " +
                    " and pn.deliverydate <= ? " +
                    "  and st.status in (?, ?) " +
                    "   and st.reasoncode_id is null " +
                    "    order by 1 asc ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // The language placeholder sits in the description sub-select of the select list, so
            // it comes before the WHERE placeholders.
            stmt.setLong(idx++, languageId);
            stmt.setLong(idx++, statusPrinted);
            stmt.setLong(idx++, deliveryPointID);
            stmt.setDate(idx++, fromDate);
            stmt.setDate(idx++, toDate);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, 3L);

            List<ProductGroup> result = new ArrayList<ProductGroup>();
            rs = stmt.executeQuery();

            while (rs.next()) {
                ProductGroup pg = new ProductGroup(rs.getLong(1));
                pg.setCode(rs.getString(2));
                // A space is appended to the description. A null description becomes "null ".
                String desc = rs.getString(3)+' ';
                pg.addDescription(new DescriptionObject('X', new Language(languageId), desc));
                result.add(pg);
            }

            return (result);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * This is true only when a workstation is set and it is not allowed to use delivery notes of
     * all plant departments.
     */
    private boolean isCurrentWorkstationForCurrentPlantDepartmentOnly() {
        return getSession().getWorkstation() != null
                && getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0;
    }

}

package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for unique items: product lookups, wearer and route exports, replacement work
 * orders, and existence checks used while scanning.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    // Builds a UNION query of garment IDs per GACUSTOMERPRODUCT_ID for one customer; each branch
    // binds one customer ID, so the caller binds it once per appended branch. lockerFeedScan 1
    // selects primary IDs only, 2 secondary IDs only, and 0 or 3 both. Any value above 0 also adds
    // LOCKERID and THISDELIVERY columns to every branch.
    private StringBuilder getSqlStatementForUniqueItemsPerGA(int lockerFeedScan, int lockerFeedDays,
            String lockerFeedTime) {

        String union = "union\r\n";

        // POOLITEM 1 items reach the customer through distribution point and department. They have
        // no locker, so nulls pad LOCKERID and THISDELIVERY to keep the column count equal to the
        // locker branches, which UNION requires.
        String sqlStatementNonPoolPrimaryId = "select A.GACUSTOMERPRODUCT_ID," + (lockerFeedScan > 0
                ? " null LOCKERID, null THISDELIVERY, "
                : "") + //
                " \t\t\tU.PRIMARYID ID\r\n" + //
                "  from UNIQUEITEM        U,\r\n" + //
                "       DISTRIBUTIONPOINT DP,\r\n" + //
                "       DEPARTMENT        D,\r\n" + //
                "       GACUSTOMERPRODUCT A\r\n" + //
                " where DP.DISTRIBUTIONPOINT_ID = U.DISTRIBUTIONPOINT_ID\r\n" + //
                "   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + //
                "   and U.POOLITEM = 1\r\n" + //
                "   and A.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + //
                "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + //
                "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + //
                "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + //
                "   and D.CUSTOMER_ID = ?\r\n";

        String sqlStatementNonPoolSecondaryId = "select A.GACUSTOMERPRODUCT_ID," + (lockerFeedScan > 0
                ? " null LOCKERID, null THISDELIVERY, "
                : "") + //
                " \t\t\tSU.SECONDARYID ID\r\n" + //
                "  from UNIQUEITEM          U,\r\n" + //
                "       SECONDARYUNIQUEITEM SU,\r\n" + //
                "       DISTRIBUTIONPOINT   DP,\r\n" + //
                "       DEPARTMENT          D,\r\n" + //
                "       GACUSTOMERPRODUCT   A\r\n" + //
                " where DP.DISTRIBUTIONPOINT_ID = U.DISTRIBUTIONPOINT_ID\r\n" + //
                "   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + //
                "   and SU.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + //
                "   and U.POOLITEM = 1\r\n" + //
                "   and A.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + //
                "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + //
                "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + //
                "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + //
                "   and D.CUSTOMER_ID = ?\r\n";

        // POOLITEM 2 items reach the customer through wearer employment. The outer join to LOCKER
        // is written right after WEAREREMPLOYMENT because its ON clause can only see the table
        // just before it in the comma list.
        String sqlStatementPoolPrimaryId = "select A.GACUSTOMERPRODUCT_ID," + (lockerFeedScan > 0
                ? " LO.LOCKER_ID LOCKERID " + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, false,
                        lockerFeedTime)
                : "") + //
                " \t\t\tU.PRIMARYID ID\r\n" + //
                "  from UNIQUEITEM U, UNIQUEITEMNONPOOL UNP, WEAREREMPLOYMENT WE\r\n" + //
                (lockerFeedScan > 0 ? "  left outer join LOCKER LO\r\n" + //
                        "    on WE.LOCKER_ID = LO.LOCKER_ID" : "")
                + ", WEARER W, GACUSTOMERPRODUCT A\r\n" + //
                " where UNP.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + //
                "   and WE.WEAREREMPLOYMENT_ID = UNP.WEAREREMPLOYMENT_ID\r\n" + //
                "   and W.WEARER_ID = WE.WEARER_ID\r\n" + //
                "   and U.POOLITEM = 2\r\n" + //
                "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + //
                "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + //
                "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + //
                "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + //
                (lockerFeedScan > 0 ? "   and LO.LOCKERTRACKINGIDLINK_ID is not null\r\n" : "") + //
                "   and W.CUSTOMER_ID = ?\r\n";

        String sqlStatementPoolSecondaryId = "select A.GACUSTOMERPRODUCT_ID," + (lockerFeedScan > 0
                ? " LO.LOCKER_ID LOCKERID "
                        + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, true, lockerFeedTime)
                : "") + //
                " \t\t\tSU.SECONDARYID ID\r\n" + //
                "  from UNIQUEITEM          U,\r\n" + //
                "       SECONDARYUNIQUEITEM SU,\r\n" + //
                "       UNIQUEITEMNONPOOL   UNP,\r\n" + //
                "       WEAREREMPLOYMENT    WE\r\n" + //
                (lockerFeedScan > 0 ? "  left outer join LOCKER LO\r\n" + //
                        "    on WE.LOCKER_ID = LO.LOCKER_ID" : "")
                + ", WEARER W, GACUSTOMERPRODUCT A\r\n" + //
                " where UNP.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + //
                "   and WE.WEAREREMPLOYMENT_ID = UNP.WEAREREMPLOYMENT_ID\r\n" + //
                "   and W.WEARER_ID = WE.WEARER_ID\r\n" + //
                "   and SU.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + //
                "   and U.POOLITEM = 2\r\n" + //
                "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + //
                "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + //
                "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + //
                "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + //
                (lockerFeedScan > 0 ? "   and LO.LOCKERTRACKINGIDLINK_ID is not null\r\n" : "") + //
                "   and W.CUSTOMER_ID = ?\r\n";

        // Items temporarily assigned to a wearer that have not been returned. There is no
        // "lockerFeedScan > 0" guard because this branch is only appended for values 1 to 3, where
        // the locker columns are present in every branch.
        String sqlStatementTemporaryPoolPrimaryId = "select A.GACUSTOMERPRODUCT_ID,\r\n" + //
                " \t\t\tL.LOCKER_ID LOCKERID "
                + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, false, lockerFeedTime) + //
                "       U.PRIMARYID\r\n" + //
                "  from WEARERTEMPASSIGNMENT WTA,\r\n" + //
                "       WEAREREMPLOYMENT     WEMP,\r\n" + //
                "       LOCKER               L,\r\n" + //
                "       UNIQUEITEM           U,\r\n" + //
                "       WEARER               W,\r\n" + //
                "       GACUSTOMERPRODUCT    A\r\n" + //
                " where WTA.RETURNFROMWEARERDATE is null\r\n" + //
                "   and WTA.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + //
                "   and WEMP.LOCKER_ID = L.LOCKER_ID\r\n" + //
                "   and WTA.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID\r\n" + //
                "   and WEMP.WEARER_ID = W.WEARER_ID\r\n" + //
                "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + //
                "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + //
                "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + //
                "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + //
                "   and W.CUSTOMER_ID = ? \r\n";

        String sqlStatementTemporaryPoolSecondaryId = "select A.GACUSTOMERPRODUCT_ID,\r\n" + //
                " \t\t\tL.LOCKER_ID LOCKERID "
                + getSqlStatementThisDeliveryForGA(lockerFeedScan, lockerFeedDays, true, lockerFeedTime) + //
                "       SUI.SECONDARYID\r\n" + //
                "  from WEARERTEMPASSIGNMENT WTA,\r\n" + //
                "       WEAREREMPLOYMENT     WEMP,\r\n" + //
                "       LOCKER               L,\r\n" + //
                "       UNIQUEITEM           U,\r\n" + //
                "       WEARER               W,\r\n" + //
                "       GACUSTOMERPRODUCT    A,\r\n" + //
                "       SECONDARYUNIQUEITEM SUI\r\n" + //
                " where WTA.RETURNFROMWEARERDATE is null\r\n" + //
                "   and WTA.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\r\n" + //
                "   and WEMP.LOCKER_ID = L.LOCKER_ID\r\n" + //
                "   and WTA.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID\r\n" + //
                "   and WEMP.WEARER_ID = W.WEARER_ID\r\n" + //
                "   and A.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + //
                "   and A.PRODUCT_ID = U.PRODUCT_ID\r\n" + //
                "   and A.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID\r\n" + //
                "   and A.FINISHINGMETHOD_ID = U.FINISHINGMETHOD_ID\r\n" + //
                "   and SUI.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" + //
                "   and W.CUSTOMER_ID = ? \r\n";

        // ORDER BY on a UNION uses the column names of the first branch, so the aliases
        // GACUSTOMERPRODUCT_ID and LOCKERID must stay the same in every branch.
        String sqlOrderBy = " order by GACUSTOMERPRODUCT_ID" + (lockerFeedScan > 0 ? ", LOCKERID\r\n" : "");
        StringBuilder sqlStatement = new StringBuilder();

        // Separators are placed so that the text never starts or ends with "union". For 1 the text
        // ends after the pool primary branch, for 2 it starts with the secondary branches, and for
        // 0 or 3 both pairs are joined by one union.
        if (lockerFeedScan != 2) {
            sqlStatement.append(sqlStatementNonPoolPrimaryId).append(union).append(sqlStatementPoolPrimaryId);
            if (lockerFeedScan != 1)
                sqlStatement.append(union);
        }

        if (lockerFeedScan != 1)
            sqlStatement.append(sqlStatementNonPoolSecondaryId).append(union).append(sqlStatementPoolSecondaryId);

        // The temporary-assignment branches are added only when the module is licensed and a
        // locker feed value of 1 to 3 is set. With 0 they are left out, because they always select
        // LOCKERID.
        if (hasTempAssignPoolGarments()) {
            if (lockerFeedScan == 1 || lockerFeedScan == 3) // primary ID handling
                sqlStatement.append(union).append(sqlStatementTemporaryPoolPrimaryId);
            if (lockerFeedScan == 2 || lockerFeedScan == 3) // secondary ID handling
                sqlStatement.append(union).append(sqlStatementTemporaryPoolSecondaryId);
        }

        sqlStatement.append(sqlOrderBy);

        return sqlStatement;

    }

    // True when the TEMPASSIGNPOOLGARMENTS module is active in the system settings.
    private boolean hasTempAssignPoolGarments() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.TEMPASSIGNPOOLGARMENTS);
    }

    // Returns the THISDELIVERY column fragment, including a leading comma and a trailing comma, or
    // an empty string when the locker feed is off.
    private String getSqlStatementThisDeliveryForGA(int lockerFeedScan, int lockerFeedDays, boolean isSecondary,
            String lockerFeedTime) {
        // The delivery date is today when lockerFeedDays is 0. Otherwise it is today before the
        // cutoff time and today plus lockerFeedDays from the cutoff on. For example, with cutoff
        // '14:00' and 1 day, 09:30 gives today and 15:30 gives tomorrow. The text comparison only
        // orders correctly if lockerFeedTime is zero-padded HH24:MI like TO_CHAR.
        String sqlStatementDeliveryDate = lockerFeedDays == 0 ? "trunc(sysdate)" : //
                "(case \r\n" + //
                        "         when TO_CHAR(sysdate, 'HH24:MI') < '" + lockerFeedTime + "' then\r\n" + //
                        "          trunc(sysdate)\r\n" + //
                        "         else \r\n" + //
                        "          trunc(sysdate) + " + lockerFeedDays + "\r\n" + //
                        "       end)";
        // 'Y' (or 'S' for secondary IDs when both ID kinds are scanned) means the item was
        // delivery-scanned on a packing note with status code 30 for that date; otherwise 'N'.
        String sqlStatementThisDelivery = lockerFeedScan > 0
                ? ", " + //
                        "\t\t\t(case\r\n" + //
                        "         when (select count(*)\r\n" + //
                        "                 from DELIVERYSCAN DS, PACKINGNOTE PN, STATUS S\r\n" + //
                        "                where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + //
                        "                  and DS.UNIQUEITEM_LINK_ID = U.UNIQUEITEM_ID\r\n" + //
                        "                  and PN.DELIVERYDATE = " + sqlStatementDeliveryDate + "\r\n" + //
                        "                  and PN.STATUS_ID = S.STATUS_ID\r\n" + //
                        "                  and S.CODE = 30) > 0 then\r\n" + //
                        (lockerFeedScan == 3 && isSecondary ? "'S'" : "'Y'") + "\r\n" + //
                        "         else\r\n" + //
                        "          'N'\r\n" + //
                        "       end) THISDELIVERY,\r\n"
                : "";

        return sqlStatementThisDelivery;
    }

    @Override
    public long getProductForUniqueItem(final long uniqueItemID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // -1 is returned when no unique item has this ID.
        long prodID = -1;
        try {
            final String sqlStatement = "select ui.product_id from uniqueitem ui where ui.uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                prodID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return prodID;
    }

    @Override
    public ArrayList getNonPoolItemsLinkedToWearerForExportABSStandard(final long wearerNumber, long customerID)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList a = new ArrayList();
        try {
            final String sqlStatement = """
                    select uinp.uniqueitem_id\s
                      from uniqueitemnonpool uinp, wearer w, weareremployment we\s
                     where uinp.weareremployment_id = we.weareremployment_id\s
                       and we.wearer_id = w.wearer_id\s
                       and w.wearernumber = ?\s
                       and w.customer_id = ?\s
                    """;
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, wearerNumber);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long uinpid = rs.getLong(1);
                a.add(Long.valueOf(uinpid));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return a;
    }

    @Override
    public Timestamp updateReplacementWoForUI(final long replacementWOID, final long uniqueItemID)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp time = new Timestamp(System.currentTimeMillis());
        // The fractional part is cleared so the returned value has whole-second precision.
        time.setNanos(0);
        try {
            String sqlStatement = "update uniqueitem ui  set ui.replacementworkorder_id = ?, ui.systemuser_id = ?, ui.timestamp = ?  where ui.uniqueitem_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, replacementWOID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, time);
            stmt.setLong(index++, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return time;
    }

    @Override
    public ArrayList getSizeAndFinishingMethodCodes(long uiID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList a = new ArrayList();
        try {
            String sqlStatement = """
                    select sd.code, fm.code
                      from uniqueitem ui, sizedefinition sd, finishingmethod fm
                     where ui.sizedefinition_id = sd.sizedefinition_id
                       and ui.finishingmethod_id = fm.finishingmethod_id
                       and ui.uniqueitem_id = ?""";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uiID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String sCode = rs.getString(1);
                String fmCode = rs.getString(2);
                a.add(sCode);
                a.add(fmCode);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return a;
    }

    @Override
    public ArrayList<GarmentIDDTO> getAllGartmentIDsForRA(final List<RouteControl> routeControlList) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<GarmentIDDTO> list = null;


        String sqlStatement = null;
        String sqlStatement1 = " and    s.customer_link_id = w.customer_id)) x\n" +
                "join   (select u.uniqueitem_id, u.primaryid id\n" +
                "        from   uniqueitem u\n" +
                "        union all\n" +
                "        select su.uniqueitem_id, su.secondaryid id\n" +
                "        from   secondaryuniqueitem su) y\n" +
                "on     y.uniqueitem_id = x.uniqueitem_id\n" +
                " order by x.customer_id, \n" +
                "       x.wearerinventory_id";

        try {

            // A null or empty list returns null rather than an empty list, since an empty IN list
            // would be invalid SQL.
            if (routeControlList == null || routeControlList.size() < 1) {
                return null;
            } else {
                sqlStatement = "select x.customer_id, \n" +
                        "       x.wearerinventory_id, \n" +
                        "       y.id\n" +
                        "from   (select  w.customer_id,\n" +
                        "                un.wearerinventory_id, \n" +
                        "                un.uniqueitem_id\n" +
                        "         from   uniqueitemnonpool un\n" +
                        "         join   weareremployment we\n" +
                        "         on     we.weareremployment_id = un.weareremployment_id and we.sequencenumber=1\n" +
                        "         join   wearer w\n" +
                        "         on     w.wearer_id = we.wearer_id\n" +
                        "         where  exists (select s.customer_link_id\n" +
                        "                 from   stop s \n" +
                        "                 where  s.routecontrol_id in ";

                // Builds "(id1, id2, id3)": each ID gets ", " except the last, which closes the
                // parenthesis.
                StringBuilder routeControlIDs = new StringBuilder("(");
                Iterator<RouteControl> it = routeControlList.iterator();
                int index = 1;
                while (it.hasNext()) {
                    RouteControl cust = it.next();
                    ABSStringUtils.concatenateStringsToStringBuilder(routeControlIDs, new String[] {
                            cust.getID() + (index == routeControlList.size() ? ")" : ", ")
                    });
                    index++;
                }


                sqlStatement = sqlStatement + routeControlIDs.toString() + sqlStatement1;
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                list = new ArrayList<>(rs.getFetchSize());
                while (rs.next()) {
                    GarmentIDDTO gIDDTO = new GarmentIDDTO();
                    gIDDTO.setCustomerID(rs.getLong(1));
                    gIDDTO.setWearerInventoryID(rs.getLong(2));
                    gIDDTO.setIdCode(rs.getString(3));
                    list.add(gIDDTO);
                }
            }
            return list;
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsUIforDisconnectORPacks(String IDCode, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;
        try {
            String sqlStatement = """
                    select count(ui.uniqueitem_id) from uniqueitem ui\s
                    where ui.poolitem = ?\s
                    and ui.businessunit_id in (select ordbu.orbusinessunit_id from ordeliverbusinessunit ordbu where ordbu.delivertobusinessunit_id = ?)
                    and ui.primaryid = ?""";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // POOLITEM 3 is the item kind this check is limited to.
            stmt.setLong(index++, 3L);
            stmt.setLong(index++, businessUnitID);
            stmt.setString(index++, IDCode);
            rs = stmt.executeQuery();
            if (rs.next()) {
                exists = rs.getLong(1) > 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return exists;
    }

    @Override
    public boolean existsUIforPoolNonPool(String IDCode, long packingNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;
        try {
            String sqlStatement = "select count(ui.uniqueitem_id) from uniqueitem ui \n" +
                    " where ui.poolitem IN (?,?) \n" +
                    "   and ui.primaryid = ?    and not exists (select 1   " +
                    "\t\t\t\t\t\t\t\t\t\tfrom deliveryscan dsa   " +
                    "\t\t\t\t\t\t\t\t\t\tjoin uniqueitem uia   " +
                    "\t\t\t\t\t\t\t\t\t\t  on dsa.uniqueitem_link_id = uia.uniqueitem_id   " +
                    "\t\t\t\t\t\t\t\t\t\tjoin uniqueorpackcontents uop    " +
                    "\t\t\t\t\t\t\t\t\t  on uop.uniqueitem_id = uia.uniqueitem_id   " +
                    "\t\t\t\t\t\t\t\t\t\tjoin uniqueorpackuniquecontents c     " +
                    "\t\t\t\t\t\t\t\t\t\ton c.uniqueorpackcontents_id = uop.uniqueorpackcontents_id  " +
                    "\t\t\t\t\t\t\t\t\t where dsa.packingnote_id = ?    " +
                    "\t\t\t\t\t\t\t\t\t and c.uniqueitem_id = ui.uniqueitem_id    " +
                    "\t\t\t\t\t\t\t\t\t and uia.poolitem = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The binds follow the placeholder order: the two pool kinds, the ID code, the packing
            // note, then the container kind 3.
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, 2L);
            stmt.setString(index++, IDCode);
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index++, 3L);
            rs = stmt.executeQuery();
            if (rs.next()) {
                exists = rs.getLong(1) > 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return exists;
    }

}

package obvatia.dal.customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    @Override
    public List<SizeDefinition> getConvertedPlpcSizeList(long customerId, long productId, ArrayList productContractSizeDefList) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SizeDefinition> convertedPLPCSizeList = new ArrayList<>();
        try {

            Map<Long, Long> notConvertedPLPCSizeMap = getNotConvertedPLPCSizeMap(customerId, productId);
            Map<Long, Long> convertedPLPCSizeMap = getConvertedPLPCSizeMap(customerId, productId);

            boolean existsSizeNotConverted = false;
            boolean existsSizeConverted = false;

            // With no converted entries at all, the result stays empty, whatever sizes the
            // contract lists.
            if (!convertedPLPCSizeMap.isEmpty()) {
                for (Iterator it = productContractSizeDefList.iterator(); it.hasNext();) {
                    SizeDefinition sizeDefinition = (SizeDefinition) it.next();
                    // A size counts as converted only when it has converted entries for today and
                    // no unconverted ones. For example, size 7 with 2 converted and 0 unconverted
                    // rows is added, while 2 converted and 1 unconverted is not.
                    existsSizeNotConverted = !notConvertedPLPCSizeMap.isEmpty()
                            && notConvertedPLPCSizeMap.get(sizeDefinition.getID()) != null
                            && notConvertedPLPCSizeMap.get(sizeDefinition.getID()) > 0;
                    existsSizeConverted = convertedPLPCSizeMap.get(sizeDefinition.getID()) != null
                            && convertedPLPCSizeMap.get(sizeDefinition.getID()) > 0;
                    if (!existsSizeNotConverted && existsSizeConverted) {
                        convertedPLPCSizeList.add(sizeDefinition);
                    }

                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return convertedPLPCSizeList;
    }

    /**
     * Maps size definition id to the number of entries active today that no started conversion
     * with status 1 uses as its source. Sizes with no such entries are absent from the map, not
     * mapped to zero.
     */
    private Map<Long, Long> getNotConvertedPLPCSizeMap(long customerId, long productId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Long> notConvertedPLPCSizeMap = new HashMap<>();
        try {
            String sqlStatement
                    = "select P.SIZEDEFINITION_ID, count(1)\r\n"
                    + "  from PRODUCTLISTPERCUSTOMER P\r\n"
                    + " where P.CUSTOMER_ID = ?\r\n"
                    + "   and P.PRODUCT_ID = ?\r\n"
                    + "   and ? between P.DATEACTIVE and P.DATEINACTIVE\r\n"
                    + "   and not exists\r\n"
                    + " (select 1\r\n"
                    + "          from PRODUCTCONVERSIONLINE PCL, PRODUCTCONVERSION PC\r\n"
                    + "         where PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID\r\n"
                    + "           and PCL.SOURCEPLPC_ID = P.PRODUCTLISTPERCUSTOMER_ID\r\n"
                    + "           and PC.STATUS = ?\r\n"
                    + "           and PC.STARTDATE <= ?)\r\n"
                    + " group by P.SIZEDEFINITION_ID\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The same date bounds both the entry's active window and the conversion start, so
            // both checks use one moment.
            Date sysDate = new java.sql.Date(System.currentTimeMillis());
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            stmt.setDate(idx++, sysDate);
            // Conversion status 1 is the only status treated as converting an entry away. The
            // other queries in this class bind the same value.
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);

            rs = stmt.executeQuery();
            while (rs.next()) {
                notConvertedPLPCSizeMap.put(rs.getLong(1), rs.getLong(2));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        }
        return notConvertedPLPCSizeMap;
    }

    /**
     * Maps size definition id to the number of entries active today that are the source of a
     * started conversion with status 1. An entry used by two such conversions is counted twice.
     */
    private Map<Long, Long> getConvertedPLPCSizeMap(long customerId, long productId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Long> convertedPLPCSizeMap = new HashMap<>();
        try {
            String sqlStatement
                    = "select P.SIZEDEFINITION_ID, count(1)\r\n"
                    + "  from PRODUCTLISTPERCUSTOMER P,\r\n"
                    + "       PRODUCTCONVERSIONLINE  PCL,\r\n"
                    + "       PRODUCTCONVERSION      PC\r\n"
                    + " where P.CUSTOMER_ID = ?\r\n"
                    + "   and P.PRODUCT_ID = ?\r\n"
                    + "   and ? between P.DATEACTIVE and P.DATEINACTIVE\r\n"
                    + "   and PC.PRODUCTCONVERSION_ID = PCL.PRODUCTCONVERSION_ID\r\n"
                    + "   and PCL.SOURCEPLPC_ID = P.PRODUCTLISTPERCUSTOMER_ID\r\n"
                    + "   and PC.STATUS = ?\r\n"
                    + "   and PC.STARTDATE <= ?\r\n"
                    + " group by P.SIZEDEFINITION_ID\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            Date sysDate = new java.sql.Date(System.currentTimeMillis());
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            stmt.setDate(idx++, sysDate);
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);

            rs = stmt.executeQuery();
            while (rs.next()) {
                convertedPLPCSizeMap.put(rs.getLong(1), rs.getLong(2));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        }
        return convertedPLPCSizeMap;
    }

    @Override
    public boolean existsNotConvertedPlpc(long customerId, long productId, long sizeId, long finishingMethodId) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement
                    = "SELECT count(1) \n"
                    + "FROM productlistpercustomer p \n"
                    + "WHERE p.customer_id = ? \n"
                    + "      AND p.product_id = ? \n"
                    + (sizeId > 0 ? " AND p.sizedefinition_id = ? " : " ")
                    + (finishingMethodId > 0 ? " AND p.finishingmethod_id = ? " : " ")
                    + "      AND ? between p.dateactive AND p.dateinactive \n"
                    + "      AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n"
                    + "                      WHERE pc.productconversion_id = pcl.productconversion_id \n"
                    + "                            AND pcl.sourceplpc_id = p.productlistpercustomer_id \n"
                    + "                            AND pc.status = ? AND pc.startdate <= ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            Date sysDate = new java.sql.Date(System.currentTimeMillis());
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            if (sizeId > 0) {
                stmt.setLong(idx++, sizeId);
            }
            if (finishingMethodId > 0) {
                stmt.setLong(idx++, finishingMethodId);
            }
            stmt.setDate(idx++, sysDate);
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);
            rs = stmt.executeQuery();
            int cntValidPlpc = 0;

            if (rs.next()) {
                cntValidPlpc = rs.getInt(1);
            }

            // The early return skips the second query. The finally block still closes the
            // statement.
            if (cntValidPlpc > 0) {
                return true;
            }
            // The first statement is closed here because stmt and rs are reassigned for the second
            // query.
            DbUtils.close(rs, stmt);

            sqlStatement
                    = "SELECT count(1) \n"
                    + "FROM productlistpercustomer p, productconversionline pcl, productconversion pc\n"
                    + "WHERE p.customer_id = ? \n"
                    + "      AND p.product_id = ? \n"
                    + (sizeId > 0 ? " AND p.sizedefinition_id = ? \n" : " ")
                    + (finishingMethodId > 0 ? " AND p.finishingmethod_id = ? \n" : " ")
                    + "      AND ? between p.dateactive AND p.dateinactive\n"
                    + "      AND pc.productconversion_id = pcl.productconversion_id \n"
                    + "      AND pcl.sourceplpc_id = p.productlistpercustomer_id       AND pc.status = ? AND pc.startdate <= ? ";
            int cntNotValid = 0;
            stmt = con.prepareStatement(sqlStatement);
            // Parameter numbering restarts for the second statement. It reuses sysDate so both
            // counts refer to the same day.
            idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setLong(idx++, productId);
            if (sizeId > 0) {
                stmt.setLong(idx++, sizeId);
            }
            if (finishingMethodId > 0) {
                stmt.setLong(idx++, finishingMethodId);
            }
            stmt.setDate(idx++, sysDate);
            stmt.setInt(idx++, 1);
            stmt.setDate(idx++, sysDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cntNotValid = rs.getInt(1);
            }
            // no converted entries either: nothing has been converted away
            if (cntNotValid <= 0) {
                return true;
            }
            return false;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return false;
    }

    @Override
    public ArrayList loadDeliveryDays(long plpcID, boolean checkForFutureStops) throws ServerArchipelException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            stmtLoadAll = Transaction.getConnection().prepareStatement("select PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,"
                    + "PRODUCTDELIVERYDAY.DAY_ID,DAY.DAYNUMBER,PRODUCTDELIVERYDAY.DELIVERYTYPE,PRODUCTDELIVERYDAY.SYSTEMUSER_ID,PRODUCTDELIVERYDAY.TIMESTAMP "
                    + " from PRODUCTDELIVERYDAY, DAY"
                    + " where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ?"
                    + " and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID");
            stmtLoadAll.setLong(1, plpcID);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            DeliveryDay deliveryDay = null;
            while (rs.next()) {
                deliveryDay = new DeliveryDay(new Day(rs.getLong(2)));
                deliveryDay.setDayNumber(rs.getByte(3));
                // The delivery type is the first character of the stored string.
                deliveryDay.setDeliveryType(rs.getString(4).charAt(0));
                deliveryDays.add(deliveryDay);
            }

            // mark delivery days whose route stops only become active in the future
            if (checkForFutureStops) {
                String deliveryDaysID = "";
                if (!deliveryDays.isEmpty()) {

                    StringBuilder builder = new StringBuilder("");
                    for (int i = 0; i < deliveryDays.size(); i++) {
                        // Each id is prefixed by a space and followed by ", " except the last. For
                        // example, ids 3 and 5 give " 3,  5", which goes into the IN clause.
                        ABSStringUtils.concatenateStringsToStringBuilder(builder,
                                new String[]{" ",
                                String.valueOf(((DeliveryDay) deliveryDays.get(i)).getID()),
                                (i == deliveryDays.size() - 1) ? "" : ", "});
                        deliveryDaysID = builder.toString();
                    }
                }
                PreparedStatement stmt = null;
                rs = null;
                // With no delivery days, the driving day filter is left out and the query spans
                // every route of the customer. There is nothing to mark in that case anyway.
                String sqlStatement = "select r.drivingday_id, min(rs.dateactive)\n"
                        + "from route r, routestop rs \n"
                        + "where " + (Boolean.valueOf(!deliveryDays.isEmpty()) ? " r.drivingday_id in ( " + deliveryDaysID + " ) and \n" : " ")
                        + " r.route_id = rs.route_id\n"
                        + "and rs.customer_id = (select plpc.customer_id\n"
                        + "from productlistpercustomer plpc\n"
                        + "where plpc.productlistpercustomer_id = ?)\n"
                        + "and rs.dateinactive > sysdate\n"
                        + "group by r.drivingday_id\n"
                        + "having min(rs.dateactive) >= sysdate";

                stmt = Transaction.getConnection().prepareStatement(sqlStatement);
                stmt.setLong(1, plpcID);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    if (!deliveryDays.isEmpty()) {
                        for (int i = 0; i < deliveryDays.size(); i++) {
                            // The driving day id is compared with the delivery day id, so both
                            // must come from the same day table.
                            if (rs.getLong(1) == ((DeliveryDay) deliveryDays.get(i)).getID()) {
                                ((DeliveryDay) deliveryDays.get(i)).setActiveInFuture(true);
                            }
                        }
                    }
                }
                DbUtils.close(stmt);
            }//end checkForFutureStops
            return deliveryDays;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return new ArrayList();
    }

    @Override
    public ArrayList loadActiveDeliveryDays(Connection con, long plpcID, Date invoiceDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            stmtLoadAll = con.prepareStatement("select PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,"
                    + "PRODUCTDELIVERYDAY.DAY_ID,DAY.DAYNUMBER,PRODUCTDELIVERYDAY.DELIVERYTYPE,PRODUCTDELIVERYDAY.SYSTEMUSER_ID,PRODUCTDELIVERYDAY.TIMESTAMP "
                    + " from PRODUCTDELIVERYDAY, DAY"
                    + " where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ?"
                    + " and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID");
            stmtLoadAll.setLong(1, plpcID);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            DeliveryDay deliveryDay = null;
            while (rs.next()) {
                deliveryDay = new DeliveryDay(new Day(rs.getLong(2)));
                deliveryDay.setDayNumber(rs.getByte(3));
                deliveryDay.setDeliveryType(rs.getString(4).charAt(0));
                deliveryDays.add(deliveryDay);
            }

            for (Iterator itDeliveryDays = deliveryDays.iterator(); itDeliveryDays.hasNext();) {
                DeliveryDay dd = (DeliveryDay) itDeliveryDays.next();

                // The day number, not the day id, is passed as the driving day to match.
                if (!existActiveRouteStopToInvoice(con, invoiceDate, dd.getDayNumber(), customerID, productID, sizeDefinitionID, finishingMethodID)) {
                    itDeliveryDays.remove();
                }

            }
            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return new ArrayList();
    }

    /**
     * True when any delivery day row exists for an entry of this customer, product, size and
     * finishing method that has a route stop on the given driving day. The stop must satisfy
     * dateactive <= invoiceDate < dateinactive. All filters are exact, so zero ids match only rows
     * stored with zero. Returns false on failure.
     */
    public boolean existActiveRouteStopToInvoice(Connection con, Date invoiceDate, byte day, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try {
            String sqlStatement = "SELECT *\n"
                    + "  FROM productdeliveryday pdd\n"
                    + " WHERE pdd.productlistpercustomer_id IN\n"
                    + "       (SELECT plpc.productlistpercustomer_id\n"
                    + "          FROM routestop              rs,\n"
                    + "               route                  r,\n"
                    + "               productlistpercustomer plpc\n"
                    + "         WHERE r.route_id = rs.route_id\n"
                    + "           AND rs.customer_id = plpc.customer_id\n"
                    + "           AND rs.dateactive <= ? \n"
                    + "           AND rs.dateinactive > ? \n"
                    + "           AND plpc.customer_id = ? \n"
                    + "           AND r.drivingday_id = ? \n"
                    + "           AND plpc.product_id = ? \n"
                    + "           AND plpc.sizedefinition_id = ? \n"
                    + "           AND plpc.finishingmethod_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, invoiceDate);
            stmt.setDate(2, invoiceDate);
            stmt.setLong(3, customerID);
            // The byte day is widened to int to bind the driving day id.
            stmt.setInt(4, day);
            stmt.setLong(5, productID);
            stmt.setLong(6, sizeDefinitionID);
            stmt.setLong(7, finishingMethodID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                existsRS = true;
            }
            return existsRS;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existsRS;
    }

    @Override
    public ArrayList loadDeliveryDaysPerDeliveryScheme(long plpcID, long deliverySchemeID, long customerID) throws ServerArchipelException {
        Connection con;
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            stmtLoadAll = con.prepareStatement(
                    "select    PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID,"
                    + "PRODUCTDELIVERYDAY.DAY_ID,DAY.DAYNUMBER,\n"
                    + "    PRODUCTDELIVERYDAY.DELIVERYTYPE,PRODUCTDELIVERYDAY.SYSTEMUSER_ID,PRODUCTDELIVERYDAY.TIMESTAMP \n"
                    + "    from PRODUCTDELIVERYDAY, DAY , customerdeliveryscheme c\n"
                    + "    where PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = ? and PRODUCTDELIVERYDAY.DAY_ID = DAY.DAY_ID\n"
                    + "    and PRODUCTDELIVERYDAY.DAY_ID= c.day_id \n"
                    + "    and c.deliveryscheme_id = ?\n"
                    + "    and c.customer_id = ?");
            stmtLoadAll.setLong(1, plpcID);
            stmtLoadAll.setLong(2, deliverySchemeID);
            stmtLoadAll.setLong(3, customerID);

            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            DeliveryDay deliveryDay = null;
            while (rs.next()) {
                deliveryDay = new DeliveryDay(new Day(rs.getLong(2)));
                deliveryDay.setDayNumber(rs.getByte(3));
                deliveryDay.setDeliveryType(rs.getString(4).charAt(0));
                deliveryDays.add(deliveryDay);
            }
            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // The result set and statement are closed separately here. A failure while closing
                // is passed to the handler, not thrown.
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        }
        return new ArrayList();
    }
}

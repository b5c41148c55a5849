package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private String getSqlForPlantDepartmentValidation() {
        // Each case reads the product's activity from PLPC.PRODUCT_ID, so this fragment only works
        // appended to a query that aliases the product list table as PLPC. It binds ten parameters
        // in order: customer, business unit, department and plant department, then the same four
        // again, then plant department, customer and business unit.
        return " and (select (case\r\n" + "                 when ((select PLANTDEPARTMENT_ID\r\n"
                + "                          from PLANTDEPTPERCUSTACTDEPT\r\n"
                + "                         where CUSTOMER_ID = ?\r\n"
                + "                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                  from PRODUCTGROUP PG\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                  join PRODUCT P\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                 where P.PRODUCT_ID = PLPC.PRODUCT_ID)\r\n"
                + "                           and INTERNALPROCESSINGBU_ID = ?\r\n"
                + "                           and DEPARTMENT_ID = ?) = ?) then\r\n"
                + "                  1\r\n"
                + "                 when ((select PLANTDEPARTMENT_ID\r\n"
                + "                          from PLANTDEPTPERCUSTACTDEPT\r\n"
                + "                         where CUSTOMER_ID = ?\r\n"
                + "                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t                  from PRODUCTGROUP PG\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t                  join PRODUCT P\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t                    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
                + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t                 where P.PRODUCT_ID = PLPC.PRODUCT_ID)\r\n"
                + "                           and INTERNALPROCESSINGBU_ID = ?\r\n"
                + "                           and DEPARTMENT_ID = ?) <> ?) then\r\n"
                + "                  0\r\n"
                + "                 when (? in (select PLANTDEPARTMENT_ID\r\n"
                + "                          from PLANTDEPTPERCUSTACT\r\n"
                + "                         where CUSTOMER_ID = ?\r\n"
                + "                           and ACTIVITY_ID = (select PG.ACTIVITY_ID\r\n"
                + "\t\t\t\t\t\t\t                  from PRODUCTGROUP PG\r\n"
                + "\t\t\t\t\t\t\t                  join PRODUCT P\r\n"
                + "\t\t\t\t\t\t\t                    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
                + "\t\t\t\t\t\t\t                 where P.PRODUCT_ID = PLPC.PRODUCT_ID)\r\n"
                + "                           and INTERNALPROCESSINGBU_ID = ?)) then\r\n"
                + "                  1\r\n"
                + "                 else\r\n"
                + "                  0\r\n"
                + "               end)\r\n"
                + "          from DUAL) = 1 ";
    }

    private String getSqlForInternalCalcFilterOnPLPC() {
        // This also depends on the outer alias PLPC and requires the customer to have an activity
        // for the product's group that passes the shared internal-calculation filter.
        return " and exists (select 1\r\n" + "  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P\r\n"
                + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + "   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
                + "   and P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n"
                + "   and CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + "   and "
                + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + ") ";
    }

    private String getMultipleIDsClause(int size, String fieldName) {
        // IN lists are split into chunks of at most this many parameters
        final int maxSizeIN = 1000;
        String str = "";
        // With no IDs the clause is empty rather than "( )". A caller that appends it must not
        // also add a connecting keyword.
        if (size == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder("");
        // Integer division yields the number of full chunks, and the remainder is handled below.
        // For exactly 1000 IDs this loop runs once and no remainder chunk is added.
        for(int i = 1; i <= size / maxSizeIN; ++i) {
        	ABSStringUtils.concatenateStringsToStringBuilder(result,
        	        new String[]{" OR " + fieldName + " in (" + getParams(maxSizeIN) + ") "});
        }
        str += result.toString();
        size = size % maxSizeIN;
        if (size > 0) {
            str += " OR " + fieldName + " in (" + getParams(size) + ")";
        }
        // Every chunk, full or partial, is prefixed with " OR ", so dropping the first four
        // characters removes the leading one. Example: 2500 IDs give two chunks of 1000 and one of
        // 500, three IN lists joined by OR.
        return "( " + str.substring(4) + " )";
    }

    @Override
    public boolean isAutomaticSales(long customerID, long productID, long sizeDefinitionID, Date today)
            throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        boolean resultOk = false;

        try {
            sqlStatement = "SELECT plpc.automaticsales\n" + "  FROM productlistpercustomer plpc\n"
                    + " WHERE plpc.customer_id = ?\n" + "   AND plpc.product_id = ?\n"
                    + "   AND plpc.sizedefinition_id = ?\n" + "   AND plpc.dateactive <= ?\n"
                    + "   AND plpc.dateinactive >= ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            // The same date is bound to both bounds, so a row is active on its first and last date
            // inclusively.
            stmt.setDate(4, today);
            stmt.setDate(5, today);

            rs = stmt.executeQuery();

            if (rs.next()) {
                // Only the exact value "Y" counts as automatic sales. A null or any other value,
                // or no active row, yields false.
                resultOk = (rs.getString(1) != null && "Y".equals(rs.getString(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Failures are reported to the handler and then treated as "not automatic", not
            // rethrown from here.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return resultOk;
    }

    /**
     * Returns the IDs of all product lists per customer matching the selection criteria,
     * except the one with the given ID.
     */
    @Override
    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        ArrayList al = new ArrayList();

        try {
            // The statement ends in "AND", so it is only valid when getSQLWhere returns a non-null
            // clause.
            sqlStatement = "SELECT PRODUCTLISTPERCUSTOMER_ID FROM PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER_ID <> ? AND ";
            final String whereClause = getSQLWhere(sc);

            if (whereClause != null) {
                sqlStatement += whereClause;
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpcID);
            if (whereClause != null && sc != null) {
                // Criteria parameters start at index 2 because index 1 holds the excluded ID.
                doBindVariables(2, stmt, sc);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            // On failure the IDs collected so far are returned after the handler runs.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException {
        final Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The user and time are taken before the empty check, so a session with a user profile is
        // needed even when nothing is updated.
        final long sysUserID = getSession().getSysUserProfile().getID();
        final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            // With no IDs the method returns before building the IN list, which would otherwise be
            // empty and invalid.
            if (plpcIDs == null || plpcIDs.isEmpty()) {
                return;
            }

            final Iterator it = plpcIDs.iterator();
            String plpcIDList = "";
            StringBuilder builder = new StringBuilder("");
            while (it.hasNext()) {
            	// Each ID is prefixed with ", ", and substring(2) strips the first separator.
            	// Example: IDs 7 and 9 give "7, 9".
            	ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{", ", String.valueOf(it.next())});
                plpcIDList = builder.toString();
            }

            // The IDs are written into the SQL text rather than bound, so each element's string
            // form must be a valid number. This list is not split into chunks of 1000 as
            // getMultipleIDsClause does.
            stmt = conn.prepareStatement("update productlistpercustomer plpc set plpc.chargeexcess = ?, plpc.systemuser_id = ?, plpc.timestamp = ? where plpc.productlistpercustomer_id in (" + plpcIDList.substring(2) + ")");
            stmt.setInt(1, chargeExcess);
            stmt.setLong(2, sysUserID);
            stmt.setTimestamp(3, timestamp);

            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}

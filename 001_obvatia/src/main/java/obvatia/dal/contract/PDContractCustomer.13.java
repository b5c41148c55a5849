package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Database access for the links between customers and contracts.
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer>
        implements IPDContractCustomer {

    @Override
    public String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer,
            Date newStartDate, Date newEndDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String contractCode = null;
        try {
            // A link overlaps when its start or end falls inside the new period. Both bounds of
            // BETWEEN are inclusive, so a link ending on newStartDate counts as overlapping. A
            // link that fully encloses the new period matches neither test.
            String sqlStatement = "select C.CODE\n" +
                    "  from CONTRACTCUSTOMER CC\n" +
                    "  join CONTRACT C\n" +
                    "    on C.CONTRACT_ID = CC.CONTRACT_ID\n" +
                    " where CC.CUSTOMER_LINK_ID = ?\n" +
                    "   and CC.CONTRACTCUSTOMER_ID != ?\n" +
                    "   and C.CATEGORY = ?\n" +
                    "   and (CC.STARTDATE between ? and ? or CC.ENDDATE between ? and ?)";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, contractCustomer.getCustomerID());
            // Excluding the link's own ID keeps an update of an existing link from reporting
            // itself as an overlap.
            stmt.setLong(index++, contractCustomer.getID());
            // Category 3 is the only contract category checked for overlaps, and the same value is
            // used in the queries below.
            stmt.setInt(index++, 3);
            // The period is bound twice, once for the STARTDATE test and once for the ENDDATE
            // test, so the placeholder order must follow the SQL text.
            stmt.setDate(index++, newStartDate);
            stmt.setDate(index++, newEndDate);
            stmt.setDate(index++, newStartDate);
            stmt.setDate(index, newEndDate);

            rs = stmt.executeQuery();

            List<String> listOfContractCodesThatOverlap = new ArrayList<>();
            while (rs.next()) {
                listOfContractCodesThatOverlap.add(String.valueOf(rs.getLong(1)));
            }

            // Null means no overlap. Otherwise the codes are joined, e.g. three matches give "A,
            // B, C".
            if (!listOfContractCodesThatOverlap.isEmpty())
                contractCode = listOfContractCodesThatOverlap.stream().collect(Collectors.joining(", "));
        } catch (Exception e) {
            // Errors go to the server handler instead of propagating here, and null is returned if
            // the handler does not throw.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed here. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return contractCode;
    }

    @Override
    public List<ContractCustomerDTO> getOverlappingContractCustomersByContract(long contractID, Date endDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContractCustomerDTO> result = new ArrayList<>();
        try {
            // CURRENT_CC holds the links of the given contract whose ENDDATE equals the contract's
            // own ENDDATE. Each one is paired with the other links of the same customer on
            // category 3 contracts, and the ID of the current link is returned, not the ID of the
            // other one.
            String sqlStatement = "select CURRENT_CC.CONTRACTCUSTOMER_ID, C.CODE, CL.CUSTOMERNUMBER, CL.NAME, CL.CUSTOMER_ID\r\n"
                    +
                    "  from CONTRACTCUSTOMER CC\r\n" +
                    "  join CONTRACT C\r\n" +
                    "    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
                    "  join CUSTOMER_LINK CL\r\n" +
                    "    on CC.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\r\n" +
                    "  join (select *\r\n" +
                    "          from CONTRACTCUSTOMER\r\n" +
                    "         where CONTRACT_ID = ?\r\n" +
                    "           and ENDDATE = (select CONTRACT.ENDDATE\r\n" +
                    "                            from CONTRACT\r\n" +
                    "                           where CONTRACT_ID = ?)) CURRENT_CC\r\n" +
                    "    on (CURRENT_CC.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID and\r\n" +
                    "       CURRENT_CC.CONTRACTCUSTOMER_ID != CC.CONTRACTCUSTOMER_ID)\r\n" +
                    " where C.CATEGORY = ?\r\n" +
                    "   and (CC.STARTDATE between CURRENT_CC.STARTDATE and ? or\r\n" +
                    "       CC.ENDDATE between CURRENT_CC.STARTDATE and        (case\r\n" +
                    "         when CC.ENDDATE >= ? then\r\n" +
                    "          CC.ENDDATE\r\n" +
                    "         else\r\n" +
                    "          ?\r\n" +
                    "       end))";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The contract ID is bound twice, for the CONTRACT_ID filter and for the subquery that
            // reads the contract's end date.
            stmt.setLong(idx++, contractID);
            stmt.setLong(idx++, contractID);
            stmt.setInt(idx++, 3);
            // The same endDate fills all three date placeholders: the start bound, the CASE test
            // and the CASE fallback.
            stmt.setDate(idx++, endDate);
            stmt.setDate(idx++, endDate);
            stmt.setDate(idx, endDate);

            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                ContractCustomerDTO otherContract = new ContractCustomerDTO(rs.getLong(index++));
                otherContract.setContractCode(rs.getString(index++));
                otherContract.setCustomerNumber(rs.getLong(index++));
                otherContract.setCustomerName(rs.getString(index++));
                otherContract.setCustomerID(rs.getLong(index++));
                result.add(otherContract);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public DTOCode getPrimaryContractInfoForCustomerID(long customerID, Date theDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        ResultSet rs = null;
        try {
            // A link qualifies if it is active on theDate (start on or before, end strictly after)
            // or if it has already ended but its contract has a positive AUTEXTENSIONPERIOD.
            sqlStatement = "select C.CONTRACT_ID, C.PURCHASEORDERTYPE, CC.PURCHASEORDERNUMBER, C.PURCHASEORDER \r\n" +
                    "  from CONTRACTCUSTOMER CC\r\n" +
                    "  inner join CONTRACT C\r\n" +
                    "    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" +
                    "    and ((CC.STARTDATE <= ? and CC.ENDDATE > ?) or\r\n" +
                    "        (CC.ENDDATE <= ? and C.AUTEXTENSIONPERIOD > 0))\r\n" +
                    "  where CC.CUSTOMER_LINK_ID = ?" +
                    "     and C.CATEGORY = 3" +
                    "  order by CC.STARTDATE desc";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, theDate);
            stmt.setDate(index++, theDate);
            stmt.setDate(index++, theDate);
            stmt.setLong(index++, customerID);
            rs = stmt.executeQuery();
            // Rows are sorted by STARTDATE descending, so only the most recently started matching
            // link is used and any others are ignored.
            if (!rs.next())
                return null;
            String po = rs.getString(3);
            // The order-level PURCHASEORDERNUMBER of the link wins; the contract's PURCHASEORDER
            // is used only when the link has none, so the returned number may be null if both are.
            String poNumber = po != null ? po : rs.getString(4);
            return new DTOCode(rs.getLong(1), String.valueOf(rs.getInt(2)), poNumber);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when the handler does not throw after an SQLException.
        return null;
    }

    @Override
    public List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIDs)
            throws ServerArchipelException {
        // An empty or null list returns at once, since no IN condition can be built from it.
        if (contractIDs == null || contractIDs.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> customerIDsList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Only links that end strictly after today are returned. A link ending today is excluded.
        Date currentDate = Date.valueOf(LocalDate.now());
        String sqlStatement = "select distinct CC.CUSTOMER_LINK_ID\n" +
                "   from CONTRACTCUSTOMER CC, CUSTOMER C\n" +
                "  where CC.ENDDATE > ?\n";
        // The helper builds the CONTRACT_ID condition as SQL text from the list, so only the date
        // is bound as a parameter.
        sqlStatement += "AND " + prepareConditionsForSqlInSplitted("CC.CONTRACT_ID", contractIDs, contractIDs.size());
        try {
            stmt = con.prepareStatement(sqlStatement);
            // DISTINCT is applied, so a customer linked to several of the contracts appears once.
            stmt.setDate(1, currentDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                customerIDsList.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerIDsList;
    }

    @Override
    public List<ContractCustomerDTO> getContractCustomersWithDifferentContractUsage(long contractId, int contractUsage)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns the links of the contract whose customer has a CONTRACTUSAGE different from the
        // given value. Customers with a null CONTRACTUSAGE never match the != test.
        String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\r\n" +
                "       CUST.CUSTOMERNUMBER,\r\n" +
                "       CUST.NAME,\r\n" +
                "       CUST.CUSTOMER_ID\r\n" +
                "  from CONTRACTCUSTOMER CC, CUSTOMER CUST\r\n" +
                " where CC.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\r\n" +
                "   and CC.CONTRACT_ID = ?\r\n" +
                "   and CUST.CONTRACTUSAGE != ?";
        List<ContractCustomerDTO> contractCustomerList = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractId);
            stmt.setInt(idx, contractUsage);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractCustomerDTO contractCustomerObj = new ContractCustomerDTO(rs.getLong(index++));
                contractCustomerObj.setCustomerNumber(rs.getLong(index++));
                contractCustomerObj.setCustomerName(rs.getString(index++));
                contractCustomerObj.setCustomerID(rs.getLong(index));
                contractCustomerList.add(contractCustomerObj);

            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomerList;
    }

    @Override
    public List<Long> getLastInactiveContractCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> lastInactiveContractCustomerList = new ArrayList<>();
        Date currentDate = Date.valueOf(LocalDate.now());
        try {
            // Returns the links whose ENDDATE equals the greatest ENDDATE of that customer's
            // links, compared against today. Several IDs come back when links share that end date.
            String sqlStatement = "select cc.CONTRACTCUSTOMER_ID " +
                    "             from CONTRACTCUSTOMER cc " +
                    "            where cc.CUSTOMER_LINK_ID = ? " +
                    "              and cc.ENDDATE = (select max(ENDDATE) " +
                    "                                  from CONTRACTCUSTOMER " +
                    "                                 where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID " +
                    "                                   and CC.ENDDATE <= ?)";

            stmt = con.prepareStatement(sqlStatement);

            // Only customerID and today's date are bound, in that order.
            stmt.setLong(1, customerID);
            stmt.setDate(2, currentDate);

            rs = stmt.executeQuery();

            while (rs.next()) {
                lastInactiveContractCustomerList.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lastInactiveContractCustomerList;
    }
}

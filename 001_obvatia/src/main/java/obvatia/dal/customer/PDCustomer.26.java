package obvatia.dal.customer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for customers. It covers the accounts receivable export, the payment-condition
 * import and small per-customer lookups.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
    Exports the accounts receivable customer info of the plant to the configured export file.
     The last column holds the customer's tax percentage.
     */
    @Override
    public void exportOracleAccountReceivableCustomerInfo(PlantProcess plantprocess) throws ServerArchipelException {
        Connection conn = null;

        PreparedStatement stmt = null;

        ResultSet rs = null;

        ScheduledProcessLogFile logOk = null;

        ScheduledProcessLogFile logFailed = null;

        File exportFile = null;

        BufferedWriter buf = null;

        try {
            conn = Transaction.getConnection();

            // The Ok and Failed logs share the process log name and last-run timestamp and differ
            // only by suffix. Both are ended in the finally block.
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3);

            logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3);

            logOk.addMessageLine("");

            String exportDirName = null;

            try {
                exportDirName = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
            } catch (Exception ex) {
                logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " FINEXPORTDIRECTORY");
                ExceptionHandlerServer.handle(ex, " ");
                // Returning here still runs the finally block. That block ends both logs, while
                // the writer is still null and is skipped.
                return;
            }

            String exportFileName = null;

            try {
                exportFileName = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "FINEXPACCFILENAME");
            } catch (Exception ex) {
                logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") + " FINEXPACCFILENAME");
                ExceptionHandlerServer.handle(ex, " ");
                return;
            }

            File dir = new File(exportDirName);

            // The result of mkdirs is not checked. If the directory cannot be made, the failure
            // shows up when the writer is opened and is logged there.
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }

            // The file name comes from the plant setting and is joined to the directory with the
            // platform separator. An existing file at that path is written over by the writer.
            exportFile = new File(dir.getPath() + File.separatorChar + exportFileName);

            try {
                buf = new BufferedWriter(new FileEncodingWriter(exportFile));
            } catch (Exception ex) {
                logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file") + " " + exportFile.getPath());
                ExceptionHandlerServer.handle(ex, " ");
                return;
            }

            // Three row sets are joined with union all, so one customer can give several lines.
            // The first uses the visit address ('S'). The second uses the invoice address ('B').
            // The third covers customers whose debtor is a different customer: it uses the
            // debtor's billing info and contact person but the customer's own visit address. All
            // rows are sorted by customer number. The default business unit code is padded to two
            // characters, so '5' becomes '05'.
            stmt = conn.prepareStatement("select distinct c.customernumber, c.name, \n" + "\t\t\t\t(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" + "\t\t\t\t'S', a.street, a.street2, '', '',  \n" + "\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" + "\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" + "\t\t\t\t'', '', c.phoneno , '', \n" + "       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" + "       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber, m.code,\n" + "       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" + "       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" + "          from invoicefrequency x, customerbillinginfo y \n" + "          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" + "       (case when cbi.financechargedays > 0 then 'Y' else 'N' end ), \n" + "       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" + "        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " + "        and d.customer_id = c.customer_id  ), \n" + "        c.states_id \n" + "\tfrom  customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" + "\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" + "       customeractivities ca, businessunit b, businessunit def,  \n" + "\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt,  \n" + "       marketsegment m \n" + "\twhere c.customer_id = ca.customer_id and \n" + "\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" + "\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" + "\t\t\t\tc.customer_id = cbi.customer_id and \n" + "\t\t\t\tc.visitaddress_id = a.address_id and \n" + "\t\t\t\tc.country_id = country.country_id and \n" + "\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" + "       c.marketsegment_id = m.marketsegment_id and " + "\t\t\t\tb.plant_id = ? \n" + "union all \n" + "select distinct c.customernumber, c.name, \n" + "\t\t\t\t(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" + "\t\t\t\t'B', a.street, a.street2, '', '',  \n" + "\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" + "\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.customer_id and cp.invoicecontactperson = 'Y'), \n" + "\t\t\t\t'', '', c.phoneno, '', \n" + "       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" + "       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" + "       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" + "       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" + "          from invoicefrequency x, customerbillinginfo y \n" + "          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" + "       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" + "       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" + "        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " + "        and d.customer_id = c.customer_id  ), \n" + "        c.states_id \n" + "\tfrom customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" + "\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" + "       customeractivities ca, businessunit b, businessunit def,  \n" + "\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt, \n" + "       marketsegment m \n" + "\twhere c.customer_id = ca.customer_id and \n" + "\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" + "\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" + "\t\t\t\tc.customer_id = cbi.customer_id and \n" + "\t\t\t\tc.invoiceaddress_id = a.address_id and \n" + "\t\t\t\tc.country_id = country.country_id and \n" + "\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" + "       c.marketsegment_id = m.marketsegment_id and " + "\t\t\t\tb.plant_id = ? \n" + "union all \n" + "select distinct c.customernumber, c.name, \n" + "\t\t\t\t(case when stringlength(def.code) < 2 then concatenate('0', def.code) else def.code end), \n" + "\t\t\t\t'S', a.street, a.street2, '', '',  \n" + "\t\t\t\ta.city, a.state, cc.name, a.zipcode, country.code, pt.code, \n" + "\t\t\t\t'', (select cp.name from contactperson cp where cp.customer_id = c.debtor_id and cp.invoicecontactperson = 'Y'), \n" + "\t\t\t\t'', '', c.phoneno, '', \n" + "       (case when c.active = 'N' then 'Y' else '' end) ,'', \n" + "       (case when nvl(c.chain_id, 0) = 0  then '' else ch.code end), c.legacycustomernumber,  m.code,\n" + "       (case when cbi.sendstatement < 3 then 'Y' else 'N' end),\n" + "       (select (case when x.invoicefrequencynumber = 110 then 'M' else (case when x.invoicefrequencynumber = 10 then 'W' else '' end)end) \n" + "          from invoicefrequency x, customerbillinginfo y \n" + "          where x.invoicefrequency_id = y.statementfrequency_id and y.customer_id = c.customer_id ), \n" + "       (case when cbi.financechargedays > 0 then 'Y' else 'N' end), \n" + "       (select min(r.routenumber) from route r, routestop s, deliveryschemesperstop d where \n" + "        r.route_id = s.route_id and  s.customer_id = c.customer_id and d.routestop_id = s.routestop_id " + "        and d.customer_id = c.customer_id  ), \n" + "        c.states_id \n" + "\tfrom customer c left outer join citycounty cc on c.countytaxauthority_id = cc.citycounty_id \n" + "\t      left outer join chain ch on c.chain_id = ch.chain_id, \n" + "       customeractivities ca, businessunit b, businessunit def,  \n" + "\t\t\t\tcustomerbillinginfo cbi, address a, country, paymentterms pt, \n" + "       marketsegment m \n" + "\twhere c.customer_id = ca.customer_id and \n" + "\t\t\t\tca.invoicebusinessunit_id = b.businessunit_id and \n" + "\t\t\t\tc.defaultbusinessunit_id = def.businessunit_id and \n" + "\t\t\t\tc.customer_id != c.debtor_id and \n" + "\t\t\t\tc.debtor_id = cbi.customer_id and \n" + "\t\t\t\tc.visitaddress_id = a.address_id and \n" + "\t\t\t\tc.country_id = country.country_id and \n" + "\t\t\t\tcbi.paymentterms_id = pt.paymentterms_id and \n" + "       c.marketsegment_id = m.marketsegment_id and " + "\t\t\t\tb.plant_id = ? \n" + "\torder by 1");
            // The statement has one placeholder per union part, and all three take the plant id.
            // Adding or removing a part means changing these binds to match.
            stmt.setLong(1, plantprocess.getPlant().getID());
            stmt.setLong(2, plantprocess.getPlant().getID());
            stmt.setLong(3, plantprocess.getPlant().getID());

            rs = stmt.executeQuery();

            int countColumns = rs.getMetaData().getColumnCount();

            while (rs.next()) {
                StringBuilder line = new StringBuilder("");

                // The loop stops before the last column (states_id) on purpose. That column is
                // never written as is; the tax percentage takes its place below.
                for (int i = 1; i < countColumns; i++) {
                    Object o = rs.getObject(i);

                    if (!rs.wasNull()) {
                        // Columns are tab-separated with no leading tab. SQL nulls become empty
                        // fields rather than the text "null".
                        ABSStringUtils.concatenateStringsToStringBuilder(line, new String[]{(i == 1 ? "" : "\t"), o.toString()});
                    } else {
                        ABSStringUtils.concatenateStringsToStringBuilder(line, new String[]{(i == 1 ? "" : "\t"), ""});
                    }
                }

                // The value is read only so wasNull can tell whether the customer has a state.
                // Without a state the tax column is written as "0".
                rs.getLong(countColumns);

                if (rs.wasNull()) {
                    ABSStringUtils.concatenateStringsToStringBuilder(line, new String[]{(countColumns == 1 ? "" : "\t"), "0"});
                } else {
                    // Column 1 is the customer number. The tax lookup is keyed on it, not on
                    // customer_id.
                    long custNr = rs.getLong(1);

                    // This runs one extra query for every exported row. Rows from more than one
                    // part of the union for the same customer repeat the lookup.
                    double perc = getPercentageForExport(custNr);

                    ABSStringUtils.concatenateStringsToStringBuilder(line, new String[]{(countColumns == 1 ? "" : "\t"), String.valueOf(perc)});
                }

                buf.write(line.toString());

                buf.newLine();
            }

            // The buffer is flushed after the last row so every line is on disk before close.
            buf.flush();
        } catch (IOException | ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            // The closes run in one try: writer, then result set and statement, then the Failed
            // and Ok logs. An exception in an earlier close skips the later ones.
            try {
                if (buf != null) {
                    buf.close();
                }

                DbUtils.close(rs, stmt);

                if (logFailed != null) {
                    logFailed.end();
                }

                if (logOk != null) {
                    logOk.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }
    }

	/**
    Sums the state, city and county tax rates of the customer for the export.
     The old rate is used while the start date of the new rate lies after today.
     */
    private double getPercentageForExport(long custNr) throws ServerArchipelException {

        PreparedStatement stmt = null;

        ResultSet rs = null;

        ArrayList al = null;

        // The sum is kept as a float and widened to double on return. An unknown customer number,
        // or an exception that returns control, yields the sum built so far, which may be 0.
        float perc = 0;

        try {
            Connection con = Transaction.getConnection();

            // The city and county authorities both come from citycounty: type 1 is the city and
            // type 2 is the county. Only tax type 1 rates are joined. If a customer matches
            // several rate rows, every row is added to the sum.
            String sqlStatement = "" + "\tselect c.states_id, s.startdatetaxrate, s.oldtaxrate, s.newtaxrate, " + " c.citytaxauthority_id, t.startdatetaxrate, t.oldtaxrate, t.newtaxrate, " + " c.countytaxauthority_id, t1.startdatetaxrate, t1.oldtaxrate, t1.newtaxrate" + "   FROM customer c " + " left outer join statestaxrate s on c.states_id = s.states_id and s.taxtype = 1 " + "     left outer join (citycounty cc " + "            left join citycountytaxrate t " + "               on  cc.citycounty_id = t.citycounty_id and  t.taxtype = 1 ) " + "              on  c.citytaxauthority_id = cc.citycounty_id and cc.type = 1 " + "    left outer join (citycounty cc1 " + "                left join citycountytaxrate t1 " + "                 on  cc1.citycounty_id = t1.citycounty_id and  t1.taxtype = 1 ) " + "               on  c.countytaxauthority_id = cc1.citycounty_id and cc1.type = 2 " + " where c.customernumber = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, custNr);

            rs = stmt.executeQuery();

            Date today = new Date(System.currentTimeMillis());

            // Each authority counts only when its id column is not null, so a missing state, city
            // or county adds nothing. For example, state 6.0, city 1.5 and no county gives 7.5.
            while (rs.next()) {
                rs.getLong(1);
                if (!rs.wasNull()) {
                    // The old rate applies while its successor's start date is still in the
                    // future. From the start date on, the new rate applies.
                    if (ABSDateUtils.compareSQLDates(rs.getDate(2), today) > 0) {
                        perc += rs.getDouble(3);
                    } else {
                        perc += rs.getDouble(4);
                    }
                }

                rs.getLong(5);
                if (!rs.wasNull()) {
                    if (ABSDateUtils.compareSQLDates(rs.getDate(6), today) > 0) {
                        perc += rs.getDouble(7);
                    } else {
                        perc += rs.getDouble(8);
                    }
                }

                rs.getLong(9);
                if (!rs.wasNull()) {
                    if (ABSDateUtils.compareSQLDates(rs.getDate(10), today) > 0) {
                        perc += rs.getDouble(11);
                    } else {
                        perc += rs.getDouble(12);
                    }
                }
            }
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return perc;
    }

	/**
     * Imports the payment conditions of one customer using the global system settings.
     */
	@Override
	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res) throws ServerArchipelException {
        return importPaymentConditionsFromFromAxapta(updateInfo, logFailed, res, null);
    }

	/**
     * Updates payment type, payment terms and bank account of one customer from an import line.
     */
	@Override
	public boolean importPaymentConditionsFromFromAxapta(ArrayList updateInfo, ScheduledProcessLogFile logFailed, ABSResourceBundle res, PlantProcess plantprocess) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerID = 0, debtorID = 0, customerNumber;
        try {

            try {
                customerNumber = Long.valueOf((String)updateInfo.get(0)).intValue();
            } catch (NumberFormatException nfe) {
                // A non-numeric customer number ends up in the outer catch. There it is logged
                // with the ACCOUNTNR prefix and the method returns false.
                throw new Exception(getResourceBundle().getString("msgImportFromAxapta_5")); // customer number is not a number
            }

            String paymentCode = (String)updateInfo.get(1);

            // If the setting cannot be read, the default payment type stays 1. The failure is only
            // logged, and the import goes on.
            int defaultPaymentType = 1;

            try {
                // Without a plant process the global setting is used; otherwise the plant-specific
                // one.
                if (plantprocess == null) {
                    defaultPaymentType = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTPAYMENTTYPE");
                } else {
                    defaultPaymentType = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "DEFAULTPAYMENTTYPE");
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting DEFAULTPAYMENTTYPE");
            }

            // The marker "INCC" forces payment type 6. Any other value, including null, takes the
            // default.
            int paymentType = "INCC".equals(updateInfo.get(2)) ? 6 : defaultPaymentType;

            String bankAccount = (String)updateInfo.get(3);

            conn = Transaction.getConnection();

            stmt = conn.prepareStatement("select customer_id, debtor_id from customer where customernumber = ?");
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customerID = rs.getLong(1);
                debtorID = rs.getLong(2);
            } else {
                logFailed.addMessageLine(this.getResourceBundle().getString("Customer") + " " + customerNumber + " " + this.getResourceBundle().getString("msgImportFromAxapta_6"));
                return false;
            }

            // Only customers that are their own debtor are updated. Customers billed through
            // another debtor are reported and skipped.
            if (customerID != debtorID) {
                logFailed.addMessageLine(this.getResourceBundle().getString("Customer") + " " + customerNumber + " " + this.getResourceBundle().getString("msgImportFromAxapta_7"));
                return false;
            }

            // The lookup statement is closed before the variable is reused. Otherwise it would be
            // left open, since finally only closes the last statement.
            stmt.close();

            long sysUserID = getSession().getSysUserProfile().getID();

            // Both updates get the same user and timestamp, so the two rows carry matching change
            // stamps.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            stmt = conn.prepareStatement("update customer set paymenttype = ?, systemuser_id = ?, timestamp = ? where customer_id = ?");
            stmt.setInt(1, paymentType);
            stmt.setLong(2, sysUserID);
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);

            stmt.executeUpdate();
            stmt.close();

            // If no payment terms row has the given code, the scalar subquery yields null and
            // paymentterms_id is set to null.
            stmt = conn.prepareStatement("update customerbillinginfo " +
                 "\tset paymentterms_id = (select paymentterms_id from paymentterms where code = ?), " +
                 "\t\t\tbankaccount = ?, systemuser_id = ?, timestamp = ? " +
                 "\twhere customer_id = ?");
            stmt.setString(1, paymentCode);
            stmt.setString(2, bankAccount);
            stmt.setLong(3, sysUserID);
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, customerID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            // Every failure returns false after one log line keyed by the raw account number. The
            // caller decides whether to go on with the next line.
            logFailed.addMessageLine("ACCOUNTNR " + (String)updateInfo.get(0) + ": " + ex.getMessage());
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return true;
    }

	/**
    * Get the field splitinvoices for the customer.
	 */
    @Override
    public int getCustomerSplitInvoices(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;

        try {
            sqlStatement = "select splitinvoices from customer where customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            // 0 is returned when the customer does not exist, the same as a stored 0.
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

	/**
     * Check if the customer accepts all products.
     */
    @Override
    public boolean isCustomerAcceptAllProducts(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;

        try {
            sqlStatement = "SELECT acceptallproduct FROM customerresidentialsettings WHERE customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            // Only the exact value "Y" counts as true. A missing settings row or any other value
            // gives false.
            if (rs.next()) {
                return "Y".equals(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

}

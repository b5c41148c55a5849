package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public void disableSoilCountPerProduct(PlantProcess process) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ScheduledProcessLogFile logOk = null;
        try {
            logOk = new ScheduledProcessLogFile(process.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(process.getLastRun()),
                    "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(process.getPlant()));
            // Header block: separator, four column titles, separator. The widths add up to 128 so
            // the titles line up with the detail lines written below.
            logOk.addMessageLine(ABSStringUtils.rightPad("-", 128, '-'));
            logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC1"), 54, ' ') +
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC2"), 44, ' ') +
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC3"), 14, ' ') +
                    ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC4"), 16, ' '));
            logOk.addMessageLine(ABSStringUtils.rightPad("-", 128, '-'));

            // Read per plant, so different plants can use different retention windows.
            int CleanUpWeeks = systemSettingsAndModulesMgr.getIntSettingValue(process.getPlant(), "CLEANUPWEEKSNOSOILCOUNT");
            // Cutoff date is today minus the configured number of weeks; with 4 weeks and today
            // the 29th, only counts and tickets dated after the 1st keep a row active. A setting
            // of 0 makes the cutoff today, so almost every row with a soil-count method qualifies.
            Date referenceDate = ABSDateUtils.getDatePlusWeeks(new Date(System.currentTimeMillis()), -1 * CleanUpWeeks);
            conn = Transaction.getConnection();
            // Two halves joined by union all. The first covers rows whose size is not the special
            // size and requires a matching size on the count or ticket line; the second covers
            // rows with the special size and ignores size when matching, so any count or ticket
            // for that customer, product and finishing method keeps it active. The two size
            // conditions are mutually exclusive, so no row can appear twice.
            stmt = conn.prepareStatement("select plpc.productlistpercustomer_id, c.customernumber, c.name, \n" +
                    "\t\t\t\tp.code, " + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ",        s.code, f.code, plpc.dateactive \n" +
                    "\tfrom productlistpercustomer plpc, customer c, product p, sizedefinition s, finishingmethod f, \n" +
                    "\t\t\t\tproductgroup pg, customeractivities ca, businessunit b \n" +
                    "\twhere plpc.customer_id = c.customer_id and \n" +
                    "\t\t\t\tplpc.product_id = p.product_id and \n" +
                    "\t\t\t\tplpc.sizedefinition_id = s.sizedefinition_id and \n" +
                    "\t\t\t\tplpc.finishingmethod_id = f.finishingmethod_id and \n" +
                    "\t\t\t\tp.productgroup_id = pg.productgroup_id and \n" +
                    "\t\t\t\tpg.activity_id = ca.activity_id and \n" +
                    "\t\t\t\tplpc.customer_id = ca.customer_id and \n" +
                    "\t\t\t\tca.processbusinessunit_id = b.businessunit_id and \n" +
                    "\t\t\t\tb.plant_id = ? and \n" +
                    "\t\t\t\tplpc.soilcountmethod > 0 and \n" +
                    "\t\t\t\tplpc.sizedefinition_id != ? and \n" +
                    "\t\t\t\tnot exists (select sc.soilcount_id from soilcount sc, soilcountline scl, distributionpoint  dip, department dep \n" +
                    "\t\t\t\t\t\t\t\t\t\twhere sc.soilcount_id = scl.soilcount_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tsc.distributionpoint_link_id = dip.distributionpoint_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tdep.customer_id = plpc.customer_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tscl.product_link_id = plpc.product_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tscl.product_link_id = plpc.product_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tscl.sizedefinition_link_id = plpc.sizedefinition_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tscl.finishingmethod_id = plpc.finishingmethod_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tsc.countdate > ?) and \n" +
                    "\t\t\t\tnot exists (select st.soilticket_id from soilticket st, soilticketline stl \n" +
                    "\t\t\t\t\t\t\t\t\t\twhere st.soilticket_id = stl.soilticket_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tst.customer_id = plpc.customer_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tstl.product_id = plpc.product_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tstl.sizedefinition_id = plpc.sizedefinition_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tstl.finishingmethod_id = plpc.finishingmethod_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tst.countdate > ?)  \n" +
                    "union all \n" +
                    "select plpc.productlistpercustomer_id, c.customernumber, c.name, \n" +
                    "\t\t\t\tp.code, " + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ",        s.code, f.code, plpc.dateactive \n" +
                    "\tfrom productlistpercustomer plpc, customer c, product p, sizedefinition s, finishingmethod f, \n" +
                    "\t\t\t\tproductgroup pg, customeractivities ca, businessunit b \n" +
                    "\twhere plpc.customer_id = c.customer_id and \n" +
                    "\t\t\t\tplpc.product_id = p.product_id and \n" +
                    "\t\t\t\tplpc.sizedefinition_id = s.sizedefinition_id and \n" +
                    "\t\t\t\tplpc.finishingmethod_id = f.finishingmethod_id and \n" +
                    "\t\t\t\tp.productgroup_id = pg.productgroup_id and \n" +
                    "\t\t\t\tpg.activity_id = ca.activity_id and \n" +
                    "\t\t\t\tplpc.customer_id = ca.customer_id and \n" +
                    "\t\t\t\tca.processbusinessunit_id = b.businessunit_id and \n" +
                    "\t\t\t\tb.plant_id = ? and \n" +
                    "\t\t\t\tplpc.soilcountmethod > 0 and \n" +
                    "\t\t\t\tplpc.sizedefinition_id = ? and \n" +
                    "\t\t\t\tnot exists (select sc.soilcount_id from soilcount sc, soilcountline scl, distributionpoint  dip, department dep \n" +
                    "\t\t\t\t\t\t\t\t\t\twhere sc.soilcount_id = scl.soilcount_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tsc.distributionpoint_link_id = dip.distributionpoint_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tdep.customer_id = plpc.customer_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tscl.product_link_id = plpc.product_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tscl.finishingmethod_id = plpc.finishingmethod_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tsc.countdate > ?) and \n" +
                    "\t\t\t\tnot exists (select st.soilticket_id from soilticket st, soilticketline stl \n" +
                    "\t\t\t\t\t\t\t\t\t\twhere st.soilticket_id = stl.soilticket_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tst.customer_id = plpc.customer_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tstl.product_id = plpc.product_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tstl.finishingmethod_id = plpc.finishingmethod_id and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\tst.countdate > ?)  \n" +
                    "order by 2, 4, 5, 6, 7");

            // Parameters bind positionally and each half of the union takes the same five in the
            // same order: language for the description sub-select, plant, special size id, then
            // the cutoff date twice (soil counts, soil tickets). Adding a placeholder to either
            // half means updating both this sequence and the query text.
            int i = 1;
            stmt.setLong(i++, process.getPlant().getLanguage().getID());
            stmt.setLong(i++, process.getPlant().getID());
            stmt.setLong(i++, getSpecialSizeID());
            stmt.setDate(i++, referenceDate);
            stmt.setDate(i++, referenceDate);
            stmt.setLong(i++, process.getPlant().getLanguage().getID());
            stmt.setLong(i++, process.getPlant().getID());
            stmt.setLong(i++, getSpecialSizeID());
            stmt.setDate(i++, referenceDate);
            stmt.setDate(i++, referenceDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each matched row has its soil-count method reset to 0, which also excludes it
                // from later runs, since the query only picks rows with a method greater than 0.
                updateColumn("PRODUCTLISTPERCUSTOMER", "SOILCOUNTMETHOD", rs.getLong(1), "0");
                // Column widths 12+1+40+1+12+1+30+1+14+16 line up under the header's 54/44/14/16
                // layout, totalling 128 like the separator lines.
                logOk.addMessageLine(ABSStringUtils.rightPad(String.valueOf(rs.getLong(2)), 12, ' ') + " " +
                        ABSStringUtils.rightPad(rs.getString(3), 40, ' ') + " " +
                        ABSStringUtils.rightPad(rs.getString(4), 12, ' ') + " " +
                        ABSStringUtils.rightPad(rs.getString(5), 30, ' ') + " " +
                        ABSStringUtils.rightPad(rs.getString(6), 14, ' ') +
                        ABSStringUtils.rightPad(rs.getString(7), 16, ' '));
            }
        } catch (Exception ex) {
            // Failures are passed to the server exception handler instead of being rethrown here,
            // so rows already reset before the failure keep their new value.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // The log is closed even after a failure, so the lines written so far are kept. A
                // log that failed to construct stays null and is skipped.
                if (logOk != null) {
                    logOk.end();
                }
                // Only the result set and statement are closed; the connection comes from
                // Transaction and is left open for it.
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public ArrayList getAllProductsForASCIIOrderForm(long customer_id, long languageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = null;
        String sqlStatement = null;
        try {
            Date cDate = new Date(System.currentTimeMillis());
            // Customer-specific code and description take precedence over the product's own when
            // present. Only rows active today and using finishing method code 'T' are included.
            // DISTINCT removes duplicate rows that differ only in size definition.
            sqlStatement = "select DISTINCT p.product_id, " +
                    "       (case when plpc.customcode is null then p.code else plpc.customcode end) pCode, " +
                    "       (case when plpc.customdescription is null then " +
                    "             (select pd.description from product_desc pd " +
                    "                    where pd.product_id = p.product_id and pd.language_id = ?) " +
                    "         else plpc.customdescription end) prod_desc " +
                    "from productlistpercustomer plpc, product p, finishingmethod f " +
                    "where plpc.customer_id = ? " +
                    "      and plpc.dateactive <= ? and plpc.dateinactive >= ? " +
                    "      and plpc.product_id = p.product_id " +
                    "      and plpc.finishingmethod_id = f.finishingmethod_id " +
                    "      and f.code = 'T' order by 2 ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, languageID);
            stmt.setLong(2, customer_id);
            // The same current date fills both bounds, so a row active from today or inactive from
            // today still counts as active.
            stmt.setDate(3, cDate);
            stmt.setDate(4, cDate);
            Product pr = null;
            int index = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The list is created lazily on the first row, which is what leaves it null when
                // there are no results.
                if (list == null) {
                    list = new ArrayList();
                }

                index = 1;
                pr = new Product(rs.getLong(index++));
                pr.setCode(rs.getString(index++));
                // The description is attached under the requested language, whether it came from
                // the custom text or the product_desc lookup; it may be null when neither exists.
                pr.addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(index++)));
                list.add(pr);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}

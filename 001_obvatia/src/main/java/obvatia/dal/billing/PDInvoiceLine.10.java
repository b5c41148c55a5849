package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    @Override
    public ArrayList getSumAmountAndQtyForTaxAndCostCenter (long invoiceHeaderID, String taxGroupCode, long costCenterID, int year, int week)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        try {
            // Tijdenlijsten
                sqlStatement = "select count(CRI.INVOICELINE_ID) "
                    +"from COSTREPORTINFO CRI, INVOICELINE IL "
                    +"where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
                    +"     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
                    +"     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            stmt.setInt(4, year);
            stmt.setInt(5, week);
            rs=stmt.executeQuery();
            if (rs.next()) {
                // The count query runs first so that an empty selection returns null instead of a
                // list holding two zero sums, since SUM over no rows is null and getDouble turns
                // that into 0.
                if (rs.getInt(1) != 0)
                    stmt.close();
                else
                    return null;
            }
            else
                return null;

            sqlStatement = "select sum(CRI.AMOUNT), SUM(CRI.QUANTITY) "
                    +"from COSTREPORTINFO CRI, INVOICELINE IL "
                    +"where CRI.INVOICELINE_ID = IL.INVOICELINE_ID and "
                    +"     IL.INVOICEHEADER_ID = ? and CRI.COSTCENTER_LINK_ID = ? and "
                    +"     IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' AND CRI.YEAR = ? AND CRI.WEEK = ? ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            stmt.setInt(4, year);
            stmt.setInt(5, week);
            rs=stmt.executeQuery();
            if (rs.next()) {
                ArrayList amtAndQty = new ArrayList();
                amtAndQty.add(Double.valueOf(rs.getDouble(1)));
                amtAndQty.add(Double.valueOf(rs.getDouble(2)));
                return amtAndQty;
            }
            else
                return null;
        }
        catch (Exception e) {
            // Errors are passed to the handler and turn into a null return, so callers see null
            // for both no data and failure.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
           // Only the statement and result set are closed; the connection belongs to the
           // Transaction and stays open.
           DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the sum amount and qty for a certain taxgroup and cost center
     * @param invoiceHeaderID
     * @param taxGroupCode
     * @param costCenterID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getSumAmountAndQtyForTaxAndCostCenter (long invoiceHeaderID, String taxGroupCode, long costCenterID)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        try {
            // Eenmalige producten, Stomme items
            sqlStatement = "" +
                "select count(CCIL.INVOICELINE_ID) "+
                " from COSTCENTERINVOICELINE CCIL, INVOICELINE IL "+
                "where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "+
                "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "+
                "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            rs=stmt.executeQuery();
            if (rs.next()) {
                // The count query runs first so that an empty selection returns null instead of a
                // list holding two zero sums, since SUM over no rows is null and getDouble turns
                // that into 0.
                if (rs.getInt(1) != 0)
                    stmt.close();
                else
                    return null;
            }
            else
                return null;

            sqlStatement = "" +
                "select sum(CCIL.AMOUNT), SUM(CCIL.QUANTITY)"+
                " from COSTCENTERINVOICELINE CCIL, INVOICELINE IL "+
                "where CCIL.INVOICELINE_ID = IL.INVOICELINE_ID and "+
                "      IL.INVOICEHEADER_ID = ? and CCIL.COSTCENTER_LINK_ID = ? and "+
                "      IL.TAXGROUPCODE = ? AND IL.EXTEND = 'Y' ";
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            stmt.setLong(2, costCenterID);
            stmt.setString(3, taxGroupCode);
            rs=stmt.executeQuery();
            if (rs.next()) {
                ArrayList amtAndQty = new ArrayList();
                amtAndQty.add(Double.valueOf(rs.getDouble(1)));
                amtAndQty.add(Double.valueOf(rs.getDouble(2)));
                return amtAndQty;
            }
            else
                return null;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets the lines to record lost customers.
     * This is the product sales per product since the same week one year ago.
     *
     * @param customerID
     * @return ArrayList with sales
     */
    @Override
    public ArrayList getLinesToRecordLostCustomer(long customerID)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        // The cut-off depends on the current clock, so results shift as weeks pass.
        Date today = new Date(System.currentTimeMillis());
        // Builds a year*100+week key for this week last year, e.g. week 12 of 2025 gives 202412;
        // it is compared against 100 * CRI.YEAR + CRI.WEEK in the query.
        int yearWeekOneYearInThePast = (ABSDateUtils.getYearNumberOfWeek(today) - 1) * 100 + ABSDateUtils.getWeekNumber(today);
        try {
            sqlStatement = "select ILP.PRODUCT_LINK_ID, P.CODE, SUM(CRI.QUANTITY * (IL.PRICE / ILP.PRICEFACTOR) "
                +"* (100 - IL.DISCOUNTPERCENTAGE)/100), MIN(100 * CRI.YEAR + CRI.WEEK), MAX(100 * CRI.YEAR + CRI.WEEK) "
                +"from INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI, "
                +" INVOICEHEADER IH, PRODUCT P "
                +"where IH.DOCUMENTTYPE = ? AND  IH.DELTOCUSTOMER_LINK_ID = ? AND "
                +"IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND  "
                +"IL.INVOICELINETYPE_ID = ? AND  IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND  "
                +"IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND  ILP.PRODUCT_LINK_ID = P.PRODUCT_ID AND IL.PRICE is not null "
                +"AND 100 * CRI.YEAR + CRI.WEEK >= ? GROUP BY ILP.PRODUCT_LINK_ID, P.CODE\t ORDER BY P.CODE ";
            stmt=con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameter order must match the placeholders: document type, customer, invoice line
            // type, then the year-week key.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, 2L);
            stmt.setInt(index++, yearWeekOneYearInThePast);
            rs=stmt.executeQuery();
            while (rs.next())    {
            	InvoiceLineProduct invoiceLineProduct = new InvoiceLineProduct();
            	invoiceLineProduct.setProduct(new Product(rs.getLong(1)));
            	invoiceLineProduct.getProduct().setCode(rs.getString(2));
            	// Amount is the summed net value: quantity times price divided by the price
            	// factor, reduced by the discount percentage, e.g. 10 * (50 / 1) * (100 - 20) /
            	// 100 = 400.
            	invoiceLineProduct.setAmount(rs.getDouble(3));
            	// The quantity field holds MIN(100*YEAR+WEEK), the first year-week with sales for
            	// this product, not a quantity.
            	invoiceLineProduct.setAbusedQuantity(rs.getInt(4));
            	// The billing method field holds MAX(100*YEAR+WEEK), the last year-week with sales
            	// for this product, not a billing method.
            	invoiceLineProduct.setBillingMethod(rs.getInt(5));
            	invLines.add(invoiceLineProduct);
            }
            return invLines;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
    }

    /**
     * For a given invoice, get all invoicelines to make an export for Rotaform
     * @param invoiceHeaderID
     * @param language
     * @return array of all rotaform lines
     */
    @Override
    public ArrayList getLinesRotaformExport_NormalInvoice (long invoiceHeaderID, Language language)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        try {
            sqlStatement = "select il.invoiceline_id, il.linenumber, il.code, il.description, "+      // 1, 2, 3 ,4
                "       il.invoicelinetype_id, ilt.type, "+                                         // 5, 6,
                "        (select iltd.description from invoicelinetype_desc iltd "+
                "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), "+       // 7
                "       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage "+           // 8, 9, 10, 11, 12
                "       , ilp.pricefactor, "+                                                        // 13
                "       (select pli.suppressprinting \n"+                                             // 14
                "                      from plantinvoicelinetype pli, businessunit bu,invoiceheader h  \n"+
                "                      where h.invoicebusinessunit_id=bu.businessunit_id \n"+
                "                      and bu.plant_id=pli.plant_id \n"+
                "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n"+
                "                     and h.invoiceheader_id=il.invoiceheader_id)"+
                "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id "+
                "     , invoicelinetype ilt "+
                "where il.invoiceheader_id = ? "+
                "      and il.invoicelinetype_id = ilt.invoicelinetype_id "+
                "      and ilT.Type <> 18 "+      // Everything besides 18.
                "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";

            int idx = 1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, invoiceHeaderID);

            int pf = 0;
            InvoiceLineProduct  line = null;

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                // Columns are read in the select order through the running idx, so adding or
                // moving a select column means updating this sequence too.
                line = new InvoiceLineProduct(rs.getLong(idx++));    // invoiceline_id
                line.setLineNumber(rs.getInt(idx++));    // linenumber
                line.setCode(rs.getString(idx++));       // code
                line.setDescription(rs.getString(idx++));// desc

                line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                line.getInvoiceLineType().setType(rs.getInt(idx++));
                line.getInvoiceLineType().addDescription(new DescriptionObject(
                        'X', language, rs.getString(idx++)));

                line.setInvoiceLineSubType(rs.getLong(idx++));      // invoicelinesubtype
                line.setBilledQty(rs.getDouble(idx++));             // billedqty
                line.setPrice(rs.getDouble(idx++));                 // price
                line.setAmount(rs.getDouble(idx++));                // amount
                line.setDiscountPercentage(rs.getDouble(idx++));    // discountpercentage
                pf = rs.getInt(idx++);                              // pricefactor

                // A line without a matching INVOICELINEPRODUCT row gets a null price factor from
                // the outer join; -999 marks that case, since getInt returns 0 on null and 0 would
                // look like a real factor.
                if (rs.wasNull())
                    line.setPriceFactor(-999);
                else
                    line.setPriceFactor(pf);
                // Plant's suppressprinting flag for this invoice line type
                line.setService(rs.getInt(idx++));

                invLines.add(line);

            }
         }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return invLines;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return invLines;
    }

    /**
     * For a given invoice, get all invoicelines to make an export for Rotaform
     * @param invoiceHeaderID to be invoiced
     * @param language
     * @return array of all rotaform lines
     */
    @Override
    public ArrayList getLinesRotaformExport_ConsInvoice (long invoiceHeaderID, Language language)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        try {
            sqlStatement = "select il.invoiceline_id, il.linenumber, il.code, il.description, "+      // 1, 2, 3 ,4
                "       il.invoicelinetype_id, ilt.type, "+                                         // 5, 6,
                "        (select iltd.description from invoicelinetype_desc iltd "+
                "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), "+       // 7
                "       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage "+           // 8, 9, 10, 11, 12
                "       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks "+  // 13, 14, 15, 16
                "       , h.startweek, h.endweek "+                                                  // 17, 18
                "       , ilp.pricefactor, "+                                                        // 19
                "       (select pli.suppressprinting \n"+                                             // 20
                "                      from plantinvoicelinetype pli, businessunit bu \n"+
                "                      where h.invoicebusinessunit_id=bu.businessunit_id \n"+
                "                      and bu.plant_id=pli.plant_id \n"+
                "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n"+
                "                     and h.invoiceheader_id=il.invoiceheader_id)"+
                "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id "+
                "     , invoicelinetype ilt, invoiceheader h "+
                "where il.invoiceheader_id = h.invoiceheader_id "+
                "      and h.parentinvoiceheader_id = ? "+
                "      and h.parentinvoiceheader_id <> h.invoiceheader_id "+
                "      and il.invoicelinetype_id = ilt.invoicelinetype_id "+
                "      and ilT.Type <> 18 "+      // Everything besides 18.
                "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";

            int idx = 1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, invoiceHeaderID);

            InvoiceLineProduct  line = null;
            Date dDate = null;
            int pf = 0;

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                line = new InvoiceLineProduct(rs.getLong(idx++));    // invoiceline_id
                line.setLineNumber(rs.getInt(idx++));    // linenumber
                line.setCode(rs.getString(idx++));       // code
                line.setDescription(rs.getString(idx++));// desc

                line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                line.getInvoiceLineType().setType(rs.getInt(idx++));
                line.getInvoiceLineType().addDescription(new DescriptionObject(
                        'X', language, rs.getString(idx++)));

                line.setInvoiceLineSubType(rs.getLong(idx++));      // invoicelinesubtype
                line.setBilledQty(rs.getDouble(idx++));             // billedqty
                line.setPrice(rs.getDouble(idx++));                 // price
                line.setAmount(rs.getDouble(idx++));                // amount
                line.setDiscountPercentage(rs.getDouble(idx++));    // discountpercentage

                // The header object carries the requested parent id, not the child header id these
                // period values came from.
                line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
                dDate = rs.getDate(idx++);                           // nextperiodstartdate
                // wasNull keeps a missing next-period start date as null on the header.
                if (rs.wasNull())
                    line.getInvoiceHeader().setNextPeriodStartDate(null);
                else
                    line.getInvoiceHeader().setNextPeriodStartDate(dDate);

                line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));

                line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));

                pf = rs.getInt(idx++);                              // pricefactor
                if (rs.wasNull())
                    line.setPriceFactor(-999);
                else
                    line.setPriceFactor(pf);

                // Plant's suppressprinting flag for this invoice line type
                line.setService(rs.getInt(idx++));

                invLines.add(line);
            }
         }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return invLines;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return invLines;
    }

    /**
     * For a given invoice, get all invoicelines to make an export for Rotaform
     *
     *         Unlike getLinesRotaformExport_ConsInvoice, this searches on the invoice
     *         header id itself, so no child invoices are found.
     *
     * @param invoiceHeaderID to be invoiced
     * @param language
     * @return array of all rotaform lines
     */
    @Override
    public ArrayList getLinesRotaformExport_ConsInvoiceLayout3 (long invoiceHeaderID, Language language)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList invLines = new ArrayList();
        try {
            sqlStatement = "select il.invoiceline_id, il.linenumber, il.code, il.description, "+      // 1, 2, 3 ,4
                "       il.invoicelinetype_id, ilt.type, "+                                         // 5, 6,
                "        (select iltd.description from invoicelinetype_desc iltd "+
                "           where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), "+       // 7
                "       il.invoicelinesubtype, il.billedqty, il.price, il.amount, il.discountpercentage "+           // 8, 9, 10, 11, 12
                "       , h.nextperiodstartdate, h.nextperiodstartweek, h.nextperiodendweek, h.nextperiodnoweeks "+  // 13, 14, 15, 16
                "       , h.startweek, h.endweek "+                                                  // 17, 18
                "       , ilp.pricefactor "+                                                        // 19
                "from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id "+
                "     , invoicelinetype ilt, invoiceheader h "+
                "where il.invoiceheader_id = h.invoiceheader_id "+    // searched on the invoice header id itself
                "      and h.invoiceheader_id = ? "+
                "      and il.invoicelinetype_id = ilt.invoicelinetype_id "+
                "      and ilT.Type <> 18 "+      // Everything besides 18.
                "order by ilT.Type, il.invoicelinesubtype, IL.LINENUMBER ";

            int idx = 1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, language.getID());
            stmt.setLong(idx++, invoiceHeaderID);

            InvoiceLineProduct  line = null;
            Date dDate = null;
            int pf = 0;

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                line = new InvoiceLineProduct(rs.getLong(idx++));    // invoiceline_id
                line.setLineNumber(rs.getInt(idx++));    // linenumber
                line.setCode(rs.getString(idx++));       // code
                line.setDescription(rs.getString(idx++));// desc

                line.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                line.getInvoiceLineType().setType(rs.getInt(idx++));
                line.getInvoiceLineType().addDescription(new DescriptionObject(
                        'X', language, rs.getString(idx++)));

                line.setInvoiceLineSubType(rs.getLong(idx++));      // invoicelinesubtype
                line.setBilledQty(rs.getDouble(idx++));             // billedqty
                line.setPrice(rs.getDouble(idx++));                 // price
                line.setAmount(rs.getDouble(idx++));                // amount
                line.setDiscountPercentage(rs.getDouble(idx++));    // discountpercentage

                line.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
                dDate = rs.getDate(idx++);                           // nextperiodstartdate
                if (rs.wasNull())
                    line.getInvoiceHeader().setNextPeriodStartDate(null);
                else
                    line.getInvoiceHeader().setNextPeriodStartDate(dDate);

                line.getInvoiceHeader().setNextPeriodStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodEndWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setNextPeriodNoWeeks(rs.getInt(idx++));

                line.getInvoiceHeader().setStartWeek(rs.getInt(idx++));
                line.getInvoiceHeader().setEndWeek(rs.getInt(idx++));

                pf = rs.getInt(idx++);                              // pricefactor
                if (rs.wasNull())
                    line.setPriceFactor(-999);
                else
                    line.setPriceFactor(pf);
                invLines.add(line);
            }
         }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return invLines;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return invLines;
    }

    /**
     * For a given invoice, get all invoicelinesADDITIONS to make an export for Rotaform
     * @param invoiceHeaderID to be invoiced
     * @return array of all rotaform lines
     * @exception ServerArchipelException
     */
    @Override
    public ArrayList getLinesRotaformExport_Additions (long invoiceHeaderID)
    throws ServerArchipelException {

        Connection con=Transaction.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement = "";
        ResultSet rs=null;
        ArrayList additions = new ArrayList();
        try
        {
        	// The inner select groups additions, so NO_OF_WEEKS counts distinct year-weeks and
        	// QUANTITY is the smallest per group.
        	sqlStatement =
        		"select il.linenumber, ILADD.weareremployment_link_id, " +
        		"       (CASE WHEN (welk.wearername is null) THEN '' " +
        		"               ELSE welk.wearername END) wearername, "+ 							// 3
        		"        il.code, il.description, iladd.minyearweek, iladd.year, iladd.week, ILADD.NO_OF_WEEKS, "+   		// 4 - 9
        		"        iladd.quantity, il.price, ILADD.sequencenumber, "+
        		"\t\t\t\t(select pli.suppressprinting \n" +
                "                                         from plantinvoicelinetype pli, invoiceheader ih, businessunit bu \n" +
                "                      where ih.invoicebusinessunit_id=bu.businessunit_id \n" +
                "                      and bu.plant_id=pli.plant_id \n" +
                "                      and pli.invoicelinetype_id=il.invoicelinetype_id \n" +
                "                      and ih.invoiceheader_id=il.invoiceheader_id), il.extend \n"  +// 13, 14
                "from invoiceline il, " +
                "     (select ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber, " +
                "\t      MIN(ia.year) YEAR, MIN(ia.week) WEEK, MIN(ia.year*100+ia.week) minyearweek, " +
                "       MIN(ia.quantity) QUANTITY, COUNT(distinct (IA.YEAR*100+IA.WEEK)) NO_OF_WEEKS " +
                "      from invoicelineaddition ia " +
                "       group by ia.invoiceline_id, ia.weareremployment_link_id, ia.sequencenumber) " +
                "      iladd " +
                "    left outer join weareremployment_link welk" +
                "           on iladd.weareremployment_link_id = welk.weareremployment_link_id " +
                "where il.invoiceheader_id = ? and il.invoiceline_id = iladd.invoiceline_id "+
                "order by 3, 2, 4, 6, 7, 10 ";

            int idx = 1;
            long id = -1;
            stmt=con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, invoiceHeaderID);

            int minyearweek = 0;
            InvoiceLineAddition line = null;
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                line = new InvoiceLineAddition();
                line.setInvoiceLine( new InvoiceLineProduct());
                line.getInvoiceLine().setLineNumber(rs.getInt(idx++));    // linenumber
                line.setWearerEmployment(new WearerEmployment());
                id = rs.getLong(idx++);
                // Additions without a wearer employment get id -1 instead of the 0 that getLong
                // returns for null.
                if (rs.wasNull())
                    id = -1;
                line.getWearerEmployment().setID(id);
                line.getWearerEmployment().setWearer(new Wearer());
                // The CASE in the query turns a missing wearer name into an empty string, so this
                // is never null for those rows.
                line.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                line.getInvoiceLine().setCode(rs.getString(idx++));       // code
                line.getInvoiceLine().setDescription(rs.getString(idx++));// desc
                minyearweek = rs.getInt(idx++);
                final int week = minyearweek % 100;
                // Splits the year*100+week key back into parts, e.g. 202417 gives week 17 and year
                // 2024; the week must stay in 1..99 for this to hold.
                final int year = (minyearweek - minyearweek % 100) / 100;
                line.setYear(year);
                // Skips the YEAR column; the year is taken from minyearweek above, because
                // MIN(year) and MIN(week) are computed separately and may come from different
                // rows.
                idx++;
                line.setWeek(week);
                // Skips the WEEK column for the same reason: MIN(week) over a group spanning a
                // year boundary can pair week 1 with the earlier year.
                idx++;
                line.setNumberOfDistinctWeeks(rs.getInt(idx++));
                line.setQuantity(rs.getDouble(idx++));
                line.getInvoiceLine().setPrice(rs.getDouble(idx++));                 // price
                line.setSequenceNumber(rs.getInt(idx++));
                line.setPlantSuppressPrinting(rs.getInt(idx++));
                // Extended is true only when the column is exactly "Y"; null or any other value
                // gives false.
                line.setExtended("Y".equals(rs.getString(idx++)));
                additions.add(line);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return additions;
        }
        finally {
           DbUtils.close(rs, stmt);
        }
        return additions;
    }
}

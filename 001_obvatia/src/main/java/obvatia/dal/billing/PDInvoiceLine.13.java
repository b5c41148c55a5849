package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {

    @Override
    public ArrayList getAllInvoiceLinesForStralforsExportCostReport(long invoiceheaderID, long parentInvoiceHeaderID, Language lang) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList lines = new ArrayList();

        try {

            // The first two placeholders are the language for the type description and the subtype
            // description. The third filters either by parent header or by the header itself. The
            // subtype description falls back to the factory description when no translation exists
            // for the language. The result has one row per cost report entry, so an invoice line
            // that has several weeks or cost centers appears once for each.
            String sqlStatement = "select \n"
                                + "        ilp.invoiceline_id, ilv.invoiceline_id,  \n"
                                + "        ih.invoiceheader_id, ih.billtocustomer_link_id, ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n"
                                + "        ih.totalamountexclvat, ih.paythisamount, \n"
                                + "        ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, \n"
                                + "        ih.invoicecomments, ih.splitupcode, ih.splitupdescription, \n"
                                + "        ih.invoicefrequency_id, ifq.invoicefrequencynumber, \n"
                                + "        cri.costcenter_link_id, ccl.code, ccl.description, \n"
                                + "        il.invoicelinetype_id, ilt.type, \n"
                                + "        (select iltd.description from invoicelinetype_desc iltd where iltd.invoicelinetype_id = ilt.invoicelinetype_id and iltd.language_id = ?), \n"
                                + "        nvl((select ils_d.description \n"
                                + "             from invoicelinesubtype_desc ils_d, invoicelinesubtype ils \n"
                                + "            where ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id \n"
                                + "              and ils.invoicelinetype_id = il.invoicelinetype_id \n"
                                + "              and ils.subtype = il.invoicelinesubtype \n"
                                + "              and ils_d.language_id = ?), \n"
                                + "           (select ils.factorydescription \n"
                                + "              from invoicelinesubtype ils \n"
                                + "             where ils.invoicelinetype_id = il.invoicelinetype_id \n"
                                + "               and ils.subtype = il.invoicelinesubtype)) InvoicelineSubtypeDescription, \n"
                                + "       il.code, il.description, il.invoicelinesubtype, \n"
                                + "        il.price, \n"
                                + "        ilp.product_link_id, ilp.productgroupcode, ilp.productgroupdescription, ilp.billingmethod, \n"
                                + "        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription, \n"
                                + "        ilp.finishingmethod_id, ilp.finishingmethodcode, ilp.finishingmethoddescription, \n"
                                + "        ilp.deliveryschemecode, \n"
                                + "        cri.quantity, cri.week, cri.year, cri.amount \n"
                                + " from invoiceheader ih, businessunit bu, invoicefrequency ifq, \n"
                                + "      invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n"
                                + "                     left outer join invoicelinevarious ilv on il.invoiceline_id = ilv.invoiceline_id, \n"
                                + "      invoicelinetype ilt, plantinvoicelinetype pilt, \n"
                                + "      costreportinfo cri, costcenter_link ccl \n"
                                + " where ih.invoiceheader_id = il.invoiceheader_id \n "
                                + ((parentInvoiceHeaderID > 0) ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                                + "      and ih.invoicebusinessunit_id = bu.businessunit_id \n"
                                + "       and ih.invoicefrequency_id = ifq.invoicefrequency_id \n"
                                + "       and il.invoicelinetype_id = ilt.invoicelinetype_id \n"
                                + "       and pilt.plant_id = bu.plant_id \n"
                                + "       and pilt.invoicelinetype_id = il.invoicelinetype_id \n"
                                + "       and il.invoiceline_id = cri.invoiceline_id \n"
                                + "       and cri.costcenter_link_id = ccl.costcenter_link_id \n";

            // Lines whose type number is 18 are left out of this export.
            sqlStatement += "       and ilt.type <> 18 \n ";

            // The order groups rows by business unit and delivery customer, then by the plant's
            // line type sequence, then by product attributes, and finally by year and week.
            // Callers receive the rows in exactly this order.
            sqlStatement += "order by   bu.code, ih.deltocustomernumber, pilt.sequencenumber, ilp.productgroupcode, il.code, ilp.sizecode, ilp.finishingmethodcode  , cri.year, cri.week ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());

            // A positive parent id selects all child headers of that parent, and invoiceheaderID
            // is then ignored. Zero or a negative value selects the single header instead. This
            // must match the placeholder chosen while building the SQL.
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceheaderID);
            }

            // A fresh report and header are built for every row. Rows that share a header do not
            // share the same InvoiceHeader instance.
            CostCenterReport ccr = null;

            InvoiceHeader ih = null;

            long id = -1;

            rs = stmt.executeQuery();
            while (rs.next()) {

                idx = 1;

                ccr = new CostCenterReport();

                // Column 1 is invoicelineproduct's id and column 2 is invoicelinevarious's id,
                // both from outer joins. A non-null product id makes this a product line, and
                // column 2 is then skipped. Otherwise column 2 is read as the various-line id.
                // Every later read depends on idx staying aligned with the select list, so any
                // column added to the SQL must be mirrored here in the same position.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ccr.setInvoiceLine(new InvoiceLineProduct(id));
                    idx++;
                } else {
                    ccr.setInvoiceLine(new InvoiceLineVarious(rs.getLong(idx++)));
                }

                ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setLanguage(lang);
                ccr.getInvoiceLine().setInvoiceHeader(ih);

                // The delivery customer id may be null. In that case the customer is cleared, and
                // the number and name columns are still stepped over so that idx keeps pointing at
                // the header amounts.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setName(rs.getString(idx++));
                } else {
                    ih.setCustomer(null);
                    idx++;
                    idx++;
                }

                ih.setTotalAmountExclVAT(rs.getDouble(idx++));
                ih.setPayThisAmount(rs.getDouble(idx++));

                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet(rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
                ih.getDeliveryAddress().setCity(rs.getString(idx++));
                ih.getDeliveryAddress().setCounty(rs.getString(idx++));
                ih.getDeliveryAddress().setState(rs.getString(idx++));

                // A null zip code is stored as an empty string rather than null. The other address
                // parts keep whatever the driver returns.
                String zipCode = rs.getString(idx++);
                if (rs.wasNull()) {
                    ih.getDeliveryAddress().setZipCode("");
                } else {
                    ih.getDeliveryAddress().setZipCode(zipCode);
                }
                ih.setInvoiceComments(rs.getString(idx++));
                ih.setSplitUpCode(rs.getString(idx++));
                ih.setSplitUpDesc(rs.getString(idx++));

                ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                ih.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(idx++));

                ccr.setCostCenter(new CostCenter(rs.getLong(idx++)));
                ccr.getCostCenter().setCode(rs.getString(idx++));
                ccr.getCostCenter().setDescription(rs.getString(idx++));

                ccr.getInvoiceLine().setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                ccr.getInvoiceLine().getInvoiceLineType().setType(rs.getInt(idx++));
                ccr.getInvoiceLine().getInvoiceLineType().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                ccr.getInvoiceLine().setInvoicelineSubTypeDescription(rs.getString(idx++));

                ccr.getInvoiceLine().setCode(rs.getString(idx++));
                ccr.getInvoiceLine().setDescription(rs.getString(idx++));
                ccr.getInvoiceLine().setInvoiceLineSubType(rs.getLong(idx++));
                ccr.getInvoiceLine().setPrice(rs.getDouble(idx++));

                // Only product lines read the eleven product columns. Other line types step over
                // them, so the cost report columns always start at the same position for both
                // kinds of line.
                if (ccr.getInvoiceLine() instanceof InvoiceLineProduct) {

                    // A null product id leaves the line without a product. The group, billing
                    // method and delivery scheme columns are still read unconditionally.
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setProduct(new Product(id));
                    } else {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setProduct(null);
                    }
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).setProductGroup(new ProductGroup());
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).getProductGroup().setCode(rs.getString(idx++));
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                    ((InvoiceLineProduct) ccr.getInvoiceLine()).setBillingMethod(rs.getInt(idx++));

                    // For the size definition and the finishing method, the code and description
                    // are read only when the id is present. Otherwise both columns are skipped in
                    // pairs.
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setSizeDefinition(new SizeDefinition(id));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getSizeDefinition().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                    } else {
                        idx++;
                        idx++;
                    }

                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).setFinishingMethod(new FinishingMethod(id));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getFinishingMethod().setCode(rs.getString(idx++));
                        ((InvoiceLineProduct) ccr.getInvoiceLine()).getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                    } else {
                        idx++;
                        idx++;
                    }

                    ((InvoiceLineProduct) ccr.getInvoiceLine()).setDeliverySchemeCode(rs.getString(idx++));
                } else {
                    // skip the eleven product-only columns
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }

                ccr.setQuantity(rs.getDouble(idx++));
                ccr.setWeek(rs.getInt(idx++));
                ccr.setYear(rs.getInt(idx++));
                ccr.setAmount(rs.getDouble(idx++));

                lines.add(ccr);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    @Override
    public ArrayList getCummulatedInvoiceLineInfo(long customerID, Date date) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList lines = new ArrayList();

        // The date range and the year/week filter are both derived from the same input date. A
        // header dated inside the week only counts if its cost report rows carry that week's
        // number and year.
        Date firstDayOfDate = ABSDateUtils.getDateFirstDayOfWeek(date);
        Date lastDayOfDate = ABSDateUtils.getDateLastDayOfWeek(date);
        int year = ABSDateUtils.getYearNumberOfWeek(date);
        int week = ABSDateUtils.getWeekNumber(date);

        try {

            // This sums quantities per cost center, product, size and finishing method for one
            // delivery customer and one week. Credited headers and crediting headers are excluded,
            // as are headers that are their own parent. The status bound below is excluded by
            // "!=".
            String sqlStatement = "  SELECT SUM(CRI.QUANTITY), CRI.COSTCENTER_LINK_ID, "
                    + "         ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID "
                    + "  FROM INVOICEHEADER IH, INVOICELINE IL, INVOICELINEPRODUCT ILP, COSTREPORTINFO CRI "
                    + "  WHERE IL.INVOICELINETYPE_ID = ? and IL.INVOICELINE_ID = ILP.INVOICELINE_ID AND "
                    + "        IL.INVOICELINE_ID = CRI.INVOICELINE_ID AND "
                    + "        IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID AND "
                    + "        IH.INVOICEFREQUENCY_ID = ? AND IH.DELTOCUSTOMER_LINK_ID = ? AND "
                    + "        IH.INVOICETYPE = ? AND  "
                    + "        IH.INVOICEDATE >= ? AND IH.INVOICEDATE <= ? AND "
                    + "        IH.STATUS_ID != ? and IH.DOCUMENTTYPE = ? AND "
                    + "        (nvl(IH.PARENTINVOICEHEADER_ID, 0) = 0 or "
                    + "        IH.PARENTINVOICEHEADER_ID <> IH.INVOICEHEADER_ID) AND "
                    + "        nvl(IH.CREDITEDINVOICEHEADER_ID, 0) = 0 AND "
                    + "        ih.credited = 0 AND "
                    + "        CRI.YEAR = ? AND CRI.WEEK = ? "
                    + "  GROUP BY CRI.COSTCENTER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, "
                    + "ILP.FINISHINGMETHOD_ID ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // The order of the binds follows the placeholders: line type, frequency, customer,
            // invoice type, first day, last day, status, document type, year, week.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, 1L);
            stmt.setDate(idx++, firstDayOfDate);
            stmt.setDate(idx++, lastDayOfDate);
            // The status id is resolved through the cache using the session locale.
            stmt.setLong(idx++, appServerCache.getStatusID("IN", "3", getSession().getLocale()));
            stmt.setLong(idx++, 1L);
            stmt.setInt(idx++, year);
            stmt.setInt(idx++, week);

            rs = stmt.executeQuery();
            while (rs.next()) {

                idx = 1;

                double qty = rs.getDouble(idx++);
                // Groups whose summed quantity is zero are dropped. A group whose quantities
                // cancel out, for example 5 and -5, yields no line at all.
                if (qty == 0) {
                    continue;
                }
                CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
                ccil.setQuantity(qty);
                ccil.setCostCenter(new CostCenter(rs.getLong(idx++)));

                // Each result is a new product line that carries exactly one cost center line
                // holding the summed quantity. The ids are taken as they are, so a null id in the
                // group reads as 0.
                InvoiceLineProduct sumILP = new InvoiceLineProduct();
                sumILP.setProduct(new Product(rs.getLong(idx++)));
                sumILP.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                sumILP.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

                ArrayList ccils = new ArrayList();
                ccils.add(ccil);
                sumILP.setAllCostCenterInvoiceLines(ccils);

                lines.add(sumILP);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lines;
    }

    @Override
    public List<InvoiceLine> getCollectionSimple(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = null;

        try {

            // Columns 2 and 3 come from outer joins and reveal which subtype an invoice line
            // belongs to. "WHERE 0=0" lets the optional criteria be appended with " AND ".
            String sqlStatement = "select A.INVOICELINE_ID, "
                    + "B.INVOICELINE_ID, "
                    + "C.INVOICELINE_ID "
                    + "FROM INVOICELINE A "
                    + "      left outer join  INVOICELINEPRODUCT B on A.INVOICELINE_ID = B.INVOICELINE_ID "
                    + "      left outer join INVOICELINEVARIOUS C on A.INVOICELINE_ID = C.INVOICELINE_ID  "
                    + "WHERE 0=0 ";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            sqlStatement = sqlStatement.concat(" ORDER BY A.LINENUMBER ");

            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when criteria produced a where clause, so the placeholders
            // in that clause and the binds always go together.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is used only as the initial capacity. It does not limit how many
            // lines are read.
            al = new ArrayList(rs.getFetchSize());

            int i = 1;
            long id;
            InvoiceLine invoiceline = null;

            while (rs.next()) {
                // Column 1 is read but then overwritten. The subtype ids in columns 2 and 3 decide
                // which class is instantiated, and a various id takes precedence when both are
                // present.
                id = rs.getLong(1);
                id = rs.getLong(2);

                if (!rs.wasNull()) {
                    invoiceline = new InvoiceLineProduct(id);
                }
                id = rs.getLong(3);
                if (!rs.wasNull()) {
                    invoiceline = new InvoiceLineVarious(id);
                }

                al.add(invoiceline);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void createInvoiceLineDetail(InvoiceLine invoiceLine, ArrayList invoiceLineDetails) throws ServerArchipelException {
        try {
            // Every detail is linked to this line and to the line's header before it is created,
            // so the line must already carry its header.
            Iterator it = invoiceLineDetails.iterator();
            while (it.hasNext()) {

                InvoiceLineDetail ild = (InvoiceLineDetail) it.next();
                ild.setInvoiceLine(invoiceLine);
                ild.setInvoiceHeader(invoiceLine.getInvoiceHeader());
                genericCreate(ild);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public double getTotalInvoiceAmount(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            double tia = 0;
            // Only lines flagged EXTEND = 'Y' count toward the total. SUM over no rows gives SQL
            // null, which getDouble returns as 0.
            String sqlStatement = " SELECT SUM(AMOUNT) FROM INVOICELINE ";
            sqlStatement += " where INVOICELINE.INVOICEHEADER_ID = ? AND INVOICELINE.EXTEND = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceHeaderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                tia = rs.getDouble(1);
            }
            return tia;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Date minDate, Date maxDate, long delToCustomerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The cancelled status id is placed into the SQL text, while the other values are
            // bound. The check matches line type 11 with a subtype from 19 to 25 inclusive, with
            // both date bounds also inclusive. Any single matching header is enough.
            String sqlStatement = "select 1\n"
                    + "from INVOICEHEADER IH \n"
                    + "where IH.STATUS_ID <> " + getCancelledInvoiceStatusID() + "\n"
                    + "and IH.DELTOCUSTOMER_LINK_ID = ?\n"
                    + "and IH.INVOICEDATE >= ? and IH.INVOICEDATE <= ?\n"
                    + "and exists (select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID\n"
                    + "\t\twhere IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
                    + "\t\tand ILP.PRODUCT_LINK_ID = ?\n"
                    + "\t\tand ILP.SIZEDEFINITION_LINK_ID = ?\n"
                    + "\t\tand ILP.FINISHINGMETHOD_ID = ?\n"
                    + "\t\tand IL.INVOICELINETYPE_ID = 11\n"
                    + "\t\tand IL.INVOICELINESUBTYPE >= 19\n"
                    + "\t\tand IL.INVOICELINESUBTYPE <= 25)";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, delToCustomerID);
            stmt.setDate(idx++, minDate);
            stmt.setDate(idx++, maxDate);

            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            // This is the last placeholder, so idx is not incremented.
            stmt.setLong(idx, finishingMethodID);

            rs = stmt.executeQuery();
            return (rs.next()) ? true : false;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // An error is reported and treated as "not yet invoiced".
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {

        ArrayList costCenterAr = new ArrayList();
        CostCenter costCenter = null;
        InvoiceLine invoiceLine = null;
        try {

            // Lines are tried in list order, and the first line that has any cost center lines
            // supplies the answer. The result is null when the header has no lines or none of them
            // has a cost center.
            List<PersistentObject> invLine = invoiceHeader.getInvoiceLines();
            if (invLine != null) {
                Iterator<PersistentObject> invLineIt = invLine.iterator();
                while (invLineIt.hasNext()) {
                    invoiceLine = (InvoiceLine) invLineIt.next();
                    costCenterAr = getCostCenterInvoiceLines(invoiceLine.getID());
                    if (costCenterAr != null && !costCenterAr.isEmpty()) {

                        CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) costCenterAr.get(0);
                        costCenter = ccil.getCostCenter();
                        break;
                    }
                }

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return costCenter;
    }

    @Override
    public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Every cost center line of every invoice line under the header is moved to the given
            // cost center. The statement does not restrict by the current cost center.
            String sqlStatement = " UPDATE Costcenterinvoiceline ccil \n"
                    + " SET ccil.costcenter_link_id = ? \n"
                    + " WHERE ccil.invoiceline_id IN (SELECT il.invoiceline_id \n"
                    + " FROM invoiceline il,invoiceheader ih \n"
                    + " WHERE il.invoiceheader_id=ih.invoiceheader_id \n"
                    + " AND ih.invoiceheader_id = ? ) ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, costCenterID);
            stmt.setLong(idx++, invoiceHeaderID);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Close failures are passed to the handler separately, so they cannot hide an error
            // from the update itself.
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

}

package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductUniqueItemService;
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
import java.time.LocalDate;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean isCalledFromORS, long internalBuID, boolean checkCleanCount, Date deliveryDate, boolean isAllowedProdUniqueItemService, boolean isOnlyNonBM6) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        boolean hasBillingMethod6Module = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The column order built here must match the read order in the row loop: product
            // fields, then emblem columns, then Micross columns, then the two descriptions, then
            // the legacy group code, then PUIS2.TYPE. Adding or moving a column means changing the
            // matching idx steps below.
            sqlStatement = " select " + getTableFields("P")
                    + ((allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4))) ? "\t, EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID, " +
                    "   (select EF.DESCRIPTION from EMBLEMFONT EF " +
                    "    where  EP.EMBLEMFONT_ID = EF.EMBLEMFONT_ID) DESCRIPTION, EP.TEXTCOLOR_ID, EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP "
                    : "")
                    + (hasMicross ? ("\t, PDM.PRODUCT_ID, PDM.STORAGELINE, PDM.OVERFLOWLINE, PDM.OVERFLOWLINE2, PDM.CLEANLINE, "
                    + "\tPDM.AMBERWEIGHT, PDM.REDWEIGHT, PDM.OVERWEIGHT, PDM.DRYPROGRAM, PDM.SYSTEMUSER_ID, PDM.TIMESTAMP") : "")
                    + ", "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + "\r\n, "
                    + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + "\r\n"
                    + ((filterInternalProcessingCurrentBU) ? ", ( " + getLegacyProductGroupCodeSQL("P") + " ) " : "")
                    + ((hasUniqueItemServiceModule) ? ", PUIS2.TYPE " : " ")
                    + "   from PRODUCT P " +
                    ((hasUniqueItemServiceModule) ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS2 on P.PRODUCT_ID = PUIS2.PRODUCT_ID " : " ") +
                    ((allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4))) ? "\tleft outer join EMBLEMPRODUCT EP on EP.PRODUCT_ID = P.PRODUCT_ID "
                            : "") + ((hasMicross) ? (" left outer join PRODUCTDETAILMICROSS PDM on PDM.PRODUCT_ID = P.PRODUCT_ID ") : "") + "  where ";

            // The merchandise-type list is bound by the loop further down, one int per element.
            // The IN condition built here must therefore expect exactly
            // allowedMerchandizeTypes.size() values.
            if (allowedMerchandizeTypes != null && !allowedMerchandizeTypes.isEmpty()) {
                sqlStatement = sqlStatement + prepareConditionsForSqlInSplitted("P.TYPEOFMERCHANDISE", allowedMerchandizeTypes.size());
                sqlStatement = sqlStatement + " and ";
            }

            // These conditions end in a bare "and". That is valid SQL only because the exists
            // clause is always appended right after.
            if (uniquePoolProducts != null)
                sqlStatement = sqlStatement + " P.UNIQUEPOOLITEM = ? and";

            if (onlyActiveProducts != null)
                sqlStatement = sqlStatement + " P.ACTIVE = ? and";

            // Every condition from here up to the closing parenthesis sits inside this subquery on
            // PRODUCTLISTPERCUSTOMER, so the filters apply to the customer's product-list rows,
            // not to PRODUCT directly.
            sqlStatement = sqlStatement + " exists ( select 1 from PRODUCTLISTPERCUSTOMER ";
            sqlStatement =
                    sqlStatement + " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
                            + "  and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID ";

            if (isCalledFromORS)
                sqlStatement = sqlStatement + " and P.PACKTYPE = 2";

            if (checkCleanCount)
                sqlStatement = sqlStatement + " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";

            if (allowedBillingMethods != null && !allowedBillingMethods.isEmpty())
                sqlStatement = sqlStatement + " and "
                        + prepareConditionsForSqlInSplitted("PRODUCTLISTPERCUSTOMER.BILLINGMETHOD", allowedBillingMethods.size());

            // A positive business unit restricts the list to activities of that unit. When
            // INTERNALCALC is active and internalBuID is positive, the internal processing unit
            // replaces the processing unit. The binding code further down applies the same rule.
            if (businessUnitID > 0)
                sqlStatement =
                        sqlStatement
                                + ("and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID AND "
                                + (hasInternalCalc && internalBuID > 0 ? " CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? " : " CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ")
                                + (checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : " ")
                                + (isCalledFromORS ? " AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID IN (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID FROM ORDELIVERBUSINESSUNIT ORBU WHERE ORBU.ORBUSINESSUNIT_ID = ?) \n" : " ")
                                + "AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID union all select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ");

            // A value of zero or below disables the invoice business unit filter and binds no
            // parameter.
            if (invoiceBusinessUnitID > 0)
                sqlStatement =
                        sqlStatement
                                + "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID in "
                                + " (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID union all select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";

            if (filterInternalProcessingCurrentBU)
                sqlStatement =
                        sqlStatement
                                + "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and  "
                                + "(CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? "
                                + (checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : "")
                                + " OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) " +
                                " and  CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID "
                                + "in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID "
                                + "union all select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID "
                                + "and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";

            // With null there is no date filter. With true, the date must fall between DATEACTIVE
            // and DATEINACTIVE. With false, only rows not yet inactive on that date are kept.
            if (onlyActive != null) {
                if (onlyActive)
                    sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
                else
                    sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
            }

            // Products with a unique item service of TYPE 1 are excluded unless the caller allows
            // them. Without the module this filter is never added.
            if (hasUniqueItemServiceModule && !isAllowedProdUniqueItemService)
                sqlStatement = sqlStatement.concat(
                        " and not exists (select 1 \r\n" + "                  from PRODUCTUNIQUEITEMSERVICE PUIS \r\n"
                                + "                 where PUIS.PRODUCT_ID = P.PRODUCT_ID \r\n" + "                   and PUIS.TYPE = 1 )");

            if (hasBillingMethod6Module && isOnlyNonBM6)
                sqlStatement = sqlStatement.concat("and productlistpercustomer.billingmethod <> " + "6");

            // Closes the exists subquery opened above.
            sqlStatement = sqlStatement + ")";

            stmt = con.prepareStatement(sqlStatement);
            int pos = 1;

            if (filterInternalProcessingCurrentBU) {
                stmt.setLong(pos++, customerID);
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(pos++, customerID);
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(pos++, customerID);
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
            }

            // The loop runs only for a non-null list. An empty list adds no IN condition and binds
            // nothing.
            if (allowedMerchandizeTypes != null)
                for (int i = 0; i < allowedMerchandizeTypes.size(); i++)
                    stmt.setInt(pos++, (Integer) allowedMerchandizeTypes.get(i));

            // Any value other than "Y" is bound as "N".
            if (uniquePoolProducts != null)
                stmt.setString(pos++, "Y".equals(uniquePoolProducts) ? uniquePoolProducts : "N");

            // The tri-state Boolean maps to the Y/N flag only when it is non-null. A null value
            // adds neither a condition nor a binding.
            if (onlyActiveProducts != null)
                stmt.setString(pos++, onlyActiveProducts ? "Y" : "N");

            stmt.setLong(pos++, customerID);

            // A clean-count check always filters on "Y". Callers cannot ask for "N" here.
            if (checkCleanCount)
                stmt.setString(pos++, "Y");

            if (allowedBillingMethods != null)
                for (int i = 0; i < allowedBillingMethods.size(); i++)
                    stmt.setInt(pos++, (Integer) allowedBillingMethods.get(i));

            // This branch must add one binding for each placeholder that the business unit branch
            // of the SQL added, in the same order. The order is the process or internal unit, then
            // the invoice unit, then the ORS unit.
            if (businessUnitID > 0) {
                if (hasInternalCalc && internalBuID > 0)
                    stmt.setLong(pos++, internalBuID);
                else
                    stmt.setLong(pos++, businessUnitID);

                if (checkInvoiceBU)
                    stmt.setLong(pos++, businessUnitID);

                if (isCalledFromORS) {
                    if (hasInternalCalc && internalBuID > 0)
                        stmt.setLong(pos++, internalBuID);
                    else
                        stmt.setLong(pos++, businessUnitID);
                }
            }

            if (invoiceBusinessUnitID > 0)
                stmt.setLong(pos++, invoiceBusinessUnitID);

            // Check if product's mercos BU is same as the BU of product
            if (filterInternalProcessingCurrentBU) {
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                if (checkInvoiceBU)
                    stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
            }

            // Without a delivery date, today's date is used.
            if (onlyActive != null) {
                if (deliveryDate != null)
                    stmt.setDate(pos, deliveryDate);
                else
                    stmt.setDate(pos, java.sql.Date.valueOf(LocalDate.now()));
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint for the list. It does not limit the
            // number of rows.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                Product o = new Product(rs.getLong(idx++));
                idx = readDataIntoObject(rs, o, idx);
                // Emblem columns exist in the result only when type 4 is in the allowed list.
                // There are 8 of them: product id, type, font id, font description, text colour,
                // border colour, user and timestamp.
                if (allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(4)) {
                    if (o.getTypeOfMerchandise() == 4) {
                        long id = rs.getLong(idx++);
                        // A null emblem product id means there is no EMBLEMPRODUCT row. The id has
                        // already been read, so the remaining 7 columns are skipped.
                        if (!rs.wasNull()) {
                            o.setEmblemProduct(new EmblemProduct(id));
                            idx = readDataIntoObjectEmblem(rs, o.getEmblemProduct(), idx);
                        } else {
                            // skip the remaining emblem columns
                            idx += 7;
                        }
                    } else {
                        // skip all emblem columns
                        idx += 8;
                    }
                }

                // The Micross block has 11 columns: product id plus 10 detail columns. When the
                // left join finds no row, the 10 columns after the id are skipped.
                if (hasMicross) {
                    long id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        o.setProductDetailMicross(new ProductDetailMicross(id));
                        idx = readDataIntoObjectMicross(rs, o.getProductDetailMicross(), idx);
                    } else {
                        // skip the remaining micross columns
                        idx += 10;
                    }
                }

                // Descriptions are stored under the session's current language, which is the same
                // language used to build the description sub-selects.
                o.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                o.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

                if (filterInternalProcessingCurrentBU && (o.getProductGroup() != null)) {
                    String buIds = rs.getString(idx++);
                    // A missing legacy code falls back to the current business unit repeated three
                    // times with "*" separators. For unit 12 this gives "12*12*12".
                    if (rs.wasNull())
                        buIds = getSession().getCurrentBusinessUnit().getID() + "*"
                                + getSession().getCurrentBusinessUnit().getID() + "*"
                                + getSession().getCurrentBusinessUnit().getID();

                    o.getProductGroup().setLegacyProductGroupCode(buIds);
                }

                if (hasUniqueItemServiceModule) {
                    // A service object is attached whenever the module is active. Products with no
                    // service row get the type that getInt returns for SQL NULL, which is 0.
                    o.setUniqueItemService(new ProductUniqueItemService(o.getID()));
                    o.getUniqueItemService().setType(rs.getInt(idx));
                }
                resultArrayList.add(o);
            }
            return resultArrayList;
        } catch (Exception ex) {
            // Errors are passed to the handler, and null is returned if it does not throw, so
            // callers must handle a null list.
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            // Only the result set and statement are closed. The connection belongs to the current
            // Transaction.
            DbUtils.close(rs, stmt);
        }
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    @Override
    public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, boolean onlyActive, boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        try {
            // Distinct is needed because the joins and activity matches can yield the same product
            // more than once. An invoiceBusinessUnitID of -1 switches off the extra invoice-unit
            // check and its two bindings.
            sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT, PRODUCTGROUP where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and " + "exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ?) and " + "ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID)  " + (invoiceBusinessUnitID != -1 ? " and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID) " : "");
            if (onlyActive)
                sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
            if (checkCleanCount)
                sqlStatement = sqlStatement + " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";
            // This is always added last, so its placeholder is always bound last.
            sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The binding order follows the SQL: customer, customer, unit for the processing
            // match, unit for the invoice match, then the optional invoice pair, date and
            // clean-count flag.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, businessUnitID);
            stmt.setLong(idx++, businessUnitID);
            if (invoiceBusinessUnitID != -1) {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, invoiceBusinessUnitID);
            }
            if (onlyActive) {
                if (deliveryDate != null) {
                    stmt.setDate(idx++, deliveryDate);
                } else {
                    stmt.setDate(idx++, new Date(System.currentTimeMillis())); // current date by
                    // default
                }
            }
            if (checkCleanCount)
                stmt.setString(idx++, "Y"); // clean count
            // Products of merchandise type 5 are always excluded from this list.
            stmt.setInt(idx++, 5);
            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Product o = new Product(rs.getLong(1));
                // Each product is loaded by a separate loadInfo call, so the cost grows with the
                // number of distinct products returned.
                loadInfo(o);
                resultArrayList.add(o);
            }
            return resultArrayList;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}

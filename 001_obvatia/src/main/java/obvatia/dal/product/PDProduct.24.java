package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.ors.DTOProductLotNumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    private IPDProductFinishingMethod pdProductFinishingMethod;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDFinishingMethod pdFinishingMethod;

    @Override
    public ArrayList getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        Product product;

        try {
            sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT";

            // The PRODUCTGROUP table and its filter are added only for a positive group id;
            // otherwise all groups are included and parameter 3 is never bound.
            if (productGroupID > 0) {
                sqlStatement = sqlStatement.concat(", PRODUCTGROUP ");
            }

            sqlStatement = sqlStatement.concat(" where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                    + "and  PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "
                    + "and  ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE");

            if (productGroupID > 0) {
                sqlStatement = sqlStatement.concat(" and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                        + "and  PRODUCTGROUP.PRODUCTGROUP_ID = ?");
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // A single current date is bound and the check uses between, so both DATEACTIVE and
            // DATEINACTIVE count as active days, unlike the > dateinactive test in the conversion
            // queries.
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            if (productGroupID > 0) {
                stmt.setLong(3, productGroupID);
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint and may be 0; it serves here as the initial
            // capacity and does not limit how many rows are read.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                product = new Product(rs.getLong(1));
                // One extra load per product id returned by the query.
                loadInfo(product);
                resultArrayList.add(product);
            } // end while ...

            return resultArrayList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsFinMethodSize(long productID, long fmID) throws ServerArchipelException {

        return this.pdProductFinishingMethod.existsFinMethodSize(productID, fmID);
    }

    @Override
    public ArrayList refreshProductsForConversion(long customerID, int customerSelection, Date startDate, int productCategory) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        String conditionForProductCategory = "";
        int idx;

        String customerField = "customer_id";

        // Chooses which customer column the customer id is matched against; any value outside 0 to
        // 4 keeps customer_id. The name is spliced into the SQL text rather than bound, so only
        // these fixed literals may ever reach it.
        switch (customerSelection) {
            case 0:
                customerField = "customer_id";
                break;
            case 1:
                customerField = "debtor_id";
                break;
            case 2:
                customerField = "masteraccount_id";
                break;
            case 3:
                customerField = "commoncustomer_id";
                break;
            case 4:
                customerField = "othercustomer_id";
                break;
            default: // select from tbCustomer.customer_id
                break;
        }

        // Each condition carries its own placeholders (one for cases 0 and 1, two for case 2); the
        // values are bound later in the same case order.
        switch (productCategory) {
            case 0:

                conditionForProductCategory = " p.typeofmerchandise = ? ";//2
                break;
            case 1:

                conditionForProductCategory = " p.packtype = ? "; //2
                break;
            case 2:

                conditionForProductCategory = " p.typeofmerchandise = ? and p.packtype <> ? ";//1 2
                break;
            default:
                break;
        }

        try {
            // Two halves joined by UNION, which also removes duplicate rows. The first keeps
            // customer products whose product and size pair has no matching conversion; the second
            // keeps list entries with no conversion line and whose product has no conversion at
            // all for the customer. Both use dateactive <= today < dateinactive.
            sqlStatement = "  select p.product_id,          p.code, " +
                    getCFsDescriptionSubSelect("p.product_id", "product", "?") +
                    ",          s1.sizetype_id,          s1.code, " +
                    getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
                    "    from product p, sizetype s1    where " + conditionForProductCategory +
                    "     and s1.sizetype_id = p.sizetype_id      and p.product_id in (                     select plpc.product_id                       from productlistpercustomer plpc, customer c                      where plpc.customer_id = c.customer_id                        and plpc.dateactive <= ?                        and plpc.dateinactive > ?                        and c." + customerField +
                    " = ?             and ( ( plpc.product_id, plpc.sizedefinition_id )  not in\n" +
                    "               (select pc.sourceproduct_id, ps.sourcesizedefinition_id\n" +
                    "                  from productconversion pc\n" +
                    "                  left outer join productconversionline pcl\n" +
                    "                    on pc.productconversion_id = pcl.productconversion_id\n" +
                    "                , productconversionsize ps\n" +
                    "                 where pc.customer_link_id = plpc.customer_id\n" +
                    "                      and pc.productconversion_id=ps.productconversion_id\n" +
                    "                   and pc.sourceproduct_id = plpc.product_id\n" +
                    "                   and pc.customer_link_id = c.customer_id\n" +
                    "                   and pc.sourceproduct_id = p.product_id\n" +
                    "                   and nvl(pcl.sourceplpc_id, plpc.productlistpercustomer_id) =\n" +
                    "                       plpc.productlistpercustomer_id\n" +
                    "                   and nvl(pc.sourceproduct_id, plpc.product_id) =\n" +
                    "                       plpc.product_id\n" +
                    "                   ) )                         )  UNION   select p.product_id,          p.code, " +
                    getCFsDescriptionSubSelect("p.product_id", "product", "?") +
                    ",          s1.sizetype_id,          s1.code, " +
                    getCFsDescriptionSubSelect("s1.sizetype_id", "sizetype", "?") +
                    "    from product p, sizetype s1    where " + conditionForProductCategory +
                    "     and s1.sizetype_id = p.sizetype_id      and p.product_id in (                     select plpc.product_id                       from productlistpercustomer plpc, customer c                      where plpc.customer_id = c.customer_id                        and plpc.dateactive <= ?                        and plpc.dateinactive > ?                        and c." + customerField +
                    " = ?                        and plpc.productlistpercustomer_id not in\n" +
                    "               (select pcl.sourceplpc_id\n" +
                    "                  from productconversionline pcl, productconversion pc\n" +
                    "                 where pc.productconversion_id = pcl.productconversion_id\n" +
                    "                   and pc.sourceproduct_id = p.product_id\n" +
                    "                   and pc.customer_link_id = c.customer_id\n" +
                    "                \n" +
                    "                )\n" +
                    "           and p.product_id not in\n" +
                    "               (select pc.sourceproduct_id\n" +
                    "                  from productconversion pc\n" +
                    "                 where pc.sourceproduct_id = p.product_id\n" +
                    "                   and pc.customer_link_id = c.customer_id)                          ) ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;

            // Parameter order must follow the SQL text exactly: the two language ids come first
            // because the description sub-selects appear in the select list before the where
            // clause, then the category values, then the two dates and the customer id, and the
            // whole sequence repeats for the second half of the UNION.
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());


            // The values bound here must match the placeholders in conditionForProductCategory
            // case for case; adding a case to one switch without the other shifts every later
            // parameter index. For any other category the condition is empty and the SQL reads
            // "where and ...", which fails to parse.
            switch (productCategory) {
                case 0:
                    stmt.setLong(idx++, 2);
                    break;
                case 1:
                    stmt.setLong(idx++, 2);
                    break;
                case 2:
                    stmt.setLong(idx++, 1);
                    stmt.setLong(idx++, 2);
                    break;
                default:
                    break;
            }

            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);

            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, this.getSession().getCurrentLanguage().getID());


            // Second half of the UNION repeats the same placeholders in the same order, so this
            // block has to stay identical to the first one.
            switch (productCategory) {
                case 0:
                    stmt.setLong(idx++, 2);
                    break;
                case 1:
                    stmt.setLong(idx++, 2);
                    break;
                case 2:
                    stmt.setLong(idx++, 1);
                    stmt.setLong(idx++, 2);
                    break;
                default:
                    break;
            }

            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList(rs.getFetchSize());
            Product product;
            SizeType st;

            // Columns are read by position in select order: product id, code, description, size
            // type id, code, description. Any change to the select list must be mirrored here.
            while (rs.next()) {
                idx = 1;
                product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                product.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                st = new SizeType(rs.getLong(idx++));
                st.setCode(rs.getString(idx++));
                st.addDescription(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                product.setSizeType(st);

                // Two extra queries per product row, so the cost grows with the number of products
                // returned.
                product.setAllProductSizes(this.pdSizeDefinition.getAllSizesForConversion(customerID, customerField, product.getID()));
                product.setAllProductFinishingMethods(this.pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField, product.getID()));

                resultArrayList.add(product);
            }

            return resultArrayList;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(
            long customerID, long productId, int customerSelection)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOPlpcEmblemTemplateInfo> resultArrayList = null;
        int idx;
        String customerField = "customer_id";
        // Same customer column mapping as in refreshProductsForConversion; the chosen name is
        // concatenated into the SQL text.
        switch (customerSelection) {
            case 0:
                customerField = "customer_id";
                break;
            case 1:
                customerField = "debtor_id";
                break;
            case 2:
                customerField = "masteraccount_id";
                break;
            case 3:
                customerField = "commoncustomer_id";
                break;
            case 4:
                customerField = "othercustomer_id";
                break;
            default: // select from tbCustomer.customer_id
                break;
        }

        try {
            String sqlStatement = "" +
                    "SELECT DISTINCT plpc.customer_id, plpc.sizedefinition_id, plpc.finishingmethod_id, et.emblemtemplate_id, et.code, et.description \n" +
                    "FROM productlistpercustomer plpc LEFT OUTER JOIN emblemtemplate et on plpc.emblemtemplate_id = et.emblemtemplate_id " +
                    "    , customer c, product p \n" +
                    "WHERE plpc.customer_id = c.customer_id \n" +
                    "      AND plpc.product_id = p.product_id \n" +
                    "      AND plpc.product_id = ? \n" +
                    "      AND p.typeofmerchandise = ? \n" +
                    "      AND plpc.dateactive <= ? \n" +
                    "      AND plpc.dateinactive > ? \n" +
                    "      AND c." + customerField + " = ? \n ";
            stmt = con.prepareStatement(sqlStatement);
            // One date serves both bounds, so the active window check is dateactive <= today <
            // dateinactive for a single moment in time.
            java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());
            idx = 1;
            stmt.setLong(idx++, productId);
            // Binds typeofmerchandise = 2, the same value bound for category 0 in
            // refreshProductsForConversion.
            stmt.setLong(idx++, 2);
            stmt.setDate(idx++, sysDate);
            stmt.setDate(idx++, sysDate);
            stmt.setLong(idx++, customerID);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList<DTOPlpcEmblemTemplateInfo>(rs.getFetchSize());
            DTOPlpcEmblemTemplateInfo dto;
            while (rs.next()) {
                idx = 1;
                dto = new DTOPlpcEmblemTemplateInfo();
                dto.setCustomerId(rs.getLong(idx++));
                dto.setSizeDefinitionId(rs.getLong(idx++));
                dto.setFinishingMethodId(rs.getLong(idx++));
                long id = rs.getLong(idx++);
                // The emblem template comes from a left outer join, so a missing template shows up
                // as a null id; wasNull must be checked straight after getLong, which returns 0
                // for null.
                if (!rs.wasNull()) {
                    dto.setEmblemTemaplateId(id);
                    dto.setEmblemTemplateCode(rs.getString(idx++));
                    dto.setEmblemTemplateDescription(rs.getString(idx++));
                } else {
                    //set an id so that the null emblem can be recognized.
                    dto.setEmblemTemaplateId(-1);
                    // Keeps idx in step with the column positions even though the code and
                    // description columns are not read in this branch.
                    idx++; //skip other two columns if they are null
                    idx++;
                }
                resultArrayList.add(dto);
            }

        } catch (Exception e) {
            // If an error occurs, the list may still be null or partly filled when it is returned,
            // depending on where the failure happened.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return resultArrayList;
    }

    @Override
    public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
        String sqlStatement = "SELECT PRODUCT.UNIQUEPOOLITEM FROM PRODUCT WHERE 0 = 0 ";

        SelectionCriteria sc = new SelectionCriteria();
        // A single condition on PRODUCT_ID is appended after "WHERE 0 = 0", so the generic helper
        // can add its conditions with "and".
        sc.addCondition("PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9);
        String s = (String) selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc);
        // Only the exact value "Y" counts as true; null, a missing row or any other value gives
        // false.
        return "Y".equals(s);
    }

    /**
     * Fetches product lot number information
     *
     * @return the list of found lot numbers, empty if none
     */
    @Override
    public ArrayList getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException {
        ArrayList list = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select vlr.lotnumber, bu.code, bu.description, sd.code," +
                getCFsDescriptionSubSelect("vlr.sizedefinition_link_id", "sizedefinition", "?") +
                " , vlr.quantity, vlu.quantity, vlr.Businessunit, vlr.Sizedefinition_link_id, vlr.Product_link_id, p.code, " +
                getCFsDescriptionSubSelect("vlr.product_link_id", "product", "?") +
                " from v_lotnumberreceived vlr left outer join v_lotnumberused vlu \n" +
                "                                                   on vlr.product_link_id = vlu.product_id and                          vlr.sizedefinition_link_id = vlu.sizedefinition_id\n" +
                "                         and vlr.lotnumber = vlu.lotnumber,\n" +
                "     sizedefinition sd,\n" +
                "     businessunit bu,\n" +
                "     product p\n" +
                "where vlr.product_link_id = ?  and p.product_id = vlr.product_link_id " +
                (((lotNumber == null) || (lotNumber.length() <= 0)) ? "" : " and vlr.lotnumber like ?||'%'") +
                ((businessUnitID <= 0) ? " and vlr.businessunit in (select businessunit_id from businessunitsperusergroup buu where buu.usergroup_id = ?)" : " and vlr.businessunit = ?") +
                " and vlr.businessunit = bu.businessunit_id and sd.sizedefinition_id = vlr.sizedefinition_link_id" +
                (showOnlyAvailable ? " and vlr.quantity > nvl(vlu.quantity, 0)" : "");
        DTOProductLotNumber dto;
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Both language ids come first because the two description sub-selects sit in the
            // select list ahead of the where placeholders.
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, productID);
            if ((lotNumber != null) && (lotNumber.length() > 0)) {
                stmt.setString(index++, lotNumber);
            }
            if (businessUnitID > 0) {
                stmt.setLong(index++, businessUnitID);
            } else {
                long userGroupID = this.getSession().getSysUserProfile().getUserGroup().getID();
                stmt.setLong(index++, userGroupID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                dto = new DTOProductLotNumber();
                dto.setLotNumber(rs.getString(1));

                dto.setBusinessUnitCode(rs.getString(2));
                dto.setBusinessUnitDescription(rs.getString(3));

                dto.setSizeDefinitionCode(rs.getString(4));
                dto.setSizeDefinitionDescription(rs.getString(5));
                dto.setQuantityVLR(rs.getInt(6));
                // vlu comes from an outer join, so its quantity can be null; getInt then returns
                // 0.
                dto.setQuantityVLU(rs.getInt(7));

                dto.setBusinessUnitID(rs.getLong(8));
                dto.setSizeDefinitionID(rs.getLong(9));

                dto.setProductID(rs.getLong(10));
                dto.setProductCode(rs.getString(11));
                dto.setProductDescription(rs.getString(12));
                list.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error, whatever rows were read before the failure are returned rather than null.
            return list;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }
}

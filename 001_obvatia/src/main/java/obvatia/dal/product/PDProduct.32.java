package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dto.DTONumber;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.bpa.response.BPAReturnProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public List<BPAReturnProductDTO> getProductsForReturn(String idCode, String plantCode) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BPAReturnProductDTO returnProduct;
        List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
        int idx = 1;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = getProductsForReturnQuery();
            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            // Binding order must follow the placeholders in getProductsForReturnQuery: four
            // language IDs for the four description subselects, then plant code, the SLPP.ACTIVE
            // flag, the stockroom location unique id and the two TYPEOFMERCHANDISE values.
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setString(idx++, plantCode);
            stmt.setString(idx++, "Y");
            stmt.setString(idx++, idCode);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 3);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                returnProduct = new BPAReturnProductDTO();
                returnProduct.setProductId(rs.getLong(idx++));
                returnProduct.setProductCode(rs.getString(idx++));
                returnProduct.setProductDescription(rs.getString(idx++));
                returnProduct.setProductColor(rs.getString(idx++));
                // SIZEDEFINITION_ID comes from the left outer join, so it is SQL NULL when no
                // per-size location exists. getLong turns that into 0, which sends the row to the
                // else branch.
                long sizeDefinitionId = rs.getLong(idx++);
                // Size code and description are only read when a size exists. idx is reset for
                // each row, so skipping them does not shift the next row.
                if (sizeDefinitionId > 0) {
                    returnProduct.setSizeDefinitionId(sizeDefinitionId);
                    returnProduct.setProductSizeCode(rs.getString(idx++));
                    returnProduct.setProductSizeDescription(rs.getString(idx++));
                    returnProductList.add(returnProduct);
                } else {
                    // no size on the standard location: return one entry per size of the product
                    returnProductList.addAll(getAllSizeDefinitionForProduct(
                            returnProduct.getProductId(),
                            returnProduct.getProductCode(),
                            returnProduct.getProductDescription(),
                            returnProduct.getProductColor()
                    ));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return returnProductList;
    } // method getProductsForReturn

    private String getProductsForReturnQuery() {
        // Every "?" here is bound by position in getProductsForReturn. Adding or reordering a
        // subselect means changing the binding order there. STANDARDLOCATIONPERSIZE is outer
        // joined so that products without per-size locations still appear.
        return
            "select P.PRODUCT_ID,\n" +
            "       P.CODE,\n" +
            "       (select PD.DESCRIPTION\n" +
            "          from PRODUCT_DESC PD\n" +
            "         where PD.PRODUCT_ID = P.PRODUCT_ID\n" +
            "           and PD.LANGUAGE_ID = ?) PRODDESC,\n" +
            "       (select CD.DESCRIPTION\n" +
            "          from COLOR_DESC CD\n" +
            "         where CD.COLOR_ID = P.COLOR_ID\n" +
            "           and CD.LANGUAGE_ID = ?) COLORDESC,\n" +
            "       SDLS.SIZEDEFINITION_ID,\n" +
            "       (select SD.CODE\r\n" +
            "          from SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD\n" +
            "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID\n" +
            "           and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
            "           and SDD.LANGUAGE_ID = ?) SIZECODE,\n" +
            "       (select SDD.DESCRIPTION\n" +
            "          from SIZEDEFINITION_DESC SDD\n" +
            "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID\n" +
            "           and SDD.LANGUAGE_ID = ?) SIZEDESC\n" +
            "  from STOCKROOM S, BUSINESSUNIT BU, PLANT PLT, STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP\n" +
            "  left outer join STANDARDLOCATIONPERSIZE SDLS\n" +
            "    on SDLS.STANDARDLOCATIONPERPRODUCT_ID =\n" +
            "       SLPP.STANDARDLOCATIONPERPRODUCT_ID, PRODUCT P\n" +
            " where SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID\n" +
            "   and SLPP.PRODUCT_ID = P.PRODUCT_ID\n" +
            "   and SRL.STOCKROOM_ID = S.STOCKROOM_ID\n" +
            "   and S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\n" +
            "   and BU.PLANT_ID = PLT.PLANT_ID\n" +
            "   and PLT.CODE = ?\n" +
            "   and SLPP.ACTIVE = ?\n" +
            "   and SRL.UNIQUEID = ?\n" +
            "   and P.TYPEOFMERCHANDISE in (?, ?)\n";
    } // method getProductsForReturnQuery

    /**
     * Expands one product into one entry per PRODUCTSIZE row, with size code and description in
     * the session language. This runs once per size-less row while the caller's result set is
     * still open on the same connection. productId must be non-null because it is unboxed for
     * setLong. A product with no sizes adds nothing.
     */
    private List<BPAReturnProductDTO> getAllSizeDefinitionForProduct(Long productId,
                                                                     String productCode,
                                                                     String productDescription,
                                                                     String productColor) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BPAReturnProductDTO returnProduct;
        List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
        int idx = 1;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement =
                    "select PS.SIZEDEFINITION_ID, SD.CODE, SDD.DESCRIPTION\r\n" +
                            "  from PRODUCTSIZE PS, SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD\r\n" +
                            " where PS.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID\r\n" +
                            "   and SDD.LANGUAGE_ID = ?\r\n" +
                            "   and PS.PRODUCT_ID = ?\r\n" +
                            "   and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID";
            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, productId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                returnProduct = new BPAReturnProductDTO();
                returnProduct.setProductId(productId);
                returnProduct.setProductCode(productCode);
                returnProduct.setProductDescription(productDescription);
                returnProduct.setProductColor(productColor);
                returnProduct.setSizeDefinitionId(rs.getLong(idx++));
                returnProduct.setProductSizeCode(rs.getString(idx++));
                returnProduct.setProductSizeDescription(rs.getString(idx++));
                returnProductList.add(returnProduct);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return returnProductList;
    } // method getAllSizeDefinitionForProduct

    /**
     * Fills obj's parent product when one exists and returns obj. If no parent row matches, obj is
     * returned unchanged. If several rows match, the last one read wins.
     */
    @Override
    public Product loadParentWithCodeAndDescriptionForWeb(Product obj,
                                                          WebLanguagesDTO languages) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The setting selects which description expression getProductDescription builds into
            // the select list.
            Boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

            String sqlStatement =
                    "select distinct product.product_id,\r\n" +
                            "                product.parentproduct_id,\r\n" +
                            getProductDescription(showLong, "P.PRODUCT_ID", "PRODUCT") + " descr,\r\n" +
                            "                p.code                   parent_code\r\n" +
                            "  from product, product p\r\n" +
                            " where product.parentproduct_id = p.product_id\r\n" +
                            "   and product.product_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The binding assumes the description fragment consumes the first two placeholders,
            // web user language then plant language, before the product id. A fragment with a
            // different placeholder count breaks the binding.
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, obj.getID());

            rs = stmt.executeQuery();
            while (rs.next()) {
                String description = rs.getString("descr");
                Product parentProduct = new Product(
                        rs.getLong("parentproduct_id"),
                        rs.getString("parent_code"),
                        new DescriptionObject('X', null, description));
                parentProduct.setDescription(description);
                obj.setParentProduct(parentProduct);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return obj;
    } // method loadParentWithCodeAndDescriptionForWeb

    /**
     * Builds a correlated subquery returning "process*internal*invoice" business unit IDs, for
     * example "10*20*30". A match on the process BU (priority 1) is preferred over internal
     * processing (2), then invoice (3). ROWNUM = 1 is applied outside the ordered inline view, so
     * the lowest priority row is the one kept. The caller must bind customer ID and BU ID three
     * times in that order.
     */
    private String getLegacyProductGroupCodeSQL(String productAlias) {
        String sql =
                "select BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.INTERNALPROCESSINGBU_ID || '*' ||\r\n" +
                        "       BUID.INVOICEBUSINESSUNIT_ID\r\n" +
                        "  from (select 1 PRIORITY,\r\n" +
                        "               CA.PROCESSBUSINESSUNIT_ID,\r\n" +
                        "               CA.INTERNALPROCESSINGBU_ID,\r\n" +
                        "               CA.INVOICEBUSINESSUNIT_ID,\r\n" +
                        "               PG.PRODUCTGROUP_ID\r\n" +
                        "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
                        "         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                        "           and CA.CUSTOMER_ID = ?\r\n" +
                        "           and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" +
                        "        union all\r\n" +
                        "        select 2 PRIORITY,\r\n" +
                        "               CA.PROCESSBUSINESSUNIT_ID,\r\n" +
                        "               CA.INTERNALPROCESSINGBU_ID,\r\n" +
                        "               CA.INVOICEBUSINESSUNIT_ID,\r\n" +
                        "               PG.PRODUCTGROUP_ID\r\n" +
                        "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
                        "         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                        "           and CA.CUSTOMER_ID = ?\r\n" +
                        "\t\t\t\t\t\tand CA.INTERNALPROCESSINGBU_ID = ?        union all\r\n" +
                        "        select 3 PRIORITY,\r\n" +
                        "               CA.PROCESSBUSINESSUNIT_ID,\r\n" +
                        "               CA.INTERNALPROCESSINGBU_ID,\r\n" +
                        "               CA.INVOICEBUSINESSUNIT_ID,\r\n" +
                        "               PG.PRODUCTGROUP_ID\r\n" +
                        "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" +
                        "         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                        "           and CA.CUSTOMER_ID = ?\r\n" +
                        "           and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" +
                        "         order by PRIORITY) BUID\r\n" +
                        " where BUID.PRODUCTGROUP_ID = " + (productAlias != null && !"".equals(productAlias) ? productAlias + "." : "")
                        + "PRODUCTGROUP_ID\r\n" +
                        "   and ROWNUM = 1\r\n";

        return sql;
    } // method getLegacyProductGroupCodeSQL

    /**
     * True when at least one PRODUCTVERTEXTAXONLY row exists for the product. Returns false if the
     * handler returns after an error.
     */
    @Override
    public boolean existsVertexTaxOnlyProductForProductID(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select 1 from PRODUCTVERTEXTAXONLY PVTO where PVTO.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    } // method existsVertexTaxOnlyProductForProductID

    @Override
    public void loadMaterialBudgetProtectionInfo(Product obj) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select P.MATERIALMAINTENANCEPROTECTION,\n"
                    + "       P.MMPDEFAULTPERCENTAGE,\n"
                    + "       P.MATERIALLOSSPROTECTION\n"
                    + "  from PRODUCT P\n"
                    + " where P.PRODUCT_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                obj.setMaterialMaintenanceProtection(rs.getInt(index++));
                obj.setMMPDefaultPercentage(rs.getInt(index++));
                obj.setMaterialLossProtection(rs.getInt(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    } // method loadMaterialBudgetProtectionInfo

    /**
     * Returns distinct content products of packs linked to the customer through unique items. The
     * pack must have a type 1 service row and the content a type 2 service row. With the
     * INTERNALCALC module, results are also limited to product groups whose customer activity is
     * allowed for the current business unit.
     */
    @Override
    public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> resultArrayList = new ArrayList<>();
        String sqlStatement = null;
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        // Read outside the try, so a failure to get the session business unit is not passed to
        // ExceptionHandlerServer.
        long currentBuID = getSession().getCurrentBusinessUnit().getID();
        try {
            sqlStatement = "select distinct PC.PRODUCT_ID \r\n" +
                    "  from UNIQUEITEM               UI,\r\n" +
                    "       PACKCONTENTS             PC,\r\n" +
                    "       PRODUCTUNIQUEITEMSERVICE PACKCABINET,\r\n" +
                    "       PRODUCTUNIQUEITEMSERVICE CONTENTCABINET\r\n" +
                    " where UI.RELATEDCUSTOMER_ID = ? \r\n" +
                    "   and UI.PRODUCT_ID = PC.PACK_ID\r\n" +
                    "   and PACKCABINET.PRODUCT_ID = PC.PACK_ID\r\n" +
                    "   and PACKCABINET.TYPE = 1\r\n" +
                    "   and CONTENTCABINET.PRODUCT_ID = PC.PRODUCT_ID\r\n" +
                    "   and CONTENTCABINET.TYPE = 2\r\n"
                    + (hasInternalCalc ? "   and exists\r\n" +
                    " (select 1\r\n" +
                    "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P\r\n" +
                    "         where P.PRODUCT_ID = PC.PRODUCT_ID\r\n" +
                    "           and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" +
                    "           and CA.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" +
                    "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" +
                    "           and (CA.PROCESSBUSINESSUNIT_ID = ? or\r\n" +
                    PDCustomerActivities.getInternalCalcFilterForAllowedSql() +
                    "))" : "");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            if (hasInternalCalc) {
                // The first BU ID is for PROCESSBUSINESSUNIT_ID. The next two are consumed by the
                // SQL from getInternalCalcFilterForAllowedSql, so their count must match its
                // placeholders.
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx, currentBuID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                // loadInfo runs once per product row, so large results mean one extra load per
                // product.
                loadInfo(product);
                resultArrayList.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    } // method getAllProductContentForCabinetService

    /**
     * Returns 0 both when the product does not exist and when PACKINGAMOUNT is NULL.
     */
    @Override
    public int getPackingAmount(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select PACKINGAMOUNT from PRODUCT where PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    } // method getPackingAmount

    @Override
    public int getBulkPackingActiveStockType(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select P.BULKPACKINGACTIVESTOCKTYPE from PRODUCT P where P.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    } // method getBulkPackingActiveStockType

    @Override
    public double getAutoReplacementPercentage(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select P.AUTOREPLACEMENT from PRODUCT P where P.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    } // method getAutoReplacementPercentage

    @Override
    public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> resultArrayList = new ArrayList<>();
        String sqlStatement = null;
        try {
            sqlStatement =
                    "select distinct PLPC.PRODUCT_ID\n" +
                            "  from PRODUCTLISTPERCUSTOMER PLPC\n" +
                            " where PLPC.CUSTOMER_ID = ?\n" +
                            "   and PLPC.BM1RENTCPWMAX = 0\n" +
                            "   and PLPC.DATEACTIVE <= ?\n" +
                            "   and PLPC.DATEINACTIVE >= ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // Both bounds use today's date from the JVM default time zone.
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                loadInfo(product);
                resultArrayList.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    } // method getProductsWithNoRentBM1CPWMax

    @Override
    public Fabric getFabricInfoForProduct(long productID, long languageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select F.FABRIC_ID,\r\n" +
                    "\t\t\t\tF.CODE,\r\n" +
                    "\t\t\t\tF.DISPLAYBGCOLOR,\r\n" +
                    getCFsDescriptionSubSelect("F.FABRIC_ID", "FABRIC", String.valueOf(languageID)) +
                    "  from PRODUCT P, FABRIC F\r\n" +
                    " where P.FABRIC_ID = F.FABRIC_ID\r\n" +
                    "   and P.PRODUCT_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                Fabric fabric = new Fabric(rs.getLong(idx++));
                fabric.setCode(rs.getString(idx++));
                fabric.setDisplayBackground(rs.getString(idx++));
                List<DescriptionObject> descrFabric = new ArrayList<>();
                DescriptionObject dobF = new DescriptionObject();
                dobF.setLanguage(new Language(languageID));
                // The description column follows code and display colour, so it is the fourth
                // column.
                dobF.setDescription(rs.getString(idx));
                descrFabric.add(dobF);
                fabric.setAllDescriptions(descrFabric);
                return fabric;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    } // method getFabricInfoForProduct

    @Override
    public DTONumber getProductExchangeMethodAndTomForContractProduct(long contractProductID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTONumber dtoNumber = null;
        try {
            String sqlStatement =
                    " select P.EXCHANGEMETHOD, P.TYPEOFMERCHANDISE\r\n" +
                            "   from CONTRACTPRODUCT CP\r\n" +
                            "   join PRODUCT P\r\n" +
                            "     on P.PRODUCT_ID = CP.PRODUCT_ID\r\n" +
                            "  where CP.CONTRACTPRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // ID holds the exchange method, Number the type of merchandise
                dtoNumber = new DTONumber();
                dtoNumber.setID(rs.getLong(1));
                dtoNumber.setNumber(rs.getLong(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtoNumber;
    } // method getProductExchangeMethodAndTomForContractProduct

} // class PDProduct

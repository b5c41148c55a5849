package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {
    private IPDTaxGroup pdTaxGroup;

    private IPDCountry pdCountry;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.PreparedStatement stmtForRoute = null;
        java.sql.ResultSet rs = null;
        java.sql.ResultSet rsForRoute = null;
        ArrayList al = null;
        Product product = new Product();
        Language crtLanguage = getSession().getCurrentLanguage();
        boolean selectOnlyCurrentPlant = false;
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        Country country = isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(), false) : pdCountry.getTaxableCountry();
        int minMaxQtyToDeliverSetting = 0;
        try {
            minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            minMaxQtyToDeliverSetting = 0;
        }
        if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
            selectOnlyCurrentPlant = true;
            sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
        }

        long maxBytes = 0;
        //If exist a condition "forCentralStokRoom" in the SelectionCriteria.
        //Then the select should run with additional join on DEFAULTSTOCKROOM and with additional columns.
        boolean forCentralStockRoom = false;
        if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
            forCentralStockRoom = true;
            sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
        }
        try {

            boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
            boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);

            /******************
             * FROM clause
             */
            String sqlStatement = " from PRODUCT left outer join PRODUCTGROUP "
                    + "on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
                    + "left outer join WEIGHINGCATEGORY "
                    + "on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID "
                    + "left outer join FINISHINGCODE "
                    + "on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
                    + "left outer join RESIDUALVALUESCHEME "
                    + "on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID ";

            sqlStatement = sqlStatement + "left outer join MISPRODUCT "
                    + "on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID ";

            sqlStatement = sqlStatement + "left outer join PRODUCTRANKING "
                    + "on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID ";
            // Add table with Tax group if exists the country
            if (country != null) {
                sqlStatement = sqlStatement + "left outer join "
                        + "(PRODUCTTAX join TAXGROUP "
                        + "on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and "
                        + "PRODUCTTAX.COUNTRY_ID = " + country.getID() + ") "
                        + "on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
            }

            if (hasMicross) {
                sqlStatement += "left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID ";
            }
            //If selectedConditions contains info for centralStockRoom this mean, 
            //forCentralStockRoom parameter is set to true. It mean that we have to join
            //STOCKROOM table with PRODUCT table.
            if (forCentralStockRoom) {
                sqlStatement = sqlStatement + " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";
            }
            //add supplier
            sqlStatement = sqlStatement + " left outer join SUPPLIER on  PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID ";

            sqlStatement = sqlStatement + " , FABRIC, COLOR, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, " + (selectOnlyCurrentPlant ? " PLANTPRODUCTSETTINGS PPS, " : "") + " PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";
            if (hasBDE) {
                sqlStatement = sqlStatement + "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID ";
            }

            long userID = -1;
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("USERID_OR_CONDITION");
                if (co != null) {
                    userID = (Long) co.value;
                    sc.removeCondition(co);
                }
            }

            /******************
             * WHERE clause (part 1)
             */

            String sqlWhereAtt = "";

            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Additional Info");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 0)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Certificates");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 2)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Intern");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 3)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Product Data Sheet Extern");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 4)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Prod Data Int Measurement");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 5)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Miscellaneous");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 6)";
                }
            }
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("Att. Tecnical Sketches");
                if (co != null) {
                    sc.removeCondition(co);
                    sqlWhereAtt = sqlWhereAtt + "and exists (select 1 from PRODUCTINFO PI\r\n          where PI.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n            and pi.documenttype = 1)";
                }
            }

            String sqlWhere = " where " +
                    " PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID " +
                    "and " +
                    " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID " +
                    "and " +
                    " PRODUCT.COLOR_ID = COLOR.COLOR_ID " +
                    "and " +
                    " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID " +
                    "and " +
                    " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID " +
                    "and " +
                    " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";

            /**************
             * WHERE clause (part 2)
             */
            sqlWhere = sqlWhere + sqlWhereAtt;

            String whereClause = getSQLWhere(sc);
            if (whereClause != null) {
                sqlWhere = sqlWhere + " and " + whereClause;
            }

            if (selectOnlyCurrentPlant) {
                sqlWhere += " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND PPS.PLANT_ID = ? ";
            }

            sqlStatement = sqlStatement + sqlWhere;

            /******************
             * SELECT clause
             */
            final boolean columns[] = getVisibleColumns(sc, 81);

            final boolean extraColumns[] = getVisibleAdditionalColumns(sc);

            String fixedColumns = "PRODUCT.PRODUCT_ID";
            if (hasMicross) {
                fixedColumns += ", pdm.PRODUCT_ID PDM_PROD";
            }

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "PRODUCT.PRODUCT_ID", this);
            //Without a taxable country the TAXGROUP table is not joined, so its columns are selected as null.
            if (country == null && (columns[44] || columns[43])) {
                List<String> taxgroupList = Arrays.asList(new String[]{"TAXGROUP.TAXGROUP_ID", "TAXGROUP.CODE", "TAXGROUP.DESCRIPTION"});
                for (String tax : taxgroupList) {
                    sqlToExecute = sqlToExecute.replace(tax, "null");
                }
            }
            stmt = con.prepareStatement(sqlToExecute);
            int index = 1;
            doBindVariables(index, stmt, sc);
            int numberOfConditions = sc.getNoConditions();
            if (selectOnlyCurrentPlant) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getPlant().getID());
            }
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());

            if (isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(1));
            } else {
                while (rs.next()) {
                    int idx = 1;
                    long id = rs.getLong(idx++);
                    product = new Product(id);
                    if (hasMicross) {
                        product.setProductDetailMicross(new ProductDetailMicross());
                        long productDetailMicrossID = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.getProductDetailMicross().setID(productDetailMicrossID);
                        }
                    }
                    if (country == null && (columns[44] || columns[43])) {
                        //Load tax groups for each product
                        product.setTaxGroups(pdTaxGroup.loadRelatedTaxGroups("select PRODUCT_ID, PRODUCTTAX.COUNTRY_ID, COUNTRY.CODE, PRODUCTTAX.TAXGROUP_ID, " +
                                "       TAXGROUP.CODE, TAXGROUP.DESCRIPTION, COUNTRY.DEFINETAX, PRODUCTTAX.SYSTEMUSER_ID, PRODUCTTAX.TIMESTAMP " +
                                "from PRODUCTTAX left outer join TAXGROUP on PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID, COUNTRY " +
                                "where PRODUCT_ID = ? and PRODUCTTAX.COUNTRY_ID = COUNTRY.COUNTRY_ID and COUNTRY.DEFINETAX = 'Y' order by COUNTRY.CODE", product.getID()));
                    }
                    if (extraColumns[0]) {
                        product.setProductGroup(new ProductGroup(rs.getLong(idx++)));
                    }
                    if (extraColumns[1]) {
                        product.setFabric(new Fabric(rs.getLong(idx++)));
                    }
                    if (extraColumns[2]) {
                        product.setColor(new Color(rs.getLong(idx++)));
                    }
                    if (extraColumns[3]) {
                        product.setSupplier(new Supplier(rs.getLong(idx++)));
                    }
                    if (extraColumns[4]) {
                        product.setSizeType(new SizeType(rs.getLong(idx++)));
                    }
                    if (extraColumns[5]) {
                        product.setWashingProcess(new WashingProcess(rs.getLong(idx++)));
                    }
                    if (extraColumns[6]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setWeighingCategory(new WeighingCategory(id));
                        } else {
                            product.setWeighingCategory(null);
                        }
                    }
                    if (extraColumns[7]) {
                        product.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++)));
                    }
                    if (extraColumns[8]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setFinishingCode(new FinishingCode(id));
                        } else {
                            product.setFinishingCode(null);
                        }
                    }
                    if (extraColumns[9]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setTaxGroup(new TaxGroup(id, "", "", country));
                        }
                    }
                    if (extraColumns[10]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setProductRanking(new ProductRanking(id));
                        } else {
                            product.setProductRanking(null);
                        }
                    }
                    if (extraColumns[11]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setMISProduct(new MISProduct(id));
                        } else {
                            product.setMISProduct(null);
                        }
                    }
                    if (extraColumns[12]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setDefaultStockroom(new StockRoom(id));
                        } else {
                            product.setDefaultStockroom(null);
                        }
                    }
                    if (extraColumns[13]) {
                        id = rs.getLong(idx++);
                        if (!rs.wasNull()) {
                            product.setParentProduct(new Product(id));
                        } else {
                            product.setParentProduct(null);
                        }
                    }

                    if (columns[0]) {
                        product.setCode(rs.getString(idx++));
                    }
                    if (columns[1]) {
                        product.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                    }
                    if (columns[2]) {
                        if (product.getProductGroup() != null) {
                            product.getProductGroup().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[3]) {
                        if (product.getProductGroup() != null) {
                            product.getProductGroup().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[4]) {
                        product.setPackingSequence(rs.getInt(idx++));
                    }
                    if (columns[5]) {
                        product.setPack("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[6]) {
                        product.setActive("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[7]) {
                        product.setPackingAmount(rs.getShort(idx++));
                    }
                    if (columns[8]) {
                        product.setGarmentSet("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[9]) {
                        product.setModel("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[10]) {
                        product.setOccupancyRelated("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[11]) {
                        product.setSpecialSize("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[12]) {
                        product.setVolumeUnits(rs.getFloat(idx++));
                    }
                    if (columns[13]) {
                        product.setTheoreticalWeight(rs.getDouble(idx++));
                    }
                    if (columns[14]) {
                        product.setLegacyProductCode(rs.getString(idx++));
                    }
                    if (columns[15]) {
                        product.setSystemUserID(rs.getLong(idx++));
                    }
                    if (columns[16]) {
                        product.setTimestamp(rs.getTimestamp(idx++));
                    }
                    if (columns[17]) {
                        if (product.getFabric() != null) {
                            product.getFabric().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[18]) {
                        if (product.getFabric() != null) {
                            product.getFabric().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[19]) {
                        if (product.getColor() != null) {
                            product.getColor().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[20]) {
                        if (product.getColor() != null) {
                            product.getColor().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[21]) {
                        if (product.getSupplier() != null) {
                            product.getSupplier().setSupplierNumber(rs.getInt(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[22]) {
                        if (product.getSupplier() != null) {
                            product.getSupplier().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[23]) {
                        if (product.getSizeType() != null) {
                            product.getSizeType().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[24]) {
                        if (product.getSizeType() != null) {
                            product.getSizeType().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[25]) {
                        if (product.getWashingProcess() != null) {
                            product.getWashingProcess().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[26]) {
                        if (product.getWashingProcess() != null) {
                            product.getWashingProcess().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[27]) {
                        if (product.getWeighingCategory() != null) {
                            product.getWeighingCategory().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[28]) {
                        if (product.getWeighingCategory() != null) {
                            product.getWeighingCategory().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[29]) {
                        if (product.getParentProduct() != null) {
                            product.getParentProduct().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[30]) {
                        if (product.getParentProduct() != null) {
                            product.getParentProduct().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[31]) {
                        if (product.getRegistrationUnit() != null) {
                            product.getRegistrationUnit().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[32]) {
                        if (product.getRegistrationUnit() != null) {
                            product.getRegistrationUnit().addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[33]) {
                        product.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
                    }
                    if (columns[34]) {
                        product.setShortDescription(rs.getString(idx++));
                    }
                    if (columns[35]) {
                        product.setTypeOfMerchandise(rs.getInt(idx++));
                    }
                    if (columns[36]) {
                        product.setMaxWashes(rs.getInt(idx++));
                    }
                    if (columns[37]) {
                        product.setPutUpType(rs.getInt(idx++));
                    }
                    if (columns[38]) {
                        product.setSoilCountMethod(rs.getInt(idx++));
                    }
                    if (columns[39]) {
                        product.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[40]) {
                        product.setExchangeMethod(rs.getInt(idx++));
                    }
                    if (columns[41]) {
                        product.setUniquePoolItem("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[42]) {
                        //FInishingCode code
                        if (product.getFinishingCode() != null) {
                            product.getFinishingCode().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[43]) {
                        if (product.getTaxGroup() != null && country != null) {
                            product.getTaxGroup().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[44]) {
                        if (product.getTaxGroup() != null && country != null) {
                            product.getTaxGroup().setDescription(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[45]) {
                        if (product.getProductRanking() != null) {
                            product.getProductRanking().setRanking(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[46]) {
                        product.setSquareMeters(rs.getDouble(idx++));
                    }
                    if (columns[47]) {
                        product.setFulFillmentGroup(rs.getInt(idx++));
                    }
                    if (columns[48]) {
                        product.setEANNumber(rs.getLong(idx++));
                        if (rs.wasNull()) {
                            product.setEANNumber(-999L);
                        }
                    }
                    if (columns[49]) {
                        product.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[50]) {
                        if (product.getMISProduct() != null) {
                            product.getMISProduct().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[51] && hasMicross) { //StorageLine
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setStorageLine(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[52] && hasMicross) { //OverFlowLine
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setOverFlowLine(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[53] && hasMicross) { //OverFlowLine2
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setOverFlowLine2(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[54] && hasMicross) { //CleanLine
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setCleanLine(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[55] && hasMicross) { //AmberWeigth
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setAmberWeight(rs.getDouble(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[56] && hasMicross) { //RedWeigth
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setRedWeight(rs.getDouble(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[57] && hasMicross) { //OverWeight
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setOverWeight(rs.getDouble(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[58] && hasMicross) { //DryProgram
                        if (product.getProductDetailMicross().getID() != -1L) {
                            product.getProductDetailMicross().setDryProgram(rs.getInt(idx++));
                        } else {
                            ++idx;
                        }
                    }
                    if (columns[59]) {
                        product.setMaxCartQty(rs.getInt(idx++));
                    }
                    if (columns[60]) {
                        product.setOptimaFactor(rs.getInt(idx++));
                    }
                    if (columns[61]) {
                        product.setDefaultProvisionGroup(new ProvisionGroup(rs.getLong(idx++)));
                    }
                    if (columns[62] && forCentralStockRoom) {
                        if (product.getDefaultStockroom() != null) {
                            product.getDefaultStockroom().setCode(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[63] && forCentralStockRoom) {
                        if (product.getDefaultStockroom() != null) {
                            product.getDefaultStockroom().setName(rs.getString(idx++));
                        } else {
                            idx++;
                        }
                    }
                    if (columns[64] && forCentralStockRoom) {
                        product.setFixedStockRoom("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[65]) {
                        product.setPackingGroup(rs.getInt(idx++));
                    }
                    if (columns[66]) {
                        product.setPackingProductType(rs.getInt(idx++));
                    }
                    if (columns[67]) {
                        product.setMinApprovalQty(rs.getInt(idx++));
                    }
                    if (columns[68]) {
                        product.setTotalPackWeight(rs.getDouble(idx++));
                    }
                    if (columns[69]) {
                        product.setPackVolumeUnits(rs.getDouble(idx++));
                    }
                    if (columns[70]) {
                        product.setMaterialMaintenanceProtection("Y".equals(rs.getString(idx++)) ? 1 : 0);
                    }
                    if (columns[71]) {
                        product.setCustomGarmentCharge("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[72]) {
                        product.setCleanRoomBatchPairScan("Y".equals(rs.getString(idx++)));
                    }
                    if (columns[80]) {
                        product.setUhfTagged(rs.getInt(idx++));
                    }

                    try {
                        loadProductInfo(con, product);
                    } catch (Exception e) {
                        //Do not stop the loading..
                        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    }

                    al.add(product);
                }

            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rsForRoute != null) {
                    rsForRoute.close();
                }
                if (stmtForRoute != null) {
                    stmtForRoute.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

}

package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    private IPDProductGroup pdProductGroup;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /** {@inheritDoc} */
    @Override
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PersistentObject object = null;
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            // The product description subselect appears twice because the result is read once as
            // the short and once as the long description; the color description uses language 1
            // while the others use the session language.
            String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, POP.STERILE, PRODUCT.CODE, " +
                    " PRODUCT.TYPEOFMERCHANDISE, " +
                    getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(1)) + ", " +
                    getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID))+", " +
                    " PRODUCT.MODEL, " +
                    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " +
                    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " +
                    " PRODUCT.SIZETYPE_ID, PRODUCT.SOILCOUNTMETHOD," +
                    " PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, " +
                    " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION," +
                    " PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS," +
                    " PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC," +
                    " PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID," +
                    " PRODUCT.LOTNUMBERREQUIRED , PRODUCT.PACKTYPE, PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED," +
                    " PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID ," +
                    " PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM, " +
                    " UPPER(" +
                    getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc, " +
                    " A.ACTIVITY_ID, A.CODE, " +
                    " UPPER(" +
                    getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc, " +
                    " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME " +
                    ", PRODUCT.PACK, PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.BULKPACKINGACTIVESTOCKTYPE " + (hasUniqueItemServiceModule ? ", PUIS.TYPE" : "");

            String sqlTables = " from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                    " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
                    " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
                    " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID" +
                    (hasUniqueItemServiceModule ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : " ") + " where PRODUCT.CODE = ?";
            String sqlStatement = sqlColumns + sqlTables;

            if(searchForNotExisting) {
                // When enabled, codes that exist only in PRODUCT_LINK come back as a row whose
                // first column is 0, which is how the reader below tells them apart from real
                // products.
                sqlStatement += " UNION ALL select distinct 0, null, PRODUCT_LINK.CODE, " +
                        " 1, " +
                        " '', " +
                        " '', " +
                        " 'N', " +
                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", " +
                        " 0, 0, 0, 0, " +
                        " 'N', 'N', 'N', 'N'," +
                        " null, 0 ,'N', 'N', 'N', 'N', 'N', 0 , 100," +
                        " null, null, 'N', 0," +
                        " null, 0, 0, 0," +
                        " null, null," +
                        " null, 'N', null, null," +
                        " null, null," +
                        " null, null," +
                        " null, 'N', 'N'," +
                        " 0, 0 " + (hasUniqueItemServiceModule ? ", null " : "") +
                        " from PRODUCT_LINK " +
                        " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, productCode);

            rs = stmt.executeQuery();
            // Only the first row is used; with the union enabled, a real product row and a
            // placeholder row cannot both match, since placeholders exclude codes already present
            // in PRODUCT.
            if (!rs.next()) {
                //Product not found
                return null;
            }
            // Every read below advances idx, so the order of the setters must follow the column
            // order of sqlColumns exactly; adding or removing a column in one place means doing
            // the same in the other.
            int idx = 1;

            long id = rs.getLong(idx++);
            // A zero id marks a PRODUCT_LINK placeholder row; the link id is fetched separately
            // and returned as a bare Product with no other fields set.
            if (searchForNotExisting && id == 0) {
                DbUtils.close(stmt);
                // The earlier statement is closed before being replaced so it is not left open;
                // the finally block then closes the new statement and result set.
                stmt = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
                stmt.setString(1, productCode);

                DbUtils.close(rs);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    object = new Product(rs.getLong(1));
                    return (Product) object;
                }
                return null;
            }

            // Sterile comes from the outer join on PRODUCTORPACK, so a null value means there is
            // no matching pack row and a plain Product is built instead of a ProductORPack.
            int sterile = rs.getInt(idx++);
            //if sterile information is null, this is not a OrPack product.
            if (rs.wasNull()) {
                object = new Product(id);
            } else {
                object = new ProductORPack(id);
                ((ProductORPack)object).setSterile(sterile);
            }
            ((Product)object).setCode(rs.getString(idx++));
            ((Product)object).setTypeOfMerchandise(rs.getInt(idx++));
            Color color = new Color();
            color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).setColor(color);
            Fabric fabric = new Fabric();
            fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).setFabric(fabric);
            ((Product)object).setModel("Y".equals(rs.getString(idx++)));
            ((Product)object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
            ((Product)object).setSizeType(new SizeType(rs.getLong(idx++)));
            ((Product)object).setSoilCountMethod(rs.getInt(idx++));
            // wasNull is checked right after the read because getLong returns 0 for SQL null,
            // which would otherwise look like a real id.
            long wpID = rs.getLong(idx++);
            if(rs.wasNull())
              ((Product)object).setWashingProcess(null);
            else
              ((Product)object).setWashingProcess(new WashingProcess(wpID));
            ((Product)object).setPutUpType(rs.getInt(idx++));
            ((Product)object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
            ((Product)object).setActive("Y".equals(rs.getString(idx++)));
            ((Product)object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
            ((Product)object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
            // getTimestamp already returns null for SQL null; the wasNull check keeps the same
            // meaning explicit.
            Timestamp exportDate = rs.getTimestamp(idx++);
            ((Product)object).setExportDate(rs.wasNull()?null:exportDate);
            ((Product)object).setSquareMeters(rs.getDouble(idx++));
            ((Product)object).setMountingProduct("Y".equals(rs.getString(idx++)));
            ((Product)object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
            ((Product)object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
            ((Product)object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
            ((Product)object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));

            // A null and a zero id are both treated as no grade; the same rule applies to the
            // sales and mounting grades below.
            long idGrade = rs.getLong(idx++);
            if (rs.wasNull() || idGrade == 0)
              ((Product)object).setDefaultQualityGrade(null);
            else
              ((Product)object).setDefaultQualityGrade(new QualityGrade(idGrade));

            ((Product)object).setPercentageFirstDelivery(rs.getInt(idx++));

            idGrade = rs.getLong(idx++);
            if (rs.wasNull() || idGrade == 0)
              ((Product)object).setDefaultSalesGrade(null);
            else
              ((Product)object).setDefaultSalesGrade(new QualityGrade(idGrade));

            idGrade = rs.getLong(idx++);
            if (rs.wasNull() || idGrade == 0)
              ((Product)object).setDefaultMountingGrade(null);
            else
              ((Product)object).setDefaultMountingGrade(new QualityGrade(idGrade));

            ((Product)object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
            ((Product)object).setPackType(rs.getInt(idx++));
            ((Product)object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
            ((Product)object).setOrPackContentsAllowed(rs.getInt(idx++));
            // A null minimum or maximum delivery quantity is stored as 0.
            int res = rs.getInt(idx++);
            if (rs.wasNull()) {
                ((Product)object).setMinQtyToDeliver(0);
            } else {
                ((Product)object).setMinQtyToDeliver(res);
            }
            res = rs.getInt(idx++);
            if (rs.wasNull()) {
                ((Product)object).setMaxQtyToDeliver(0);
            } else {
                ((Product)object).setMaxQtyToDeliver(res);
            }
            long mrpCodeID = rs.getLong(idx++);
            if(rs.wasNull())
              ((Product)object).setMrpCode(null);
            else
              ((Product)object).setMrpCode(new MRPCode(mrpCodeID));

            //Product Group
            ((Product)object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
            ((Product)object).getProductGroup().setCode(rs.getString(idx++));
            ((Product)object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
            ((Product)object).getProductGroup().setDescription(rs.getString(idx++));
            ((Product)object).getProductGroup().setAllDescriptions(pdProductGroup.getAllDescriptions(((Product)object).getProductGroup().getID()));

            //activity
            ((Product)object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
            ((Product)object).getProductGroup().getActivity().setCode(rs.getString(idx++));
            ((Product)object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

            //Default Stockroom
            long defaultStockroomID = rs.getLong(idx++);
            // When there is no default stockroom the joined code and name columns are still in the
            // row, so idx is moved past both to keep the following columns aligned.
            if(rs.wasNull()) {
                ((Product)object).setDefaultStockroom(null);
                idx++;
                idx++;
            } else {
                ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
                ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
            }

            ((Product)object).setPack("Y".equals(rs.getString(idx++)));
            ((Product)object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
            ((Product)object).setAllowPreWash(rs.getInt(idx++));
            ((Product)object).setBulkPackingActiveStockType(rs.getInt(idx++));
            // The type column is only present in the query when the module is on, so it is read
            // only under the same condition, as the last column, without advancing idx.
            if (hasUniqueItemServiceModule) {
                ((Product)object).setUniqueItemService(new ProductUniqueItemService(((Product)object).getID()));
                ((Product)object).getUniqueItemService().setType(rs.getInt(idx));
            }
            ((Product) object).setAllModificationGroups(loadAllModificationGroups(((Product) object).getID()));

            return (Product)object;
        } catch (Exception e) {
            // Exceptions are passed to the handler; if it returns instead of throwing, control
            // falls through to the final return, which gives back whatever object was built so
            // far, possibly partly filled or null.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on every exit path, including the early returns, so result set and statement
            // are always closed; the connection belongs to the transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }
        return (Product)object;
    }

    /** {@inheritDoc} 
     * @throws obvatia.exceptions.ServerArchipelException 
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Passing -1 delegates to the two-argument overload.
        return getCollection(sc, -1);
    }

}

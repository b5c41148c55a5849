/*
 * Maps rows of the CONTRACTEMBTEMPLINE table to ContractEmbTempLine objects and back, as a
 * PDPOChild persister that is given its insert, update and delete SQL at construction. The read
 * methods fill each line column by column in the exact order of their select lists. They resolve
 * most referenced entities with genericLoadInfo, attach embroidery colors with genericLoadAll, and
 * set price fields through a PricesPDHelper bean fetched from Main. Writes go through
 * createOrStore, which binds the same column order onto a statement supplied by the caller. After
 * that, actionsAfterStore saves the price lists and colors the line carries. Every read uses the
 * connection from Transaction.getConnection, which these methods never close.
 */
package obvatia.dal.contract;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbroideryColor;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.Placement;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemFont;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractEmbTempLine extends PDPOChild<ContractEmbTempLine> implements IPDContractEmbTempLine {

    /**
     * Built once when the class loads. It selects one line by primary key and is used only by
     * load.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    public PDContractEmbTempLine() {
        // createOrStore binds parameters in the column order of getSQLInsert and getSQLUpdate, so
        // those strings and that method must always be changed together.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    @Override
    public ArrayList<ContractEmbTempLine> loadAll(long parentID) throws ServerArchipelException {
        // Keeps the full customer price lists unloaded. Only the current price and sales price are
        // set on each line.
        return loadAll(parentID, false);
    }

    @Override
    public ArrayList<ContractEmbTempLine> loadAll(long parentID, boolean loadAllPrices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<ContractEmbTempLine> al = null;
        try {
            // The statement is prepared on every call and closed in the finally block. The shared
            // transaction connection stays open.
            stmtLoadAll = con.prepareStatement(getSQLSelectAll());
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            // The list exists only once the query has run. If preparing or executing fails before
            // this point and the handler returns, the catch returns null rather than an empty
            // list.
            al = new ArrayList<>();
            while (rs.next()) {
                // The counter follows getSQLSelectAll column by column. For example, 1 is the line
                // ID, 2 the parent template ID, 3 the product ID, and so on up to 34 for the
                // timestamp. Adding or reordering a column means changing both places.
                int index = 1;
                ContractEmbTempLine contractEmbTempLine = new ContractEmbTempLine(rs.getLong(index++));
                contractEmbTempLine.setContractEmbTemp(new ContractEmbTemp(rs.getLong(index++)));
                long productId = rs.getLong(index++);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing product apart
                // from ID 0. Without the check, a null column would become Product(0) and
                // genericLoadInfo would try to load it.
                if (rs.wasNull())
                    contractEmbTempLine.setProduct(null);
                else {
                    contractEmbTempLine.setProduct(new Product(productId));
                    genericLoadInfo(contractEmbTempLine.getProduct());
                }
                // Size definition and fabric are read without a NULL check. A NULL column
                // therefore yields an object with ID 0, which is still passed to genericLoadInfo.
                contractEmbTempLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                genericLoadInfo(contractEmbTempLine.getSizeDefinition());
                contractEmbTempLine.setDescription(rs.getString(index++));
                long textColorId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setTextColor(null);
                else {
                    contractEmbTempLine.setTextColor(new Color(textColorId));
                    genericLoadInfo(contractEmbTempLine.getTextColor());
                }
                long borderColorId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setBorderColor(null);
                else {
                    contractEmbTempLine.setBorderColor(new Color(borderColorId));
                    genericLoadInfo(contractEmbTempLine.getBorderColor());
                }
                long bkgColorId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setBkgColor(null);
                else {
                    contractEmbTempLine.setBkgColor(new Color(bkgColorId));
                    genericLoadInfo(contractEmbTempLine.getBkgColor());
                }
                contractEmbTempLine.setFabric(new Fabric(rs.getLong(index++)));
                genericLoadInfo(contractEmbTempLine.getFabric());
                long placementId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setPlacement(null);
                else {
                    contractEmbTempLine.setPlacement(new Placement(placementId));
                    genericLoadInfo(contractEmbTempLine.getPlacement());
                }
                // Integer columns come back as 0 when NULL, since getInt has no null form.
                contractEmbTempLine.setEmblemType(rs.getInt(index++));
                contractEmbTempLine.setAttachmentBy(rs.getInt(index++));
                contractEmbTempLine.setQtyPerGarment(rs.getInt(index++));
                long emblemImageId = rs.getLong(index++);
                // Images are given only their ID. Unlike the other references here, they are not
                // passed to genericLoadInfo.
                if (rs.wasNull())
                    contractEmbTempLine.setEmblemImage(null);
                else
                    contractEmbTempLine.setEmblemImage(new Image(emblemImageId));
                long placementImageId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setPlacementImage(null);
                else
                    contractEmbTempLine.setPlacementImage(new Image(placementImageId));
                long fontId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setFont(null);
                else {
                    contractEmbTempLine.setFont(new EmblemFont(fontId));
                    genericLoadInfo(contractEmbTempLine.getFont());
                }
                contractEmbTempLine.setFontSize(rs.getInt(index++));
                contractEmbTempLine.setEmbroideryFilePathOriginal(rs.getString(index++));
                contractEmbTempLine.setEmbroideryFilePathProduction(rs.getString(index++));
                contractEmbTempLine.setStitchCount(rs.getInt(index++));
                contractEmbTempLine.setSetupFee(rs.getDouble(index++));
                contractEmbTempLine.setColorPalette(rs.getString(index++));
                // Flags are stored as "Y"/"N" text. Anything other than an exact "Y", including
                // NULL, "N" or lowercase "y", reads as false.
                contractEmbTempLine.setEmbroideryLettering("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setEmbroideryLetteringLine1(rs.getString(index++));
                contractEmbTempLine.setEmbroideryLetteringLine2(rs.getString(index++));
                contractEmbTempLine.setEmbroideryLetteringLine3(rs.getString(index++));
                contractEmbTempLine.setCustomColor("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setCustomSize("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setDescription2(rs.getString(index++));
                contractEmbTempLine.setStyleCode(rs.getInt(index++));
                contractEmbTempLine.setCustomerSupplied("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setActive("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setSystemUserID(rs.getLong(index++));
                contractEmbTempLine.setTimestamp(rs.getTimestamp(index++));
                // Embroidery colors are children keyed by this line's ID, which was set from
                // column 1 above.
                contractEmbTempLine.setEmbroideryColors(genericLoadAll(contractEmbTempLine.getID(), ContractEmbroideryColor.class));
                // The helper bean is looked up again for every row.
                PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
                // The parent template's details are loaded before the price lookups below, which
                // receive the whole line.
                genericLoadInfo(contractEmbTempLine.getContractEmbTemp());
                // Only when requested, the complete customer price lists for types 7 and 4 are
                // attached. These are the lists that actionsAfterStore later writes back.
                if (loadAllPrices) {
                    contractEmbTempLine.setAllPrices(7, pricesPDHelper.getAllCustomerPrices(7, contractEmbTempLine));
                    contractEmbTempLine.setAllPrices(4, pricesPDHelper.getAllCustomerPrices(4, contractEmbTempLine));
                }
                // Type 7 fills the price and type 4 the sales price. Here the date argument is
                // null, while load and loadAllMinimalInfo pass today's date.
                contractEmbTempLine.setPrice(pricesPDHelper.findPrice(7, contractEmbTempLine, null, false));
                contractEmbTempLine.setSalesPrice(pricesPDHelper.findPrice(4, contractEmbTempLine, null, false));
                al.add(contractEmbTempLine);
            }
        }  catch (Exception e) {
            // Any exception, checked or not, goes to the handler. If the handler returns, the rows
            // already added are returned and the remaining rows are dropped.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            // Closes the result set and the statement on success, on failure and on the early
            // return.
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    @Override
    public void load(ContractEmbTempLine contractEmbTempLine) throws ServerArchipelException {
        // The counter is shared between parameter binding and column reading. Binding the one key
        // uses index 1, so reading starts at column 2, CONTRACTEMBTEMP_ID, and skips the line ID
        // the object already holds.
        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(index++, contractEmbTempLine.getID());
            rs = stmt.executeQuery();
            // The key is the primary key, so at most one row is expected and only the first is
            // read.
            if (rs.next()) {
                contractEmbTempLine.setContractEmbTemp(new ContractEmbTemp(rs.getLong(index++)));
                long productId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setProduct(null);
                else {
                    contractEmbTempLine.setProduct(new Product(productId));
                    genericLoadInfo(contractEmbTempLine.getProduct());
                }
                contractEmbTempLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                genericLoadInfo(contractEmbTempLine.getSizeDefinition());
                contractEmbTempLine.setDescription(rs.getString(index++));
                long textColorId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setTextColor(null);
                else {
                    contractEmbTempLine.setTextColor(new Color(textColorId));
                    genericLoadInfo(contractEmbTempLine.getTextColor());
                }
                long borderColorId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setBorderColor(null);
                else {
                    contractEmbTempLine.setBorderColor(new Color(borderColorId));
                    genericLoadInfo(contractEmbTempLine.getBorderColor());
                }
                long bkgColorId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setBkgColor(null);
                else {
                    contractEmbTempLine.setBkgColor(new Color(bkgColorId));
                    genericLoadInfo(contractEmbTempLine.getBkgColor());
                }
                contractEmbTempLine.setFabric(new Fabric(rs.getLong(index++)));
                genericLoadInfo(contractEmbTempLine.getFabric());
                long placementId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setPlacement(null);
                else {
                    contractEmbTempLine.setPlacement(new Placement(placementId));
                    genericLoadInfo(contractEmbTempLine.getPlacement());
                }
                contractEmbTempLine.setEmblemType(rs.getInt(index++));
                contractEmbTempLine.setAttachmentBy(rs.getInt(index++));
                contractEmbTempLine.setQtyPerGarment(rs.getInt(index++));
                long emblemImageId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setEmblemImage(null);
                else
                    contractEmbTempLine.setEmblemImage(new Image(emblemImageId));
                long placementImageId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setPlacementImage(null);
                else
                    contractEmbTempLine.setPlacementImage(new Image(placementImageId));
                long fontId = rs.getLong(index++);
                if (rs.wasNull())
                    contractEmbTempLine.setFont(null);
                else {
                    contractEmbTempLine.setFont(new EmblemFont(fontId));
                    genericLoadInfo(contractEmbTempLine.getFont());
                }
                contractEmbTempLine.setFontSize(rs.getInt(index++));
                contractEmbTempLine.setEmbroideryFilePathOriginal(rs.getString(index++));
                contractEmbTempLine.setEmbroideryFilePathProduction(rs.getString(index++));
                contractEmbTempLine.setStitchCount(rs.getInt(index++));
                contractEmbTempLine.setSetupFee(rs.getDouble(index++));
                contractEmbTempLine.setColorPalette(rs.getString(index++));
                contractEmbTempLine.setEmbroideryLettering("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setEmbroideryLetteringLine1(rs.getString(index++));
                contractEmbTempLine.setEmbroideryLetteringLine2(rs.getString(index++));
                contractEmbTempLine.setEmbroideryLetteringLine3(rs.getString(index++));
                contractEmbTempLine.setCustomColor("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setCustomSize("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setDescription2(rs.getString(index++));
                contractEmbTempLine.setStyleCode(rs.getInt(index++));
                contractEmbTempLine.setCustomerSupplied("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setActive("Y".equals(rs.getString(index++)));
                contractEmbTempLine.setSystemUserID(rs.getLong(index++));
                contractEmbTempLine.setTimestamp(rs.getTimestamp(index++));
                PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
                // Prices are looked up for the current date, built from the system clock at the
                // moment of loading.
                contractEmbTempLine.setPrice(pricesPDHelper.findPrice(7, contractEmbTempLine, new Date(System.currentTimeMillis()), false));
                contractEmbTempLine.setSalesPrice(pricesPDHelper.findPrice(4, contractEmbTempLine, new Date(System.currentTimeMillis()), false));
                // Colors are loaded here after the prices, the reverse of the order used in
                // loadAll.
                contractEmbTempLine.setEmbroideryColors(genericLoadAll(contractEmbTempLine.getID(), ContractEmbroideryColor.class));
            } else {
                // A missing row becomes an SQLException carrying the NO_DATA_FOUND code, which the
                // catch below hands to ExceptionHandlerServer.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (SQLException ex) {
            // Only SQLException is caught here. Unchecked exceptions from genericLoadInfo or the
            // price helper leave the method after the finally block has run.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Close failures are handled inside the finally block so they cannot replace an
            // exception already in flight.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Binds all columns of one line onto the caller's prepared insert or update and executes it.
     * On create it returns the newly assigned ID; on store it returns 0, because id is never set
     * on that path.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, ContractEmbTempLine contractEmbTempLine,
                              long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // Any failure to get the next key is turned into an SQLException with a localized
                // message, so callers see a single exception type.
                id = getTableNextID("CONTRACTEMBTEMPLINE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            // The new ID is written onto the object before the insert runs, so actionsAfterCreate
            // and the caller can key colors and prices on it.
            contractEmbTempLine.setID(id);
            // On create the ID is the first insert column. On update it is bound last, for the
            // WHERE clause, instead.
            stmt.setLong(index++, contractEmbTempLine.getID());
        }
        // The parent key comes from the parentID argument, not from the line's own
        // getContractEmbTemp.
        stmt.setLong(index++, parentID);
        // Optional references are bound as NUMERIC NULL when absent, mirroring the wasNull checks
        // on the read side.
        if (contractEmbTempLine.getProduct() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getProduct().getID());
        // Size definition and fabric are dereferenced without a null check, so both must be set or
        // a NullPointerException is thrown before execution.
        stmt.setLong(index++, contractEmbTempLine.getSizeDefinition().getID());
        stmt.setString(index++, contractEmbTempLine.getDescription());
        if (contractEmbTempLine.getTextColor() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getTextColor().getID());
        if (contractEmbTempLine.getBorderColor() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getBorderColor().getID());
        if (contractEmbTempLine.getBkgColor() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getBkgColor().getID());
        stmt.setLong(index++, contractEmbTempLine.getFabric().getID());
        if (contractEmbTempLine.getPlacement() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getPlacement().getID());
        stmt.setInt(index++, contractEmbTempLine.getEmblemType());
        stmt.setInt(index++, contractEmbTempLine.getAttachmentBy());
        stmt.setInt(index++, contractEmbTempLine.getQtyPerGarment());
        if (contractEmbTempLine.getEmblemImage() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getEmblemImage().getID());
        if (contractEmbTempLine.getPlacementImage() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getPlacementImage().getID());
        if (contractEmbTempLine.getFont() == null)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setLong(index++, contractEmbTempLine.getFont().getID());
        stmt.setInt(index++, contractEmbTempLine.getFontSize());
        stmt.setString(index++, contractEmbTempLine.getEmbroideryFilePathOriginal());
        stmt.setString(index++, contractEmbTempLine.getEmbroideryFilePathProduction());
        stmt.setInt(index++, contractEmbTempLine.getStitchCount());
        stmt.setDouble(index++, contractEmbTempLine.getSetupFee());
        stmt.setString(index++, contractEmbTempLine.getColorPalette());
        // Booleans are written as "Y"/"N", the same form the loaders compare against.
        stmt.setString(index++, contractEmbTempLine.isEmbroideryLettering() ? "Y" : "N");
        stmt.setString(index++, contractEmbTempLine.getEmbroideryLetteringLine1());
        stmt.setString(index++, contractEmbTempLine.getEmbroideryLetteringLine2());
        stmt.setString(index++, contractEmbTempLine.getEmbroideryLetteringLine3());
        stmt.setString(index++, contractEmbTempLine.isCustomColor() ? "Y" : "N");
        stmt.setString(index++, contractEmbTempLine.isCustomSize() ? "Y" : "N");
        stmt.setString(index++, contractEmbTempLine.getDescription2());
        stmt.setInt(index++, contractEmbTempLine.getStyleCode());
        stmt.setString(index++, contractEmbTempLine.isCustomerSupplied() ? "Y" : "N");
        stmt.setString(index++, contractEmbTempLine.isActive() ? "Y" : "N");
        // The audit columns always take the sysUserID argument and the current time. The line's
        // own systemUserID and timestamp are neither used nor updated here.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        // Both paths bind 34 parameters. For example, create binds ID, parent and then 32 more
        // columns through the timestamp, while store binds parent through timestamp (33) and then
        // the ID as the 34th.
        if (!createOperation)
            stmt.setLong(index++, contractEmbTempLine.getID());
        int rows = stmt.executeUpdate();
        // An update that matches no row raises NO_DATA_FOUND. Inserts are not checked this way.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, ContractEmbTempLine contractEmbTempLine,
                       long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, contractEmbTempLine, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, ContractEmbTempLine contractEmbTempLine,
                      long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, contractEmbTempLine, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        ContractEmbTempLine contractEmbTempLine = (ContractEmbTempLine) po;
        if (contractEmbTempLine != null && contractEmbTempLine.getContractEmbTemp() != null)
            return contractEmbTempLine.getContractEmbTemp().getID();
        return -1;
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        ContractEmbTempLine contractEmbTempLine = (ContractEmbTempLine) po;
        return contractEmbTempLine.toString();
    }

    /**
     * Column order here must match the index reads in loadAll. The filter on CONTRACTEMBTEMP_ID
     * returns every line of one template.
     */
    private static String getSQLSelectAll() {
        return " select CONTRACTEMBTEMPLINE_ID, CONTRACTEMBTEMP_ID, PRODUCT_ID, SIZEDEFINITION_ID, DESCRIPTION, TEXTCOLOR_ID, BORDERCOLOR_ID, BKGCOLOR_ID, \n"
                + "FABRIC_ID, PLACEMENT_ID, EMBLEMTYPE, ATTACHMENTBY, QTYPERGARMENT, EMBLEMIMAGE_ID, PLACEMENTIMAGE_ID, EMBLEMFONT_ID, FONTSIZE, EMBROIDERYFILEPATHORIGINAL, \n"
                + "EMBROIDERYFILEPATHPRODUCTION, STITCHCOUNT, SETUPFEE, COLORPALETTE, EMBROIDERYLETTERING, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, \n"
                + "CUSTOMCOLOR, CUSTOMSIZE, DESCRIPTION2, STYLECODE, CUSTOMERSUPPLIED, ACTIVE, SYSTEMUSER_ID, TIMESTAMP \n from CONTRACTEMBTEMPLINE  where CONTRACTEMBTEMP_ID = ? ";
    }

    /**
     * Has the same 34 columns as getSQLSelectAll, but filtered by the line's own key. load reads
     * from column 2 onward.
     */
    private static String getSQLSelectOneRecord() {
        return " select CONTRACTEMBTEMPLINE_ID, CONTRACTEMBTEMP_ID, PRODUCT_ID, SIZEDEFINITION_ID, DESCRIPTION, TEXTCOLOR_ID, BORDERCOLOR_ID, BKGCOLOR_ID, FABRIC_ID, PLACEMENT_ID, \n"
                + "EMBLEMTYPE, ATTACHMENTBY, QTYPERGARMENT, EMBLEMIMAGE_ID, PLACEMENTIMAGE_ID, EMBLEMFONT_ID, FONTSIZE, EMBROIDERYFILEPATHORIGINAL, EMBROIDERYFILEPATHPRODUCTION, STITCHCOUNT, \n"
                + "SETUPFEE, COLORPALETTE, EMBROIDERYLETTERING, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, CUSTOMCOLOR, CUSTOMSIZE, DESCRIPTION2, STYLECODE, \n"
                + "CUSTOMERSUPPLIED, ACTIVE, SYSTEMUSER_ID, TIMESTAMP  from CONTRACTEMBTEMPLINE  where CONTRACTEMBTEMPLINE_ID = ? ";
    }

    /**
     * The 34 listed columns match both the placeholder count passed to getParams and the number of
     * parameters createOrStore binds on create.
     */
    private static String getSQLInsert() {
        return " insert into CONTRACTEMBTEMPLINE  (CONTRACTEMBTEMPLINE_ID, CONTRACTEMBTEMP_ID, PRODUCT_ID, SIZEDEFINITION_ID, DESCRIPTION, TEXTCOLOR_ID, BORDERCOLOR_ID, BKGCOLOR_ID, FABRIC_ID, PLACEMENT_ID, EMBLEMTYPE, \n"
                + "ATTACHMENTBY, QTYPERGARMENT, EMBLEMIMAGE_ID, PLACEMENTIMAGE_ID, EMBLEMFONT_ID, FONTSIZE, EMBROIDERYFILEPATHORIGINAL, EMBROIDERYFILEPATHPRODUCTION, STITCHCOUNT, SETUPFEE, \n"
                + "COLORPALETTE, EMBROIDERYLETTERING, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, CUSTOMCOLOR, CUSTOMSIZE, DESCRIPTION2, STYLECODE, \n"
                + "CUSTOMERSUPPLIED, ACTIVE, SYSTEMUSER_ID, TIMESTAMP \n)  values ( " + getParams(34) + " )";
    }

    /**
     * Sets 33 columns, then keys on the line ID, matching the binding order used by createOrStore
     * on store.
     */
    private static String getSQLUpdate() {
        return " update CONTRACTEMBTEMPLINE  set  CONTRACTEMBTEMP_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, DESCRIPTION = ?, TEXTCOLOR_ID = ?, BORDERCOLOR_ID = ?, BKGCOLOR_ID = ?, FABRIC_ID = ?, PLACEMENT_ID = ?, \n EMBLEMTYPE = ?, ATTACHMENTBY = ?, QTYPERGARMENT = ?, EMBLEMIMAGE_ID = ?, PLACEMENTIMAGE_ID = ?, EMBLEMFONT_ID = ?, FONTSIZE = ?, EMBROIDERYFILEPATHORIGINAL = ?, EMBROIDERYFILEPATHPRODUCTION = ?, \n"
                + "STITCHCOUNT = ?, SETUPFEE = ?, COLORPALETTE = ?, EMBROIDERYLETTERING = ?, EMBROIDERYLETTERINGLINE1 = ?, EMBROIDERYLETTERINGLINE2 = ?, EMBROIDERYLETTERINGLINE3 = ?, CUSTOMCOLOR = ?, \n"
                + "CUSTOMSIZE = ?, DESCRIPTION2 = ?, STYLECODE = ?, CUSTOMERSUPPLIED = ?, ACTIVE  = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n where CONTRACTEMBTEMPLINE_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMPLINE_ID = ? ";
    }

    /**
     * Selects the audit columns of one line with FOR UPDATE, which holds a row lock until the
     * surrounding transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMPLINE where CONTRACTEMBTEMPLINE_ID = ? for update ";
    }

    @Override
    public void actionsAfterCreate(ContractEmbTempLine po) throws ServerArchipelException {
        actionsAfterStore(po);
    }

    @Override
    public void actionsAfterStore(ContractEmbTempLine po) throws ServerArchipelException {
        // Writes back whatever price lists the line holds for types 7 and 4, then stores its
        // embroidery colors under the line ID. The line must already have its ID, which
        // createOrStore assigns on create.
        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        pricesPDHelper.saveAllCustomerPrices(7, po, po.getAllPrices(7), true);
        pricesPDHelper.saveAllCustomerPrices(4, po, po.getAllPrices(4), true);
        genericStoreAll(po.getID(), po.getEmbroideryColors(), ContractEmbroideryColor.class);
    }

    @Override
    public List<ContractEmbTempLine> loadAllMinimalInfo(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        List<ContractEmbTempLine> al = new ArrayList<>();
        String sqlStatement = "select CETL.CONTRACTEMBTEMPLINE_ID, " +
                "      CETL.CONTRACTEMBTEMP_ID, " +
                "      CET.CONTRACT_ID, " +
                "      CETL.PRODUCT_ID, " +
                "      CETL.SIZEDEFINITION_ID, " +
                "      CETL.QTYPERGARMENT," +
                "\t\tCETL.ACTIVE, " +
                "      CETL.SYSTEMUSER_ID, " +
                "      CETL.TIMESTAMP " +
                " from CONTRACTEMBTEMPLINE CETL " +
                " join CONTRACTEMBTEMP CET " +
                "   on CETL.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID " +
                "where CETL.CONTRACTEMBTEMP_ID = ?";
        try (PreparedStatement stmt = con.prepareStatement(sqlStatement)) {
            stmt.setLong(1, parentID);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int index = 1;
                    ContractEmbTempLine contractEmbTempLine = new ContractEmbTempLine(rs.getLong(index++));
                    contractEmbTempLine.setContractEmbTemp(new ContractEmbTemp(rs.getLong(index++)));
                    // The contract ID comes from the joined template row and is placed on the
                    // template stub, not on the line.
                    contractEmbTempLine.getContractEmbTemp().setContractID(rs.getLong(index++));
                    long productId = rs.getLong(index++);
                    if (rs.wasNull())
                        contractEmbTempLine.setProduct(null);
                    else {
                        contractEmbTempLine.setProduct(new Product(productId));
                    }
                    contractEmbTempLine.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                    contractEmbTempLine.setQtyPerGarment(rs.getInt(index++));
                    contractEmbTempLine.setActive("Y".equals(rs.getString(index++)));
                    contractEmbTempLine.setSystemUserID(rs.getLong(index++));
                    // The timestamp is the last column, so the index is not advanced after it.
                    contractEmbTempLine.setTimestamp(rs.getTimestamp(index));
                    // As in the other loaders, prices are resolved per row through the bean. Types
                    // 7 and 4 are loaded in full, and the current price and sales price are taken
                    // for today's date.
                    PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
                    contractEmbTempLine.setAllPrices(7, pricesPDHelper.getAllCustomerPrices(7, contractEmbTempLine));
                    contractEmbTempLine.setAllPrices(4, pricesPDHelper.getAllCustomerPrices(4, contractEmbTempLine));
                    contractEmbTempLine.setPrice(pricesPDHelper.findPrice(7, contractEmbTempLine, new Date(System.currentTimeMillis()), false));
                    contractEmbTempLine.setSalesPrice(pricesPDHelper.findPrice(4, contractEmbTempLine, new Date(System.currentTimeMillis()), false));
                    al.add(contractEmbTempLine);
                }
            }
        } catch (Exception e) {
            // Statement and result set are closed by try-with-resources. On failure, if the
            // handler returns, the list holds the rows built so far and is never null.
            ExceptionHandlerServer.handle(e);
        }
        return al;
    }
}

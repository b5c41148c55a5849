/*
 * Reads and writes emblem template lines in the EMBLEMTEMPLATELINE table, one database row per
 * line object. The constructor passes insert, update and delete SQL to the PDPOChild base and
 * builds two selects, and all of these use the same 34-column order. load and loadAll map rows
 * onto EmblemTemplateLine objects and then fill in related data: referenced objects through
 * genericLoadInfo, the owning customer from the parent template, two prices from PricesPDHelper,
 * and embroidery colors. loadAll also adds contract details. create and store bind the same column
 * order through createOrStore, and actionsAfterStore then saves prices and colors. Each method
 * takes its connection from Transaction.getConnection and closes its own statements and result
 * sets.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmbroideryColor;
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
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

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

/**
 * Data-access object for emblem template lines as children of an emblem template. The parent ID is
 * written to emblemtemplate_id and read back through getParentID.
 */
@Repository
public final class PDEmblemTemplateLine extends PDPOChild<EmblemTemplateLine> implements  IPDEmblemTemplateLine{

    /**
     * Select for every line of one emblem template, using the same column order as LOAD so both
     * row mappers read the same indexes.
     */
    private final String LOADALL;
    /**
     * Consulted only by loadContractInfo to decide whether contract columns are queried at all.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * getParams(34) supplies the insert placeholders, so its count must match the 34 listed
     * columns. The update binds 33 set values plus the line ID in its where clause. createOrStore
     * depends on both statements keeping this exact column order.
     */
    public PDEmblemTemplateLine() {
        super(
                "insert into EMBLEMTEMPLATELINE ( " +
                    "emblemtemplateline_id, emblemtemplate_id, product_id, sizedefinition_id, " +
                    "EMBLEMFONT_ID, description   , textcolor_id, bordercolor_id, bkgcolor_id, fabric_id, " +
                    "placement_id, emblemtype   , attachmentby, qtypergarment, " +
                    "emblemimage_id, placementimage_id, fontSize, embroideryFilePathOriginal, embroideryFilePathProduction, stitchCount, " +
                    "setupFee, colorPalette, embroiderylettering, embroideryletteringline1, " +
                    "embroideryletteringline2, embroideryletteringline3, customcolor, customsize, " +
                    "description2, stylecode, customersupplied, active," +
                    "systemuser_id, timestamp " +
                ") values ( " + getParams(34) + " )"
                ,
                "update EMBLEMTEMPLATELINE set " +
                    "emblemtemplate_id = ?, product_id = ?, sizedefinition_id = ?, " +
                    "EMBLEMFONT_ID = ?,   description = ?, textcolor_id = ?, bordercolor_id = ?, bkgcolor_id = ?, fabric_id = ?, " +
                    "placement_id = ?,   emblemtype = ?, attachmentby = ?, qtypergarment = ?, " +
                    "emblemimage_id = ?, placementimage_id = ?, fontSize = ?, embroideryFilePathOriginal = ?, embroideryFilePathProduction = ?, stitchCount = ?, " +
                    "setupFee = ?, colorPalette = ?, embroiderylettering = ?, embroideryletteringline1 = ?, " +
                    "embroideryletteringline2 = ?, embroideryletteringline3 = ?, customcolor = ?, customsize = ?, " +
                    "description2 = ?, stylecode = ?, customersupplied = ?, active = ?, systemuser_id = ?, timestamp = ? where " +
                    "emblemtemplateline_id = ? "
                ,
                "delete from EMBLEMTEMPLATELINE where emblemtemplateline_id = ? "
        );

        // LOAD is assigned here rather than declared in this class. It selects one line by its ID
        // in the same column order as LOADALL, so load can start reading at index 2.
        LOAD =
                "select emblemtemplateline_id, emblemtemplate_id, product_id, sizedefinition_id, " +
                "EMBLEMFONT_ID, description   , textcolor_id, bordercolor_id, bkgcolor_id, fabric_id, " +
                "placement_id, emblemtype   , attachmentby, qtypergarment, " +
                "emblemimage_id, placementimage_id, fontSize, embroideryFilePathOriginal, embroideryFilePathProduction, stitchCount, " +
                "setupFee, colorPalette, embroiderylettering, embroideryletteringline1, " +
                "embroideryletteringline2, embroideryletteringline3, customcolor, customsize, " +
                "description2, stylecode, customersupplied, active, systemuser_id, timestamp from EMBLEMTEMPLATELINE where " +
                         "emblemtemplateline_id = ? ";

        // The trailing space after the last placeholder lets loadAll append an active filter
        // without any extra separator.
        LOADALL =
                "select emblemtemplateline_id, emblemtemplate_id, product_id, sizedefinition_id, " +
                    "EMBLEMFONT_ID, description, textcolor_id, bordercolor_id, bkgcolor_id, fabric_id, " +
                    "placement_id, emblemtype, attachmentby, qtypergarment, " +
                    "emblemimage_id, placementimage_id, fontSize, embroideryFilePathOriginal, embroideryFilePathProduction, stitchCount, " +
                    "setupFee, colorPalette, embroiderylettering, embroideryletteringline1, " +
                    "embroideryletteringline2, embroideryletteringline3, customcolor, customsize, " +
                    "description2, stylecode, customersupplied, active, systemuser_id, timestamp from emblemtemplateline where " +
                    "emblemtemplate_id = ? "
        ;
    }

    /**
     * Treats the "id" condition as the parent emblem template ID and returns every line of that
     * template, inactive ones included.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        long id = 0L;
        // With no criteria or no "id" condition, id stays 0, so the query returns only lines whose
        // emblemtemplate_id is 0.
        if (sc != null && sc.getConditionForField("id") != null) {
            // The condition value must be a Long, or the cast throws ClassCastException.
            id = (Long) sc.getConditionForField("id").value;
        }
        return loadAll(id);
    }

    /**
     * Copies the code, description and ID of the contract linked to this line, reached through
     * CONTRACTEMBTEMPLINECUST, CONTRACTEMBTEMPLINE and CONTRACTEMBTEMP.
     */
    private void loadContractInfo(EmblemTemplateLine emblemTemplateLine) throws ServerArchipelException {
        // Without the contract management module the line's contract fields are left as they are
        // and no query runs.
        if (!systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Left joins keep one result row for any existing line even when no contract is
            // linked. In that case the selected contract columns are null.
            String sql =
                    "select C.CODE, C.DESCRIPTION, C.CONTRACT_ID " +
                    "      from EMBLEMTEMPLATELINE etl " +
                    " left join CONTRACTEMBTEMPLINECUST cetlc on cetlc.EMBLEMTEMPLATELINE_ID = etl.EMBLEMTEMPLATELINE_ID " +
                    " left join CONTRACTEMBTEMPLINE cetl on cetl.CONTRACTEMBTEMPLINE_ID = cetlc.CONTRACTEMBTEMPLINE_ID " +
                    " left join CONTRACTEMBTEMP cet on cet.CONTRACTEMBTEMP_ID = cetl.CONTRACTEMBTEMP_ID " +
                    " left join CONTRACT c on c.CONTRACT_ID = cet.CONTRACT_ID " +
                    "      where etl.EMBLEMTEMPLATELINE_ID = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, emblemTemplateLine.getID());
            rs = stmt.executeQuery();
            int idx;
            // Only the first row is read, so a line linked to several contracts gets the values of
            // whichever row the database returns first.
            if (rs.next()) {
                idx = 1;
                emblemTemplateLine.setContractCode(rs.getString(idx++));
                emblemTemplateLine.setContractDescription(rs.getString(idx++));
                // getLong returns 0 for a null CONTRACT_ID, so an unlinked line gets contract ID 0
                // and null code and description.
                emblemTemplateLine.setContractID(rs.getLong(idx++));
            }
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns all lines of the template, active or not.
     */
    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        return loadAll(parentID, false);
    }

    /**
     * Returns only lines whose active column is exactly 'Y'.
     */
    @Override
    public List loadAllActive(long parentID) throws ServerArchipelException {
        return loadAll(parentID, true);
    }

    /**
     * Builds one fully populated line per row. Each row costs several extra queries for referenced
     * objects, customer, prices, colors and contract, so the cost grows with the number of lines.
     */
    public ArrayList loadAll(long parentID, boolean onlyActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList list = null;
        try {
            // Example: with onlyActive true the statement ends "emblemtemplate_id = ? and active =
            // 'Y'". With onlyActive false, LOADALL runs unchanged.
            stmtLoadAll = con.prepareStatement(LOADALL + (onlyActive ? "and active = 'Y'" : ""));
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            list = new ArrayList();

            int index;
            while (rs.next()) {
                index = 1;

                long lineID = rs.getLong(index++);
                EmblemTemplateLine line = new EmblemTemplateLine(lineID);
                // Unlike load, the parent template is created without a null check. A null
                // emblemtemplate_id would therefore yield a template with ID 0.
                line.setEmblemTemplate(new EmblemTemplate(rs.getLong(index++)));

                // getLong returns 0 for SQL NULL, so wasNull is what tells an absent product apart
                // from ID 0. The same pattern repeats for every optional foreign key below.
                long productID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setProduct(null);
                }
                else {
                    line.setProduct(new Product(productID));
                    // genericLoadInfo fills the new Product from its own ID, so it must run after
                    // setProduct. The getter has to return the instance just set.
                    genericLoadInfo(line.getProduct());
                }

                long sizeDefinitionID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setSizeDefinition(null);

                }
                else {
                    line.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                    genericLoadInfo(line.getSizeDefinition());
                }

                long fontID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setFont(null);
                }
                else {
                    line.setFont(new EmblemFont(fontID));
                    genericLoadInfo(line.getFont());
                }

                line.setDescription(rs.getString(index++));

                long textColorID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setTextColor(null);
                }
                else {
                    line.setTextColor(new Color(textColorID));
                    genericLoadInfo(line.getTextColor());
                }

                long borderColorID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setBorderColor(null);
                }
                else {
                    line.setBorderColor(new Color(borderColorID));
                    genericLoadInfo(line.getBorderColor());
                }

                long bkgColorID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setBkgColor(null);
                }
                else {
                    line.setBkgColor(new Color(bkgColorID));
                    genericLoadInfo(line.getBkgColor());
                }

                long fabricID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setFabric(null);
                }
                else {
                    line.setFabric(new Fabric(fabricID));
                    genericLoadInfo(line.getFabric());
                }

                long placementID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setPlacement(null);
                }
                else {
                    line.setPlacement(new Placement(placementID));
                    genericLoadInfo(line.getPlacement());
                }

                // Emblem type, attachment method and quantity are plain ints, so a NULL column
                // arrives here as 0.
                line.setEmblemType(rs.getInt(index++));
                line.setAttachmentBy(rs.getInt(index++));
                line.setQtyPerGarment(rs.getInt(index++));

                long emblemImageID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setEmblemImage(null);
                }
                else {
                    // Images get only their ID, with no genericLoadInfo call, unlike the other
                    // referenced objects.
                    line.setEmblemImage(new Image(emblemImageID));
                }

                long placementImageID = rs.getLong(index++);
                if (rs.wasNull()) {
                    line.setPlacementImage(null);
                }
                else {
                    line.setPlacementImage(new Image(placementImageID));
                }

                line.setFontSize(rs.getInt(index++));

                line.setEmbroideryFilePathOriginal(rs.getString(index++));
                line.setEmbroideryFilePathProduction(rs.getString(index++));
                line.setStitchCount(rs.getInt(index++));

                line.setSetupFee(rs.getDouble(index++));
                line.setColorPalette(rs.getString(index++));
                // This flag uses equalsIgnoreCase, so "y" also counts as true. The flags below use
                // equals, so only an uppercase "Y" does.
                line.setEmbroideryLettering("Y".equalsIgnoreCase(rs.getString(index++)));
                line.setEmbroideryLetteringLine1(rs.getString(index++));
                line.setEmbroideryLetteringLine2(rs.getString(index++));
                line.setEmbroideryLetteringLine3(rs.getString(index++));

                line.setCustomColor("Y".equals(rs.getString(index++)));
                line.setCustomSize("Y".equals(rs.getString(index++)));

                line.setDescription2(rs.getString(index++));
                line.setStyleCode(rs.getInt(index++));
                line.setCustomerSupplied("Y".equals(rs.getString(index++)));
                line.setActive("Y".equals(rs.getString(index++)));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));

                // The customer must be set on the template before the price lookups below, which
                // receive the whole line. findCustomerID returns 0 when the template row is
                // missing.
                long customerID = findCustomerID(line.getEmblemTemplate().getID());
                line.getEmblemTemplate().setCustomer(new Customer(customerID));

                // The helper is fetched from Main.getBean once per row, not once per call.
                PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
                // Price kind 7 and, below, kind 4 are looked up for today's date and stored as the
                // price and the sales price respectively.
                line.setPrice(
                        pricesPDHelper.findPrice(
                                7,
                                line,
                                new Date(System.currentTimeMillis()),
                                false
                        )
                );

                line.setSalesPrice(
                        pricesPDHelper.findPrice(
                                4,
                                line,
                                new Date(System.currentTimeMillis()),
                                false
                        )
                );

                // Embroidery colors are children keyed by this line's ID.
                line.setEmbroideryColors(genericLoadAll(line.getID(), EmbroideryColor.class));

                // Contract details are filled only on this path; load does not call
                // loadContractInfo.
                loadContractInfo(line);

                list.add(line);

            }



        } catch (Exception e) {
            // Any failure, including unchecked ones, goes to the handler. If the handler returns,
            // the method returns null when the failure came before the list was created, or
            // otherwise the lines read so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is attempted for both objects, and a failure while closing is passed to the
            // same handler.
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }




        return list;
    }

    /**
     * Fills an existing line in place from its database row, keyed by line.getID().
     */
    @Override
    public void load(EmblemTemplateLine line) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);


            stmt.setLong(1, line.getID());

            rs = stmt.executeQuery();
            int index = 2; // column 1 is the line ID, already known
            if (!rs.next()) {
                // An empty result is turned into an SQLException with the NO_DATA_FOUND vendor
                // code. The catch below then passes it to the handler like any other SQL error.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }


            // Here a null parent ID clears the template, while loadAll always creates one.
            long emblemTemplateID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setEmblemTemplate(null);
            }
            else {
                line.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
            }

            long productID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setProduct(null);
            }
            else {
                line.setProduct(new Product(productID));
                genericLoadInfo(line.getProduct());
            }

            long sizeDefinitionID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setSizeDefinition(null);
            }
            else {
                line.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                genericLoadInfo(line.getSizeDefinition());
            }

            long fontID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setFont(null);
            }
            else {
                line.setFont(new EmblemFont(fontID));
                genericLoadInfo(line.getFont());
            }

            line.setDescription(rs.getString(index++));

            long textColorID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setTextColor(null);
            }
            else {
                line.setTextColor(new Color(textColorID));
                genericLoadInfo(line.getTextColor());
            }

            long borderColorID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setBorderColor(null);
            }
            else {
                line.setBorderColor(new Color(borderColorID));
                genericLoadInfo(line.getBorderColor());
            }

            long bkgColorID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setBkgColor(null);
            }
            else {
                line.setBkgColor(new Color(bkgColorID));
                genericLoadInfo(line.getBkgColor());
            }

            long fabricID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setFabric(null);
            }
            else {
                line.setFabric(new Fabric(fabricID));
                genericLoadInfo(line.getFabric());
            }

            long placementID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setPlacement(null);
            }
            else {
                line.setPlacement(new Placement(placementID));
                genericLoadInfo(line.getPlacement());
            }

            line.setEmblemType(rs.getInt(index++));
            line.setAttachmentBy(rs.getInt(index++));
            line.setQtyPerGarment(rs.getInt(index++));

            long emblemImageID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setEmblemImage(null);
            }
            else {
                line.setEmblemImage(new Image(emblemImageID));
            }

            long placementImageID = rs.getLong(index++);
            if (rs.wasNull()) {
                line.setPlacementImage(null);
            }
            else {
                line.setPlacementImage(new Image(placementImageID));
            }

            line.setFontSize(rs.getInt(index++));

            line.setEmbroideryFilePathOriginal(rs.getString(index++));
            line.setEmbroideryFilePathProduction(rs.getString(index++));
            line.setStitchCount(rs.getInt(index++));

            line.setSetupFee(rs.getDouble(index++));
            line.setColorPalette(rs.getString(index++));
            line.setEmbroideryLettering("Y".equalsIgnoreCase(rs.getString(index++)));
            line.setEmbroideryLetteringLine1(rs.getString(index++));
            line.setEmbroideryLetteringLine2(rs.getString(index++));
            line.setEmbroideryLetteringLine3(rs.getString(index++));

            line.setCustomColor("Y".equals(rs.getString(index++)));
            line.setCustomSize("Y".equals(rs.getString(index++)));

            line.setDescription2(rs.getString(index++));
            line.setStyleCode(rs.getInt(index++));
            line.setCustomerSupplied("Y".equals(rs.getString(index++)));
            line.setActive("Y".equals(rs.getString(index++)));
            line.setSystemUserID(rs.getLong(index++));
            line.setTimestamp(rs.getTimestamp(index++));

            // The parent template must be non-null at this point, because its ID is read directly.
            long customerID = findCustomerID(line.getEmblemTemplate().getID());
            line.getEmblemTemplate().setCustomer(new Customer(customerID));

            PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
            line.setPrice(
                    pricesPDHelper.findPrice(
                            7,
                            line,
                            new Date(System.currentTimeMillis()),
                            false
                    )
            );

            line.setSalesPrice(
                    pricesPDHelper.findPrice(
                            4,
                            line,
                            new Date(System.currentTimeMillis()),
                            false
                    )
            );

            // Only SQLException is caught here. Unchecked failures from the helpers propagate out
            // after the finally block runs.
            line.setEmbroideryColors(genericLoadAll(line.getID(), EmbroideryColor.class));

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Binds all line columns for either statement and executes it. On create the new ID comes
     * first and is bound at 1, so timestamp lands at 34. On store the parent is bound at 1,
     * timestamp at 33, and the line ID at 34 for the where clause.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
                              boolean createOperation) throws SQLException {



        long id = 0L;

        // Nonzero only when the object is a ContractEmbTempLine with an ID. That ID is read before
        // any new ID is assigned to po below.
        long contractEmbTempLineID = po instanceof ContractEmbTempLine
                ? ((ContractEmbTempLine) po).getID() : 0L;

        // The cast throws ClassCastException for any object that is not an EmblemTemplateLine.
        EmblemTemplateLine line = (EmblemTemplateLine) po;

        int index = 1;

        if (createOperation) {
            try {
                // The next ID is drawn on the statement's own connection, and any failure is
                // rethrown as an SQLException with the localized "msgFail_to_get_nextID" message.
                id = getTableNextID(stmt.getConnection(), "EMBLEMTEMPLATELINE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            stmt.setLong(index++, id);
            // The object receives its new ID before executeUpdate. If the insert then fails, it
            // still carries that ID.
            po.setID(id);
        }

        // The parent ID comes from the caller, not from line.getEmblemTemplate().
        stmt.setLong(index++, parentID);

        if (line.getProduct() == null) {
            // Absent references are written as SQL NULL, matching the wasNull checks in the
            // loaders.
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getProduct().getID());
        }

        if (line.getSizeDefinition() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getSizeDefinition().getID());
        }

        if (line.getFont() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getFont().getID());
        }

        stmt.setString(index++, line.getDescription());

        if (line.getTextColor() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getTextColor().getID());
        }

        if (line.getBorderColor() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getBorderColor().getID());
        }

        if (line.getBkgColor() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getBkgColor().getID());
        }

        if (line.getFabric() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getFabric().getID());
        }

        if (line.getPlacement() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getPlacement().getID());
        }

        stmt.setInt(index++, line.getEmblemType());
        stmt.setInt(index++, line.getAttachmentBy());
        stmt.setInt(index++, line.getQtyPerGarment());

        if (line.getEmblemImage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getEmblemImage().getID());
        }

        if (line.getPlacementImage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, line.getPlacementImage().getID());
        }

        stmt.setInt(index++, line.getFontSize());

        stmt.setString(index++, line.getEmbroideryFilePathOriginal());
        stmt.setString(index++, line.getEmbroideryFilePathProduction());
        stmt.setInt(index++, line.getStitchCount());

        stmt.setDouble(index++, line.getSetupFee());
        stmt.setString(index++, line.getColorPalette());
        // Booleans are stored as "Y" or "N", which the loaders read back with a comparison against
        // "Y".
        stmt.setString(index++, line.isEmbroideryLettering() ? "Y" : "N");
        stmt.setString(index++, line.getEmbroideryLetteringLine1());
        stmt.setString(index++, line.getEmbroideryLetteringLine2());
        stmt.setString(index++, line.getEmbroideryLetteringLine3());

        stmt.setString(index++, line.isCustomColor() ? "Y" : "N");
        stmt.setString(index++, line.isCustomSize() ? "Y" : "N");

        stmt.setString(index++, line.getDescription2());
        stmt.setInt(index++, line.getStyleCode());
        stmt.setString(index++, line.isCustomerSupplied() ? "Y" : "N");
        stmt.setString(index++, line.isActive() ? "Y" : "N");
        // The user and timestamp come from the arguments and the current clock, not from the
        // line's own systemUserID and timestamp fields.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        // Only the update has a where parameter, which is why the line ID is bound last.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        // An update that matches no row, for example a line deleted meanwhile, is reported as
        // NO_DATA_FOUND instead of passing silently.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }

        // The contract link row is written only after a successful insert, because it needs the
        // line's new ID.
        if (contractEmbTempLineID > 0L && createOperation) {
            createContractEmbTempLineCust(contractEmbTempLineID, line.getID());
        }

        // Returns the new ID on create and 0 on store.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, EmblemTemplateLine po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, EmblemTemplateLine po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * Creation reuses the store follow-up, so both paths save prices and embroidery colors.
     */
    @Override
    public void actionsAfterCreate(EmblemTemplateLine po) throws ServerArchipelException {
        actionsAfterStore(po);

    }

    /**
     * Saves every stored price of kind 7 and of kind 4 for the line, then its embroidery colors,
     * all keyed by the line ID. The line must therefore already have its database ID.
     */
    @Override
    public void actionsAfterStore(EmblemTemplateLine line) throws ServerArchipelException {
        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        pricesPDHelper.saveAllCustomerPrices(
                7,
                line,
                line.getAllPrices(7)
        );

        pricesPDHelper.saveAllCustomerPrices(
                4,
                line,
                line.getAllPrices(4)
        );

        genericStoreAll(line.getID(), line.getEmbroideryColors(), EmbroideryColor.class);
    }

    /**
     * The parent is the emblem template, and it must be set on the line.
     */
    @Override
    public long getParentID(PersistentObject po) {
        EmblemTemplateLine line = (EmblemTemplateLine) po;
        return line.getEmblemTemplate().getID();
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        EmblemTemplateLine line = (EmblemTemplateLine) po;
        return line.toString();
    }

    /**
     * Returns the customer of the given emblem template. It returns 0 when no template row exists,
     * and also when an error occurs and the handler returns.
     */
    private long findCustomerID(long emblemTemplateID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select CUSTOMER_ID from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, emblemTemplateID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0L;
            }
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Detaches all emblem history rows from a line, but only when none of them is uninvoiced. It
     * returns true when the update ran.
     */
    @Override
    public boolean clearEmblemHistory(long emblemTemplateLineID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            // nvl maps a NULL invoice header to 0. The count therefore covers rows without an
            // invoice.
            String sqlStatement = "SELECT COUNT( * ) " +
                    "FROM EMBLEMHISTORY " +
                    "WHERE nvl(INVOICEHEADER_ID, 0) = 0 " +
                    "AND EMBLEMTEMPLATELINE_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, emblemTemplateLineID);
            rs = stmt.executeQuery();


            // Example: history rows with invoice headers 12 and NULL give a count of 1, so nothing
            // changes and the method returns false.
            if (rs.next() && rs.getInt(1) > 0) {
                return false;
            }

            sqlStatement =
                    "UPDATE EMBLEMHISTORY " +
                            "SET EMBLEMTEMPLATELINE_ID = null, " +
                                "SYSTEMUSER_ID = ?, " +
                                "TIMESTAMP = ? " +
                            " WHERE EMBLEMTEMPLATELINE_ID = ?";

            // The first statement is closed before the variable is reused, because the finally
            // block closes only the statement it finally holds.
            if (stmt != null) {
                stmt.close();
            }

            stmt = con.prepareStatement(sqlStatement);
            // The timestamp and user of every detached row are overwritten with the current user
            // and the current time.
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, emblemTemplateLineID);
            stmt.execute();

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Errors are passed to the handler and reported as false, the same result as the
            // refusal above.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Inserts the row that links a contract embroidery template line to an emblem template line,
     * which is the link loadContractInfo later reads.
     */
    private void createContractEmbTempLineCust(long contractEmbTempLineID, long emblemTemplateLineID) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    " insert into CONTRACTEMBTEMPLINECUST " +
                    " (CONTRACTEMBTEMPLINE_ID, EMBLEMTEMPLATELINE_ID, SYSTEMUSER_ID, TIMESTAMP) " +
                    " values ( " + getParams(4) + " )";


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractEmbTempLineID);
            stmt.setLong(index++, emblemTemplateLineID);
            // The user ID comes from the session profile, not from the sysUserID passed to
            // createOrStore.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));

            // Failures are rethrown to createOrStore, so a failed link insert fails the create
            // after the line row has already been inserted.
            try {
                stmt.executeUpdate();
            } catch (SQLException se) {
                DbUtils.close(stmt);
                throw se;
            }

        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Returns true when at least one work order line emblem references this line. It returns false
     * when none does, and also on any error.
     */
    @Override
    public boolean isEmblemTempLineUsedByWorkOrderLine(long emblemTempLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {

            sqlStatement =
                    "select 1 " +
                            "    from EMBLEMTEMPLATELINE ETL " +
                            "    join WORKORDERLINEEMBLEM WOLE on WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID " +
                            "   where WOLE.EMBLEMTEMPLATELINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, emblemTempLineID);
            rs = stmt.executeQuery();
            // Only the existence of a first row matters; the selected constant is never read.
            if (!rs.next()) {
                return false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }
}

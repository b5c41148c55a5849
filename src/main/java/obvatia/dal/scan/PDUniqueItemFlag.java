/*
 * Reads and writes the UNIQUEITEMFLAG rows that attach a flag to a unique item, each with a start
 * date, free text, user, timestamp and optional treatment type. Single-row create, store and
 * remove run through the PDPOChild base class with the SQL given in the constructor, and
 * createOrStore binds the parameters for both insert and update. Most other methods run set-based
 * SQL for batch put or remove filters, replacement and substitute processing, and customer, wearer
 * or PLPC-wide flag upserts written as an UPDATE followed by an INSERT ... WHERE NOT EXISTS. Every
 * method takes its connection from Transaction.getConnection(), and most hand exceptions to
 * ExceptionHandlerServer.handle and then return a default value. Automatic flags are looked up by
 * number through getAutoFlag or pdAutomaticFlag, and most methods that need one return early when
 * it is missing.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * This class contains the data access methods necessary to modify/view an unique item flag.
 */
@Repository
public final class PDUniqueItemFlag extends PDPOChild<UniqueItemFlag> implements IPDUniqueItemFlag
{


    /**
     * Settings and modules manager; read only in deleteUniqueItemFlagWhenReplaced, for the
     * RAREPLACEMENTAUTORETURN setting, and in actionsAfterStore, for the buyout-charge module
     * check.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Work order access, used only to read a work order's start-rent value when the start rent is
     * determined at processing time rather than when the work order was generated.
     */
    private IPDWorkOrder pdWorkOrder;

    /**
     * Select for the flags that are active on the bound date: slot 1 is the unique item id and
     * slot 2 is the reference date, which loadAll sets to today. The order is flag priority
     * ascending, then newest flag timestamp first. Its column order (item, flag, start date, free
     * text, user, timestamp, treatment type) must match the positional reads in loadAll.
     */
    private static final String LOAD_ACTIVE_FLAGS =
            "select UNIQUEITEMFLAG.UNIQUEITEM_ID, UNIQUEITEMFLAG.FLAG_ID, UNIQUEITEMFLAG.STARTDATE, "
                    + "        UNIQUEITEMFLAG.FREETEXTITEM, UNIQUEITEMFLAG.SYSTEMUSER_ID, UNIQUEITEMFLAG.TIMESTAMP, UNIQUEITEMFLAG.TREATMENTTYPE_ID "
                    + "    from UNIQUEITEMFLAG, FLAG " + "    where UNIQUEITEM_ID = ? and " + "            FLAG.FLAG_ID = UNIQUEITEMFLAG.FLAG_ID and "
                    + "            UNIQUEITEMFLAG.STARTDATE <= ?  " + "    order by FLAG.PRIORITY asc, FLAG.TIMESTAMP desc";

    /**
     * Resolves numbered automatic flags (17, 18 and 42 in this class) to FLAG ids for the PLPC,
     * service and customer-wide methods.
     */
    private IPDAutomaticFlag pdAutomaticFlag;

    public PDUniqueItemFlag()
    {
        // The insert puts the two key columns first and the update puts them last. createOrStore
        // depends on exactly this placeholder order: seven slots for each statement, and two for
        // the delete (unique item, then flag).
        super("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp, treatmenttype_id) values (?, ?, ?, ?, ?, ?, ?)",
                "update UNIQUEITEMFLAG set startdate = ?, freetextitem = ?, systemuser_id = ?, timestamp = ?, treatmenttype_id = ? " +
                        " where uniqueitem_id = ? and flag_id = ?", "delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
        // Reads only the non-key columns of a unique item's flags, filtered by unique item alone,
        // with no FLAG join and no start-date filter.
        LOAD = "select startdate, freetextitem, systemuser_id, timestamp, treatmenttype_id " +
                " from uniqueitemflag where uniqueitem_id = ? ";
    }

    /**
     * Overridden so that only the active flags are loaded for the given Unique Item.
     *
     * @param parentID the id of the unique item
     * @return an array list that contains only the active flags of the unique item
     */
    @Override
    public ArrayList<UniqueItemFlag> loadAll(long parentID) throws ServerArchipelException
    {
        // Loads only flags whose start date is today or earlier, so flags scheduled for a future
        // date do not show up through the plain parent load.
        return loadAll(parentID, true);
    }

    /**
     * Builds one UniqueItemFlag per row, with its ID set to the flag id because the unique item is
     * the parent. With justActive false the query only joins FLAG, so rows whose flag has no FLAG
     * record are dropped, and the rows come back unordered. If the query or a getter fails, the
     * error is handled and the list built so far is returned, so the result can be partial or
     * empty but is not null.
     */
    @Override
    public ArrayList<UniqueItemFlag> loadAll(long parentID, boolean justActive) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ArrayList<UniqueItemFlag> uniqueItemFlags = new ArrayList<UniqueItemFlag>();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try
        {
            if (justActive)
            {
                stmtLoadAll = con.prepareStatement(LOAD_ACTIVE_FLAGS);
            }
            else
            {
                stmtLoadAll = con.prepareStatement("select uif.uniqueitem_id, uif.flag_id, uif.startdate, uif.freetextitem, uif.systemuser_id, uif.timestamp, uif.treatmenttype_id " +
                        " from uniqueitemflag uif, flag f where uniqueitem_id = ? and f.flag_id = uif.flag_id");
            }
            stmtLoadAll.setLong(1, parentID);
            // Only the active-flag query has a second placeholder, so the date is bound only in
            // that case. java.sql.Date built from the current millis carries today's date for the
            // start-date comparison.
            if (justActive)
                stmtLoadAll.setDate(2, new Date(System.currentTimeMillis()));
            rs = stmtLoadAll.executeQuery();
            while (rs.next())
            {
                UniqueItemFlag uif = new UniqueItemFlag(rs.getLong(2));
                try
                {
                    // Fills the flag's master data from FLAG. A failure here is reported but not
                    // rethrown, so the row is still added with the columns read below.
                    genericLoadInfo(uif, Flag.class);
                }
                catch (ServerArchipelException sae)
                {
                    ExceptionHandlerServer.handle(sae);
                }
                uif.setStartDate(rs.getDate(3));
                uif.setFreeText(rs.getString(4));
                uif.setSystemUserID(rs.getLong(5));
                uif.setTimestamp(rs.getTimestamp(6));
                // getLong returns 0 for SQL NULL. wasNull tells a missing treatment type apart
                // from a real id, and a missing one leaves the treatment type as null instead of a
                // TreatmentType with id 0.
                long treatmentTypeID = rs.getLong(7);
                uif.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
                uniqueItemFlags.add(uif);
            }
        }
        catch (Exception sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmtLoadAll);
        }
        return uniqueItemFlags;
    }

    /**
     * Returns the free text of automatic flag 3 on the item, but only when that flag's start date
     * is today or earlier. It returns null when automatic flag 3 is not configured, when the item
     * has no such active row, or when the query fails. Only the first row is read.
     */
    @Override
    public String getFreeTextRepairFlag(long uniqueItemId) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Get the autoFlag
        Flag autoFlagRepairPointer = getAutoFlag(3);
        if (autoFlagRepairPointer == null)
        {
            // There is no automatic flag for the repair pointer.
            return null;
        }
        String retData = null;
        try
        {
            String sqlStatement = "SELECT uif.freetextitem " + "FROM uniqueitemflag uif " + "WHERE uif.uniqueitem_id = ? AND "
                    + "uif.startdate <= ? AND "
                    + "uif.flag_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, uniqueItemId);
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx++, autoFlagRepairPointer.getID());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // Get the freetext; only one.
                retData = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return retData;
    }

    /**
     * Shared binder for insert and update; the slot order follows the constructor SQL. On create
     * the slots are 1 item, 2 flag id, 3 start date, 4 free text or VARCHAR null, 5 user, 6 now, 7
     * treatment type id or NUMERIC null. On store the same five values take slots 1 to 5 and item
     * and flag take slots 6 and 7. The timestamp is always the current time, not the object's own
     * timestamp. The method returns the flag id, not a row count.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
            throws SQLException
    {
        UniqueItemFlag uniqueitemflag = (UniqueItemFlag) po;
        int idx = 1;
        if (createOperation)
        {
            stmt.setLong(idx++, parentID);
            stmt.setLong(idx++, uniqueitemflag.getID());
        }
        stmt.setDate(idx++, uniqueitemflag.getStartDate());
        String freeText = uniqueitemflag.getFreeText();
        if (freeText != null)
            stmt.setString(idx++, freeText);
        else
            stmt.setNull(idx++, java.sql.Types.VARCHAR);
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        TreatmentType tt = uniqueitemflag.getTreatmentType();
        if (tt != null)
            stmt.setLong(idx++, tt.getID());
        else
            stmt.setNull(idx++, java.sql.Types.NUMERIC);
        if (!createOperation)
        {
            stmt.setLong(idx++, parentID);
            stmt.setLong(idx, uniqueitemflag.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matches no row means the item/flag pair is no longer in the table. It is
        // raised as an SQLException carrying the NO_DATA_FOUND code so callers can recognise it. A
        // create that inserts nothing is not checked here.
        if (!createOperation && rows == 0)
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return uniqueitemflag.getID();
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, UniqueItemFlag po, long sysUserID) throws SQLException
    {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, UniqueItemFlag po, long sysUserID) throws SQLException
    {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po)
    {
        // The parent key of a flag row is its unique item id, which the base class uses for the
        // first key slot.
        UniqueItemFlag uniqueitemflag = (UniqueItemFlag) po;
        return uniqueitemflag.getUniqueItemID();
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, UniqueItemFlag po) throws SQLException
    {
        // Slots follow the REMOVE statement: unique item first, then flag id.
        stmt.setLong(1, parentID);
        stmt.setLong(2, po.getID());
        stmt.execute();
    }

    /**
     * Before a flag row is removed, stamps the parent UNIQUEITEM row with the current user and
     * time. Any failure is handled inside this method, so it returns normally even when the update
     * fails.
     */
    @Override
    protected void actionsBeforeRemove(long parentID, UniqueItemFlag po) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement = " update UNIQUEITEM UI \r\n" + "    set UI.SYSTEMUSER_ID = ? , UI.TIMESTAMP = ? \r\n"
                    + "  where UI.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, parentID);
            stmt.executeUpdate();
            stmt.close();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getErrorMessage(PersistentObject po)
    {
        UniqueItemFlag uniqueitemflag = (UniqueItemFlag) po;
        // Loads the msgFlagCannotBeSaved pattern and fills placeholder {0} with the flag code. A
        // null code becomes an empty string so MessageFormat does not print "null".
        String errorMessage = getPutRemoveFlagsInBatchResourceBundle().getString("msgFlagCannotBeSaved");

        MessageFormat messageFormat = new MessageFormat(errorMessage);
        Object[] values = { uniqueitemflag.getCode() != null ? uniqueitemflag.getCode() : "" };

        errorMessage = messageFormat.format(values);
        return errorMessage;
    }

    /**
     * Builds the select for the unique items matching the filter and returns the number of rows it yields.
     */
    @Override
    public long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, Date flagDate, UniqueItemsSelectFilter filter)
            throws ServerArchipelException
    {
        // Counts the matching unique items without fetching ids into memory. It runs the select
        // from getUniqueItemsCollectionExtended on a scroll-insensitive cursor, jumps to the last
        // row and reads its row number. With no rows, last() finds no current row and getRow gives
        // 0. For 250 matches, the cursor ends on row 250, which is returned.
        int uniqueItemsNr = 0;
        ResultSet rs = null;
        String sqlStatement;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<Object> bindVariables = new ArrayList<Object>();
        try
        {
            // bindVariables is filled in the same order as the ? placeholders in the returned SQL,
            // so position i in the list binds to slot i+1 below.
            sqlStatement = getUniqueItemsCollectionExtended(filter, bPutFlag, flag.getID(), bindVariables);
            // The builder returns an empty string when it fails. In that case no statement runs,
            // rs stays null, and the count stays 0.
            if (sqlStatement != null && !"".equals(sqlStatement))
            {
                stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                for (int i = 0; i < bindVariables.size(); i++)
                {
                    stmt.setObject(i + 1, bindVariables.get(i));
                }
                rs = stmt.executeQuery();
            }
            if (rs != null)
            {
                rs.last(); //moves cursor to the last row
                uniqueItemsNr = rs.getRow();
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            // On any failure the count is reported as 0 rather than a partial value.
            return 0;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemsNr;
    }

    @Override
    public long createUniqueItemFlag(long uniqueItemID, UniqueItemFlag uif) throws SQLException
    {
        // Inserts one flag for the item through the CREATE statement, as the session's system
        // user. It returns the flag id from create, or 0 when the insert throws. Such errors are
        // only logged and not rethrown, so callers must check for 0.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtAdd = null;
        long rowsInserted = 0;
        // The statement is prepared outside the try, so a failure to prepare reaches the caller as
        // an SQLException instead of being logged.
        stmtAdd = con.prepareStatement(CREATE);
        try
        {
            rowsInserted = create(stmtAdd, uniqueItemID, uif, getSysUserID());
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.addToLogOnly(e.getMessage());
        }
        finally
        {
            DbUtils.close(stmtAdd);
        }
        return rowsInserted;
    }

    /**
     * Writes a readable summary of a batch put or remove run to the progress listener, one message
     * per line. The lines are the title, the filter ranges, the block for the chosen filter type,
     * the flag, start date and remark, a blank line, and finally a column header line. The header
     * matches the extra columns that getUniqueItemsCollectionExtended selects for the same filter.
     */
    @Override
    public void setMessagesPutUniqueItemsFlag(ProxyCallbackProgressListener proxyPL, UniqueItemsSelectFilter filter, boolean bPutFlag,
            Flag flag, String flagRemark, Date flagDate) throws ServerArchipelException
    {
        // Labels are right-padded to 35 characters so the colons line up. For example, label
        // "Customer" becomes "Customer" plus 27 spaces, followed by ":" and one blank, then the
        // from value, the lblTo text and the to value.
        int LEN = 35;
        String BLANK = " ";

        if (bPutFlag)
        {
            proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_put"));
        }
        else
        {
            proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_remove"));
        }
        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Action"), LEN, ' ') + ":"
                + BLANK
                + (filter.isPersonalizedGarments() ? getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Personalized_garm")
                : getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Pool_items")));
        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Customer"), LEN, ' ') + ":"
                + BLANK + filter.toStringFromCustomer() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                + filter.toStringToCustomer());
        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Department"), LEN, ' ') + ":"
                + BLANK + filter.toStringFromDepartment() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                + filter.toStringToDepartment());
        if (filter.isPersonalizedGarments())
        {
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Wearer"), LEN, ' ') + ":"
                    + BLANK + filter.toStringFromWearer() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                    + filter.toStringToWearer());
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Employment"), LEN, ' ')
                    + ":" + BLANK + filter.toStringFromEmployment() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                    + filter.toStringToEmployment());
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Function"), LEN, ' ') + ":"
                    + BLANK + filter.toStringFromFunction() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                    + filter.toStringToFunction());
        }
        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Product"), LEN, ' ') + ":"
                + BLANK + filter.toStringFromProduct() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                + filter.toStringToProduct());
        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Size"), LEN, ' ') + ":" + BLANK
                + filter.toStringFromSize() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToSize());
        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_FinMeth"), LEN, ' ') + ":"
                + BLANK + filter.toStringFromFinishingMethod() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                + filter.toStringToFinishingMethod());

        // Filter type 1 has no extra criteria, so only the rbNoAddFilter label is printed.
        if (filter.getFilterType() == 1)
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"), LEN,
                    ' ')
                    + ":" + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("rbNoAddFilter"));
        // Filter type 2 prints the wash count, not-scanned, last-issue and flag-date ranges, plus
        // the wearer inactive-date range for personalized garments. These are the ranges that
        // buildWhereClauseFromFilter applies for type 2.
        if (filter.getFilterType() == 2)
        {
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"), LEN,
                    ' ')
                    + ":" + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("rbFilterDateWashes"));
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_NoWashes"), LEN, ' ')
                    + ":" + BLANK + filter.toStringFromNrOfWashes() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                    + filter.toStringToNrOfWashes());
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Not_Scanned_From"), LEN,
                    ' ')
                    + ":" + BLANK + filter.toStringNotScannedFrom() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                    + filter.toStringNotScannedTo());
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Last_issue_date"), LEN,
                    ' ')
                    + ":" + BLANK + filter.toStringIssueDateFrom() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                    + filter.toStringIssueDateTo());
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Date_flag_put"), LEN,
                    ' ')
                    + ":" + BLANK + filter.toStringFlagDateFrom() + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo")
                    + filter.toStringFlagDateTo());
            if (filter.isPersonalizedGarments())
            {
                proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitleWearerDateInactive"),
                        LEN, ' ')
                        + ":" + BLANK + filter.toStringdateInactivFrom() + BLANK
                        + getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringdateInactiveTo());
            }
        }
        // Filter type 3 describes the flag-count options. Process type 1 prints the
        // titleOldestItems label and process type 2 prints titleYoungestItems; these match the
        // ascending and descending last-issue-date order used in the select.
        if (filter.getFilterType() == 3)
        {
            proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"), LEN,
                    ' ')
                    + ":" + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("rbFilterOnNrOfFlags"));
            if (filter.getFlagFilterType() == 1)
            {
                proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleFlagOnlyNumberOfItems"),
                        LEN, ' ')
                        + ":" + BLANK + filter.toStringFlagFilterItemsPerWearer());
            }
            if (filter.getFlagFilterType() == 2)
            {
                proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleLeaveNumberOfItemsUnFlagged"),
                        LEN, ' ')
                        + ":" + BLANK + filter.toStringFlagFilterItemsUnFlagged());

            }
            if (filter.getOnlyInvLinesWithMaxInventory() > 0)
            {
                proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleOnlyMaxInventory"), LEN,
                        ' ')
                        + ":" + BLANK + filter.toStringOnlyInvLinesWithMaxInventory());
            }
            if (filter.getProcessFlagType() == 1)
            {
                proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titlePutFlagOn"), LEN, ' ')
                        + ":" + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("titleOldestItems"));
            }
            if (filter.getProcessFlagType() == 2)
            {
                proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titlePutFlagOn"), LEN, ' ')
                        + ":" + BLANK + getPutRemoveFlagsInBatchResourceBundle().getString("titleYoungestItems"));
            }
        }
        // A null flag leaves the value empty. Otherwise the code is printed followed by the
        // description in the session language, or by nothing when that language has no
        // description.
        proxyPL.setMessage((bPutFlag ? ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Flag_put"), LEN, ' ')
                : ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Flag_removed"), LEN, ' ')) + ":" + BLANK
                + (flag == null ? "" : flag.getCode() + BLANK
                + (flag.getDescription(getSession().getCurrentLanguage()) != null ? "" + flag.getDescription(getSession().getCurrentLanguage())
                : "")));

        // The start date is formatted with the JVM default locale's medium date style, and left
        // empty when no date was chosen.
        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Start_date"), LEN, ' ') + ":"
                + BLANK + (flagDate == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(flagDate)));

        proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Remark"), LEN, ' ') + ":"
                + BLANK + (flagRemark == null ? "" : flagRemark));

        proxyPL.setMessage(" ");

        // The header line follows the selected columns: personalized garments use all four title
        // keys. Pool types 1, 2 and 3 use one, two and three keys respectively, matching no extra
        // columns, customer columns, and customer plus department plus distribution point columns.
        if (filter.isPersonalizedGarments())
        {
            proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1") + BLANK
                    + getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title2") + BLANK
                    + getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title3") + BLANK
                    + getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));
        }
        else
        {
            if (filter.getPoolItemsType() == 1)
                proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));
            if (filter.getPoolItemsType() == 2)
                proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1") + BLANK
                        + getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));
            if (filter.getPoolItemsType() == 3)
                proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1") + BLANK
                        + getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title2") + BLANK
                        + getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title"));
        }
    }

    /**
     * Builds SQL select-statement that collects all unique-items Ids according to filters we used
     * for fromCustomer - toCustomer, . . .
     */
    @Override
    public String getUniqueItemsCollectionExtended(UniqueItemsSelectFilter filter, boolean bPutFlag, long flagID, List<Object> bindVariables)
            throws ServerArchipelException
    {
        // Builds the select in three parts: join text for the FROM clause, extra comma-separated
        // tables, and extra WHERE conditions. Each value for a placeholder is appended to
        // bindVariables as its condition is written, so list order equals placeholder order.
        // Example: personalized, customers 100 to 200, removing flag 7 gives bindVariables [100,
        // 200, 7, ...], followed by the advanced-filter values.
        StringBuilder leftOuterJoin = new StringBuilder();
        StringBuilder sqlTables = new StringBuilder();
        StringBuilder sqlWhere = new StringBuilder();
        String sqlColumns = "";
        int iParameter = 1;
        String sqlStatement = "";
        try
        {
            //develop a select to cover all possible outcomes of the development
            // if we have personalized items and simple filters, we have to create an outer join,
            // which is an expensive operation!

            // if we have simple conditions but we have pool items then we can avoid the outer joins
            if (filter.isPersonalizedGarments())
            {
                // Extra output columns come after the nine fixed ones. Filter type 3 also needs
                // unp.wearerinventory_id, because the final ORDER BY groups by wearer inventory.
                sqlColumns = ", c.customer_id, c.customernumber, d.department_id, d.departmentnumber, " +
                        "dp.distributionpoint_id, we.weareremployment_id , w.wearer_id, w.wearernumber " +
                        (filter.getFilterType() == 3
                                ? " , unp.wearerinventory_id " : " ");
                // The outer-join form is used when the customer range is incomplete and this is
                // not a type 3 run limited to a maximum inventory. Left outer joins keep items
                // whose non-pool, employment, wearer, distribution point, department or customer
                // rows are missing. The aliases unp, we, w, dp, d and c stay available for the
                // later conditions.
                if ((filter.getFromCustomer() == null || filter.getToCustomer() == null) &&
                        !(filter.getFilterType() == 3 && filter.getOnlyInvLinesWithMaxInventory() > 0))
                {
                    leftOuterJoin.append("left outer join ( uniqueitemnonpool unp " +
                            "   left outer join " +
                            "   ( weareremployment we  " +
                            "          left outer join wearer w on we.wearer_id = w.wearer_id " +
                            "           left outer join (               distributionpoint dp" +
                            "                          left outer join (department d left outer join customer c on d.customer_id = c.customer_id" +
                            "                                           )on dp.department_id = d.department_id)" +
                            "                        on we.distributionpoint_id = dp.distributionpoint_id" +
                            "     ) on unp.weareremployment_id = we.weareremployment_id )" +
                            "   on u.uniqueitem_id = unp.uniqueitem_id ");
                    // Type 3 needs uniqueitemfixedinfo as uifx, because the ORDER BY sorts on
                    // uifx.lastissuedate.
                    if (filter.getFilterType() == 3)
                    {
                        sqlTables.append(", uniqueitemfixedinfo uifx ");
                        sqlWhere.append(" and uifx.uniqueitem_id = u.uniqueitem_id ");
                    }
                }
                else
                {
                    // we have customer filters or NR Flags filter, we have to simply get the data out of the database
                    sqlTables.append(", uniqueitemnonpool unp, weareremployment we, wearer w, customer c, department d, distributionpoint dp " +
                            (filter.getFilterType() == 3 ? " , uniqueitemfixedinfo uifx " : " "));
                    sqlWhere.append(" and  u.uniqueitem_id = unp.uniqueitem_id and " +
                            (filter.getFilterType() == 3 ?
                                    " uifx.uniqueitem_id = u.uniqueitem_id and " : "") +
                            " unp.weareremployment_id = we.weareremployment_id and " +
                            "  we.wearer_id = w.wearer_id and " +
                            " we.distributionpoint_id = dp.distributionpoint_id and " +
                            " dp.department_id = d.department_id and " +
                            " d.customer_id = c.customer_id " + "   " +
                            (filter.getFromCustomer() == null || filter.getToCustomer() == null ? " " :
                                    " and c.customernumber >=? and c.customernumber<=? "));

                    // The two customer numbers are added only when both ends are set, matching the
                    // optional ">=? and <=?" written just above.
                    if ((filter.getFromCustomer() != null && filter.getToCustomer() != null))
                    {
                        bindVariables.add(Long.valueOf(filter.getFromCustomer().getNumber()));
                        iParameter++;
                        bindVariables.add(Long.valueOf(filter.getToCustomer().getNumber()));
                        iParameter++;
                    }
                    // Keeps only items whose wearer inventory has exactly the given maximum
                    // inventory, with one bind value.
                    if (filter.getFilterType() == 3 && filter.getOnlyInvLinesWithMaxInventory() > 0)
                    {
                        sqlTables.append(" , wearerInventory winv ");
                        sqlWhere.append(" and unp.wearerinventory_id = winv.wearerinventory_id and  winv.maxinventory = ? ");
                        bindVariables.add(filter.getOnlyInvLinesWithMaxInventory());
                        iParameter++;
                    }
                }
            }
            else // simple filters for pool items
            {
                // Pool type 1 selects items with no related customer; nvl turns a null customer id
                // into 0 for the comparison. Type 2 selects items related to the single "from"
                // customer. Type 3 selects items whose distribution point belongs to a customer in
                // the from-to range. Types 2 and 3 read the customer filter objects, and a null
                // there reaches the catch, which returns an empty statement.
                if (filter.getPoolItemsType() == 1)
                    sqlWhere.append(" and  nvl(u.relatedcustomer_id, 0) = 0 ");
                else if (filter.getPoolItemsType() == 2)
                {
                    sqlColumns = ", c.customer_id, c.customernumber ";
                    sqlTables.append(", customer c ");
                    sqlWhere.append(" and  u.relatedcustomer_id = c.customer_id and  c.customernumber =?  ");
                    bindVariables.add(Long.valueOf(filter.getFromCustomer().getNumber()));
                    iParameter++;
                }
                else if (filter.getPoolItemsType() == 3)
                {
                    sqlColumns = ", c.customer_id, c.customernumber, d.department_id, d.departmentnumber, " + "dp.distributionpoint_id ";
                    sqlTables.append(", customer c, department d, distributionpoint dp ");
                    sqlWhere.append(" and " + " u.distributionpoint_id = dp.distributionpoint_id and " + " dp.department_id = d.department_id and "
                            + " d.customer_id = c.customer_id and " + "   c.customernumber >=? and c.customernumber<=? ");
                    bindVariables.add(Long.valueOf(filter.getFromCustomer().getNumber()));
                    iParameter++;
                    bindVariables.add(Long.valueOf(filter.getToCustomer().getNumber()));
                    iParameter++;
                }
            }

            // The flag id is bound here, before the advanced filter, so its placeholder comes
            // ahead of any department, wearer or date placeholders.
            if (!bPutFlag) // when removing, only the unique items having our flag are selected
            {
                sqlWhere.append(" and  exists (select uif.uniqueitem_id from uniqueitemflag uif "
                        + "\t\t\t\t\t\twhere u.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ?) ");
                bindVariables.add(flagID);
                iParameter++;
            }
            //ADVANCED FILTER
            buildWhereClauseFromFilter(filter, bindVariables, iParameter, sqlTables, leftOuterJoin, sqlWhere);
            //FINISH BUILDING THE QUERY
            sqlStatement = "SELECT u.uniqueitem_id, " + " p.product_id, p.code, " + "s.sizedefinition_id , s.code, f.finishingmethod_id , f.code, u.primaryid , sui.secondaryid " + sqlColumns
                    + "\nFROM UNIQUEITEM u left outer join secondaryuniqueitem sui on u.uniqueitem_id = sui.uniqueitem_id "
                    + leftOuterJoin.toString() + ", product p, sizedefinition s  " + sqlTables.toString() + "\nWHERE u.product_id = p.product_id and "
                    + " u.businessunit_id = " + getSession().getCurrentBusinessUnit().getID() + " and "
                    + (filter.isPersonalizedGarments() ? " u.poolitem = 2 and " : " u.poolitem = 1 and ")
                    + " u.sizedefinition_id = s.sizedefinition_id " + sqlWhere.toString();

            // Type 3 orders by wearer inventory, then by last issue date, then by item id. Process
            // type 1 sorts ascending (oldest issued first), and any other value sorts descending.
            if (filter.getFilterType() == 3)
            {
                sqlStatement += " ORDER BY unp.wearerinventory_id, uifx.lastissuedate "
                        + (filter.getProcessFlagType() == 1 ? " ASC " : " DESC ") + "          "
                        + ", u.uniqueitem_id "
                        + (filter.getProcessFlagType() == 1 ? " ASC " : " DESC ");
            }
        }
        catch (Exception e)
        {
            // On any failure the caller gets an empty string, which getCountForUniqueItemsFlag
            // treats as no statement.
            sqlStatement = "";
            ExceptionHandlerServer.handle(e);
            return sqlStatement;
        }
        finally
        {
            return sqlStatement;
        }
    }

    /**
     * Appends one condition pair per filter range, and only when both ends are set. Each pair's
     * two values are added to bindVariables in placeholder order. The department, wearer,
     * employment and function conditions refer to the aliases d, w and we;
     * getUniqueItemsCollectionExtended creates these in the personalized branch, and d also in
     * pool type 3.
     */
    private void buildWhereClauseFromFilter(UniqueItemsSelectFilter filter, List<Object> bindVariables, int iParameter, StringBuilder sqlTables,
            StringBuilder leftOuterJoin, StringBuilder sqlWhere)
    {
        // Transaction type ids that do not count as a scan for the not-scanned filter. They are
        // written into a NOT IN list as literals, so they add no bind values.
        String[] excludedScans = { "0", "41", "43", "77", "78", "79", "80", "81", "82", "83", "87" };
        if (filter.getFromDepartment() != null && filter.getToDepartment() != null)
        {
            sqlWhere.append(" and d.departmentnumber >=? and d.departmentnumber <=? ");
            bindVariables.add(Long.valueOf(filter.getFromDepartment().getNumber()));
            iParameter++;
            bindVariables.add(Long.valueOf(filter.getToDepartment().getNumber()));
            iParameter++;
        }
        if (filter.getFromWearer() != null && filter.getToWearer() != null)
        {
            sqlWhere.append(" and w.wearernumber >=? and w.wearernumber <=? ");
            bindVariables.add(Long.valueOf(filter.getFromWearer().getWearerNumber()));
            iParameter++;
            bindVariables.add(Long.valueOf(filter.getToWearer().getWearerNumber()));
            iParameter++;
        }
        // Employment sequence numbers are primitives, so a value below 1 means the range is not
        // set.
        if (filter.getFromEmployment() >= 1 && filter.getToEmployment() >= 1)
        {
            sqlWhere.append(" AND we.SEQUENCENUMBER >=? and  we.SEQUENCENUMBER <=?");
            bindVariables.add(filter.getFromEmployment());
            iParameter++;
            bindVariables.add(filter.getToEmployment());
            iParameter++;
        }
        if (filter.getFromFunction() != null && filter.getToFunction() != null)
        {
            sqlTables.append(" , wearerfunction wf ");
            sqlWhere.append(" and we.wearerfunction_id = wf.wearerfunction_id and " + " wf.code >= ? and " + " wf.code <= ? ");
            bindVariables.add(filter.getFromFunction().getCode());
            iParameter++;
            bindVariables.add(filter.getToFunction().getCode());
            iParameter++;
        }
        if (filter.getFromProduct() != null && filter.getToProduct() != null)
        {
            sqlWhere.append(" and p.code >= ? and p.code <= ? ");
            bindVariables.add(filter.getFromProduct().getCode());
            iParameter++;
            bindVariables.add(filter.getToProduct().getCode());
            iParameter++;
        }
        if (filter.getFromSize() != null && filter.getToSize() != null)
        {
            sqlWhere.append(" and s.code >= ? and s.code <= ? ");
            bindVariables.add(filter.getFromSize().getCode());
            iParameter++;
            bindVariables.add(filter.getToSize().getCode());
            iParameter++;
        }
        // With a finishing method range, f is inner-joined through the table list and filtered by
        // code. Without a range it is left outer joined, so items lacking a finishing method still
        // match. Either way, alias f exists for the f.finishingmethod_id and f.code columns in the
        // main select.
        if (filter.getFromFinishingMethod() != null && filter.getToFinishingMethod() != null)
        {
            sqlTables.append(" , finishingmethod f ");
            sqlWhere.append(" and u.finishingmethod_id = f.finishingmethod_id and  f.code >= ? and f.code <= ? ");
            bindVariables.add(filter.getFromFinishingMethod().getCode());
            iParameter++;
            bindVariables.add(filter.getToFinishingMethod().getCode());
            iParameter++;
        }
        else
        {
            leftOuterJoin.append(" left outer join finishingmethod f on u.finishingmethod_id = f.finishingmethod_id ");
        }
        //DATE AND WASHES
        if (filter.getFilterType() == 2)
        {
            // A negative wash count means the range is not set. For example, 0 to 0 keeps only
            // items whose washestotal is zero.
            if (filter.getFromNrOfWashes() >= 0 && filter.getToNrOfWashes() >= 0)
            {
                sqlWhere.append(" and u.washestotal >= ? and u.washestotal <= ? ");
                bindVariables.add(filter.getFromNrOfWashes());
                iParameter++;
                bindVariables.add(filter.getToNrOfWashes());
                iParameter++;
            }
            // Keeps items that had no scan inside the from-to period, apart from the excluded
            // transaction types, and whose last scan date lies on or before "from", on or after
            // "to", or is null. Four values are bound in placeholder order: from and to for the
            // scan subquery, then from and to again for lastscandate.
            if (filter.getNotScannedFrom() != null && filter.getNotScannedTo() != null)
            {
                sqlWhere.append(" and ((select count(1)  from scan " + " where scan.uniqueitem_link_id = u.uniqueitem_id and "
                        + " scan.scantimestamp >= ? and scan.scantimestamp <= ?  ");
                if (excludedScans != null && excludedScans.length > 0)
                {
                    sqlWhere.append(" and scan.transactiontype_ID not in (");
                    // Writes every id except the last with a trailing comma, then the last id
                    // without one, so the list reads " 0, 41, ..., 87" and has no dangling comma.
                    for (int i = 0; i < excludedScans.length - 1; i++)
                        sqlWhere.append(" " + excludedScans[i] + ",");
                    sqlWhere.append(" " + excludedScans[excludedScans.length - 1]);
                    sqlWhere.append(") ");
                }
                sqlWhere.append(") = 0" + " and " + "(u.lastscandate <= ?" + " OR " + "u.lastscandate >= ?" + " OR "
                        + "u.lastscandate is null))");

                bindVariables.add(filter.getNotScannedFrom());
                iParameter++;
                bindVariables.add(filter.getNotScannedTo());
                iParameter++;
                bindVariables.add(filter.getNotScannedFrom());
                iParameter++;
                bindVariables.add(filter.getNotScannedTo());
                iParameter++;
            }
            if (filter.getIssueDateFrom() != null && filter.getIssueDateTo() != null)
            {
                // Alias uf is used so it does not clash with uifx, which type 3 adds; the two
                // filter types never apply together.
                sqlTables.append(" , uniqueitemfixedinfo uf ");
                sqlWhere.append(" and u.uniqueitem_id = uf.uniqueitem_id and " + "uf.lastissuedate >= ? and uf.lastissuedate <= ? ");
                bindVariables.add(filter.getIssueDateFrom());
                iParameter++;
                bindVariables.add(filter.getIssueDateTo());
                iParameter++;
            }
            if (filter.getFlagDateFrom() != null && filter.getFlagDateTo() != null)
            {
                // Joins the item's flag rows and keeps items whose flag from getFlagToBeRemoved
                // started within the range. Three values are bound: from, to and that flag id.
                sqlTables.append(" , uniqueitemflag uif ");
                sqlWhere.append(" and u.uniqueitem_id = uif.uniqueitem_id and  " + "uif.startdate >= ? and uif.startdate <= ? and "
                        + " uif.FLAG_ID = ? ");
                bindVariables.add(filter.getFlagDateFrom());
                iParameter++;
                bindVariables.add(filter.getFlagDateTo());
                iParameter++;
                bindVariables.add(filter.getFlagToBeRemoved().getID());
                iParameter++;
            }
            if (filter.getDateInactiveFrom() != null && filter.getDateInactiveTo() != null)
            {
                // Uses the wearer alias w, so it only applies together with the personalized join.
                sqlWhere.append(" and w.dateinactive >=? and w.dateinactive <=? ");
                bindVariables.add(filter.getDateInactiveFrom());
                iParameter++;
                bindVariables.add(filter.getDateInactiveTo());
                iParameter++;
            }
        }
    }

    @Override
    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity)
            throws ServerArchipelException
    {
        // Default for callers that are not in-scan.
        return updateUniqueItemFlagWhenReplaced(replacementWorkOrderLineID, replacementWorkOrderID, quantity, false);
    }

    @Override
    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan)
            throws ServerArchipelException
    {
        // Defaults the start-rent mode to 1 and the start-rent date to today. Mode 1 lets
        // shouldUpdateFlagStartDateForReplace move the flag start date.
        return updateUniqueItemFlagWhenReplaced(replacementWorkOrderLineID, replacementWorkOrderID, quantity, inscan,
                1, new Date(System.currentTimeMillis()));
    }

    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan,
            int startRentFrom, Date startRentDate) throws ServerArchipelException
    {
        // Runs with the start rent fixed when the work order was generated and without removing
        // automatic flag 20 beforehand.
        return updateUniqueItemFlagWhenReplaced(replacementWorkOrderLineID, replacementWorkOrderID, quantity, inscan, startRentFrom,
                startRentDate, false, false);
    }

    @Override
    public Set<Long> removeUniqueItemFlagWhenReplaced(long issuedByWorkOrderID, long workOrderLineID, int quantity, boolean cancelWO)
            throws ServerArchipelException

    {
        // Collects the items on a replacement work order line, or on the whole work order when
        // workOrderLineID is -1. Unless cancelWO is set, it keeps only items whose automatic flag
        // 4 is still parked at the ABS maximum date. It takes the oldest-issued quantity items (-1
        // means all), deletes their automatic flag 20 rows and returns their distinct wearer
        // inventory ids. An empty set comes back when either automatic flag is missing, when
        // nothing matches, or when the first query fails.
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        List<Long> uniqueItemIDs = new ArrayList<Long>();
        Set<Long> wearerInventoryIDs = new HashSet<Long>();
        ResultSet rs = null;
        // the flag we are going to remove from those Items
        Flag autoShowReplacementFlag = getAutoFlag(20);
        if (autoShowReplacementFlag == null)
            return wearerInventoryIDs;
        // the flag we are going to check for the Uniqueitemflags with start date in the future

        Flag autoReplacement = getAutoFlag(4);
        if (autoReplacement == null)
            return wearerInventoryIDs;
        try
        {
            String sqlStatement = "select UP.UNIQUEITEM_ID, \t\t\t\tUP.WEARERINVENTORY_ID "
                    + "  from UNIQUEITEMNONPOOL UP, " + "\t\t\t\tWORKORDER WO, " + "\t\t\t\tWORKORDERLINE WL, "
                    + "\t\t\t\tUNIQUEITEMFIXEDINFO INF " + (!cancelWO ? ", UNIQUEITEMFLAG UF " : "") + "where UP.REPLACEMENTWORKORDERLINE_ID = "
                    + "WL.WORKORDERLINE_ID " + "\t and WO.WORKORDER_ID = WL.WORKORDER_ID " + (workOrderLineID == -1 ? "and WO.WORKORDER_ID = ? "
                    : "and WL.WORKORDERLINE_ID = ? ") + "\t and INF.UNIQUEITEM_ID = UP.UNIQUEITEM_ID "
                    + (!cancelWO ? "and UF.UNIQUEITEM_ID = UP.UNIQUEITEM_ID " : "") + (!cancelWO ? "and UF.FLAG_ID = ? " : "")
                    + (!cancelWO ? "and UF.STARTDATE =  ? " : "") + "order by INF.LASTISSUEDATE, INF.UNIQUEITEM_ID ";

            stmt = con.prepareStatement(sqlStatement);
            // Slot 1 takes the line id when it is positive and the work order id otherwise. Slots
            // 2 and 3 exist only when the UNIQUEITEMFLAG join is present, that is, when cancelWO
            // is false.
            if (workOrderLineID > 0)
                stmt.setLong(1, workOrderLineID);
            else
                stmt.setLong(1, issuedByWorkOrderID);
            if (!cancelWO)
            {
                stmt.setLong(2, autoReplacement.getID());
                stmt.setDate(3, ABSDateUtils.getABSMaxDate());
            }
            rs = stmt.executeQuery();
            // Stops at the quantity limit. For example, quantity 2 with five matches takes the
            // first two rows, which are the earliest LASTISSUEDATE values because of the ORDER BY.
            for (int noOfItemsReplaced = 0; rs.next() && (quantity == -1 || noOfItemsReplaced < quantity); noOfItemsReplaced++)
            {
                uniqueItemIDs.add(rs.getLong(1));
                wearerInventoryIDs.add(rs.getLong(2));
            }

            stmt.close();
            // Nothing to delete. Returning here also avoids building an IN list with no
            // placeholders.
            if (uniqueItemIDs.isEmpty())
                return wearerInventoryIDs;

            // remove the flag from those items
            sqlStatement = "delete from UNIQUEITEMFLAG UF " + " where UF.FLAG_ID = ? "
                    + "\t\tand UF.UNIQUEITEM_ID in  (" + getParams(uniqueItemIDs.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, autoShowReplacementFlag.getID());
            for (int j = 0; j < uniqueItemIDs.size(); j++)
            {
                stmt.setLong(j + 2, uniqueItemIDs.get(j));
            }
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return wearerInventoryIDs;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return wearerInventoryIDs;
    }

    @Override
    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan,
            int startRentFrom, Date startRentDate, boolean detStartRentNotAtMomentOfGenerationWO, boolean removeUniqueItemFlagBeforeReplacement)
            throws ServerArchipelException
    {
        // Activates automatic flag 4 on items selected for replacement. It picks up to quantity
        // items (-1 means all) from the replacement line, or from the work order when the line id
        // is -1, ordered oldest-issued first. For each item it may set the start date of flag 4
        // and of automatic flag 32, and raises the wearer inventory's quantity to be returned for
        // replacement. Afterwards it may delete automatic flag 20 from the items it updated. The
        // return value is the number of items processed, which is also returned after an error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        // get the autoflag for replacement
        Flag autoReplacementFlag = getAutoFlag(4);
        if (autoReplacementFlag == null)
        {
            // There is no flag for replacement.
            return 0;
        }
        Date currentDate = Date.valueOf(LocalDate.now());
        Timestamp currentTime = Timestamp.valueOf(LocalDateTime.now());
        long startRentFromOrig = startRentFrom;
        // When the start rent is determined later, the work order's own start-rent value replaces
        // the argument for the SQL and bindings below. startRentFromOrig keeps the argument, which
        // still decides updateFlagStartDate.
        if (detStartRentNotAtMomentOfGenerationWO)
        {
            if (replacementWorkOrderID > 0)
                startRentFrom = pdWorkOrder.getStartRentForWorkOrderID(replacementWorkOrderID);
        }
        boolean updateFlagStartDate = shouldUpdateFlagStartDateForReplace(detStartRentNotAtMomentOfGenerationWO ? startRentFromOrig : startRentFrom);
        // Evaluated once, before the loop, so the same decision applies to every item.
        boolean shouldBeRemoved = shouldRemoveFlagForReplace(startRentFrom, startRentDate, detStartRentNotAtMomentOfGenerationWO,
                removeUniqueItemFlagBeforeReplacement);

        // the scanned damaged flag gets the same start date as the replacement flag
        Flag autoScannedDamagedFlag = getAutoFlag(32);

        int noOfItemsReplaced = 0;
        ArrayList<Long> arrayUIFlagsToBeRemoved = new ArrayList<Long>();
        try
        {
            String sqlStatement = "select UNIQUEITEMNONPOOL.UNIQUEITEM_ID, UNIQUEITEMNONPOOL.WEARERINVENTORY_ID, WORKORDER.ACTIVATEREPLACEMENTFLAG\n"
                    + "from UNIQUEITEMNONPOOL, UNIQUEITEMFIXEDINFO, UNIQUEITEMFLAG, WORKORDERLINE, WORKORDER\n"
                    + "where UNIQUEITEMNONPOOL.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID\n"
                    + "and WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID\n"
                    + (replacementWorkOrderLineID == -1 ? "and WORKORDER.WORKORDER_ID = ?\n" : "and WORKORDERLINE.WORKORDERLINE_ID = ?\n");

            // For callers that are not in-scan, only work orders with activatereplacementflag
            // other than 1 and 3 qualify, or those with value 3 whose STARTRENTFROM equals
            // startRentFrom. That value is written into the SQL as a literal number.
            if (!inscan)
            {
                sqlStatement += "and ((WORKORDER.ACTIVATEREPLACEMENTFLAG <> 3"
                        + "\n\t\t\t\tand WORKORDER.ACTIVATEREPLACEMENTFLAG <> 1" + "\t\t\t) or (WORKORDER.ACTIVATEREPLACEMENTFLAG = 3"
                        + "\n\tand WORKORDER.STARTRENTFROM = " + startRentFrom + ") )\n";
            }
            else if (detStartRentNotAtMomentOfGenerationWO)
            {
                // In-scan with a deferred start rent: the start-rent test is evaluated on the
                // literal. For example, startRentFrom 2 makes "2 not in (2, 3)" false, so only
                // work orders with activatereplacementflag other than 1 and 3 pass. An in-scan
                // call without a deferred start rent adds no activatereplacementflag condition at
                // all.
                sqlStatement += "and ((WORKORDER.ACTIVATEREPLACEMENTFLAG <> 3"
                        + "\n\t\t\t\tand WORKORDER.ACTIVATEREPLACEMENTFLAG <> 1" + "\t\t\t) or (WORKORDER.ACTIVATEREPLACEMENTFLAG = 3"
                        + " and\n" + startRentFrom + " not in (2, 3) ))\n";
            }
            // When automatic flag 20 is to be removed first, the flag's start date must equal the
            // bound date (the ABS maximum date). Otherwise any start date on or after the bound
            // date qualifies.
            sqlStatement += "and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and\n"
                    + "UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and\n" + "UNIQUEITEMFLAG.FLAG_ID = ?\n" + "and UNIQUEITEMFLAG.STARTDATE "
                    + (removeUniqueItemFlagBeforeReplacement ? "= ?\n" : " >= ?\n") + "order by UNIQUEITEMFIXEDINFO.LASTISSUEDATE, UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, replacementWorkOrderLineID != -1 ? replacementWorkOrderLineID : replacementWorkOrderID);
            stmt.setLong(2, autoReplacementFlag.getID());
            // The bound date is chosen by getUniqueItemFlagStartDateForReplace: the ABS maximum
            // date when removing beforehand, the start-rent date for a deferred start rent in mode
            // 4, and today otherwise.
            stmt.setDate(3, getUniqueItemFlagStartDateForReplace(startRentDate, detStartRentNotAtMomentOfGenerationWO && startRentFrom == 4, removeUniqueItemFlagBeforeReplacement));
            rs = stmt.executeQuery();

            // Both update statements are prepared once and rebound for each item inside the loop.
            stmt2 = getStmtUpdateUniqueItemFlagForReplace(con);

            stmt3 = getStmtUpdateWearerInventoryForReplace(con);

            // Row count of the last automatic flag 32 update. A non-zero value stops
            // activateReplacementFlagWhenReplace from raising the return quantity.
            int resultUpdateDamagedFlag = 0;
            for (; rs.next() && (quantity == -1 || noOfItemsReplaced < quantity); noOfItemsReplaced++)
            {
                long uniqueItemToBeReplacedID = rs.getLong(1);
                int activateReplacementFlag = rs.getInt(3);
                // The flag start date is moved when the work order's activatereplacementflag is 2
                // or when the start-rent mode allows it; see shouldUpdateFlagStartDateForReplace.
                if (activateReplacementFlag == 2 || updateFlagStartDate)
                {
                    // update the start date of the Item flag
                    bindDataOnStatement(startRentFrom, startRentDate, detStartRentNotAtMomentOfGenerationWO, stmt2, autoReplacementFlag, currentDate,
                            currentTime, uniqueItemToBeReplacedID, activateReplacementFlag);
                    stmt2.execute();
                    // Only items whose flag date was actually updated are queued for the automatic
                    // flag 20 delete.
                    if (shouldBeRemoved)
                    {
                        arrayUIFlagsToBeRemoved.add(uniqueItemToBeReplacedID);
                    }
                    if (autoScannedDamagedFlag != null)
                    {
                        // Same statement rebound with flag 32 in slot 5. executeUpdate returns 0
                        // when the item has no flag 32 row.
                        bindDataOnStatement(startRentFrom, startRentDate, detStartRentNotAtMomentOfGenerationWO, stmt2, autoScannedDamagedFlag,
                                currentDate, currentTime, uniqueItemToBeReplacedID, activateReplacementFlag);
                        resultUpdateDamagedFlag = stmt2.executeUpdate();
                    }
                }
                // Runs for every selected row, including rows whose flag date was not updated, so
                // the wearer inventory can be raised even then.
                activateReplacementFlagWhenReplace(stmt3, resultUpdateDamagedFlag, rs.getLong(2), activateReplacementFlag);
            }
            // The collected items are deleted in one statement after the loop, and only under the
            // conditions checked in deleteUniqueItemFlagWhenReplaced.
            deleteUniqueItemFlagWhenReplaced(arrayUIFlagsToBeRemoved, removeUniqueItemFlagBeforeReplacement);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return noOfItemsReplaced;
        }
        finally
        {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmt2);
            DbUtils.close(stmt3);
        }
        return noOfItemsReplaced;
    }

    private PreparedStatement getStmtUpdateWearerInventoryForReplace(Connection con) throws SQLException
    {
        // Adds one to the quantity to be returned for replacement each time it runs. Slots: 1
        // timestamp, 2 user, 3 wearer inventory.
        String sqlStatement = "update WEARERINVENTORY set QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, TIMESTAMP = ?, SYSTEMUSER_ID = ?\n"
                + "where WEARERINVENTORY_ID = ?";
        return con.prepareStatement(sqlStatement);
    }

    private PreparedStatement getStmtUpdateUniqueItemFlagForReplace(Connection con) throws SQLException
    {
        // Slots: 1 start date, 2 timestamp, 3 user, 4 unique item, 5 flag. bindDataOnStatement
        // fills them in this order.
        String sqlStatement = "update UNIQUEITEMFLAG set STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?\n"
                + "where UNIQUEITEM_ID = ? and FLAG_ID = ?";
        return con.prepareStatement(sqlStatement);
    }

    private boolean shouldRemoveFlagForReplace(int startRentFrom, Date startRentDate, boolean detStartRentNotAtMomentOfGenerationWO,
            boolean removeUniqueItemFlagBeforeReplacement)
    {
        // True only when removing automatic flag 20 beforehand, when startRentFrom is not 3, and
        // when at least one of these holds: the start rent was fixed at generation, the mode is
        // not 4, or compareSQLDates of the start-rent date against today gives 0 or less. For
        // example, a deferred mode-4 start whose comparison with today is positive yields false.
        return (removeUniqueItemFlagBeforeReplacement
                && (!detStartRentNotAtMomentOfGenerationWO || startRentFrom != 4
                || ABSDateUtils.compareSQLDates(startRentDate, Date.valueOf(LocalDate.now())) <= 0)) && startRentFrom != 3;
    }

    private boolean shouldUpdateFlagStartDateForReplace(long startRentFromCalculated)
    {
        // False for start-rent values 0, 2 and 3, true for any other value. The default overload
        // passes 1, so it gets true; mode 4 also gives true.
        return (startRentFromCalculated != 0L) && (startRentFromCalculated != 3L)
                && (startRentFromCalculated != 2L);
    }

    private Date getUniqueItemFlagStartDateForReplace(Date startRentDate, boolean useStartRentDate, boolean removeUniqueItemFlagBeforeReplacement)
    {
        // Checked first, so removing beforehand wins over a deferred start-rent date.
        if (removeUniqueItemFlagBeforeReplacement)
            return ABSDateUtils.getABSMaxDate();
        if (useStartRentDate)
            return startRentDate;
        return Date.valueOf(LocalDate.now());
    }

    private void activateReplacementFlagWhenReplace(PreparedStatement stmt3, int resultUpdateDamagedFlag, long wearerInventoryID,
            int activateReplacementFlag) throws SQLException
    {
        // raise the quantity to be returned for replacement, unless the damaged flag was updated for the item
        if (activateReplacementFlag != 3 && resultUpdateDamagedFlag == 0)
        {
            stmt3.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt3.setLong(2, getSession().getSysUserProfile().getID());
            stmt3.setLong(3, wearerInventoryID);
            stmt3.execute();
        }
    }

    private void bindDataOnStatement(int startRentFrom, Date startRentDate, boolean detStartRentNotAtMomentOfGenerationWO,
            PreparedStatement statement, Flag autoReplacementFlag, Date currentDate, Timestamp currentTime, long uniqueItemToBeReplacedID,
            int activateReplacementFlag) throws SQLException
    {
        // Work orders with activatereplacementflag 2 always get today. Otherwise a deferred mode-4
        // start rent uses the chosen start-rent date, and everything else uses today. The
        // autoReplacementFlag parameter receives either flag 4 or flag 32.
        if (activateReplacementFlag == 2)
            statement.setDate(1, currentDate);
        else
        {
            // use the chosen start rent date when the start rent is determined later
            if (detStartRentNotAtMomentOfGenerationWO && startRentFrom == 4)
                statement.setDate(1, startRentDate);
            else
                statement.setDate(1, currentDate);
        }
        statement.setTimestamp(2, currentTime);
        statement.setLong(3, getSession().getSysUserProfile().getID());
        statement.setLong(4, uniqueItemToBeReplacedID);
        statement.setLong(5, autoReplacementFlag.getID());
    }

    private void deleteUniqueItemFlagWhenReplaced(ArrayList<Long> arrayUIFlagsToBeRemoved, boolean removeUniqueItemFlagBeforeReplacement)
            throws ServerArchipelException
    {
        // Deletes automatic flag 20 from the given items. This happens only when the caller
        // removes it beforehand, the list is not empty, and the RAREPLACEMENTAUTORETURN setting is
        // 0. Without automatic flag 20 configured, nothing is deleted.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtDelete = null;
        Flag autoShowReplacementFlag = getAutoFlag(20);
        if (autoShowReplacementFlag == null)
        {
            return;
        }
        try
        {
            if (removeUniqueItemFlagBeforeReplacement && !arrayUIFlagsToBeRemoved.isEmpty()
                    && systemSettingsAndModulesMgr.getIntSettingValue("RAREPLACEMENTAUTORETURN") == 0)
            {
                String sqlStatementDelete = "delete from UNIQUEITEMFLAG UF\n" + "where UF.FLAG_ID = ?\n" + "and UF.UNIQUEITEM_ID in  ("
                        + getParams(arrayUIFlagsToBeRemoved.size()) + ")";
                stmtDelete = con.prepareStatement(sqlStatementDelete);
                stmtDelete.setLong(1, autoShowReplacementFlag.getID());
                for (int j = 0; j < arrayUIFlagsToBeRemoved.size(); j++)
                {
                    // Flag id in slot 1, so the jth item goes into slot j + 2.
                    stmtDelete.setLong(j + 2, arrayUIFlagsToBeRemoved.get(j));
                }
                stmtDelete.executeUpdate();
            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmtDelete);
        }
    }

    @Override
    public List<UniqueItemFlag> loadAllForWEB(long uiID, WebLanguagesDTO languages) throws ServerArchipelException
    {
        // Loads the item's web-visible flags: FLAGTYPE 1 and USEINWEBAPPLICATION 'Y'. Each flag
        // gets a code, one description and the automatic-flag markers. The result is null if the
        // statement fails before the list is created, and a possibly partial list if a later read
        // fails.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<UniqueItemFlag> al = null;
        try
        {
            // The description subselect comes before the WHERE clause, so its two placeholders
            // take slots 1 and 2 (web user language, then plant language) and the unique item id
            // takes slot 3. min(selectable) is null when the flag has no automaticflag row.
            String sqlStatement = "select UIF.FLAG_ID, UIF.STARTDATE, UIF.FREETEXTITEM, FLAG.CODE, "
                    // the multilanguage descriptions
                    + (getCFsDescriptionSubSelectForWeb("UIF.FLAG_ID", "FLAG")
                            // the automatic flag information: selectable
                            + " ," + "(select min(selectable) from automaticflag where " + "automaticflag.flag_id = FLAG.flag_id)\n")
                    + "from UNIQUEITEMFLAG UIF, FLAG where UIF.UNIQUEITEM_ID = ? and UIF.FLAG_ID = FLAG.FLAG_ID "
                    + "and FLAG.FLAGTYPE = 1 and FLAG.USEINWEBAPPLICATION = 'Y' ";
            int max_idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(max_idx++, languages.getWebUserLanguageID());
            stmt.setLong(max_idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(max_idx, uiID);
            rs = stmt.executeQuery();
            // getFetchSize is only the driver's fetch hint, used here as an initial capacity; the
            // list still grows as needed.
            al = new ArrayList<UniqueItemFlag>(rs.getFetchSize());
            while (rs.next())
            {
                UniqueItemFlag flag = new UniqueItemFlag(rs.getLong(1));
                flag.setStartDate(rs.getDate(2));
                flag.setFreeText(rs.getString(3));
                flag.setCode(rs.getString(4));
                String description = rs.getString(5);
                // The description is stored with kind 'X' and no language, because the subselect
                // has already chosen the language.
                flag.addDescription(new DescriptionObject('X', null, description));
                String selectable = rs.getString(6);
                // A null min(selectable) means the flag is not automatic. A non-null value marks
                // it automatic, and not selectable only when the value is "N".
                if (!rs.wasNull())
                {
                    flag.setAutoFlag(true);
                    flag.setAutoNotSelectableFlag("N".equals(selectable));
                }
                else
                {
                    flag.setAutoFlag(false);
                    flag.setAutoNotSelectableFlag(false);
                }
                al.add(flag);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public UniqueItemFlag getUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException
    {
        // Loads the row together with the flag master data.
        return getUniqueItemFlag(uniqueItemID, flagID, true);
    }

    @Override
    public UniqueItemFlag getUniqueItemFlag(long uniqueItemID, long flagID, boolean loadInfo) throws ServerArchipelException
    {
        // Returns null when the item has no row for this flag, or on error. With loadInfo false it
        // returns a bare UniqueItemFlag holding only the flag id, with no dates or free text. The
        // treatment type is not read here in either mode.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp " + " from UNIQUEITEMFLAG "
                    + "where UNIQUEITEM_ID = ? and " + "FLAG_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, flagID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            UniqueItemFlag uif = new UniqueItemFlag(rs.getLong(2));
            if (!loadInfo)
                return uif;
            try
            {
                // A failure to load the flag master data is reported, but the row's own columns
                // are still set and returned.
                genericLoadInfo(uif, Flag.class);
            }
            catch (ServerArchipelException sae)
            {
                ExceptionHandlerServer.handle(sae);
            }
            uif.setStartDate(rs.getDate(3));
            uif.setFreeText(rs.getString(4));
            uif.setSystemUserID(rs.getLong(5));
            uif.setTimestamp(rs.getTimestamp(6));
            return uif;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public int activateUniqueItemFlagForSubstitute(long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity)
            throws ServerArchipelException
    {
        // Moves the start date of automatic flag 12 from the ABS maximum date to today for items
        // on the substitute line, or on the whole work order when the line id is -1. Quantity -1
        // runs one bulk update and returns -1 without counting rows. Any other quantity updates
        // that many items, oldest-issued first, and returns how many were done; 0 updates nothing.
        // Without automatic flag 12 the result is 0.
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet rs = null;
        Flag autoSubstituteFlag = getAutoFlag(12);
        if (autoSubstituteFlag == null)
            return 0;
        int qtyActivated = 0;
        try
        {
            if (quantity == -1)// whole quantity
            {
                // The correlated EXISTS limits the update to flag rows of items linked to the
                // substitute line, or through workorderline to the work order. Rows whose start
                // date is not the ABS maximum date are left untouched.
                sqlStatement = "update uniqueitemflag  set startdate = ?, systemuser_id = ?, timestamp = ? "
                        + "where exists (select u.uniqueitem_id from uniqueitem u "
                        + (substituteWorkOrderLineID == -1 ? ", workorder wo, workorderline wol " : "") + "where u.uniqueitem_id = uniqueitemflag.uniqueitem_id and "
                        + (substituteWorkOrderLineID == -1 ? "u.substituteworkorderline_id = wol.workorderline_id and "
                        + "wol.workorder_id = wo.workorder_id and " + "wo.workorder_id = ?) " : "u.substituteworkorderline_id = ? ) ")
                        + " and flag_id = ? "
                        + " and startdate = ? ";
                stmt = con.prepareStatement(sqlStatement);
                int line = 1;
                stmt.setDate(line++, new Date(System.currentTimeMillis()));
                stmt.setLong(line++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(line++, new Timestamp(System.currentTimeMillis()));
                if (substituteWorkOrderLineID == -1)
                {
                    stmt.setLong(line++, substituteWorkOrderID);
                }
                else
                {
                    stmt.setLong(line++, substituteWorkOrderLineID);
                }
                stmt.setLong(line++, autoSubstituteFlag.getID());
                stmt.setDate(line++, ABSDateUtils.getABSMaxDate());
                stmt.execute();
                return -1;
            }
            sqlStatement = "select u.uniqueitem_id from uniqueitem u, uniqueitemflag uf, uniqueitemfixedinfo ui "
                    + (substituteWorkOrderLineID == -1 ? ", workorder wo, workorderline wol " : "") + "where u.uniqueitem_id = uf.uniqueitem_id and "
                    + "u.uniqueitem_id = ui.uniqueitem_id and " + "uf.flag_id =  ? and " + "uf.startdate = ? and "
                    + "u.substituteworkorderline_id =  " + (substituteWorkOrderLineID == -1
                            ? " wol.workorderline_id and " + "wol.workorder_id = wo.workorder_id and " + "wo.workorder_id = ? " : " ? ")
                    +

                    "order by ui.lastissuedate ";
            stmt2 = con.prepareStatement(sqlStatement);

            sqlStatement = "update uniqueitemflag  set startdate = ?, systemuser_id = ?, timestamp = ? "
                    + "where uniqueitem_id = ? and flag_id = ? ";

            stmt3 = con.prepareStatement(sqlStatement);

            int line = 1;
            stmt2.setLong(line++, autoSubstituteFlag.getID());
            stmt2.setDate(line++, ABSDateUtils.getABSMaxDate());
            if (substituteWorkOrderLineID == -1)
            {
                stmt2.setLong(line++, substituteWorkOrderID);
            }
            else
            {
                stmt2.setLong(line++, substituteWorkOrderLineID);
            }
            rs = stmt2.executeQuery();
            long id = -1;
            // Each item is updated separately so the count can stop at quantity. For example,
            // quantity 3 with five waiting items activates the three with the earliest last issue
            // date.
            for (; rs.next() && qtyActivated < quantity; qtyActivated++)
            {
                id = rs.getLong(1);
                line = 1;
                stmt3.setDate(line++, new Date(System.currentTimeMillis()));
                stmt3.setLong(line++, getSession().getSysUserProfile().getID());
                stmt3.setTimestamp(line++, new Timestamp(System.currentTimeMillis()));
                stmt3.setLong(line++, id);
                stmt3.setLong(line++, autoSubstituteFlag.getID());
                stmt3.execute();
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
                if (stmt2 != null)
                    stmt2.close();
                if (stmt3 != null)
                    stmt3.close();
                DbUtils.close(rs);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return qtyActivated;
    }


    @Override
    public int updateUniqueItemFlagWhenSubstitute(long workOrderLineID, int quantity) throws ServerArchipelException
    {
        // Moves automatic flag 12 from the ABS maximum date to today for up to quantity items on
        // one substitute line (-1 means all), oldest-issued first. It returns how many items were
        // updated, or 0 when automatic flag 12 is not configured.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        // get the autoflag for substitute
        Flag autoSubstituteFlag = getAutoFlag(12);
        if (autoSubstituteFlag == null)
        {
            // There is no flag for substitute.
            return 0;
        }

        int noOfItems = 0;
        try
        {
            // TRUNC on both sides compares only the day part, so a stored start date with a time
            // part still matches the maximum date.
            String sqlStatement = "SELECT UNIQUEITEM.UNIQUEITEM_ID " + "FROM UNIQUEITEM ,  UNIQUEITEMFIXEDINFO "
                    + ",UNIQUEITEMFLAG WHERE UNIQUEITEM.SUBSTITUTEWORKORDERLINE_ID = ? AND  "
                    + "UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID AND  " + "UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID AND  "
                    + "UNIQUEITEMFLAG.FLAG_ID = ? AND TRUNC(UNIQUEITEMFLAG.STARTDATE) = TRUNC(?) "
                    + "ORDER BY UNIQUEITEMFIXEDINFO.LASTISSUEDATE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            stmt.setLong(2, autoSubstituteFlag.getID());
            stmt.setDate(3, ABSDateUtils.getABSMaxDate());
            rs = stmt.executeQuery();
            sqlStatement = "UPDATE UNIQUEITEMFLAG SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
                    + "WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?";
            stmt2 = con.prepareStatement(sqlStatement);
            for (; rs.next() && (quantity == -1 || noOfItems < quantity); noOfItems++)
            {
                long uniqueItemToBeReplacedID = rs.getLong(1);
                stmt2.setDate(1, new Date(System.currentTimeMillis()));
                stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmt2.setLong(3, getSession().getSysUserProfile().getID());
                stmt2.setLong(4, uniqueItemToBeReplacedID);
                stmt2.setLong(5, autoSubstituteFlag.getID());
                stmt2.execute();
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
                if (stmt2 != null)
                    stmt2.close();
                DbUtils.close(rs);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return noOfItems;
    }

    @Override
    public void createUniqueItemFlagWhenMakeCOG(List<Long> wiList, long flagID, Date invoiceDate) throws ServerArchipelException
    {

        // Nothing to do for a null or empty list.
        if (wiList == null || wiList.size() < 1)
            return;
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            conn = Transaction.getConnection();

            // For one wearer inventory, adds the flag with the invoice date as start date to every
            // non-pool item charged for loss ('Y'). NOT EXISTS skips items that already have this
            // flag, so repeated runs do not create duplicates. The flag id is bound twice, in slot
            // 1 for the value and slot 6 for the check.
            String sqlInsert = "insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) "
                    + " select uinp.uniqueitem_id, ?, ?, ?, ? " + " \tfrom uniqueitemnonpool uinp, uniqueitem ui "
                    + " \twhere ui.uniqueitem_id = uinp.uniqueitem_id and "
                    + "         uinp.wearerinventory_id = ? and uinp.chargedforloss = 'Y' and "
                    + "         not exists (select uif.uniqueitem_id from uniqueitemflag uif "
                    + " \t\t\t \t\t\t\t\t\t\twhere uif.uniqueitem_id = ui.uniqueitem_id and "
                    + "                           uif.flag_id = ?)";

            Iterator<Long> it = wiList.iterator();
            while (it.hasNext())
            {
                // Each wearer inventory gets its own prepared statement, which is closed at the
                // end of its iteration.
                stmt = conn.prepareStatement(sqlInsert);
                long wiID = it.next();
                stmt.setLong(1, flagID);
                stmt.setDate(2, invoiceDate);
                stmt.setLong(3, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                stmt.setLong(5, wiID);
                stmt.setLong(6, flagID);

                stmt.executeUpdate();
                DbUtils.close(stmt);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void removeUniqueItemFlag(long uniqueItemID, long uifID) throws ServerArchipelException
    {
        // Deletes one item/flag pair with the REMOVE statement; uifID is the flag id. Unlike
        // base-class removal, this does not run actionsBeforeRemove.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, uifID);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void createUniqueItemFlagWhenForReplacedItems(long lossChargeInvoiceLineID, long flagID, Date invoiceDate) throws ServerArchipelException
    {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            conn = Transaction.getConnection();
            // Adds the flag, with the invoice date as start date, to every item whose fixed info
            // points to the given loss-charge invoice line. Items that already have the flag are
            // skipped.
            stmt = conn.prepareStatement("insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) "
                    + " select uifi.uniqueitem_id, ?, ?, ?, ? " + " \tfrom uniqueitemfixedinfo uifi " + " \twhere uifi.losschargeinvoiceline_id = ? and "
                    + "         not exists (select uif.uniqueitem_id from uniqueitemflag uif "
                    + " \t\t\t \t\t\t\t\t\t\twhere uif.uniqueitem_id = uifi.uniqueitem_id and "
                    + "                           uif.flag_id = ?)");

            stmt.setLong(1, flagID);
            stmt.setDate(2, invoiceDate);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, lossChargeInvoiceLineID);
            stmt.setLong(6, flagID);
            stmt.executeUpdate();

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(long packingNoteID, Date deliveryDate) throws ServerArchipelException
    {

        // Runs when a packing note is processed. Each delivered item, together with the work order
        // that issued it, picks one waiting replaced item whose automatic flag 4 is still at the
        // ABS maximum date. That item's flag start is set to the delivery date and its wearer
        // inventory's return quantity goes up by one. Old wearer inventories that are fully
        // replaced are closed. Completed lines may mark further items, and at the end automatic
        // flag 20 is deleted from every marked item. Nothing happens when automatic flag 4 is not
        // configured.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtFlag = null;
        PreparedStatement stmtWI = null;
        PreparedStatement stmtRemoveFlag = null;
        PreparedStatement stmtExtraReplacedItems = null;
        PreparedStatement stmtCheckIssuedItems = null;
        PreparedStatement stmtUpdateWearerInvDateInactive = null;
        PreparedStatement stmtVerifyReplacementOfEntireWI = null;
        ResultSet rs = null;
        // get the autoflag for replacement
        Flag autoReplacementFlag = getAutoFlag(4);
        if (autoReplacementFlag == null)
        {
            return;
        }
        // Status ids are looked up once from the application cache by type and code.
        long uiStatusInCirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
        long woCompletedID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
        long woCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());

        try
        {
            stmtFlag = conn.prepareStatement(
                    "UPDATE UNIQUEITEMFLAG  SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?");
            stmtWI = conn.prepareStatement("UPDATE WEARERINVENTORY  SET QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1,      "
                    + "TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE WEARERINVENTORY_ID = ? ");

            // Returns circulating inventory minus quantity to be returned for the old wearer
            // inventory behind the work order that issued the delivered item. Only work orders
            // with the completed status, or the cancelled status with some quantity filled, count,
            // and only while that inventory's inactive date is after the delivery date.
            stmtVerifyReplacementOfEntireWI = conn
                    .prepareStatement("select  WI.CIRCINVENTORY  - WI.QTYTOBERETURNEDREPLACEMENT  " + " FROM WEARERINVENTORY WI  "
                            + " WHERE WI.WEARERINVENTORY_ID in         (select wol.oldwearerinventory_id           " + "from workorder         wo,       "
                            + "          issuehistory      ih,                 uniqueitem        ui,                 uniqueitemnonpool uinp,    "
                            + "             workorderline     wol,                 wearerinventory   wi2          "
                            + "where wo.workorder_id = ih.workorder_id   " + "         and ih.uniqueitem_link_id = ui.uniqueitem_id   "
                            + "         and (wo.status_id = ? or " + "                (wo.status_id = ? and wol.quantityfilled > 0)) "
                            + "           and wo.activatereplacementflag = ?     " + "        and ui.uniqueitem_id = uinp.uniqueitem_id"
                            + "   and ui.uniqueitem_id = ?         " + "   and wol.workorder_id = wo.workorder_id    "
                            + "    and wi2.wearerinventory_id = wol.oldwearerinventory_id     " + "    and wi2.dateinactive > ?) ");

            // Uses the same subquery and bind order as the check above. It sets the inactive date
            // of that old wearer inventory to the delivery date.
            stmtUpdateWearerInvDateInactive = conn.prepareStatement("update wearerinventory wi " + "   set wi.dateinactive = ?, "
                    + "wi.systemuser_id = ?, wi.timestamp = ? "

                    + " where wi.wearerinventory_id in        (select wol.oldwearerinventory_id "
                    + "          from workorder         wo,                 issuehistory      ih,"
                    + "                 uniqueitem        ui,                 uniqueitemnonpool uinp,                 workorderline     wol,                 wearerinventory   wi2         "
                    + " where wo.workorder_id = ih.workorder_id           " + "  and ih.uniqueitem_link_id = ui.uniqueitem_id           "
                    + "          and (wo.status_id = ? or                (wo.status_id = ? and wol.quantityfilled > 0))            "
                    + "and wo.activatereplacementflag = ?           " + "      and ui.uniqueitem_id = uinp.uniqueitem_id                    "
                    + "              and ui.uniqueitem_id = ?           " + "             and wol.workorder_id = wo.workorder_id           "
                    + "              and wi2.wearerinventory_id = wol.oldwearerinventory_id"
                    + "         and wi2.dateinactive > ?) ");

            int i = 1;
            // Candidate pairs of a delivered item and a replaced item. The issuing work order must
            // match on reason code trigger, activatereplacementflag and start-rent limit, and on
            // product, size and finishing of the replacement line. The replaced item's automatic
            // flag 4 must still be at the maximum date. Rows are grouped by delivered item,
            // oldest-issued replaced item first. The literals 6, 3 and 2 fill those three work
            // order tests.
            stmt = conn.prepareStatement(
                    "select  ds.uniqueitem_link_id, replUINP.Uniqueitem_Id, replUINP.Wearerinventory_Id, replUIFI.Lastissuedate, replUINP.Replacementworkorderline_Id, "
                            + "(replWOL.QUANTITYORDERED - replWOL.QUANTITYFILLED - replWOL.QUANTITYCANCELLED) "
                            + "from deliveryscan        ds, uniqueitemfixedinfo issueUIFI, workorder           replWO, reasoncode          rc, workorderline       "
                            + "replWOL, uniqueitemflag      replUIF, uniqueitemnonpool   replUINP, uniqueitemfixedinfo replUIFI where ds.packingnote_id = ? "
                            + "and issueUIFI.Uniqueitem_Id = ds.uniqueitem_link_id " + "and issueUIFI.Issuedbyworkorder_Id = replWO.Workorder_Id "
                            + "and replWO.reasoncode_id = rc.reasoncode_id and rc.inventorytrigger = ? "
                            + "and replWO.activatereplacementflag = ? and replWO.startrentfrom <= ? "
                            // join the workorderline and uniqueitemflag
                            + "and replWOL.Workorder_Id = replWO.Workorder_Id and replWOL.Product_Link_Id = ds.product_link_id and "
                            + "replWOL.Sizedefinition_Link_Id = ds.sizedefinition_link_id and replWOL.Finishingmethod_Id = ds.finishingmethod_id "
                            + "and replUINP.Replacementworkorderline_Id = replWOL.Workorderline_Id and replUIF.Uniqueitem_Id = replUINP.Uniqueitem_Id "
                            + "and replUIF.Flag_Id = ? and replUIF.startdate = ? and replUINP.Uniqueitem_Id = replUIFI.Uniqueitem_Id "
                            + "order by ds.uniqueitem_link_id , replUIFI.Lastissuedate asc ");
            stmt.setLong(i++, packingNoteID);
            stmt.setInt(i++, 6);
            stmt.setInt(i++, 3);
            stmt.setInt(i++, 2);
            stmt.setLong(i++, autoReplacementFlag.getID());
            Date dt = ABSDateUtils.getABSMaxDate();
            stmt.setDate(i++, dt);
            rs = stmt.executeQuery();
            long prevIssueID = -1;
            long issuedID = -1;
            long replacedID = -1, wiID = -1;
            ArrayList replacedIDs = new ArrayList();
            ArrayList replWOLIDs = new ArrayList();
            Long id = null;
            while (rs.next())
            {
                issuedID = rs.getLong(1);
                replacedID = rs.getLong(2);
                wiID = rs.getLong(3);
                long replWOL = rs.getLong(5);
                // The open quantity (ordered minus filled minus cancelled) is 0 or less once the
                // line is fully handled. Such lines are collected once each for the extra-garment
                // pass below.
                boolean replWOLcompleted = rs.getInt(6) <= 0;
                Long wolID = replWOL;
                if (replWOLcompleted && !replWOLIDs.contains(wolID))
                    replWOLIDs.add(wolID);
                // Picks one replaced item per delivered item. Example: delivered item A has
                // candidates R1 and R2, but R1 was already taken by an earlier delivered item. The
                // code skips R1 and leaves prevIssueID unchanged, so R2 is taken and prevIssueID
                // becomes A, and any later rows for A are ignored.
                if (prevIssueID != issuedID)
                {
                    id = replacedID;
                    if (!replacedIDs.contains(id))
                    {
                        stmtFlag.setDate(1, deliveryDate);
                        stmtFlag.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
                        stmtFlag.setLong(4, replacedID);
                        stmtFlag.setLong(5, autoReplacementFlag.getID());
                        stmtFlag.executeUpdate();

                        stmtWI.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                        stmtWI.setLong(2, getSession().getSysUserProfile().getID());
                        stmtWI.setLong(3, wiID);
                        stmtWI.executeUpdate();
                        replacedIDs.add(id);
                        prevIssueID = issuedID;
                    }
                }
                // Runs for every row, not only for the rows where an item was picked, so an
                // inventory that just reached zero is closed as soon as possible.
                int index = 1;
                stmtVerifyReplacementOfEntireWI.setLong(index++, woCompletedID);
                stmtVerifyReplacementOfEntireWI.setLong(index++, woCancelledID);
                stmtVerifyReplacementOfEntireWI.setInt(index++, 3);
                stmtVerifyReplacementOfEntireWI.setLong(index++, issuedID);
                stmtVerifyReplacementOfEntireWI.setDate(index++, deliveryDate);
                ResultSet rsWI = stmtVerifyReplacementOfEntireWI.executeQuery();
                if (rsWI.next())
                {
                    // Zero means every circulating item of the old inventory is now due back for
                    // replacement.
                    if (rsWI.getInt(1) == 0) // all issued items are replaced
                    {
                        index = 1;
                        stmtUpdateWearerInvDateInactive.setDate(index++, deliveryDate);
                        stmtUpdateWearerInvDateInactive.setLong(index++, getSession().getSysUserProfile().getID());
                        stmtUpdateWearerInvDateInactive.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

                        stmtUpdateWearerInvDateInactive.setLong(index++, woCompletedID);
                        stmtUpdateWearerInvDateInactive.setLong(index++, woCancelledID);
                        stmtUpdateWearerInvDateInactive.setInt(index++, 3);
                        stmtUpdateWearerInvDateInactive.setLong(index++, issuedID);
                        stmtUpdateWearerInvDateInactive.setDate(index++, deliveryDate);
                        stmtUpdateWearerInvDateInactive.executeUpdate();
                    }
                }
                rsWI.close();
            }
            // treat the case when the tech has filled a garment (or more) rather then the one replaced
            if (!replWOLIDs.isEmpty())
            {
                Iterator wolIt = replWOLIDs.iterator();
                // For a completed line, counts in-circulation items that are not customer owned
                // and not free extras. These items sit in the same wearer employment's other
                // wearer inventories for the line's product, size and finishing. The count is
                // reduced by the line's ordered minus cancelled quantity. Zero or more means at
                // least as many garments were issued as were ordered.
                String sqlCheckIssuedItems = "SELECT COUNT(A.UNIQUEITEM_ID)- MAX(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) "
                        + "  FROM WORKORDER         WO, " + "       WORKORDERLINE     WOL, " + "       WEARERINVENTORY   WI, "
                        + "       UNIQUEITEM        A, " + "       UNIQUEITEMNONPOOL B " + " WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID "
                        + "   AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID " + "   AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID "
                        + "   AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID "
                        + "   AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID "
                        + "   AND WI.WEARERINVENTORY_ID <> WOL.OLDWEARERINVENTORY_ID " + "   and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID "
                        + "   AND B.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " + "   AND A.STATUS_ID = ? " + "   AND A.CUSTOMEROWNED = ? "
                        + "   AND B.FREEEXTRAGARMENT <> ? " + "   AND WOL.WORKORDERLINE_ID = ?";
                stmtExtraReplacedItems = conn.prepareStatement("SELECT   UINP.UNIQUEITEM_ID, WOL.OLDWEARERINVENTORY_ID, UF.STARTDATE, WOL.QUANTITYORDERED- WOL.QUANTITYCANCELLED QTY "
                        + "  FROM UNIQUEITEMNONPOOL UINP, " + "       WORKORDERLINE     WOL, " + "       WEARERINVENTORY   WI, "
                        + "       UNIQUEITEMFLAG    UF, FLAG F " + " WHERE UINP.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
                        + "   AND WI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID " + "   AND WI.MAXINVENTORY = 0 "
                        + "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED = 0 "
                        + "   AND UINP.UNIQUEITEM_ID = UF.UNIQUEITEM_ID " + "   AND UF.FLAG_ID  = F.FLAG_ID " + "   AND F.FLAG_ID = ? "
                        + "   AND UF.STARTDATE = ? " + "   AND UINP.REPLACEMENTWORKORDERLINE_ID = ? " + "ORDER BY UF.STARTDATE");
                stmtCheckIssuedItems = conn.prepareStatement(sqlCheckIssuedItems);
                while (wolIt.hasNext())
                {
                    i = 1;
                    long wolId = (Long) wolIt.next();
                    stmtCheckIssuedItems.setLong(i++, uiStatusInCirc);
                    stmtCheckIssuedItems.setString(i++, "N");
                    stmtCheckIssuedItems.setString(i++, "Y");
                    stmtCheckIssuedItems.setLong(i++, wolId);
                    // The previous result set is closed before rs is reused.
                    DbUtils.close(rs);
                    rs = stmtCheckIssuedItems.executeQuery();
                    // COUNT and MAX without GROUP BY always produce exactly one row, so no check
                    // is made before reading.
                    rs.next();
                    int noNotIssued = rs.getInt(1);
                    i = 1;
                    if (noNotIssued >= 0)
                    {
                        // Marks the items on that line whose old inventory has maximum 0 and whose
                        // flag 4 is still at the maximum date. Each gets the delivery date and a
                        // return-quantity increment, the same as in the main loop.
                        stmtExtraReplacedItems.setLong(i++, autoReplacementFlag.getID());
                        stmtExtraReplacedItems.setDate(i++, dt);
                        stmtExtraReplacedItems.setLong(i++, wolId);
                        rs = stmtExtraReplacedItems.executeQuery();
                        while (rs.next())
                        {
                            replacedID = rs.getLong(1);
                            wiID = rs.getLong(2);
                            // mark these items as them being replacement
                            stmtFlag.setDate(1, deliveryDate);
                            stmtFlag.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                            stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
                            stmtFlag.setLong(4, replacedID);
                            stmtFlag.setLong(5, autoReplacementFlag.getID());
                            stmtFlag.executeUpdate();

                            stmtWI.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                            stmtWI.setLong(2, getSession().getSysUserProfile().getID());
                            stmtWI.setLong(3, wiID);
                            stmtWI.executeUpdate();
                            replacedIDs.add((Long) replacedID);
                        }
                    }
                }
            }
            // remove the flag from the replaced unique items
            if (replacedIDs.isEmpty())
                return;
            Flag autoReplacement = getAutoFlag(20);
            if (autoReplacement == null)
                return;
            // The condition helper gets the number of ids, and the ids are bound from slot 2
            // onward after the flag id.
            stmtRemoveFlag = conn
                    .prepareStatement("delete\n" + "from uniqueitemflag uf\n" + "where uf.flag_id = ?\n" + "and "
                            + prepareConditionsForSqlInSplitted("uf.uniqueitem_id", replacedIDs.size()));
            stmtRemoveFlag.setLong(1, autoReplacement.getID());
            for (int j = 0; j < replacedIDs.size(); j++)
            {
                stmtRemoveFlag.setLong(j + 2, (Long) replacedIDs.get(j));
            }
            stmtRemoveFlag.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtFlag);
            DbUtils.close(stmtWI);
            DbUtils.close(stmtRemoveFlag);
            DbUtils.close(stmtExtraReplacedItems);
            DbUtils.close(stmtCheckIssuedItems);
            DbUtils.close(stmtUpdateWearerInvDateInactive);
            DbUtils.close(stmtVerifyReplacementOfEntireWI);
        }
    }

    @Override
    public void createOrUpdateUniqueItemFlagForPLPC(long customer_ID, long prodID, long fmID, long sdID, Date flagStartDate)
            throws ServerArchipelException
    {

        // Sets automatic flag 17, with the given start date, on the items of a customer's wearers
        // that have the given product and finishing method. A size id other than -1 narrows this
        // to one size. Existing rows run first and only get the new start date, then the insert
        // adds the flag to the remaining items; NOT EXISTS keeps the insert from duplicating rows
        // just updated.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            long flag_id = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(17L);

            String sqlUpdate = " UPDATE UNIQUEITEMFLAG " + "SET STARTDATE = ?, TIMESTAMP = ? , SYSTEMUSER_ID = ? "
                    + "  WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id"
                    + "      from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif , uniqueitem u"
                    + "     where w.customer_id  = ? and w.wearer_id = we.wearer_id and "
                    + "     we.weareremployment_id = ui.weareremployment_id  and " + "     ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? and "
                    + "     u.uniqueitem_id = ui.uniqueitem_id and " + "     u.product_id = ? and u.finishingmethod_id = ? ";

            if (sdID != -1)
            {
                sqlUpdate += " and u.sizedefinition_id = ? ) ";
            }
            else
            {
                sqlUpdate += " )";
            }

            sqlUpdate += " and flag_id = ? ";

            stmt = conn.prepareStatement(sqlUpdate);

            stmt.setDate(1, flagStartDate);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, customer_ID);
            stmt.setLong(5, flag_id);
            stmt.setLong(6, prodID);
            stmt.setLong(7, fmID);
            // The size placeholder exists only for a real size id, so the closing flag id moves
            // from slot 8 to slot 9.
            if (sdID != -1)
            {
                stmt.setLong(8, sdID);
                stmt.setLong(9, flag_id);
            }
            else
            {
                stmt.setLong(8, flag_id);
            }

            stmt.executeUpdate();

            sqlUpdate = "insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) "
                    + "   select ui.uniqueitem_id, ?, ?, ?, ? "

                    + " from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitem u "
                    + "  where w.customer_id  = ? and w.wearer_id = we.wearer_id and " + "     we.weareremployment_id = ui.weareremployment_id  and "
                    + "     u.uniqueitem_id = ui.uniqueitem_id and " + "     u.product_id = ? and u.finishingmethod_id = ? ";

            if (sdID != -1)
            {
                sqlUpdate += " and u.sizedefinition_id = ?  ";
            }
            sqlUpdate += " and not exists(select uif.uniqueitem_id " + " from uniqueitemflag uif "
                    + "       where ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? )";

            // The update statement is closed before the insert reuses the variable.
            DbUtils.close(stmt);

            stmt = conn.prepareStatement(sqlUpdate);

            stmt.setLong(1, flag_id);
            stmt.setDate(2, flagStartDate);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, customer_ID);
            stmt.setLong(6, prodID);
            stmt.setLong(7, fmID);
            if (sdID != -1)
            {
                stmt.setLong(8, sdID);
                stmt.setLong(9, flag_id);
            }
            else
            {
                stmt.setLong(8, flag_id);
            }

            stmt.executeUpdate();

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void removeUniqueItemFlagForPLPC(long customerID, long prodID, long fmID, long sdID) throws ServerArchipelException
    {

        // Counterpart of createOrUpdateUniqueItemFlagForPLPC: deletes automatic flag 17 from the
        // same item set. The size placeholder exists only when sdID is not -1, which moves the
        // final flag id from slot 5 to slot 6.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(17L);

            String sqlDelete = " delete from uniqueitemflag" + " WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id "
                    + "         from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif , uniqueItem u "
                    + "        where w.customer_id  = ? and w.wearer_id = we.wearer_id and "
                    + "               we.weareremployment_id = ui.weareremployment_id  and "
                    + "               ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? and"
                    + "               u.uniqueitem_id = ui.uniqueitem_id and " + "               u.product_id = ? and u.finishingmethod_id = ? ";

            if (sdID != -1)
            {
                sqlDelete += " and u.sizedefinition_id = ? ) ";
            }
            else
            {
                sqlDelete += " )";
            }

            sqlDelete += " and flag_id = ? ";

            stmt = conn.prepareStatement(sqlDelete);
            stmt.setLong(1, customerID);
            stmt.setLong(2, flagID);
            stmt.setLong(3, prodID);
            stmt.setLong(4, fmID);
            if (sdID != -1)
            {
                stmt.setLong(5, sdID);
                stmt.setLong(6, flagID);
            }
            else
            {

                stmt.setLong(5, flagID);
            }

            stmt.executeUpdate();

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void createOrUpdateUniqueItemFlag(long customer_ID, Date flagStartDate) throws ServerArchipelException
    {
        // Customer-wide form for automatic flag 18; wearer -1 means every wearer of the customer.
        long flag_id = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(18L);
        createOrUpdateUniqueItemFlag(customer_ID, -1, flag_id, flagStartDate);
    }

    @Override
    public void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate) throws ServerArchipelException
    {
        // Without free text; the update then writes null into FREETEXTITEM.
        createOrUpdateUniqueItemFlag(customer_ID, wearer_id, flag_id, flagStartDate, null);
    }

    @Override
    public void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText)
            throws ServerArchipelException
    {
        // Without an employment restriction.
        createOrUpdateUniqueItemFlag(customer_ID, wearer_id, flag_id, flagStartDate, freeText, null);
    }

    @Override
    public void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText, ArrayList changedEmployments)
            throws ServerArchipelException
    {
        // -1 is checked before any SQL runs, and the call only logs and returns.
        if (flag_id == -1)
        {
            logger.error("createOrUpdateUniqueItemFlag called with a wrong flag_id: " + flag_id);
            return;
        }
        // Upserts the flag for the non-pool items of a customer's wearers. A wearer id other than
        // -1 limits this to one wearer, and a non-null changedEmployments list limits it to those
        // employment ids. Existing rows get the new start date and free text, and items lacking
        // the flag get a new row. This method calls Transaction.commit itself after an update that
        // changed rows and after the insert, and Transaction.rollback on failure.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement(
                    " UPDATE UNIQUEITEMFLAG " + "SET STARTDATE = ?, TIMESTAMP = ? , SYSTEMUSER_ID = ? , FREETEXTITEM = ? "
                            + "  WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " + "     from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif "
                            + "      where w.customer_id  = ? and w.wearer_id = we.wearer_id and " + (changedEmployments != null
                                    ? "we.weareremployment_id in (" + getParams(changedEmployments.size()) + ") and " : "")
                            + " we.weareremployment_id = ui.weareremployment_id  and "

                            + (wearer_id != -1 ? " w.wearer_id = ? and " : " ") + "          "
                            + " ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? ) "

                            + "           and flag_id = ? ");

            // Bind order follows the optional parts of the text. For example, two employments and
            // a wearer give: 1 date, 2 timestamp, 3 user, 4 text, 5 customer, 6 and 7 employments,
            // 8 wearer, 9 flag in the subquery, 10 flag in the outer filter.
            int idx = 1;
            stmt.setDate(idx++, flagStartDate);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setString(idx++, freeText);
            stmt.setLong(idx++, customer_ID);
            if (changedEmployments != null)
            {
                // The list elements must be Long. A different type raises ClassCastException here,
                // which the catch handles with a rollback.
                for (int i = 0; i < changedEmployments.size(); i++)
                    stmt.setLong(idx++, (Long) changedEmployments.get(i));
            }
            if (wearer_id != -1)
            {
                stmt.setLong(idx++, wearer_id);
            }
            stmt.setLong(idx++, flag_id);
            stmt.setLong(idx++, flag_id);
            int rows = stmt.executeUpdate();
            if (rows > 0)
                Transaction.commit();
            DbUtils.close(stmt);
            stmt = conn.prepareStatement("insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp, freetextitem) "
                    + "   select ui.uniqueitem_id, ?, ?, ?, ?, ?" + "  from wearer w, weareremployment we, uniqueitemnonpool ui" + "  where w.customer_id  = ? and w.wearer_id = we.wearer_id and "
                    + (changedEmployments != null ? "we.weareremployment_id in (" + getParams(changedEmployments.size()) + ") and " : "")
                    + " we.weareremployment_id = ui.weareremployment_id  and "
                    + (wearer_id != -1 ? " w.wearer_id = ? and " : " ")
                    + "     not exists(select uif.uniqueitem_id " + " from uniqueitemflag uif "
                    + "       where ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? )");
            idx = 1;
            stmt.setLong(idx++, flag_id);
            stmt.setDate(idx++, flagStartDate);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setString(idx++, freeText);
            stmt.setLong(idx++, customer_ID);

            if (changedEmployments != null)
            {
                for (int i = 0; i < changedEmployments.size(); i++)
                    stmt.setLong(idx++, (Long) changedEmployments.get(i));
            }
            if (wearer_id != -1)
            {
                stmt.setLong(idx++, wearer_id);
            }
            stmt.setLong(idx++, flag_id);
            rows = stmt.executeUpdate();
            Transaction.commit();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            Transaction.rollback();
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void removeUniqueItemFlag(long customer_ID) throws ServerArchipelException
    {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Deletes automatic flag 18 from the non-pool items of every wearer of the customer;
            // the flag id fills both the subquery slot and the outer filter slot.
            long flagId = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(18L);

            stmt = conn.prepareStatement(
                    "delete from uniqueitemflag" + " WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " + "         from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif "
                            + "            where w.customer_id  = ? and w.wearer_id = we.wearer_id and "
                            + "                   we.weareremployment_id = ui.weareremployment_id  and "
                            + "                   ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? ) " + "                   and flag_id = ? ");
            stmt.setLong(1, customer_ID);
            stmt.setLong(2, flagId);
            stmt.setLong(3, flagId);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateUniqueItemFlagForWS(UniqueItemFlag uif) throws ServerArchipelException
    {
        // Writes the object's start date and free text to its existing row, keyed by unique item
        // id and flag id. A null free text clears the column. If the update finds no row, a
        // NO_DATA_FOUND exception is raised and handled here, not passed to the caller.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmtFlag = null;
        try
        {
            stmtFlag = conn.prepareStatement(
                    "UPDATE UNIQUEITEMFLAG  SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?, FREETEXTITEM = ?  WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?");
            stmtFlag.setDate(1, uif.getStartDate());
            stmtFlag.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
            stmtFlag.setString(4, uif.getFreeText());
            stmtFlag.setLong(5, uif.getUniqueItemID());
            stmtFlag.setLong(6, uif.getID());
            stmtFlag.executeUpdate();
            int rows = stmtFlag.executeUpdate();
            if (rows == 0)
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                if (stmtFlag != null)
                {
                    stmtFlag.close();
                }
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void removeUniqueItemFlagForFlag(long uniqueItemId, long flagId) throws ServerArchipelException
    {

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Deletes one item/flag pair and logs the number of rows removed. Unlike
            // removeUniqueItemFlag, it uses its own SQL, not REMOVE.
            stmt = conn.prepareStatement("delete uniqueitemflag ui\n" + "where ui.uniqueitem_id = ? \n" + "and ui.flag_id = ? ");
            stmt.setLong(1, uniqueItemId);
            stmt.setLong(2, flagId);
            int rows = stmt.executeUpdate();
            logger.debug("deleted " + rows + "from  UNIQUEITEMFLAG ( having flagId = " + flagId + " ) ");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException
    {
        // Returns the distinct treatment types on the item's flags as TreatmentType objects that
        // hold only their id. The item id is concatenated into the SQL as a number. A failure
        // returns the types read so far.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList treatmentTypes = new ArrayList();
        TreatmentType tt = null;
        try
        {
            stmt = conn.prepareStatement(
                    "select distinct treatmenttype_id from uniqueitemflag where uniqueitem_id = " + uniqueItemID + " and treatmenttype_id is not null");
            rs = stmt.executeQuery();
            while (rs.next())
            {
                tt = new TreatmentType(rs.getLong(1));
                treatmentTypes.add(tt);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return treatmentTypes;
    }

    @Override
    public void removeForTreatmentTypeIDs(long uniqueItemID, ArrayList toBeRemoved) throws ServerArchipelException
    {
        // A null or empty list returns before any SQL is built, so "in ()" is never produced.
        if (toBeRemoved == null || toBeRemoved.isEmpty())
            return;
        StringBuffer str = new StringBuffer();
        int j = toBeRemoved.size();
        // Builds a comma-separated id list; for example [3, 5] becomes "3,5". The elements must be
        // Long, and this cast runs outside the try, so a wrong type reaches the caller.
        for (int i = 0; i < j; i++)
        {
            str.append(((Long) toBeRemoved.get(i)).longValue());
            if (i < j - 1)
                str.append(",");
        }
        PreparedStatement stmt = null;
        try
        {
            Connection conn = Transaction.getConnection();
            stmt = conn.prepareStatement(
                    "delete from uniqueitemflag where uniqueitem_id = " + uniqueItemID + " and treatmenttype_id in (" + str.toString() + ")");
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void deleteUPUCRemovableFlags(long uniqueItemID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Deletes the item's flags that may be removed for dialog code "OutScan", compared
            // without regard to case. nvl takes the current plant's option when one with remove
            // 'Y' exists, and otherwise the general flag option. A flag row is deleted when the
            // chosen value is 'Y'.
            String sqlString = "delete from uniqueitemflag uif\n" + " where uif.uniqueitem_id = ?\n" + "   and 'Y' = upper(nvl((select pfo.remove\n"
                    + "                         from plantflagoptions pfo, dialogs d\n" + "                        where pfo.plant_id = ?\n"
                    + "                          and pfo.remove = 'Y'\n" + "                          and pfo.dialog_id = d.dialog_id\n"
                    + "                          and upper(d.code) = upper(?)\n" + "                          and pfo.flag_id = uif.flag_id),\n" + "                       \n"
                    + "                       (select fo.remove\n" + "                          from flagoptions fo, dialogs d\n"
                    + "                         where fo.remove = 'Y'\n" + "                           and fo.dialog_id = d.dialog_id\n"
                    + "                           and upper(d.code) = upper(?)\n" + "                           and fo.flag_id = uif.flag_id)))";
            stmt = con.prepareStatement(sqlString);
            int index = 1;
            stmt.setLong(index++, uniqueItemID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setString(index++, "OutScan");
            stmt.setString(index++, "OutScan");
            stmt.executeUpdate();
        }

        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getFreeTextReplacementFlagFutureDate(long uiID) throws ServerArchipelException
    {
        // Returns the free text of automatic flag 4 when its start date is after today and the
        // item does not carry automatic flag 20 at all. It returns null when either automatic flag
        // is missing, when no row matches, or on error; only the first row is read.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Flag autoShowReplacementFlag = getAutoFlag(4);
        if (autoShowReplacementFlag == null)
            return null;
        Flag autoShowBeforeReplacementFlag = getAutoFlag(20);
        if (autoShowBeforeReplacementFlag == null)
            return null;
        Date today = new Date(System.currentTimeMillis());

        try
        {
            String sqlStatement = " select uf.freetextitem \n" + "from uniqueitemflag uf\n" + "where uf.uniqueitem_id = ? \n"
                    + "and uf.flag_id = ? and uf.startdate > ? and"
                    + " not exists (select 1 from uniqueitemflag uflag where uflag.uniqueitem_id = uf.uniqueitem_id "
                    + " and uflag.flag_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uiID);
            stmt.setLong(2, autoShowReplacementFlag.getID());
            stmt.setDate(3, today);
            stmt.setLong(4, autoShowBeforeReplacementFlag.getID());

            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getString(1);
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

    @Override
    public ArrayList<RepairPointerInfo> getAllRepairPointers(SelectionCriteria selections) throws ServerArchipelException
    {
        // Lists the item's repair pointers, with repair type code and a description in the session
        // language, ordered by sequence number and then code. The item id comes from the
        // "uniqueItemID" selection criterion and stays -1 when that criterion is absent.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RepairPointerInfo> allRepairPointer = new ArrayList<RepairPointerInfo>();
        try
        {
            String sqlStatement = "select rp.front, " + "       rt.repairtype_id, " + "       rt.code, " + "       rp.sequencenumber, " + ""
                    + getCFsDescriptionSubSelect("rt.repairtype_id", "repairtype", "" + getSession().getCurrentLanguage().getID()) + " "
                    + " from repairpointer rp, repairtype rt " + " where rp.uniqueitem_id = ? " + "   and rp.repairtype_id = rt.repairtype_id " + " order by rp.sequencenumber, rt.code";
            stmt = con.prepareStatement(sqlStatement);
            long uniqueItemId = -1;
            SelectionCriteria.ConditionObject co = selections.getConditionForField("uniqueItemID");
            if (co != null)
                uniqueItemId = (Long) co.value;
            stmt.setLong(1, uniqueItemId);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                int index = 1;
                RepairPointerInfo repairPointer = new RepairPointerInfo();
                // The front column is "Y" for front; any other value, including null, gives false.
                repairPointer.setFront("Y".equals(rs.getString(index++)));

                repairPointer.setRepairType(new RepairType(rs.getLong(index++)));
                repairPointer.getRepairType().setCode(rs.getString(index++));
                repairPointer.setSequence(rs.getInt(index++));
                repairPointer.getRepairType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                genericLoadInfo(repairPointer.getRepairType());
                allRepairPointer.add(repairPointer);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return allRepairPointer;
    }

    @Override
    public boolean existsAutomaticFlagForUnique(int automaticFlag, long uniqueItem_ID) throws ServerArchipelException
    {
        // True when the item has any flag linked to the given automatic-flag id. No match or an
        // error gives false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select af.flag_id\n" + "  from uniqueitemflag uiqf, flag f, automaticflag af \n" + " where uiqf.flag_id = f.flag_id \n"
                    + "   and af.flag_id = f.flag_id \n" + "   and af.automaticflag_id =? \n" + "   and uiqf.uniqueitem_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, automaticFlag);
            stmt.setLong(2, uniqueItem_ID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;

    }

    @Override
    public void removeUniqueItemFlagsForWearerInv(long wearerInventoryId, long flagId) throws ServerArchipelException
    {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Deletes one flag from every unique item held on the given wearer inventory.
            stmt = conn.prepareStatement("DELETE FROM UNIQUEITEMFLAG UF WHERE UF.UNIQUEITEM_ID IN "
                    + "(SELECT UI.UNIQUEITEM_ID FROM UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP "
                    + "WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID AND UINP.WEARERINVENTORY_ID = ?) "
                    + " AND UF.FLAG_ID = ? ");
            stmt.setLong(1, wearerInventoryId);
            stmt.setLong(2, flagId);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean existsFlagForUniqueItem(long flagID, long uniqueItem_ID) throws ServerArchipelException
    {
        // True when the item has a row for this flag and that flag exists in FLAG. No match or an
        // error gives false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select uiqf.*\n" + "  from uniqueitemflag uiqf, flag f\n" + " where uiqf.flag_id = f.flag_id\n"
                    + "   and uiqf.uniqueitem_id = ?\n" + "   and uiqf.flag_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItem_ID);
            stmt.setLong(2, flagID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;

    }

    @Override
    public void addUniqueItemFlagRA(long uniqueItem_ID, long flagID, Date startDate, String freeTextItem) throws ServerArchipelException
    {
        // Plain insert without a treatment type. An error such as an existing item/flag pair is
        // handled here and does not reach the caller.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try
        {
            String sqlStatement = "INSERT INTO UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp) "
                    + "VALUES (?, ?, ?, ?, ?, ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItem_ID);
            stmt.setLong(2, flagID);
            stmt.setDate(3, startDate);
            stmt.setString(4, freeTextItem);
            stmt.setLong(5, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getStartDateForUniqueItemAutomaticFlag(int automaticFlagID, long uniqueItemID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // Start date of the item's flag linked to the given automatic flag, read as text with
            // getString; the text form of the date comes from the JDBC driver. Only the first row
            // is used, and null is returned when there is none or on error.
            String sqlStatement = "select uif.startdate\n" + "  from uniqueitemflag uif, flag f, automaticflag af \n" + " where uif.flag_id = f.flag_id \n"
                    + "   and af.flag_id = f.flag_id \n" + "   and af.automaticflag_id =? \n" + "   and uif.uniqueitem_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, automaticFlagID);
            stmt.setLong(2, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                return rs.getString(1);
            }
        }
        catch (Exception exception)
        {
            ExceptionHandlerServer.handle(exception);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    private ABSResourceBundle getPutRemoveFlagsInBatchResourceBundle()
    {
        // All batch put and remove labels, including the error message for a flag that cannot be
        // saved, come from this bundle.
        return getResourceBundle("PutRemoveFlagsInBatch_Res");
    }

    @Override
    public List<ItemDispenseUIFlagDTO> getAllUniqueItemFlagsForItemDispense(long webUserId) throws ServerArchipelException
    {
        // Returns every flag on items whose related customer is linked to the web user, with the
        // start date converted to a long as the raised date. Items without a related customer are
        // not included.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ItemDispenseUIFlagDTO> uiFlags = new ArrayList<ItemDispenseUIFlagDTO>();
        try
        {
            String sqlStatement = "select distinct UIF.UNIQUEITEM_ID, UIF.FLAG_ID, UIF.STARTDATE \r\n" + "  from UNIQUEITEMFLAG UIF \r\n"
                    + " where UIF.UNIQUEITEM_ID in \r\n" + "       (select UI.UNIQUEITEM_ID \r\n" + "          from UNIQUEITEM UI \r\n"
                    + "         where UI.RELATEDCUSTOMER_ID in \r\n" + "               (select W.CUSTOMER_ID \r\n"
                    + "                  from WEBUSERCUSTOMER W \r\n" + "                 where W.WEBUSER_ID = ?))";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserId);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                ItemDispenseUIFlagDTO uiFlag = new ItemDispenseUIFlagDTO();
                uiFlag.setUniqueItemId(rs.getLong(1));
                uiFlag.setFlagId(rs.getLong(2));
                uiFlag.setRaisedDate(ABSDateUtils.fromDateToLong(rs.getDate(3)));
                uiFlags.add(uiFlag);
            }
        }
        catch (Exception exception)
        {
            ExceptionHandlerServer.handle(exception);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return uiFlags;
    }

    @Override
    public void removeFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // Deletes the flag only where it has already started (start date today or earlier) from
        // the listed items. Slots 1 and 2 hold the flag and the date, so item idx is bound to slot
        // idx + 3.
        Date today = new Date(System.currentTimeMillis());
        try
        {
            String sqlStatement = " delete from UNIQUEITEMFLAG UIF " + " where UIF.FLAG_ID = ? " + " and UIF.STARTDATE <= ? "
                    + " and UIF.UNIQUEITEM_ID in (" + getParams(uniqueItems.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, flagID);
            stmt.setDate(2, today);
            for (int idx = 0; idx < uniqueItems.size(); idx++)
                stmt.setLong(idx + 3, uniqueItems.get(idx).getID());

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }



    /*
     * (non-Javadoc)
     *
     * @see
     * obvatia.dal.scan.IPDUniqueItemFlag#getNoOfUniqueItemNonPoolForReplacementFlag(java.util.List
     * , long)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, ArrayList<Integer>> getNoOfUniqueItemNonPoolForReplacementFlag(List<WearerInventory> wiList, long autoReplacementFlagID)
            throws ServerArchipelException
    {
        // Counts flagged non-pool items per wearer inventory, leaving out items with the cached UI
        // status code 80. Every requested wearer inventory is put in the map first with an empty
        // list. One with matching items gets [non-free count, free count]; for example, three
        // flagged items with one free extra give [2, 1]. A wearer inventory without matches keeps
        // its empty list.
        long routeReturnedStatusID = appServerCache.getStatusID("UI", "80", getSession().getLocale());

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<Long, ArrayList<Integer>> noOfUniqueItemNonPoolForWI = new HashMap<>();
        try
        {
            // The first CASE counts rows whose FREEEXTRAGARMENT is anything other than 'Y',
            // including null. The second counts only 'Y'.
            String sqlStatement = " select UINP.wearerinventory_id,  \t\t\t"
                    + "count(case when UINP.FREEEXTRAGARMENT = 'Y' then null else 1 end) countNonFree,\n"
                    + "       count(case when UINP.FREEEXTRAGARMENT = 'Y' then 1 else null end) countFree\n"
                    + "  from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF, UNIQUEITEM UI\r\n" + " where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"
                    + "   and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + "   and UIF.FLAG_ID = ?\n" + "   and UI.STATUS_ID <> ?\n"
                    + "\t\tand " + prepareConditionsForSqlInSplitted("UINP.WEARERINVENTORY_ID", wiList.size()) + "\n group by UINP.wearerinventory_id\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, autoReplacementFlagID);
            stmt.setLong(idx++, routeReturnedStatusID);
            for (WearerInventory wi : wiList)
            {
                stmt.setLong(idx++, wi.getID());
                noOfUniqueItemNonPoolForWI.put(wi.getID(), new ArrayList<Integer>(2));
            }
            rs = stmt.executeQuery();
            while (rs.next())
            {
                ArrayList<Integer> quantities = noOfUniqueItemNonPoolForWI.get(rs.getLong(1));
                if (quantities != null)
                {
                    // Both counts go to fixed positions, so index 0 is always non-free and index 1
                    // free for wearer inventories found by the query.
                    quantities.add(0, rs.getInt(2));
                    quantities.add(1, rs.getInt(3));
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return noOfUniqueItemNonPoolForWI;
    }

    @Override
    protected void actionsAfterStore(UniqueItemFlag po) throws ServerArchipelException
    {
        Flag autoFlag = getAutoFlag(4);
        // The buyout start date is only updated when the buyout module is present, the flag type
        // equals that of automatic flag 4, and the start date is not the maximum date. Without
        // automatic flag 4 nothing is updated.
        if (autoFlag != null && systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && po.getFlagType() == autoFlag.getFlagType()
                && ABSDateUtils.compareSQLDates(po.getStartDate(), ABSDateUtils.getABSMaxDate()) != 0)
        {
            // The buyout bean is obtained from Main only when the conditions above hold.
            MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
            mbyoProcessing.updateUniqueMBYOStartDate(po.getID(), po.getStartDate());
        }
        // The base class's after-store handling runs after the buyout update.
        super.actionsAfterStore(po);
    }

    @Override
    public String createLostItemFlagForWearerGarments(long wearerID, long productID, long flagID, String uiFreeText) throws ServerArchipelException
    {
        // Flags the wearer's items that are in the cached UI status code 20 and held in wearer
        // inventories with circulating stock and an inactive date after today. A positive product
        // id narrows this to one product. Each item gets the flag, today as start date and the
        // given free text. The result is the wearer's full name from the first row, or null when
        // nothing matched.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        UniqueItemFlag uif = null;
        String wearerFullName = null;
        try
        {
            long statusID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());

            String sqlStatement = "select UI.UNIQUEITEM_ID, W.FULLNAME from UNIQUEITEM UI join UNIQUEITEMNONPOOL UINP on "
                    + "UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID "
                    + "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
                    + "join WEARER W on W.WEARER_ID = WE.WEARER_ID "
                    + "where WI.CIRCINVENTORY > 0 and WE.WEARER_ID = ? and UI.STATUS_ID = ? and WI.DATEINACTIVE > ? ";
            if (productID > 0)
                sqlStatement += " and UI.PRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            stmt.setLong(2, statusID);
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            if (productID > 0)
                stmt.setLong(4, productID);

            rs = stmt.executeQuery();
            while (rs.next())
            {
                uif = new UniqueItemFlag();
                uif.setUniqueItemID(rs.getLong(1));
                uif.setID(flagID);
                uif.setStartDate(new Date(System.currentTimeMillis()));
                uif.setFreeText(uiFreeText);
                if (wearerFullName == null)
                    wearerFullName = rs.getString(2);
                // Each flag goes through the base class create for a single row. An exception ends
                // the loop, and the name found so far is still returned.
                create(uif);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return wearerFullName;
    }


    /*
     * (non-Javadoc)
     *
     * @ see obvatia.dal.scan.IPDUniqueItemFlag#removeUniqueItemFlagsWhenLostItemIsFound(obvatia.
     * bl.scan.UniqueItemFlag, long)
     */
    @Override
    public void removeUniqueItemFlagsWhenLostItemIsFound(UniqueItemFlag uif, long wearerID) throws ServerArchipelException
    {
        // Deletes this flag from all of the wearer's non-pool items, but only rows whose start
        // date equals the given flag's start date. Flags of the same id set on other dates stay.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlDelete = " delete from UNIQUEITEMFLAG UIF"
                    + " where UIF.STARTDATE = ? "
                    + "  and UIF.FLAG_ID = ? "
                    + "  and UIF.UNIQUEITEM_ID in "
                    + "      (select UINP.UNIQUEITEM_ID "
                    + "          from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE "
                    + "         where WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID "
                    + "           and WE.WEARER_ID = ?)";

            stmt = conn.prepareStatement(sqlDelete);
            stmt.setDate(1, uif.getStartDate());
            stmt.setLong(2, uif.getID());
            stmt.setLong(3, wearerID);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * obvatia.dal.scan.IPDUniqueItemFlag#getWearerForUniqueItemFlag(long, long)
     */
    @Override
    public long getWearerForUniqueItemFlag(long flag, long uniqueItemID) throws ServerArchipelException
    {
        // Returns the wearer whose employment holds the flagged item, or -1 when the item lacks
        // the flag, has no employment, or on error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select WE.WEARER_ID "
                    + " from WEAREREMPLOYMENT WE, UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF"
                    + " where UINP.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID "
                    + "  and WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID "
                    + "  and UIF.FLAG_ID = ? "
                    + "  and UIF.UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, flag);
            stmt.setLong(idx++, uniqueItemID);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                return rs.getLong(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @ see
     * obvatia.dal.scan.IPDUniqueItemFlag#storeAllFlags (long, java.util.List)
     */
    @Override
    public void storeAllFlags(long uniqueItemID, List<UniqueItemFlag> uniqueItemFlags) throws ServerArchipelException
    {
        // The base class switch for logging unique-constraint exceptions is set before storeAll,
        // so it is in effect while all the flags are stored.
        setLogUniqueConstrainedException(false);

        storeAll(uniqueItemID, uniqueItemFlags);
    }

    @Override
    public void createOrUpdateUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID, Date flagStartDate)
            throws ServerArchipelException
    {
        // Same update-then-insert scheme as the PLPC method, but for automatic flag 42. Items are
        // chosen by related customer, product, finishing method and size, and only items in the
        // cached UI statuses with codes 20 and 30 qualify. Those status ids are looked up with the
        // JVM default locale instead of the session locale.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(42L);

            String sqlUpdate = "  update UNIQUEITEMFLAG\r\n" +
                    "      set STARTDATE = ?, " +
                    "timestamp = ?, " +
                    "SYSTEMUSER_ID = ?\r\n" +
                    "    where UNIQUEITEM_ID in\r\n" +
                    "          (select UI.UNIQUEITEM_ID\r\n" +
                    "             from UNIQUEITEM UI\r\n" +
                    "            where UI.RELATEDCUSTOMER_ID = ?\r\n" +
                    "              and UI.PRODUCT_ID = ?\r\n" +
                    "              and UI.FINISHINGMETHOD_ID = ?\r\n" +
                    "              and UI.STATUS_ID in (?, ?) \r\n" +
                    "              and UI.SIZEDEFINITION_ID = ?) \r\n" +
                    "      and FLAG_ID = ?";

            stmt = conn.prepareStatement(sqlUpdate);

            int idx = 1;
            stmt.setDate(idx++, flagStartDate);
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, prodID);
            stmt.setLong(idx++, fmID);
            stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
            stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
            stmt.setLong(idx++, sdID);
            stmt.setLong(idx, flagID);

            stmt.executeUpdate();

            sqlUpdate = "  insert into UNIQUEITEMFLAG\r\n" +
                    "    (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, timestamp)\r\n" +
                    "    select UI.UNIQUEITEM_ID, ?, ?, ?, ?\r\n" +
                    "      from UNIQUEITEM UI\r\n" +
                    "     where UI.RELATEDCUSTOMER_ID = ?\r\n" +
                    "       and UI.PRODUCT_ID = ?\r\n" +
                    "       and UI.FINISHINGMETHOD_ID = ?\r\n" +
                    "       and UI.STATUS_ID in (?, ?)\r\n" +
                    "       and UI.SIZEDEFINITION_ID = ?       \r\n" +
                    "       and not exists (select UIF.UNIQUEITEM_ID\r\n" +
                    "              from UNIQUEITEMFLAG UIF\r\n" +
                    "             where UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\r\n" +
                    "               and UIF.FLAG_ID = ?) ";

            // The update statement is closed before the insert is prepared in the same variable.
            DbUtils.close(stmt);

            stmt = conn.prepareStatement(sqlUpdate);

            idx = 1;
            stmt.setLong(idx++, flagID);
            stmt.setDate(idx++, flagStartDate);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, prodID);
            stmt.setLong(idx++, fmID);
            stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
            stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
            stmt.setLong(idx++, sdID);
            stmt.setLong(idx, flagID);

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void removeUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID) throws ServerArchipelException
    {

        // Removes automatic flag 42 from the same item set that
        // createOrUpdateUniqueItemServiceFlagForPLPC works on: the same customer, product,
        // finishing method, size and the two cached statuses.
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(42L);

            String sqlDelete = "  delete from UNIQUEITEMFLAG \r\n" +
                    "   where UNIQUEITEM_ID in \r\n" +
                    "         (select UI.UNIQUEITEM_ID \r\n" +
                    "            from UNIQUEITEM UI \r\n" +
                    "           where UI.RELATEDCUSTOMER_ID = ? \r\n" +
                    "             and UI.PRODUCT_ID = ? \r\n" +
                    "             and UI.FINISHINGMETHOD_ID = ? \r\n" +
                    "             and UI.STATUS_ID in (?, ?) \r\n" +
                    "             and UI.SIZEDEFINITION_ID = ?) \r\n" +
                    "     and FLAG_ID = ? ";
            stmt = conn.prepareStatement(sqlDelete);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, prodID);
            stmt.setLong(idx++, fmID);
            stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
            stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
            stmt.setLong(idx++, sdID);
            stmt.setLong(idx, flagID);
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

}

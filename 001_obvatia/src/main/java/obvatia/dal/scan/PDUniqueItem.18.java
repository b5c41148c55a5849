package obvatia.dal.scan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UniqueItem instances.
 */
@Repository //repository di spring
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{

    
    
    private IPDLabelLayout pdLabelLayout;
    

    private IPDRaggedItem pdRaggedItem;

    /**
     * Verifies if the the specified code corresponds to a ragged item.
     * @param IDCode the code to check
     * @return true if the specified code corresponds to a ragged item
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public boolean isRag(String IDCode) throws ServerArchipelException
    {
        // Passing -1 disables the business-unit filter, so any ragged item whose primary or
        // secondary ID matches counts.
        return isRag(IDCode, -1);
    }

    /**
     * Verifies if the the specified code corresponds to a ragged item.
     * @param IDCode the code to check
     * @param businessUnitID ID of a business unit
     * @return true if the specified code corresponds to a ragged item. If businessUnitID is positive, only ragged items
     * of that business unit are considered whose code is not used by a unique item of the same business unit.
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public boolean isRag(String IDCode, long businessUnitID) throws ServerArchipelException
    {
        // A ragged item was found only when an ID is returned; -1 means no match or a handled
        // error.
        return getRagItemId(IDCode, businessUnitID) > -1;
    }

    /**
     * Returns the RAGGEDITEM_ID whose primary or secondary ID equals IDCode, or -1 if there is
     * none or the query fails. A businessUnitID of zero or less searches all business units.
     */
    @Override
    public long getRagItemId(String IDCode, long businessUnitID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = Transaction.getConnection();
            String sqlStatement =
                    "select RI.RAGGEDITEM_ID\n" +
                            "  from raggeditem ri\n" +
                            " where (ri.primaryid = ? or ri.secondaryid = ?)";
            // With a positive business unit, a ragged item is skipped when the same code is
            // already in use in that unit, either as a unique item's primary ID or as a secondary
            // ID.
            if (businessUnitID > 0)
            {
                sqlStatement = sqlStatement +
                        " and ri.businessunit_id = ?\n" +
                        "   and (not exists (select 1\n" +
                        "                  from uniqueitem ui\n" +
                        "                 where ui.primaryid = ?\n" +
                        "                   and ui.businessunit_id = ?) and not exists\n" +
                        "        (select 1\n" +
                        "           from secondaryuniqueitem sui\n" +
                        "          where sui.secondaryid = ?\n" +
                        "            and sui.businessunit_id = ?))";
            }
            stmt = con.prepareStatement(sqlStatement);
            // The values must be bound in the same order as the placeholders: two codes, then BU,
            // code, BU, code, BU. For example, BU 7 and code "X" bind X, X, 7, X, 7, X, 7.
            int index = 1;
            stmt.setString(index++, IDCode);
            stmt.setString(index++, IDCode);
            if (businessUnitID > 0)
            {
                stmt.setLong(index++, businessUnitID);
                stmt.setString(index++, IDCode);
                stmt.setLong(index++, businessUnitID);
                stmt.setString(index++, IDCode);
                stmt.setLong(index++, businessUnitID);
            }
            rs = stmt.executeQuery();
            // Only the first row is read, so if several ragged items match, which ID is returned
            // depends on the database row order.
            if (!rs.next())
                return -1;
            return rs.getLong(1);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return -1;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the business unit connected with a given unique item.
     * @param IDCode ID code of the unique item to check
     * @return the business unit connected with a given unique item. Null if the unique item is not connected with any business unit.
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public BusinessUnit getConnectedBU(String IDCode) throws ServerArchipelException
    {
        return getConnectedBU(IDCode, false);
    }


    /**
     * Returns the business unit connected with a given unique item.
     * @param IDCode         ID code of the unique item to check
     * @param checkOnSecondaryID <code>true</code> if the check has to be executed only on secondary Ids, <code>false</code> otherwise
     * @return the business unit connected with a given unique item. Null if the unique item is not connected with any business unit.
     * @throws ServerArchipelException if an error occurs
     */
    public BusinessUnit getConnectedBU(String IDCode, boolean checkOnSecondaryID) throws ServerArchipelException
    {
        return getConnectedBU(IDCode, checkOnSecondaryID, false);
    }

    /**
     * Looks up the code in one of three places: the upper-cased remark of the fixed info when
     * isAMM is set, otherwise the secondary IDs, otherwise the primary IDs. Returns null if there
     * is no match or an error was handled.
     */
    @Override
    public BusinessUnit getConnectedBU(String IDCode, boolean checkOnSecondaryID, boolean isAMM) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = Transaction.getConnection();
            boolean failed = true;
            if (isAMM)
            {
                stmt = con.prepareStatement(
                        " select min(ui.businessunit_id) --+index(u XPKUNIQUEITEM) \n" +
                        "  from uniqueitemfixedinfo uif, uniqueitem ui \n" +
                        "  where uif.uniqueitem_id = ui.uniqueitem_id \n" +
                        "  and Upper(uif.remark) = ? "
                );
            }
            else if (checkOnSecondaryID)
                stmt = con.prepareStatement("select BUSINESSUNIT_ID from SECONDARYUNIQUEITEM " + " where SECONDARYID = ? ");
            else
                stmt = con.prepareStatement("select BUSINESSUNIT_ID from UNIQUEITEM where PRIMARYID = ? ");
            // retry the query as long as the database reports a deadlock
            while (failed)
            {
                try
                {
                    // The parameter is bound again on every attempt, so each retry runs the same
                    // query.
                    stmt.setString(1, IDCode);
                    rs = stmt.executeQuery();
                    failed = false;
                }
                catch (SQLException e)
                {
                    if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED)
                        continue;
                    failed = false;
                    throw e;
                }
            }
            if (!rs.next())
                return null;
            BusinessUnit bu = new BusinessUnit(rs.getLong(1));
            // A bare BusinessUnit only carries its ID; genericLoadInfo fills in the rest before it
            // is returned.
            genericLoadInfo(bu);
            return bu;
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sets a new primary ID code for the provided unique item.
     * @param id primary key of the unique item
     * @param newIDCode new ID code of the unique item
     * @param isPrimary flag indicating if the passed code is the new primary id,
     * otherwise sets the secondary id
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public void changeUniqueItemIDCode(long id, String newIDCode, boolean isPrimary) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        try
        {
            con = Transaction.getConnection();
            String sqlStatement = "";
            if (isPrimary)
                sqlStatement =
                        "UPDATE UNIQUEITEM " +
                                "SET PRIMARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE UNIQUEITEM_ID = ? ";
            else
                sqlStatement =
                        "UPDATE SECONDARYUNIQUEITEM " +
                                "SET SECONDARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, newIDCode);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, id);
            stmt.execute();
            // After a secondary ID is assigned, any ragged item that holds the same code as its
            // secondary ID has that field cleared, so the code belongs only to this unique item.
            if (!isPrimary)
            {
                long ragID = pdRaggedItem.getRaggedItemIDbySecondaryIDIfExists(newIDCode);
                if (ragID > 0)
                {
                    // The update statement is closed before the variable is reused; otherwise it
                    // would be left open, because finally closes only the last statement.
                    DbUtils.close(stmt);
                    sqlStatement = "update raggeditem r set r.secondaryid = ? where r.raggeditem_id = ?\n";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setNull(1, Types.NUMERIC);
                    stmt.setLong(2, ragID);
                    stmt.executeUpdate();
                }
            }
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

    /**
     * If the item has no SECONDARYUNIQUEITEM row, its secondary ID is left unchanged rather than
     * set to null.
     */
    @Override
    public void loadSecondaryIDInfo(UniqueItem uniqueItem) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = Transaction.getConnection();
            stmt = con.prepareStatement("SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE UNIQUEITEM_ID = ?");
            stmt.setLong(1, uniqueItem.getID());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                String secondaryID = rs.getString(1);
                uniqueItem.setSecondaryID(secondaryID);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Searches unique items first and ragged items second, in the given business unit. Returns 0
     * when neither matches. Unlike the other methods here, exceptions reach the caller.
     */
    @Override
    public long getUniqueItemLinkID(String idCode, long businessUnitID) throws Exception
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select uniqueitem_id from uniqueitem where uniqueitem.primaryid = ? and uniqueitem.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, idCode);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getLong(1);
            stmt.close();
            sqlStatement = "select raggeditem_id from raggeditem where raggeditem.primaryid = ? and raggeditem.businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, idCode);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            return rs.getLong(1);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * labelType 1 selects the code label layout and 2 the name label layout; any other value
     * returns null at once. The lookup order is wearer function, then product list per customer,
     * then customer. Only code labels fall back to the default layout.
     */
    @Override
    public LabelLayout getConfiguredLabelLayout(long customerID, long wearerFunctionID, long plpcId, int labelType) throws ServerArchipelException
    {
        if (labelType != 1 && labelType != 2)
            return null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LabelLayout labelLayout = null;
        try
        {
            con = Transaction.getConnection();
            String sqlStatement = "";
            // A wearer function ID of zero or less skips this level. A wearer function without a
            // layout of the requested type also falls through to the next level.
            if (wearerFunctionID > 0)
            {
                sqlStatement =
                        " select D.LABELLAYOUT_ID, D.CODE, D.DESCRIPTION " +
                                "  from WEARERFUNCTION A, LABELLAYOUT D " +
                                " WHERE A.WEARERFUNCTION_ID = ? AND ";
                if (labelType == 1)
                    sqlStatement += " D.LABELLAYOUT_ID = A.CODELABELLAYOUT_ID ";
                else
                    sqlStatement += " D.LABELLAYOUT_ID = A.NAMELABELLAYOUT_ID ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, wearerFunctionID);
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    int index = 1;
                    labelLayout = new LabelLayout(rs.getLong(index++));
                    labelLayout.setCode(rs.getString(index++));
                    labelLayout.setDescription(rs.getString(index++));
                    return labelLayout;
                }
            }
            // PLPC
            if (plpcId > 0)
            {
                sqlStatement =
                        " select LL.LABELLAYOUT_ID, LL.CODE, LL.DESCRIPTION " +
                                "  from PRODUCTLISTPERCUSTOMER PLPC, LABELLAYOUT LL " +
                                " WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID = ? AND ";
                if (labelType == 1)
                    sqlStatement += " LL.LABELLAYOUT_ID = PLPC.CODELABELLAYOUT_ID ";
                else
                    sqlStatement += " LL.LABELLAYOUT_ID = PLPC.NAMELABELLAYOUT_ID ";
                // The previous result set and statement are closed before the variables are
                // overwritten, so only the last pair is left for finally to close.
                DbUtils.close(rs, stmt);
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpcId);
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    int index = 1;
                    labelLayout = new LabelLayout(rs.getLong(index++));
                    labelLayout.setCode(rs.getString(index++));
                    labelLayout.setDescription(rs.getString(index++));
                    return labelLayout;
                }
            }
            // CUSTOMER
            sqlStatement = "select D.LABELLAYOUT_ID, D.CODE, D.DESCRIPTION " +
                    " from CUSTOMER A, LABELLAYOUT D" +
                    " where A.CUSTOMER_ID = ? AND ";
            if (labelType == 1)
                sqlStatement += " D.LABELLAYOUT_ID = A.CODELABELLAYOUT_ID ";
            else
                sqlStatement += " D.LABELLAYOUT_ID = A.NAMELABELLAYOUT_ID ";
            DbUtils.close(rs, stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                int index = 1;
                labelLayout = new LabelLayout(rs.getLong(index++));
                labelLayout.setCode(rs.getString(index++));
                labelLayout.setDescription(rs.getString(index++));
                return labelLayout;
            }
            // Name labels have no default, so a customer without a name layout yields null.
            if (labelType != 1)
                return null;
            // DEFAULT
            return pdLabelLayout.getDefaultLabelLayout(1);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Uses the business unit of the current session.
     */
    @Override
    public boolean addSecondaryID(long id, String newIDCode, String primaryID) throws ServerArchipelException
    {
        return addSecondaryID(id, newIDCode, primaryID, getSession().getCurrentBusinessUnit().getID());
    }

    /**
     * Adds a new secondary ID code for the provided unique item.
     *
     * @param id       primary key of the unique item
     * @param newIDCode new ID code of the unique item
     * @param primaryID primary ID code of the unique item, used to update its transactions
     * @param buID current business unit id
     * @return  true if the code is already used as secondary ID in the business unit
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public boolean addSecondaryID(long id, String newIDCode, String primaryID, long buID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsSecondaryID = false;
        try
        {
            con = Transaction.getConnection();
            String sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE secondaryid = ? and BUSINESSUNIT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, newIDCode);
            stmt.setLong(2, buID);
            rs = stmt.executeQuery();
            existsSecondaryID = rs.next();
            // An id of zero or less never inserts a row; only the later updates run.
            if (!existsSecondaryID && id > 0)
            {
                DbUtils.close(stmt);
                sqlStatement =
                        " insert into SECONDARYUNIQUEITEM " +
                                "(UNIQUEITEM_ID, BUSINESSUNIT_ID, SECONDARYID, SYSTEMUSER_ID, TIMESTAMP)" +
                                " values ( ?, ?, ?, ?, ?) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                stmt.setLong(2, buID);
                stmt.setString(3, newIDCode);
                stmt.setLong(4, getSysUserID());
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                stmt.execute();
            }
            // Clears the secondary ID of a ragged item that holds the same code, so the code no
            // longer identifies both the ragged item and the unique item.
            long ragID = pdRaggedItem.getRaggedItemIDbySecondaryIDIfExists(newIDCode);
            if (ragID > 0)
            {
                DbUtils.close(stmt);
                sqlStatement = "update raggeditem r set r.secondaryid = ? where r.raggeditem_id = ?\n";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setNull(1, Types.NUMERIC);
                stmt.setLong(2, ragID);
                stmt.executeUpdate();
            }
            // Copies the new secondary ID onto every transaction recorded under the primary ID.
            // With a null primaryID the transactions are left untouched.
            if (primaryID != null)
            {
                DbUtils.close(stmt);
                sqlStatement = "update gdtransaction gdt set gdt.secondaryid = ? where gdt.primaryid = ?\n";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setString(1, newIDCode);
                stmt.setString(2, primaryID);
                stmt.executeUpdate();
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
        return existsSecondaryID;
    }

    @Override
    public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = Transaction.getConnection();
            String sqlStatement = "";
            if (primary)
                sqlStatement = "SELECT PRIMARYID FROM UNIQUEITEM WHERE UNIQUEITEM_ID = ? ";
            else
                sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            return rs.getString(1);
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns null for a null set or a handled error. Every element must be a Long, or the cast
     * fails. The returned codes are in query order, not set order, and IDs without a row add
     * nothing.
     */
    @Override
    public ArrayList getPrimaryOrSecondaryID(Set IDs, boolean primary) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList codes = new ArrayList();
        try
        {
            if (IDs == null)
                return null;
            con = Transaction.getConnection();
            String sqlStatement = "";
            // Builds one placeholder per ID, so the binding loop below must cover the whole set in
            // its iteration order.
            String condition = prepareConditionsForSqlInSplitted("uniqueitem_id", IDs.size());
            if (primary)
                sqlStatement = "SELECT PRIMARYID FROM UNIQUEITEM WHERE " + condition;
            else
                sqlStatement = "SELECT SECONDARYID FROM SECONDARYUNIQUEITEM WHERE " + condition;
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (Object id : IDs)
                stmt.setLong(idx++, (Long) id);
            rs = stmt.executeQuery();
            while (rs.next())
                codes.add(rs.getString(1));
            return codes;
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Returns a list of all repair pointers for specified picture flag of a given unique item.
     *
     * @param uniqueItemID  primary key of the unique item
     * @param flagID        picture flag
     * @return a list of all repair pointers for specified picture flag of a given unique item
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public ArrayList getRepairPointers(long uniqueItemID, long flagID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = Transaction.getConnection();
            String sqlStatement =
                    "select RP.SEQUENCENUMBER, " +
                            "RP.XCOORDINATE, " +
                            "RP.YCOORDINATE, " +
                            "RP.FRONT, " +
                            "RP.REPAIRICON, " +
                            "RP.SYSTEMUSER_ID, " +
                            "RP.TIMESTAMP, " +
                            "RP.REPAIRTYPE_ID, " +
                            "RT.CODE, " +
                            "RP.XPERCENTAGE, " +
                            "RP.YPERCENTAGE " +
                            "from REPAIRPOINTER RP LEFT OUTER JOIN REPAIRTYPE RT ON RP.REPAIRTYPE_ID = RT.REPAIRTYPE_ID " +
                            "where RP.UNIQUEITEM_ID = ? and RP.FLAG_ID = ? " +
            		"order by RP.SEQUENCENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            stmt.setLong(2, flagID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows with every row read.
            ArrayList al = new ArrayList(rs.getFetchSize());
            int index = 1;
            while (rs.next())
            {
                index = 1;
                RepairPointerInfo rp = new RepairPointerInfo(rs.getLong(index++));
                rp.setXCoordinate(rs.getInt(index++));
                rp.setYCoordinate(rs.getInt(index++));
                // FRONT is stored as "Y" or "N"; any other value, including null, reads as back.
                rp.setFront("Y".equals(rs.getString(index++)));
                rp.setRepairIconID(rs.getInt(index++));
                rp.setSystemUserID(rs.getLong(index++));
                rp.setTimestamp(rs.getTimestamp(index++));
                // wasNull must be checked right after the getLong call, because a null
                // REPAIRTYPE_ID reads as 0.
                long repairTypeID = rs.getLong(index++);
                if (!rs.wasNull())
                {
                    rp.setRepairType(new RepairType(repairTypeID));
                    rp.getRepairType().setCode(rs.getString(index++));
                    genericLoadInfo(rp.getRepairType());
                }
                else
                {
                	// The repair type code column is skipped here so that the two percentage
                	// columns are still read from their positions.
                	index++;
                }
                rp.setXPercentage(rs.getInt(index++));
                rp.setYPercentage(rs.getInt(index++));
                al.add(rp);
            }
            return al;
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Updates all the repair pointers of a given unique item and picture flag.
     * Given a unique item ID, the following operations are performed:
     * <ul>
     * <li> If the list is not empty, deletes all the repair pointers for this specified picture flag of the unique item.</li>
     * <li> For each repair pointer in the ArrayList provided as third parameter, a new record is created within the REPAIRPOINTER table.</li>
     * </ul>
     *
     * @param uniqueItemID primary key of the unique item
     * @param flagID       picture flag
     * @param repairPointers   ArrayList of the RepairPointer objects related to this specified picture flag of the unique item.
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public void updateRepairPointers(long uniqueItemID, long flagID, ArrayList repairPointers) throws ServerArchipelException
    {
        updateRepairPointers(uniqueItemID, flagID, repairPointers, null);
    }

    /**
     * Updates all the repair pointers of a given unique item and picture flag.
     * <ul>
     * <li> If repairPointers is not empty, all the repair pointers for the specified picture flag of the unique item are deleted.</li>
     * <li> Otherwise, if repairPointersForDelete is not empty, the repair pointer of each RepairHistory instance in it is deleted.</li>
     * <li> If repairPointers is not <code>null</code>, a new record is created within the REPAIRPOINTER table for each of its repair pointers.</li>
     * </ul>
     * 
     * @param uniqueItemID      primary key of the unique item
     * @param flagID            picture flag
     * @param repairPointers    repair pointers to store, or <code>null</code>
     * @param repairPointersForDelete      RepairHistory instances whose repair pointers are to be removed, or <code>null</code>
     * @throws ServerArchipelException if an error occurs
     */
    @Override
    public void updateRepairPointers(long uniqueItemID, long flagID, ArrayList repairPointers, ArrayList repairPointersForDelete) throws ServerArchipelException
    {
        // The existing rows are deleted before the insert, because the inserted sequence numbers
        // restart at 1 and would otherwise collide with the old ones.
        Connection con = null;
        PreparedStatement stmt = null;
        try
        {
            con = Transaction.getConnection();
            String sqlStatement = "delete from REPAIRPOINTER" + " where UNIQUEITEM_ID = ? and FLAG_ID = ? ";
            // Case 1: replace all repair pointers of the flag
            if (repairPointers != null && !repairPointers.isEmpty())
            {
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, uniqueItemID);
                stmt.setLong(2, flagID);
                stmt.executeUpdate();
                stmt.close();
            }
            // Case 2: delete only the given repair pointers
            else if (repairPointersForDelete != null && !repairPointersForDelete.isEmpty())
            {
                // The delete keeps the same first two parameters and adds the sequence number as
                // the third.
                sqlStatement += " and SEQUENCENUMBER = ?";
                for (Iterator it = repairPointersForDelete.iterator(); it.hasNext();)
                {
                    RepairHistory rh = (RepairHistory) it.next();
                    stmt = con.prepareStatement(sqlStatement);
                    // This uses the unique item of each RepairHistory, not the uniqueItemID
                    // argument.
                    stmt.setLong(1, rh.getUniqueItem().getID());
                    stmt.setLong(2, flagID);
                    stmt.setInt(3, rh.getSequenceNumber());
                    stmt.executeUpdate();
                    stmt.close();
                }
                repairPointersForDelete = null;
            }
            // An empty, non-null list gets here without having deleted anything, and inserts
            // nothing.
            if (repairPointers == null)
                return;
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            sqlStatement =
                    "insert into REPAIRPOINTER" +
                            "(UNIQUEITEM_ID, FLAG_ID, SEQUENCENUMBER, XCOORDINATE, YCOORDINATE, FRONT, REPAIRICON, SYSTEMUSER_ID, TIMESTAMP,REPAIRTYPE_ID, XPERCENTAGE, YPERCENTAGE) " +
                            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            // Sequence numbers are reassigned as 1, 2, 3 in list order, and each pointer's ID is
            // overwritten to match. Three pointers become sequences 1 to 3 whatever their IDs were
            // before.
            int sequence = 1;
            for (Iterator it = repairPointers.iterator(); it.hasNext();)
            {
                RepairPointerInfo rp = (RepairPointerInfo) it.next();
                rp.setID(sequence);
                sequence++;
                stmt.setLong(1, uniqueItemID);
                stmt.setLong(2, flagID);
                stmt.setLong(3, rp.getID());
                stmt.setInt(4, rp.getXCoordinate());
                stmt.setInt(5, rp.getYCoordinate());
                stmt.setString(6, rp.isFront() ? "Y" : "N");
                // When a repair type is set, its default icon is stored in place of the pointer's
                // own icon ID.
                if (rp.getRepairType() != null)
                    stmt.setInt(7, rp.getRepairType().getDefaultFor());
                else
                    stmt.setInt(7, rp.getRepairIconID());
                stmt.setLong(8, getSysUserID());
                stmt.setTimestamp(9, timestamp);
                // A pointer without a repair type stores a null REPAIRTYPE_ID, which
                // getRepairPointers reads back through its wasNull check.
                if (rp.getRepairType() != null)
                    stmt.setLong(10, rp.getRepairType().getID());
                else
                    stmt.setNull(10, Types.NUMERIC);
                stmt.setInt(11, rp.getXPercentage());
                stmt.setInt(12, rp.getYPercentage());
                stmt.executeUpdate();
            }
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

}

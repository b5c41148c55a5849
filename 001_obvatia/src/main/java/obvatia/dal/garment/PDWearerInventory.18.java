package obvatia.dal.garment;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

    @Override
    public void attachOrRemoveFlagUniqueItem(WearerInventory wi, boolean flagRemove, Boolean forFree, Wearer wearer) throws ServerArchipelException {
        List<Object> automaticFlags = loadAutomaticFlags(wi);
        // Element 0 tells whether automatic flagging applies; if it does not, nothing is read or
        // changed.
        if (!(Boolean) automaticFlags.get(0)) {
            return;
        }
        // Elements 1 to 4 of the list are read by position and cast to Flag, so their order must
        // match loadAutomaticFlags.
        Flag flagManualReturnToStock = (Flag) automaticFlags.get(1);
        Flag flagAutomaticReturnToStock = (Flag) automaticFlags.get(2);
        Flag flagAutomaticReplace = (Flag) automaticFlags.get(3);
        Flag flagReturnToStock = (Flag) automaticFlags.get(4);
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtDelete = null;
        ResultSet rs = null;
        try {
            String query = getWiStatementForDecrease(wi, flagRemove, forFree, wearer, flagManualReturnToStock, false, false);
            stmt = conn.prepareStatement(query);
            // Parameters are bound in the same order that getWiStatementForDecrease emits its
            // placeholders: the wearer or inventory id first, then the flag ids.
            int idx = 1;
            if (wearer == null) {
                stmt.setLong(idx++, wi.getID());
            } else {
                stmt.setLong(idx++, wearer.getID());
                if (wi != null) {
                    stmt.setLong(idx++, wi.getID());
                }
            }
            if (!flagRemove) {
                stmt.setLong(idx++, flagManualReturnToStock.getID());
                // When an automatic flag is missing, -1 fills its placeholder so that the NOT IN
                // list still has three values.
                stmt.setLong(idx++, flagAutomaticReturnToStock != null ? flagAutomaticReturnToStock.getID() : -1);
                stmt.setLong(idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1);
            } else {
                stmt.setLong(idx++, flagReturnToStock.getID());
            }
            rs = stmt.executeQuery();
            int index = 1;
            Date currentdate = new Date(System.currentTimeMillis());
            boolean allFlagRemove = false;
            int qtyToBeReturned = -1;
            if (wi != null) {
                qtyToBeReturned = wi.getQtyToBeReturnedDecreaseMax();
                if (forFree != null && forFree) {
                    qtyToBeReturned = wi.getQtyToBeReturnedDecreaseFree();
                }
            }
            // With selection mode 0 and nothing left to return, the remove branch clears the flag
            // on every selected item, not just a counted number.
            if (flagRemove && wi != null && wi.getSelectFlagReturn() == 0 && qtyToBeReturned == 0) {
                allFlagRemove = true;
            }
            boolean createFlag = false;
            int qtyFlagged = 0;
            stmtCreate = conn.prepareStatement("insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp) values (?, ?, ?, ?, ?)");
            stmtDelete = conn.prepareStatement("delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
            // Rows are consumed in the order set by the query. With an inventory, the loop stops
            // after qtyToBeReturned rows unless allFlagRemove is set; with a wearer it runs
            // through every row.
            while (rs.next() && ((wi != null && (allFlagRemove || index <= qtyToBeReturned)) || wearer != null)) {
                if (!flagRemove) {
                    createFlag = true;
                    // without an inventory, items already carrying the manual flag are skipped
                    if (wi == null) {
                        // Column 3 (HAS_MANUAL_MAXINV_FLAG) is selected only when wi is null, so
                        // it must be read only in that case.
                        if (rs.getLong(3) > 0) {
                            createFlag = false;
                        }
                    }
                    if (createFlag) {
                        stmtCreate.setLong(1, rs.getLong(1));
                        stmtCreate.setLong(2, flagReturnToStock.getID());
                        // For a wearer, the start date is the wearer's inactive date, except when
                        // the inventory has a maximum of 0; then it is today.
                        stmtCreate.setDate(3, (wearer != null && (wi == null || wi.getMaxInventory() != 0)) ? wearer.getDateInactive() : currentdate);
                        stmtCreate.setLong(4, getSession().getSysUserProfile().getID());
                        stmtCreate.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                        stmtCreate.execute();
                        // qtyFlagged counts inserted rows, so items skipped because they already
                        // carry the manual flag do not lower the remaining quantity.
                        qtyFlagged += stmtCreate.getUpdateCount();
                    }
                } else {
                    stmtDelete.setLong(1, rs.getLong(1));
                    stmtDelete.setLong(2, flagReturnToStock.getID());
                    stmtDelete.execute();
                }
                index++;
            }
            if (wi != null) {
                if (forFree != null && forFree) {
                    // For free items the remaining free quantity is reset to 0, whatever number
                    // was flagged.
                    wi.setQtyToBeReturnedDecreaseFree(0);
                } else {
                    // The remaining quantity is cut by the items actually flagged and floored at
                    // 0. For example, 5 requested and 7 flagged gives 0; 5 requested and 3 flagged
                    // gives 2.
                    int diff = wi.getQtyToBeReturnedDecreaseMax() - qtyFlagged;
                    wi.setQtyToBeReturnedDecreaseMax(diff < 0 ? 0 : diff);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtDelete);
        }
    }

    @Override
    public int attachOrRemoveFlagUniqueItemWhenReturned(WearerInventory wi, Wearer wearer) throws ServerArchipelException {
        Flag flagManualReturn = null;
        Flag flagAutomaticReturnToStock = null;
        try {
            flagManualReturn = appServerCache.getAutoFlag(26);
            flagAutomaticReturnToStock = getAutomaticFlag(16);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // The update runs only when both flags resolved and an inventory was given; otherwise 0 is
        // returned.
        if (flagManualReturn != null && wi != null && flagAutomaticReturnToStock != null) {
            Connection conn = Transaction.getConnection();
            PreparedStatement stmtCreate = null;
            try {
                // Moves the manual-return flag to the automatic return-to-stock flag. This applies
                // only to this wearer's items in the given inventory.
                stmtCreate = conn.prepareStatement("update  UNIQUEITEMFLAG " + " set UNIQUEITEMFLAG.flag_id = ? , " + " systemuser_id = ? , " + " timestamp = ? " + " where exists (" + "select 1" + "\r\n" + "from wearer w, uniqueitemnonpool uinp, weareremployment we \n" + "where uinp.weareremployment_id = we.weareremployment_id  \n" + "and we.wearer_id = w.wearer_id \n" + "and w.wearer_id = ? \n" + "and uinp.wearerinventory_id = ? \n" + "and uinp.uniqueitem_id = uniqueitemflag.uniqueitem_id" + ")  " + " and flag_id = ?");
                stmtCreate.setLong(1, flagAutomaticReturnToStock.getID());
                stmtCreate.setLong(2, getSession().getSysUserProfile().getID());
                stmtCreate.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmtCreate.setLong(4, wearer.getID());
                stmtCreate.setLong(5, wi.getID());
                stmtCreate.setLong(6, flagManualReturn.getID());
                stmtCreate.execute();
                // Returns the number of flag rows changed.
                return stmtCreate.getUpdateCount();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(stmtCreate);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        return 0;
    }

    private String getWiStatementForDecrease(WearerInventory wi, boolean flagRemove, Boolean forFree, Wearer wearer, Flag flagManualReturnToStock, boolean checkCOG, boolean excludeUIMBYO) {
        // The placeholder order here must match the binding in attachOrRemoveFlagUniqueItem: first
        // the wearer or inventory id, then one flag id when removing or three when adding. The
        // checkCOG placeholder comes last. The ORDER BY ends with the unique item id, so the order
        // is fixed even when the sort keys are tied.
        return "select distinct UINP.UNIQUEITEM_ID, UI.PRIMARYID " + (wi == null ? ", (select count(*)      from UNIQUEITEMFLAG UIF     where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID       and UIF.FLAG_ID = " + flagManualReturnToStock.getID() + ") as HAS_MANUAL_MAXINV_FLAG " : "") + (wi != null && wi.hasFlagReturnOldestOrNewestItems() ? ", UIFI.DAYSINCIRCPREVISSUE + nvl(GETDATEDIFF(sysdate, UIFI.LASTISSUEDATE),0) as DAYS " : getWashesTotalAttribute(wi)) + (wi != null && wi.getSelectFlagReturn() == 6 ? ", UI.LASTSCANDATE" : "") + " from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI " + (wi != null && wi.hasFlagReturnOldestOrNewestItems() ? ", UNIQUEITEMFIXEDINFO UIFI " : "") + " where " + (wearer == null ? " UINP.WEARERINVENTORY_ID = ? " : getWhereClauseForWiStatementForDecrease(wi)) + (!flagRemove ? " and not exists (select UIF.UNIQUEITEM_ID                    from UNIQUEITEMFLAG UIF                   where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \t\t\t\t             and UIF.FLAG_ID in (?, ?, ?) ) " : " and exists (select UIF.UNIQUEITEM_ID                from UNIQUEITEMFLAG UIF               where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \t\t\t\t         and UIF.FLAG_ID = ? ) ") + (excludeUIMBYO ? " and not exists (select UIMBYO.UNIQUEITEM_LINK_ID                   from UNIQUEITEMMBYO UIMBYO                   where UIMBYO.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID and UI.UNIQUEITEM_ID is not null)" : "") + " and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + (forFree != null ? " and UINP.FREEEXTRAGARMENT = '" + getForFreeAttributeValue(forFree) + "' " : "") + (wi != null && wi.hasFlagReturnOldestOrNewestItems() ? " and UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID " : "") + (checkCOG ? " and UI.CUSTOMEROWNED = ? " : "") + " order by " + getOrderByClauseOfWiStatementForDecrease(wi, flagRemove) + " UINP.UNIQUEITEM_ID asc";
    }

    private String getForFreeAttributeValue(Boolean forFree) {
        return forFree ? "Y" : "N";
    }

    private String getWashesTotalAttribute(WearerInventory wi) {
        // WASHESTOTAL is selected only for modes 4 and 5. It is not added when the DAYS column is
        // chosen instead.
        return (wi != null && (wi.getSelectFlagReturn() == 4 || wi.getSelectFlagReturn() == 5)) ? ", UI.WASHESTOTAL " : "";
    }

    private String getWhereClauseForWiStatementForDecrease(WearerInventory wi) {
        // With an inventory, this takes two parameters, the wearer id and then the inventory id.
        // Without one, it takes only the wearer id and covers all of that wearer's employments.
        return wi != null ? " UINP.WEARERINVENTORY_ID in (select WINV.WEARERINVENTORY_ID                                 from WEARER W, \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t WEAREREMPLOYMENT WE,                                     WEARERINVENTORY WINV                                where W.WEARER_ID = ?                                  and W.WEARER_ID = WE.WEARER_ID                                  and WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID                                  and WINV.WEARERINVENTORY_ID = ?)  " : " UINP.WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID                                  from WEARER W, WEAREREMPLOYMENT WE                                 where W.WEARER_ID = ?                                   and W.WEARER_ID = WE.WEARER_ID) ";
    }

    private String getOrderByClauseOfWiStatementForDecrease(WearerInventory wi, boolean flagRemove) {
        return getFlagRemoveOldestItems(wi, flagRemove);
    }

    private String getFlagRemoveOldestItems(WearerInventory wi, boolean flagRemove) {
        // The selection mode picks the sort: 2 and 3 sort by DAYS, 4 and 5 by washes and 6 by last
        // scan date; any other mode sorts only by the unique item id. Removing a flag reverses the
        // direction used for adding it.
        return (wi != null && wi.getSelectFlagReturn() == 2) ? getFlagRemoveSortingAscCondition(flagRemove) : getFlagRemoveNewestItems(wi, flagRemove);
    }

    private String getFlagRemoveNewestItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 3) ? getFlagRemoveSortingDescCondition(flagRemove) : getFlagRemoveMostWashedItems(wi, flagRemove);
    }

    private String getFlagRemoveMostWashedItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 4) ? getFlagRemoveWashesTotalAscCondition(flagRemove) : getFlagRemoveLeastWashedItems(wi, flagRemove);
    }

    private String getFlagRemoveLeastWashedItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 5) ? getFlagRemoveWahesTotalSortingDescCondition(flagRemove) : getFlagRemoveNotScannedMostRecentlyItems(wi, flagRemove);
    }

    private String getFlagRemoveNotScannedMostRecentlyItems(WearerInventory wi, boolean flagRemove) {
        return (wi != null && wi.getSelectFlagReturn() == 6) ? getFlagRemoveLastScanDateCondition(flagRemove) : "";
    }

    private String getFlagRemoveLastScanDateCondition(boolean flagRemove) {
        return flagRemove ? "UI.LASTSCANDATE desc," : "UI.LASTSCANDATE asc,";
    }

    private String getFlagRemoveWahesTotalSortingDescCondition(boolean flagRemove) {
        return flagRemove ? "UI.WASHESTOTAL desc," : "UI.WASHESTOTAL asc,";
    }

    private String getFlagRemoveWashesTotalAscCondition(boolean flagRemove) {
        return flagRemove ? "UI.WASHESTOTAL asc," : "UI.WASHESTOTAL desc,";
    }

    private String getFlagRemoveSortingDescCondition(boolean flagRemove) {
        return flagRemove ? "DAYS desc," : "DAYS asc,";
    }

    private String getFlagRemoveSortingAscCondition(boolean flagRemove) {
        return flagRemove ? "DAYS asc," : "DAYS desc,";
    }

    @Override
    public String existsWearerInventoryWithDifferentFinishMethod(long customerID, long wearerID, long employmentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select (select fm.code from finishingmethod fm where fm.finishingmethod_id = WINV.finishingmethod_id) from WEARERINVENTORY WINV , WEAREREMPLOYMENT WEMP, WEARER where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = WEARER.WEARER_ID and WEARER.WEARER_ID = ? and WEMP.WEAREREMPLOYMENT_ID = ? and WEARER.CUSTOMER_ID = ? and WINV.PRODUCT_ID = ? and WINV.SIZEDEFINITION_ID = ?  and WINV.FINISHINGMETHOD_ID != ?  ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, wearerID);
            stmt.setLong(index++, employmentID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            rs = stmt.executeQuery();
            // Returns the code of the first inventory found with a different finishing method, or
            // null if there is none.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public SizeDefinition getSizeFromWI(long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SizeDefinition size = null;
        try {
            String sqlStatement = "select winv.sizedefinition_id  from wearerinventory winv, weareremployment wemp where winv.weareremployment_id = wemp.weareremployment_id  and winv.product_id = ?  and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();
            // Only the first matching inventory row is used; if there is no row, the result is
            // null.
            if (rs.next()) {
                size = new SizeDefinition(rs.getLong(1));
                genericLoadInfo(size);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return size;
    }

    @Override
    public FinishingMethod getFinishingMethodFromWI(long wearerEmploymentID, long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        FinishingMethod fm = null;
        try {
            String sqlStatement = "select winv.finishingmethod_id  from wearerinventory winv, weareremployment wemp where winv.weareremployment_id = wemp.weareremployment_id  and winv.product_id = ?  and winv.weareremployment_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, wearerEmploymentID);
            rs = stmt.executeQuery();
            // Only the first matching row is used; if there is no row, the result is null.
            if (rs.next()) {
                fm = new FinishingMethod(rs.getLong(1));
                genericLoadInfo(fm);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return fm;
    }

    // Builds an OR-joined IN clause, with at most 1000 parameters per IN list
    private String getMupltipleIDsClause(int size, String fieldName) {
        String str = "";
        StringBuilder result = new StringBuilder();
        for (int i = 1; i <= (size / 1000); i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" OR " + fieldName + " in (" + getParams(1000) + ") "});
        }
        str = result.toString();
        size = size % 1000;
        if (size > 0) {
            str += " OR " + fieldName + " in (" + getParams(size) + ")";
        }
        // The clause always starts with " OR ", so substring(4) drops it; for size 2500 this gives
        // two lists of 1000 and one of 500. A size of 0 leaves an empty string, and substring(4)
        // throws.
        return "( " + str.substring(4) + " )";
    }
}

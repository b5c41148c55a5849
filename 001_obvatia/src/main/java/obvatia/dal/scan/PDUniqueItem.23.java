package obvatia.dal.scan;

import obvatia.bl.garment.Stay;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Binds in the order the WHERE clause places its "?" markers; each block must test the same
     * conditions as the SQL builders, or later parameters shift onto the wrong columns.
     */
    private void bindVariablesForCountingUniqueItemsInCirculationToRag(RagInBatchSelectionDTO selection,
                                                                       PreparedStatement stmt)
            throws SQLException, ServerArchipelException {
        int index = 1;
        stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
        if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null) {
            stmt.setString(index++, selection.getMinProductCode());
            stmt.setString(index++, selection.getMaxProductCode());
            // Size bounds are only bound when product bounds are set too, mirroring the table
            // list, which adds SIZEDEFINITION only alongside PRODUCT.
            if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null) {
                stmt.setString(index++, selection.getMinSizeCode());
                stmt.setString(index++, selection.getMaxSizeCode());
            }
        }
        if (selection.getMinDate() != null && selection.getMaxDate() != null) {
            stmt.setDate(index++, selection.getMinDate());
            stmt.setDate(index++, selection.getMaxDate());
        }
        if (selection.getMinQualityGradeCode() != null && selection.getMaxQualityGradeCode() != null) {
            stmt.setString(index++, selection.getMinQualityGradeCode());
            stmt.setString(index++, selection.getMaxQualityGradeCode());
        }
        if (selection.getMinLastScannedDate() != null && selection.getMaxLastScannedDate() != null) {
            stmt.setDate(index++, selection.getMinLastScannedDate());
            stmt.setDate(index++, selection.getMaxLastScannedDate());
        }
        // Numeric bounds use -1 as the unset marker; a bound of 0 still counts as set and is
        // bound.
        if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1) {
            stmt.setLong(index++, selection.getMinCustomerNo());
            stmt.setLong(index++, selection.getMaxCustomerNo());
        }
        if (selection.getMinWearerNo() > -1 && selection.getMaxWearerNo() > -1) {
            stmt.setLong(index++, selection.getMinWearerNo());
            stmt.setLong(index++, selection.getMaxWearerNo());
        }
        if (selection.getMinWearerEmpNo() > -1 && selection.getMaxWearerEmpNo() > -1) {
            stmt.setLong(index++, selection.getMinWearerEmpNo());
            stmt.setLong(index++, selection.getMaxWearerEmpNo());
        }
        if (selection.getMinDepartmentNo() > -1 && selection.getMaxDepartmentNo() > -1) {
            stmt.setLong(index++, selection.getMinDepartmentNo());
            stmt.setLong(index++, selection.getMaxDepartmentNo());
        }
        if (selection.getFlag() != null) {
            // The flag id and its date range are bound once per repetition, so three parameters
            // per pass; flag type 3 binds nine parameters.
            int timesToRepeatBindings = getNumberOfTimesToRepeatFlagBindings(selection);
            for (int i = 0; i < timesToRepeatBindings; i++) {
                stmt.setLong(index++, selection.getFlag().getID());
                stmt.setDate(index++, selection.getMinFlagDate());
                stmt.setDate(index++, selection.getMaxFlagDate());
            }
        }

        if (selection.getRagReason() != null) {
            stmt.setLong(index++, selection.getRagReason().getID());
        }

        // Excluded statuses come before included stays, matching the order the status and stay
        // clauses are appended to the query.
        index = bindExcludedStatuses(selection, stmt, index);
        bindIncludedStays(selection, stmt, index);
    }

    /**
     * Any flag type other than 2 or 3 falls back to a single set of flag bindings.
     */
    private int getNumberOfTimesToRepeatFlagBindings(RagInBatchSelectionDTO selection) {
        int timesToRepeatBindings = 1;
        if (selection.getFlagType() == 2) {
            timesToRepeatBindings = 2;
        } else if (selection.getFlagType() == 3) {
            timesToRepeatBindings = 3;
        }
        return timesToRepeatBindings;
    }

    /**
     * Returns the next free parameter index so the stay bindings can carry on from it.
     */
    private int bindExcludedStatuses(RagInBatchSelectionDTO selection, PreparedStatement stmt, int index)
            throws SQLException, ServerArchipelException {
        if (!selection.isIncludeAssigned()) {
            stmt.setLong(index++, getStatusAssignedID());
        }
        if (!selection.isIncludeReturned()) {
            stmt.setLong(index++, appServerCache.getStatusID("UI", "70", //$NON-NLS-1$ //$NON-NLS-2$
                    getSession().getLocale()));
        }
        return index;
    }

    /**
     * A null stay list binds nothing; an empty list also binds nothing, matching the stay clause,
     * which adds its IN list only for a non-empty list.
     */
    private void bindIncludedStays(RagInBatchSelectionDTO selection, PreparedStatement stmt, int index)
            throws SQLException {
        if (selection.getIncludedStayList() != null) {
            for (Stay stay : selection.getIncludedStayList()) {
                stmt.setLong(index++, stay.getID());
            }
        }
    }

    private String getProductSizeSqlTablesForRagInBatch(RagInBatchSelectionDTO selection) {
        String sqlTables = ""; //$NON-NLS-1$
        if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null) {
            sqlTables = ", PRODUCT "; //$NON-NLS-1$
            if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null) {
                sqlTables += ", SIZEDEFINITION "; //$NON-NLS-1$
            }
        }
        return sqlTables;
    }

    /**
     * The RAGINBATCHSTAY plant setting adds a subquery filter with no parameters, so it needs no
     * matching binding.
     */
    private String getStaySqlWhereForRagInBatch(RagInBatchSelectionDTO selection) throws ServerArchipelException {
        String sqlWhere = ""; //$NON-NLS-1$
        if (selection.getIncludedStayList() != null && !selection.getIncludedStayList().isEmpty()) {
            sqlWhere =
                    " and UNIQUEITEM.STAY_ID in (" + getParams(selection.getIncludedStayList().size()) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Appended with +=, so it may follow the IN clause or stand alone.
        if (systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                "RAGINBATCHSTAY") == 1) { //$NON-NLS-1$
            sqlWhere += " and (select S.INCLUDEDRAGINBATCH from STAY S where S.STAY_ID = UNIQUEITEM.STAY_ID) = 'Y' "; //$NON-NLS-1$
        }
        return sqlWhere;
    }

    /**
     * One "<> ?" per excluded status; when both are excluded, two markers are bound in the order
     * assigned first, then returned.
     */
    private String getStatusSqlWhereForRagInBatch(RagInBatchSelectionDTO selection) {
        String sqlWhere = ""; //$NON-NLS-1$
        if (!selection.isIncludeAssigned()) {
            sqlWhere += "   and UNIQUEITEM.STATUS_ID <> ? "; //$NON-NLS-1$
        }
        if (!selection.isIncludeReturned()) {
            sqlWhere += "   and UNIQUEITEM.STATUS_ID <> ? "; //$NON-NLS-1$
        }
        return sqlWhere;
    }
}

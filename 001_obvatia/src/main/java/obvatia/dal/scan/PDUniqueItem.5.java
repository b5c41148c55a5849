package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds the SQL that counts the unique items still expected to be scanned in,
	 * either grouped per distribution point / department / delivery point of one
	 * customer, or as a count subquery per stop (optionally based on inline views).
	 */
	private String getSqlScansIn(boolean perCustomer, boolean hasInternalCalc, boolean skipDepositStockItems, long deliveryPointId
			, boolean checkOnCustomerDeliverySchemes
			, boolean useInlineViews) {

		// An empty string stays only if no branch assigns it. Every combination of flags assigns
		// sql, so the result is never empty.
		String sql = "";

		// With the LSTCUSTOM module, two more placeholders (a stay ID and a status ID) follow the
		// first stay ID in every variant.
		boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);

		// In the perCustomer variant, the customer ID is the first placeholder. The internal-calc
		// or business-unit placeholders come next, before the stay-type placeholder.
		if (perCustomer) {
			sql = " SELECT WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n" + "       , DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \n" + "       , dpy.deliverypoint_id, dpy.code, dpy.description \n" + "       , COUNT(distinct UINP.UNIQUEITEM_ID) \n" + "  FROM UNIQUEITEMNONPOOL UINP\n" + "       , WEARER, WEAREREMPLOYMENT WEMP, deliverypoint dpy \n" + "       , distributionpoint dip, department dep \n" + " WHERE UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + "   AND WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" + "   AND dip.department_id = dep.department_id \n" + "   AND WEMP.WEARER_ID = WEARER.WEARER_ID\n" + "   AND WEARER.CUSTOMER_ID = ?\n" + "   AND EXISTS (SELECT --+index(ui XPKUNIQUEITEM) \n" + "                   1\n" + "               FROM UNIQUEITEM UI, STAY\n" + "               WHERE UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID \n";

			// Internal calculation binds two values here (process business unit, then internal
			// processing business unit). Otherwise a single business unit ID is bound.
			if (hasInternalCalc) {
				sql += "       AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                   FROM customeractivities ca, productgroup pg, product p \n" + "                   WHERE ca.customer_id = WEARER.customer_id \n" + "                         AND ca.activity_id = pg.activity_id \n" + "                         AND pg.productgroup_id = p.productgroup_id \n" + "                         AND p.product_id = UI.PRODUCT_ID \n" + "                         AND ca.processbusinessunit_id = ? \n" + "                         AND ca.internalprocessingbu_id = ?) \n";
			} else {
				sql += "                     AND UI.BUSINESSUNIT_ID = ? \n";
			}
			// The 01/01/0001 date in the NVL comparisons means "not set". A null last-in-scan date
			// or null flag start date therefore counts as passing. Stays 36 and 37 (the latter
			// only with skipDepositStockItems) are excluded from the planned-delivery range 30 to
			// 99.
			sql += "                     AND UI.STAY_ID = STAY.STAY_ID \n" + "                     AND STAY.STAYTYPE = ? \n" + "                     AND UI.STATUS_ID IN (?, ?) \n" + "                     AND (UI.STAY_ID = ? \n " + (hasLSTCustom ? " or (UI.STAY_ID = ? and UI.STATUS_ID = ?) " : "") + "                         OR \n" + "                         ((UI.PLANNEDDELIVERYDATE <= ? or UI.PLANNEDDELIVERYDATE  is null) AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 and STAY.LOCATION <> 2 \n" + (skipDepositStockItems ? "                          AND STAY.STAYNR <> 37 \n" : "") + "                          AND STAY.STAYNR <> 36)\n" + "                         )\n" + "                     AND (UI.LASTINSCANDATE >= ? OR NVL(UI.LASTINSCANDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') or STAY.STAYNR = 32)\n" + "               )\n" + ((checkOnCustomerDeliverySchemes) ? "   AND EXISTS (SELECT 1 FROM CUSTOMERDELIVERYDAY CDD WHERE CDD.CUSTOMER_ID = ?\n" + "               AND CDD.DELIVERYTYPE <> 'P' AND CDD.TYPEOFMERCHADISE = 2 AND CDD.DAY_ID = ?)\n" : "") + "\n" + "   AND NOT EXISTS (SELECT /*+index(z XIF1UNIQUEITEMFLAG)*/ \n" + "         Z.UNIQUEITEM_ID\n" + "          FROM UNIQUEITEMFLAG Z, FLAG FL\n" + "         WHERE Z.FLAG_ID = FL.FLAG_ID\n" + "           AND FL.INCLUDEINCOMPLETNESSCHECK = 'N'\n" + "           AND Z.STARTDATE <= ?\n" + "           AND Z.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID)\n" + "   AND ((NVL(WEARER.FLAGSTARTDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') OR WEARER.FLAGSTARTDATE > ?)\n" + "   or (NVL(WEMP.FLAGSTARTDATE, TO_DATE('01/01/0001', 'dd/mm/yyyy')) = TO_DATE('01/01/0001', 'dd/mm/yyyy') OR WEMP.FLAGSTARTDATE > ?))\n" + "   AND COALESCE( COALESCE( (SELECT LOCKER.DELIVERYPOINT_ID FROM LOCKER WHERE LOCKER.LOCKER_ID = WEMP.LOCKER_ID), \n" + "                           (SELECT GARMENTDISPENSER.DELIVERYPOINT_ID FROM GARMENTDISPENSER WHERE  GARMENTDISPENSER.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID) )\n" + "                 , WEMP.DELIVERYPOINT_ID) = dpy.deliverypoint_id \n " + ((deliveryPointId > 0) ? "   and dpy.deliverypoint_id = ? \n" : "") + " GROUP BY WEMP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION \n" + "          , DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \n" + "          , dpy.deliverypoint_id, dpy.code, dpy.description ";

		} else {
			if (useInlineViews) {
				// This variant is a parenthesised scalar subquery. It relies on an outer query
				// with an alias view1 exposing customer_link_id, customer_id, STATUS,
				// DELIVERYPOINT_ID, ROUTECONTROL_ID and stop_id. The last string appended below
				// closes the parenthesis.
				sql = " (select /*+index(WEMP XIF683WEAREREMPLOYMENT) index(UINP XIF2UNIQUEITEMNONPOOL) index(UI XPKUNIQUEITEM)*/ \n" + "     COUNT(UINP.UNIQUEITEM_ID) \n" + "     from uniqueitemnonpool uinp \n" + "     join uniqueitem ui on ui.uniqueitem_id = uinp.uniqueitem_id \n" + "     join weareremployment wemp on wemp.weareremployment_id = uinp.weareremployment_id \n" + "     left outer join locker on locker.locker_id = wemp.locker_id \n" + "     left outer join GARMENTDISPENSER on GARMENTDISPENSER.GARMENTDISPENSER_ID = wemp.GARMENTDISPENSER_ID \n" + "     join wearer on wemp.wearer_id = wearer.wearer_id, stay  \n" + "     where wearer.customer_id = view1.customer_link_id \n" + "         AND ui.stay_id = stay.stay_id \n" + "         AND STAY.STAYTYPE = ?  \n" + "         AND UI.STATUS_ID in (?, ?) \n" + "         AND (UI.STAY_ID = ? OR  \n" + (hasLSTCustom ? " (UI.STAY_ID = ? and UI.STATUS_ID = ?) or " : "") + "           (UI.PLANNEDDELIVERYDATE <= ? AND \n" + "                STAY.STAYNR >= 30 AND STAY.STAYNR <= 99  \n" + (skipDepositStockItems ? "  AND STAY.STAYNR <> 37 \n" : "") + "            AND STAY.STAYNR <> 36)) \n" + "        AND view1.STATUS IN (0, 3) \n" + "        AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n" + "         (select 1 \n" + "              FROM view6_stopAndRouteStop s2 \n" + "             WHERE s2.customer_link_id = view1.Customer_Link_Id \n" + "              and s2.routecontrol_id = view1.ROUTECONTROL_ID \n" + "              AND s2.deliverypoint_id = NVL(NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID),  wemp.DELIVERYPOINT_ID)))" + "               OR \n" + "              NVL(NVL(locker.DELIVERYPOINT_ID,  GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID) = view1.DELIVERYPOINT_ID) \n" + "              and not exists   (select 1  FROM view5_stop s3 \n" + "                  where s3.routecontrol_id = view1.ROUTECONTROL_ID \n" + "                    and s3.customer_link_id = view1.Customer_Link_Id \n" + "                    and ((view1.DELIVERYPOINT_ID is null and s3.DELIVERYPOINT_ID is null) or \n" + "                        (view1.DELIVERYPOINT_ID = s3.deliverypoint_id)) \n" + "                    AND s3.stop_id < view1.stop_id) \n" + "            AND (nvl(UI.LASTINSCANDATE,?) >=  ? ) \n" + "            and not exists  (SELECT --+index(z XIF1UNIQUEITEMFLAG) \n" + "                  Z.UNIQUEITEM_ID \n" + "                   FROM UNIQUEITEMFLAG Z, flag fl \n" + "                  WHERE z.flag_id = fl.flag_id \n" + "                    and fl.includeincompletnesscheck = 'N' \n" + "                    and Z.STARTDATE <= ? \n" + "                    and z.uniqueitem_id = ui.uniqueitem_id) \n" + ((checkOnCustomerDeliverySchemes) ? "        and exists (select /*+index(cdd XPKCUSTOMERDELIVERYDAY)*/ \n" + "              1 \n" + "               from customerdeliveryday cdd \n" + "              where cdd.customer_id = view1.customer_link_id \n" + "                and cdd.deliverytype <> 'P' \n" + "                and cdd.typeofmerchadise = 2 \n" + "                and cdd.day_id = ?)\n" : "") + "         and ((nvl(WEARER.FLAGSTARTDATE, ? ) >=  ? ) or (nvl(WEMP.FLAGSTARTDATE,?) >=? )) \n";

				if (hasInternalCalc) {
					// Unlike the other internal-calc branches, this one binds only the internal
					// processing business unit. It ends with ")" to close the subquery.
					sql += "  AND EXISTS (SELECT ca.processbusinessunit_id \n" + "         FROM view3_CustomerActivities ca \n" + "        WHERE ca.customer_id = view1.customer_id \n" + "          AND ca.product_id = UI.PRODUCT_ID \n" + "         AND ca.internalprocessingbu_id = ?)) \n";
				} else {
					sql += " AND UI.BUSINESSUNIT_ID = ?) \n";
				}
			} else {
				// This variant correlates with an outer table or alias named STOP and returns a
				// bare SELECT. The caller must wrap it as needed. Its placeholder order matches
				// the inline-view variant, except that internal calculation binds two values here
				// instead of one.
				sql = " select /*+index(WEMP XIF683WEAREREMPLOYMENT) index(UINP XIF2UNIQUEITEMNONPOOL) index(UI XPKUNIQUEITEM)*/ \n" + "   COUNT(UINP.UNIQUEITEM_ID) \n" + " from uniqueitemnonpool uinp\n" + "       join uniqueitem ui on ui.uniqueitem_id = uinp.uniqueitem_id \n" + "       join weareremployment wemp on wemp.weareremployment_id = uinp.weareremployment_id \n" + "       left outer join locker on locker.locker_id = wemp.locker_id\n" + "       left outer join GARMENTDISPENSER on GARMENTDISPENSER.GARMENTDISPENSER_ID = wemp.GARMENTDISPENSER_ID \n" + "       join wearer on wemp.wearer_id = wearer.wearer_id \n" + "       , stay \n" + " where wearer.customer_id = stop.customer_link_id\n" + "       AND ui.stay_id = stay.stay_id\n" + "        AND STAY.STAYTYPE = ? \n" + "       AND UI.STATUS_ID in (?, ?) \n" + "       AND (UI.STAY_ID = ? " + (hasLSTCustom ? " or (UI.STAY_ID = ? and UI.STATUS_ID = ?) " : "") + " OR (UI.PLANNEDDELIVERYDATE <= ? \n" + "                               AND STAY.STAYNR >= 30 AND STAY.STAYNR <= 99 \n" + (skipDepositStockItems ? "                               AND STAY.STAYNR <> 37 \n" : "") + "                               AND STAY.STAYNR <> 36) \n" + "           ) \n" + "       AND STOP.STATUS IN (0, 3) \n" + "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" + "                AND \n" + "              NOT EXISTS (SELECT 1 FROM STOP s2, routestop rs2 \n" + "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" + "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" + "                                AND s2.routestop_id = rs2.routestop_id \n" + "                                AND s2.deliverypoint_id = NVL( NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID)) \n" + "             ) \n" + "            OR \n" + "        NVL( NVL(locker.DELIVERYPOINT_ID, GARMENTDISPENSER.DELIVERYPOINT_ID), wemp.DELIVERYPOINT_ID) = STOP.DELIVERYPOINT_ID \n" + "       ) \n" + "       and not exists (select 1 FROM STOP s2 \n" + "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" + "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" + "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" + "                                       or \n" + "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" + "                                    ) \n" + "                                AND s2.stop_id < stop.stop_id \n" + "                       )" + "       AND ( nvl(UI.LASTINSCANDATE, ?) >= ? ) \n" + "       and not exists (SELECT --+index(z XIF1UNIQUEITEMFLAG) \n" + "                          Z.UNIQUEITEM_ID \n" + "                       FROM UNIQUEITEMFLAG Z, flag fl \n" + "                       WHERE z.flag_id = fl.flag_id \n" + "                             and fl.includeincompletnesscheck = 'N' \n" + "                             and Z.STARTDATE <= ? \n" + "                             and z.uniqueitem_id = ui.uniqueitem_id) \n" + ((checkOnCustomerDeliverySchemes) ? "        and exists (select /*+index(cdd XPKCUSTOMERDELIVERYDAY)*/\n" + "              1\n" + "               from customerdeliveryday cdd\n" + "              where cdd.customer_id = stop.customer_link_id\n" + "                and cdd.deliverytype <> 'P'\n" + "                and cdd.typeofmerchadise = 2\n" + "                and cdd.day_id = ?)\n" : "") + "       and (( nvl( WEARER.FLAGSTARTDATE, ? ) >= ? ) \n" + "       or ( nvl( WEMP.FLAGSTARTDATE, ? ) >= ? )) \n";

				if (hasInternalCalc) {
					sql += "       AND EXISTS (SELECT ca.processbusinessunit_id \n" + "                   FROM customeractivities ca, productgroup pg, product p \n" + "                         where ca.customer_id = stop.customer_link_id\n \n" + "                         AND ca.activity_id = pg.activity_id \n" + "                         AND pg.productgroup_id = p.productgroup_id \n" + "                         AND p.product_id = UI.PRODUCT_ID \n" + "                         AND ca.processbusinessunit_id = ? \n" + "                         AND ca.internalprocessingbu_id = ?) \n";
				} else {
					sql += "       AND UI.BUSINESSUNIT_ID = ? \n";
				}
			}
		}

		return sql;

	}

	/**
	 * Binds the parameters of the filter built by getSqlForPlantDepartmentFilter with the same
	 * arguments, starting at index, and returns the next free index. Both methods must branch the
	 * same way, or later bind positions shift. A department ID above zero always wins over
	 * plantDepartmentSelection.
	 */
	public static final int bindVariablesForPlantDepartmentFilter(PreparedStatement stmt, int index,
			int plantDepartmentSelection, boolean hasInternalCalc, long internalPlantDepartmentID,
			long processingPlantDepartmentID, long processingPlantID, long internalPlantID, long currentPlantId)
					throws SQLException {

		int indexN = index;
		if (hasInternalCalc) {
			if (internalPlantDepartmentID > 0) {
				stmt.setLong(indexN++, internalPlantDepartmentID);
			} else {
				// The number of values bound here must equal the placeholders in the filter for
				// this selection: two for 0, 1 and 2, none for 3, and one for 4 to 7.
				switch (plantDepartmentSelection) {
				case 0: {
					stmt.setLong(indexN++, processingPlantID);
					stmt.setLong(indexN++, internalPlantID);
					break;
				}
				case 1: {
					stmt.setLong(indexN++, processingPlantID);
					stmt.setLong(indexN++, internalPlantID);
					break;
				}
				case 2: {
					stmt.setLong(indexN++, processingPlantID);
					stmt.setLong(indexN++, internalPlantID);
					break;
				}
				case 3: {
					break;
				}
				case 4: {
					stmt.setLong(indexN++, internalPlantID);
					break;
				}
				case 5: {
					stmt.setLong(indexN++, processingPlantID);
					break;
				}
				case 6: {
					stmt.setLong(indexN++, currentPlantId);
					break;
				}
				case 7: {
					stmt.setLong(indexN++, currentPlantId);
					break;
				}
				// An unknown selection binds nothing. With assertions disabled this returns index
				// unchanged.
				default: {
					assert (false);
					break;
				}
				}

			}
		} else {
			if (processingPlantDepartmentID > 0) {
				stmt.setLong(indexN++, processingPlantDepartmentID);
			} else {
				// selection 3 (all plant departments) has no bind variable
				if (plantDepartmentSelection != 3) {
					stmt.setLong(indexN++, processingPlantID);
				}

			}
		}
		return indexN;
	}

	/**
	 * Returns an SQL fragment starting with "and" that restricts plantDepartmentColumnName by
	 * plant department or plant, to be appended to an existing WHERE clause. The column name is
	 * concatenated into the SQL as is, so it must be a column expression and not user input. Its
	 * placeholders are filled by bindVariablesForPlantDepartmentFilter with the same arguments.
	 */
	public static final String getSqlForPlantDepartmentFilter(String plantDepartmentColumnName,
			boolean hasInternalCalc, long internalPlantDepartmentID, long processingPlantDepartmentID,
			int plantDepartmentSelection) {

		String sql = "";

		if (hasInternalCalc) {
			if (internalPlantDepartmentID > 0) {
				sql = "\n       and ( " + plantDepartmentColumnName + " = ?) \n           ";

			} else {
				// Selections 0 and 1 keep departments whose plant is one of two bound plants.
				// Selection 2 excludes both plants. Selections 4 to 6 match one bound plant.
				// Selection 7 excludes one bound plant.
				switch (plantDepartmentSelection) {
				case 0: {
					// getParams(2) supplies the two placeholders, bound as processingPlantID then
					// internalPlantID.
					sql = "\n       and ( \n" + "         (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + ") IN (  " + getParams(2) + "  )           ) ";

					break;
				}
				case 1: {
					sql = "\n       and ( \n" + "         (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + ") IN (  " + getParams(2) + "  )           ) ";
					break;
				}
				case 2: {
					sql = "\n       and ( \n" + "         (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + ") NOT IN (  " + getParams(2) + "  )           ) ";
					break;
				}
				case 3: {
					// A single space adds no condition, so every plant department passes.
					sql = " ";
					break;
				}
				case 4: {
					sql = "\n       and (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + "))";
					break;
				}
				case 5: {
					sql = "\n       and (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + "))";
					break;
				}
				case 6: {
					sql = "\n       and (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + "))";
					break;
				}
				case 7: {
					sql = "\n       and (? != (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + "))";
					break;
				}
				// An unknown selection leaves sql empty, so no filter is applied, while the binder
				// binds nothing.
				default: {
					assert (false);
					break;
				}
				}
			}
		} else {
			if (processingPlantDepartmentID > 0) {
				sql = "\n       AND " + plantDepartmentColumnName + " = ? ";
			} else {
				// Without internal calculation, selection 7 excludes the bound plant, selection 3
				// adds no condition, and every other value matches processingPlantID.
				if (plantDepartmentSelection == 7) {
					sql = "\n       and (? != (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + "))";
				} else if (plantDepartmentSelection == 3) {
					sql = "\n";
				} else {
					sql = "\n       and (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = "
							+ plantDepartmentColumnName + "))";
				}
			}
		}

		return sql;
	}

}

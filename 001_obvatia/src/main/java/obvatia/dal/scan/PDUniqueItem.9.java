package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Repository that aggregates scan and count totals per distribution point for one customer's next
 * delivery. The counts come from one large SQL statement whose positional binds must match the
 * order in which its subqueries are concatenated.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{
    private ContractService contractService;
    private IPDCustomer pdCustomer;
    private IPDStop pdStop;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;    

    /**
     * Returns one ScanAndCount per distribution point, merged with a second pass over inscans.
     * Returns null when no next delivery date can be found, and also when a SQLException occurs,
     * so callers must handle null as well as an empty list.
     */
    public ArrayList getScansAndCountsPerCustomer(SelectionCriteria conditions) throws ServerArchipelException
    {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long customerID = -1;        
        long distributionPointID = -1;
        long deliveryPointID = -1;        
        java.sql.Date dateOfNextDelivery = null;

        DeliverySchemeProcedures dsp = null;

        dsp =(DeliverySchemeProcedures)Main.getBean(DeliverySchemeProcedures.class);

        // The module flags change both the SQL text and the number of bind parameters. Every extra
        // "?" added under hasInternalCalc or hasLSTCustom needs a matching setLong further down,
        // or every later bind shifts by one position.
        boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        int maxCompletenessDays = 0;
        int depositStockInCc = 0;
        int deliveryDateDetermination = 0;
        int ssNODELIVERYOFREJECTS = 0;

        maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
        
        depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
        
        deliveryDateDetermination = getIntValueForSystemSetting("DELIVERYDETERMINATION");

        ssNODELIVERYOFREJECTS =  getIntValueForSystemSetting("NODELIVERYOFREJECTS");

        // Stays -1 if the status lookup fails. The queries then still run, binding -1 as the
        // packing note status, which matches no packing notes instead of aborting the whole call.
        long statusPackingNoteInProgress = -1;

          try
          {
            statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
          }
          catch (Exception ex)
          {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading status in progress!"); 
          }

        // A DEPOSITSTOCKINCC setting of 1 excludes deposit stock items from the inscan query. Any
        // other value, including an unset 0, keeps them.
        boolean skipDepositStockItems =(depositStockInCc == 1);

        // The customer delivery scheme filter applies unless DELIVERYDETERMINATION is exactly 1.
        // When it applies, the inscan query takes two extra binds: the customer ID and the day
        // number.
        boolean checkOnCustomerDeliveryScheme =(deliveryDateDetermination != 1);
        

        long processingPlantID = -1;
        long processingBusinessUnitID = -1;
        // Processing plant department is never read from the conditions, so it stays -1 in this
        // method. Every "department > 0 ? department : plant" branch below therefore binds the
        // plant ID.
        long processingPlantDepartmentID = -1;
        long internalPlantID = -1;
        long internalBusinessUnitID = -1;
        long internalPlantDepartmentID = -1;

        int plantDepartmentSelection = 0;

        // Each condition value is cast directly. CUSTOMER_ID and the other ID fields must hold a
        // Long and NEXT_DELIVERY_DATE a java.sql.Date, or a ClassCastException escapes, because
        // the catch below only handles SQLException.
        if (conditions != null)
        {
            SelectionCriteria.ConditionObject co = null;
            co = conditions.getConditionForField("CUSTOMER_ID");
            if (co != null)
            {
                customerID = ((Long)co.value).longValue();
            }

            co = conditions.getConditionForField("DELIVERY_POINT_ID");
            if (co != null)
            {
                deliveryPointID = ((Long)co.value).longValue();
            }

            co = conditions.getConditionForField("DISTRIBUTION_POINT_ID");
            if (co != null)
            {
                distributionPointID = ((Long)co.value).longValue();
            }
            
            co = conditions.getConditionForField("NEXT_DELIVERY_DATE");
            if (co != null)
            {
                dateOfNextDelivery = (java.sql.Date)co.value;
            }

            co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
            if (co != null)
            {
                processingBusinessUnitID = ((Long)co.value).longValue();
            }

            co = conditions.getConditionForField("PROCESSING_PLANT_ID");
            if (co != null)
            {
                processingPlantID = ((Long)co.value).longValue();
            }

            // Internal plant fields are read only when the internal calculation module is active;
            // otherwise they stay -1.
            if (hasInternalCalc)
            {
                co = conditions.getConditionForField("INTERNAL_PLANT_ID");
                if (co != null)
                {
                    internalPlantID = ((Long)co.value).longValue();
                }
                co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
                if (co != null)
                {
                    internalBusinessUnitID = ((Long)co.value).longValue();
                }
                co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
                if (co != null)
                {
                    internalPlantDepartmentID = ((Long)co.value).longValue();
                }
                // Selection mode 4 means an internal plant was chosen without an internal plant
                // department. In every other case the mode stays 0.
                plantDepartmentSelection = (internalPlantID != -1 && internalPlantDepartmentID == -1 ? 4 : plantDepartmentSelection);
            }
            
        }
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

        // The inscan window reaches back maxCompletenessDays from today. For example, with today
        // at the 20th and a setting of 5, the earliest inscan date is the 15th.
        java.sql.Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today, -maxCompletenessDays);

        // With no explicit date, the next delivery after today is derived from the delivery
        // scheme, including moved stops.
        if (dateOfNextDelivery == null)
        {
            dateOfNextDelivery = dsp.getNextDeliveryDateInclMovedInStops(today, customerID, -1, -1, false, -1, deliveryPointID);
        }
        // A customer with no upcoming delivery gets null rather than an empty list.
        if (dateOfNextDelivery == null)
        {
            return null;
        }

        int dayNo = ABSDateUtils.getABSDayOfWeek(dateOfNextDelivery);
        HashMap<Long,DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint = null;

        // Always true here, so the inline-view (WITH clause) statement below is the one that runs.
        // In that mode the scansOUT_OTHER_DEP column is the constant 0, so the other-department
        // lookup in the row loop is never triggered.
        boolean useInlineViews = true;
        
        try
        {
            String statementScansIN = getSqlScansIn(true, hasInternalCalc, skipDepositStockItems, deliveryPointID, checkOnCustomerDeliveryScheme, false);
            String statementScansOUT = getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false, useInlineViews);
            String statementCountsIn = getSqlCountsIn(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "DEP", false, useInlineViews, ssNODELIVERYOFREJECTS);
            String statementCountsOut = getSqlCountsOut(true, hasInternalCalc, "DEP", useInlineViews);
            String statementScansOUTAndIN = getSqlScansOut(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true, useInlineViews);
            String statementScansOUTPool = getSqlScansOutPool(hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, useInlineViews);
            // The NVL(...,0) together with "select 0 from dual" counts scans that have no packing
            // note as well as scans on matching in-progress packing notes.
            String statementOtherDepartment = " SELECT COUNT(distinct DELIVERYSCAN.uniqueitem_link_id) \n" +
            " FROM DELIVERYSCAN, distributionpoint dip2 \n" +
            " WHERE ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n" +
            "         (select 0 from dual \n" +
            "           UNION ALL \n";

            if (useInlineViews)
            {            
              statementOtherDepartment = statementOtherDepartment + "   select V_PACKINGNOTE.PACKINGNOTE_ID \n" +
                                         " from V_PACKINGNOTE \n " + 
                                         " where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID  \n" +
                                         " and  V_PACKINGNOTE.DELIVERYPOINT_ID =   DELIVERYSCAN.DELIVERYPOINT_LINK_ID  )";

            } else
            {
              statementOtherDepartment = statementOtherDepartment + "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
            "          WHERE PN2.STATUS_ID = ? \n" +
            "                AND PN2.ORIGIN = 2 \n" +
            "                AND PN2.DISTRIBUTIONPOINT_ID = DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID \n" +
            "                AND PN2.DELIVERYPOINT_ID = DELIVERYSCAN.DELIVERYPOINT_LINK_ID \n" +
            "                AND PN2.DELIVERYDATE = ?) \n";

            }

            statementOtherDepartment = statementOtherDepartment + "        )\n";

            if (useInlineViews)
            {
              // Inline mode compares against V_DLVDISTRIBDEPART columns. The plain mode compares
              // against the outer query's Delp alias, so this fragment only compiles inside its
              // own statement.
              statementOtherDepartment = statementOtherDepartment + "       AND deliveryscan.deliverypoint_link_id = V_DLVDISTRIBDEPART.DELIVERYPOINT_ID \n" +
              "       AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = dip2.distributionpoint_id \n" +
              "       AND dip2.deliverypoint_id <> V_DLVDISTRIBDEPART.DELIVERYPOINT_ID \n";
            }
            else
            {
            statementOtherDepartment = statementOtherDepartment + "       AND deliveryscan.deliverypoint_link_id = Delp.DELIVERYPOINT_ID \n" +
            "       AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = dip2.distributionpoint_id \n" +
            "       AND dip2.deliverypoint_id <> Delp.DELIVERYPOINT_ID \n";

            }

            statementOtherDepartment = statementOtherDepartment + getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection);
            statementOtherDepartment = statementOtherDepartment + "       AND DELIVERYSCAN.BUSINESSUNIT_ID = ? \n";

            if (hasInternalCalc)
            {
                statementOtherDepartment = statementOtherDepartment + "       AND DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ? \n";
            }

            
            String statementPOOLScansIn = getSqlCountsIn(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "DEP", true, useInlineViews, ssNODELIVERYOFREJECTS);
            
            
            int index = 1;
          
            if (useInlineViews)
            {
              
              // Rows with ln 1 are the customer's own department and distribution point pairs.
              // Rows with ln 2 add delivery points other than the distribution point's own one,
              // but only where a wearer at that distribution point holds positive inventory
              // (circulation plus free-of-charge) and is reached through that delivery point, a
              // locker or a garment dispenser. This lets scans be shown per actual delivery point.
              String sqlInlineViewGeneral = "with V_DLVDISTRIBDEPART AS\r\n" +
              " (" +
              "         " + 
              " select 1                           ln, \n" + 
              "         DELP.DELIVERYPOINT_ID,\r\n" + 
              "         DIP.DISTRIBUTIONPOINT_ID,\r\n" +  
              "         DEP.DEPARTMENT_ID,\r\n" + 
              "         DEP.DEPARTMENTNUMBER,\r\n" + 
              "         DEP.DESCRIPTION             DEP_DESCRIPTION,\r\n" + 
              "         DIP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
              "         DIP.DESCRIPTION             DIP_DESCRIPTION,\r\n" + 
              "         DELP.CODE,\r\n" + 
              "         DELP.DESCRIPTION            DELP_DESCRIPTION,\r\n" + 
              "         DELP.CUSTOMER_ID\r\n" + 
              "    from DEPARTMENT DEP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DELP\r\n" + 
              "   where DEP.CUSTOMER_ID = ?\r\n" + 
              "     and DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\r\n" + 
              "     and DIP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID\r\n" + 
              "     and DELP.CUSTOMER_ID = DEP.CUSTOMER_ID\r\n" + 
                            "    and DELP.CUSTOMER_ID = DEP.CUSTOMER_ID \n" + 
           " union all \n" +
" select 2                           ln, \n" +
 "   DELP.DELIVERYPOINT_ID,  \n" +
 "   DIP.DISTRIBUTIONPOINT_ID, \n" + 
 "  DEP.DEPARTMENT_ID, \n" +
 "   DEP.DEPARTMENTNUMBER, \n" +
 "   DEP.DESCRIPTION             DEP_DESCRIPTION, \n" +
 "   DIP.DISTRIBUTIONPOINTNUMBER, \n" +
 "   DIP.DESCRIPTION             DIP_DESCRIPTION, \n" +
 "   DELP.CODE, \n" +
 " DELP.DESCRIPTION            DELP_DESCRIPTION, DELP.CUSTOMER_ID from DEPARTMENT        DEP, \n" +
 " DISTRIBUTIONPOINT DIP, \n" + 
 " DELIVERYPOINT     DELP \n" + 
 " where DEP.CUSTOMER_ID = ?  \n" +
 " and DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n" +
 " and DELP.CUSTOMER_ID = DEP.CUSTOMER_ID \n" + 
 "  and exists ( select 1 from  weareremployment  we, wearerinventory   wi \n" + 
 "     where we.weareremployment_id = wi.weareremployment_id \n" + 
 "      and we.distributionpoint_id = dip.distributionpoint_id \n" +
 " and (wi.circinventory + wi.freeofchargeqty) > 0 \n" +
" and delp.deliverypoint_id = \n" +
 "     coalesce(we.deliverypoint_id, \n" +
  "              (select l.deliverypoint_id \n" + 
  "                 from locker l \n" + 
  "                where we.locker_id = l.locker_id), \n" + 
  "              (select gd.deliverypoint_id \n" + 
 "                 from garmentdispenser gd \n" + 
 "                where we.garmentdispenser_id = gd.garmentdispenser_id))) \n" + 
 " and dip.deliverypoint_id <> delp.deliverypoint_id )\n";

  // Binds: the in-progress status, then the delivery date. These are binds 3 and 4 of the combined
  // statement.
  String sqlInLineViewsPackingNote = "V_PACKINGNOTE AS\r\n" +
    " (select PN2.PACKINGNOTE_ID, PN2.DISTRIBUTIONPOINT_ID,DELIVERYPOINT_ID\r\n" +
    "    from PACKINGNOTE PN2\r\n" +
    "   where PN2.STATUS_ID = ?\r\n" +
    "     and PN2.ORIGIN = 2\r\n" +
    "     and PN2.DELIVERYDATE = ? )";


        // The number of binds is 2 or 3, depending on hasInternalCalc, and must match the
        // conditional setLong at line 342.
        String sqlinlineViewProd =  "V_CUSTACTPRODUCT as \r\n" +
                                  " (select CA.PROCESSBUSINESSUNIT_ID, P.PRODUCT_ID\r\n" +
                                  "    from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P \r\n" + 
                                  "   where CA.CUSTOMER_ID = ?\r\n" + 
                                  "     and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
                                  "     and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \r\n" + 
                                  "     and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" + 
                                  ( hasInternalCalc ? "  and CA.INTERNALPROCESSINGBU_ID = ?) " : ") ");


              StringBuffer sqlStatement = new StringBuffer(sqlInlineViewGeneral).append(", \n").
                                          append(sqlInLineViewsPackingNote).append(", \n").append(sqlinlineViewProd).append("\n");
              
              // Column order here fixes the rs.getXxx order in the read loop: ln, nine descriptive
              // columns, then six counters, then scansOUT_OTHER_DEP last.
              sqlStatement.append(" select ln,DELIVERYPOINT_ID,DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, \n" +
              "        DEPARTMENTNUMBER, DEP_DESCRIPTION, DISTRIBUTIONPOINTNUMBER, \n" + 
              "        DIP_DESCRIPTION, CODE, DELP_DESCRIPTION  , \n " ).append("\n (").append(statementCountsIn).append(") countsIN, \r\n").
              append("\n (").append(statementCountsOut).append(") countsOUT, \r\n").
              append("\n (").append(statementScansOUT).append(") scansOUT, \r\n").
              append("\n (").append(statementScansOUTAndIN).append(") scansOUTANDIN, \r\n").
              append("\n (").append(statementScansOUTPool).append(") scansOUTPOOL, \r\n").
              append("\n (").append(statementPOOLScansIn).append(") statementPOOLScansIn, \r\n").
              append("\n 0 ").append("scansOUT_OTHER_DEP \r\n").
              append("   FROM V_DLVDISTRIBDEPART \n").append(distributionPointID <= 0 && deliveryPointID <= 0 ? " " : " where ").
              append(distributionPointID > 0 ? " DISTRIBUTIONPOINT_ID = ? \n" : " ").
              append(distributionPointID > 0 ? " and " : " ").
              append(deliveryPointID > 0 ? " DELIVERYPOINT_ID = ? \n" : " ");

             


              stmt = con.prepareStatement(sqlStatement.toString());


            // Binds 1-2 are the customer in both branches of V_DLVDISTRIBDEPART, 3-4 the packing
            // note view, and 5 onward V_CUSTACTPRODUCT. After that come the subqueries in
            // select-list order: countsIn, countsOut, scansOut, scansOutAndIn, scansOutPool and
            // poolScansIn.
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, processingBusinessUnitID);
            if (hasInternalCalc) stmt.setLong(index++, internalBusinessUnitID);


            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 5);

            // The rejects filter adds a "?" inside the counts subqueries only when
            // NODELIVERYOFREJECTS is 1.
            if (ssNODELIVERYOFREJECTS == 1)
            {
                stmt.setInt(index++, 3);
            }

            if (!hasInternalCalc)
            {
                if (processingPlantDepartmentID > 0)
                {
                    stmt.setLong(index++, processingPlantDepartmentID);
                } else
                {
                    stmt.setLong(index++, processingPlantID);
                }
            } else
            {
                if (internalPlantDepartmentID > 0)
                {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else
                {
                    stmt.setLong(index++, internalPlantID);
                }
            }


            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);

            // The helper returns the next free bind index. Its bind count depends on the selection
            // mode, so the returned index must be reused, not recomputed.
            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());


            stmt.setLong(index++, processingBusinessUnitID);

            if (hasInternalCalc)
            {
                stmt.setLong(index++, internalBusinessUnitID);
            }


            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);

            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());

            stmt.setLong(index++, processingBusinessUnitID);

            if (hasInternalCalc)
            {
                stmt.setLong(index++, internalBusinessUnitID);
            }


            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);


            index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());

            stmt.setLong(index++, processingBusinessUnitID);

            if (hasInternalCalc)
            {
                stmt.setLong(index++, internalBusinessUnitID);
            }

            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 7);
            stmt.setInt(index++, 5);

            if (!hasInternalCalc)
            {
                if (processingPlantDepartmentID > 0)
                {
                    stmt.setLong(index++, processingPlantDepartmentID);
                } else
                {
                    stmt.setLong(index++, processingPlantID);
                }
            } else
            {
                if (internalPlantDepartmentID > 0)
                {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else
                {
                    stmt.setLong(index++, internalPlantID);
                }
            }


            // These must be bound last, in the same order the WHERE fragments were appended.
            if (distributionPointID > 0)
            {
              stmt.setLong(index++, distributionPointID);
            }
            if (deliveryPointID > 0)
            {
              stmt.setLong(index++, deliveryPointID);
            }

            } else
            {
              
              // This statement runs only when useInlineViews is false. Its bind order below
              // mirrors that layout, starting with the status and date of the other-department
              // subquery's packing note filter.
              String sqlStatement = " SELECT DELP.DELIVERYPOINT_ID, DIP.DISTRIBUTIONPOINT_ID, DEP.DEPARTMENT_ID, \n" +
                                    "        DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DIP.DISTRIBUTIONPOINTNUMBER, \n" + 
                                    "        DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION  , \n" +
                                    "  (" + statementCountsIn + ") countsIN \n " +
                                    ", \n" + 
                                    "  (" + statementCountsOut + ") countsOUT \n " +
                                    ", \n" + 
                                    "  (" + statementScansOUT + ") scansOUT \n " +
                                    ", \n" + 
                                    "  (" + statementScansOUTAndIN + ") scansOUTANDIN \n " +
                                    ", \n" + 
                                    "  (" + statementScansOUTPool + ") scansOUTPOOL \n " +
                                    ", \n" + 
                                    "  (" + statementPOOLScansIn + ") statementPOOLScansIn \n " +
                                    ", \n" + 
                                    "  (" + statementOtherDepartment + ") scansOUT_OTHER_DEP \n " +
                                    "FROM DEPARTMENT DEP, DELIVERYPOINT DELP, \n" +
                                    " (select * from DISTRIBUTIONPOINT iDIP where  iDIP.DEPARTMENT_ID=2937) DIP \n" +
                                    " WHERE DEP.CUSTOMER_ID = ? \n" +
                                    " AND DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n" +
                                    "       AND DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID  \n" +
                                    "       AND DELP.CUSTOMER_ID = DEP.CUSTOMER_ID \n" +
                                    (distributionPointID > 0 ? " AND DIP.DISTRIBUTIONPOINT_ID = ? \n" : " ") +
                                    (deliveryPointID > 0 ? " AND DIP.DELIVERYPOINT_ID = ? \n" : " ");

              stmt = con.prepareStatement(sqlStatement);
              index = 1;
              stmt.setLong(index++, statusPackingNoteInProgress);
              stmt.setDate(index++, dateOfNextDelivery);
              
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setInt(index++, 1);
              stmt.setInt(index++, 5);
              if (ssNODELIVERYOFREJECTS == 1)
                {
                  stmt.setInt(index++, 3);
                }
              
              if (hasInternalCalc)
              {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
              }  

              if (!hasInternalCalc)
              {
                if (processingPlantDepartmentID > 0)
                {
                  stmt.setLong(index++, processingPlantDepartmentID);
                }
                else
                {
                  stmt.setLong(index++, processingPlantID);
                }
              }
              else
              {
                if (internalPlantDepartmentID > 0)
                {
                  stmt.setLong(index++, internalPlantDepartmentID);
                }
                else
                {
                  stmt.setLong(index++, internalPlantID);
                }
              }

              stmt.setLong(index++, statusPackingNoteInProgress);
              stmt.setDate(index++, dateOfNextDelivery);
              
              stmt.setDate(index++, dateOfNextDelivery);
              
              stmt.setLong(index++, processingBusinessUnitID);  

              if (hasInternalCalc)
              {
                stmt.setLong(index++, internalBusinessUnitID);
              }  

              stmt.setLong(index++, statusPackingNoteInProgress);
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setDate(index++, dateOfNextDelivery);

              stmt.setDate(index++, dateOfNextDelivery);
              
              index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());

              stmt.setLong(index++, processingBusinessUnitID);  

              if (hasInternalCalc)
              {
                stmt.setLong(index++, internalBusinessUnitID);
              }  

              stmt.setLong(index++, statusPackingNoteInProgress);
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setDate(index++, dateOfNextDelivery);

              stmt.setDate(index++, dateOfNextDelivery);
              index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());

              stmt.setLong(index++, processingBusinessUnitID);  

              if (hasInternalCalc)
              {
                stmt.setLong(index++, internalBusinessUnitID);
              }  

              stmt.setLong(index++, statusPackingNoteInProgress);
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setDate(index++, dateOfNextDelivery);

              stmt.setDate(index++, dateOfNextDelivery);
              index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());

              stmt.setLong(index++, processingBusinessUnitID);

              if (hasInternalCalc)
              {
                stmt.setLong(index++, internalBusinessUnitID);
              }

              stmt.setLong(index++, statusPackingNoteInProgress);
              stmt.setDate(index++, dateOfNextDelivery);
              
              
              stmt.setDate(index++, dateOfNextDelivery);
              stmt.setInt(index++, 1);
              stmt.setInt(index++, 7);
              stmt.setInt(index++, 5);

              if (hasInternalCalc)
              {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
              }  

              if (!hasInternalCalc)
              {
                if (processingPlantDepartmentID > 0)
                {
                  stmt.setLong(index++, processingPlantDepartmentID);
                }
                else
                {
                  stmt.setLong(index++, processingPlantID);
                }
              }
              else
              {
                if (internalPlantDepartmentID > 0)
                {
                  stmt.setLong(index++, internalPlantDepartmentID);
                }
                else
                {
                  stmt.setLong(index++, internalPlantID);
                }
              }
              stmt.setLong(index++, statusPackingNoteInProgress);
              stmt.setDate(index++, dateOfNextDelivery);

              index = bindVariablesForPlantDepartmentFilter(stmt, index, plantDepartmentSelection, hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());

              stmt.setLong(index++, processingBusinessUnitID);  

              if (hasInternalCalc)
              {
                stmt.setLong(index++, internalBusinessUnitID);
              }  

              // The customer bind belongs to the outer WHERE, so it comes after all the subquery
              // binds.
              stmt.setLong(index++, customerID);
              if (distributionPointID > 0)
              {
                stmt.setLong(index++, distributionPointID);
              }
              if (deliveryPointID > 0)
              {
                stmt.setLong(index++, deliveryPointID);
              }
            }
            
            rs = stmt.executeQuery();
            ScanAndCount scanAndCount = null;
            Customer cust = new Customer(customerID);
            nextDeliveryDatePerDeliveryPoint = new HashMap<Long,DTORouteDeliveryDateInfo>();

            DTORouteDeliveryDateInfo dto = null;
            ArrayList<ScanAndCount> scansAndCountsPerCustomerOtherDep = null;
            DistributionPoint distributionPoint = null;
            long countsIn = 0;
            long countsOut = 0;
            long scansOut = 0;
            long scansOutAndIn = 0;
            long scansOutOtherDep = 0;
            long scansOutPool = 0;
            
            long poolScansIn = 0;
            
            // getFetchSize is only a capacity hint for the list, not the row count.
            al = new ArrayList(rs.getFetchSize());
                      
            index = 1;
            while(rs.next())
            {
                index = 1;
                // Skips the ln discriminator column that the inline-view query returns. The plain
                // statement has no such column, so its columns would be read one position off.
                rs.getInt(index++); 
                distributionPoint = new DistributionPoint();
                distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                distributionPoint.setID(rs.getLong(index++));
                distributionPoint.setDepartment(new Department(rs.getLong(index++)));
                distributionPoint.getDepartment().setNumber(rs.getLong(index++));
                distributionPoint.getDepartment().setDescription(rs.getString(index++));
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                distributionPoint.setDescription(rs.getString(index++));
                distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));
                distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));
                countsIn = rs.getLong(index++);             
                countsOut = rs.getLong(index++);  

                scansOut = rs.getLong(index++); 
                scansOutAndIn = rs.getLong(index++); 

                scansOutPool = rs.getLong(index++); 
                poolScansIn = rs.getLong(index++); 
                
                distributionPoint.getDepartment().setCustomer(cust);
                Date dDate = dateOfNextDelivery;
          
                // The delivery date and route are looked up once per delivery point and cached. A
                // failed lookup caches null and the code falls back to dateOfNextDelivery; because
                // a null entry reads as a miss, a failing delivery point is retried on every row.
                dto =(DTORouteDeliveryDateInfo)nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
                if (dto == null)
                {
                try
                {
                  dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1, true, distributionPoint.getDeliveryPoint().getID());
                }
                catch(ServerArchipelException se)
                {}
                nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
                }
                dDate = (dto == null ? dateOfNextDelivery : dto.getDeliveryDate());
                // Scans counted as returned: outscans minus those already rescanned and minus pool
                // outscans, floored at zero, plus pool inscans. For example, 10 out, 3 out-and-in
                // and 2 pool gives 5; with 4 pool inscans the result is 9, and the value passed in
                // is then 3 + 9 = 12.
                long scansIN = scansOut - scansOutAndIn - scansOutPool;
                if (scansIN < 0)
                scansIN = 0;
                scansIN = scansIN + poolScansIn;
                scanAndCount = new ScanAndCount(distributionPoint, countsIn, countsOut, scansOutAndIn + scansIN, scansOut, dDate, dto);      
                
                Stop stop = pdStop.getStopForCustomerForDate(customerID, dDate, false, distributionPoint.getDeliveryPoint().getID(), -1);
             
                if (stop != null)
                {
                    stop.setCustomer(new Customer(customerID));
                    pdCustomer.loadInfo(stop.getCustomer());
                }
                scanAndCount.setStop(stop);

                // Relies on ScanAndCount equality. A later row for the same key replaces the
                // earlier one rather than adding to it.
                if (al.contains(scanAndCount)) al.remove(scanAndCount);
                al.add(scanAndCount);
                // Read after the other columns because it is the final column. In inline mode it
                // is always 0.
                scansOutOtherDep = rs.getLong(index++);

                if (scansOutOtherDep > 0)
                {
                  //Something has been scanned into another department than the department planned
                  scansAndCountsPerCustomerOtherDep = getScansAndCountsPerCustomerOtherDep(customerID, dateOfNextDelivery, distributionPoint.getDeliveryPoint().getID(), distributionPoint.getID(), statusPackingNoteInProgress, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, processingPlantID, processingBusinessUnitID, internalPlantID, internalBusinessUnitID, nextDeliveryDatePerDeliveryPoint);
                  if (scansAndCountsPerCustomerOtherDep != null && !scansAndCountsPerCustomerOtherDep.isEmpty())
                  {
                    for (ScanAndCount scOther : scansAndCountsPerCustomerOtherDep)
                    {
                      if (!al.contains(scOther))
                      {
                        al.add(scOther);
                      }
                    }
                  }
                }
            }
            DbUtils.close(rs,stmt);
            long scansIn = 0;
            // Second pass: inscans within the completeness window. Bind order follows
            // getSqlScansIn, and the status binds are added conditionally by hasLSTCustom.
            stmt = con.prepareStatement(statementScansIN);
            index = 1;
            stmt.setLong(index++, customerID);

            if (hasInternalCalc)
            {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }
            else
            {
                stmt.setLong(index++, processingBusinessUnitID);
            }
            // Bound as a literal 1 in the position its SQL expects, next to the circulation status
            // IDs.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, getStatusInCirculationID());
            stmt.setLong(index++, getStatusAssignedID());
            stmt.setLong(index++, getStayLateID());
            if (hasLSTCustom)
            {
                stmt.setLong(index++, getStayInStockroomID());
                stmt.setLong(index++, getStatusInCirculationID());
            }
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, minimumInscanDate);

            if (checkOnCustomerDeliveryScheme)
            {
                stmt.setLong(index++, customerID);
                stmt.setInt(index++, dayNo);
            }
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            stmt.setDate(index++, dateOfNextDelivery);
            
            if (deliveryPointID > 0)
            {
              stmt.setLong(index++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            while(rs.next())
            {
                index = 1;
                distributionPoint = new DistributionPoint();
                distributionPoint.setID(rs.getLong(index++));
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                distributionPoint.setDescription(rs.getString(index++));
                distributionPoint.setDepartment(new Department(rs.getLong(index++)));
                distributionPoint.getDepartment().setNumber(rs.getLong(index++));
                distributionPoint.getDepartment().setDescription(rs.getString(index++));
                distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));
                distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));
                scansIn = rs.getLong(index++);
                
                distributionPoint.getDepartment().setCustomer(cust);
                Date dDate = dateOfNextDelivery;
                
                dto =(DTORouteDeliveryDateInfo)nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());
                if (dto == null)
                {
                try
                {
                  dto = contractService.getNextDeliveryDateAndRouteStop(dateOfNextDelivery, processingPlantID, customerID, 1, true, distributionPoint.getDeliveryPoint().getID());
                }
                catch(ServerArchipelException se)
                {}
                nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);
                }
                dDate = (dto == null ? dateOfNextDelivery : dto.getDeliveryDate());
                scanAndCount = new ScanAndCount(distributionPoint, 0, 0, scansIn, 0, dDate, dto); 
                // A matching entry from the first pass is merged by summing its four counters into
                // the new object. Other fields of the old entry are replaced by the new object's
                // values.
                int idx = al.indexOf(scanAndCount);
                if (idx >= 0) 
                {
                  ScanAndCount sc2 = (ScanAndCount)al.get(idx);
                  al.remove(sc2);
                  scanAndCount.setCountsIN(sc2.getCountsIN() + scanAndCount.getCountsIN());
                  scanAndCount.setCountsOUT(sc2.getCountsOUT() + scanAndCount.getCountsOUT());
                  scanAndCount.setScansIN(sc2.getScansIN() + scanAndCount.getScansIN());
                  scanAndCount.setScansOUT(sc2.getScansOUT() + scanAndCount.getScansOUT());
                }
                
                Stop stop = pdStop.getStopForCustomerForDate(customerID, dDate, false, distributionPoint.getDeliveryPoint().getID(), -1);
                
                if (stop != null)
                {
                    stop.setCustomer(new Customer(customerID));
                    pdCustomer.loadInfo(stop.getCustomer());
                }
                scanAndCount.setStop(stop);
                
                al.add(scanAndCount);
            }
        }
        catch(SQLException e)
        {
            // Null on SQL failure, after the handler has run. The connection belongs to the
            // transaction and is not closed here.
            al = null;
            ExceptionHandlerServer.handle(e);
            return al;
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return al;
    }
}

package obvatia.dal.garment;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date invoiceDate, int weeksNoWarnLoss
			, boolean extraConditionCircInv, ArrayList customerActivities, boolean updateBasedOnStay) throws ServerArchipelException {

		Connection con = Transaction.getConnection();			
		PreparedStatement stmt = null;					
		ResultSet rs = null;

		// A null or empty activity list means the results are not limited to activities.
		boolean isInvoicedPerActivity = (customerActivities!=null && customerActivities.size()>0);

		// If the setting cannot be read, the error is only logged and the value stays 0, so the
		// optional calc columns are left out.
		int chargeLossForDecreaseMax = 0;
		try {
			chargeLossForDecreaseMax = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting CHARGELOSSFORDECREASEMAX");
		}

		try {

			Flag autoReplacementFlag = appServerCache.getAutoFlag(4);

			Flag autoDecreaseMaxInventoryFlag = appServerCache.getAutoFlag(7);

			String sqlStatementWIColumns = 
					"select WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID,  WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, " +
							"WINV.LOSSCHARGEMAXINVOICELINE_ID, "; 

			String sqlStatementWIColumns2 =  
					"WINV.REPL_STILLTOBECHARGED, WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, " +
							" WEARER.DATEACTIVE wearerdtactive, WEARER.DATEINACTIVE wearerdtinactive, WEMP.SEQUENCENUMBER, WINV.SWINGSUITSTATUS, WINV.DATEACTIVE winvdtactive, " +
							"WINV.DATEINACTIVE winvdtinactive, WINV.OLD_MAXINVENTORY, ";

			String sqlStatementWISecondColumns2 =  
					" REPL_STILLTOBECHARGED, LOCKER_ID, BANK, LOCKER, WEARER_ID, WEARERNUMBER, FULLNAME, CUSTOMEREMPLOYEENUMBER, " +
							" wearerdtactive,  wearerdtinactive, SEQUENCENUMBER, SWINGSUITSTATUS, winvdtactive, " +
							"winvdtinactive, OLD_MAXINVENTORY, ";

			String sqlStatementWITableAndWhere = "from WEARERINVENTORY WINV ";
			
			// PRODUCT and PRODUCTGROUP are joined only when invoicing per activity, because only
			// the activity filter below uses them.
			sqlStatementWITableAndWhere += (isInvoicedPerActivity) ? " , PRODUCT P, PRODUCTGROUP PG " : " ";  
			sqlStatementWITableAndWhere += ", WEARER, DISTRIBUTIONPOINT DIP, COSTCENTER CC, FINISHINGMETHOD FM ";
			sqlStatementWITableAndWhere += ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID " +
											"where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = WEARER.WEARER_ID " +
											"and  WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID " +
											"and DIP.COSTCENTER_ID = CC.COSTCENTER_ID and WEARER.CUSTOMER_ID = ?  ";
			// One placeholder is added per customer activity. They are bound in iterator order
			// just after the customer id.
			sqlStatementWITableAndWhere += (isInvoicedPerActivity) ?  " "
					+ " and WINV.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n"
					+ " PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) : " ";

			String sqlSubSelectCOGItems = " , 0 calc6 "; 
			
			String sqlSubSelectLossQty = " (select count(1) \n" + 
					"            from UNIQUEITEM U, UNIQUEITEMNONPOOL UN \n" + 
					"           where UN.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" + 
					"             and UN.CHARGEDFORLOSS = 'Y' \n" + 
					"             and U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID " + (updateBasedOnStay ? "and U.STAY_ID = " + getStayAtCustomerID() : "")+
					"             and U.STATUS_ID = " + getStatusInCircID() + ") + \n" + 
					"         (select count(1) \n" + 
					"            from NONUNIQUEITEM NU \n" + 
					"           where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID \n" + 
					"             and NU.CHARGEDFORLOSS = 'Y') LOSSCOUNT, ";
			
			
			String sqlCircInvExceptCog = 
				"( select count(u1.uniqueitem_id) " + (updateBasedOnStay?
					
					 "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
					+"   where u1.uniqueitem_id = u2.uniqueitem_id\n"
					+"     and u2.status_id = ?\n"
					+"     and u2.customerowned = 'N'\n"
					+"     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
					+"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
					+"     and u1.chargedforloss = 'N'\n"
					+"     and u2.stay_id = s.stay_id\n"
					+"     and s.staytype = 1\n"
					+"     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"  
					+"     and u1.freeextragarment = 'N' \n"
				
				: "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n"
						+"   where u1.uniqueitem_id = u2.uniqueitem_id\n"
						+"     and u2.status_id = ?\n"
						+"     and u2.customerowned = 'N'\n"
						+"     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
						+"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n"
						+"     and u1.chargedforloss = 'N'\n"
						+"     and u2.stay_id = s.stay_id\n"
						+"     and u1.freeextragarment = 'N' \n")
						+" and u1.wearerinventory_id = winv.wearerinventory_id and u1.weareremployment_id = wemp.weareremployment_id ) + " +
						"( SELECT COUNT(A.NONUNIQUEITEM_ID)  " +
						"  FROM NONUNIQUEITEM A\n" +
						"   WHERE A.chargedforloss = 'N'\n" +
						"   AND A.freeitem = 'N' " +
						" AND A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID ) cirInv, " +
						(chargeLossForDecreaseMax == 1 ? " 0 calc1," : " ");
			
			String sqlStatement = sqlStatementWIColumns + sqlCircInvExceptCog  +
				
					sqlStatementWIColumns2 + sqlSubSelectLossQty +

					" 0 calc2 /*WINV.RETURNEDQTY*/, WINV.MAXINVENTORY, WINV.QTYTOBERETURNEDREPLACEMENT, " +
					" WINV.DATEACTIVE winvdtactive2, WINV.DATEACTIVE winvdtactive3, "+

					(chargeLossForDecreaseMax == 1 ?
							" null calc3, null calc4, " : "") +
					"WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR, null calc5" +
					
					sqlSubSelectCOGItems +

					(extraConditionCircInv ? ", WINV.CIRCINVENTORY , WINV.RETURNEDQTY " : "") +
					sqlStatementWITableAndWhere +
					(extraConditionCircInv ? " and WINV.CIRCINVENTORY - WINV.RETURNEDQTY > 0 " : "");

			

			String withSqlStatement = "WITH vw1_wearerInvEmp as ( " +sqlStatement + ")  ";
				
			////  vw2_unique
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {
				
				withSqlStatement += ", \r\n vw2_unique as ( select UINP.WEARERINVENTORY_ID,UINP.WEAREREMPLOYMENT_ID,UI.UNIQUEITEM_ID,UIF.FLAG_ID,UIF.STARTDATE " + 
						"FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, vw1_wearerInvEmp vw1, " +
								(updateBasedOnStay ? "STAY S, " : " ") +
								" uniqueitemfixedinfo uifi " +
						"WHERE  UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
						"AND UINP.WEARERINVENTORY_ID = vw1.WEARERINVENTORY_ID and UINP.WEAREREMPLOYMENT_ID = vw1.WEAREREMPLOYMENT_ID " +
						(updateBasedOnStay ? " AND UI.STAY_ID = S.STAY_ID AND S.STAYTYPE = 1\nAND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n" : " ") + 
						"AND UI.STATUS_ID = ? " +
						"AND  UI.customerowned = 'N' AND  UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
						"AND UIF.FLAG_ID in ( ?, ? , ?) AND  UIF.STARTDATE <= ? AND UINP.CHARGEDFORLOSS = 'N' " + 
						"and uifi.uniqueitem_id = uif.uniqueitem_id\n"
						+ " and nvl (uifi.losschargeinvoiceline_id, 0) = 0  ), ";

				///// vw3_nonunique
				withSqlStatement += " \r\n  vw3_nonunique as ( select A.WEARERINVENTORY_ID, A.NONUNIQUEITEM_ID,A.FLAG_ID, A.FLAGSTARTDATE  " + 
						"FROM NONUNIQUEITEM A, vw1_wearerInvEmp vw1  " + 
						"WHERE A.WEARERINVENTORY_ID = vw1.WEARERINVENTORY_ID AND A.FLAG_ID in ( ?, ? , ?) AND  A.FLAGSTARTDATE <= ? AND A.CHARGEDFORLOSS = 'N'  )  ";
			}
			
			
			// The outer select reads vw1 by column alias, so every alias in
			// sqlStatementWISecondColumns2 must match the names produced in sqlStatement.
			withSqlStatement += "\r\n " + sqlStatementWIColumns.replace("WINV.", "")+ "CIRINV, LOSSCOUNT, " + (chargeLossForDecreaseMax == 1 ? "calc1," : " ") +   sqlStatementWISecondColumns2 +

					" calc2,  MAXINVENTORY, QTYTOBERETURNEDREPLACEMENT, winvdtactive2, winvdtactive3, "+

					(chargeLossForDecreaseMax == 1 ?
							"  calc3,  calc4, " : "") +
					"DISTRIBUTIONPOINT_ID, COSTCENTER_ID," +
					"CODE, PRICEFACTOR,  calc5" + sqlSubSelectCOGItems + " from vw1_wearerInvEmp where (wearerdtinactive <= ? or winvdtinactive <= ?) ";		

			/////////////  secondary
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {
				
				String fromViewUI = "  from vw2_unique vw2 \r\n" + 
						" where vw2.WEARERINVENTORY_ID = secondary.WEARERINVENTORY_ID \r\n" + 
						" and vw2.WEAREREMPLOYMENT_ID = secondary.WEAREREMPLOYMENT_ID \r\n" + 
						" and  vw2.FLAG_ID in (?,?) ";
				String fromViewNUI = " from vw3_nonunique vw3 \r\n" + 
						" where vw3.WEARERINVENTORY_ID = secondary.WEARERINVENTORY_ID \r\n" +
						" and  vw3.FLAG_ID in (?, ?) ";
				
				// Both branches of the UNION ALL must give the same number of columns in the same
				// order. The optional calc1, calc3 and calc4 columns are therefore added under the
				// same condition in both. In this branch MAXINVENTORY is returned as -1.
				withSqlStatement += " union all " + 
						sqlStatementWIColumns.replace("WINV.", "")
						+ "(SELECT COUNT(vw2.UNIQUEITEM_ID) " +  fromViewUI + ") + (SELECT COUNT(vw3.NONUNIQUEITEM_ID) " + fromViewNUI+
						"), LOSSCOUNT, " + (chargeLossForDecreaseMax == 1 ? "(SELECT COUNT(vw2.UNIQUEITEM_ID) " +  fromViewUI +
								") + (SELECT COUNT(vw3.NONUNIQUEITEM_ID) " + fromViewNUI+ "), " : "") +  sqlStatementWISecondColumns2 +

						" 0 calc2 /*WINV.RETURNEDQTY*/, " +
						"-1 MAXINventory, QTYTOBERETURNEDREPLACEMENT, " 

						+ "(SELECT MIN(vw2.STARTDATE) " +  fromViewUI + "), " + 
						"(SELECT MIN(vw3.FLAGSTARTDATE) " + fromViewNUI+ "), " +

						(chargeLossForDecreaseMax == 1 ?
								"(SELECT MIN(vw2.STARTDATE) " +  fromViewUI + ")," + 
										" (SELECT MIN(vw3.FLAGSTARTDATE) " + fromViewNUI+ "), " 
										: "") +
						" DISTRIBUTIONPOINT_ID, COSTCENTER_ID, CODE, PRICEFACTOR, null, 0 ";

				// These conditions use > on the invoice date, where the first select uses <=. A
				// vw1 row is therefore picked by the first branch only if the wearer or the
				// inventory line is inactive by the invoice date, and by this branch only if both
				// are still active and have flagged items.
				withSqlStatement +=  " from vw1_wearerInvEmp SECONDARY  where SECONDARY.wearerdtinactive > ? and SECONDARY.WINVDTINACTIVE > ? and " +
						(extraConditionCircInv ? "secondary.CIRCINVENTORY - secondary.RETURNEDQTY > 0 and " : "") +
					"((SELECT COUNT(vw2.UNIQUEITEM_ID) " +  fromViewUI + ") + (SELECT COUNT(vw3.NONUNIQUEITEM_ID) " + fromViewNUI+ ") > 0 ) ";
			}
			
			// Sorts by the second selected column, WEAREREMPLOYMENT_ID.
			withSqlStatement +=  " order by 2 ";
			
			stmt = con.prepareStatement(withSqlStatement);							 								  					  				  

			// parameters are bound in the order their placeholders appear in withSqlStatement
			int index = 1; 
			    
			stmt.setLong(index++, getStatusInCircID()); //u2.status_id = ?
			stmt.setLong(index++, customerID);  
			if (isInvoicedPerActivity) {
				Iterator<CustomerActivities> cua = customerActivities.iterator();
				while (cua.hasNext()) {
					stmt.setLong(index++, cua.next().getActivity().getID());
				}
			}
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {
				stmt.setLong(index++, getStatusInCircID()); 	
				stmt.setLong(index++, autoReplacementFlag.getID());
				// In each IN list of three, -1 sits in the middle slot.
				stmt.setLong(index++, -1);
				stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				stmt.setDate(index++, invoiceDate); //UIF.STARTDATE <= ?
			
				
				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);
				stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				stmt.setDate(index++, invoiceDate); //A.FLAGSTARTDATE <= ?
			}
			
			stmt.setDate(index++, invoiceDate); //wearerdtinactive <= ?
			stmt.setDate(index++, invoiceDate); //winvdtinactive <= ?
			
			if (autoReplacementFlag!=null && autoDecreaseMaxInventoryFlag!=null) {

				// These pairs fill the two subselects that make up the secondary cirInv
				// expression, first the one over vw2 and then the one over vw3. Only the
				// auto-replacement id is passed; -1 fills the second slot of each IN list.
				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++,-1);

				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);

				// When calc1 is selected, the secondary row repeats the two counts with the
				// decrease-max flag in place of the auto-replacement flag.
				if (chargeLossForDecreaseMax == 1) {
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
					
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				}
				
				// These pairs fill the MIN(STARTDATE) and MIN(FLAGSTARTDATE) columns that take the
				// place of winvdtactive2 and winvdtactive3 in the secondary row.
				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);

				stmt.setLong(index++, autoReplacementFlag.getID());
				stmt.setLong(index++, -1);
				

				if (chargeLossForDecreaseMax == 1) {
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
					
					stmt.setLong(index++, -1);
					stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				}
				
				stmt.setDate(index++, invoiceDate); //SECONDARY.wearerdtinactive > ?
				stmt.setDate(index++, invoiceDate); //SECONDARY.WINVDTINACTIVE > ?
				
				// These pairs fill the final count test in the secondary where clause. That test
				// uses the decrease-max flag only when the setting is 1.
				stmt.setLong(index++, autoReplacementFlag.getID());
				
				if (chargeLossForDecreaseMax == 1) stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				else stmt.setLong(index++, -1);
							
				stmt.setLong(index++, autoReplacementFlag.getID());
				
				if (chargeLossForDecreaseMax == 1) stmt.setLong(index++, autoDecreaseMaxInventoryFlag.getID());
				else stmt.setLong(index++, -1);
			}
			
			rs = stmt.executeQuery();					

			// The last flag tells the row reader whether the optional calc1, calc3 and calc4
			// columns are present, so it must follow the same chargeLossForDecreaseMax == 1 test
			// used when the SQL was built.
			return getWInvFromRS(rs, invoiceDate, true, false, true, false, false, chargeLossForDecreaseMax == 1) ;			

		} catch (SQLException e) {
			// Any SQL failure is handed to the handler, and the method then returns null rather
			// than a list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// The result set and statement are closed. The connection comes from Transaction and
			// is left open.
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * Calls the full reader with its last two flags set to false, so the calc columns for charging
	 * loss on a decrease are not expected.
	 */
	private List<WearerInventory> getWInvFromRS(ResultSet rs, Date invoiceDate, boolean selectAlsoReplacedItems, boolean selectDeliveredQtyPerInventory, boolean selectCOGUniqueItems, boolean selectTempRentStop) throws SQLException, ServerArchipelException {
		return getWInvFromRS(rs, invoiceDate, selectAlsoReplacedItems, selectDeliveredQtyPerInventory, selectCOGUniqueItems, selectTempRentStop, false ,false);
	}

}

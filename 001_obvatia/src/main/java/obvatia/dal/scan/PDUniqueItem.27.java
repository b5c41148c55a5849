package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPoolDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private IPDSizeDefinition pdSizeDefinition;

	@Override
	public List<UniqueItemNonPoolDTO> getReportParamsForNotScannedProductsReport(boolean allRoutes, long minRoute, long maxRoute,
			boolean allCustomers, long minCustNo, long maxCustNo, boolean allDepartments, long minDepartment, long maxDepartment,
			boolean allWearers, long minWearer, long maxWearer, boolean allProductGroups, String minProductGroup, String maxProductGroup,
			boolean allProducts, String minProduct, String maxProduct, boolean allSizes, String minSize, String maxSize,
			boolean allFinishing, String minFinishing, String maxFinishing, boolean allFlags, String minFlag, String maxFlag,
			boolean allStays, String minStay, String maxStay, boolean allChains, String minChainCode, String maxChainCode,
			Date notScannedAfterDate, long businessUnitID, String statusCode) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlTables = "UNIQUEITEM             UI,\n" +
					"       UNIQUEITEMNONPOOL      UINP,\n" +
					"       UNIQUEITEMFIXEDINFO    UIF,\n" +
					"       WEAREREMPLOYMENT       WE,\n" +
					"       WEARER                 W, \n" +
					"       CUSTOMER               C,\n" +
					"       STATUS                 ST\n";
			String sqlWhere = "WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" +
					"   AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\n" +
					"   AND UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
					"   AND WE.WEARER_ID = W.WEARER_ID\n" +
					"   AND W.CUSTOMER_ID = C.CUSTOMER_ID\n" +
					"   AND UI.POOLITEM = ?\n" +
					"   AND (UI.LASTSCANDATE < ? OR UI.LASTSCANDATE IS NULL)\n" +
					"   AND UI.BUSINESSUNIT_ID = ?\n" +
					"   AND UI.STATUS_ID = ST.STATUS_ID\n" +
					"   AND ST.STATUSTYPE = 'UI'\n" +
					"   AND ST.CODE = ?\n";
			String sqlSelection = "";
			if (!allCustomers) {
				sqlSelection = sqlSelection + " AND C.CUSTOMERNUMBER >= ? AND C.CUSTOMERNUMBER <= ? ";
			}
			if (!allChains){
				sqlSelection = sqlSelection + " AND exists (select 1 from chain ch where ch.chain_id = C.chain_id and ch.code >= ? and ch.code <= ?) ";
			}
			sqlWhere = sqlWhere + sqlSelection;
			String sqlOrder = "ORDER BY W.CUSTOMER_ID,\n" +
					"         UI.PRODUCT_ID,\n" +
					"         UI.SIZEDEFINITION_ID,\n" +
					"         UI.FINISHINGMETHOD_ID\n";
			// Any active department or route filter adds the department and distributionpoint
			// tables exactly once. When both filters are off, nothing is added and wearers with no
			// distribution point are not excluded.
			if(!allDepartments) {
				if (!allRoutes){
					sqlTables = sqlTables + ", department d, distributionpoint dip ";
					sqlWhere = sqlWhere + "and we.distributionpoint_id = dip.distributionpoint_id and F_ROUTEFILTER(C.customer_id, dip.deliverypoint_id, ?, ?) = 1 and dip.department_id = d.department_id and d.departmentnumber >= ? and d.departmentnumber <= ? and d.customer_id = c.customer_id ";
				}else{
					sqlTables = sqlTables + ", department d, distributionpoint dip ";
					sqlWhere = sqlWhere + "and we.distributionpoint_id = dip.distributionpoint_id and dip.department_id = d.department_id and d.departmentnumber >= ? and d.departmentnumber <= ? and d.customer_id = c.customer_id ";
				}
			}else{
				if (!allRoutes){
					sqlTables = sqlTables + ", department d, distributionpoint dip ";
					sqlWhere = sqlWhere + "and we.distributionpoint_id = dip.distributionpoint_id and F_ROUTEFILTER(C.customer_id, dip.deliverypoint_id, ?, ?) = 1 and dip.department_id = d.department_id and d.customer_id = c.customer_id ";
				}
			}
			if (!allWearers) {
				sqlWhere = sqlWhere + " and w.wearernumber >= ? and w.wearernumber <= ? ";
			}
			if (!allProductGroups) {
				if (!allProducts){
					sqlTables = sqlTables + ", productgroup pg, product p ";
					sqlWhere = sqlWhere + "and ui.product_id = p.product_id and p.productgroup_id = pg.productgroup_id and pg.code >= ? and pg.code <= ? and p.code >= ? and p.code <= ? ";
				} else {
					sqlTables = sqlTables + ", productgroup pg, product p ";
					sqlWhere = sqlWhere + "and ui.product_id = p.product_id and p.productgroup_id = pg.productgroup_id and pg.code >= ? and pg.code <= ? ";
				}
			} else {
				if (!allProducts){
					sqlTables = sqlTables + ", product p ";
					sqlWhere = sqlWhere + "and ui.product_id = p.product_id and p.code >= ? and p.code <= ? ";
				}
			}
			if (!allSizes) {
				sqlTables = sqlTables + ", sizedefinition sd ";
				sqlWhere = sqlWhere + "and ui.SIZEDEFINITION_ID = sd.SIZEDEFINITION_ID and sd.code >= ? and sd.code <= ? ";
			}
			if (!allFinishing) {
				sqlTables = sqlTables + ", finishingmethod fin ";
				sqlWhere = sqlWhere + "and ui.finishingmethod_id = fin.finishingmethod_id and fin.code >= ? and fin.code <= ? ";
			}
			if (!allFlags) {
				sqlWhere = sqlWhere +
						"   and exists((select 1\n" +
						"                from UNIQUEITEMFLAG UIFLG\n" +
						"                join FLAG FLG\n" +
						"                  on UIFLG.FLAG_ID = FLG.FLAG_ID\n" +
						"               where UIFLG.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
						"                 and FLG.CODE >= ?\n" +
						"                 and FLG.CODE <= ?\n" +
						"                 and UIFLG.STARTDATE <= ?))\n";
			}
			if (!allStays) {
				sqlTables = sqlTables + ", stay ";
				sqlWhere = sqlWhere + "and ui.stay_id = stay.stay_id and stay.staynr >= ? and stay.staynr <= ? ";
			}

			// DISTINCT keeps one row per item even if the optional joins match more than once.
			String sqlStatement = "SELECT DISTINCT UI.UNIQUEITEM_ID,\n" +
					"                UI.PRODUCT_ID,\n" +
					"                UI.SIZEDEFINITION_ID,\n" +
					"                UI.FINISHINGMETHOD_ID,\n" +
					"                UI.WASHESTOTAL,\n" +
					"                UIF.DAYSINCIRCPREVISSUE,\n" +
					"                UIF.LASTISSUEDATE,\n" +
					"                UI.RESIDUALVALUE,\n" +
					"                UI.RESIDUALVALUEAMOUNT,\n" +
					"                UIF.ENDDATEFULLRENT,\n" +
					"                UIF.FIRSTISSUEDATE,\n" +
					"                W.CUSTOMER_ID,\n" +
					"                UIF.HISTREPLACEMENTPRICEFIRSTISSUE,\n" +
					"                UIF.HISTREPLACEMENTPRICELASTISSUE,\n" +
					"                (select NVL(min(FLG.CODE), '')\n" +
					"                   from UNIQUEITEMFLAG UIFLG\n" +
					"                   join FLAG FLG\n" +
					"                     on UIFLG.FLAG_ID = FLG.FLAG_ID\n" +
					"                  where UIFLG.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n";
			// The select-list flag code is limited to the same range as the filter, so the
			// reported code is the lowest code inside the chosen range, not the lowest of all the
			// item's flags.
			if (!allFlags) {
				sqlStatement = sqlStatement +
						"                    and FLG.CODE >= ?\n" +
						"                    and FLG.CODE <= ?\n";
			}
			// This closes the scalar flag subquery that was opened in the select list, whether or
			// not the range lines were added.
			sqlStatement = sqlStatement + ")\n";
			sqlStatement = sqlStatement + "                FROM " + sqlTables + sqlWhere + sqlOrder;
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order they appear in the final SQL text. The flag
			// range in the select-list subquery comes before FROM, so it is bound first. The base
			// WHERE values follow, then each optional filter in the order its text was appended.
			// Changing the order of any append means changing the binds to match.
			int index = 1;
			if (!allFlags) {
				stmt.setString(index++, minFlag);
				stmt.setString(index++, maxFlag);
			}
			stmt.setInt(index++, 2);
			stmt.setDate(index++, notScannedAfterDate);
			stmt.setLong(index++, businessUnitID);
			stmt.setString(index++, statusCode);
			if (!allCustomers) {
				stmt.setLong(index++, minCustNo);
				stmt.setLong(index++, maxCustNo);
			}
			if (!allChains) {
				stmt.setString(index++, minChainCode);
				stmt.setString(index++, maxChainCode);
			}
			// Department and route filters both need the department and distributionpoint joins.
			// Route values come before department values here because F_ROUTEFILTER precedes the
			// departmentnumber range in the appended text.
			if(!allDepartments) {
				if (!allRoutes){
					stmt.setLong(index++, minRoute);
					stmt.setLong(index++, maxRoute);
					stmt.setLong(index++, minDepartment);
					stmt.setLong(index++, maxDepartment);
				} else {
					stmt.setLong(index++, minDepartment);
					stmt.setLong(index++, maxDepartment);
				}
			}else{
				if (!allRoutes){
					stmt.setLong(index++, minRoute);
					stmt.setLong(index++, maxRoute);
				}
			}
			if (!allWearers) {
				stmt.setLong(index++, minWearer);
				stmt.setLong(index++, maxWearer);
			}
			if (!allProductGroups) {
				if (!allProducts){
					stmt.setString(index++, minProductGroup);
					stmt.setString(index++, maxProductGroup);
					stmt.setString(index++, minProduct);
					stmt.setString(index++, maxProduct);
				} else {
					stmt.setString(index++, minProductGroup);
					stmt.setString(index++, maxProductGroup);
				}
			} else {
				if (!allProducts){
					stmt.setString(index++, minProduct);
					stmt.setString(index++, maxProduct);
				}
			}
			if (!allSizes) {
				stmt.setString(index++, minSize);
				stmt.setString(index++, maxSize);
			}
			if (!allFinishing) {
				stmt.setString(index++, minFinishing);
				stmt.setString(index++, maxFinishing);
			}
			// The flag range is bound a second time here for the EXISTS filter in WHERE, followed
			// by today's date. Only flags whose start date is today or earlier qualify an item.
			if (!allFlags) {
				stmt.setString(index++, minFlag);
				stmt.setString(index++, maxFlag);
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
			}
			if (!allStays) {
				stmt.setString(index++, minStay);
				stmt.setString(index++, maxStay);
			}
			rs = stmt.executeQuery();

			// The fetch size is only used as the initial capacity. The list still grows to hold
			// every row.
			List<UniqueItemNonPoolDTO> al = new ArrayList<UniqueItemNonPoolDTO>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				UniqueItemNonPoolDTO ui = new UniqueItemNonPoolDTO(rs.getLong(idx++));
				ui.setProductID(rs.getLong(idx++));
				ui.setSizeDefinitionID(rs.getLong(idx++));
				ui.setFinishingMethodID(rs.getLong(idx++));
				ui.setWashesTotal(rs.getInt(idx++));
				ui.setDaysInCircPrevIssue(rs.getInt(idx++));
				ui.setLastIssueDate(rs.getDate(idx++));
				ui.setResidualValue(rs.getDouble(idx++));
				ui.setResidualValueAmount(rs.getDouble(idx++));
				ui.setEndDateFullRent(rs.getDate(idx++));
				ui.setFirstIssueDate(rs.getDate(idx++));
				ui.setCustomerID(rs.getLong(idx++));
				ui.setHistReplacementPriceFirstUse(rs.getDouble(idx++));
				ui.setHistReplacementPriceLastUse(rs.getDouble(idx++));
				ui.setUniqueItemFlagCode(rs.getString(idx++));
				al.add(ui);
			}
			return al;
		} catch (Exception ex) {
			// Errors are passed to the handler, and null is returned instead of a list, so callers
			// must check for null.
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			// Only the result set and the statement are closed here. The connection comes from
			// Transaction and is left open.
			DbUtils.close(rs, stmt);
		}
	}
	
	// The invoice is per type of garment, not one for all garments of the same size and same product
	@Override
	public ArrayList getLeaseGarmentsToInvoice(long customerID, long productID, long sizeDefID, long finMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			// A size equal to the size-star ID matches every size. In that case the size condition
			// and its bind are both left out, so the bind count drops by one.
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			// The rows are grouped by residual amount and wearer employment. For example, three
			// items at 12.50 for one employment give a single row with a count of 3 and an amount
			// of 12.50.
			String sqlStatement = "select count(distinct A.UNIQUEITEM_ID), A.RESIDUALVALUEAMOUNT, A.PRODUCT_ID , A.SIZEDEFINITION_ID , C.WEAREREMPLOYMENT_ID  from UNIQUEITEM A, UNIQUEITEMNONPOOL B, WEAREREMPLOYMENT C, WEARER D where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and A.STATUS_ID = ? and A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and C.WEARER_ID = D.WEARER_ID AND D.CUSTOMER_ID = ? and A.PRODUCT_ID = ? and " + (sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "") + "A.FINISHINGMETHOD_ID = ? group by A.RESIDUALVALUEAMOUNT, C.WEAREREMPLOYMENT_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.FINISHINGMETHOD_ID ";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setInt(index++, 2);
			stmt.setLong(index++, getStatusInCirculationID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			if (sizeDefID != sizeStarID) {
				stmt.setLong(index++, sizeDefID);
			}
			stmt.setLong(index++, finMethodID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int noOfLostItems = rs.getInt(1); 
				double residualValueAmount = rs.getDouble(2);
				// Groups with no items or with no residual amount produce no invoice entry. Each
				// entry is a two-element list holding the count and the amount per item.
				if( (noOfLostItems > 0) && (residualValueAmount > 0)){
					ArrayList lostLeaseInfo = new ArrayList();
					lostLeaseInfo.add(noOfLostItems);//<--------------Number of Lost products  
					lostLeaseInfo.add(residualValueAmount);//<--------------Value Amount per product for lease products  
					al.add(lostLeaseInfo);
				}	
			}
		} catch (Exception e) {
			// On error the handler is called and whatever was collected so far is returned, which
			// may be an empty list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		return al;
	}

	@Override
	public void updateResidualValueForLease(int itemType, long customerID, long productID, long sizeDefID, long finMethodID)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		try {
			String sqlStatement = "update UNIQUEITEM set RESIDUALVALUEAMOUNT = ?, RESIDUALVALUE = ?, CUSTOMEROWNED = ?,     LEASEWEEKS = ?,      systemuser_id = ?, timestamp = ? where UNIQUEITEM_ID IN  ";
			// itemType selects the subquery. A value of 2 reaches the customer through the wearer
			// employment, and a value of 1 goes through the distribution point and department. The
			// same itemType is also bound as the POOLITEM value.
			if(itemType == 2) {
				sqlStatement += "( SELECT a.UNIQUEITEM_ID from UNIQUEITEM A, UNIQUEITEMNONPOOL B, WEAREREMPLOYMENT C, WEARER D where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and A.STATUS_ID = ? and A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID AND B.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID and C.WEARER_ID = D.WEARER_ID AND D.CUSTOMER_ID = ? and A.PRODUCT_ID = ? and "+(sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "")+"A.FINISHINGMETHOD_ID = ?  ) ";
			}else if(itemType == 1){
				sqlStatement += "( SELECT a.UNIQUEITEM_ID from UNIQUEITEM A, DISTRIBUTIONPOINT E, DEPARTMENT D where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and A.STATUS_ID = ? and A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID and A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID and E.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and A.PRODUCT_ID = ? and "+(sizeDefID != sizeStarID ? "  A.SIZEDEFINITION_ID = ? and " : "")+"A.FINISHINGMETHOD_ID = ?  ) ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			// The residual values are set to zero and CUSTOMEROWNED to Y, and LEASEWEEKS is
			// cleared. Clearing LEASEWEEKS means these items no longer pass the LEASEWEEKS IS NOT
			// NULL test in the invoice queries, so they are not picked up again.
			stmt.setDouble(index++, 0); // RESIDUALVALUEAMOUNT
			stmt.setLong(index++, 0);   // RESIDUALVALUE
			stmt.setString(index++, "Y");
			stmt.setNull(index++, Types.NUMERIC);//LEASEWEEKS
			stmt.setLong(index++, getSysUserID());
			// The user and timestamp are recorded for every updated row.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			// parameters of the item selection
			stmt.setInt(index++, itemType);
			stmt.setLong(index++, getStatusInCirculationID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			// This matches the size-star rule used when building the subquery text. Both must
			// change together.
			if (sizeDefID != sizeStarID) {
				stmt.setLong(index++, sizeDefID);
			}
			stmt.setLong(index++, finMethodID);
			stmt.executeUpdate();			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// A failure while closing the statement is handled here so it does not replace an
			// earlier error.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}


	// The invoice is per type of garment, not one for all garments of the same size and same product
	@Override
	public ArrayList getLeaseNONGarmentsToInvoice(long customerID, long productID, long sizeDefID, long finMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		// The in-circulation status ID is looked up before the try block, so a failure there is
		// not passed to the exception handler in this method.
		long statusIDInCirc = getStatusInCirculationID();
		try {
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			String sqlStatement = "select count(distinct A.UNIQUEITEM_ID), A.RESIDUALVALUEAMOUNT,  A.PRODUCT_ID , A.SIZEDEFINITION_ID , C.WEAREREMPLOYMENT_ID  from UNIQUEITEM A, DISTRIBUTIONPOINT E, DEPARTMENT D where A.POOLITEM = ? and A.LEASEWEEKS IS NOT NULL and A.STATUS_ID = ? and A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID and A.DISTRIBUTIONPOINT_ID = E.DISTRIBUTIONPOINT_ID and E.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and A.PRODUCT_ID = ? and  " + (sizeDefID != sizeStarID ? " A.SIZEDEFINITION_ID = ? and " : "") + "A.FINISHINGMETHOD_ID = ? group by A.RESIDUALVALUEAMOUNT, A.PRODUCT_ID , A.SIZEDEFINITION_ID , C.WEAREREMPLOYMENT_ID  ";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			// The POOLITEM value here differs from the one used in getLeaseGarmentsToInvoice.
			// These items are reached through distribution point and department instead of a
			// wearer.
			stmt.setInt(index++, 1);
			stmt.setLong(index++, statusIDInCirc);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			if (sizeDefID != sizeStarID) {
				stmt.setLong(index++, sizeDefID);
			}
			stmt.setLong(index++, finMethodID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int noOfLostItems = rs.getInt(1); 
				double residualValueAmount = rs.getDouble(2);
				if( (noOfLostItems > 0) && (residualValueAmount > 0)){
					ArrayList lostLeaseInfo = new ArrayList();
					lostLeaseInfo.add(noOfLostItems);//<--------------Number of Lost products  
					lostLeaseInfo.add(residualValueAmount);//<--------------Value Amount for lease products  
					al.add(lostLeaseInfo);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}

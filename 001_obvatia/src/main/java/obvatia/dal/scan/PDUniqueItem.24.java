package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Selects the non-pool, stock and pool unique items to rag, as chosen by the selection criteria.
	 */
	@Override
	public ArrayList getUniqueItemsToRag(SelectionCriteria sc) 
												throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		
		String sqlColumns = "";
		String sqlTables = "";
		String sqlWhere = "";
		
		SelectionCriteria.ConditionObject co = null;
		
		// extracted selection criteria
		boolean ragNonPoolItems = false;
		boolean ragPoolItems = false;
		boolean ragStockItems = false;
		
		int poolType = 0;
		long customerRelatedID = -1;
		long minCustomerNo = -1;
		long maxCustomerNo = -1;
		long minDepartmentNo = -1;
		long maxDepartmentNo = -1;
		long minWearerNo = -1;
		long maxWearerNo = -1;
		long minWearerEmpNo = -1;
		long maxWearerEmpNo = -1;
		
		String minProductCode = null;
		String maxProductCode = null;
		String minSizeCode = null;
		String maxSizeCode = null;
		String minQualityGradeCode = null;
		String maxQualityGradeCode = null;
		Date minDate = null;
		Date maxDate = null;
		Date minLastScannedDate = null;
		Date maxLastScannedDate = null;
		ReasonCode adjustmentReason = null;
		Flag flag = null;
		Date flagStartDate_StartDate = null;
		Date flagStartDate_EndDate = null;
		boolean testRun = false;
		
		int stockType = 0;
		long customerStockRelatedID = -1;
		long locationID = -1;
		int flagType=0;
		
		// Any failure reading the setting is logged and leaves it at 0, so the not-delivered
		// column is then neither selected nor read.
		int settingRagInBatchDelivered = 0;
		try {
			settingRagInBatchDelivered = systemSettingsAndModulesMgr.getIntSettingValue("RAGINBATCHNOTDELIVERED");
		} catch(Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting RAGINBATCHNOTDELIVERED");
		}
		
		try {

			// statuses used in selection criteria
			
			long statusIDInCirc = getStatusInCirculationID();
			long statusIDInStock = getStatusInStockID();
			long statusIDAssigned = getStatusAssignedID();

			// extract selection criteria values

			co = sc.getConditionForField("ragNonPoolItems");
			if (co != null) ragNonPoolItems = ((Boolean)co.value).booleanValue();

			co = sc.getConditionForField("ragStockItems");
			if (co != null) { 
				ragStockItems = ((Boolean)co.value).booleanValue();
				if (ragStockItems) {
					co = sc.getConditionForField("stockType");
					if (co != null) {
						stockType = ((Integer)co.value).intValue();
						co = sc.getConditionForField("customerStockRelatedID");
						if (co != null) {customerStockRelatedID = ((Long)co.value).longValue();}
					}
					co = sc.getConditionForField("locationID");
					if (co != null) locationID = ((Long)co.value).longValue();
				}
			}

			co = sc.getConditionForField("ragPoolItems");
			if (co != null) { 
				ragPoolItems = ((Boolean)co.value).booleanValue();
				co = sc.getConditionForField("poolType");
				if (co != null) {
					poolType = ((Integer)co.value).intValue();
					co = sc.getConditionForField("customerRelatedID");
					if (co != null) {customerRelatedID = ((Long)co.value).longValue();}
				}
			}

			co = sc.getConditionForField("minCustomerNo");
			if (co != null) minCustomerNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("maxCustomerNo");
			if (co != null) maxCustomerNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("minDepartmentNo");
			if (co != null) minDepartmentNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("maxDepartmentNo");
			if (co != null) maxDepartmentNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("minWearerNo");
			if (co != null) minWearerNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("maxWearerNo");
			if (co != null) maxWearerNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("minWearerEmpNo");
			if (co != null) minWearerEmpNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("maxWearerEmpNo");
			if (co != null) maxWearerEmpNo = ((Long)co.value).longValue();

			co = sc.getConditionForField("minProductCode");
			if (co != null) minProductCode = (String)co.value;

			co = sc.getConditionForField("maxProductCode");
			if (co != null) maxProductCode = (String)co.value;

			co = sc.getConditionForField("minSizeCode");
			if (co != null) minSizeCode = (String)co.value;

			co = sc.getConditionForField("maxSizeCode");
			if (co != null) maxSizeCode = (String)co.value;

			co = sc.getConditionForField("minQualityGradeCode");
			if (co != null) minQualityGradeCode = (String)co.value;

			co = sc.getConditionForField("maxQualityGradeCode");
			if (co != null) maxQualityGradeCode = (String)co.value;

			co = sc.getConditionForField("minDate");
			if (co != null) minDate = (Date)co.value;

			co = sc.getConditionForField("maxDate");
			if (co != null) maxDate = (Date)co.value;

			co = sc.getConditionForField("minLastScannedDate");
			if (co != null) minLastScannedDate = (Date)co.value;

			co = sc.getConditionForField("maxLastScannedDate");
			if (co != null) maxLastScannedDate = (Date)co.value;

			co = sc.getConditionForField("flag");
			if (co != null) flag = (Flag)co.value;

			co = sc.getConditionForField("flagStartDate_StartDate");
			if (co != null) flagStartDate_StartDate = (Date)co.value;

			co = sc.getConditionForField("flagStartDate_EndDate");
			if (co != null) flagStartDate_EndDate = (Date)co.value;

			co = sc.getConditionForField("testRun");
			// testRun ends up true only when the "testRun" condition carries Boolean false; a
			// missing condition leaves it false. When true, the selected rows are locked with FOR
			// UPDATE.
			if (co != null && !((Boolean)co.value).booleanValue()) testRun = true;

			co = sc.getConditionForField("flagType");
			if (co != null) flagType = ((Integer)co.value).intValue();

			sqlColumns = "";
			sqlTables = "";
			sqlWhere = "";

			// add records for UniqueItemNonPool (if applicable)

			if (ragNonPoolItems) {
				
				sqlColumns = "UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID, " +
							 "UNIQUEITEM.UNIQUEITEM_ID, " +
							 "CUSTOMER.CUSTOMER_ID, " +
							 "CUSTOMER.CUSTOMERNUMBER, " +
							 "WEARER.WEARERNUMBER, " +
							 "UNIQUEITEM.PRIMARYID ";
				if(settingRagInBatchDelivered == 1) {					
					// The item counts as not delivered ('Y') when at least one delivery scan for
					// it has no packing note yet.
					sqlColumns += 	" , CASE\n " + 
									"              WHEN ((SELECT COUNT(DS.UNIQUEITEM_LINK_ID)\n " + 
									"                       FROM DELIVERYSCAN DS\n " +
									"                     WHERE DS.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n " +
									"                       AND DS.PACKINGNOTE_ID IS NULL) > 0) THEN\n " +
									"                'Y'\n " + 
									"              ELSE\n " +
									"                'N'\n " +
									"              END NOTDELIVERED \n ";	
				}

				sqlTables = " UNIQUEITEM ";

				// Pool-item value 2 selects non-pool items here; the stock query uses 0 and the
				// pool query uses 1. The status product is zero only when STATUS_ID equals one of
				// the two IDs: with Assigned 3 and In Circulation 5, a status of 5 gives
				// (5-3)*(5-5) = 0, while a status of 4 gives 1*(-1) = -1 and is excluded.
				sqlWhere = " UNIQUEITEM.POOLITEM = " + 2 +
						   " AND UNIQUEITEM.BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID() +
						   " AND (UNIQUEITEM.STATUS_ID - " + statusIDAssigned + ") * (UNIQUEITEM.STATUS_ID - " + statusIDInCirc + ") = 0 ";  // Assigned or In Circulation status

				// Size codes are only filtered together with a product range, because the size
				// join sits inside the product branch; a size range alone is ignored.
				if (minProductCode != null && maxProductCode != null) {
					sqlTables = sqlTables + ", PRODUCT ";

					sqlWhere = sqlWhere +
							   " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID " + 
							   " AND PRODUCT.CODE >= ? " +
							   " AND PRODUCT.CODE <= ? ";

					if (minSizeCode != null && maxSizeCode != null) {
						sqlTables = sqlTables + ", SIZEDEFINITION ";
	
						sqlWhere = sqlWhere +
								   " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " + 
								   " AND SIZEDEFINITION.CODE >= ? " +
								   " AND SIZEDEFINITION.CODE <= ? ";
					}
				}

				// UNIQUEITEMFIXEDINFO is joined once when either the end-of-rent date or the
				// quality grade range is given, so the two filters share one join.
				if ((minDate != null && maxDate != null) || 
					(minQualityGradeCode != null && maxQualityGradeCode != null)) {
					sqlTables = sqlTables + ", UNIQUEITEMFIXEDINFO ";
					// The quality grade join is an outer join, but the range test on
					// QUALITYGRADE.CODE in the WHERE clause still drops items with no quality
					// grade.
					if (minQualityGradeCode != null && maxQualityGradeCode != null) 
						sqlTables = sqlTables + " left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
					sqlWhere = sqlWhere +
							   " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
					if (minDate != null && maxDate != null) {
						sqlWhere = sqlWhere +
								   " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? " +
								   " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
					}
					if (minQualityGradeCode != null && maxQualityGradeCode != null) {
						sqlWhere = sqlWhere +
								   " AND QUALITYGRADE.CODE >= ? " +
								   " AND QUALITYGRADE.CODE <= ? ";
					}
				}

				if (minLastScannedDate != null && maxLastScannedDate != null) {
					sqlWhere = sqlWhere +
					   " AND UNIQUEITEM.LASTSCANDATE >= ? " + 
					   " AND UNIQUEITEM.LASTSCANDATE <= ? ";
				}

				sqlTables = sqlTables + ", UNIQUEITEMNONPOOL, CUSTOMER, WEAREREMPLOYMENT, WEARER ";
				sqlWhere = sqlWhere +
						   " AND UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID " + 
						   " AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID " + 
						   " AND WEAREREMPLOYMENT.WEARER_ID  = WEARER.WEARER_ID " +
						   " AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

				// Each numeric range is applied only when both bounds are set; -1 means "not
				// given", so a single bound is ignored. These values are longs and are
				// concatenated directly into the SQL.
				if (minCustomerNo > -1 && maxCustomerNo > -1) {
					sqlWhere = sqlWhere + 
							   " AND CUSTOMER.CUSTOMERNUMBER >= " + minCustomerNo +
							   " AND CUSTOMER.CUSTOMERNUMBER <= " + maxCustomerNo;
				}

				if (minWearerNo > -1 && maxWearerNo > -1) {
					sqlWhere = sqlWhere + 
							   " AND WEARER.WEARERNUMBER >= " + minWearerNo +
							   " AND WEARER.WEARERNUMBER <= " + maxWearerNo;
				}

				if (minWearerEmpNo > -1 && maxWearerEmpNo > -1) {
					sqlWhere = sqlWhere + 
							   " AND WEAREREMPLOYMENT.SEQUENCENUMBER >= " + minWearerEmpNo +
							   " AND WEAREREMPLOYMENT.SEQUENCENUMBER <= " + maxWearerEmpNo;
				}

				// Department and distribution point are joined only when a department range is
				// given, so the other queries keep their table list short.
				if (minDepartmentNo > -1 && maxDepartmentNo > -1) {
					sqlTables = sqlTables + ", DEPARTMENT, DISTRIBUTIONPOINT ";
					sqlWhere = sqlWhere +
							   " AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
							   " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
							   " AND DEPARTMENT.DEPARTMENTNUMBER >= " + minDepartmentNo +
							   " AND DEPARTMENT.DEPARTMENTNUMBER <= " + maxDepartmentNo;
				}			

				// The flag filter needs flagType 1, 2 or 3. Any other value adds no SQL, yet the
				// flag parameters below are still bound whenever a flag is set.
				if (flag != null) {
					if (flagType==1)
						sqlWhere = sqlWhere + 
						   " AND UNIQUEITEM.UNIQUEITEM_ID in (select UNIQUEITEMFLAG.UNIQUEITEM_ID FROM  UNIQUEITEMFLAG WHERE UNIQUEITEMFLAG.FLAG_ID = ? " +
						   " AND UNIQUEITEMFLAG.STARTDATE >= ? AND UNIQUEITEMFLAG.STARTDATE <= ? ) ";
					if (flagType==2)
						sqlWhere = sqlWhere +
						   " AND ((WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND " +
						   "       WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND " +
						   "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND " +
						   "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
					if (flagType==3)
						sqlWhere = sqlWhere +
						   " AND ((UNIQUEITEM.UNIQUEITEM_ID in" +
						   "        (select UNIQUEITEMFLAG.UNIQUEITEM_ID" +
						   "             FROM UNIQUEITEMFLAG" +
						   "            WHERE UNIQUEITEMFLAG.FLAG_ID = ?" +
						   "              AND UNIQUEITEMFLAG.STARTDATE >= ?" +
						   "              AND UNIQUEITEMFLAG.STARTDATE <= ?)) OR" +
						   "        (WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND" +
						   "        WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND" +
						   "        WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND" +
						   "        WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";
				}

				String sqlStatement = "SELECT " + sqlColumns +
									  " from " + sqlTables +
									  " where " + sqlWhere +
									  " order by CUSTOMER.CUSTOMERNUMBER, " + 
															"WEARER.WEARERNUMBER, " +
															"UNIQUEITEM.PRIMARYID ";

				// FOR UPDATE is appended after ORDER BY, as the database requires it at the end of
				// the statement.
				if (testRun) sqlStatement = sqlStatement + "for update of UNIQUEITEM.UNIQUEITEM_ID ";

				stmt = con.prepareStatement(sqlStatement);

				// Parameters must be bound in exactly the order their '?' markers were appended
				// above: product, size, end-of-rent date, quality grade, last scan date, then
				// flag. Adding a filter means adding its binding at the same position, or every
				// later value shifts to the wrong marker.
				int index = 1;
				if (minProductCode != null && maxProductCode != null) {
					stmt.setString(index++, minProductCode);
					stmt.setString(index++, maxProductCode);
					if (minSizeCode != null && maxSizeCode != null) {
						stmt.setString(index++, minSizeCode);
						stmt.setString(index++, maxSizeCode);
					}
				}

				if (minDate != null && maxDate != null) {
					stmt.setDate(index++, minDate);
					stmt.setDate(index++, maxDate);
				}

				if (minQualityGradeCode != null && maxQualityGradeCode != null) {
					stmt.setString(index++, minQualityGradeCode);
					stmt.setString(index++, maxQualityGradeCode);
				}

				if (minLastScannedDate != null && maxLastScannedDate != null) {
					stmt.setDate(index++, minLastScannedDate);
					stmt.setDate(index++, maxLastScannedDate);
				}

				// Each flag variant repeats the same flag ID and start-date range once per OR
				// branch: type 1 has three markers, type 2 has six and type 3 has nine, matching
				// the three conditional groups below.
				if (flag != null) {
					stmt.setLong(index++, flag.getID());
					stmt.setDate(index++, flagStartDate_StartDate);
					stmt.setDate(index++, flagStartDate_EndDate);
					if (flagType==2 || flagType==3){
						stmt.setLong(index++, flag.getID());
						stmt.setDate(index++, flagStartDate_StartDate);
						stmt.setDate(index++, flagStartDate_EndDate);
					}	
					if (flagType==3){
						stmt.setLong(index++, flag.getID());
						stmt.setDate(index++, flagStartDate_StartDate);
						stmt.setDate(index++, flagStartDate_EndDate);
					}
				}

				rs = stmt.executeQuery();

				while (rs.next()) {
					// Column order follows sqlColumns: wearer employment ID, item ID, customer ID,
					// customer number, wearer number, primary ID, and NOTDELIVERED only when the
					// setting is 1.
					int ix = 1;
					long wempID = rs.getLong(ix++);
					UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(ix++));
					uniqueItemNonPool.setWearerEmployment(new WearerEmployment(wempID));
					uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer());
					uniqueItemNonPool.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(ix++)));
					uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(ix++));
					uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(ix++));
					uniqueItemNonPool.setPrimaryID(rs.getString(ix++));
					// The NOTDELIVERED column exists only when the setting is 1, so it is read
					// under the same condition.
					if(settingRagInBatchDelivered == 1) {
						uniqueItemNonPool.setNotDelivered("Y".equalsIgnoreCase(rs.getString(ix++)));
					}
					al.add(uniqueItemNonPool);
				}
			}

			// add records for UniqueItemStock (if applicable)

			if (ragStockItems) {
				
				// The stock query starts with a constant -1 so its column positions line up with
				// the other queries, where the first column is the wearer employment ID.
				sqlColumns = "-1, " +
							 "UNIQUEITEM.UNIQUEITEM_ID, " +
							 "UNIQUEITEM.PRIMARYID, " +
						     "UNIQUEITEM.RELATEDCUSTOMER_ID, " +
							 "(select c.customernumber from customer c where c.customer_id = UNIQUEITEM.RELATEDCUSTOMER_ID) ";
				sqlTables = " UNIQUEITEM ";

				if (minCustomerNo > -1 && maxCustomerNo > -1) {
					sqlTables = sqlTables + ", CUSTOMER ";
				}
				
				sqlWhere = " UNIQUEITEM.POOLITEM = " + 0 +
						   " AND UNIQUEITEM.BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID() +
						   " AND UNIQUEITEM.STATUS_ID = " + statusIDInStock;

				// Stock type 1 takes items without a related customer (null or 0); types 2 and 3
				// take items of the given related customer that are not owned or are owned by that
				// customer.
				if (stockType == 1) 
					sqlWhere = sqlWhere + " AND nvl(UNIQUEITEM.RELATEDCUSTOMER_ID, 0) = 0 ";

				if (stockType == 2) 
					sqlWhere = sqlWhere + " AND UNIQUEITEM.RELATEDCUSTOMER_ID = " + customerStockRelatedID +
										  " AND UNIQUEITEM.CUSTOMEROWNED = 'N'";

				if (stockType == 3) 
					sqlWhere = sqlWhere + " AND UNIQUEITEM.RELATEDCUSTOMER_ID = " + customerStockRelatedID +
										  " AND UNIQUEITEM.CUSTOMEROWNED = 'Y'";

				// filtering on the stock room location needs UNIQUEITEMFIXEDINFO among the queried tables

				if (locationID > 0) {
					sqlWhere = sqlWhere + " AND UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID = " + locationID;  

					// if we don't have a selection of qualitygrades, then we must query for UNIQUEITEMFIXEDINFO
					// table here as part of the filtering the location..
					
					if (minQualityGradeCode == null || maxQualityGradeCode == null) {
						sqlTables = sqlTables + ", UNIQUEITEMFIXEDINFO ";
						sqlWhere = sqlWhere +
								   " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
					}
				}

				if (minProductCode != null && maxProductCode != null) {
					sqlTables = sqlTables + ", PRODUCT ";

					sqlWhere = sqlWhere +
							   " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID " + 
							   " AND PRODUCT.CODE >= ? " +
							   " AND PRODUCT.CODE <= ? ";

					if (minSizeCode != null && maxSizeCode != null) {
						sqlTables = sqlTables + ", SIZEDEFINITION ";
	
						sqlWhere = sqlWhere +
								   " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " + 
								   " AND SIZEDEFINITION.CODE >= ? " +
								   " AND SIZEDEFINITION.CODE <= ? ";
					}
				}

				if (minQualityGradeCode != null && maxQualityGradeCode != null) {
					sqlTables = sqlTables + 
								 ", UNIQUEITEMFIXEDINFO " +
								 "left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID " ;
					sqlWhere = sqlWhere +
								" AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";

				
					sqlWhere = sqlWhere +
							   " AND QUALITYGRADE.CODE >= ? " +
							   " AND QUALITYGRADE.CODE <= ? ";
				}

				if (minLastScannedDate != null && maxLastScannedDate != null) {
					sqlWhere = sqlWhere + " AND UNIQUEITEM.LASTSCANDATE >= ? " + " AND UNIQUEITEM.LASTSCANDATE <= ? ";
				}

				if (minCustomerNo > -1 && maxCustomerNo > -1) {
					sqlWhere = sqlWhere + 
							   " AND UNIQUEITEM.RELATEDCUSTOMER_ID = CUSTOMER.CUSTOMER_ID " + 
							   " AND CUSTOMER.CUSTOMERNUMBER >= " + minCustomerNo +
							   " AND CUSTOMER.CUSTOMERNUMBER <= " + maxCustomerNo;
				}

				String sqlStatement = "SELECT " + sqlColumns +
									  " from " + sqlTables +
									  " where " + sqlWhere +
									  " order by UNIQUEITEM.PRIMARYID ";

				if (testRun) sqlStatement = sqlStatement + "for update of UNIQUEITEM.UNIQUEITEM_ID ";

				// The statement from an earlier query is closed before it is replaced; only the
				// last one is closed in the finally block.
				DbUtils.close(stmt);

				stmt = con.prepareStatement(sqlStatement);

				// The stock query has no end-of-rent date filter, so minDate/maxDate are not bound
				// here, unlike the other two queries.
				int index = 1;
				if (minProductCode != null && maxProductCode != null) {
					stmt.setString(index++, minProductCode);
					stmt.setString(index++, maxProductCode);
					if (minSizeCode != null && maxSizeCode != null) {
						stmt.setString(index++, minSizeCode);
						stmt.setString(index++, maxSizeCode);
					}
				}
				if (minQualityGradeCode != null && maxQualityGradeCode != null) {
					stmt.setString(index++, minQualityGradeCode);
					stmt.setString(index++, maxQualityGradeCode);
				}
				if (minLastScannedDate != null && maxLastScannedDate != null) {
					stmt.setDate(index++, minLastScannedDate);
					stmt.setDate(index++, maxLastScannedDate);
				}
				rs = stmt.executeQuery();

				// The first column is the constant -1 and is skipped.
				while (rs.next()) {
					int idx = 1;
					idx++;

					UniqueItemPool uniqueItemStock = new UniqueItemPool(rs.getLong(idx++));
					uniqueItemStock.setPoolItem(0);
					idx++; // skip PRIMARYID

					long id = rs.getLong(idx++);
					// The customer number is read only when a related customer ID is present, so
					// it is skipped for items without one.
					if (!rs.wasNull()) {
						uniqueItemStock.setRelatedCustomer(new Customer(id));
						uniqueItemStock.getRelatedCustomer().setNumber(rs.getLong(idx++));
					}
					al.add(uniqueItemStock);
				}
			}


			// add records for UniqueItemPool (if applicable)

			if (ragPoolItems)	{
				sqlColumns = "-1, " +
							 "UNIQUEITEM.UNIQUEITEM_ID, " +
							 "UNIQUEITEM.PRIMARYID, " +
							 "DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, " +
							 "DEPARTMENT.DEPARTMENT_ID, " +
							 "CUSTOMER.CUSTOMER_ID, " +
							 "CUSTOMER.CUSTOMERNUMBER, " +
							 "CUSTOMER.NAME ";
				// For pool type 2 the two trailing columns hold the related customer (alias CR);
				// otherwise they repeat the distribution point customer's number and name.
				sqlColumns += (poolType == 2 ? ", CR.CUSTOMERNUMBER, CR.NAME " : ", CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME ");
				
				if(settingRagInBatchDelivered == 1) {					
					sqlColumns += 	" , CASE\n " + 
									"              WHEN ((SELECT COUNT(DS.UNIQUEITEM_LINK_ID)\n " + 
									"                       FROM DELIVERYSCAN DS\n " +
									"                     WHERE DS.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n " +
									"                       AND DS.PACKINGNOTE_ID IS NULL) > 0) THEN\n " +
									"                'Y'\n " + 
									"              ELSE\n " +
									"                'N'\n " +
									"              END NOTDELIVERED \n ";	
				}
				// outer joins, otherwise items without a distribution point would be excluded

				sqlTables = " UNIQUEITEM " + 
							"left outer join (DISTRIBUTIONPOINT " + 
											"left outer join (DEPARTMENT " + 
															"left outer join CUSTOMER on DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) " + 
											"on DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID) " + 
										   "on UNIQUEITEM.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID ";

				// Same zero-product test as for non-pool items, so only Assigned or In Circulation
				// pool items match.
				sqlWhere = " UNIQUEITEM.POOLITEM = " + 1 +
						   " AND UNIQUEITEM.BUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID() +
						   " AND (UNIQUEITEM.STATUS_ID - " + statusIDAssigned + ") * (UNIQUEITEM.STATUS_ID - " + statusIDInCirc + ") = 0 ";  // Assigned or In Circulation status

				if (minProductCode != null && maxProductCode != null) {
					sqlTables = sqlTables + ", PRODUCT ";

					sqlWhere = sqlWhere +
							   " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID " + 
							   " AND PRODUCT.CODE >= ? " +
							   " AND PRODUCT.CODE <= ? ";

					if (minSizeCode != null && maxSizeCode != null) {
						sqlTables = sqlTables + ", SIZEDEFINITION ";
	
						sqlWhere = sqlWhere +
								   " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID " + 
								   " AND SIZEDEFINITION.CODE >= ? " +
								   " AND SIZEDEFINITION.CODE <= ? ";
					}
				}

				if (minDate != null && maxDate != null)
				{
					sqlTables = sqlTables + ", UNIQUEITEMFIXEDINFO ";

					sqlWhere = sqlWhere +
							" AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID " +
							" AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? " +
							" AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
				}

				if (minLastScannedDate != null && maxLastScannedDate != null) {
					sqlWhere = sqlWhere + " AND UNIQUEITEM.LASTSCANDATE >= ? " + " AND UNIQUEITEM.LASTSCANDATE <= ? ";
				}

				// Pool type 1 takes items without a related customer, type 2 takes items of the
				// given related customer, and type 3 filters on the distribution point customer's
				// number range, plus the department range when one is given.
				if (poolType == 1) {
					// only items without a related customer
					sqlWhere = sqlWhere + " AND nvl(UNIQUEITEM.RELATEDCUSTOMER_ID, 0) = 0 ";
				} else if (poolType == 2) {
					// filter for matching relatedcustomer ID
					sqlTables = sqlTables + ", CUSTOMER CR ";
					sqlWhere = sqlWhere + " AND UNIQUEITEM.RELATEDCUSTOMER_ID = ? " + 
										  " AND UNIQUEITEM.RELATEDCUSTOMER_ID = CR.CUSTOMER_ID ";
				} else if (poolType == 3 && minCustomerNo > -1 && maxCustomerNo > -1) {
					sqlWhere = sqlWhere + 
							   " AND CUSTOMER.CUSTOMERNUMBER >= " + minCustomerNo +
							   " AND CUSTOMER.CUSTOMERNUMBER <= " + maxCustomerNo;

					if (minDepartmentNo > -1 && maxDepartmentNo > -1) {
						sqlWhere = sqlWhere + 
								   " AND DEPARTMENT.DEPARTMENTNUMBER >= " + minDepartmentNo +
								   " AND DEPARTMENT.DEPARTMENTNUMBER <= " + maxDepartmentNo;
					}
				}
				
				if (flag != null){
					sqlWhere = sqlWhere + 
					   " AND UNIQUEITEM.UNIQUEITEM_ID in (select UNIQUEITEMFLAG.UNIQUEITEM_ID FROM  UNIQUEITEMFLAG WHERE FLAG_ID = ? " +
					   " AND STARTDATE >= ? AND STARTDATE <= ? ) ";
				}

				String sqlStatement = "SELECT " + sqlColumns +
									  " from " + sqlTables +
									  " where " + sqlWhere +
									  " order by " + (poolType == 1 ? "" : "CUSTOMER.CUSTOMERNUMBER, ") + " UNIQUEITEM.PRIMARYID ";

				if (testRun) sqlStatement = sqlStatement + " for update of UNIQUEITEM.UNIQUEITEM_ID ";

				DbUtils.close(stmt);

				stmt = con.prepareStatement(sqlStatement);

				// Bind order mirrors the pool WHERE clause: product, size, end-of-rent date, last
				// scan date, the related customer for pool type 2, then the flag.
				int index = 1;
				if (minProductCode != null && maxProductCode != null) {
					stmt.setString(index++, minProductCode);
					stmt.setString(index++, maxProductCode);
					if (minSizeCode != null && maxSizeCode != null) {
						stmt.setString(index++, minSizeCode);
						stmt.setString(index++, maxSizeCode);
					}
				}

				if (minDate != null && maxDate != null) {
					stmt.setDate(index++, minDate);
					stmt.setDate(index++, maxDate);
				}

				if (minLastScannedDate != null && maxLastScannedDate != null) {
					stmt.setDate(index++, minLastScannedDate);
					stmt.setDate(index++, maxLastScannedDate);
				}

				if (poolType == 2) {
					stmt.setLong(index++, customerRelatedID);
				}
				if (flag != null){
					stmt.setLong(index++, flag.getID());
					stmt.setDate(index++, flagStartDate_StartDate);
					stmt.setDate(index++, flagStartDate_EndDate);
				}	

				rs = stmt.executeQuery();

				while (rs.next()) {
					int idx = 1;
					idx++;

					UniqueItemPool uniqueItemPool = new UniqueItemPool(rs.getLong(idx++));
					uniqueItemPool.setPoolItem(1);
					uniqueItemPool.setPrimaryID(rs.getString(idx++));

					long dipID = rs.getLong(idx++);
					// When there is no distribution point, the department and customer columns are
					// not read and idx does not move past them.
					if (!rs.wasNull()) {
						uniqueItemPool.setDistributionPoint(new DistributionPoint(dipID));

						uniqueItemPool.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));

						uniqueItemPool.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
						uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx++));
						uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx++));
					} else {
						uniqueItemPool.setDistributionPoint(null);
					}
					// For pool types 2 and 3 the related customer is built from customerRelatedID
					// with the number and name from the trailing column pair.
					if (poolType == 2 || poolType == 3) {
						uniqueItemPool.setRelatedCustomer(new Customer(customerRelatedID));
						uniqueItemPool.getRelatedCustomer().setNumber(rs.getLong(idx++));
						uniqueItemPool.getRelatedCustomer().setName(rs.getString(idx++));	
					}
					if(settingRagInBatchDelivered == 1) {
						uniqueItemPool.setNotDelivered("Y".equalsIgnoreCase(rs.getString(idx++)));
					}
					al.add(uniqueItemPool);
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			// The result set and the last statement are always closed here, whether or not a query
			// failed.
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
}

package obvatia.dal.scan;

import obvatia.bl.billing.RouteControlBulkPackStop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Persistence for unique items. Each method reads its columns by position, so select lists and the
 * reading code must change together. Errors go to ExceptionHandlerServer, and the method then
 * falls through to its default result.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public UniqueItem getUniqueItemForPALScanInfo(String scannedIDCode) throws ServerArchipelException {
		
		// The connection belongs to the current transaction and is not closed here. Only the
		// result set and statement are closed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		
		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID," + "\r\n" +
			                      "       UI.PRIMARYID," + "\r\n" +
			                      "       UI.RELATEDCUSTOMER_ID," + "\r\n" +
			                      "       UI.PRODUCT_ID," + "\r\n" +
			                      "       UI.SIZEDEFINITION_ID," + "\r\n" +
			                      "       UI.STAY_ID," + "\r\n" +
			                      "       UI.PREVSTAY_ID," + "\r\n" +
			                      "       UI.STATUS_ID," + "\r\n" +
			                      "       UI.CUSTOMEROWNED," + "\r\n" +
			                      "       UI.POOLITEM," + "\r\n" +
			                      "       UIFI.FIRSTISSUEDATE," + "\r\n" +
			                      "       UIFI.QUALITYGRADE_ID," + "\r\n" +
			                      "       P.CODE," + "\r\n" +
			                      "       PD.DESCRIPTION," + "\r\n" +
			                      "       SD.CODE," + "\r\n" +
			                      "       QGD.DESCRIPTION" + "\r\n" +
			                      "  from UNIQUEITEM UI" + "\r\n" +
			                      "  left outer join SECONDARYUNIQUEITEM SUI" + "\r\n" +
			                      "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" + "\r\n" +
			                      "  left outer join UNIQUEITEMFIXEDINFO UIFI" + "\r\n" +
			                      "    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" + "\r\n" +
			                      "  left outer join QUALITYGRADE_DESC QGD" + "\r\n" +
			                      "    on (QGD.QUALITYGRADE_ID = UIFI.QUALITYGRADE_ID and QGD.LANGUAGE_ID = ?)" + "\r\n" +
			                      "  join SIZEDEFINITION SD" + "\r\n" +
			                      "    on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID" + "\r\n" +
			                      "  join PRODUCT P" + "\r\n" +
			                      "    on P.PRODUCT_ID = UI.PRODUCT_ID" + "\r\n" +
			                      "  left outer join PRODUCT_DESC PD" + "\r\n" +
			                      "    on (PD.PRODUCT_ID = UI.PRODUCT_ID and PD.LANGUAGE_ID = ?)" + "\r\n" +
			                      " where UI.PRIMARYID = ?" + "\r\n" +
			                      "    or SUI.SECONDARYID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			// The language id is bound twice, first for the quality grade description join and
			// then for the product description join, in the order of the placeholders.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The same code is matched against both the primary id and any secondary id.
			stmt.setString(index++, scannedIDCode);
			stmt.setString(index, scannedIDCode);
			
			rs = stmt.executeQuery();
			// No matching row gives null. When several rows match, only the first one is used.
			if(!rs.next()){
				return null;
			}
			
			return retrieveUniqueItemScanInfoFromResultSet(rs);

		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Only reached when the exception handler returns instead of throwing.
		return null;
	}

	/**
	 * Reads columns by position, so the order must match the select list in
	 * getUniqueItemForPALScanInfo. The result is always a UniqueItemNonPool.
	 */
	private UniqueItem retrieveUniqueItemScanInfoFromResultSet(ResultSet rs) throws SQLException {
		int index = 1;
		UniqueItem uniqueItem = new UniqueItemNonPool(rs.getLong(index++));
		uniqueItem.setPrimaryID(rs.getString(index++));
		uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
		uniqueItem.setProduct(new Product(rs.getLong(index++)));
		uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		uniqueItem.setStay(new Stay(rs.getLong(index++)));
		// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing previous
		// stay from an id of 0.
		long id = rs.getLong(index++);
		if(!rs.wasNull()){
			uniqueItem.setPrevStay(new Stay(id));
		}
		uniqueItem.setStatus(new Status(rs.getLong(index++)));
		uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));
		uniqueItem.setPoolItem(rs.getInt(index++));
		uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
		uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));
		id = rs.getLong(index++);
		if(!rs.wasNull()){
			uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
		}
		uniqueItem.getProduct().setCode(rs.getString(index++));
		uniqueItem.getProduct().setDescription(rs.getString(index++));
		uniqueItem.getSizeDefinition().setCode(rs.getString(index++));
		// The description is only read when a quality grade id was present. Without one the outer
		// join leaves the description null anyway.
		if(uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null){
			uniqueItem.getUniqueItemFixedInfo().getQualityGrade().setDescription(rs.getString(index));
		}
		return uniqueItem;
	}
	
	@Override
	public UniqueItem getUniqueItemByCodeForPlant(String idCode, long plantID, long routeControlBulkPackingID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem uniqueItem = null;
		int index = 1;

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID, UI.RELATEDCUSTOMER_ID" + "\r\n" +
								  "  from UNIQUEITEM UI" + "\r\n" +
								  "  join BUSINESSUNIT BU" + "\r\n" +
								  "    on BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID" + "\r\n" +
								  "  join ROUTECONTROLBULKPACKING RCBP" + "\r\n" +
								  "    on (UI.PRODUCT_ID = RCBP.PRODUCT_LINK_ID and" + "\r\n" +
								  "       UI.SIZEDEFINITION_ID = RCBP.SIZEDEFINITION_LINK_ID" + "\r\n" +
								  (systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYPICKUPSCANCHECKFM") //if the systemsetting is on, then check the finishingmethod
								  ? "       and UI.FINISHINGMETHOD_ID = RCBP.FINISHINGMETHOD_ID)" + "\r\n"
								  : ")") +
								  "  left outer join SECONDARYUNIQUEITEM SUI" + "\r\n" +
								  "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" + "\r\n" +
								  " where UI.PRIMARYID = ?" + "\r\n" +
								  "    or SUI.SECONDARYID = ?" + "\r\n" +
								  "   and RCBP.ROUTECONTROLBULKPACKING_ID = ?" + "\r\n" +
								  "   and UI.BUSINESSUNIT_ID in" + "\r\n" +
								  "       (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			// Values are bound in placeholder order: the code twice, then the bulk packing id,
			// then the plant id.
			stmt.setString(index++, idCode);
			stmt.setString(index++, idCode);
			stmt.setLong(index++, routeControlBulkPackingID);
			stmt.setLong(index, plantID);
			rs = stmt.executeQuery();
			
			// Only the first matching row is used, and the result carries just the id and the
			// related customer.
			if(rs.next()){
				index = 1;
				uniqueItem = new UniqueItemPool(rs.getLong(index++));
				uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index)));
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;
	}

	@Override
	public UniqueItem getUniqueItemForCurrentBulkPackStop(String idCode, long uniqueItemID, RouteControlBulkPackStop routeControlBulkPackStop) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem uniqueItem = null;
		int index = 1;

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID," + "\r\n" +
								  "       UI.PRIMARYID," + "\r\n" +
								  "       UI.RELATEDCUSTOMER_ID," + "\r\n" +
								  "       UI.PRODUCT_ID," + "\r\n" +
								  "       UI.SIZEDEFINITION_ID," + "\r\n" +
								  "       UI.STAY_ID," + "\r\n" +
								  "       UI.PREVSTAY_ID," + "\r\n" +
								  "       UI.STATUS_ID," + "\r\n" +
								  "       UI.CUSTOMEROWNED," + "\r\n" +
								  "       UI.POOLITEM," + "\r\n" +
								  "       UIFI.FIRSTISSUEDATE," + "\r\n" +
								  "       UIFI.QUALITYGRADE_ID," + "\r\n" +
								  "       UI.BUSINESSUNIT_ID," + "\r\n" +
								  "       UI.FINISHINGMETHOD_ID," + "\r\n" +
								  "       UI.PREVSTATUS_ID," + "\r\n" +
								  "       UI.ACTIVESTOCKLOCATION_ID" + "\r\n" +
								  "  from UNIQUEITEM               UI," + "\r\n" +
								  "       UNIQUEITEMFIXEDINFO      UIFI," + "\r\n" +
								  "       ROUTECONTROLBULKPACKSTOP RCBPS," + "\r\n" +
								  "       STOP                     S," + "\r\n" +
								  "       PRODUCT                  P" + "\r\n" +
								  " where UI.PRODUCT_ID = RCBPS.PRODUCT_LINK_ID" + "\r\n" +
								  "   and UI.PRODUCT_ID = P.PRODUCT_ID" + "\r\n" +
								  "   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
								  "   and P.BULKPACKINGACTIVESTOCKTYPE = RCBPS.TYPE" + "\r\n" +
								  "   and UI.SIZEDEFINITION_ID = RCBPS.SIZEDEFINITION_LINK_ID" + "\r\n" + 
								  (uniqueItemID < 0 ? 
								  "   and UI.PRIMARYID = ?" + "\r\n"
								  : "   and UI.UNIQUEITEM_ID = ?" + "\r\n") +
								  "   and RCBPS.ROUTECONTROLBULKPACKSTOP_ID = ?" + "\r\n" +
								  "   and S.STOP_ID = RCBPS.STOP_ID" + "\r\n";
			// Only stop types 1 and 2 add a customer condition. Any other type appends nothing, so
			// the item is matched on product, size, stock type and stop alone.
			sqlStatement += getUniqueItemForCurrentBulkPackStopTypeCondition(routeControlBulkPackStop.getType());

			stmt = con.prepareStatement(sqlStatement);
			// The bound value must follow the same uniqueItemID < 0 test that chose the SQL text.
			// A negative id means the item is looked up by its primary id code, otherwise by its
			// database id.
			if(uniqueItemID < 0){
				stmt.setString(index++, idCode);
			} else {
				stmt.setLong(index++, uniqueItemID);
			}
			stmt.setLong(index, routeControlBulkPackStop.getID());
			rs = stmt.executeQuery();
			
			if(rs.next()){
				uniqueItem = retrieveUniqueItemFromResultSet(rs);
				
				// continue with the BUSINESSUNIT_ID column
				index = 13;
				uniqueItem.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				// BUSINESSUNIT_ID is the 13th column in the select list, so adding or moving a
				// column before it shifts this offset and the three reads after it.
				long id = rs.getLong(index++);
				if(!rs.wasNull()){
					uniqueItem.setFinishingMethod(new FinishingMethod(id));
				}
				id = rs.getLong(index++);
				if(!rs.wasNull()){
					uniqueItem.setPrevStatus(new Status(id));
				}
				id = rs.getLong(index);
				if(!rs.wasNull()){
					uniqueItem.setActiveStockLocation(new ActiveStockLocation(id));
				}
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;
	}
	
	/**
	 * Returns the extra part of the sql statement corresponding to the current bulkpack stop type.
	 * @param productType	The current bulkpack stop type.
	 * @return			String values representing the sql statement.
	 */
	private String getUniqueItemForCurrentBulkPackStopTypeCondition(int productType){
		String sqlStatement = "";
		// Type 1 needs the item's customer to be exactly the stop's customer.
		if(productType == 1){
			sqlStatement += "   and UI.RELATEDCUSTOMER_ID = S.CUSTOMER_LINK_ID" + "\r\n";
		} else if(productType == 2){
			// Type 2 also accepts the customer chosen by the stop customer's CUSTOMERRELATED
			// value. Codes 0 and 1 give the customer itself, and an unlisted code gives null,
			// which matches nothing, so only the direct match is left.
			sqlStatement += "   and (UI.RELATEDCUSTOMER_ID = S.CUSTOMER_LINK_ID or" + "\r\n" +
							"       UI.RELATEDCUSTOMER_ID =" + "\r\n" +
							"       (select DECODE(C.CUSTOMERRELATED," + "\r\n" +
							"                   1," + "\r\n" +
							"                       C.CUSTOMER_ID," + "\r\n" +
							"                   2," + "\r\n" +
							"                       C.BILLTOCUSTOMER," + "\r\n" +
							"                   3," + "\r\n" +
							"                       C.MASTERACCOUNT_ID," + "\r\n" +
							"                   4," + "\r\n" +
							"                       C.COMMONCUSTOMER_ID," + "\r\n" +
							"                   5," + "\r\n" +
							"                       C.OTHERCUSTOMER_ID," + "\r\n" +
							"                   0," + "\r\n" +
							"                       C.CUSTOMER_ID," + "\r\n" +
							"                       null)" + "\r\n" +
							"           from CUSTOMER C" + "\r\n" +
							"          where C.CUSTOMER_ID = S.CUSTOMER_LINK_ID))";
		}
		return sqlStatement;
	}
	
	@Override
	public boolean isUniqueItemStoredInActiveStockLocation(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select UI.ACTIVESTOCKLOCATION_ID" + "\r\n" +
								  "  from UNIQUEITEM UI" + "\r\n" +
								  " where UI.UNIQUEITEM_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			
			if(rs.next()){
				// The value itself is not needed. It is read only so that wasNull reports whether
				// a location is set. An unknown item id returns false.
				rs.getLong(1);
				return !rs.wasNull();
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	@Override
	public UniqueItem getUniqueItemByCodeForBPA(String idCode, long plantID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem uniqueItem = null;
		int index = 1;

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID," + "\r\n" +
								  "       UI.RELATEDCUSTOMER_ID," + "\r\n" +
								  "       UI.PRODUCT_ID," + "\r\n" +
								  "       UI.SIZEDEFINITION_ID," + "\r\n" +
								  "       UI.FINISHINGMETHOD_ID," + "\r\n" +

								  "       UI.RELATEDCUSTOMER_ID" + "\r\n" +
								  "  from UNIQUEITEM UI" + "\r\n" +
								  "  join BUSINESSUNIT BU" + "\r\n" +
								  "    on BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID" + "\r\n" +
								  "  left outer join SECONDARYUNIQUEITEM SUI" + "\r\n" +
								  "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" + "\r\n" +
								  " where UI.PRIMARYID = ?" + "\r\n" +
								  "    or SUI.SECONDARYID = ?" + "\r\n" +
								  "   and UI.BUSINESSUNIT_ID in" + "\r\n" +
								  "       (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, idCode);
			stmt.setString(index++, idCode);
			stmt.setLong(index, plantID);
			rs = stmt.executeQuery();
			
			if(rs.next()){
				index = 1;
				uniqueItem = new UniqueItemPool(rs.getLong(index++));
				uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
				uniqueItem.setProduct(new Product(rs.getLong(index++)));
				uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				// A null FINISHINGMETHOD_ID becomes a FinishingMethod with id 0, since no wasNull
				// check is made here.
				uniqueItem.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				
				// It replaces the customer only when it is not null. A null leaves the customer
				// set above, which was built from getLong's 0.
				long id = rs.getLong(index);
				if(!rs.wasNull()){
					uniqueItem.setRelatedCustomer(new Customer(id));
				}
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;
	}

	@Override
	public List<UniqueItem> getAllUniqueItemsFromMatCarryUnit(long containerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItem> uniqueItems = new ArrayList<UniqueItem>();

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID," + "\r\n" +
								  "       UI.PRIMARYID," + "\r\n" +
								  "       UI.RELATEDCUSTOMER_ID," + "\r\n" +
								  "       UI.PRODUCT_ID," + "\r\n" +
								  "       UI.SIZEDEFINITION_ID," + "\r\n" +
								  "       UI.STAY_ID," + "\r\n" +
								  "       UI.PREVSTAY_ID," + "\r\n" +
								  "       UI.STATUS_ID," + "\r\n" +
								  "       UI.CUSTOMEROWNED," + "\r\n" +
								  "       UI.POOLITEM," + "\r\n" +
								  "       UIFI.FIRSTISSUEDATE," + "\r\n" +
								  "       UIFI.QUALITYGRADE_ID" + "\r\n" +
								  "  from MATCARRYUNITCONTENTS MCUC, UNIQUEITEM UI" + "\r\n" +
								  "  left outer join SECONDARYUNIQUEITEM SUI" + "\r\n" +
								  "    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" + "\r\n" +
								  "  left outer join UNIQUEITEMFIXEDINFO UIFI" + "\r\n" +
								  "    on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" + "\r\n" +
								  " where MCUC.CONTAINER_ID = ?" + "\r\n" +
								  "   and MCUC.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID" + "\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			
			rs = stmt.executeQuery();
			
			// Each content row becomes its own UniqueItemPool. An empty container gives an empty
			// list, never null.
			while(rs.next()){
				int index = 1;
				UniqueItem uniqueItem = new UniqueItemPool(rs.getLong(index++));
				uniqueItem.setPrimaryID(rs.getString(index++));
				uniqueItem.setRelatedCustomer(new Customer(rs.getLong(index++)));
				uniqueItem.setProduct(new Product(rs.getLong(index++)));
				uniqueItem.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				uniqueItem.setStay(new Stay(rs.getLong(index++)));
				long id = rs.getLong(index++);
				if(!rs.wasNull()){
					uniqueItem.setPrevStay(new Stay(id));
				}
				uniqueItem.setStatus(new Status(rs.getLong(index++)));
				uniqueItem.setCustomerOwned("Y".equals(rs.getString(index++)));
				uniqueItem.setPoolItem(rs.getInt(index++));
				uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
				uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));
				// This is the last column, so index is not advanced.
				id = rs.getLong(index);
				if(!rs.wasNull()){
					uniqueItem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
				}
				uniqueItems.add(uniqueItem);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}

	@Override
	public void updateStayStatusAndTimestampForUniqueItems(long uniqueItemID, int stayNumber, Timestamp timestamp) throws ServerArchipelException{
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Transaction.getConnection();
			// PREVSTAY_ID = STAY_ID takes the value from before this update, because SQL evaluates
			// the right-hand sides of SET against the old row. This keeps the old stay as the
			// previous one.
			String sqlStatement =   "update UNIQUEITEM " +
									"   set PREVSTAY_ID    = STAY_ID, " +
									"       STAY_ID        = ?, " +
									"       STAYCHANGEDATE = ?, " +
									"       LASTSCANDATE   = ?, " +
									"\t\t\t\tSYSTEMUSER_ID = ?, " +
									"\t\t\t\tTIMESTAMP = ? " +
									" where UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The new stay id is looked up from the stay number through the cache, using type 1
			// and the server's default locale.
			stmt.setLong(index++, appServerCache.getStayID(1, stayNumber, Locale.getDefault()));
			// One timestamp is used for the stay change date, the last scan date and the row
			// timestamp, so all three always agree.
			stmt.setTimestamp(index++, timestamp);
			stmt.setTimestamp(index++, timestamp);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			
			stmt.setLong(index, uniqueItemID);
			
			stmt.executeUpdate();
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public UniqueItem getUniqueItemLinkedToSelectedActiveStockLocation(long activeStockLocationID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItem uniqueItem = null;

		try {
			String sqlStatement = "select UI.UNIQUEITEM_ID" + "\r\n" +
								  " from UNIQUEITEM UI, ACTIVESTOCKLOCATION ASL" + "\r\n" +
								  " where UI.ACTIVESTOCKLOCATION_ID = ASL.ACTIVESTOCKLOCATION_ID" + "\r\n" +
								  " and ASL.ACTIVESTOCKLOCATION_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, activeStockLocationID);
			
			rs = stmt.executeQuery();
			
			// Only the first linked item is returned. Null means no item is stored in this
			// location.
			if(rs.next()){
				uniqueItem = new UniqueItemPool(rs.getLong(1));
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItem;
	}

	@Override
	public void unlinkUniqueItemFromActiveStockLocation(long activeStockLocationId) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update UNIQUEITEM UI" + "\r\n" +
								  " set UI.ACTIVESTOCKLOCATION_ID = null," + "\r\n" +
								  " SYSTEMUSER_ID = ?," + "\r\n" +
								  " TIMESTAMP = ?" + "\r\n" +
								  " where UI.ACTIVESTOCKLOCATION_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			// Uses the application server's clock, not the database's.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			
			stmt.setLong(index, activeStockLocationId);
			
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}

/*
 * Runs the SQL reads and the single update behind route-returns scanning: finding unique items by
 * scanned primary ID, reading and counting route transactions of type 804 for a route control, and
 * listing items left for status processing. Every method takes its connection from
 * Transaction.getConnection, binds parameters in placeholder order, maps rows into IDs or DTOs,
 * and closes only its result set and statement. Business unit, plant, language, locale and user
 * come from the current server session at call time, and the item status ID comes from the app
 * server cache, so both must be available before any call. Route transactions link to unique items
 * through NUMBERVALUE1, and the queries filter and count on fixed combinations of NUMBERVALUE2,
 * NUMBERVALUE3 and PROCESSEDSTATUS. Errors go to ExceptionHandlerServer.handle instead of being
 * handled locally.
 */
package obvatia.dal.scan;

import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;
import obvatia.dto.scan.DTOSmartBarcodeInfoRouteReturns;
import obvatia.dto.scan.DTOUniqueItemToBeProcessedRouteReturns;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean; it keeps no per-call state, only the cache
 * reference below.
 */
@Repository
public class PDRouteReturns implements IPersistenceDelegateBasic {

	/**
	 * Supplies the status ID looked up for type "UI" and code "70" in the session locale; three
	 * queries here filter unique items on that same status, so they all see the same set of items.
	 */
	private AppServerCache appServerCache;

	/**
	 * @return the current Session
	 */
	private Session getSession() {
		// Every session-dependent bind value below (business unit, plant, language, locale, user)
		// is read through this call each time it is needed, so a current session must exist when
		// any method runs.
		return ServerSessionMgr.getCurrentSession();
	}

	/**
	 * Get the smart barcodes for the input primaryID, which are duplicate smart barcodes with different setup
	 * @param idCode : (in) the scanned barcode
	 * @return List<Long> : List of the unique items
	 * @throws ServerArchipelException 
	 */
	public List<Long> getDuplicateSmartBarcodesWithDifferentSetup(String idCode) throws ServerArchipelException {
		// The connection belongs to Transaction: the finally block closes only the result set and
		// statement and leaves the connection open.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> uniqueItems = new ArrayList<Long>();

		try {
			// An item is returned only if another item in the same business unit and status shares
			// its primary ID but differs in product, size or wearer inventory. Example: items 11
			// and 12 both have primary ID X; if 12 has a different size, both 11 and 12 are
			// returned; if all three values match, neither is.
			String sqlStatement = 
					"select UI.UNIQUEITEM_ID " +
					"  from UNIQUEITEM UI " +
					"  join UNIQUEITEMNONPOOL UINP " +
					"    on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
					" where UI.PRIMARYID = ? " +
					"   and UI.BUSINESSUNIT_ID = ? " +
					"   and UI.STATUS_ID = ? " +
					"   and exists " +
					" (select UI2.UNIQUEITEM_ID " +
					"          from UNIQUEITEM UI2 " +
					"          join UNIQUEITEMNONPOOL UINP2 " +
					"            on UINP2.UNIQUEITEM_ID = UI2.UNIQUEITEM_ID " +
					"         where UI2.PRIMARYID = UI.PRIMARYID " +
					"           and UI2.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID " +
					"           and UI2.STATUS_ID = UI.STATUS_ID " +
					"           and UI2.UNIQUEITEM_ID <> UI.UNIQUEITEM_ID " +
					"           and (UI2.PRODUCT_ID <> UI.PRODUCT_ID or " +
					"               UI2.SIZEDEFINITION_ID <> UI.SIZEDEFINITION_ID or " +
					"               UINP2.WEARERINVENTORY_ID <> UINP.WEARERINVENTORY_ID))";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, idCode);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			// This status ID applies to both the outer and the inner item, because the subquery
			// compares UI2.STATUS_ID with UI.STATUS_ID.
			stmt.setLong(index++, appServerCache.getStatusID("UI", "70", getSession().getLocale()));

			rs = stmt.executeQuery();

			while (rs.next()) {
				uniqueItems.add(rs.getLong(1));
			}
		} catch(Exception e) {
			// If the handler returns instead of throwing, execution continues and the method
			// returns whatever was collected before the failure, which may be an empty list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uniqueItems;
	}
	
	/**
	 * Builds one DTO per given unique item, holding the wearer name, product and size
	 * descriptions, and a route transaction ID. The list it takes has the same shape as the result
	 * of getDuplicateSmartBarcodesWithDifferentSetup.
	 */
	public List<DTOSmartBarcodeInfoRouteReturns> getInfoForDuplicateSmartBarcodesWithDifferentSetup(List<Long> uniqueItems) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOSmartBarcodeInfoRouteReturns> infoList = new ArrayList<DTOSmartBarcodeInfoRouteReturns>();

		try {
			// The route transaction subselect uses rownum < ? bound to 2, so it yields at most one
			// ID per item. The inner joins to wearer employment and wearer drop any item that has
			// no wearer, so fewer DTOs than IDs can come back.
			String sqlStatement = 
					"select UI.UNIQUEITEM_ID, " +
					"       W.FULLNAME, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("UI.PRODUCT_ID", "PRODUCT") + ", " +
					PersistenceDelegate.getCFsDescriptionSubSelect("UI.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
					"(select RT.ROUTETRANSACTION_ID " +
					"    from ROUTETRANSACTION RT " + 
					"   where RT.NUMBERVALUE1 = UI.UNIQUEITEM_ID " +
					"    and RT.ROUTETRANSACTIONTYPE_ID = ? " + 
					"    and RT.NUMBERVALUE3 = ? " + 
					"    and rownum < ?) " +
					"  from UNIQUEITEM UI " +
					"  join UNIQUEITEMNONPOOL UINP " +
					"    on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
					"  join WEAREREMPLOYMENT WE " +
					"    on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
					"  join WEARER W " +
					"    on WE.WEARER_ID = W.WEARER_ID " +
					" where UI.UNIQUEITEM_ID in " + PersistenceDelegate.addMarksInSQLStatement(uniqueItems.size());

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Placeholders are bound in the order they appear in the text. Each of the two
			// description subselects comes before the route transaction subselect, and each is
			// bound here to the current language ID.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// These three values fill the subselect in order: transaction type 804, NUMBERVALUE3
			// equal to 0, and the rownum limit of 2.
			stmt.setLong(index++, 804L);
			stmt.setLong(index++, 0);
			stmt.setLong(index++, 2);

			// addMarksInSQLStatement was called with the list size, so one ID is bound per marker,
			// in list order.
			for (Long id : uniqueItems) {
				stmt.setLong(index++, id);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				DTOSmartBarcodeInfoRouteReturns dto = new DTOSmartBarcodeInfoRouteReturns();

				dto.setID(rs.getLong(index++));
				dto.setWearer(rs.getString(index++));
				dto.setProduct(rs.getString(index++));
				dto.setSize(rs.getString(index++));
				// When no route transaction matches, the subselect gives SQL NULL and getLong
				// returns 0. updateRouteTransactionForRouteReturns ignores an ID of 0.
				dto.setRouteTransactionId(rs.getLong(index++));

				infoList.add(dto);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return infoList;
	}
	
	/**
	 * Counts the type 804 transactions on the route control that have NUMBERVALUE2 = 0 and
	 * NUMBERVALUE3 > 0, excluding PROCESSEDSTATUS 3. Returns 0 when no row matches or when the
	 * handler returns after an error.
	 */
	public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			// The type and status filters are literals in the text, so the route control is the
			// only placeholder, bound at index 1.
			String sqlStatement = 
					"select count(1) " +
					"  from ROUTETRANSACTION RT " +
					" where RT.ROUTECONTROL_ID = ? " + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = 804" +
					"   and RT.NUMBERVALUE2 = 0 " +
					"   and RT.NUMBERVALUE3 > 0 " +
					"   and RT.PROCESSEDSTATUS != 3";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, routeControlID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
		
	/**
	 * Counts the transactions not matched by getNumberOfItemsProcessedForRouteReturns
	 * (NUMBERVALUE3 = 0 instead of > 0), grouped per product group and ordered by group code. The
	 * inner joins drop transactions whose wearer inventory, product or group is missing.
	 */
	public List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTONumber> result = new ArrayList<DTONumber>();

		try {
			String sqlStatement = 
					"select PG.PRODUCTGROUP_ID, " + 
					PersistenceDelegate.getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") + ", " +
					"       count(1) " +
					"  from ROUTETRANSACTION RT " +
					"  join WEARERINVENTORY WI " +
					"    on WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID " +
					"  join PRODUCT P " +
					"    on P.PRODUCT_ID = WI.PRODUCT_ID " +
					"  join PRODUCTGROUP PG " +
					"    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID " +
					" where RT.ROUTECONTROL_ID = ? " + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = 804" +
					"   and RT.NUMBERVALUE2 = 0 " +
					"   and RT.NUMBERVALUE3 = 0 " +
					"   and RT.PROCESSEDSTATUS != 3" +
					" group by PG.PRODUCTGROUP_ID, PG.CODE " + 
					" order by PG.CODE ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The description subselect comes before the WHERE clause in the text, so its language
			// placeholder must be bound before the route control ID.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, routeControlID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// The columns are read as group ID, localized description, and transaction count
				// for that group.
				DTONumber dto = new DTONumber(rs.getLong(1));
				
				dto.setName(rs.getString(2));
				dto.setNumber(rs.getInt(3));

				result.add(dto);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Reads the most recent type 804 transaction for the item, ordered by TIMESTAMP descending, on
	 * any route control; the query has no route control filter. Returns null when none exists.
	 */
	public DTORouteTransactionInfoRouteReturns getRouteReturnTransactionInfoForNotYetProcessedOnOtherRouteControl(long uniqueItemId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteTransactionInfoRouteReturns dto = null;

		try {
			String sqlStatement =
					"select ROUTETRANSACTION_ID, " +
					"                 ROUTECONTROL_ID, " +
					"                 NUMBERVALUE3 " +
					"           from ROUTETRANSACTION " +
					"          where ROUTETRANSACTIONTYPE_ID = ? " +
					"            and NUMBERVALUE1 = ? " +
					"       order by TIMESTAMP desc";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, 804L);
			stmt.setLong(idx, uniqueItemId);

			rs = stmt.executeQuery();

			// Only the first, newest row is mapped; the other rows are ignored.
			if (rs.next()) {
				idx = 1;

				dto = new DTORouteTransactionInfoRouteReturns();

				dto.setRouteTransactionId(rs.getLong(idx++));
				dto.setRouteControlId(rs.getLong(idx++));
				dto.setNumberValue3(rs.getInt(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dto;
	}

	/**
	 * Looks up the item's type 804 transaction on one route control. Returns null when there is
	 * none. If several rows match, only the first row returned is mapped, and the query sets no
	 * order.
	 */
	public DTORouteTransactionInfoRouteReturns getRouteReturnTransactionInfoForCurrentRouteControl(long uniqueItemId, long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteTransactionInfoRouteReturns dto = null;

		try {
			String sqlStatement =
					"select RT.ROUTETRANSACTION_ID, " + 
					"				RT.NUMBERVALUE2, " + 
					"				RT.NUMBERVALUE3 " +
					"  from ROUTETRANSACTION RT " +
					" where RT.ROUTETRANSACTIONTYPE_ID = ? " +
					"   and RT.NUMBERVALUE1 = ? " +
					"		and RT.ROUTECONTROL_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, 804L);
			stmt.setLong(index++, uniqueItemId);
			stmt.setLong(index++, routeControlId);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;

				dto = new DTORouteTransactionInfoRouteReturns();

				dto.setRouteTransactionId(rs.getLong(index++));
				dto.setNumberValue2(rs.getInt(index++));
				dto.setNumberValue3(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dto;
	}

	/**
	 * Finds, among the items with the scanned primary ID in the current plant, the transaction on
	 * this route control with the lowest NUMBERVALUE3, then the lowest sequence number. Example:
	 * rows with NUMBERVALUE3 2 and 0 give the 0 row. Returns null when nothing matches.
	 */
	public DTORouteTransactionInfoRouteReturns getFirstUniqueItemIdForRoute(String idCode, long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteTransactionInfoRouteReturns dto = null;

		try {
			String sqlStatement =
					"select UI.UNIQUEITEM_ID, " +
					"       RT.ROUTETRANSACTION_ID, " +
					"				RT.NUMBERVALUE2, " + 
					"				RT.NUMBERVALUE3 " +
					"  from UNIQUEITEM UI " +
					"  join ROUTETRANSACTION RT " +
					"    on RT.NUMBERVALUE1 = UI.UNIQUEITEM_ID " +
					" , BUSINESSUNIT BU " +
					"where UI.PRIMARYID = ? " + 
					"   and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " + 
					"   and RT.ROUTECONTROL_ID = ? " + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = ? " + 
					"   and BU.PLANT_ID = ? " + 

					" order by RT.NUMBERVALUE3, UI.IDCODESEQUENCENUMBER ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, idCode);
			stmt.setLong(index++, routeControlId);
			stmt.setLong(index++, 804L);
			// Filtering on plant instead of business unit lets items from any business unit of the
			// current plant match.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;

				dto = new DTORouteTransactionInfoRouteReturns();

				dto.setUniqueItemId(rs.getLong(index++));
				dto.setRouteTransactionId(rs.getLong(index++));
				dto.setNumberValue2(rs.getInt(index++));
				dto.setNumberValue3(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dto;
	}

	/**
	 * Same matching as getFirstUniqueItemIdForRoute, but across all route controls. Only the row
	 * with the lowest NUMBERVALUE3 is mapped, and the route control ID is returned with it.
	 */
	public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForPrimaryID(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTORouteTransactionInfoRouteReturns dto = null;

		try {
			String sqlStatement =
					"select UI.UNIQUEITEM_ID, " +
					"				RT.ROUTETRANSACTION_ID, " + 
					"				RT.ROUTECONTROL_ID, " + 
					"				RT.NUMBERVALUE3 " +
					"  from UNIQUEITEM UI " +
					"  join ROUTETRANSACTION RT " +
					"    on RT.NUMBERVALUE1 = UI.UNIQUEITEM_ID, BUSINESSUNIT BU " +  
					" where UI.PRIMARYID = ? " +
					"   and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " + 
					"   and BU.PLANT_ID = ? " + 
					"   and RT.ROUTETRANSACTIONTYPE_ID = ? " + 
					" order by RT.NUMBERVALUE3 ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setString(index++, idCode);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, 804L);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;

				dto = new DTORouteTransactionInfoRouteReturns();

				dto.setUniqueItemId(rs.getLong(index++));
				dto.setRouteTransactionId(rs.getLong(index++));
				dto.setRouteControlId(rs.getLong(index++));
				dto.setNumberValue3(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dto;
	}

	/**
	 * Marks one route transaction as processed. It sets NUMBERVALUE3 to the given value and
	 * PROCESSEDSTATUS to 2, and stamps the processing and change columns with the session user and
	 * the current time.
	 */
	public void updateRouteTransactionForRouteReturns(long routeTransactionId, int numberValue3) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// IDs of 0 or less are skipped without touching the database. For example, a 0 read from a
		// NULL route transaction ID causes no update.
		if (routeTransactionId > 0) {
			long sysUserID = getSession().getSysUserProfile().getID();
			// One timestamp and one user ID are shared by the processed columns and the
			// last-change columns, so both pairs record the same values.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			try {
				String sqlStatement =
						"update ROUTETRANSACTION RT " +
								"   set RT.NUMBERVALUE3       = ?, " +
								"       RT.PROCESSEDSTATUS    = ?, " +
								"       RT.PROCESSEDBYUSER_ID = ?, " +
								"       RT.PROCESSEDTIMESTAMP = ?, " +
								"       RT.SYSTEMUSER_ID      = ?, " +
								"       RT.TIMESTAMP          = ? " +
								" where RT.ROUTETRANSACTION_ID = ?";

				stmt = conn.prepareStatement(sqlStatement);

				int index = 1;

				stmt.setInt(index++, numberValue3);
				stmt.setInt(index++, 2);
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, timestamp);
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, timestamp);

				stmt.setLong(index++, routeTransactionId);

				stmt.executeUpdate();
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
	}

	/**
	 * Returns one summary row per wearer inventory and stop, with expected, returned, ragged and
	 * to-stock counts for the route control. The language comes from the caller rather than the
	 * session.
	 */
	public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID, boolean showRouteCodeColumn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOItemDetailsRouteReturns> routeTransactions = new ArrayList<DTOItemDetailsRouteReturns>();

		try {
			// The flag changes the SELECT list, and the mapping loop below must match it column
			// for column.
			stmt = con.prepareStatement(getSelectForItemsReturned(showRouteCodeColumn));

			int index = 1;

			// The product and size description subselects each take the language, then come the
			// transaction type and the route control, in text order.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, 804L);
			stmt.setLong(index++, routeControlID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				DTOItemDetailsRouteReturns dto = new DTOItemDetailsRouteReturns();

				dto.setID(rs.getLong(index++));
				dto.setStopNumber(rs.getString(index++));
				// The route code column is present only when the flag is set, so every later
				// column shifts by one. Example: customer number is column 4 with the flag and
				// column 3 without it.
				if (showRouteCodeColumn) {
					dto.setRouteStopCode(rs.getString(index++));
				}
				dto.setCustomerNumber(rs.getString(index++));
				dto.setCustomerName(rs.getString(index++));
				dto.setWearerNumber(rs.getString(index++));
				dto.setWearerName(rs.getString(index++));
				dto.setBank(rs.getString(index++));
				dto.setLocker(rs.getString(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setExpectedQty(rs.getInt(index++));
				dto.setReturnedExpectedQty(rs.getInt(index++));
				dto.setReturnedUnexpectedQty(rs.getInt(index++));
				dto.setRaggedQty(rs.getInt(index++));
				dto.setToStockQty(rs.getInt(index++));

				routeTransactions.add(dto);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeTransactions;
	}

	/**
	 * Builds the grouped query for getItemsReturned. Its column order is the order the mapping
	 * loop reads, and it has four placeholders in total.
	 */
	private String getSelectForItemsReturned(boolean showRouteCodeColumn) {
		// Each count tallies only the rows whose CASE yields 1. Example: three rows with
		// (NUMBERVALUE2, NUMBERVALUE3) of (0,0), (0,1) and (1,2) give expected 2,
		// returned-expected 1, returned-unexpected 1, ragged 1 and to-stock 1. Rows with
		// PROCESSEDSTATUS 3 are excluded before counting.
		String select =
				"select WI.WEARERINVENTORY_ID, " +
						"       (select S.STOPNUMBER " +
						"          from STOP S " +
						"         where S.STOP_ID = RT.STOP_ID) STOP_NUMBER, " +
						(showRouteCodeColumn ?
								"       GETROUTESTOPCODE((select S.ROUTESTOP_ID " +
										"                          from STOP S " +
										"                         where S.STOP_ID = RT.STOP_ID)), " : "") +
										"       C.CUSTOMERNUMBER, " +
										"       C.NAME, " +
										"       W.WEARERNUMBER, " +
										"       W.FULLNAME, " +
										"       (select L.BANK " +
										"          from LOCKER L " +
										"          join WEAREREMPLOYMENT WE " +
										"            on WE.LOCKER_ID = L.LOCKER_ID " +
										"         where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID), " +
										"       (select L.LOCKER " +
										"          from LOCKER L " +
										"          join WEAREREMPLOYMENT WE " +
										"            on WE.LOCKER_ID = L.LOCKER_ID " +
										"         where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID), " +
										"       (select P.CODE " +
										"          from PRODUCT P " +
										"         where P.PRODUCT_ID = WI.PRODUCT_ID) PRODUCT, " +
										PersistenceDelegate.getCFsDescriptionSubSelect("WI.PRODUCT_ID", "PRODUCT") + ", " +
										"       (select SD.CODE " +
										"          from SIZEDEFINITION SD " +
										"         where SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID), " +
										PersistenceDelegate.getCFsDescriptionSubSelect("WI.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
										"       count(case " +
										"                when RT.NUMBERVALUE2 = 0 then " +
										"                 1 " +
										"              end) EXPECTEDQTY, " +
										"       count(case " +
										"                when RT.NUMBERVALUE3 > 0 and RT.NUMBERVALUE2 = 0 then " +
										"                 1 " +
										"              end) RETUNEDEXPECTEDQTY, " +
										"       count(case " +
										"                when RT.NUMBERVALUE3 > 0 and RT.NUMBERVALUE2 = 1 then " +
										"                 1 " +
										"              end) RETUNEDUNEXPECTEDQTY, " +
										"       count(case " +
										"                when RT.NUMBERVALUE3 = 1 then " +
										"                 1 " +
										"              end) RAGGEDQTY, " +
										"       count(case " +
										"                when RT.NUMBERVALUE3 = 2 then " +
										"                 1 " +
										"              end) TOSTOCKQTY " +
										"  from ROUTETRANSACTION RT " +
										"  join WEARER W " +
										"    on RT.WEARER_ID = W.WEARER_ID " +
										"  join CUSTOMER C " +
										"    on W.CUSTOMER_ID = C.CUSTOMER_ID " +
										"  join WEARERINVENTORY WI " +
										"    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " +
										" where RT.ROUTETRANSACTIONTYPE_ID = ? " +
										"   and RT.ROUTECONTROL_ID = ? " +
										"   and RT.PROCESSEDSTATUS != 3" +
										" group by RT.STOP_ID, " +
										"          C.CUSTOMERNUMBER, " +
										"          C.NAME, " +
										"          W.WEARERNUMBER, " +
										"          W.FULLNAME, " +
										"          WI.WEARERINVENTORY_ID, " +
										"          WI.WEAREREMPLOYMENT_ID, " +
										"          WI.PRODUCT_ID, " +
										"          WI.SIZEDEFINITION_ID " +
										" order by STOP_NUMBER, C.CUSTOMERNUMBER, W.WEARERNUMBER, PRODUCT ";

		return select;
	}

	/**
	 * Returns the IDs of items on the route control whose type 804 transaction still has
	 * NUMBERVALUE2 and NUMBERVALUE3 both at 0 and whose status is the cached "UI"/"70" status.
	 */
	public List<Long> getUniqueItemsForStatusUpdate(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> uniqueItems = new ArrayList<Long>();

		try {
			String sqlStatement =
					"select UI.UNIQUEITEM_ID " +
							"  from ROUTETRANSACTION RT " +
							"  join UNIQUEITEM UI " +
							"    on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1 " +
							" where RT.ROUTETRANSACTIONTYPE_ID = ? " +
							"   and RT.ROUTECONTROL_ID = ? " +
							"   and RT.NUMBERVALUE2 = ? " +
							"   and RT.NUMBERVALUE3 = ? " +
							"   and UI.STATUS_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, 804L);
			stmt.setLong(index++, routeControlID);
			// NUMBERVALUE2 and NUMBERVALUE3 are both bound to 0, the same filter that
			// getUniqueItemsToBeProcessed uses.
			stmt.setLong(index++, 0);
			stmt.setLong(index++, 0);
			stmt.setLong(index++, appServerCache.getStatusID("UI", "70", getSession().getLocale()));

			rs = stmt.executeQuery();

			while (rs.next()) {
				uniqueItems.add(rs.getLong(1));
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uniqueItems;
	}

	/**
	 * Uses the same filter as getUniqueItemsForStatusUpdate, but returns per-item details for
	 * processing. The inner joins require fixed info, wearer inventory, employment and wearer
	 * rows, so an item missing any of them is left out.
	 */
	public List<DTOUniqueItemToBeProcessedRouteReturns> getUniqueItemsToBeProcessed(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOUniqueItemToBeProcessedRouteReturns> uniqueItemsList = new ArrayList<DTOUniqueItemToBeProcessedRouteReturns>();

		try {
			// DISTINCT applies to the whole selected row; the parentheses around the first column
			// do not narrow it. The issue date is the latest among the wearer inventory's
			// non-unique items, or NULL if it has none.
			String sqlStatement =
					"select distinct (UI.UNIQUEITEM_ID), " +
							"      UI.PRIMARYID, " +
							"      UINP.WEARERINVENTORY_ID, " +
							"      UINF.REASONCODE_ID, " +
							"      W.DATEINACTIVE, " +
							"      WI.DATEINACTIVE, " +
							"     (select max(NONUI.ISSUEDATE) " +
							"         from NONUNIQUEITEM NONUI " +
							"        where NONUI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID) as ISSUEDATE, " +
							"      UI.REPLACEMENTWORKORDER_ID " +
							" from ROUTETRANSACTION RT " + 
							" join UNIQUEITEM UI on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1 " + 
							" join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " +
							" join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID " +
							" join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
							" join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
							" join UNIQUEITEMFIXEDINFO UINF on UINF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
							" where RT.ROUTETRANSACTIONTYPE_ID = ?" +
							"   and RT.ROUTECONTROL_ID = ?" +
							"   and RT.NUMBERVALUE2 = ?" +
							"   and RT.NUMBERVALUE3 = ?" +
							"   and UI.STATUS_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, 804L);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, 0);
			stmt.setLong(index++, 0);
			stmt.setLong(index++, appServerCache.getStatusID("UI", "70", getSession().getLocale()));

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				DTOUniqueItemToBeProcessedRouteReturns dto = new DTOUniqueItemToBeProcessedRouteReturns();

				dto.setID(rs.getLong(index++));
				dto.setUniqueItemPrimaryID(rs.getString(index++));
				dto.setWearerInventoryID(rs.getLong(index++));
				dto.setReasonCodeID(rs.getLong(index++));
				// getDate returns null for NULL columns, so an active wearer or wearer inventory
				// leaves these dates null.
				dto.setWearerEndDate(rs.getDate(index++));
				dto.setWearerInventoryEndDate(rs.getDate(index++));
				dto.setIssueDate(rs.getDate(index++));
				
				// -1 when the item has no replacement work order
				long idReplacementWorkOrder = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull must be checked right after that read
				// to tell a missing work order from an ID of 0.
				dto.setReplacementWorkOrderID(!rs.wasNull() ? idReplacementWorkOrder : -1);

				uniqueItemsList.add(dto);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uniqueItemsList;
	}
}

package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * This class represents a generic Data Manager for WearerInventory domain
 * class.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Tallies, per residual-value percentage, how many rows of the given query fall into it,
	 * adding to counts already in the map, so two calls on one map merge unique and non-unique
	 * items. Placeholders are bound in the order status, then replacement flag and date, then
	 * decrease flag (twice when both flags are set) and date, then the wearer inventory ID; the
	 * SQL must list its parameters in exactly that order. An error is passed to the exception
	 * handler and the map keeps whatever was counted before it.
	 */
	private void calculatePercentage( Map<Double,Integer> hash, String sql, long wInvID
										,ResidualValueScheme depreciationScheme
										,Date invoiceEndDate, boolean uniqueItem
										, long replacementFlagID, long decreaseFlagID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			this.genericLoad(depreciationScheme);
			stmt = con.prepareStatement(sql);
			int index = 1;

			// Only the unique-item query filters on status, so the status placeholder comes first
			// and exists only when uniqueItem is set.
			if ( uniqueItem )
				stmt.setLong(index++, getStatusInCircID() );

			if ( replacementFlagID > 0 ) {
				stmt.setLong(index++, replacementFlagID);
				stmt.setDate(index++, invoiceEndDate);
			}
			if ( decreaseFlagID > 0 ) {
				// With both flags set the query expects the decrease flag ID twice, so it is bound
				// an extra time here.
				if ( replacementFlagID > 0 )
					stmt.setLong(index++, decreaseFlagID);
				stmt.setLong(index++, decreaseFlagID);
				stmt.setDate(index++, invoiceEndDate);
			}

			// The wearer inventory ID is always the last placeholder.
			stmt.setLong(index++, wInvID);

			rs = stmt.executeQuery();
			index = 1;

			ArrayList ret;
			Double calculatedPercentage;
			Integer qty;

			// loop through each item and determine
			// its percentage.

			int daysIncircPrevIssue = 0;
			Date lastIssueDate = null;
			int washesTotal = 0;

			while (rs.next()) {
				index = 1;
				// Unique-item rows carry three columns (days in circulation before issue, last
				// issue date, washes); non-unique rows carry only the issue date.
				if ( uniqueItem ) {

					daysIncircPrevIssue = rs.getInt(index++);
					lastIssueDate = rs.getDate(index++);
					washesTotal = rs.getInt(index++);
				}
				else
					lastIssueDate = rs.getDate(index++);


				// Non-unique items have no circulation days or wash count, so zero is passed for
				// both.
				ret = depreciationScheme.determineResidualValue(invoiceEndDate, uniqueItem ? daysIncircPrevIssue : 0
									, lastIssueDate, uniqueItem ? washesTotal : 0 );

				// The percentage is taken from the second element of the returned list; it serves
				// as the map key, so equal Double values share one count.
				calculatedPercentage = (Double)ret.get(1);

				qty = hash.get(calculatedPercentage);

				// if the percentage doesn't exist in the hashmap, create a new key
				if ( qty == null ) {
					// Example: percentages 40.0, 40.0 and 75.0 give the map {40.0=2, 75.0=1}.
					qty = 1;
					hash.put(calculatedPercentage, qty);
				}
				else {
					qty = qty.intValue() + 1;
					hash.put(calculatedPercentage, qty);
				}
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * For each wearer inventory of the given product, determines the residual
	 * value percentages of its inactive unique and non-unique items (not
	 * charged as loss yet) and attaches them to the wearer inventory. All
	 * wearer inventories are returned.
	 *
	 * @param wInvLines
	 * @param invoiceDate
	 * @param depreciationSchemeID
	 * @param productID
	 * @return
	 * @throws exceptions.ServerArchipelException
	 */
	@Override
	public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(List<WearerInventory> wInvLines, Date invoiceDate, long depreciationSchemeID, long productID) throws ServerArchipelException {

		try {
			if (wInvLines == null) {
				return null;
			}

			ResidualValueScheme depreciationScheme = null;
			// The scheme is built once and reused for every wearer inventory in the list.
			depreciationScheme = new ResidualValueScheme(depreciationSchemeID);

			String sqlU = "select uifi.daysincircprevissue,uifi.lastissuedate, u2.washestotal\n"
					+ "    from uniqueitemnonpool u1, uniqueitem u2, uniqueitemfixedinfo uifi, stay s\n"
					+ "   where  u1.uniqueitem_id = u2.uniqueitem_id\n"
					+ "     and u2.stay_id = s.stay_id \n"
					+ "     and u2.status_id = ?\n"
					+ "     and u2.customerowned = 'N'\n"
					+ "     and uifi.uniqueitem_id = u2.uniqueitem_id\n"
					+ "     and s.staytype = 1\n"
					+ "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n"
					+ "     and u1.wearerinventory_id = ?";

			String sqlNui = "SELECT A.ISSUEDATE\n"
					+ "    FROM NONUNIQUEITEM A\n"
					+ "   WHERE A.chargedforloss = 'N'\n"
					+ "     AND A.freeitem = 'N'\n"
					+ "     AND A.WEARERINVENTORY_ID = ?";

			// for each item, calc depreciation
			Iterator it = wInvLines.iterator();
			Map<Double,Integer> hash = null;
			ArrayList result = new ArrayList();
			WearerInventory wInv = null;

			while ( it.hasNext() ) {


				// A fresh map for each wearer inventory keeps counts from leaking between lines.
				hash = new HashMap<Double,Integer>();

				wInv = (WearerInventory)it.next();

				// Only lines of the requested product are calculated; other lines are still
				// returned unchanged.
				if ( wInv.getProduct().getID() == productID ) {

					// Both calls write to the same map, so unique and non-unique items with the
					// same percentage are counted together. The -1 flag IDs leave out the flag and
					// date placeholders.
					calculatePercentage( hash, sqlU, wInv.getID(), depreciationScheme, invoiceDate, true, -1, -1 );
					calculatePercentage( hash, sqlNui, wInv.getID(), depreciationScheme, invoiceDate, false, -1, -1 );

					// The map is attached only when at least one item was found, leaving lines
					// without items untouched.
					if ( !hash.isEmpty() )
						wInv.setHashLossInactivePLPC(hash);
				}

				// even if hash empty (no loss) add line anyway
				result.add(wInv);
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/**
	 * Sets the automatic flag 7 on at most qty non-unique items of this
	 * wearer inventory that don't carry flag 7 or flag 4 yet.
	 */
	@Override
	public void attachDecreaseFlagNonUniqueItem( long wInvID, int qty) throws ServerArchipelException {


		Flag flagAutomaticReplace = this.getAutomaticFlag( 4 );
		Flag flagManualReturnToStock = this.getAutomaticFlag( 7 );

		// Without flag 7 there is nothing to set, so the method returns without touching the
		// database.
		if (flagManualReturnToStock == null)
			return;

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = conn.prepareStatement(
					  "update NONUNIQUEITEM NU"
					+ "    set NU.FLAG_ID = ?, "
					+ "				NU.FLAGSTARTDATE = ?, "
					+ "				NU.TIMESTAMP = ?"
					+ "  where NU.WEARERINVENTORY_ID = ?"
					+ "    and nvl(NU.FLAG_ID, 0) not in (?,?)"
					+ "    and rownum <= ? ");

			int idx = 1;
			stmt.setLong( idx++, flagManualReturnToStock.getID());

			java.sql.Date currentdate = new java.sql.Date( System.currentTimeMillis());
			stmt.setDate( idx++, currentdate );

			stmt.setTimestamp( idx++, new Timestamp( System.currentTimeMillis()));
			stmt.setLong( idx++, wInvID );

			// don't overwrite items that already carry one of these flags
			stmt.setLong( idx++, flagManualReturnToStock.getID());
			// When flag 4 does not exist, -1 stands in so the NOT IN list still has two bound
			// values.
			stmt.setLong( idx++, flagAutomaticReplace != null ? flagAutomaticReplace.getID() : -1 );

			// replace only this many items
			stmt.setInt( idx, qty );


			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}


	}

	/**
	 * Finds the wearer inventory by customer number, wearer number (or
	 * customer employee number), product code, size code and finishing method.
	 *
	 * @param customerNumber
	 * @param personalNumber
	 * @param productCode
	 * @param sizeCode
	 * @param finishingMethodID
	 * @param useWearerIDField
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public WearerInventory getWearerInventoryForGD(long customerNumber, Object personalNumber, String productCode, String sizeCode,
											long finishingMethodID, int useWearerIDField) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		String query = null;

		try {

			query =       "SELECT WI.WEARERINVENTORY_ID\n"
						+ "  FROM WEARERINVENTORY  WI,\n"
						+ "       WEAREREMPLOYMENT WE,\n"
						+ "       WEARER           W,\n"
						+ "       CUSTOMER         C,\n"
						+ "       PRODUCT          P,\n"
						+ "       SIZEDEFINITION   SD\n"
						+ " WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n"
						+ "   AND W.WEARER_ID = WE.WEARER_ID\n"
						+ "   AND P.PRODUCT_ID = WI.PRODUCT_ID\n"
						+ "   AND SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID\n"
						+ "   AND C.CUSTOMER_ID = W.CUSTOMER_ID\n"
						+ "   AND C.CUSTOMERNUMBER = ?\n"
						+ ( useWearerIDField == 0 ? "   AND W.WEARERNUMBER = ?\n" : "   AND W.CUSTOMEREMPLOYEENUMBER = ?\n" )
						// also the code or the legacy product code submitted will do the trick
						+ "   AND nvl(P.LEGACYPRODUCTCODE, P.Code) = ?\n"
						// also the size or the legacy size  will do the trick
						+ "   AND nvl(SD.LEGACYSIZECODE, SD.Code) = ?"
						+ "   AND WI.FINISHINGMETHOD_ID = ?";

			// Parameter 2 binds either the wearer number or the customer employee number, as
			// chosen by useWearerIDField.
			stmt = con.prepareStatement(query);

			stmt.setLong(1, customerNumber);

			// bind as number or as string, depending on the type passed in
			if ( personalNumber instanceof Long)
				stmt.setLong(2, (Long)personalNumber );
			else
				stmt.setString(2, (String)personalNumber );

			stmt.setString(3, productCode);
			stmt.setString(4, sizeCode);
			stmt.setLong( 5, finishingMethodID );

			rs = stmt.executeQuery();

			// Only the first matching row is used; with no match the method returns null.
			if ( rs.next() )
				wi = new WearerInventory(rs.getLong(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return wi;
	}

	@Override
	public void updateWearerInventoryForGD(long wearerInventoryID, long dispenseCredit, String personalizedGarment, int maxInventory) throws ServerArchipelException {


		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// The setting decides whether changes per week are written along with the max inventory,
		// and how they are derived.
		int ssCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue( "CHANGESWEEKRELATEDTOMAX" );

		try {

			String sqlStatement = "UPDATE WEARERINVENTORY WI "
							+ " SET WI.DISPENSECREDIT = ?,\n"
							+ "     WI.PERSONALIZEDGARMENT = ?\n";

			// -999 means the max inventory is not to be changed; in that case changes per week are
			// left alone too.
			if ( maxInventory != -999 ) {

				sqlStatement += ",WI.MAXINVENTORY = ?\n";
				sqlStatement += ssCHANGESWEEKRELATEDTOMAX <= 2 ? ",WI.CHANGESPERWEEK = ?\n" : "";
			}

			sqlStatement += " WHERE WI.WEARERINVENTORY_ID = ?";

			int index = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, dispenseCredit);
			stmt.setString(index++, personalizedGarment);

			if ( maxInventory != -999 ) {

				stmt.setInt(index++, maxInventory);
				if ( ssCHANGESWEEKRELATEDTOMAX <= 2 )
					stmt.setInt(index++, ssCHANGESWEEKRELATEDTOMAX == 1 ? maxInventory / 2 : maxInventory);
			}
			stmt.setLong(index, wearerInventoryID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close( stmt);
		}
	}

	/**
	 * Sets the dateinactive of the given wearer inventories to the
	 * dateinactive of their wearer, where the wearer inventory's dateinactive
	 * is later than the wearer's.
	 *
	 * @param inventories
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateWearerInventoriesDateInactiveInSettlement(List<Long> inventories) throws ServerArchipelException {
		// An empty list returns early, since an empty IN () list would not be valid SQL.
		if (inventories == null || inventories.isEmpty())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			/* update the wearerinventory table to set
			 * dateinactive to be the dateinactive of the wearer, IF the wearerinventory dateinactive > the wearer's dateinactive
			 */
			String sqlStatement =
				"merge into WEARERINVENTORY WIN\n" +
				"using (select WI.WEARERINVENTORY_ID, W.DATEINACTIVE\n" +
				"         from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI\n" +
				"        where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
				"          and WE.WEARER_ID = W.WEARER_ID\n" +
				"         and WI.DATEINACTIVE > W.DATEINACTIVE\n" +
				"         and WI.WEARERINVENTORY_ID in (" + getParams(inventories.size()) + ")) WEARERDATEINACTIVE\n" +
				"on (WIN.WEARERINVENTORY_ID = WEARERDATEINACTIVE.WEARERINVENTORY_ID)\n" +
				"when matched then\n" +
				"  update\n" +
				"     set WIN.DATEINACTIVE  = WEARERDATEINACTIVE.DATEINACTIVE,\n" +
				"         WIN.SYSTEMUSER_ID = ?,\n" +
				"         WIN.TIMESTAMP     = ?";

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			// One placeholder per ID comes first, in list order, to match getParams; the user ID
			// and timestamp follow.
			for (long wiID : inventories) {
				stmt.setLong(i++, wiID);
			}
			stmt.setLong(i++, getSysUserID());
			stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		}
		catch(Exception e){
		ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(stmt );
	    }
	}

	@Override
	public long addWearerInventoryWithProductConversion(WearerInventory wi, PersistentObject wiWithProductConversion, boolean createPhaseInWi) throws ServerArchipelException {

		try {
			create(wi);

			// productconversion
			DTOPhaseOutWearerInventory dtoPowi = (DTOPhaseOutWearerInventory)wiWithProductConversion;

			WearerInventory phaseInWi = dtoPowi.getPhaseInWearerInventory();

			// For this one company the phase-in inventory gets today's date as its active date
			// before it is created.
			if ( CustomerCode.SMG.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()))
				phaseInWi.setDateActive(new Date(System.currentTimeMillis()));

			// When createPhaseInWi is false, the phase-in inventory is only linked, not inserted.
			if ( createPhaseInWi )
				create(phaseInWi);

			// The phase-out record shares the ID of the newly created wearer inventory, so
			// create(wi) must run first.
			PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory( wi.getID());
			phaseOutWearerInventory.setPhaseInWearerInventory( phaseInWi );
			phaseOutWearerInventory.setProductConversionSize( dtoPowi.getProductConversionSize());
			genericCreate( phaseOutWearerInventory );

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// -1 signals failure to the caller instead of an ID.
			return -1;
		}
		return wi.getID();

	}

	@Override
	public long getProcessingBUForWI ( long productID, long customerID ) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when the product's activity has no customer activity for this customer.
		long bu = -1;

	    try {

			  // The internal processing business unit takes precedence; the process business unit
			  // is used only when it is null.
			  String sqlStatement =
			" SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID)"+
			"  FROM PRODUCT P, PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA"+
			"  WHERE P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID"+
			"  AND PG.ACTIVITY_ID = A.ACTIVITY_ID"+
			"  AND A.ACTIVITY_ID = CA.ACTIVITY_ID"+
			"  AND P.PRODUCT_ID = ?"+
			"  AND CA.CUSTOMER_ID = ? ";

		stmt = conn.prepareStatement( sqlStatement );

		stmt.setLong(1, productID);
		stmt.setLong(2, customerID);

		rs = stmt.executeQuery();

		if ( rs.next() )
			bu = rs.getLong( 1 );

	    } catch ( Exception e ) {
			  ExceptionHandlerServer.handle( e );
    	} finally {
		  DbUtils.close( rs, stmt );
		}

		return bu;
	}

	@Override
	public void removeAllOtherSimilarPhaseout( long phaseinWearerInventoryID, long phaseoutWearerInventoryID ) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

	    try {

              // Deletes other phase-out inventories of the same phase-in inventory, keeping the
              // given one and any that still have items in circulation.
              stmt = conn.prepareStatement(
                    "delete from WEARERINVENTORY wi" +
                    "\nwhere  exists (" +
                    "\n           select powi.PHASEOUTWEARERINVENTORY_ID" +
                    "\n           from   PHASEOUTWEARERINVENTORY powi" + // a phase out
                    "\n           where  powi.PHASEOUTWEARERINVENTORY_ID = wi.WEARERINVENTORY_ID" +
                    "\n           and    powi.PHASEINWEARERINVENTORY_ID = ?)" + // if phase out is of the same phase in as this item
                    "\nand    wi.WEARERINVENTORY_ID <> ?" + // and is not the same phase out as this item also
                    "\nand    wi.CIRCINVENTORY = 0" );


		int idx = 1;
		stmt.setLong( idx++, phaseinWearerInventoryID );
		stmt.setLong( idx++, phaseoutWearerInventoryID );
		stmt.executeUpdate();

	    } catch (Exception e) {
			  ExceptionHandlerServer.handle(e);
    	} finally {
		  DbUtils.close( rs, stmt );
		}


	}


}

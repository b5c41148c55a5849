package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	private IPDSizeDefinition pdSizeDefinition = null;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Adds the auto flag 13 to every customer item that matches the given filters and has status
	 * code 30 or 20. It only covers products whose STOREACTIVESTOCKLOCATION is 'Y'. Errors go to
	 * ExceptionHandlerServer instead of propagating from here.
	 */
	public void putFlagForQuitMat(final long customerID, final Date startDate, final long productID, final long sizeID, final long finishingMethodID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try {
			final long sizeStarID = pdSizeDefinition.getSizeStarID();
			// The flag ID falls back to -1 when auto flag 13 is missing. The insert would then
			// write FLAG_ID -1, and the "not exists" check would look for that same -1.
			final long flagID = getAutoFlag(13) != null ? getAutoFlag(13).getID() : -1;
			String sqlStatement = "insert into UNIQUEITEMFLAG " +
					"(UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) " +
					"select UI.UNIQUEITEM_ID, ?, ?, null, ?, ? from UNIQUEITEM UI, PRODUCT P, STATUS S where UI.RELATEDCUSTOMER_ID = ? AND " +
					(productID > -1 ? " UI.PRODUCT_ID = ? AND " : "") +
					(sizeID > -1 && sizeID != sizeStarID ? " UI.SIZEDEFINITION_ID = ? AND " : "") +
					(finishingMethodID > -1 ? " UI.FINISHINGMETHOD_ID = ? AND " : "") +
					" UI.PRODUCT_ID = P.PRODUCT_ID AND P.STOREACTIVESTOCKLOCATION = 'Y' AND  " +
					" UI.STATUS_ID = S.STATUS_ID AND (S.CODE = ? OR S.CODE = ?) " +
					"AND not exists (select * from UNIQUEITEMFLAG UIF where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UIF.FLAG_ID = ?) ";

			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			// The parameter index is counted up with i++ because the product, size and
			// finishing-method filters are optional. Each bind below must follow the same
			// conditions that built the SQL, or the placeholders shift.
			stmt.setLong(i++, flagID);
			stmt.setDate(i++, startDate);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, customerID);
			if (productID > -1) {
				stmt.setLong(i++, productID);
			}
			if (sizeID > -1 && sizeID != sizeStarID) {
				stmt.setLong(i++, sizeID);
			}
			if (finishingMethodID > -1) {
				stmt.setLong(i++, finishingMethodID);
			}
			// Status codes are bound in the same order as the "S.CODE = ? OR S.CODE = ?"
			// placeholders. Swapping them does not change the result, because both codes are
			// matched with OR.
			stmt.setString(i++, "30");
			stmt.setString(i++, "20");
			stmt.setLong(i++, flagID);			
			stmt.executeUpdate();
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	public long countUniqueItemFlagForQuitMat(final long customerID, final Date startDate, final long productID, final long sizeID, final long finishingMethodID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		long count = 0;
		try {
			final long sizeStarID = pdSizeDefinition.getSizeStarID();
			final long flagID = getAutoFlag(13) != null ? getAutoFlag(13).getID() : -1;
			// Unlike putFlagForQuitMat, product and finishing method are always filtered, so -1
			// matches nothing rather than everything. Only the star size drops the size filter.
			String sqlStatement = "select count(*) from UNIQUEITEM UI where UI.RELATEDCUSTOMER_ID = ? AND " +
					" UI.PRODUCT_ID = ? AND " +
					(sizeID != sizeStarID ? " UI.SIZEDEFINITION_ID = ? AND " : "") +
					" UI.FINISHINGMETHOD_ID = ? AND " +
					" UI.STATUS_ID in (?, ?) " +
					"AND not exists (select * from UNIQUEITEMFLAG UIF where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UIF.FLAG_ID = ?) ";

			int i = 1;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			if (sizeID != sizeStarID) {
				stmt.setLong(i++, sizeID);
			}
			stmt.setLong(i++, finishingMethodID);
			// Statuses are bound here by ID through the cache, not by code through a STATUS join.
			// The result is the same pair of codes, 20 and 30.
			stmt.setLong(i++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(i++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
			stmt.setLong(i++, flagID);
			rs = stmt.executeQuery();
			// count(*) always returns one row, so next() is not checked. On an error the method
			// returns 0 instead of a count.
			rs.next();

			count = rs.getLong(1);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	public long countUniqueItemsInLaundry(final long customerID, final long productID, final long sizeID, final long finMethID, final long excludeID)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long count = 0;
		try {
			final String sqlStatement = "select count(*) from uniqueitem ui, status s, stay  where ui.relatedcustomer_id = ? " + "and ui.product_id = ? and "
					+ "ui.sizedefinition_id = ? and (ui.finishingmethod_id = ? or nvl(ui.finishingmethod_id, 0) = 0) and " + "ui.status_id = s.status_id and (s.code = ? or s.code = ?) and "
					+ "ui.stay_id = stay.stay_id and " + "stay.staynr <> ? and " + "ui.uniqueitem_id <> ? and " + "ui.businessunit_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethID);
			stmt.setString(5, "20");
			stmt.setString(6, "30");
			// Items on a stay with number 20 are excluded. excludeID keeps the item under
			// consideration out of its own count.
			stmt.setInt(7, 20);
			stmt.setLong(8, excludeID);
			stmt.setLong(9, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			rs.next();

			count = rs.getLong(1);
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	/**
	 * Returns one row per flagged, customer-owned item that has a stock location and is not yet in
	 * a delivery for this route control. Each row is an ArrayList of [UniqueItemPool, first open
	 * packing note ID, first matching packing note line ID]. It returns null on error.
	 */
	public ArrayList getQuitMatUniqueItemsForActiveOutscan(final long routeControlID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();

			// A missing flag leaves flagID at 0, unlike the -1 used in the flag writers above.
			long flagID = 0;
			final Flag flag = getAutoFlag(13);
			if (flag != null) {
				flagID = flag.getID();
			}

			final String sqlStatement = "select a.uniqueitem_id,a.primaryid,a.relatedcustomer_id,a.product_id, "
					+ "a.sizedefinition_id,a.finishingmethod_id,p.packingsequence,"
					+ "(select min(pn.packingnote_id) from packingnote pn, distributionpoint dp, department dep, status s "
					+ "where pn.distributionpoint_id = dp.distributionpoint_id and dp.department_id = dep.department_id and "
					+ "dep.customer_id = a.relatedcustomer_id and pn.status_id = s.status_id and (s.code = ? or s.code = ?)), "
					+ "(select min(pnl.packingnoteline_id) from packingnote pn, distributionpoint dp, department dep, status s, packingnoteline pnl "
					+ "where pn.distributionpoint_id = dp.distributionpoint_id and dp.department_id = dep.department_id and "
					+ "dep.customer_id = a.relatedcustomer_id and pn.status_id = s.status_id and (s.code = ? or s.code = ?) and "
					+ "pn.packingnote_id = pnl.packingnote_id and pnl.product_id = a.product_id and "
					+ "pnl.sizedefinition_id = a.sizedefinition_id) "
					+ "from uniqueitem a , uniqueitemflag b, product p where a.businessunit_id = ? and "
					+ "a.customerowned = 'Y' and a.relatedcustomer_id is not null and a.activestocklocation_id is not null and a.uniqueitem_id = b.uniqueitem_id "
					+ "and b.flag_id = ? and b.startdate <= ? and a.product_id = p.product_id and "
					+ "exists (select * from routestop rs, routecontrol rc where rs.customer_id = a.relatedcustomer_id and "
					+ "rs.route_id = rc.route_id and rc.routecontrol_id = ?) and "
					+ "not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd where "
					+ "asdd.uniqueid = a.primaryid and asdd.activestocklocation_id = a.activestocklocation_id and "
					+ "asdd.activestockdelivery_id = asd.activestockdelivery_id and asd.routecontrol_id = ?) "
					+ "order by a.relatedcustomer_id,a.product_id,a.sizedefinition_id";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, "10");
			stmt.setString(2, "20");
			stmt.setString(3, "10");
			stmt.setString(4, "20");
			stmt.setLong(5, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(6, flagID);
			// Only flags whose start date is today or earlier count, so a flag with a future start
			// date is not delivered yet.
			stmt.setDate(7, new Date(System.currentTimeMillis()));
			stmt.setLong(8, routeControlID);
			// routeControlID is bound twice. It is used once to pick customers on this route and
			// once to skip items already delivered on it.
			stmt.setLong(9, routeControlID);

			rs = stmt.executeQuery();

			// getFetchSize() is only a capacity hint. The list grows as needed.
			final ArrayList al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				final UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
				ui.setPrimaryID(rs.getString(2));
				ui.setRelatedCustomer(new Customer(rs.getLong(3)));
				ui.setProduct(new Product(rs.getLong(4)));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
				final long id = rs.getLong(6);
				// wasNull() must be called right after getLong(6). A NULL finishing method then
				// becomes null instead of FinishingMethod(0).
				ui.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
				ui.getProduct().setPackingSequence(rs.getInt(7));

				final ArrayList obj = new ArrayList();
				obj.add(ui);
				obj.add(rs.getLong(8));
				obj.add(rs.getLong(9));
				al.add(obj);
			}
			return al;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * This narrows the first overload to a single customer, product and size. It returns the items
	 * with their stock-location section and position, in no defined order.
	 */
	public ArrayList getQuitMatUniqueItemsForActiveOutscan(final long routeControlID, final long productID, final long sizeID, final long customerID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();

			long flagID = 0;
			final Flag flag = getAutoFlag(13);
			if (flag != null) {
				flagID = flag.getID();
			}

			final String sqlStatement = "select a.uniqueitem_id,a.primaryid,a.activestocklocation_id, loc.section,loc.location "
					+ "from uniqueitem a , uniqueitemflag b, activestocklocation loc where a.businessunit_id = ? and "
					+ "a.customerowned = 'Y' and a.relatedcustomer_id is not null and a.activestocklocation_id is not null and a.uniqueitem_id = b.uniqueitem_id "
					+ "and b.flag_id = ? and b.startdate <= ? and a.relatedcustomer_id = ? and a.product_id = ? and a.sizedefinition_id = ? and "
					+ "a.activestocklocation_id = loc.activestocklocation_id and "
					+ "exists (select * from routestop rs, routecontrol rc where rs.customer_id = a.relatedcustomer_id and "
					+ "rs.route_id = rc.route_id and rc.routecontrol_id = ?) and "
					+ "not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd where "
					+ "asdd.uniqueid = a.primaryid and asdd.activestocklocation_id = a.activestocklocation_id and "
					+ "asdd.activestockdelivery_id = asd.activestockdelivery_id and asd.routecontrol_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, flagID);
			stmt.setDate(3, new Date(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			stmt.setLong(5, productID);
			stmt.setLong(6, sizeID);
			stmt.setLong(7, routeControlID);
			stmt.setLong(8, routeControlID);

			rs = stmt.executeQuery();

			final ArrayList al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				final UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
				ui.setPrimaryID(rs.getString(2));
				ui.setActiveStockLocation(new ActiveStockLocation(rs.getLong(3)));
				ui.getActiveStockLocation().setSection(rs.getString(4));
				ui.getActiveStockLocation().setLocation(rs.getString(5));
				al.add(ui);
			}
			return al;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * This is not limited to flagged or customer-owned items. An item is skipped only while it is
	 * in a delivery whose route control is not completed. Results are ordered by location
	 * priority, section and location so that picking follows that order.
	 */
	public ArrayList getUniqueItemsForActiveOutscanAlternativeProcedure(final long productID, final long sizeID, final long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();

			final String sqlStatement = "select a.uniqueitem_id,a.primaryid,a.activestocklocation_id, loc.section,loc.location "
					+ "from uniqueitem a , activestocklocation loc where a.businessunit_id = ? and "
					+ "a.activestocklocation_id is not null and a.relatedcustomer_id = ? and a.product_id = ? and a.sizedefinition_id = ? and "
					+ "a.activestocklocation_id = loc.activestocklocation_id and "
					+ "not exists (select * from activestockdeliverydetail asdd, activestockdelivery asd, routecontrol rc where "
					+ "asdd.uniqueid = a.primaryid and asdd.activestocklocation_id = a.activestocklocation_id and "
					+ "asdd.activestockdelivery_id = asd.activestockdelivery_id and asd.routecontrol_id = rc.routecontrol_id and "
					+ "rc.activestockcompleted <> 'Y') order by loc.priority, loc.section, loc.location ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, customerID);
			stmt.setLong(3, productID);
			stmt.setLong(4, sizeID);

			rs = stmt.executeQuery();

			final ArrayList al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				final UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
				ui.setPrimaryID(rs.getString(2));
				ui.setActiveStockLocation(new ActiveStockLocation(rs.getLong(3)));
				ui.getActiveStockLocation().setSection(rs.getString(4));
				ui.getActiveStockLocation().setLocation(rs.getString(5));
				al.add(ui);
			}
			return al;
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	
	
	public void ragInBatch(final List<Long> wiList, final ReasonCode adjustmentReason, final RagReason ragReason) throws ServerArchipelException {
		ragInBatch(wiList, adjustmentReason, ragReason, false, null, false, -1);
	}
	
	/**
	 * Rags the non-pool items of each wearer inventory in wiList that are charged for loss and do
	 * not have status code 80. invoiceLineID > 0 limits this to that loss-charge invoice line.
	 * onlyReplacedItems together with invoiceDate limits it to items flagged with auto flag 4 or 7
	 * on or before that date.
	 */
	public void ragInBatch(final List<Long> wiList, final ReasonCode adjustmentReason, final RagReason ragReason
						   ,final boolean onlyReplacedItems, final Date invoiceDate, final boolean fromSettlement, final long invoiceLineID) throws ServerArchipelException {

	    // An empty or null list returns before any bean lookup or connection.
	    if(ABSCollectionsUtils.isEmpty(wiList)) {
            return;
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // One UniqueItemNonPool instance is reused for every row and only its ID is reset.
        // ragUniqueItem therefore must not keep a reference to it.
        UniqueItemNonPool uniqueItem = new UniqueItemNonPool();
        Flag  autoReplacementFlag = null;
        Flag autoDecreaseFlag = null;

		try {
            ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);   
            conn = Transaction.getConnection();
            String sqlStatement = getRagInBatchItemListSqlStmt(onlyReplacedItems, invoiceDate, invoiceLineID);
            stmt = conn.prepareStatement(sqlStatement);
            // The order of the flags matters. Index 0 is auto flag 4 and index 1 is auto flag 7,
            // and both are also bound as the flag filter below.
            List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4), appServerCache.getAutoFlag(7), appServerCache.getAutoFlag(16));
            if(onlyReplacedItems) {
            	autoReplacementFlag = flagsFromCache.get(0);
            	autoDecreaseFlag = flagsFromCache.get(1);
            }
            for (Iterator<Long> it = wiList.iterator(); it.hasNext();) {
            	long wiID = it.next();
            	// The bind order must match getRagInBatchItemListSqlStmt: wearer inventory,
            	// excluded status code, optional invoice line, then the optional two flags and
            	// date.
            	int index=1;
            	stmt.setLong(index++, wiID);
            	stmt.setString(index++, "80");
            	if(invoiceLineID > 0) {
            	    stmt.setLong(index++, invoiceLineID);
            	}
            	if(onlyReplacedItems && invoiceDate!= null ) {
            	    stmt.setLong(index++,  autoReplacementFlag.getID() );
            	    stmt.setLong(index++,  autoDecreaseFlag.getID() );
            	    stmt.setDate(index++, invoiceDate);
            	}
            	rs = stmt.executeQuery();            	
                while (rs.next()) {
				    uniqueItem.setID(rs.getLong(1));                
				    ragUniqueItem(uniqueItem, adjustmentReason, ragReason, scanProcedures, fromSettlement, flagsFromCache);
                }
		    // Each result set is closed before the statement is run again for the next wearer
		    // inventory. The finally block only closes the last one.
		    rs.close();
            }
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	private String getRagInBatchItemListSqlStmt(final boolean onlyReplacedItems, final Date invoiceDate, final long invoiceLineID) {
	    String sqlStatement = "select DISTINCT uinp.uniqueitem_id, ui.primaryid, ui.idcodesequencenumber " +
	                                " from uniqueitemnonpool uinp, uniqueitem ui, status s ";
	    // The extra tables are added to FROM under the same conditions as their WHERE clauses
	    // below. The two must change together.
	    if(invoiceLineID > 0) {
	        sqlStatement += ", uniqueitemfixedinfo uifi ";
	    }
        if(onlyReplacedItems && invoiceDate != null) {
            sqlStatement += ", uniqueitemflag uf ";
        }	
        sqlStatement += "	where ui.uniqueitem_id = uinp.uniqueitem_id " +
                        " 	       and uinp.wearerinventory_id = ? " +
                        "	       and s.status_id = ui.status_id " +
                        "				and uinp.chargedforloss = 'Y' " +
                        "	       and s.code != ? ";
        if(invoiceLineID > 0) {
            sqlStatement += "and uifi.uniqueitem_id = UI.UNIQUEITEM_ID " +
                                  "  and uifi.losschargeinvoiceline_id = ? ";
        }
        if(onlyReplacedItems && invoiceDate != null) {
            sqlStatement += " and UF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and uf.flag_id in (?, ?) " +
                                   "       and uf.startdate <= ? ";
        }
        // With the smart-barcodes module, items are ragged in primary ID and sequence order.
        // Without it, the order is left to the database.
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES)) {
            sqlStatement += " order by ui.primaryid, ui.idcodesequencenumber ";
        }	
        return sqlStatement;
	}
	
    /**
     * Rags each in-circulation item of one wearer inventory whose loss-charge date is before
     * lossChargeDateTill, a strict less-than. It returns how many were ragged, or 0 if any error
     * occurred, even after some were ragged.
     */
    public int ragInBatch(final WearerInventory wInv, final ReasonCode adjustmentReason, final RagReason ragReason, final ScanProcedures scanProcedures,
            final Date lossChargeDateTill) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;

        try {
            conn = Transaction.getConnection();
            String sqlStatement = "select UINP.UNIQUEITEM_ID " + " from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI" + " where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID"
                    + " and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" + "   and UINP.WEARERINVENTORY_ID = ?" + "   and UI.STATUS_ID = ?" + "   and UIFI.LOSSCHARGEDATE < ?";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, wInv.getID());
            stmt.setLong(2, getStatusInCirculationID());
            stmt.setDate(3, lossChargeDateTill);
            rs = stmt.executeQuery();
            List<Flag> flagsFromCache = Arrays.asList(appServerCache.getAutoFlag(4), appServerCache.getAutoFlag(7), appServerCache.getAutoFlag(16));
            while (rs.next()) {
                UniqueItemNonPool uniqueItem = new UniqueItemNonPool(rs.getLong(1));
                ragUniqueItem(uniqueItem, adjustmentReason, ragReason, scanProcedures, false, flagsFromCache);
                count++;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return count;
    }    
}

package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOMarkedForReplacement;
import obvatia.dto.scan.DTOUniqueItemInfoForCorrection;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList getIdenticalUniqueItems(long customerID, long fromBUID, long toBUID, boolean forPrimary) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList<>();

		try {
			// Two UNION ALL branches cover pool items (POOLITEM = 1, customer taken from
			// RELATEDCUSTOMER_ID) and non-pool items (POOLITEM = 2, customer reached via wearer
			// employment). The result lists IDs of items in fromBU whose ID also occurs on some
			// item in toBU. Duplicates are kept.
			String sqlStatement = "Select " + (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID")

					+ " from UNIQUEITEM A, UNIQUEITEM B " + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s, SECONDARYUNIQUEITEM s2 ") + "WHERE " + (forPrimary ? "A.PRIMARYID = B.PRIMARYID AND " : " s.secondaryid = s2.secondaryid and s2.uniqueitem_id = b.uniqueitem_id and ")
					+ "A.BUSINESSUNIT_ID = ? AND B.BUSINESSUNIT_ID = ? and A.RELATEDCUSTOMER_ID = ? AND A.POOLITEM = ? " + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ")

					+ "UNION ALL select " + (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID ") + "from UNIQUEITEM A, UNIQUEITEMNONPOOL C, UNIQUEITEM B, "
					+ "WEAREREMPLOYMENT D, WEARER E " + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s, SECONDARYUNIQUEITEM s2 ") + "WHERE " + (forPrimary ? " A.PRIMARYID = B.PRIMARYID AND " : " s.secondaryid = s2.secondaryid and s2.uniqueitem_id = b.uniqueitem_id and ")
					+ "A.BUSINESSUNIT_ID = ? AND B.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID AND "
					+ "D.WEARER_ID = E.WEARER_ID AND E.CUSTOMER_ID = ? AND A.POOLITEM  = ? " + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ");

			stmt = con.prepareStatement(sqlStatement);
			// Each branch takes its parameters in the order fromBU, toBU, customer, pool flag. The
			// second branch repeats that order at indexes 5-8.
			stmt.setLong(1, fromBUID);
			stmt.setLong(2, toBUID);
			stmt.setLong(3, customerID);
			stmt.setInt(4, 1);
			stmt.setLong(5, fromBUID);
			stmt.setLong(6, toBUID);
			stmt.setLong(7, customerID);
			stmt.setInt(8, 2);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(rs.getString(1));
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public String getMinMaxID(long customerID, long fromBUID, boolean forPrimary, boolean min) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			try {
				// With forPrimary false, the SECONDARYUNIQUEITEM alias and its join are spliced
				// into both branches, so MIN/MAX runs over secondary IDs rather than primary IDs.
				String sqlStatement = "Select " + (min ? "MIN" : "MAX") + "(" + (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID") + ")  from UNIQUEITEM A " + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s ")
						+ "WHERE A.BUSINESSUNIT_ID = ? and A.RELATEDCUSTOMER_ID = ? AND A.POOLITEM = ? " + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ")

						+ "UNION ALL Select " + (min ? "MIN" : "MAX") + "(" + (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID") + ") "
						+ "from UNIQUEITEM A, UNIQUEITEMNONPOOL C," + "WEAREREMPLOYMENT D, WEARER E " + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s ") + "WHERE A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND "
						+ "C.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID AND " + "D.WEARER_ID = E.WEARER_ID AND E.CUSTOMER_ID = ? AND POOLITEM  = ? " + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ");

				stmt = con.prepareStatement(sqlStatement);
				// Parameters 1-3 feed the pool branch and 4-6 the non-pool branch, in the same
				// order as their placeholders.
				stmt.setLong(1, fromBUID);
				stmt.setLong(2, customerID);
				stmt.setInt(3, 1);
				stmt.setLong(4, fromBUID);
				stmt.setLong(5, customerID);
				stmt.setInt(6, 2);
				rs = stmt.executeQuery();
				String minOrMax1 = "";
				String minOrMax2 = "";
				// The UNION ALL yields exactly two aggregate rows, pool branch first and non-pool
				// second. Either value may be SQL NULL when that branch matched nothing; "" stays
				// only if a row is missing.
				if (rs.next()) {
					minOrMax1 = rs.getString(1);
				}
				if (rs.next()) {
					minOrMax2 = rs.getString(1);
				}

				if (min) {
					// IDs are compared as strings, so "9" sorts after "10". A null on one side
					// yields the other; if both are null, null is returned.
					if (minOrMax1 != null && (minOrMax2 == null || minOrMax1.compareTo(minOrMax2) < 0)) {
						return minOrMax1;
					} else {
						return minOrMax2;
					}
				} else {
					// Same null handling as the MIN case, with the string comparison reversed.
					if (minOrMax1 != null && (minOrMax2 == null || minOrMax1.compareTo(minOrMax2) > 0)) {
						return minOrMax1;
					} else {
						return minOrMax2;
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			// Reached only when the query fails and the handler does not rethrow.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Moves a customer's pool and non-pool items from fromBUID to toBUID. All four updates run on
	 * the connection handed out by Transaction, and they are stamped with the current user and
	 * time.
	 */
	@Override
	public void transferUniqueItemsToNewBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// update secondarys for pool
			String sqlStatement = "UPDATE SECONDARYUNIQUEITEM SUI " + "SET BUSINESSUNIT_ID = ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? " + "WHERE SUI.UNIQUEITEM_ID IN " + "( "
					+ "      SELECT UI.UNIQUEITEM_ID " + "     FROM UNIQUEITEM UI "
					+ "      WHERE BUSINESSUNIT_ID = ? " + "      AND RELATEDCUSTOMER_ID = ? " + "      AND POOLITEM = ? " + ") ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toBUID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, fromBUID);
			stmt.setLong(5, customerID);
			stmt.setInt(6, 1);
			stmt.executeUpdate();
			stmt.close();

			// update secondarys for non pool
			sqlStatement = "UPDATE SECONDARYUNIQUEITEM SUI    SET SUI.BUSINESSUNIT_ID = ?, SUI.SYSTEMUSER_ID = ?, SUI.TIMESTAMP = ?  WHERE SUI.UNIQUEITEM_ID IN        (SELECT UI.UNIQUEITEM_ID          FROM UNIQUEITEM UI          WHERE UI.BUSINESSUNIT_ID = ?            and UI.POOLITEM = ?            and UI.UNIQUEITEM_ID IN                (SELECT UINP.UNIQUEITEM_ID                   FROM UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W                  WHERE UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID                    AND WE.WEARER_ID = W.WEARER_ID                    AND W.CUSTOMER_ID = ?                 )         )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toBUID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, fromBUID);
			stmt.setInt(5, 2);
			stmt.setLong(6, customerID);
			stmt.executeUpdate();
			stmt.close();

			// update unique items for the garments that belong to my customer
			sqlStatement = "UPDATE UNIQUEITEM SET BUSINESSUNIT_ID = ?," + "SYSTEMUSER_ID = ? , " + "TIMESTAMP = ? " + "WHERE BUSINESSUNIT_ID = ? and RELATEDCUSTOMER_ID = ? and POOLITEM = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toBUID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, fromBUID);
			stmt.setLong(5, customerID);
			stmt.setInt(6, 1);
			stmt.executeUpdate();
			stmt.close();

			// update unique items for the garments that DO NOT belong to my
			// customer
			sqlStatement = "UPDATE UNIQUEITEM SET BUSINESSUNIT_ID = ?, " + "SYSTEMUSER_ID = ? , " + "TIMESTAMP = ? " + "WHERE BUSINESSUNIT_ID = ? and POOLITEM = ? and UNIQUEITEM_ID IN "
					+ "(select UINP.UNIQUEITEM_ID FROM  UNIQUEITEMNONPOOL UINP, " + "WEAREREMPLOYMENT WE, WEARER W WHERE UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
					+ "AND WE.WEARER_ID = W.WEARER_ID AND W.CUSTOMER_ID = ? )";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toBUID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, fromBUID);
			stmt.setInt(5, 2);
			stmt.setLong(6, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList getUniqueItemsForCorrection(long productID, long sizeID, long customerID, Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned, boolean excludeStockInventoryScan, boolean useDTO, long stockRoomId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = getSession().getCurrentLanguage().getID();

		// If the setting cannot be read, 0 is used, so only scans dated today count.
		int settingCHECKSCANITEMSDAYS = 0;
		try {
			settingCHECKSCANITEMSDAYS = systemSettingsAndModulesMgr.getIntSettingValue("CHECKSCANITEMSDAYS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting CHECKSCANITEMSDAYS");
			settingCHECKSCANITEMSDAYS = 0;
		}

		try {
			con = Transaction.getConnection();
			// The placeholder order in the text is: scan date and user (only when !hideScanned,
			// user only when !excludeStockInventoryScan), stockroom twice for the out-of-service
			// subselects, optional product, size, grade and ownership, stock room location,
			// customer, then the hideScanned date and user. The bind block below must follow
			// exactly this order.
			String sqlStatement = "select a.uniqueitem_id," + "a.primaryid " + ",b.lastonstockdate, " + "b.daysinstockprevious, " + "b.daysincircprevissue, " + "a.washestotal "
					+ (!hideScanned ? ",(select count(*) from scan c where trunc(c.scantimestamp) >= ? - " + settingCHECKSCANITEMSDAYS + " and "
							+ (!excludeStockInventoryScan ? " c.systemuser_id = ? and c.transactiontype_id = 84 and " : " c.transactiontype_id =  65 and ") + " c.uniqueitem_link_id = a.uniqueitem_id ) " : ", 0 ")
					+ ", d.secondaryid  " + " , a.product_id, p.CODE " + " , " + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + " " + ", " + " a.sizedefinition_id, sd.CODE "
					+ " , b.qualitygrade_id,  q.CODE " + ",(select max(c.scantimestamp) from scan c where    c.transactiontype_id =  65 and  c.uniqueitem_link_id = a.uniqueitem_id ) " + " ,(select oosp.status\n"
					+ "   from outofserviceproduct oosp\n" + "  where oosp.stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n" + "           from stockreservationpergrade srpg\n"
					+ "          where srpg.stockdefinitionperitem_id =\n" + "                (select sdi.stockdefinitionperitem_id\n" + "                   from stockdefinitionperitem sdi\n"
					+ "                  where sdi.product_id = a.product_id\n" + "                    and sdi.sizedefinition_id = a.sizedefinition_id\n" + "                    and sdi.stockroom_id = ?"
					+ "\t\t\t\t\t\t\t\t\t\t and sdi.customerowned = a.customerowned\n" + "                    and nvl(sdi.customer_id,0) = nvl(a.relatedcustomer_id,0))\n" + "            and srpg.qualitygrade_id = b.qualitygrade_id)\n"
					+ "    and oosp.sequencenumber =\n" + "        (select max(oosp.sequencenumber)\n" + "           from outofserviceproduct oosp\n"
					+ "          where oosp.stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n" + "           from stockreservationpergrade srpg\n"
					+ "          where srpg.stockdefinitionperitem_id =\n" + "                (select sdi.stockdefinitionperitem_id\n" + "                   from stockdefinitionperitem sdi\n"
					+ "                  where sdi.product_id = a.product_id\n" + "                    and sdi.sizedefinition_id = a.sizedefinition_id\n" + "                    and sdi.stockroom_id = ?"
					+ "\t\t\t\t\t\t\t\t\t\t and sdi.customerowned = a.customerowned\n" + "                    and nvl(sdi.customer_id,0) = nvl(a.relatedcustomer_id,0))\n"
					+ "            and srpg.qualitygrade_id = b.qualitygrade_id))) " + "from uniqueitem a left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID "
					+ ",uniqueitemfixedinfo b, product p, sizedefinition sd, qualitygrade q "
					+ " where a.uniqueitem_id = b.uniqueitem_id  and   a.product_id=p.product_id   and a.sizedefinition_id=sd.sizedefinition_id   and b.qualitygrade_id=q.qualitygrade_id " + (productID != -1 ? "and a.product_id = "
							+ "? " : " ") + (sizeID != -1 ? "and a.sizedefinition_id = " + "? " : " ") + (qualityGradeID != -1 ? "and b.qualitygrade_id = " + "? " : " ") + (customerOwned != null ? "and a.customerowned = " + "? " : " ")
					+ "and b.stockroomlocation_id = " + "? ";
			// A positive customerID filters on that customer. Zero or a negative value selects
			// items with no related customer (NULL or 0).
			if (customerID > 0) {
				sqlStatement += " and a.relatedcustomer_id = " + "? ";
			} else {
				sqlStatement += " and nvl(a.relatedcustomer_id, 0) = 0 ";
			}

			if (hideScanned) {
				sqlStatement = sqlStatement + "and not exists (select * from scan c where trunc(c.scantimestamp) >= ? - " + settingCHECKSCANITEMSDAYS + " and "
						+ (!excludeStockInventoryScan ? " c.systemuser_id = ? and c.transactiontype_id = 84 and " : " c.transactiontype_id =  65 and ")
						+ " c.uniqueitem_link_id = a.uniqueitem_id ) ";
			}

			stmt = con.prepareStatement(sqlStatement);

			// A running index keeps bindings aligned while the optional filters add or drop
			// placeholders.
			int index = 1;

			if (!hideScanned) {
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
				if (!excludeStockInventoryScan) {
					stmt.setLong(index++, getSession().getSysUserProfile().getID());
				}
			}
			// Bound twice because the out-of-service subselect repeats the stockroom lookup for
			// its max(sequencenumber) part.
			stmt.setLong(index++, stockRoomId);
			stmt.setLong(index++, stockRoomId);
			if (productID != -1) {
				stmt.setLong(index++, productID);
			}
			if (sizeID != -1) {
				stmt.setLong(index++, sizeID);
			}
			if (qualityGradeID != -1) {
				stmt.setLong(index++, qualityGradeID);
			}
			if (customerOwned != null) {
				// Customer ownership is stored as "Y"/"N". A null customerOwned leaves out the
				// filter entirely.
				stmt.setString(index++, customerOwned ? "Y" : "N");
			}
			stmt.setLong(index++, stockRoomLocationID);
			if (customerID > 0) {
				stmt.setLong(index++, customerID);
			}
			if (hideScanned) {
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
				if (!excludeStockInventoryScan) {
					stmt.setLong(index++, getSession().getSysUserProfile().getID());
				}
			}
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList(rs.getFetchSize());

			UniqueItemPool ui;
			while (rs.next()) {
				if (useDTO) {
					// Column 7 is the constant 0 when hideScanned is set, so the scanned flag is
					// false in that case. Column 17 is NULL when there is no out-of-service row;
					// getInt then gives 0, so OOS is false.
					DTOUniqueItemInfoForCorrection dto = new DTOUniqueItemInfoForCorrection(rs.getLong(1),rs.getString(2),rs.getDate(3),rs.getInt(4),rs.getInt(5),rs.getInt(6),!hideScanned?rs.getInt(7) > 0 : false,rs.getString(8),rs.getLong(9),rs.getString(10),rs.getString(11),rs.getLong(12),rs.getString(13),rs.getLong(14),rs.getString(15),rs.getTimestamp(16),rs.getInt(17) == 1);	
					al.add(dto);
				} else {
					ui = new UniqueItemPool(rs.getLong(1));
					ui.setPrimaryID(rs.getString(2));

					ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
					ui.getUniqueItemFixedInfo().setLastOnStockDate(rs.getDate(3));
					ui.getUniqueItemFixedInfo().setDaysInStockPrevious(rs.getInt(4));// b.daysinstockprevious
					ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(5));// b.daysincircprevissue
					ui.setWashesTotal(rs.getInt(6));// a.washestotal
					if (!hideScanned) {
						ui.setScannedCorrection(rs.getInt(7) > 0);
					} else {
						ui.setScannedCorrection(false);
					}
					ui.setSecondaryID(rs.getString(8));
					ui.setProduct(new Product(rs.getLong(9)));
					ui.getProduct().setCode(rs.getString(10));
					// Only the session-language description from column 11 is attached to the
					// product.
					DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(11));
					ArrayList descr = new ArrayList();
					descr.add(dob);
					ui.getProduct().setAllDescriptions(descr);
					ui.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
					ui.getSizeDefinition().setCode(rs.getString(13));
					ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(14)));
					ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(15));
					ui.setLastScanDate(rs.getTimestamp(16));
					ui.setOOS(rs.getInt(17) == 1);

					al.add(ui);
				}
			}
			return al;
		}

		catch (Exception ex) {
			// On failure null is returned, unlike the empty-list result for no matching rows.
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts items carrying auto flag 4 for one wearer inventory, adding unique items and
	 * non-unique items together. Returns null when that flag is not defined.
	 */
	@Override
	public DTOMarkedForReplacement countGarmentsMarkedForReplacement(long wearerInventoryID) throws ServerArchipelException {
		Flag flag = getAutoFlag(4);
		if (flag == null) {
			return null;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int marked = 0;
		long flagged = 0;

		try {
			// count(1) gives all items with the flag. The sum counts only those whose start date
			// differs from the system max date, which serves as the placeholder for a flag not yet
			// started.
			stmt = con.prepareStatement(
					"select count(1),\n" + "       sum(case\n" + "             when B.STARTDATE <> ? then 1\n" + "             else 0 end)\n" + "  from UNIQUEITEMNONPOOL A, UNIQUEITEMFLAG B\n" + " where A.WEARERINVENTORY_ID = ?\n"
							+ "   and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n" + "   and B.FLAG_ID = ?");
			int idx = 1;
			stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(idx++, wearerInventoryID);
			stmt.setLong(idx++, flag.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				marked = rs.getInt(idx++);
				// The sum is NULL when no rows match; getInt then returns 0.
				flagged = rs.getInt(idx);
			}
			// Closed here because stmt and rs are reassigned for the second query, and the finally
			// block closes only the last pair.
			DbUtils.close(rs, stmt);

			stmt = con.prepareStatement("select count(1),\n" + "      sum(case when A.FLAGSTARTDATE <> ? then 1\n" + "             else 0 end)\n" + "  from NONUNIQUEITEM A\n"
					+ " where A.WEARERINVENTORY_ID = ?\n" + "   and A.FLAG_ID = ?");
			idx = 1;
			stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(idx++, wearerInventoryID);
			stmt.setLong(idx++, flag.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				marked += rs.getInt(idx++);
				flagged += rs.getInt(idx);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If a query fails and the handler does not rethrow, counts already gathered are still
		// returned.
		return new DTOMarkedForReplacement(marked, flagged);
	}

}

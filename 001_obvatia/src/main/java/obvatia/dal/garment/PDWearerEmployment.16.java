package obvatia.dal.garment;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.LockerTrackingIdLink;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.dto.scan.DTOUniqueItemConvertItemsOwnedProp;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Database lookups that read wearer employment records together with their related
 * locker, delivery point, wearer function, inventory and unique item details.
 */
@Repository
public final class PDWearerEmployment
	extends PDPOChild<WearerEmployment>
	implements IPDWearerEmployment {

	/**
	 * Loads one employment with delivery point, wearer function, locker and tracking link details.
	 * Errors go to ExceptionHandlerServer, and if it does not rethrow, null is returned.
	 */
	@Override
	public WearerEmployment getWearerDetailsForTemporaryAssignPoolGarments(
			long wearerEmploymentID)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wearerEmployment = null;

		try {
			String sqlStatement = "select (case\r\n" +
								  "         when DP1.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP1.CODE\r\n" +
								  "         when DP2.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP2.CODE\r\n" +
								  "         when DP3.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP3.CODE\r\n" +
								  "       end) as DELIVERYPOINT_CODE,\r\n" +
								  "       (case\r\n" +
								  "         when DP1.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP1.DESCRIPTION\r\n" +
								  "         when DP2.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP2.DESCRIPTION\r\n" +
								  "         when DP3.DELIVERYPOINT_ID is not null then\r\n" +
								  "          DP3.DESCRIPTION\r\n" +
								  "       end) as DELIVERYPOINT_DESCRIPTION,\r\n" +
								  "       WF.WEARERFUNCTION_ID,\r\n" +
								  "       WF.CODE,\r\n" +
								  "       WF.DESCRIPTION,\r\n" +
								  "       L.LOCKER_ID,\r\n" +
								  "       L.BANK,\r\n" +
								  "       L.LOCKER,\r\n" +
								  "       LTL.LOCKERTRACKINGIDLINK_ID,\r\n" +
								  "       LTL.LOCKERTRACKINGID\r\n" +
								  "  from WEAREREMPLOYMENT WE\r\n" +
								  "  left outer join DELIVERYPOINT DP1\r\n" +
								  "    on DP1.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID\r\n" +
								  "  left outer join(LOCKER L\r\n" +
								  "  join DELIVERYPOINT DP2\r\n" +
								  "    on L.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on L.LOCKER_ID = WE.LOCKER_ID\r\n" +
								  "  left outer join(GARMENTDISPENSER GD\r\n" +
								  "  join DELIVERYPOINT DP3\r\n" +
								  "    on GD.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\r\n" +
								  "  left join WEARERFUNCTION WF\r\n" +
								  "    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\r\n" +
								  "  left join LOCKER L\r\n" +
								  "    on L.LOCKER_ID = WE.LOCKER_ID\r\n" +
								  "  left join LOCKERTRACKINGIDLINK LTL\r\n" +
								  "    on L.LOCKERTRACKINGIDLINK_ID = LTL.LOCKERTRACKINGIDLINK_ID\r\n" +
								  " where WE.WEAREREMPLOYMENT_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, wearerEmploymentID);
			rs = stmt.executeQuery();

			// Returns null when no employment has this id; the read order below must match the
			// select list column by column.
			if (rs.next()) {
				index = 1;
				wearerEmployment = new WearerEmployment(
					wearerEmploymentID);
				// The delivery point code and description come from the first non-null of three
				// sources: the employment's own delivery point, the locker's, then the garment
				// dispenser's. If none applies both stay null, but a DeliveryPoint object is still
				// attached.
				wearerEmployment.setDeliveryPoint(
					new DeliveryPoint());
				wearerEmployment.getDeliveryPoint().setCode(
					rs.getString(index++));
				wearerEmployment.getDeliveryPoint().setDescription(
					rs.getString(index++));
				// When the employment has no wearer function, locker or tracking link, getLong
				// returns 0 for the null column, so these child objects are still created, with id
				// 0, never left null.
				wearerEmployment.setWearerFunction(
					new WearerFunction(rs.getLong(index++)));
				wearerEmployment.getWearerFunction().setCode(
					rs.getString(index++));
				wearerEmployment.getWearerFunction().setDescription(
					rs.getString(index++));
				wearerEmployment.setLocker(
					new Locker(rs.getLong(index++)));
				wearerEmployment.getLocker().setBank(
					rs.getString(index++));
				wearerEmployment.getLocker().setLocker(
					rs.getString(index++));
				wearerEmployment.getLocker().setLockerTrackingIdLink(
					new LockerTrackingIdLink(rs.getLong(index++)));
				wearerEmployment.getLocker().getLockerTrackingIdLink(
					).setLockerTrackingId(
						rs.getString(index++));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Closes only the result set and statement; the connection comes from Transaction, so
			// it is not closed here.
			DbUtils.close(rs, stmt);
		}

		return wearerEmployment;
	}

	@Override
	public long getCustomerIdForWearerEmployment(
			long wearerEmploymentId)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays -1 when no employment has this id, so callers can tell "not found" apart from a
		// real customer id.
		long customerId = -1;
		try {
			String sqlStatement = "select W.CUSTOMER_ID" +
								  "   from WEAREREMPLOYMENT WE" +
								  "   join WEARER W" +
								  "     on W.WEARER_ID = WE.WEARER_ID" +
								  "  where WE.WEAREREMPLOYMENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerId = rs.getLong(1);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return customerId;
	}

	/**
	 * Returns one entry per matching wearer inventory row; an empty list when nothing matches or
	 * when the query fails and the handler does not throw.
	 */
	@Override
	public List<DTOWearerEmployment> getWearerEmpsForCustomerAndProducts(
			long customerId, List<Long> prodIds,
			boolean isWearerDataForCustomerOnly)
		throws ServerArchipelException {
		List<DTOWearerEmployment> dtoWearerEmployments = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select  WE.WEAREREMPLOYMENT_ID, \r\n" +
								  "       WE.SEQUENCENUMBER, \r\n" +
								  "       W.WEARER_ID, \r\n" +
								  "       W.REMARK,\r\n" +
								  "       W.DATEINACTIVE,\r\n" +
								  "       W.WEARERNUMBER,\r\n" +
								  "       W.FULLNAME,\r\n" +
								  "       W.SEARCHNAME,\r\n" +
								  "       W.DATEACTIVE,\r\n" +
								  "       WI.WEARERINVENTORY_ID,\r\n" +
								  "       WI.PRODUCT_ID,\r\n" +
								  "       WI.SIZEDEFINITION_ID,\r\n" +
								  "       WI.FINISHINGMETHOD_ID,\r\n" +
								  "       DISTPOINT.COSTCENTER_ID, \r\n" +
								  "       LL.LOCKER_ID,\r\n" +
								  "       LL.BANK,\r\n" +
								  "       LL.LOCKER,\r\n" +
								  "       LL.LOCKERSTATUS\r\n" +
								  "  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI, DISTRIBUTIONPOINT DISTPOINT, LOCKER LL \r\n" +
								  " where W.CUSTOMER_ID = ? \r\n" +
								  "   and W.WEARER_ID = WE.WEARER_ID \r\n" +
								  "   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID \r\n" +
								  "   and WE.DISTRIBUTIONPOINT_ID = DISTPOINT.DISTRIBUTIONPOINT_ID \r\n" +
								  "   and WE.LOCKER_ID = LL.LOCKER_ID(+) \r\n";
			// A null or empty product list adds no filter, so every inventory line of the customer
			// is returned. The filter text is built from the ids rather than bound, so only the
			// customer id is a bind parameter.
			if (prodIds != null && prodIds.size() > 0) {
				sqlStatement += "   and " + prepareConditionsForSqlInSplitted(
					"WI.PRODUCT_ID", prodIds, prodIds.size()) + "\n";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				DTOWearerEmployment dtoWearerEmp = new DTOWearerEmployment(
					rs.getLong(index++));
				dtoWearerEmp.setSequenceNumber(rs.getShort(index++));
				dtoWearerEmp.setDTOWearer(new DTOWearer(
					rs.getLong(index++), rs.getString(index++), rs.getDate(
						index++), rs.getLong(index++), rs.getString(
							index++), rs.getString(index++), rs.getDate(
						index++)));
				DTOWearerInventorySmall dtoWearerInventorySmall = new DTOWearerInventorySmall(
					rs.getLong(index++));
				dtoWearerInventorySmall.setProduct(new DTOCode(
					rs.getLong(index++), null));
				dtoWearerInventorySmall.setSizeDefinition(new DTOCode(
					rs.getLong(index++), null));
				dtoWearerInventorySmall.setFinishingMethod(new DTOCode(
					rs.getLong(index++), null));
				// This reuses column 1, the employment id, without moving index, so index still
				// points at COSTCENTER_ID for the next read.
				DTOWearerEmploymentSmall dtoWearerEmploymentSmall = new DTOWearerEmploymentSmall(
					rs.getLong(1));
				// The cost center id is also used as its own code text, for example id 42 gives
				// code "42".
				long idCenter = rs.getLong(index++);
				dtoWearerEmploymentSmall.setDistributionPointCostCenter(
					new DTOCode(idCenter, "" + idCenter));
				dtoWearerInventorySmall.setWearerEmployment(
					dtoWearerEmploymentSmall);
				dtoWearerEmp.setDtoWearerInventorySmall(dtoWearerInventorySmall);
				// The locker is an outer join, so an employment without a locker yields a Locker
				// with id 0 and null bank and locker strings.
				Locker locker = new Locker(rs.getLong(index++));
				locker.setBank(rs.getString(index++));
				locker.setLocker(rs.getString(index++));
				// The last column is read without incrementing index, so any column appended to
				// the select list must also move this read.
				locker.setLockerStatus(rs.getShort(index));
				dtoWearerEmp.setLockerObj(locker);
				// In customer-only mode duplicates are dropped through contains, which relies on
				// DTOWearerEmployment equality; this is a linear scan per row, so the work grows
				// with the square of the row count. Otherwise every joined row, one per inventory
				// line, is kept.
				if (isWearerDataForCustomerOnly
					&& !dtoWearerEmployments.contains(dtoWearerEmp)) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
				if (!isWearerDataForCustomerOnly) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dtoWearerEmployments;
	}

	@Override
	public WearerEmployment getWearerEmploymentForWearerTempAssignment(
			long wearerID)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			// Only the employment with sequence number 1 that has a garment dispenser qualifies;
			// if several rows match, only the first one returned is used. Returns null when none
			// qualifies.
			String sqlStatement = "select WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID\r\n" +
								  "  from WEAREREMPLOYMENT \r\n" +
								  " where WEARER_ID = ?\r\n" +
								  "   and GARMENTDISPENSER_ID is not null" +
								  "   and SEQUENCENUMBER = 1 ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				we = new WearerEmployment(rs.getLong(1));
				we.setDistributionPoint(
					new DistributionPoint(
						rs.getLong(2)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return we;
	}

	@Override
	public WearerEmployment getWearerEmploymentForWorkOrder(long workOrderID)
		throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, WE.GARMENTDISPENSER_ID\n" +
								  "  from WORKORDER W join WEAREREMPLOYMENT WE on W.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
								  " where W.WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i, workOrderID);
			rs = stmt.executeQuery();

			// The same counter i is used for the bind parameter and then for reading columns 1 and
			// 2, so it must start at 1.
			if (rs.next()) {
				we = new WearerEmployment(rs.getLong(i++));
				final long garmentdispenserID = rs.getLong(i);
				// wasNull is checked right after the read it refers to; a null dispenser column
				// leaves the dispenser unset instead of creating one with id 0.
				if (!rs.wasNull()) {
					we.setGarmentDispenser(
							new GarmentDispenser(garmentdispenserID));
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return we;
	}

	@Override
	public DTOUniqueItemConvertItemsOwnedProp getInfoForUniqueItemConvertOwnedProp(long uniqueItemId)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The DTO is created before the query, so the caller always gets an object carrying the
		// item id; when no row matches, its other fields are left unset.
		DTOUniqueItemConvertItemsOwnedProp dtoUniqueItem = new DTOUniqueItemConvertItemsOwnedProp(uniqueItemId);
		try {
			// All joins are inner, so an item whose employment, wearer, inventory, product or size
			// definition row is missing yields no row.
			String sqlStatement = "select W.WEARERNUMBER, \n" +
								  "       W.FULLNAME, \n" +
								  "       W.DATEACTIVE, \n" +
								  "       W.DATEINACTIVE, \n" +
								  "       UINP.WEARERINVENTORY_ID, \n" +
								  "       WE.WEAREREMPLOYMENT_ID, \n" +
								  "       WI.PRODUCT_ID, \n" +
								  "       WI.SIZEDEFINITION_ID, \n" +
								  "     WE.DISTRIBUTIONPOINT_ID, \n" +
								  "     P.CODE, \n" +
								  "       SD.CODE \n" +
								  "  from WEAREREMPLOYMENT WE \n" +
								  "  join WEARER W \n" +
								  "    on W.WEARER_ID = WE.WEARER_ID \n" +
								  "  join UNIQUEITEMNONPOOL UINP \n" +
								  "    on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
								  "  join WEARERINVENTORY WI \n" +
								  "    on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID \n" +
								  "  join PRODUCT P \n" +
								  "    on P.PRODUCT_ID = WI.PRODUCT_ID \n" +
								  "  join SIZEDEFINITION SD \n" +
								  "    on SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID \n" +
								  " where UINP.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				dtoUniqueItem.setWearerNumber(rs.getLong(idx++));
				dtoUniqueItem.setWearerName(rs.getString(idx++));
				dtoUniqueItem.setDateActive(rs.getDate(idx++));
				dtoUniqueItem.setDateInactive(rs.getDate(idx++));
				dtoUniqueItem.setWearerInventoryId(rs.getLong(idx++));
				dtoUniqueItem.setWearerEmploymentId(rs.getLong(idx++));
				dtoUniqueItem.setProductId(rs.getLong(idx++));
				dtoUniqueItem.setSizeDefinitionId(rs.getLong(idx++));
				dtoUniqueItem.setDistributionPointId(rs.getLong(idx++));
				dtoUniqueItem.setProductCode(rs.getString(idx++));
				dtoUniqueItem.setSizeDefinitionCode(rs.getString(idx));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return dtoUniqueItem;
	}

	@Override
	public boolean existsUniqueOrNonUniqueItemForWearerEmployment(long wearerEmploymentId)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsItemsForEmployment = false;
		try {
			String sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID, \n" +
								  "       (select count(1) \n" +
								  "          from UNIQUEITEMNONPOOL UIN \n" +
								  "         where UIN.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID), \n" +
								  "       (select count(1) \n" +
								  "          from NONUNIQUEITEM NUI, WEARERINVENTORY WI \n" +
								  "         where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n" +
								  "           and WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) \n" +
								  "  from WEAREREMPLOYMENT WEMP \n" +
								  " where WEMP.WEAREREMPLOYMENT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, wearerEmploymentId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the employment id, which is not needed, so reading starts at the two
				// counts.
				idx = 2;
				int noOfUniqueItemNonPool = rs.getInt(idx++);
				int noOfNonUniqueItem = rs.getInt(idx);
				// True when either count is positive; false when the employment does not exist or
				// has no items of either kind.
				existsItemsForEmployment = noOfNonUniqueItem > 0 || noOfUniqueItemNonPool > 0;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return existsItemsForEmployment;
	}

}

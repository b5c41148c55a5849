package obvatia.dal.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * The adjustments of the inventory a customer keeps on site (ONSITEINVENTORYADJUSTMENT), per
 * product line of a distribution point (PRODUCTLISTPERDISTRIBPOINT) and date: the on-site
 * quantity of a customer's product line on a date is the sum of the adjustments up to that date.
 * A row of an adjustment as read and written here: { inventory date, quantity }.
 */
@Repository
public class PDOnSiteInventoryAdjustment implements IPDOnSiteInventoryAdjustment
{
	/** the adjustments of the customer's distribution points of the customer line's product, size and finishing method */
	private static final String OF_PLPC = "from ONSITEINVENTORYADJUSTMENT OSIA "
			+ "join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = OSIA.PRODUCTLISTPERDISTRIBPOINT_ID "
			+ "join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
			+ "join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID ";

	@Override
	public int getOnSiteInvQuantityPerPLPC(long productListPerCustomerID, Date date) throws ServerArchipelException
	{
		return (int) GarmentJdbc.queryLong("select coalesce(sum(OSIA.QUANTITY), 0) " + OF_PLPC
				+ "join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = DEP.CUSTOMER_ID and PLPC.PRODUCT_ID = PLPDP.PRODUCT_ID "
				+ "and PLPC.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = PLPDP.FINISHINGMETHOD_ID "
				+ "where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and OSIA.INVENTORYDATE <= ?", productListPerCustomerID, date);
	}

	/**
	 * The customer's adjustments of the product, size and finishing method dated from start to end,
	 * by date: { inventory date, quantity } rows. The business unit and the special size do not
	 * narrow them: the adjustments hold neither.
	 */
	@Override
	public ArrayList getOnSiteInventoryAdjustmentLine(long customerID, long productID, long sizeID, long businessUnitID, long finishingMethodID, Date startDate,
			Date endDate, boolean specialSize) throws ServerArchipelException
	{
		return new ArrayList<>(GarmentJdbc.queryList("select OSIA.INVENTORYDATE, OSIA.QUANTITY " + OF_PLPC
				+ "where DEP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? "
				+ "and OSIA.INVENTORYDATE >= ? and OSIA.INVENTORYDATE <= ? order by OSIA.INVENTORYDATE, OSIA.ONSITEINVENTORYADJUSTMENT_ID",
				rs -> new Object[] { rs.getDate(1), Long.valueOf(rs.getLong(2)) }, customerID, productID, sizeID, finishingMethodID, startDate, endDate));
	}

	/** The { inventory date, quantity } rows become adjustments of the distribution point's product line. */
	@Override
	public void storeAllForProductListPerDistribPoint(List onSiteInventories, long productListPerDistrPointID) throws ServerArchipelException
	{
		if ( onSiteInventories == null )
			return;
		for ( Object o : onSiteInventories )
		{
			Object[] row = (Object[]) o;
			insert(productListPerDistrPointID, (Date) row[0], ((Number) row[1]).longValue(), 0, null);
		}
	}

	/**
	 * An adjustment of the quantity on site of the product line of the distribution point on the
	 * date, of the type (e.g. 4 counted soil, 10 shortage, 11 rejected) with the reference; nothing
	 * when the distribution point has no such product line.
	 */
	@Override
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeID, long finishingMethodID,
			int adjustmentType, String reference, long quantity) throws ServerArchipelException
	{
		long plpdpID = GarmentJdbc.queryLong("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and nvl(FINISHINGMETHOD_ID, -1) = ? order by PRODUCTLISTPERDISTRIBPOINT_ID", distributionPointID, productID, sizeID,
				finishingMethodID);
		if ( plpdpID > 0 )
			insert(plpdpID, date, quantity, adjustmentType, reference);
	}

	private static void insert(long plpdpID, Date date, long quantity, int adjustmentType, String reference) throws ServerArchipelException
	{
		long sysUserID = ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getSysUserProfile() != null
				? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID() : -1;
		GarmentJdbc.update("insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE, QUANTITY, "
				+ "ADJUSTMENTTYPE, REFERENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", GarmentJdbc.nextID("ONSITEINVENTORYADJUSTMENT"),
				plpdpID, date, quantity, adjustmentType, reference, sysUserID, new Timestamp(System.currentTimeMillis()));
	}
}

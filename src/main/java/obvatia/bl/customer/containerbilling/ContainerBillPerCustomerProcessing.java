package obvatia.bl.customer.containerbilling;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * Container billing per customer: the charges of containers at a customer's distribution point,
 * kept per container (CONTAINERCHARGE): the rent from the out-scan until the container comes
 * back (type 1), the delivery charge of each delivery (type 2) and the return fee of a delivery
 * whose container came back (type 3); invoicing picks up the rows not invoiced yet.
 */
@Service
@Scope("prototype")
public class ContainerBillPerCustomerProcessing
{
	private static final int RENT = 1;
	private static final int DELIVERY = 2;
	private static final int RETURN_FEE = 3;

	/** Opens (or moves the start of) the rent of each packed container at the distribution point from the out-scan date. */
	public void createOrUpdateContainerRentAtOutscan(long distributionPointID, Date outscanDate, List<PackingNoteContainer> containers)
			throws ServerArchipelException
	{
		for (PackingNoteContainer pnc : containers)
		{
			// A packing note container without a container gets no charge.
			if (pnc.getContainer() == null)
				continue;
			// Moves the start of this container's open, uninvoiced rent at this point to the new
			// out-scan. A new rent is inserted only when no such row exists, so a repeated
			// out-scan does not add a second open rent.
			if (GarmentJdbc.update("update CONTAINERCHARGE set STARTDATE = ?, PACKINGNOTECONTAINER_ID = ? where CONTAINER_ID = ? and DISTRIBUTIONPOINT_ID = ?"
					+ " and CHARGETYPE = ? and ENDDATE is null and INVOICELINE_ID is null", outscanDate, pnc.getID(), pnc.getContainer().getID(),
					distributionPointID, RENT) == 0)
				insert(pnc.getContainer().getID(), distributionPointID, pnc.getID(), RENT, outscanDate, null);
		}
	}

	/** A delivery charge per packed container delivered at the distribution point on the date (one per packing note container). */
	public void createOrUpdateContainerChargeAtDelivery(long distributionPointID, Date deliveryDate, List<PackingNoteContainer> containers)
			throws ServerArchipelException
	{
		for (PackingNoteContainer pnc : containers)
		{
			if (pnc.getContainer() == null)
				continue;
			// Keyed on the packing note container, so a repeated delivery rewrites the same
			// uninvoiced row (dates and point). If that row is already invoiced, nothing matches
			// and a new charge is inserted.
			if (GarmentJdbc.update("update CONTAINERCHARGE set STARTDATE = ?, ENDDATE = ?, DISTRIBUTIONPOINT_ID = ? where PACKINGNOTECONTAINER_ID = ?"
					+ " and CHARGETYPE = ? and INVOICELINE_ID is null", deliveryDate, deliveryDate, distributionPointID, pnc.getID(), DELIVERY) == 0)
				insert(pnc.getContainer().getID(), distributionPointID, pnc.getID(), DELIVERY, deliveryDate, deliveryDate);
		}
	}

	/** Ends the open rent of the container today (with onlyUninvoiced, only a rent not invoiced yet). */
	public void updatePreviousContainerRent(long containerID, boolean onlyUninvoiced) throws ServerArchipelException
	{
		// Closes every open rent of the container, whatever its distribution point.
		GarmentJdbc.update("update CONTAINERCHARGE set ENDDATE = ? where CONTAINER_ID = ? and CHARGETYPE = ? and ENDDATE is null"
				+ (onlyUninvoiced ? " and INVOICELINE_ID is null" : ""), today(), containerID, RENT);
	}

	/** A return fee for the container's last delivery, dated today, unless it has one (with onlyUninvoiced, only for a delivery not invoiced yet). */
	public void createReturnFeeForPreviousDelivery(long containerID, boolean onlyUninvoiced) throws ServerArchipelException
	{
		// Delivery rows of the container, newest first, with ties broken by the higher id. Each
		// row carries its point, its packing note container or -1, and the number of return fees
		// already on that packing note container.
		List<long[]> deliveries = GarmentJdbc.queryList("select CC.DISTRIBUTIONPOINT_ID, nvl(CC.PACKINGNOTECONTAINER_ID, -1),"
				+ " (select count(*) from CONTAINERCHARGE R where R.CHARGETYPE = ? and R.PACKINGNOTECONTAINER_ID = CC.PACKINGNOTECONTAINER_ID) from CONTAINERCHARGE CC"
				+ " where CC.CONTAINER_ID = ? and CC.CHARGETYPE = ?" + (onlyUninvoiced ? " and CC.INVOICELINE_ID is null" : "")
				+ " order by CC.STARTDATE desc, CC.CONTAINERCHARGE_ID desc", rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, RETURN_FEE, containerID, DELIVERY);
		if (deliveries.isEmpty())
			return;
		long[] last = deliveries.get(0);
		// Only the newest delivery is looked at. If it already has a return fee, none is added.
		if (last[2] > 0)
			return;
		insert(containerID, last[0], last[1], RETURN_FEE, today(), today());
	}

	private static void insert(long containerID, long distributionPointID, long packingNoteContainerID, int type, Date start, Date end)
			throws ServerArchipelException
	{
		GarmentJdbc.update("insert into CONTAINERCHARGE (CONTAINERCHARGE_ID, CONTAINER_ID, DISTRIBUTIONPOINT_ID, PACKINGNOTECONTAINER_ID, CHARGETYPE,"
				+ " STARTDATE, ENDDATE, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, null, ?, ?)",
				GarmentJdbc.nextID("CONTAINERCHARGE"), containerID, distributionPointID, packingNoteContainerID > 0 ? packingNoteContainerID : null, type,
				start, end, ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	private static Date today()
	{
		// The server's local date, with no time of day.
		return Date.valueOf(java.time.LocalDate.now());
	}
}

package obvatia.dal.ors;

import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * OR packs: unique items (UNIQUEORPACK) holding contents (UNIQUEORPACKCONTENTS), whose unique
 * items are listed in UNIQUEORPACKUNIQUECONTENTS. A pack's status (type OR) is 20 assembled, 30
 * sterilized, 50 used; 50, 60 and 70 end a pack, its items are then free.
 */
@Repository
public class PDUniqueORPack implements IPDUniqueORPack
{
	/** the statuses that end a pack */
	private static final String ENDED = "(select STATUS_ID from STATUS where upper(STATUSTYPE) = 'OR' and CODE in ('50', '60', '70'))";

	/**
	 * The pack is cancelled: it takes the status OR 60 (the current one kept as previous status),
	 * and its unique items are no longer its contents. The reason code, employee, charge number and
	 * mode are not kept: the pack holds no place for them.
	 */
	@Override
	public void cancelPack(long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int mode) throws ServerArchipelException
	{
		// A result of zero or less is taken as no such status.
		long cancelled = GarmentJdbc.queryLong("select STATUS_ID from STATUS where upper(STATUSTYPE) = 'OR' and CODE = '60'");
		if ( cancelled <= 0 )
			throw new ServerArchipelException("No OR status 60", "No OR status 60");
		// -1 is used as the user when there is no session or no user profile.
		long sysUserID = ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getSysUserProfile() != null
				? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID() : -1;
		// The right-hand sides see the values from before the update, so PREVSTATUS_ID receives
		// the old status.
		GarmentJdbc.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where UNIQUEITEM_ID = ?", cancelled, new Timestamp(System.currentTimeMillis()), sysUserID, new Timestamp(System.currentTimeMillis()), uniqueItemID);
		// Removes only the item links of the pack's contents lines; the contents lines themselves
		// remain.
		GarmentJdbc.update("delete from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKCONTENTS_ID in "
				+ "(select UNIQUEORPACKCONTENTS_ID from UNIQUEORPACKCONTENTS where UNIQUEITEM_ID = ?)", uniqueItemID);
	}

	/** False when the unique item is content of a pack that is not ended (the item belongs to that pack). */
	@Override
	public boolean validateUIStatusIfUIIsPackContent(long uniqueItemID) throws ServerArchipelException
	{
		// nvl: with a NULL status, "not in" would yield unknown and drop the row; as -1 the pack
		// counts as not ended.
		return GarmentJdbc.queryLong("select count(*) from UNIQUEORPACKUNIQUECONTENTS UOPUC "
				+ "join UNIQUEORPACKCONTENTS UOPC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID "
				+ "join UNIQUEITEM PACK on PACK.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID "
				+ "where UOPUC.UNIQUEITEM_ID = ? and nvl(PACK.STATUS_ID, -1) not in " + ENDED, uniqueItemID) == 0;
	}
}

package obvatia.bl.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.ModificationGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Master data the server looks up often, read from the database once and kept: the ids of the
 * statuses (table STATUS) and of the stays (table STAY), the names of the system users, the
 * automatic flags and the modification groups.
 */
@Service
public class AppServerCache
{
	/**
	 * The maps hold only rows that were found. ConcurrentHashMap takes no null, so a missing
	 * status, stay, user, flag or group is read from the database again on every call.
	 */
	private final Map<String, Long> statusIDs = new ConcurrentHashMap<>();
	private final Map<String, Long> stayIDs = new ConcurrentHashMap<>();
	private final Map<Long, String> sysUserNames = new ConcurrentHashMap<>();
	private final Map<Long, ModificationGroup> modificationGroups = new ConcurrentHashMap<>();
	private final Map<Integer, Flag> autoFlags = new ConcurrentHashMap<>();

	/**
	 * The id of the status of the type (PN, IN, UI, WO, ...) with the code; locale is the
	 * caller's, for the message when there is no such status.
	 */
	public long getStatusID(String statusType, String code, Locale locale) throws ServerArchipelException
	{
		// Type and code are joined by a slash, e.g. type PN and code 10 give the key "PN/10".
		String key = statusType + "/" + code;
		Long id = statusIDs.get(key);
		// Check then put is not atomic: two threads that miss at once both read the database and
		// put the same id.
		if ( id == null )
		{
			id = readID("SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = ? AND CODE = ?", statusType, code,
					String.format(locale, "No status %s of type %s", code, statusType));
			statusIDs.put(key, id);
		}
		return id;
	}

	/** The id of the stay of the type with the number; locale as for getStatusID. */
	public long getStayID(int stayType, int stayNr, Locale locale) throws ServerArchipelException
	{
		// E.g. stay type 2, number 15 give "2/15"; the stay keys are kept apart from statusIDs so
		// the two kinds of key cannot meet.
		String key = stayType + "/" + stayNr;
		Long id = stayIDs.get(key);
		if ( id == null )
		{
			id = readID("SELECT STAY_ID FROM STAY WHERE STAYTYPE = ? AND STAYNR = ?", stayType, stayNr,
					String.format(locale, "No stay %d of type %d", stayNr, stayType));
			stayIDs.put(key, id);
		}
		return id;
	}

	/** The login name of the system user, or null when there is no such user. */
	public String getSysUserName(long sysUserID) throws ServerArchipelException
	{
		String name = sysUserNames.get(sysUserID);
		if ( name == null )
		{
			try
			{
				Connection con = Main.getConnectionHelper().openCon(null);
				try (PreparedStatement stmt = con.prepareStatement("SELECT USERNAME FROM SYSTEMUSER WHERE SYSTEMUSER_ID = ?"))
				{
					stmt.setLong(1, sysUserID);
					try (ResultSet rs = stmt.executeQuery())
					{
						// A user row with a null name counts as no user and is not cached.
						if ( !rs.next() || rs.getString(1) == null )
							return null;
						name = rs.getString(1);
					}
				}
				finally
				{
					Main.getConnectionHelper().closeConn(con, false);
				}
			}
			catch ( SQLException e)
			{
				throw new ServerArchipelException("Reading system user " + sysUserID + " failed", e.getMessage());
			}
			sysUserNames.put(sysUserID, name);
		}
		return name;
	}

	/**
	 * The flag that the automatic flag of the type (table AUTOMATICFLAG) is linked to, with its code
	 * and flag type; null when no flag is linked. A failure to read it is an IllegalStateException.
	 */
	public Flag getAutoFlag(int automaticFlagType)
	{
		Flag flag = autoFlags.get(automaticFlagType);
		if ( flag == null )
		{
			try
			{
				Connection con = Main.getConnectionHelper().openCon(null);
				try (PreparedStatement stmt = con.prepareStatement(
						"SELECT F.FLAG_ID, F.CODE, F.FLAGTYPE FROM AUTOMATICFLAG AF JOIN FLAG F ON F.FLAG_ID = AF.FLAG_ID WHERE AF.AUTOMATICFLAG_ID = ?"))
				{
					stmt.setInt(1, automaticFlagType);
					try (ResultSet rs = stmt.executeQuery())
					{
						// With no linked flag, null is returned before the put, so the next call
						// reads again.
						if ( !rs.next() )
							return null;
						flag = new Flag(rs.getLong(1));
						flag.setCode(rs.getString(2));
						flag.setFlagType(rs.getInt(3));
						// Marks the flag as automatic; every cached flag carries this mark.
						flag.setAutoFlag(true);
					}
				}
				finally
				{
					Main.getConnectionHelper().closeConn(con, false);
				}
			}
			catch ( SQLException e)
			{
				// Unchecked, so callers need no throws clause; the SQLException stays as the
				// cause.
				throw new IllegalStateException("Reading automatic flag " + automaticFlagType + " failed: " + e.getMessage(), e);
			}
			autoFlags.put(automaticFlagType, flag);
		}
		return flag;
	}

	/** The modification group with the id, loaded with its details; null when there is none. */
	public ModificationGroup getModificationGroup(long modificationGroupID) throws ServerArchipelException
	{
		ModificationGroup group = modificationGroups.get(modificationGroupID);
		if ( group == null )
		{
			group = new ModificationGroup(modificationGroupID);
			IPersistenceDelegate<ModificationGroup> pd = PersistenceDelegate.getPersistenceDelegateByPO(ModificationGroup.class);
			try
			{
				pd.load(group);
			}
			catch ( NoDataFoundException e)
			{
				// Not cached; the group object made above is dropped.
				return null;
			}
			modificationGroups.put(modificationGroupID, group);
		}
		return group;
	}

	/** reads on a connection of its own, so no caller's transaction is begun */
	private static long readID(String sql, Object first, Object second, String notFound) throws ServerArchipelException
	{
		try
		{
			Connection con = Main.getConnectionHelper().openCon(null);
			try (PreparedStatement stmt = con.prepareStatement(sql))
			{
				stmt.setObject(1, first);
				stmt.setObject(2, second);
				try (ResultSet rs = stmt.executeQuery())
				{
					// An empty result raises the not-found message; a failing query reuses the
					// same message with the driver's text.
					if ( !rs.next() )
						throw new ExhaustedResultSetException(notFound);
					return rs.getLong(1);
				}
			}
			finally
			{
				Main.getConnectionHelper().closeConn(con, false);
			}
		}
		catch ( SQLException e)
		{
			throw new ServerArchipelException(notFound, e.getMessage());
		}
	}
}

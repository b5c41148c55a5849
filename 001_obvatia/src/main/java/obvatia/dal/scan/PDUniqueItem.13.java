package obvatia.dal.scan;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	/**
	 * Returns the id of the unique item whose primary, secondary, temporary or ragged id equals
	 * idCodeStr, in that order of lookup, preferring the current business unit. Returns -1 when
	 * nothing matches.
	 */
	@Override
	public long getUniqueItemID(String idCodeStr, boolean checkBusinessUnit, boolean checkForTemporaryID,
			boolean checkForPrimaryID, boolean checkForSecondaryID, long buId, boolean orPackContents, boolean internalBU,
			boolean checkForRaggedID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		long uId = -1;
		// try to find a primary id
		try {
			// Searching pack contents replaces the strict business unit filter with the delivery
			// business units of the current one.
			if (orPackContents)
				checkBusinessUnit = false;

			if (checkForPrimaryID) {
				sqlStatement = "SELECT UI.UNIQUEITEM_ID, UI.BUSINESSUNIT_ID ";
				// Internal version - order by current business unit.
				if (internalBU) {
					// DECODE ranks rows of the current business unit first (1) and all others
					// after (2), so rs.next() below sees a local match before a foreign one.
					sqlStatement += ",DECODE(UI.BUSINESSUNIT_ID, ?, 1, 2) curentBU ";
				}
				sqlStatement += " FROM UNIQUEITEM UI WHERE UI.PRIMARYID = ? ";
				if (checkBusinessUnit) {
					// For internalBU the filter is dropped and the ORDER BY ranking is used
					// instead.
					if (!internalBU) {
						sqlStatement += " AND UI.BUSINESSUNIT_ID = ? ";
					}
				} else if (orPackContents) {
					sqlStatement += " AND UI.BUSINESSUNIT_ID IN (SELECT ORDBU.DELIVERTOBUSINESSUNIT_ID "
							+ "  FROM ORDELIVERBUSINESSUNIT ORDBU   WHERE ORDBU.ORBUSINESSUNIT_ID = ?) ";
				}

				if (internalBU) {
					sqlStatement += " ORDER BY curentBU";
				}

				stmt = con.prepareStatement(sqlStatement);

				int idx = 1;
				if (internalBU) {
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				}
				stmt.setString(idx++, idCodeStr);
				// Parameter order matches placeholder order in the SQL built above: optional
				// DECODE business unit, then the id, then the business unit filter. The filter
				// value is an explicit buId when it is zero or more, otherwise the session's
				// current business unit.
				if ((checkBusinessUnit && !internalBU) || orPackContents) {
					if (buId < 0)
						stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
					else
						stmt.setLong(idx++, buId);
				}

				rs = stmt.executeQuery();

				// Return only if the unique item is map to current business
				// unit even internalbu = false
				boolean primaryIdFound = rs.next();
				if (primaryIdFound) {
					uId = rs.getLong(1);
					// A primary match in another business unit is kept in uId as a fallback, but
					// the secondary and temporary lookups still run in case one of them matches
					// the current business unit.
					if (getSession().getCurrentBusinessUnit().getID() == rs.getLong(2)) {
						return uId;
					}
				}
				DbUtils.close(rs, stmt);
			}

			if (checkForSecondaryID) {
				sqlStatement = "SELECT SI.UNIQUEITEM_ID, SI.BUSINESSUNIT_ID ";
				// Internal version - order by current business unit.
				if (internalBU) {
					sqlStatement += ",DECODE(SI.BUSINESSUNIT_ID, ?, 1, 2) curentBU ";
				}
				sqlStatement += " FROM SECONDARYUNIQUEITEM SI WHERE SI.SECONDARYID = ? ";
				if (checkBusinessUnit) {
					if (!internalBU) {
						sqlStatement += " AND SI.BUSINESSUNIT_ID = ? ";
					}
				} else if (orPackContents) {
					sqlStatement += " AND SI.BUSINESSUNIT_ID IN (SELECT ORDBU.DELIVERTOBUSINESSUNIT_ID "
							+ "  FROM ORDELIVERBUSINESSUNIT ORDBU   WHERE ORDBU.ORBUSINESSUNIT_ID = ?) ";
				}

				if (internalBU) {
					sqlStatement += " ORDER BY curentBU";
				}

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				if (internalBU) {
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				}

				stmt.setString(idx++, idCodeStr);
				// Unlike the primary lookup, this binds the session business unit even when buId
				// is given.
				if ((checkBusinessUnit && !internalBU) || orPackContents)
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

				rs = stmt.executeQuery();

				// Return only if the unique item
				// is map to current business unit even internalbu = false
				boolean secondaryIdFound = rs.next();
				if (secondaryIdFound) {
					if (getSession().getCurrentBusinessUnit().getID() == rs.getLong(2)) {
						uId = rs.getLong(1);
						return uId;
					} else if (uId == -1) {
						uId = rs.getLong(1);
					}
				}
				DbUtils.close(rs, stmt);
			}

			// try to find a temporary id
			if (checkForTemporaryID) {
				sqlStatement = "SELECT A.UNIQUEITEM_ID, B.BUSINESSUNIT_ID FROM UNIQUEITEMFIXEDINFO A,UNIQUEITEM B WHERE A.TEMPORARYID = ? "
						+ "AND B.UNIQUEITEM_ID = A.UNIQUEITEM_ID ";

				if (checkBusinessUnit) {
					if (!internalBU) {
						sqlStatement += " AND B.BUSINESSUNIT_ID = ? ";
					}
				} else if (orPackContents) {
					sqlStatement += " AND B.BUSINESSUNIT_ID IN (SELECT ORDBU.DELIVERTOBUSINESSUNIT_ID "
							+ "  FROM ORDELIVERBUSINESSUNIT ORDBU   WHERE ORDBU.ORBUSINESSUNIT_ID = ?) ";
				}

				stmt = con.prepareStatement(sqlStatement);

				stmt.setString(1, idCodeStr);
				if ((checkBusinessUnit && !internalBU) || orPackContents) {
					stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
				}

				rs = stmt.executeQuery();

				boolean temporaryIdfound;
				// Every temporary-id row is scanned, not just the first, so a row in the current
				// business unit is preferred wherever it appears. The first row seen is kept as
				// the fallback when uId is still unset.
				do {
					temporaryIdfound = rs.next();
					if (temporaryIdfound) {
						if (getSession().getCurrentBusinessUnit().getID() == rs.getLong(2)) {
							uId = rs.getLong(1);
							return uId;
						} else if (uId == -1) {
							uId = rs.getLong(1);
						}
					}
				} while (temporaryIdfound);
				DbUtils.close(rs, stmt);
			}

			if (checkForRaggedID) {
				// A ragged item id is returned as soon as it is found, ahead of any fallback
				// collected above, and the business unit is not checked.
				sqlStatement = " SELECT RI.RAGGEDITEM_ID FROM RAGGEDITEM RI WHERE RI.PRIMARYID = ? OR RI.SECONDARYID = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, idCodeStr);
				stmt.setString(2, idCodeStr);

				rs = stmt.executeQuery();

				boolean found = rs.next();
				if (found) {
					return rs.getLong(1);
				}
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
			// Any failure yields -1, the same value as "not found", not the fallback found so far.
			return -1;
		} finally {
			// closing is retried as long as the database reports a deadlock
			try {
				if (rs != null) {
					boolean failed = true;
					while (failed) {
						try {
							rs.close();
							failed = false;
						} catch (SQLException e) {
							if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
								continue;
							}
							failed = false;
							throw e;
						}
					}
				}
				if (stmt != null) {
					boolean failed = true;
					while (failed) {
						try {
							stmt.close();
							failed = false;
						} catch (SQLException e) {
							if (e.getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED) {
								continue;
							}
							failed = false;
							throw e;
						}
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}

		return uId;
	}

	@Override
	public ArrayList<UniqueItemModification> loadAllModifications(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<UniqueItemModification> uniqueItemModifications;
		uniqueItemModifications = new ArrayList<UniqueItemModification>();
		try {
			stmtLoadAll = con.prepareStatement(
					"select UNIQUEITEM_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP "
							+ "from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ? order by SEQUENCENUMBER");
			stmtLoadAll.setLong(1, uniqueItemID);
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {
				// Column 1 (UNIQUEITEM_ID) is skipped, so reading starts at MODIFICATION_ID.
				int i = 2;
				UniqueItemModification uim = new UniqueItemModification(rs.getLong(i++));
				try {
					genericLoadInfo(uim, Modification.class);
				} catch (ServerArchipelException sae) {
					ExceptionHandlerServer.handle(sae);
				}
				uim.setSequenceNumber(rs.getShort(i++));
				uim.setSystemUserID(rs.getLong(i++));
				uim.setTimestamp(rs.getTimestamp(i));
				uniqueItemModifications.add(uim);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return uniqueItemModifications;
	}
}

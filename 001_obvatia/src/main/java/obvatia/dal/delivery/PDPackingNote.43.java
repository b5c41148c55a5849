package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.entities.ProcessPackingNoteResponse;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	@Override
	public PackingNote getPackingNoteForGarmentSalesHistory(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		try {
			String sqlStatement =
				"select PN.DISTRIBUTIONPOINT_ID,\r\n" + //
					"       PN.PROCESSBUSINESSUNIT_ID,\r\n" + //
					"       PN.INVOICEBUSINESSUNIT_ID,\r\n" + //
					"       PN.CREATIONTIMESTAMP,\r\n" + //
					"       DP.DEPARTMENT_ID,\r\n" + //
					"       D.CUSTOMER_ID,\r\n" + //
					"       CU.CURRENCY_ID,\r\n" + //
					"       CU.INVOICEAMOUNTDECIMALS\r\n" + //
					"  from PACKINGNOTE       PN,\r\n" + //
					"       DISTRIBUTIONPOINT DP,\r\n" + //
					"       DELIVERYPOINT     D,\r\n" + //
					"       CUSTOMER          C,\r\n" + //
					"       CURRENCY          CU\r\n" + //
					" where PN.PACKINGNOTE_ID = ?\r\n" + //
					"   and DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + //
					"   and D.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" + //
					"   and C.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + //
					"   and C.CURRENCY_ID = CU.CURRENCY_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
			// Returns null when no row matches. The inner joins also drop the note if its
			// distribution point, delivery point, customer or currency row is missing.
			if (rs.next()) {
				int index = 1;
				packingNote = new PackingNote(packingNoteID);
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setCreationTimestamp(rs.getTimestamp(index++));
				// The department is attached to the distribution point that was just set, so the
				// distribution point has to be assigned first.
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				packingNote.setDeliveryPoint(new DeliveryPoint());
				packingNote.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
				packingNote.getDeliveryPoint().getCustomer().setCurrency(new Currency(rs.getLong(index++)));
				// This is the last column, so index is not advanced.
				packingNote.getDeliveryPoint().getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNote;
	}

	@Override
	public void updateParentPNStatus(long childPackingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// Both status ids are resolved before the update. statusPackingNote guards the parent's
		// current status, and statusInProgress is the value written.
		long statusPackingNote = appServerCache.getStatusID("PN", "10", this.getSession().getLocale());
		long statusInProgress = appServerCache.getStatusID("PN", "20", this.getSession().getLocale());
		String sqlStatement = null;
		try {
			// Updates the bulk parent of the given child only when the child links to a different
			// note whose ORIGIN matches the bound value, and only while the parent still has
			// statusPackingNote. In every other case no row changes and no error is raised.
			sqlStatement =
				"update PACKINGNOTE PPN\r\n" + //
					"   set PPN.STATUS_ID = ?,\r\n" + //
					"       PPN.SYSTEMUSER_ID = ?,\r\n" + //
					"       PPN.TIMESTAMP = ?\r\n" + //
					" where PPN.PACKINGNOTE_ID =\r\n" + //
					"       (select PN.BULKPACKINGNOTE_ID\r\n" + //
					"          from PACKINGNOTE PN\r\n" + //
					"         where PN.PACKINGNOTE_ID = ?\r\n" + //
					"           and PN.BULKPACKINGNOTE_ID is not null\r\n" + //
					"           and PN.BULKPACKINGNOTE_ID =\r\n" + //
					"               (select PN1.PACKINGNOTE_ID\r\n" + //
					"                  from PACKINGNOTE PN1\r\n" + //
					"                 where PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" + //
					"                   and PN1.ORIGIN = ?\r\n" + //
					"                   and PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID))\r\n" + //
					"   and PPN.STATUS_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind order must match the placeholders: new status, user, timestamp, child id,
			// origin, then the required current status.
			stmt.setLong(index++, statusInProgress);
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, childPackingNoteID);
			stmt.setInt(index++, 16);
			stmt.setLong(index, statusPackingNote);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateLinkForAllPackingNotesFromBulkToNull(long bulkPackingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update PACKINGNOTE PN\n" + //
				"   set PN.BULKPACKINGNOTE_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" + //
				" where PN.BULKPACKINGNOTE_ID = ?");
			int index = 1;
			// Clears the bulk link on every note that points at bulkPackingNoteID. Zero matching
			// rows is not an error.
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, bulkPackingNoteID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public int getNoOfDeliveriesBetween2Dates(long customerID, Date previousDate, Date nextDate)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusCancelled = appServerCache.getStatusID("PN", "40", this.getSession().getLocale());
		// The cancelled status id is concatenated into the SQL, while the customer and dates are
		// bound. Both dates are inclusive, and distinct delivery dates are counted, so several
		// notes on one day count once.
		String sqlStatement =
			"select count(distinct PN.DELIVERYDATE)\n" + //
				"  from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + //
				"  join DEPARTMENT DT on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + //
				" where DT.CUSTOMER_ID = ?\n" + //
				"   and PN.DELIVERYDATE >= ?\n" + //
				"   and PN.DELIVERYDATE <= ?\n" + //
				"   and PN.STATUS_ID <> " + statusCancelled;
		try {
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, customerID);
			stmt.setDate(i++, previousDate);
			stmt.setDate(i, nextDate);
			rs = stmt.executeQuery();
			// count always returns exactly one row, so next() is not checked. With no matching
			// notes the result is 0.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns instead of throwing.
		return 0;
	}

	@Override
	public void updateInProcessAtCurrentWorkstation(long packingNoteID, boolean lock)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement =
				"update packingnote set inprocessatworkstation_id = ?, inprocessstarttimestamp = ?, systemuser_id = ?, timestamp = ? where packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// Locking stores this session's workstation and start time. Unlocking nulls both. The
			// user and timestamp are written in either case.
			if (lock) {
				stmt.setLong(index++, this.getSession().getWorkstationID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index++, this.getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index, packingNoteID);
			} else {
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setNull(index++, Types.TIMESTAMP);
				stmt.setLong(index++, this.getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index, packingNoteID);

			}

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public PackingNote loadPNInProcessAtWorkstationInfo(PackingNote packingNote)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement =
				"select pn.inprocessstarttimestamp, ws.description " +
					"   from packingnote pn, workstation ws " +
					"   where pn.inprocessatworkstation_id = ws.workstation_id " +
					" \tand pn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNote.getID());

			rs = stmt.executeQuery();
			// The inner join to WORKSTATION yields no row when the note is not held at a
			// workstation, so the note comes back unchanged. When a row is found,
			// getInProcessAtWorkStation() must already be non-null.
			if (rs.next()) {
				packingNote.setInProcessStartTimestamp(rs.getTimestamp(1));
				packingNote.getInProcessAtWorkStation().setDescription(rs.getString(2));
			}

			return packingNote;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNote;
	}

	@Override
	public PackingNote getPackingNoteForResource(long noteNumber, boolean loadContainers)
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PackingNote packingNote = null;
		try {
			String sqlStatement = getSqlStatementForPackingNoteResource();
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Bind order follows the SQL text: the status description subselect, then the
			// transport article subselect, each taking the language id, then the note number.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index, noteNumber);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				packingNote = new PackingNote(rs.getLong(index++));
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setProductionDate(rs.getDate(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));

				PlantDepartment plantDepartment = new PlantDepartment(rs.getLong(index++));
				plantDepartment.setDescription(rs.getString(index++));
				packingNote.setPlantDepartment(plantDepartment);

				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setOrigin(rs.getInt(index++));
				packingNote.setPnRemark(rs.getString(index++));

				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));

				DeliveryPoint deliveryPoint = new DeliveryPoint();
				Customer customer = new Customer(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				customer.setOwnedContainer(rs.getInt(index++));

				long id = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing debtor apart
				// from id 0. The debtor stays unset when the column is null.
				if (!rs.wasNull()) {
					customer.setDebtor(new Debtor(id));
				}

				id = rs.getLong(index++);
				// Same NULL check as for the debtor. The master account is set only when the
				// column holds a value.
				if (!rs.wasNull()) {
					customer.setMasterAccount(new MasterAccount(id));
				}

				deliveryPoint.setCustomer(customer);
				packingNote.setDeliveryPoint(deliveryPoint);

				Status status = new Status();
				status.setCode(rs.getString(index++));
				status.setDescription(rs.getString(index++));
				packingNote.setStatus(status);

				long inProcessAtWorkstationID = rs.getLong(index++);
				// A SQL NULL workstation id reads as 0 from getLong, so a note that no workstation
				// holds takes this branch's else path.
				if (inProcessAtWorkstationID > 0) {
					Workstation workstation = new Workstation(inProcessAtWorkstationID);
					workstation.setCode(rs.getString(index++));
					workstation.setDescription(rs.getString(index++));
					packingNote.setInProcessAtWorkStation(workstation);
				} else {
					// Skips the workstation code and description columns so the columns read after
					// them keep their positions. Without this, the employee and later reads would
					// be shifted by two.
					index += 2;
				}

				packingNote.setParkedByEmployee(new Employee(rs.getLong(index++)));

				final TransportArticle transportArticle = new TransportArticle();
				DescriptionObject descriptionObject = new DescriptionObject();
				descriptionObject.setDescription(rs.getString(index++));
				// The description was selected for the current language, so it is tagged with that
				// language.
				descriptionObject.setLanguage(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
				transportArticle.addDescription(descriptionObject);
				packingNote.setTransportArticle(transportArticle);

				packingNote.setSystemUserID(rs.getLong(index++));
				packingNote.setTimestamp(rs.getTimestamp(index));

				if (loadContainers) {
					// Containers are loaded only on request, after the note id is known.
					packingNote.setAllPNContainers(genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingNote;
	}

	/**
	 * Column order here is fixed by the reads in getPackingNoteForResource. Adding or moving a
	 * column means changing those reads as well. The workstation is outer-joined so notes not in
	 * process are still returned.
	 */
	private String getSqlStatementForPackingNoteResource() {
		return "select PN.PACKINGNOTE_ID,\n" + //
			"       PN.NOTENUMBER,\n" + //
			"       PN.PRODUCTIONDATE,\n" + //
			"       PN.DELIVERYDATE,\n" + //
			"       PN.PLANTDEPARTMENT_ID,\n" + //
			"       PD.DESCRIPTION,\n" + //
			"       PN.PROCESSBUSINESSUNIT_ID,\n" + //
			"       PN.ORIGIN,\n" + //
			"       PN.PNREMARK,\n" + //
			"       PN.DISTRIBUTIONPOINT_ID,\n" + //
			"       C.CUSTOMER_ID,\n" + //
			"       C.NAME,\n" + //
			"       C.OWNEDCONTAINER,\n" + //
			"       C.DEBTOR_ID,\n" + //
			"       C.MASTERACCOUNT_ID,\n" + //
			"       S.CODE,\n" + //
			getCFsDescriptionSubSelect("S.STATUS_ID", "STATUS", "?") + ",\n" + //
			"       PN.INPROCESSATWORKSTATION_ID,\n" + //
			"       W.CODE,\n" + //
			"       W.DESCRIPTION,\n" + //
			"       PN.PARKEDBYEMPLOYEE_ID,\n" + //
			getCFsDescriptionSubSelect("TA.TRANSPORTARTICLE_ID", "TRANSPORTARTICLE", "?") + ",\n" + //
			"       PN.SYSTEMUSER_ID,\n" + //
			"       PN.TIMESTAMP\n" + //
			"  from PACKINGNOTE PN\n" + //
			"  join STATUS S\n" + //
			"    on S.STATUS_ID = PN.STATUS_ID\n" + //
			"  join DISTRIBUTIONPOINT DP\n" + //
			"    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + //
			"  join DEPARTMENT DEP\n" + //
			"    on DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + //
			"  join CUSTOMER C\n" + //
			"    on C.CUSTOMER_ID = DEP.CUSTOMER_ID\n" + //
			"  join PLANTDEPARTMENT PD\n" + //
			"    on PD.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID" +
			"  join TRANSPORTARTICLE TA\n" +
			"    on PN.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID\n" +
			"  left outer join WORKSTATION W\n" + //
			"    on W.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID\n" + //
			"   where PN.NOTENUMBER = ?";
	}

	@Override
	public void parkPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update PACKINGNOTE PN\n" + //
				"   set PN.STATUS_ID           = ?,\n" + //
				"       PN.PARKEDBYEMPLOYEE_ID = ?,\n" + //
				"       PN.SYSTEMUSER_ID       = ?,\n" + //
				"       PN.TIMESTAMP           = ?\n" + //
				" where PN.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Parking sets the status resolved from code "20" and records who parked the note.
			stmt.setLong(index++, appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale()));
			// Without an employee on the profile, -1 is stored as the parking employee.
			stmt.setLong(index++, (getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, packingNoteID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ProcessPackingNoteResponse getPackingNoteDeliveryDetails(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The response is created up front, so a note without a route returns an empty response
		// rather than null.
		ProcessPackingNoteResponse processPackingNoteResponse = new ProcessPackingNoteResponse();
		try {
			String sqlStatement = "select\n" +
				getCFsDescriptionSubSelect("R.DRIVINGDAY_ID", "DAY", "?") + ",\n" +
				"       R.ROUTENUMBER || ' - ' || R.DESCRIPTION\n" +
				"  from PACKINGNOTE PN\n" +
				"  join ROUTE R\n" +
				"    on PN.ROUTE_ID = R.ROUTE_ID\n" +
				" where PN.PACKINGNOTE_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The first placeholder belongs to the day description subselect, and the note id
			// comes second.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index, packingNoteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				processPackingNoteResponse.setDeliveryDay(rs.getString(index++));
				processPackingNoteResponse.setRoute(rs.getString(index));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return processPackingNoteResponse;
	}

	@Override
	public void unlinkPackingNoteFromRouteAndStop(List<Long> packingNoteIds) throws ServerArchipelException {
		// A null or empty list returns early, so no statement is built with an empty id condition.
		if (ABSCollectionsUtils.isEmpty(packingNoteIds)) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement =
				"update PACKINGNOTE PN " +
					"   set PN.ROUTECONTROL_ID = null, " +
					"       PN.STOP_ID         = null, " +
					"       PN.ROUTE_ID        = null, " +
					"       PN.STOPNUMBER      = null, " +
					"       PN.SYSTEMUSER_ID   = ?, " +
					"       PN.TIMESTAMP       = ? " +
					" where " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNoteIds, packingNoteIds.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}

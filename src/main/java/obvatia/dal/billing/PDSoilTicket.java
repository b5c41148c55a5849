package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDSoilTicket extends PersistenceDelegate<SoilTicket> implements IPDSoilTicket {
	private IPDSoilTicketLine pdSoilTicketLine;
	
	public PDSoilTicket() {
		// insertul in db al unui obiect de tip SoilTicket
		CREATE = "insert into SOILTICKET "+ 
				"(soilticket_id, soilticketnumber, customer_id, routecontrol_id, processbusinessunit_id, routestopnumber " +
				"\t, invoicenumber, invoicedate, countdate, importdate, exportdate, employee_id " +
				"\t, systemuser_id, timestamp, processed, stop_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
		// stocarea in db a unui obiect de tip SoilTicket
		STORE = "update SOILTICKET set soilticketnumber = ?, customer_id = ?, routecontrol_id = ?, processbusinessunit_id = ?, " + 
				" \troutestopnumber = ?, invoicenumber = ?, invoicedate = ?, countdate = ?, importdate = ?, exportdate = ?, " + 
				" \temployee_id = ?, systemuser_id = ?, timestamp = ?, processed = ?, stop_id = ?  " + 
				" where soilticket_id = ?";
		
		// preluarea din db a informatiilor unui obiect de tip SoilTicket
		LOAD = "select soilticket_id, soilticketnumber, customer_id, routecontrol_id, processbusinessunit_id, routestopnumber " +
				"\t, invoicenumber, invoicedate, countdate, importdate, exportdate, employee_id " +
				"\t, systemuser_id, timestamp, processed, stop_id from SOILTICKET where soilticket_id = ? ";
		
		// stergerea din db a unui obiect de tip SoilTicket
		REMOVE = "delete from SOILTICKET where soilticket_id = ?";
		
		// blocarea informatiei aferente unui obiect de tip SoilTicket
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp " + 
				"from SOILTICKET where soilticket_id = ? for update";
	}
	
	/** Permite implementarea de actiuni ce se executa dupa creearea obiectului de tip SoilTicket */
	protected void actionsAfterCreatePO(SoilTicket obj) throws ServerArchipelException {
		SoilTicket soilticket = (SoilTicket)obj;
		
		if(soilticket.getAllSoilTicketsLines() != null) {
			// Lines without an invoice line number get consecutive numbers starting at 800, in
			// list order; for example three unnumbered lines get 800, 801 and 802, and numbered
			// lines are left as they are and do not advance the counter.
			int ln = 800;
			List<SoilTicketLine> lines = soilticket.getAllSoilTicketsLines();
			for(Iterator<SoilTicketLine> it = lines.iterator(); it.hasNext();) {
				SoilTicketLine stl = (SoilTicketLine)it.next();
				if(stl.getInvoiceLineNumber() == 0)
					stl.setInvoiceLineNumber(ln++);
				
				// setare pentru soilticketlines a apartenentei acestora la soilticket
				stl.setSoilTicket(soilticket);
			}
		}
		
		// Runs even when the line list is null, so createOrStoreAllLines receives null in that
		// case.
		pdSoilTicketLine.createOrStoreAllLines(soilticket.getID(), soilticket.getAllSoilTicketsLines());
	}
	
	/** update soil logistic control */
	public void updateSoilReasonability(PersistentObject obj) throws ServerArchipelException {
		SoilTicket soilticket = (SoilTicket)obj;
		
		if(soilticket.getAllSoilTicketsLines() != null) {
			List<SoilTicketLine> lines = soilticket.getAllSoilTicketsLines();
			for(Iterator<SoilTicketLine> it = lines.iterator(); it.hasNext();) {
				SoilTicketLine stl = (SoilTicketLine)it.next();
				
				// setare pentru soilticketlines a apartenentei acestora la soilticket
				stl.setSoilTicket(soilticket);
				// doar liniile inserate ('I') sau modificate ('U')
				if(stl.getDbFlag() == 'I' || stl.getDbFlag() == 'U')
					pdSoilTicketLine.updateSoilReasonability(stl);
			}
		}
		// Needs a ticket with both a process business unit and a customer, otherwise this
		// dereference fails after the lines were already updated.
		updateMissedProducts(soilticket.getProcessBusinessUnit().getID(), soilticket.getCustomer().getID(),
							 ABSDateUtils.getABSDayOfWeek(soilticket.getInvoiceDate()),
							 soilticket.getInvoiceDate());
	}
	
	/**
	 * la updatearea de soil logistic control se goleste cantitatea curenta
	 * pentru inregistrarile clientului din aceeasi zi a saptamanii
	 * care au alta data de ridicare decat data facturii
	 */ 
	public void updateMissedProducts(long processBusinessUnitID, long customerID, int daynumber, Date invoiceDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		
		try {
			con = Transaction.getConnection();
			
			// Clears current quantity only for the customer's rows on the same weekday whose
			// pickup date differs from the invoice date; the row for this invoice date keeps its
			// value.
			String sqlStatement =
				"update soilreasonability set currentqty = null where  processbusinessunit_id = ?" +
				" and customer_link_id = ? and daynumber = ? and pickupdate <> ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, processBusinessUnitID);
			stmt.setLong(2, customerID);
			stmt.setInt(3, daynumber);
			stmt.setDate(4, invoiceDate);
			
			stmt.executeUpdate();
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/** Permite implementarea de actiuni ce se executa dupa stocarea obiectului de tip SoilTicket */
	protected void actionsAfterStorePO(SoilTicket obj) throws ServerArchipelException {
		// se va executa aceeasi implementare ca si in scrierea unei soilticket noua
		actionsAfterCreatePO(obj);
	}

	/**
	 * Permite extragerea tuturor datelor aferente unui obiect de tip SoilTicket
	 * plecand de la un set de conditii de selectie
	 * Este posibil ca data centralizare sa se faca si doar pe anumiti operatori logici (ca si la scrierea unui sql : AND, OR)
	 * SoiltTicket.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		try {
			String sqlStatement = 
				"SELECT A.SOILTICKET_ID,A.SOILTICKETNUMBER,A.CUSTOMER_ID,A.ROUTECONTROL_ID,A.PROCESSBUSINESSUNIT_ID,A.ROUTESTOPNUMBER" +
				",A.INVOICENUMBER,A.INVOICEDATE,A.COUNTDATE,A.IMPORTDATE,A.EXPORTDATE,A.EMPLOYEE_ID" + 
				",A.SYSTEMUSER_ID,A.TIMESTAMP,CUSTOMER.CUSTOMERNUMBER,CUSTOMER.NAME, A.PROCESSED, A.STOP_ID " +  
				"FROM SOILTICKET A,CUSTOMER " +
				"WHERE  A.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
			
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			// punem in mod obligatoriu ordinea in arrayList
			stmt = con.prepareStatement(sqlStatement + " order by a.routestopnumber");
			// Parameters are bound only when a where clause was added, because without criteria
			// the statement has no placeholders.
			if(sqlWhere != null)
				doBindVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list and may be zero; it does not
			// limit the rows read.
			al = new ArrayList(rs.getFetchSize());
			
			while(rs.next()) {
				// The column order read here must match the select list exactly; index advances
				// once per column.
				int index = 1;
				
				long soilTicketID = rs.getLong(index++);
				SoilTicket soilticket = new SoilTicket(soilTicketID);
				soilticket.setSoilTicketNumber(rs.getLong(index++));
				
				long customerID = rs.getLong(index++);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setCustomer(null);
				else
					soilticket.setCustomer(new Customer(customerID));
				
				long routeControlID = rs.getLong(index++);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setRouteControl(null);
				else {
					soilticket.setRouteControl(new RouteControl(routeControlID));
					// Only this method loads the full route control; loadInfo leaves it as a bare
					// ID.
					genericLoadInfo(soilticket.getRouteControl());
				}
				
				long processBusinessUnitID = rs.getLong(index++);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setProcessBusinessUnit(null);
				else
					soilticket.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
				
				soilticket.setRouteStopNumber(rs.getInt(index++));
				
				soilticket.setInvoiceNumber(rs.getLong(index++));
				soilticket.setInvoiceDate(rs.getDate(index++));
				
				soilticket.setCountDate(rs.getDate(index++));
				soilticket.setImportDate(rs.getDate(index++));
				soilticket.setExportDate(rs.getDate(index++));
				
				long employeeID = rs.getLong(index++);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setEmployee(null);
				else
					soilticket.setEmployee(new Employee(employeeID));
				
				soilticket.setSystemUserID(rs.getLong(index++));
				soilticket.setTimestamp(rs.getTimestamp(index++));
				
				// code from CUSTOMER Table
				soilticket.getCustomer().setNumber(rs.getLong(index++));
				soilticket.getCustomer().setName(rs.getString(index++));
				soilticket.setProcessed("Y".equals(rs.getString(index++)));
				// Last column, so index is not advanced.
				long stopId = rs.getLong(index);
				if (!rs.wasNull()) {
					soilticket.setStop(new Stop(stopId));
				}
				
				al.add(soilticket);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null if the query failed before the list was created, not an empty list.
		return al;
	}

	/** Incarca informatii curente la unui obiect de tip SoilTicket plecand de la obiectul PIZ */
	public void loadInfo(PreparedStatement stmt, SoilTicket po) throws Exception {
		ResultSet rs = null;
		
		try {
			SoilTicket soilticket = (SoilTicket)po;
			// parametrul pentru LOAD este cheia persistenta a obiectului
			stmt.setLong(1, soilticket.getID());
			// executarea interogarii si popularea in ResultSet
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				// Column 1 is the key already set on the object, so reading starts at column 2.
				soilticket.setSoilTicketNumber(rs.getLong(2));
				// salvare CUSTOMER_ID in obiectul PPO //foreign key
				long customerID = rs.getLong(3);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setCustomer(null);
				else
					soilticket.setCustomer(new Customer(customerID));
				// salvare ROUTECONTROL_ID in obiectul PPO
				long routeControlID = rs.getLong(4);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setRouteControl(null);
				else
					soilticket.setRouteControl(new RouteControl(routeControlID));
				// salvare PROCESSBUSINESSUNIT_ID in obiectul PPO
				long processBusinessUnitID = rs.getLong(5);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setProcessBusinessUnit(null);
				else
					soilticket.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
				
				soilticket.setRouteStopNumber(rs.getInt(6));
				
				soilticket.setInvoiceNumber(rs.getLong(7));
				soilticket.setInvoiceDate(rs.getDate(8));
				soilticket.setCountDate(rs.getDate(9));
				soilticket.setImportDate(rs.getDate(10));
				soilticket.setExportDate(rs.getDate(11));
				// EMPLOYEE_ID here
				long employeeID = rs.getLong(12);
				if(rs.wasNull())
					// nu exista cheie in baza de date
					soilticket.setEmployee(null);
				else
					soilticket.setEmployee(new Employee(employeeID));
				// salvare SYSTEMUSER_ID in obiectul PPO
				soilticket.setSystemUserID(rs.getLong(13));
				soilticket.setTimestamp(rs.getTimestamp(14));
				soilticket.setProcessed("Y".equals(rs.getString(15)));
				long stopID = rs.getLong(16);
				if (rs.wasNull()) {
					soilticket.setStop(null);
				} else {
					soilticket.setStop(new Stop(stopID));
				}
			} else {
				// nu exista date asociate pentru un PrimaryKey
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}
	
	public void loadDetails(SoilTicket po) throws ServerArchipelException {
		SoilTicket soilticket = (SoilTicket)po;
		// se incarca toate liniile ticketului de sol
		soilticket.setAllSoilTicketsLines(this.genericLoadAll(soilticket.getID(), SoilTicketLine.class));
	}

	/**
	 * In cazul in care instructiunea SQL este de tipul : CREATE atunci cheia este generata automat
	 * altfel (STORE), cheia este existenta si se pune in clauza WHERE
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		// pregatire variabile specifice inserari
		long id = 0;
		int index = 1;
		SoilTicket soilticket = (SoilTicket)po;
		
		if(createOperation) {
			// generarea cheii pentru obiect SoilTicket
			id = this.getTableNextID(Transaction.getConnection(), "SOILTICKET");
			// ID este campul cheie
			stmt.setLong(index++, id);
			// actualizare obiect java (instanta PIZ)
			po.setID(id);
			// generare soilticketnumber (...for every business unit)
			long ticketNumber = getSequenceNextVal(Transaction.getConnection(), "SEQ_SOILTICKET_" + getSession().getCurrentBusinessUnit().getCode());
			soilticket.setSoilTicketNumber(ticketNumber);
		}

		// actualizare variabile specifice acestei clase
		stmt.setLong(index++, soilticket.getSoilTicketNumber());
		if(soilticket.getCustomer() == null)
			// null database field
			stmt.setNull(index++, Types.NUMERIC);
		else
			// SoilTicket DOES HAVE a CUSTOMER
				stmt.setLong(index++, soilticket.getCustomer().getID());
		
		if(soilticket.getRouteControl() == null)
			// null database field
			stmt.setNull(index++, Types.NUMERIC);
		else
			// SoilTicket DOES HAVE a ROUTECONTROL_ID
			stmt.setLong(index++, soilticket.getRouteControl().getID());
		
		if(soilticket.getProcessBusinessUnit() == null)
			// null database field
			stmt.setNull(index++, Types.NUMERIC);
		else
			// SoilTicket DOES HAVE a PROCESSBUSINESSUNIT_ID
			stmt.setLong(index++, soilticket.getProcessBusinessUnit().getID());
		
		stmt.setInt(index++, soilticket.getRouteStopNumber());
		
		stmt.setLong(index++, soilticket.getInvoiceNumber());
		stmt.setDate(index++, soilticket.getInvoiceDate());
		
		stmt.setDate(index++, soilticket.getCountDate());
		stmt.setDate(index++, soilticket.getImportDate());
		stmt.setDate(index++, soilticket.getExportDate());
		
		if(soilticket.getEmployee() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			// SoilTicket DOES HAVE a EMPLOYEE
			stmt.setLong(index++, soilticket.getEmployee().getID());

		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time, ignoring the object's own timestamp.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		
		stmt.setString(index++, soilticket.isProcessed() ? "Y" : "N");
		if (soilticket.getStop() != null) {
			stmt.setLong(index++, soilticket.getStop().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		// The STORE statement has the primary key as its last parameter, after the fifteen column
		// values, so it is bound only when updating; on create the key was bound first instead.
		if(!createOperation)
			// specificare primary key SETAT pentru conditie unde tablei (STORE)
			stmt.setLong(index++, po.getID());
		
		// inserare si memorare reusita sau nu
		int rows = stmt.executeUpdate();
		
		// An update that matches no row means the ticket no longer exists; this is raised as
		// NO_DATA_FOUND, while an insert relies on the driver to fail on its own.
		if(!createOperation && rows == 0)
			// nu exista date asociate pentru un PrimaryKey
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		// Returns 0 on store, since only a create generates a new ID.
		return id;
	}

	/** Creare obiect tip SoilTicket */
	public long create(PreparedStatement stmt, SoilTicket po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/** Salvare obiect tip SoilTicket */
	public void store(PreparedStatement stmt, SoilTicket po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/** Obtine lista numere ticket sol pentru o lista de routecontrolid */
	public ArrayList getSoilTicketNumbersForRouteControls(List<RouteControl> routeControls, boolean soilTicketID) throws ServerArchipelException {
		// Returns null, not an empty list, for a null or empty input list and after a handled
		// error.
		if(!(routeControls == null || routeControls.isEmpty())) {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// The flag chooses whether IDs or ticket numbers are returned; results from all
				// route controls are merged into one list in input order.
				String sqlStatement = "select";
				if (soilTicketID) {
					sqlStatement += " SOILTICKET_ID ";
				} else {
					sqlStatement += " SOILTICKETNUMBER ";
				}
				sqlStatement += "from SOILTICKET where ROUTECONTROL_ID = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				ArrayList al = new ArrayList();
				for(Iterator it = routeControls.iterator(); it.hasNext();) {
					RouteControl rc = (RouteControl)it.next(); 
					
					// Closes the previous result set before the statement is reused for the next
					// route control.
					DbUtils.close(rs);
					
					stmt.setLong(1, rc.getID());
					rs = stmt.executeQuery();
					
					while(rs.next()) {
						al.add(rs.getLong(1));
					}
				}
				return al;
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return null;
	}
	
	/** get database column of a property */
	public String getDBColumnByProperty(String property) {
		if(property.equals("routeControl"))
			return "A.ROUTECONTROL_ID";
		else
			if(property.equals("soilTicketNumber"))
				return "A.SOILTICKETNUMBER";
			else
				if(property.equals("invoiceNumber"))
					return "A.INVOICENUMBER";
				else
					if(property.equals("processed"))
						return "A.PROCESSED";
					else
						throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public void cleanRouteStopInfo(long stopId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		int i = 1;
		try {
			con = Transaction.getConnection();
			String sqlStatement = " UPDATE SOILTICKET  set SYSTEMUSER_ID = ?, TIMESTAMP = ?, ROUTECONTROL_ID =?, "
					+ " ROUTESTOPNUMBER = ?, STOP_ID = ? "
					+ " WHERE STOP_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(i++, getSysUserID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			// Detaches every ticket of the stop: route control and stop become null and the stop
			// number 0.
			stmt.setNull(i++, Types.NUMERIC);
			stmt.setLong(i++, 0l);
			stmt.setNull(i++, Types.NUMERIC);
			stmt.setLong(i, stopId);
			stmt.executeUpdate();
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateRouteControl(long invoiceNumber, RouteControl routeControl, Stop stop) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = " UPDATE SOILTICKET set SYSTEMUSER_ID = ?, TIMESTAMP = ?, ROUTESTOPNUMBER = ?,"
									+ " STOP_ID = ?, ";

			// Without a route control only tickets still attached to one are detached; with one,
			// tickets already on it are skipped, and tickets with a null or zero route control are
			// still moved because the inequality alone would not match null.
			if (routeControl == null) {
				sqlStatement += " ROUTECONTROL_ID = null "
								+ " WHERE ROUTECONTROL_ID is not null AND INVOICENUMBER = ? ";
			} else {
				sqlStatement += " ROUTECONTROL_ID = ? "
								+ " WHERE (ROUTECONTROL_ID <> ? OR nvl(ROUTECONTROL_ID, 0) = 0) AND INVOICENUMBER = ? ";
			}

			// Stop number 0 is written when no stop is given.
			int stopNo = 0;
			if (stop != null) {
				stopNo = stop.getStopNumber();
			}
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setInt(3, stopNo);

			if (stop != null) {
				stmt.setLong(4, stop.getID());
			} else {
				stmt.setNull(4, Types.NUMERIC);
			}

			// Parameter positions differ between the two statement forms: the null form has one
			// placeholder less.
			if (routeControl == null) {
				stmt.setLong(5, invoiceNumber);
			} else {
				stmt.setLong(5, routeControl.getID());
				stmt.setLong(6, routeControl.getID());
				stmt.setLong(7, invoiceNumber);
			}

			stmt.executeUpdate();
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	@Override
	public void deleteSoilTickets(long invoiceNr) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();

			String sqlStatement = "delete from soilticket where invoicenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, invoiceNr);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public void lockSoilTicketsAndLines(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Locks the rows of all tickets and their lines on the route control until the
			// transaction ends; tickets without lines are not matched and so not locked.
			stmt =
				con.prepareStatement(
					"select st.soilticket_id, stl.soilticketline_id \t" +
					"from soilticket st, soilticketline stl \t" +
					"where st.soilticket_id = stl.soilticket_id and \t" +
					"\t\t\tst.routecontrol_id = ? for update");
			
			stmt.setLong(1, routeControlID);
			stmt.execute();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	public ArrayList getOutstandingTickets(long customerID, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement =
				"select SOILTICKET_ID, SOILTICKETNUMBER, COUNTDATE from SOILTICKET where CUSTOMER_ID = ? and PROCESSED = 'N' and PROCESSBUSINESSUNIT_ID = ? and ROUTECONTROL_ID is not NULL";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, buID);
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while(rs.next()) {
				SoilTicket st = new SoilTicket(rs.getLong(1));
				st.setSoilTicketNumber(rs.getLong(2));
				st.setCountDate(rs.getDate(3));
				al.add(st);
			}
			return al;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	public int getNoOfCopiesToPrint(long ticketID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Distinct on product group means each group's number of tickets counts once even if
			// several lines share the group.
			String sqlStatement =
				"select distinct P.PRODUCTGROUP_ID, PGPC.NUMBERSOILTICKETS from SOILTICKETLINE STL, SOILTICKET ST, PRODUCT P, " +
				"PRODUCTGROUPPERCUSTOMER PGPC where STL.SOILTICKET_ID = ST.SOILTICKET_ID and ST.SOILTICKET_ID = ? and " +
				"STL.PRODUCT_ID = P.PRODUCT_ID and P.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID and PGPC.CUSTOMER_ID = ST.CUSTOMER_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ticketID);
			int result = 0;
			rs = stmt.executeQuery();
			
			while(rs.next()) result += rs.getInt(2);
			
			// The total of copies over all groups; 0 when no lines match a customer group setting.
			return result;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return 0;
	}
	
	public void disconnectSoilTicketFromRouteControl(long invoiceNumber, long customerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			
			stmt =
				con.prepareStatement(
					"update soilticket " +
					"set routecontrol_id = null, systemuser_id = ?, timestamp = ? " +
					"where invoicenumber = ? and customer_id = ?");
			
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, invoiceNumber);
			stmt.setLong(4, customerID);
			
			stmt.executeUpdate();
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	public void moveSoilTicketToNewRoute(long invoiceNumber, long customerID, long routeControlID, long stopID, long routeStopNumber) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			
			stmt =
				con.prepareStatement(
					"update soilticket " +
					"set routecontrol_id = ?, stop_id = ?, routeStopNumber = ?, systemuser_id = ?, timestamp = ? " +
					"where invoicenumber = ? and customer_id = ?");
			
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, stopID);
			stmt.setLong(3, routeStopNumber);
			stmt.setLong(4, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(6, invoiceNumber);
			stmt.setLong(7, customerID);
			
			stmt.executeUpdate();
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList getSoilTicketsForStop(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select st.soilticket_id from soilticket st where st.stop_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stopID);
			ArrayList al = new ArrayList();
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(new SoilTicket(rs.getLong(1)));
			}
			return al;
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	/*
	 * gets the oldest processed = 'N' soilticket  for a given customer in a given date range;
	 * the range is given as difference, in number of days, between the invoice date of the stop and the invoice date of the oldest open soil ticket
	 * returns NULL if no such soil ticket is found
	 */
	public SoilTicket getOldestNonProcessedSoilTicket(long customerID, int noDaysFrom, int noDaysTo, Date currentVisitDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SoilTicket st = null;
		
		try {
			String sqlStatement =
				"select ST.SOILTICKET_ID, RC.DRIVINGDATE, RC.ROUTE_ID from SOILTICKET ST " +
				"join ROUTECONTROL RC on RC.ROUTECONTROL_ID = ST.ROUTECONTROL_ID " +
				"where ST.CUSTOMER_ID = ? " +
				"  and ST.PROCESSED = 'N' " +
				"  and ST.INVOICEDATE >= ? - ? " +
				"  and ST.INVOICEDATE < ? - ? " +
				"  order by ST.INVOICEDATE " +
				"fetch first 1 row only";
				
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			stmt.setDate(2, currentVisitDate);
			stmt.setInt(3, noDaysFrom);
			stmt.setDate(4, currentVisitDate);
			stmt.setInt(5, noDaysTo);
				
			rs = stmt.executeQuery();
				
			if(rs.next()) {
				int idx = 1;
				st = new SoilTicket(rs.getLong(idx++));
				Date drivingDate = rs.getDate(idx++);
				long routeId = rs.getLong(idx);
				// The full ticket load must set the route control before driving date and route
				// are added to it; the join guarantees a route control ID exists.
				genericLoadInfo(st);
				st.getRouteControl().setDrivingDate(drivingDate);
				st.getRouteControl().setRoute(new Route(routeId));
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns null when the error happens before the ticket was built.
			return st;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return st;
	}
	
	/*
	 * searches in the given list for route controls for which the invoices have been generated and the same route
	 * has a route control with printed soil tickets in the last 7 days, while for this RC there are no soil tickets
	 */
	public List<RouteControl> getMissingSoilTicketRouteControls(List<Long> routeControls) throws ServerArchipelException {
		if(routeControls == null || routeControls.isEmpty()) return new ArrayList<RouteControl>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> result = new ArrayList<RouteControl>();
		// One bind placeholder is generated per route control ID, so the ID list and the bind loop
		// below must stay the same size and order.
		String inRouteControlClause = prepareConditionsForSqlInSplitted("RCNOSOILTICKETS.ROUTECONTROL_ID", routeControls.size());
		
		String sqlStatement =
			"select distinct RCNOSOILTICKETS.ROUTECONTROL_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, RCNOSOILTICKETS.DRIVINGDATE\r\n" + 
			"                    from ROUTECONTROL RCNOSOILTICKETS\r\n" + 
			"                    join ROUTE R on R.ROUTE_ID = RCNOSOILTICKETS.ROUTE_ID\r\n" + 
			"                    where RCNOSOILTICKETS.INVOICESGENERATED = 3\r\n" + 
			"                      and not exists (select 1 from SOILTICKET where ROUTECONTROL_ID = RCNOSOILTICKETS.ROUTECONTROL_ID)\r\n" + 
			"                      and exists (select 1\r\n" + 
			"                                    from SOILTICKET ST\r\n" + 
			"                                    join ROUTECONTROL RCSOILTICKETS on RCSOILTICKETS.ROUTECONTROL_ID = ST.ROUTECONTROL_ID\r\n" + 
			"                                   where RCSOILTICKETS.SOILTICKETSPRINTED = 'Y'\r\n" + 
			"                                     and RCSOILTICKETS.ROUTE_ID = RCNOSOILTICKETS.ROUTE_ID\r\n" + 
			"                                     and RCSOILTICKETS.DRIVINGDATE between (RCNOSOILTICKETS.DRIVINGDATE - 7) and RCNOSOILTICKETS.DRIVINGDATE)\r\n" + 
			"                      and " + inRouteControlClause;
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for(Long l: routeControls) {
				long rcID = ((Long) l).longValue();
				stmt.setLong(index++, rcID);
			}
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				int idx = 1;
				RouteControl routeControl = new RouteControl(rs.getLong(idx++));
				routeControl.setRoute(new Route(rs.getLong(idx++)));
				routeControl.getRoute().setRouteNumber(rs.getInt(idx++));
				routeControl.getRoute().setDescription(rs.getString(idx++));
				routeControl.setDrivingDate(rs.getDate(idx));
				result.add(routeControl);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// Rows read before an error are still returned.
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
}

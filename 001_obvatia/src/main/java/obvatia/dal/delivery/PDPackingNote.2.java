package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that loads packing notes from the database.
 */
@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {
	/**
	 * Loads every packing note matching the criteria as one row per note, building the
	 * distribution point, department, customer and status from joined columns. Returns null if an
	 * SQLException is handed to the exception handler before the list is created.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean loadDetails) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			long languageID = getSession().getCurrentLanguage().getID();
			String sqlStatement = "SELECT A.PACKINGNOTE_ID, A.EMPLOYEE_ID, A.NOTENUMBER, A.PRODUCTIONDATE, "
				+ "A.DELIVERYDATE, A.REMARK, A.STATUS_ID, A.DISTRIBUTIONPOINT_ID, A.DELIVERYPOINT_ID, A.PLANTDEPARTMENT_ID, "
				+ "A.TRANSPORTARTICLE_ID, A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.ROUTE_ID, A.CLEANRETURN, "
				+ "A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP ,A.SEQUENCENUMBER ,A.OCCUPANCY ,A.ORIGIN, A.invoicestatus, "
				+ "D.DISTRIBUTIONPOINTNUMBER, D.DESCRIPTION, D.DEPARTMENT_ID, C.DEPARTMENTNUMBER, C.DESCRIPTION, C.CUSTOMER_ID, B.CUSTOMERNUMBER, B.NAME, S.CODE,"
				+ getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS", String.valueOf(languageID)) + ", "
				+ "A.CONSIGNMENTNOTE_ID, A.SHOWONINVOICEAPPENDIX, A.DELIVERYREMARK " 
				+ ", A.EXPORTED, A.FINISHEDPACKING, A.TOTALAMOUNTEXCLUDINGVAT, A.NUMBEROFCOLLI, "
				+ "A.SIGNED, A.PNREMARK, A.BULKPACKINGNOTE_ID, A.REFERENCENUMBER, A.TRUCKLOADTIMESTAMP, A.TRUCKLOADEDBY, A.CREATIONTIMESTAMP "
				+ "FROM PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, "
				+ "CUSTOMER B,DEPARTMENT C,DISTRIBUTIONPOINT D,STATUS S WHERE "
				+ "A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID AND D.DEPARTMENT_ID = C.DEPARTMENT_ID "
				+ "AND C.CUSTOMER_ID = B.CUSTOMER_ID AND A.STATUS_ID = S.STATUS_ID ";
			String sqlWhere = getSQLWhere(sc);
			sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when criteria produced a WHERE clause; otherwise the
			// statement has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint and may be 0; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				// Columns are read strictly by position through index, so the order of the getters
				// must match the SELECT list exactly. Adding or moving a column means changing
				// both together.
				long id = rs.getLong(index++);
				PackingNote packingNote = new PackingNote(id);
				{
					long idEmployee = rs.getLong(index++);
					// A NULL EMPLOYEE_ID reads as 0 from getLong, so wasNull is the only way to
					// tell "no employee" from employee 0.
					if (rs.wasNull())
						packingNote.setEmployee(null);
					else
						packingNote.setEmployee(new Employee(idEmployee));
				}
				packingNote.setNoteNumber(rs.getLong(index++));
				packingNote.setProductionDate(rs.getDate(index++));
				packingNote.setDeliveryDate(rs.getDate(index++));
				packingNote.setRemark(rs.getString(index++));
				packingNote.setStatus(new Status(rs.getLong(index++)));
				packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
				packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
				packingNote.setTransportArticle(new TransportArticle(rs.getLong(index++)));
				packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
				packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
				{
					// ROUTE comes through a left outer join, so notes without a route still appear
					// and get a null route instead of Route(0).
					long idRoute = rs.getLong(index++);
					if (rs.wasNull())
						packingNote.setRoute(null);
					else {
						packingNote.setRoute(new Route(idRoute));
					}
				}
				// Flag columns hold "Y" for true; NULL or any other value gives false.
				packingNote.setCleanReturn("Y".equals(rs.getString(index++)));
				packingNote.setDeadline(rs.getTime(index++));
				packingNote.setSystemUserID(rs.getLong(index++));
				packingNote.setTimestamp(rs.getTimestamp(index++));
				packingNote.setSequenceNumber(rs.getByte(index++));
				packingNote.setOccupancy(rs.getShort(index++));
				packingNote.setOrigin(rs.getInt(index++));
				packingNote.setInvoiceStatus(rs.getInt(index++));
				// Distribution point
				packingNote.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
				packingNote.getDistributionPoint().setDescription(rs.getString(index++));
				// Department ID
				packingNote.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
				packingNote.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
				packingNote.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
				// Customer ID
				packingNote.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(index++)));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
				packingNote.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(index++));
				// status
				packingNote.getStatus().setCode(rs.getString(index++));
				// status description
				packingNote.getStatus().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				packingNote.setConsignmentNoteID(rs.getLong(index++));
				packingNote.setShowOnInvoiceAppendix("Y".equals(rs.getString(index++)));
				packingNote.setDeliveryRemark("Y".equals(rs.getString(index++)));
				// The detail loads run further queries for each row while this result set is still
				// open. They sit between column reads but do not move index, so the remaining
				// columns are still read in order.
				if (loadDetails) {
					genericLoadInfo(packingNote.getStatus());
					genericLoad(packingNote.getDistributionPoint());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment());
					genericLoadInfo(packingNote.getDistributionPoint().getDepartment().getCustomer());
					genericLoadInfo(packingNote.getPlantDepartment());
					genericLoadInfo(packingNote.getTransportArticle());
					genericLoadInfo(packingNote.getDeliveryPoint());
					// Route is loaded only when present, since a missing route was stored as null
					// above.
					if (packingNote.getRoute() != null)
						genericLoad(packingNote.getRoute());
					packingNote.setAllPNContainers(genericLoadAll(packingNote.getID(), PackingNoteContainer.class));
				}
				packingNote.setExported("Y".equals(rs.getString(index++)));
				packingNote.setFinishedPacking(rs.getInt(index++));
				packingNote.setTotalAmountExcludingVat(rs.getInt(index++));
				packingNote.setNumberOfColli(rs.getLong(index++));
				packingNote.setSigned("Y".equals(rs.getString(index++)));
				packingNote.setPnRemark(rs.getString(index++));
				packingNote.setBulkPackingNoteID(rs.getLong(index++));
				packingNote.setReferenceNumber(rs.getString(index++));
				packingNote.setTruckLoadTimestamp(rs.getTimestamp(index++));
				{
					long truckLoadSystemUser = rs.getLong(index++);
					// TruckLoadedBy is left unset when the column is NULL, rather than being set
					// to 0.
					if (!rs.wasNull()) {
						packingNote.setTruckLoadedBy(truckLoadSystemUser);
					}
				}
				// This is the last column, so index is not incremented.
				packingNote.setCreationTimestamp(rs.getTimestamp(index));
				// Batch numbers are loaded on the same connection for every note, which adds one
				// more query per row.
				loadPackingNoteBatchNumbers(con, packingNote);
				al.add(packingNote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);

		}
		return al;
	}

}

package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	
	@Override
	public ArrayList<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate( SelectionCriteria conditions ) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOScansAndCountsPerRouteDate> al = null;

		long plantId = -1L;
		Date routeDate = null;
		if ( conditions != null ) {
			SelectionCriteria.ConditionObject co = null;
			co = conditions.getConditionForField("ROUTE_DATE");
			if ( co != null ) {
				routeDate = (Date)co.value;
			}
			co = conditions.getConditionForField("PROCESSING_PLANT_ID");
			if ( co != null ) {
				// The cast requires the condition value to be a boxed Long; any other type throws
				// ClassCastException outside the try block.
				plantId = (long)co.value;
			}
		}

		try {
			// Build SQL statement...
			String sqlStatement  = "SELECT rc.routecontrol_id, rc.packingstatus, rc.soilcountstatus, rc.drivingdate, rc.originaldrivingdate, rc.packingdeadline \n"
					+ "       , rc.route_id, r.routenumber, r.description \n"
					+ "       , d.code \n"
					+ "       , COALESCE((SELECT e2.name FROM employee e2 WHERE e2.employeenumber = rc.drivernumber "
					+           " AND ( e2.plant_id = rc.plant_id OR e2.WORKSPOT = 1 )), e.name) \n"
					+ "       , COALESCE((SELECT t2.code FROM truck t2 WHERE t2.code = rc.truckcode AND t2.plant_id = rc.plant_id), t.code) \n"
					+ "FROM routecontrol rc \n"
					+ "     , route r LEFT OUTER JOIN employee e ON r.driver_id = e.employee_id \n"
					+ "               LEFT OUTER JOIN depot d ON r.depot_id = d.depot_id \n"
					+ "               LEFT OUTER JOIN truck t ON r.truck_id = t.truck_id \n"
					+ "WHERE rc.route_id = r.route_id \n"
					+ "      AND rc.drivingdate = ? \n"
					+ "      AND rc.plant_id = ? ";
			// Prepare statement...
			stmt = con.prepareStatement(sqlStatement);
			// Fill placeholders with values...
			int idx = 1;
			// If no ROUTE_DATE condition was given, routeDate stays null and is bound as a null
			// date; "rc.drivingdate = NULL" matches no row, so the list comes back empty.
			stmt.setDate(idx++, routeDate);
			// Without a PROCESSING_PLANT_ID condition the plant id stays -1, which is bound as it
			// is.
			stmt.setLong(idx++, plantId);
			// Execute SQL statement...
			rs = stmt.executeQuery();
			// Read result set of route records, place in a all-in-one DTO, and organize DTOs in result set...
			DTOScansAndCountsPerRouteDate dto = null;
			// The initial capacity is only a sizing hint taken from the driver's fetch size; the
			// list still grows as rows are added, so a fetch size of 0 is fine.
			al = new ArrayList<DTOScansAndCountsPerRouteDate>(rs.getFetchSize());
			while( rs.next() ) {
				// Columns are read by position, so the setter order here must match the SELECT
				// list exactly; adding or moving a column in the query shifts every later value.
				idx  = 1;
				dto = new DTOScansAndCountsPerRouteDate(rs.getLong(idx++));
				dto.setPackingStatus(rs.getInt(idx++));
				dto.setSoilCountStatus(rs.getInt(idx++));
				dto.setDrivingDate(rs.getDate(idx++));
				dto.setOriginalDrivingDate(rs.getDate(idx++));
				dto.setPackingDeadline(rs.getTime(idx++));
				dto.setRouteId(rs.getLong(idx++));
				dto.setRouteNumber(rs.getLong(idx++));
				dto.setRouteDescription(rs.getString(idx++));
				dto.setDepotCode(rs.getString(idx++));
				dto.setDriverName(rs.getString(idx++));
				dto.setTruckCode(rs.getString(idx++));
				al.add(dto);
		    }
		} catch ( Exception e ) {
			// On any failure the caller gets null rather than a partial list, after the handler
			// has seen the exception.
			al = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes only the result set and statement; the connection comes from Transaction and
			// is left open here.
			DbUtils.close( rs, stmt );
		}
		
		return al;
	}	
	
}

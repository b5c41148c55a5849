package obvatia.dal.garment;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This class is the Persistent class for the entity WEAREREMPLOYMENT.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment>
	implements IPDWearerEmployment {


	/**
	 * Reads a collection containing wearerEmployments for use in a search screen.
	 * 
	 * @param sc SelectionCriteria containing the search criteria
	 * @return an ArrayList with <code>WearerEmployment</code>'s, or null on error
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSeq = null;
		ResultSet rs = null;
		ResultSet rsSeq = null;
		ArrayList al = null;
		getSession().getCurrentLanguage().getID();
		try {
			con = Transaction.getConnection();

			String sqlStatement = "select WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, "
				+"       WEAREREMPLOYMENT.WEARER_ID, "
				+"       WEARER.WEARERNUMBER, "
				+"       WEARER.SEARCHNAME, "
				+"       WEARER.FULLNAME, "
				+"       WEARER.EMBLEMNAME, "
				+"       WEARER.CUSTOMEREMPLOYEENUMBER, "
				+"       WEAREREMPLOYMENT.SEQUENCENUMBER, "
				+"       WEAREREMPLOYMENT.LOCKER_ID, "
				+"       LOCKER.LOCKER, "
				+"       LOCKER.BANK, "
				+"       WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
				+"       DEPARTMENT.DEPARTMENT_ID, "
				+"       DEPARTMENT.DESCRIPTION "
				+"  from WEAREREMPLOYMENT "
				+"  left outer join LOCKER "
				+"    on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID, " 
				+" WEARER, DISTRIBUTIONPOINT, DEPARTMENT "
				+" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID "
				+"   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = "
				+"       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
				+"   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}
			// Ordering by wearer number and then sequence keeps each wearer's employments together
			// and in order.
			sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER");

			stmt = con.prepareStatement(sqlStatement,  ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmtSeq = con.prepareStatement(" SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER) "+
			" FROM WEAREREMPLOYMENT "+
			" WHERE WEAREREMPLOYMENT.WEARER_ID = ? ");

			// Variables are bound only when a where clause was produced. Without it, the statement
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			
			// The fetch size is only a driver hint and is used here just as the initial capacity.
			al = new ArrayList(rs.getFetchSize());
			boolean oneRecordFound = false;

			while (rs.next()) {
				oneRecordFound = true;
				int index = 1;
				WearerEmployment weareremployment = new WearerEmployment(rs.getLong(index++));
				long wearerId = rs.getLong(index++);
				Wearer wearer = new Wearer(wearerId);
				wearer.setWearerNumber(rs.getLong(index++));
				wearer.setSearchName(rs.getString(index++));
				wearer.setFullName(rs.getString(index++));
				wearer.setEmblemName(rs.getString(index++));
				wearer.setCustomerEmployeeNumber(rs.getString(index++));
				weareremployment.setWearer(wearer);
				weareremployment.setSequenceNumber(rs.getShort(index++));
				
				// LockerID
				long lockerID = rs.getLong(index++);
				// getLong returns 0 for an SQL NULL, so wasNull is the only way to tell that the
				// left outer join found no locker for this employment.
				if (rs.wasNull()){ // First from left join empty
					weareremployment.setLocker(null);
				} else {  // Locker from left outer join filled
					Locker locker = new Locker(lockerID);
					locker.setLocker(rs.getString(index++));	
					locker.setBank(rs.getString(index++));		
					weareremployment.setLocker(locker);
				}
				
				DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
				Department department = new Department(rs.getLong(index++));
				department.setDescription(rs.getString(index++));
				dp.setDepartment(department);
				weareremployment.setDistributionPoint(dp);
				
				// Retrieve minimum and maximum employee succession number
				stmtSeq.setLong(1, wearerId);
				rsSeq = stmtSeq.executeQuery();
				
				if (rsSeq.next()) {
					weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1)) ;
					weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2)) ;
				
				}
				
				al.add(weareremployment);
			}
			
			// ****** no data found, raise Error with details *****
			if ((!oneRecordFound) && (sqlWhere != null)
				&& (sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0)) {// Soll exakten Fehler liefern
				String errorMsg = "";    
				String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
				int noOfCond = sc.getNoConditions();
				int i;                                             
				int saveIndexWearerNumber = -1;
				int saveIndexCustomerID = -1;
				int saveSequenceNumber = -1;
				int posToTakeObject;  // Nummer in newSql

				StringBuilder builder = new StringBuilder(newSql);
				// The three fields that identify the employment are bound as parameters. Every
				// other criterion is added as a selected column so that its stored value can be
				// compared with the requested one.
				for (i = 0; i < noOfCond; i++) {
					if (sc.getField(i).equals("wearerNumber")) {
						saveIndexWearerNumber = i;
					} else {
						if (sc.getField(i).equals("customer")) {
							saveIndexCustomerID = i;
						} else {
							if (sc.getField(i).equals("sequenceNumber")) {
								saveSequenceNumber = i;
							} else {
							ABSStringUtils.concatenateStringsToStringBuilder(builder,
							new String[] { ", ",
								getDBColumnByProperty(sc.getField(i))});
							}
						}
					}
				}
				newSql = builder.toString();

				String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
				String newSqlWhere =
					" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "+
				    " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and "+
					" WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";
				 
				newSql += newSqlTables + newSqlWhere;

				// das folgende vielleicht durch doBindVariables ersetzen??????
				DbUtils.close(stmt);
				stmt = con.prepareStatement(newSql);
				// The parameter order must match the placeholders in newSqlWhere: wearer number,
				// then customer, then sequence number. This needs the criteria to hold all three
				// fields. Otherwise the saved index stays -1.
				stmt.setObject(1, sc.getValue(saveIndexWearerNumber));
				stmt.setObject(2, sc.getValue(saveIndexCustomerID));
				stmt.setObject(3, sc.getValue(saveSequenceNumber));

				rs = stmt.executeQuery();

				if (rs.next()) {
					Date dbObj;
					// Column 1 of the diagnostic query is WEAREREMPLOYMENT_ID, so the extra
					// criteria columns start at 2. They appear in the same order as in the builder
					// loop above, which skips the same three fields. For example, with criteria
					// wearerNumber, dateActive, customer and sequenceNumber, dateActive is read
					// from column 2.
					posToTakeObject = 2;

					for (i = 0; i < noOfCond; i++) {
						if (!((sc.getField(i).equals("wearerNumber"))
							|| (sc.getField(i).equals("customer"))
							|| (sc.getField(i).equals("sequenceNumber")))) // bound as parameters, not selected as columns
							{
							if (sc.getField(i).equals( "dateActive")) {   
								dbObj = rs.getDate(posToTakeObject);
								if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
									errorMsg = errorMsg + "\n - "+ getResourceBundle().getString("msgPDWearer1") + " " + dbObj;
								}
							} else if ("wearer.dummyforpool".equals(sc.getField(i))) {
								String dbObject = rs.getString(posToTakeObject);
								if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObject)) {
									errorMsg = errorMsg + "\n - "+ getResourceBundle().getString("msgPDWearer4");
								}
							} else if (sc.getField(i).equals("dateInactive") ) {
									dbObj = rs.getDate(posToTakeObject);
									if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
											errorMsg = errorMsg + "\n - "	+ getResourceBundle().getString("msgPDWearer5") + " " + dbObj;
									}
							} else if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) {
								errorMsg = errorMsg + "\n -  "+ getResourceBundle().getString("msgPDCustomer15") + " " + 
									  getDBColumnByProperty(sc.getField(i)) + ":" +	rs.getObject(posToTakeObject);
							}
							posToTakeObject++;
						}
					}
				} else {
					// No employment exists at all for this wearer number, customer and sequence
					// number.
					errorMsg = "\n - "+ getResourceBundle().getString("msgPDWearer3");
				}
				// This is reached whenever the diagnosis runs, even if errorMsg is empty because
				// every criterion matched.
				throw new WarningException(errorMsg, "");
			} // **** end statement for error making
			return al;

		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			// Any other failure is handed to the server exception handler, and the caller receives
			// null instead of a list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
				// Only the result set from the last per-row sequence query is still open here.
				if (rsSeq != null) {
					rsSeq.close();
				}
				if (stmtSeq != null) {
					stmtSeq.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

}

package obvatia.dal.delivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.dto.la.LAPackingNoteLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * {@link PersistenceDelegate} of the packing note.
 */
@Repository
public final class PDPackingNote  extends PersistenceDelegate<PackingNote> implements IPDPackingNote{

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Gathers the packing note DTOs of the customer for the given delivery dates (one or two of them).
	 * 
	 * @param 	statusID	packing note status.
	 * @return	The list of packing note DTOs for the given delivery dates of the customer, null if lastTwoDeliveryDates
	 * 			is null or doesn't hold one or two dates.
	 * @throws ServerArchipelException
	 */
	private List<LAPackingNoteHeaderDTO> getPackingNoteHeadersForCustomerAndStatusAndDeliveryDates(
	        long customerID
	      , long statusID
	      , List<Date> lastTwoDeliveryDates
	) throws ServerArchipelException {
	    // Stays null when the date list is null, empty or holds more than two dates; callers must
	    // check for null, unlike the public query methods, which return an empty list.
	    List<LAPackingNoteHeaderDTO> packingNoteHeaderDTOs = null;
        if (lastTwoDeliveryDates != null) {
            if (lastTwoDeliveryDates.size() == 2) {
                // The list from getLastTwoDeliveryDaysForCustomer is newest first, so index 0 is
                // the last delivery date and index 1 the one before it.
                packingNoteHeaderDTOs = getPackingNotesForLastTwoDeliveryDaysForCustomer(
                                                                   lastTwoDeliveryDates.get(0)
                                                                 , lastTwoDeliveryDates.get(1)
                                                                 , customerID 
                                                                 , statusID
                                                                 );
            } else if (lastTwoDeliveryDates.size() == 1) {
                // With a single date the second date is passed as null, which makes the query use
                // the single-date condition and bind one date parameter instead of two.
                packingNoteHeaderDTOs = getPackingNotesForLastTwoDeliveryDaysForCustomer( 
                                                                               lastTwoDeliveryDates.get(0)
                                                                             , null 
                                                                             , customerID
                                                                             , statusID);
            }
        }
        return packingNoteHeaderDTOs;
    }
	

	/**
	 * Gathers the last two delivery days for the customer given a status.
	 *
	 * @param 	customerID	customer id.
	 * @param	statusID	packing note status ID
	 * @return	The last two delivery days for the customer never null but empty if no results.
	 * @throws ServerArchipelException
	 */
	@Override
	public List<Date> getLastTwoDeliveryDaysForCustomer(long customerID,  long statusID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Date> days = new ArrayList<Date>();
		try {
			con = Transaction.getConnection();
			// Only packing notes dated from four days before today up to today count, so the
			// result holds at most the two latest distinct dates in that window, newest first. The
			// inner query sorts before ROWNUM is applied; with ROWNUM on the same level the two
			// rows would be taken before sorting.
			String  sqlStatement = "select X.DELIVERYDATE\r\n" +
                                   "  from (select DISTINCT P.DELIVERYDATE " +
                                   "          from PACKINGNOTE P, DISTRIBUTIONPOINT DP, DEPARTMENT D " +
                                   "         where DP.DISTRIBUTIONPOINT_ID = P.DISTRIBUTIONPOINT_ID " +
                                   "           and D.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
                                   "           and D.CUSTOMER_ID = ? " +
                                   "           and P.DELIVERYDATE BETWEEN TRUNC(SYSDATE) - 4 AND TRUNC(SYSDATE) " +
                                   "           and P.STATUS_ID = ? " +
                                   "         group by P.DELIVERYDATE " +
                                   "         order by P.DELIVERYDATE desc) x " +
                                   " where ROWNUM <= 2 ";
			stmt = con.prepareStatement(sqlStatement);
			int indx = 1;
			stmt.setLong(indx++, customerID);
			stmt.setLong(indx++, statusID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				days.add(rs.getDate(1));
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return days;
	}

	/**
	 * Gathers from the DB the LAPackingNoteHeaderDTO (and the LAPackingNoteLineDTO) for the last delivery days combination for the customer and given a status.
	 *
	 * @param 	deliveryDate1	last delivery date
	 * @param 	deliveryDate2	2nd last delivery date, may be null
	 * @param 	customerID		customer id
	 * @param	statusID		packing note status ID
	 * @return	The collection of LAPackingNoteHeaderDTO for the delivery days combination issued to the customer, never null but empty if no results.
	 * @throws ServerArchipelException
	 */
	@Override
	public List<LAPackingNoteHeaderDTO> getPackingNotesForLastTwoDeliveryDaysForCustomer(
	          Date deliveryDate1
	        , Date deliveryDate2
	        , long customerID
	        , long statusID) throws ServerArchipelException{
	    Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LAPackingNoteHeaderDTO> packingNoteHeaders = new ArrayList<LAPackingNoteHeaderDTO>();
		// -1 marks that no note has been read yet; it assumes no real note number is -1.
		long lastDeliveryNoteNumber = -1L;
		try{
		    String  sqlStatement = "select DN.NOTENUMBER, " +
		                           "       DN.DISTRIBUTIONPOINT_ID   CONSPOINT_ID, " +
		                           "       DN.DELIVERYDATE, " +
		                           "       LACP.LACUSTOMERPRODUCT_ID CUSTOMERPRODUCT_ID, " +
		                           "       DNL.PACKINGSEQUENCE, " +
		                           "       DNL.SCANNEDQTY            EXPECTEDQTY " +
		                           "  from DEPARTMENT        DP, " +
		                           "       DISTRIBUTIONPOINT CP, " +
		                           "       PACKINGNOTE       DN, " +
		                           "       PACKINGNOTELINE   DNL, " +
		                           "       LACUSTOMERPRODUCT LACP " +
		                           " where CP.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
		                           "   and DN.DISTRIBUTIONPOINT_ID = CP.DISTRIBUTIONPOINT_ID " +
		                           "   and DNL.PACKINGNOTE_ID = DN.PACKINGNOTE_ID " +
		                           "   and LACP.CUSTOMER_ID = DP.CUSTOMER_ID " +
		                           "   and LACP.PRODUCT_ID = DNL.PRODUCT_ID " +
		                           "   and LACP.SIZEDEFINITION_ID = DNL.SIZEDEFINITION_ID " +
		                           "   and LACP.FINISHINGMETHOD_ID = DNL.FINISHINGMETHOD_ID " +
		                           "   and DP.CUSTOMER_ID = ? " +
		                           "   and DN.STATUS_ID = ? " +
		                           "   and DNL.SCANNEDQTY > 0 " + 
		                           ((deliveryDate2 != null) ? "   and ((DN.DELIVERYDATE = ?) or (DN.DELIVERYDATE = ?)) " :
		                                                      "   and DN.DELIVERYDATE = ? ") +
		                           " order by DN.DELIVERYDATE, DN.NOTENUMBER, DNL.PACKINGSEQUENCE ";
		    stmt = con.prepareStatement(sqlStatement);
		    int index = 1;
		    stmt.setLong(index++, customerID);
		    stmt.setLong(index++, statusID);
		    stmt.setDate(index++, deliveryDate1);
		    if (deliveryDate2 != null) 
		        stmt.setDate(index++, deliveryDate2);
		    
		    rs = stmt.executeQuery();
		    // This placeholder header is replaced on the first row because lastDeliveryNoteNumber
		    // starts at -1, so it never reaches the result list.
		    LAPackingNoteHeaderDTO packingNote = new LAPackingNoteHeaderDTO();
			while (rs.next()) {
			    long noteNumber = rs.getLong(1);
				// Rows come sorted by delivery date, then note number, then packing sequence, so
				// all lines of one note are adjacent and a new header is started only when the
				// note number changes. If the same note number shows up on both delivery dates
				// with other notes between them, it gets two headers.
				if (lastDeliveryNoteNumber == -1L || lastDeliveryNoteNumber != noteNumber){
				    packingNote = new LAPackingNoteHeaderDTO();
				    packingNote.setNoteNumber(noteNumber);
				    packingNote.setCustomerID(customerID);
				    packingNote.setConsumptionPointID(rs.getLong(2));
				    packingNote.setDeliveryDate(ABSDateUtils.fromDateToLong(rs.getDate(3)));  
					packingNote.setPackingNoteLines(new ArrayList<LAPackingNoteLineDTO>());
					packingNoteHeaders.add(packingNote);
					lastDeliveryNoteNumber = noteNumber;
				}
				
				LAPackingNoteLineDTO packingNoteLine= new LAPackingNoteLineDTO();
				packingNoteLine.setNoteNumber(noteNumber);
				packingNoteLine.setCustomerProductID(rs.getLong(4));
				packingNoteLine.setPackingSequence(rs.getInt(5));
				packingNoteLine.setExpectedQty(rs.getInt(6));
				
				packingNote.getPackingNoteLines().add(packingNoteLine);
			}
		}
		catch (Exception ex) {
		    ExceptionHandlerServer.handle(ex);
		}
		finally {
            DbUtils.close(rs, stmt);
		}
	    return packingNoteHeaders;
	}
	

	
	/**
     * for the specified deliver notes and customerID fetch the data for the packing note items:
     * 1. note number
     * 2. customer product id
     * 3. id codes of all items belonging to this packing note item.
     * 
     * @throws ServerArchipelException
     */
	@Override
	public List<LAPackingNoteItemDTO> getPackingNotesItemsForCustomerAndDeliveryNotes(long customerID
	                                                         ,ArrayList noteNumbers) throws ServerArchipelException {

	    Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LAPackingNoteItemDTO packingNoteItem = null;
        List<LAPackingNoteItemDTO> packingNoteItems = new ArrayList<LAPackingNoteItemDTO>();
        try {
            con = Transaction.getConnection();
            
            // fetch the system setting for the idcode
            int ssPrimaryOrSecondaryID;
            try
            {
                ssPrimaryOrSecondaryID = systemSettingsAndModulesMgr.getIntSettingValue("PRIMARYORSECONDARYIDLA");
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handleWithLogOnly(e,  getResourceBundle().getString("Error_setting") + "PRIMARYORSECONDARYIDLA");
                // If the setting cannot be read the error is only logged and the primary ID is
                // used, so the query still runs.
                ssPrimaryOrSecondaryID = 1;
            }

            String  sqlStatement = "select /*+index (sc XIE25SCAN) */ " +
                                   " DN.NOTENUMBER, " +
                                   " LACP.LACUSTOMERPRODUCT_ID CUSTOMERPRODUCT_ID, " +
                                   // all idcodes of every customerproduct_id aggregated into one ';' separated string
                                   " rtrim(xmlagg(XMLELEMENT(e," + (ssPrimaryOrSecondaryID == 1 ? " UI.PRIMARYID "
                                                                                                                         : " SUI.SECONDARYID ") + ", ';').EXTRACT('//text()')).GetClobVal(), ',') IDCODES " +
                                   "  from DEPARTMENT        DP, " +
                                   "       DISTRIBUTIONPOINT CP, " +
                                   "       PACKINGNOTE       DN, " +
                                   "       SCAN              SC, " +
                                   "       UNIQUEITEM        UI, " +
                                   // we need the extra join between uniqueitem and secondaryuniqueitem only if we
                                   // work with secondaryid
                                   ( ssPrimaryOrSecondaryID == 1 ? "" : "       SECONDARYUNIQUEITEM SUI, ") +
                                   "       LACUSTOMERPRODUCT LACP " +
                                   " where CP.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
                                   "   and DN.DISTRIBUTIONPOINT_ID = CP.DISTRIBUTIONPOINT_ID " +
                                   "   and SC.CUSTOMER_LINK_ID = DP.CUSTOMER_ID " +
                                   "   and SC.DELIVERYNOTENUMBER = DN.NOTENUMBER " +
                                   "   and SC.TRANSACTIONTYPE_ID = 2 " +
                                   "   and UI.UNIQUEITEM_ID = SC.UNIQUEITEM_LINK_ID " +
                                   ( ssPrimaryOrSecondaryID == 1 ? "" : "   and SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID") +
                                   "   and LACP.CUSTOMER_ID = DP.CUSTOMER_ID " +
                                   "   and LACP.PRODUCT_ID = SC.PRODUCT_LINK_ID " +
                                   "   and LACP.SIZEDEFINITION_ID = SC.SIZEDEFINITION_LINK_ID " +
                                   "   and LACP.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID " +
                                   "   and DP.CUSTOMER_ID = ? " +
                                   "   and "+ prepareConditionsForSqlInSplitted("DN.NOTENUMBER", noteNumbers, noteNumbers.size()) +
        	                       " group by DN.NOTENUMBER, LACP.LACUSTOMERPRODUCT_ID " +
                                   " order by DN.NOTENUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                packingNoteItem = new LAPackingNoteItemDTO();
                packingNoteItem.setNoteNumber(rs.getLong(1));
                packingNoteItem.setCustomerProductID(rs.getLong(2));
                Clob clob = rs.getClob(3);
                if (clob != null)
               {
            	// drop the trailing separator
            	String text = clob.getSubString(1, (int) clob.length()-1);
                packingNoteItem.setIdCode(text);
               }
               // A row whose CLOB is null is still added, with no ID code set.
               packingNoteItems.add(packingNoteItem);
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteItems;
    }
	

	
	/**
     * Sets the employee on the given packing notes.
     * 
     * @throws ServerArchipelException
     * @see IPDPackingNote#updateEmployeeID(List, long)
     */
	@Override
	public void updateEmployeeID(List<Long> packingNoteIDs, long employeeID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String  sqlStatement = null;
        
        try
        {
            // The ID list is built into the SQL text, while employee, user and timestamp are bound
            // as the first three parameters.
            sqlStatement = "update PACKINGNOTE set EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " +
                           PersistenceDelegate.prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", packingNoteIDs, packingNoteIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, employeeID);
            stmt.setLong(index++, getSysUserID());
            // The index is not increased after the last parameter, since nothing follows it.
            stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
            
            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}
	
	/**
	 * @throws ServerArchipelException 
     * @see IPDPackingNote#blockOutscanForAllLinkedToCustomerPackingNote(long)
     */
    @Override
    public void blockOutscanForAllLinkedToCustomerPackingNote(long parentPackingNoteID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String  sqlStatement = null;
        
        try
        {
            // Sets the flag on every child note of the given bulk note, but not on the bulk note
            // itself, whose own ID equals its BULKPACKINGNOTE_ID.
            sqlStatement = "update PACKINGNOTE PN set PN.AVAILABLEFOROUTSCAN = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ? where PN.PACKINGNOTE_ID <> PN.BULKPACKINGNOTE_ID and PN.BULKPACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // booleans are stored as 1 or 0 in the DB
            stmt.setInt(index++, 1);
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, parentPackingNoteID);

            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    
    /**
	 * @throws ServerArchipelException 
     * @see IPDPackingNote#blockOutscanForCustomerPackingNote(long)
     */
    @Override
    public void blockOutscanForCustomerPackingNote(long childPackingNoteID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String  sqlStatement = null;
        
        try
        {
            // Updates the bulk note of the given child note, and only while its flag is still 0
            // and its origin is 16. If it is already set, or the child has no bulk note, no rows
            // change and no error is raised.
            sqlStatement = "update PACKINGNOTE PN\n" + 
                           "   set PN.AVAILABLEFOROUTSCAN = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" + 
                           " where PN.PACKINGNOTE_ID = \n" + 
                           "       (select PN1.BULKPACKINGNOTE_ID\n" + 
                           "          from PACKINGNOTE PN1\n" + 
                           "         where PN1.PACKINGNOTE_ID = ?)\n"+ 
                           " \t\t\tand PN.AVAILABLEFOROUTSCAN = ?\n" + 
                           "\t\t\t\tand PN.ORIGIN = ?";

            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // booleans are stored as 1 or 0 in the DB
            stmt.setInt(index++, 1);
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, childPackingNoteID);
            // The 0 and 16 fill the AVAILABLEFOROUTSCAN and ORIGIN conditions in that order.
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 16);
            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Function returns the bulk packing ID if a customer parent packingnote exists
     * @param packingNoteID the id of the packingnote for which we try to find the parent
     * @return the bulk packing note ID, -1 if there is none
     */
    @Override
    public long getPNLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String  sqlStatement = null;
        
        try
        {
            // A parent is returned only when it is another note of origin 16; a note that points
            // to itself as its bulk note gives -1.
            sqlStatement = "SELECT PN.BULKPACKINGNOTE_ID " +
                           "  FROM PACKINGNOTE PN " +
                           " WHERE PN.PACKINGNOTE_ID = ? " +
                           "   AND PN.BULKPACKINGNOTE_ID IS NOT NULL " +
                           "   AND PN.BULKPACKINGNOTE_ID = " +
                           "       (SELECT PN1.PACKINGNOTE_ID " +
                           "          FROM PACKINGNOTE PN1 " +
                           "         WHERE PN1.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID " +
                           "           AND PN1.ORIGIN = ? " +
                           "           AND PN1.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID )";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setInt(2, 16);
            rs = stmt.executeQuery();

            if(rs.next())
            {
                return rs.getLong(1);
            }
            
            return -1L;
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
            // A SQL error is treated like a missing parent, as long as the handler returns instead
            // of throwing.
            return -1L;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Check if exist at least one not invoiced weighing ticket line given customer and end date.
     * Condition: * end date may be null if empty, to just check if exist at least one line.
     * 			  * status cancelled excluded
     * 			  * invoice header id null included
     * 
     * @param customerId the customer id to be set at search condition 
     * @param wcId the weighing category id
     * @param endDate end date to be set at search condition
     * @param invoiceMethod for which there might exist unnvoiced bills
     * @return true if exist at least one valid weighing ticket line
     * @throws ServerArchipelException
     */
    @Override
    public boolean existsNotInvoicedDeliveryNote(long customerId, long wcId, Date endDate, int invoiceMethod) throws ServerArchipelException {
    	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {			
			String sqlStatement = "select wl.weighingticketline_id\r\n" + 
					"  from weighingticket wt, weighingticketline wl, status s\r\n" + 
					" where wt.customer_id = ?\r\n" + 
					"   and wt.status_id = s.status_id and s.code <> '40' " + (invoiceMethod != 2 &&
					                                                           invoiceMethod != 4 ? "" :
																			   " and wt.soilticket = 'Y'") + 
																			   (invoiceMethod == 3 ?
					                                                            " and wt.soilticket <> 'Y'" : "")+
																								(endDate != null ? "   and wt.weighingdate > ? " : "") + 
					"   and wl.weighingticket_id = wt.weighingticket_id\r\n" + 
					"   and wl.weighingcategory_id = ?\r\n" + 
					"   and wl.invoiceheader_id is null";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			if (endDate != null) {
				stmt.setDate(2, endDate);
			}
			// without an end date the weighing category is the second parameter
			stmt.setLong(endDate != null ? 3 : 2, wcId);
						
			rs = stmt.executeQuery();
			
			// One row is enough to answer, so further rows are not read.
			return rs.next();
			
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Checks whether a packing note of this distribution point, original delivery date, origin and
	 * plant department, not a clean room batch, already covers the standard delivery. It returns
	 * true on the first matching row and false on none or on a SQL error that does not throw.
	 */
	@Override
	public boolean isStandardDeliveryProcessedOnPackingNote(
	        long distributionPointID
	      , Date deliveryDate
	      , int origin
	      , long plantDepartmentID
	      , long bulkPackingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String  sqlStatement = null;
        
        try
        {
        	// The cancelled status ID is bound three times below, once for each place the query
        	// uses it.
        	long cancellStatusID = appServerCache.getStatusID("PN", "40", this.getSession().getLocale());
            sqlStatement = "select 1\r\n" + 
            		"  from PACKINGNOTE PN\r\n" + 
            		" where PN.DISTRIBUTIONPOINT_ID = ?\r\n" + 
            		"   and PN.ORIGINALDELIVERYDATE = ?\r\n" + 
            		"   and PN.ORIGIN = ?\r\n" + 
            		"   and PN.CLEANROOMBATCH = 'N'\r\n" + 
            		"   and PN.PLANTDEPARTMENT_ID = ?\r\n" + 
            		"   and (case\r\n" + 
            		"         when PN.STATUS_ID <> ? and exists\r\n" + 
            		"          (select 1\r\n" + 
            		"                 from PACKINGNOTELINE PNL\r\n" + 
            		"                where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
            		"                  and (PNL.STANDARDAMOUNT > 0 or\r\n" + 
            		"                      PN.STANDARDDELIVERYINCLUDED = 1)) then\r\n" + 
            		"          1\r\n" + 
            		"         when PN.STATUS_ID = ? and PN.SEQUENCENUMBER = ? and\r\n" + 
            		"              PN.STANDARDDELIVERYINCLUDED > 0 then\r\n" + 
            		"          1\r\n" + 
            		"         when (exists (select 1\r\n" + 
            		"                         from PACKINGNOTE PKNT\r\n" + 
            		"                        where PKNT.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" + 
            		"                          and PKNT.STATUS_ID <> ?) and exists\r\n" + 
            		"               (select 1\r\n" + 
            		"                  from PACKINGNOTELINE PNL\r\n" + 
            		"                 where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
            		"                   and (PNL.STANDARDAMOUNT > 0 or\r\n" + 
            		"                       PN.STANDARDDELIVERYINCLUDED = 1))) then\r\n" + 
            		"          1\r\n" + 
            		"         else\r\n" + 
            		"          0\r\n" + 
            		"       end) = 1";
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setDate(index++, deliveryDate);
            stmt.setInt(index++, origin);
            stmt.setLong(index++, plantDepartmentID);
            stmt.setLong(index++, cancellStatusID);
            stmt.setLong(index++, cancellStatusID);
            // Sequence number 2 takes part only in the second CASE branch, for cancelled notes
            // that still include a standard delivery.
            stmt.setByte(index++, (byte) 2);
            stmt.setLong(index++, cancellStatusID);
            rs = stmt.executeQuery();
            // Resetting the index here has no effect on the result.
            index = 1;
            return rs.next();
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
		return false;	
	}

	
}

package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteMinInfoDTO;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.inwatec.DTOArticle;
import obvatia.dto.inwatec.DTOPriorityListResponse;
import obvatia.dto.tla.TLAContainerDetailsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

	private IPDPlant pdPlant;

	@Override
	public void updatePackingNotesLinkedToContainerAndTruckLoadNotStarted(long containerID, long routeControlID) throws ServerArchipelException {

		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		ResultSet rs			= null;
		int index				= 1;
    	
        try {
	    
        	// Sets the truck load stamp on status-30 notes of this route that contain the
        	// container and have not been loaded yet. It does this only when all of the note's
        	// containers are in stay (2, 61).
        	sqlStatement = 
        			" update PACKINGNOTE PN"   
        		+	"    set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ?"
        		
        		+	"  where PN.PACKINGNOTE_ID in"
	       		+	"        (select PN.PACKINGNOTE_ID"
	       		+	"           from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, STATUS S"
	       		+	"          where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
	       		+	"            and PNC.CONTAINER_ID = ?"
	       		+	"            and PN.TRUCKLOADTIMESTAMP is null"
				+	"            and PN.STATUS_ID = S.STATUS_ID"
				+	"            and S.CODE = ?"
				+	"            and PN.ROUTECONTROL_ID = ?)"				
	       		
	       		+	"    and not exists (select C.CONTAINER_ID"
	       		+	"           from PACKINGNOTECONTAINER PNC, CONTAINER C"
	       		+	"          where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
	       		+	"            and PNC.CONTAINER_ID = C.CONTAINER_ID"
				+	"            and C.STAY_ID <> ?) "
	       		;
        	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        stmt.setLong(index++, containerID);
	        stmt.setString(index++, "30");
			stmt.setLong(index++, routeControlID);
	       	// A status code of "30" and a stay of (2, 61) select which notes count as ready to
	       	// stamp.
	       	stmt.setLong(index++, appServerCache.getStayID(2, 61, getSession().getLocale()));
			
			stmt.execute();
        }
        
        catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
        finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updatePackingNotesTruckLoad(long packingNoteID) throws ServerArchipelException {

		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		ResultSet rs			= null;
		int index				= 1;
    	
        try {
	    
        	// The "is null" guard keeps the first load time. Calling this again on a note that is
        	// already loaded changes nothing.
        	sqlStatement = 
        			" update PACKINGNOTE PN " 
        		+	"    set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ? "
				+	"  where PN.PACKINGNOTE_ID = ? "
	       		+	"\t\t and PN.TRUCKLOADTIMESTAMP is null "
        		
	       		;
        	
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSession().getSysUserProfile().getID());
	        
	        stmt.setLong(index++, packingNoteID);
			
			stmt.execute();
        }
        
        catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
        finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public int getNumberOfTotalContainersForTLA(long noteNumber) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		ResultSet rs			= null;

		try {
			
			sqlStatement = 
			  "select count(PNC.CONTAINER_ID)\r\n"
			+ "  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n"
			+ " where PN.NOTENUMBER = ?\r\n"
			+ "\t\tand PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n"
			+ "    and PNC.CONTAINER_ID is not null\r\n"
			;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, noteNumber);
		
			rs = stmt.executeQuery();
			
			// A count query always returns one row, so this branch is not reached in practice. A
			// note number with no containers gives 0, not 1.
			if (rs.next() == false) {
				return 1;
			}
			else {
				return rs.getInt(1);
			}
		}
		
	    catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	    finally {
			DbUtils.close(rs, stmt);
		}
	    
	    // Reached only after ExceptionHandlerServer.handle returns instead of throwing.
	    return 0;
	}
	
	@Override
	public int updatePackingNotesThatHaveOnlyThisContainerLeftToOutscan(long containerID, long routeControlID) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		String sqlStatement		= null;
		int index				= 1;
		
		try {
	        
	        // Stamps the notes on this route that contain the container and have exactly one
	        // container at stay (2, 20). That remaining container is the one being outscanned.
	        sqlStatement = 
	        		  " update PACKINGNOTE PN\r\n"
					
					+ "   set PN.TRUCKLOADTIMESTAMP = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?, PN.TRUCKLOADEDBY = ?\r\n"
					
					+ " where PN.PACKINGNOTE_ID in\r\n"
		
					+ "       (select PN1.PACKINGNOTE_ID\r\n"
					+ "          from PACKINGNOTE PN1\r\n"
					
					+ "          join (select PNC.PACKINGNOTE_ID as PNID,\r\n"
					+ "                      count(PNC.PACKINGNOTE_ID) as NUMBER_CONTAINERS\r\n"
		
					+ "                 from PACKINGNOTECONTAINER PNC\r\n"
					+ "                 join CONTAINER C\r\n"
					+ "                   on C.CONTAINER_ID = PNC.CONTAINER_ID\r\n"
					+ "                  and C.STAY_ID = ?\r\n"
					+ "                where PNC.PACKINGNOTE_ID in\r\n"
					
					+ "                      (select PNC1.PACKINGNOTE_ID\r\n"
					+ "                         from PACKINGNOTECONTAINER PNC1\r\n"
					+ "                         join PACKINGNOTE PN2\r\n"
					+ "                           on PN2.PACKINGNOTE_ID = PNC1.PACKINGNOTE_ID\r\n"
					+ "                          and PN2.ROUTECONTROL_ID = ?\r\n"
					+ "                        where PNC1.CONTAINER_ID = ?)\r\n"
					+ "                group by PNC.PACKINGNOTE_ID) SEL\r\n"
		
					+ "            on SEL.PNID = PN1.PACKINGNOTE_ID\r\n"
					+ "         where SEL.NUMBER_CONTAINERS = 1)"
		     ;
	                 	    
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, getSysUserID());
	        
	       	// Bind order must follow the placeholders: the stay first, then the route, then the
	       	// container.
	       	stmt.setLong(index++, appServerCache.getStayID(2, 20, getSession().getLocale()));
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, containerID);
			
	        // Returns the number of notes stamped. After a handled exception it returns 0.
	        return stmt.executeUpdate();
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(stmt);	
	    }
	    
		return 0;
	}
	
	@Override
	public List<TLAContainerDetailsDTO> getContainerDetailsForTLA(long routeControlID, long customerID, boolean hasKNT) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		List<TLAContainerDetailsDTO> containerDetailList = new ArrayList<TLAContainerDetailsDTO>();
		String sqlStatement;
		int index				= 1;
		
		try {
			
			// The SQL depends on hasKNT. When hasKNT is true, the statement has five extra
			// placeholders, bound below in the order the SQL expects them.
			sqlStatement = getContainerDetailsSQL(hasKNT);
				 	    
			stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	        stmt.setLong(index++, pdPlant.getLanguageFromPlantID(getSession().getCurrentBusinessUnit().getPlant().getID()).getID());
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, customerID);
	       	// Only notes with status "40" are included in the first part of the container query.
	       	stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
	       	if (hasKNT) {
	       		stmt.setLong(index++, getSession().getCurrentLanguage().getID());
	       		stmt.setLong(index++, pdPlant.getLanguageFromPlantID(getSession().getCurrentBusinessUnit().getPlant().getID()).getID());
	       		// Locale.getDefault() is used here, while the other cache lookups in this class
	       		// use the session locale.
	       		stmt.setLong(index++, appServerCache.getStayID(2, 61, Locale.getDefault()));
	       		stmt.setLong(index++, routeControlID);
		        stmt.setLong(index++, customerID);
	       	}
	        
	        rs = stmt.executeQuery();
			
			while (rs.next()) {
				index 											= 1;
				TLAContainerDetailsDTO containerDetails	= new TLAContainerDetailsDTO();
				containerDetails.setDeliveryNoteNr		(rs.getString(index++));
				containerDetails.setContainerID			(rs.getString(index++));
				containerDetails.setContainerType		(rs.getString(index++));
				containerDetails.setPackingDepartment	(rs.getString(index++));
				// A loaded flag is true only for the exact value "Y". Null or any other value
				// gives false.
				containerDetails.setLoaded				("Y".equals(rs.getString(index++)));
				containerDetailList.add(containerDetails);
			}
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return containerDetailList;
	}

	@Override
	public PackingNote getPackingNoteForUniqueCurtain(UniqueCurtain uniqueCurtain) throws ServerArchipelException { 
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		String sqlStatement;
		
		try {
			
			sqlStatement = 
					  "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.SYSTEMUSER_ID, PN.TIMESTAMP\r\n"
					+ "  from PACKINGNOTE PN\r\n"
					+ " where PN.ORIGIN = ?\r\n"
					+ "   and PN.DISTRIBUTIONPOINT_ID = ?\r\n"
					+ "   and PN.PROCESSBUSINESSUNIT_ID = ?\r\n"
					+ "   and PN.STATUS_ID = ?\r\n"
					+ "   and TRUNC(PN.PRODUCTIONDATE) = TRUNC(sysdate)\r\n"
					+ " order by PN.PACKINGNOTE_ID desc";
				 	    
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				
				// Origin 17 is fixed for both unique-curtain lookups.
				stmt.setInt(index++, 	17);
		        stmt.setLong(index++, 	uniqueCurtain.getDistributionPoint().getID());
				stmt.setLong(index++, 	uniqueCurtain.getBusinessUnit().getID());
				stmt.setLong(index++, 	appServerCache.getStatusID("PN", "20", getSession().getLocale()));
		        
		        rs = stmt.executeQuery();
				
				if (rs.next()) {
					index = 1;
					PackingNote pn = new PackingNote(rs.getLong(index++));
					pn.setNoteNumber(rs.getLong	(index++));
					pn.setSystemUserID(rs.getLong(index++));
					pn.setTimestamp(rs.getTimestamp(index));
					return pn;
				}
				else return null;
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return null;		
	}
	

	@Override
	public PackingNoteMinInfoDTO getPackingNoteForRegisterUniqueCurtainScan(UniqueCurtain uniqueCurtain) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		String sqlStatement;
		
		try {
			
			sqlStatement = 
				  "select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PN.DELIVERYDATE "
				+ "  from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC"
				+ " where PN.ORIGIN = ? "
				+ "   and PN.DISTRIBUTIONPOINT_ID = ? "
				+ "   and PN.PROCESSBUSINESSUNIT_ID = ? "
				+ "   and PN.STATUS_ID = ? "
				+ "   and TRUNC(PN.PRODUCTIONDATE) >= TRUNC(sysdate) "
				+ "   and PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID "
				+ "   and PNC.UNIQUECURTAIN_ID = ? "
				+ " order by PN.PACKINGNOTE_ID desc "
			;
				 	    
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				
				stmt.setInt(index++, 	17);
		        stmt.setLong(index++, 	uniqueCurtain.getDistributionPoint().getID());
				stmt.setLong(index++, 	uniqueCurtain.getBusinessUnit().getID());
				stmt.setLong(index++, 	appServerCache.getStatusID("PN", "20", getSession().getLocale()));
				stmt.setLong(index++, 	uniqueCurtain.getID());
		        
		        rs = stmt.executeQuery();
				
				// Only the first row is used, which is the note with the highest ID. A curtain
				// linked to several notes yields that one.
				if (rs.next()) {
					index = 1;
					PackingNoteMinInfoDTO pn = new PackingNoteMinInfoDTO();
					pn.setPackingNoteID(rs.getLong	(index++));
					pn.setNoteNumber(rs.getLong	(index++));
					pn.setDeliveryDate(rs.getDate	(index));
					return pn;
				}
				else return null;
	    }
		
	    catch (Exception ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return null;		
	}
	
	
	
	@Override
	public DTOPriorityListResponse getPackingPriorityList(long plantDepartmentID, long languageID) throws ServerArchipelException {
		
		Connection con 			= Transaction.getConnection();
		PreparedStatement stmt	= null;
		ResultSet rs			= null;
		String sqlStatement;
		DTOPriorityListResponse response = new DTOPriorityListResponse();
		
		try {
			
			sqlStatement = 
				     "with ROUTEINFO as\r\n" + 
				     " (select RT.ROUTE_ID, RT.ROUTENUMBER, RT.DESCRIPTION from ROUTE RT),\r\n" + 
				     "SIZEINFO as\r\n" + 
				     " (select SZ.SIZEDEFINITION_ID, SZ.CODE, SZD.DESCRIPTION\r\n" + 
				     "    from SIZEDEFINITION SZ\r\n" + 
				     "    left outer join SIZEDEFINITION_DESC SZD\r\n" + 
				     "      on SZ.SIZEDEFINITION_ID = SZD.SIZEDEFINITION_ID\r\n" + 
				     "     and SZD.LANGUAGE_ID = ?),\r\n" + 
				     "FMINFO as\r\n" + 
				     " (select FMD.FINISHINGMETHOD_ID, FMD.DESCRIPTION\r\n" + 
				     "    from FINISHINGMETHOD_DESC FMD\r\n" + 
				     "   where FMD.LANGUAGE_ID = ?),\r\n" + 
				     "TRANSPORTARTICLEINFO as\r\n" + 
				     " (select TAD.TRANSPORTARTICLE_ID, TAD.DESCRIPTION\r\n" + 
				     "    from TRANSPORTARTICLE_DESC TAD\r\n" + 
				     "   where TAD.LANGUAGE_ID = ?)\r\n" + 
				     "select PN.NOTENUMBER,\r\n" + 
				     "       TO_CHAR(PN.PRODUCTIONDATE, 'YYYY-MM-DD'),\r\n" + 
				     "       COALESCE(TO_CHAR(PN.DEADLINE, 'HH24:MI:SS'), ' '),\r\n" + 
				     "       TO_CHAR(PN.CREATIONTIMESTAMP, 'YYYY-MM-DD HH24:MI:SS'),\r\n" + 
				     "       C.CUSTOMERNUMBER,\r\n" + 
				     "       C.NAME,\r\n" + 
				     "       C.LINENREDUCEFACTOR,\r\n" + 
				     "       DT.DEPARTMENTNUMBER,\r\n" + 
				     "       DT.DESCRIPTION,\r\n" + 
				     "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" + 
				     "       DP.DESCRIPTION,\r\n" + 
				     "       ROUTEINFO.ROUTENUMBER,\r\n" + 
				     "       ROUTEINFO.DESCRIPTION,\r\n" + 
				     "       PN.DAYNUMBER,\r\n" + 
				     "       COALESCE(PN.STOPNUMBER, 0),\r\n" + 
				     "       TCI.DESCRIPTION,\r\n" + 
				     "       COALESCE(TO_CHAR(PN.REFERENCENUMBER), ' '),\r\n" + 
				     "\t\t\t\tSD.COMBINEDTRANSPORTATIONNR,\r\n" + 
				     "       P.CODE,\r\n" + 
				     "       COALESCE((select PD.DESCRIPTION\r\n" + 
				     "                  from PRODUCT_DESC PD\r\n" + 
				     "                 where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				     "                   and PD.LANGUAGE_ID = ?),\r\n" + 
				     "                ' '),\r\n" + 
				     "       COALESCE(SIZEINFO.CODE, ' '),\r\n" + 
				     "       COALESCE(SIZEINFO.DESCRIPTION, ' '),\r\n" + 
				     "       COALESCE(FMINFO.DESCRIPTION, ' '),\r\n" + 
				     "       PNL.TOBEDELIVEREDAMOUNT,\r\n" + 
				     "       PNL.DELIVEREDAMOUNT / (case\r\n" + 
				     "         when P.PACKINGAMOUNT > 0 then\r\n" + 
				     "          P.PACKINGAMOUNT\r\n" + 
				     "         else\r\n" + 
				     "          1\r\n" + 
				     "       end) as STACKQTY,\r\n" + 
				     "       P.THEORETICALWEIGHT,\r\n" + 
				     "       P.PACKINGAMOUNT * (case\r\n" + 
				     "         when P.THEORETICALWEIGHT > 0 then\r\n" + 
				     "          P.THEORETICALWEIGHT\r\n" + 
				     "         else\r\n" + 
				     "          1\r\n" + 
				     "       end) as STACKWEIGHT\r\n" + 
				     "  from PACKINGNOTE PN\r\n" + 
				     "  join DISTRIBUTIONPOINT DP\r\n" + 
				     "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
				     "  join DEPARTMENT DT\r\n" + 
				     "    on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\r\n" + 
				     "  join CUSTOMER C\r\n" + 
				     "    on DT.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
				     "  join TRANSPORTARTICLEINFO TCI\r\n" + 
				     "    on PN.TRANSPORTARTICLE_ID = TCI.TRANSPORTARTICLE_ID\r\n" + 
				     "  left outer join ROUTEINFO\r\n" + 
				     "    on PN.ROUTE_ID = ROUTEINFO.ROUTE_ID\r\n" + 
				     "  left outer join PACKINGNOTELINE PNL\r\n" + 
				     "    on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				     "  left outer join FMINFO\r\n" + 
				     "    on PNL.FINISHINGMETHOD_ID = FMINFO.FINISHINGMETHOD_ID\r\n" + 
				     "  left outer join PRODUCT P\r\n" + 
				     "    on PNL.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
				     "  left outer join SIZEINFO\r\n" + 
				     "    on PNL.SIZEDEFINITION_ID = SIZEINFO.SIZEDEFINITION_ID\r\n" + 
				     "  left outer join STANDARDDELIVERY SD\r\n" + 
				     "    on SD.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" + 
				     " where PN.EXPORTED = ?\r\n" + 
				     "   and PN.STATUS_ID in (?, ?)\r\n" + 
				     "   and PN.PLANTDEPARTMENT_ID = ?\r\n" + 
				     " order by PN.PRODUCTIONDATE  asc,\r\n" + 
				     "          PN.DEADLINE        asc,\r\n" + 
				     "          PN.NOTENUMBER      asc,\r\n" + 
				     "          P.PACKINGSEQUENCE  asc,\r\n" + 
				     "          STACKWEIGHT        desc,\r\n" + 
				     "          P.CODE             asc,\r\n" + 
				     "          SIZEINFO.CODE      asc,\r\n" + 
				     "          FMINFO.DESCRIPTION asc"
			;
				 	    
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				
				// The first four placeholders are the language for SIZEINFO, FMINFO,
				// TRANSPORTARTICLEINFO and the product description subquery, in that order. All
				// four get the same languageID.
				for (int i = 0; i < 4; i++) stmt.setLong(index++, languageID);
				// Only notes not yet exported are listed, limited to status "10" or "60".
				stmt.setString(index++, "N");
		        stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
		        stmt.setLong(index++, appServerCache.getStatusID("PN", "60", getSession().getLocale()));
				stmt.setLong(index++, 	plantDepartmentID);
		        
				long 					previousNoteNumber = 0L;
				long 					currentNoteNumber  = 0L;
				obvatia.dto.inwatec.DTOPackingNote pn = new obvatia.dto.inwatec.DTOPackingNote();
				
				rs = stmt.executeQuery();
				
				// Rows come sorted by note number first, so all lines of one note arrive together.
				// A new DTO is started only when the number changes. Because previousNoteNumber
				// starts at 0, a note numbered 0 would be attached to the first DTO created before
				// the loop and would never be added to the response.
				while (rs.next()) {
					index 		= 1;
					currentNoteNumber = rs.getLong(index++);
					// Header fields are read only once per note. They are taken from the first row
					// of that note.
					if (currentNoteNumber != previousNoteNumber) {
						pn = new obvatia.dto.inwatec.DTOPackingNote();
						pn.setPackingNoteNumber(currentNoteNumber);
						pn.setProductionDate(rs.getString(index++));
						pn.setPackingDeadline(rs.getString(index++));
						pn.setPnCreationTimestamp(rs.getString(index++));
						pn.setCustomerNumber(rs.getLong(index++));
						pn.setCustomerName(rs.getString(index++));
						pn.setCustomerSmoothPrio(rs.getInt(index++));
						pn.setDepartmentNumber(rs.getLong(index++));
						pn.setDepartmentDesc(rs.getString(index++));
						pn.setConsumptionPointNumber(rs.getLong(index++));
						pn.setConsumptionPointDesc(rs.getString(index++));
						pn.setRouteNumber(rs.getLong(index++));
						pn.setRouteDesc(rs.getString(index++));
						pn.setRouteDrivingDay(rs.getInt(index++));
						pn.setRouteStopNumber(rs.getLong(index++));
						pn.setCarttype(rs.getString(index++));
						pn.setOrderReferece(rs.getString(index++));
						pn.setCombinedTransportNr(rs.getInt(index++));
						response.getNotes().add(pn);
						previousNoteNumber = currentNoteNumber;
					}
					// same note as the previous row: skip its header columns
					else index = index + 17;
					// The product columns come from a left outer join, so a note with no lines
					// still produces one row, with a null product code. That note is returned with
					// an empty article list.
					String productCode = rs.getString(index++);
					if (productCode != null && !productCode.isEmpty()) {
						DTOArticle article = new DTOArticle();
						article.setProductCode(productCode);
						article.setProductDesc(rs.getString(index++));
						article.setSizeCode(rs.getString(index++));
						article.setSizeDesc(rs.getString(index++));
						article.setFinishingMethodDesc(rs.getString(index++));
						// STACKQTY is the delivered amount divided by the packing amount, and a
						// packing amount of 0 or less counts as 1. For example, 25 delivered with
						// a packing amount of 10 gives 2.5, which getInt returns as 2.
						article.setToBePackedQty(rs.getInt(index++));
						article.setStackQty(rs.getInt(index++));
						// STACKWEIGHT is the packing amount times the theoretical weight, and a
						// weight of 0 or less counts as 1. So a packing amount of 10 with no
						// weight gives 10. This value also sorts lines within a note, heaviest
						// first.
						article.setProductWeight(rs.getDouble(index++));
						article.setStackWeight(rs.getDouble(index));
						pn.getArticles().add(article);
					}
				}
	    }
		
	    catch (SQLException ex) {
	      ExceptionHandlerServer.handle(ex);
	    }
	    finally {
	    	DbUtils.close(rs, stmt);	
	    }
	    
		return response;		
	}
}

package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote 
	extends PersistenceDelegate<PackingNote> 
	implements IPDPackingNote 
{



    private IPDWorkOrder pdWorkOrder;

	private IPDEmployee pdEmployee;

	public void loadPackingNoteFromRS(int index, ResultSet rs, PackingNote packingNote) 
		throws SQLException, ServerArchipelException 
	{
        // Columns are read strictly by position from index onward, so the SELECT that feeds this
        // method must list them in exactly this order. Adding or removing a column shifts every
        // later read.
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setEmployee(null);
        } else {
            packingNote.setEmployee(new Employee(id));
        }
        
		packingNote.setNoteNumber(rs.getLong(index++));
		packingNote.setProductionDate(rs.getDate(index++));
		packingNote.setDeliveryDate(rs.getDate(index++));
		packingNote.setStatus(new Status(rs.getLong(index++))); 
		packingNote.setRemark(rs.getString(index++));
		packingNote.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		packingNote.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
		packingNote.setPlantDepartment(new PlantDepartment(rs.getLong(index++)));
		packingNote.setTransportArticle(new TransportArticle(rs.getLong(index++)));
		packingNote.setSystemUserID(rs.getLong(index++));
		packingNote.setProcessBU(new BusinessUnit(rs.getLong(index++)));
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setRoute(null);
        } else {
            packingNote.setRoute(new Route(id));
        }
		packingNote.setTimestamp(rs.getTimestamp(index++));	
		packingNote.setCleanReturn("Y".equals(rs.getString(index++)));
		packingNote.setSequenceNumber(rs.getByte(index++));
		packingNote.setDeadline(rs.getTime(index++));
		packingNote.setOccupancy(rs.getShort(index++));
		packingNote.setInvoiceBU(new BusinessUnit(rs.getLong(index++)));
        
        // A null consignment note is stored as -999. loadDetails looks up the consignment note
        // whenever the id is not 0, so -999 passes that check and the lookup runs with -999.
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setConsignmentNoteID(-999L);
        } else {
            packingNote.setConsignmentNoteID(id);
        }
        
        packingNote.setOrigin(rs.getInt(index++));

        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setRouteControl(null);
        } else {
            packingNote.setRouteControl(new RouteControl(id));
        }
		packingNote.setOriginalDate(rs.getDate(index++));
        packingNote.setInvoiceStatus(rs.getInt(index++));
		packingNote.setEndDateForUse(rs.getDate(index++));
		packingNote.setStopNumber(rs.getInt(index++));
		packingNote.setDayNumber(rs.getInt(index++));
		packingNote.setCorrectedNoteNumber(rs.getLong(index++));
		packingNote.setCreationTimestamp(rs.getTimestamp(index++));
		packingNote.setReferenceNumber(rs.getString(index++));
		packingNote.setReturnDateLoan(rs.getDate(index++));

        long idStop = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setStop(null);
        } else {
            packingNote.setStop(new Stop(idStop));
        }
		
		packingNote.setStraightEvenReturn("Y"
				.equals(rs.getString(index++)));
		packingNote.setNoOfGarmentsInLocker(rs.getInt(index++));
		packingNote.setNoOfLockers(rs.getInt(index++));
		// A null bulk packing note id becomes -1. A stored 0 stays 0, so -1 is the marker for "no
		// bulk note".
		packingNote.setBulkPackingNoteID(rs.getLong(index++));
		if (rs.wasNull())
			packingNote.setBulkPackingNoteID(-1);
        long idfreeOfChargeReason = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setFreeOfChargeReason(null);
        } else {
            packingNote.setFreeOfChargeReason(new ReasonCode(idfreeOfChargeReason));
        }

		long idWeighingTicket = rs.getLong(index++);
		if (rs.wasNull()) {
			packingNote.setWeighingTicket(null);
		} else {
			packingNote.setWeighingTicket(new WeighingTicket(idWeighingTicket));
		}
		
		packingNote.setTotalAmount(rs.getDouble(index++));
		packingNote.setTotalAmountExcludingVat(rs.getDouble(index++));
		packingNote.setPricesCalculated("Y"
				.equals(rs.getString(index++)));
		packingNote.setShowOnInvoiceAppendix("Y"
				.equals(rs.getString(index++)));
		packingNote.setDeliveryRemark("Y"
				.equals(rs.getString(index++)));
		packingNote.setExported("Y"
				.equals(rs.getString(index++)));
		packingNote.setFinishedPacking(rs.getInt(index++));
		packingNote.setPickListPrinted("Y"
				.equals(rs.getString(index++)));
		packingNote.setNumberOfColli(rs.getLong(index++));
		packingNote.setEmailStatus(rs.getInt(index++));
		packingNote.setEmailMayBeSent("Y"
				.equals(rs.getString(index++)));
		packingNote.setSigned("Y"
				.equals(rs.getString(index++)));
		long idInternalBU = rs.getLong(index++);
		if(!rs.wasNull()){
			packingNote.setInternalProcessingBU(new BusinessUnit(idInternalBU));
		} else {
			packingNote.setInternalProcessingBU(null);
		}
		packingNote.setProcessedTimestamp(rs.getTimestamp(index++));
		packingNote.setProcessedBySystemUserID(rs.getLong(index++));
		packingNote.setCreationSystemUserID(rs.getLong(index++));

		long idSalesNote = rs.getLong(index++);
		if(!rs.wasNull()){
			packingNote.setSalesNote(new WorkOrder(idSalesNote));
		} else {
			packingNote.setSalesNote(null);
		}
		
		packingNote.setParcelTraceCode(rs.getString(index++));
		packingNote.setCalculateTransportCosts("Y"
				.equals(rs.getString(index++)));
        // A null correction note id is stored as -999, the same marker used for the consignment
        // note id.
        id = rs.getLong(index++);
        if (rs.wasNull()) {
            packingNote.setCorrectionForNoteID(-999L);
        } else {
            packingNote.setCorrectionForNoteID(id);
        }
        // Only the numeric value 1 counts as true here. The other flags in this row use the string
        // "Y".
        packingNote.setCorrectConsignmentNote(1 == rs.getLong(index++));
		packingNote.setPnRemark(rs.getString(index++));
		packingNote.setLoadSequenceNr(rs.getInt(index++));
		// Unlike the other nullable references, a null workstation leaves the existing value on
		// the object untouched.
		long idWS = rs.getLong(index++);
		if (!rs.wasNull()) {
			packingNote.setInProcessAtWorkStation(new Workstation(idWS));
		}
		long idCorrReasonCode = rs.getLong(index++);
		if (!rs.wasNull()) {
			packingNote.setCorrectionReasonCode(new ReasonCode(idCorrReasonCode));
		} else {
			packingNote.setCorrectionReasonCode(null);
		}
		packingNote.setReduceFactor(rs.getInt(index++));
		long idDeliveryNoteRemark= rs.getLong(index++);
		if (!rs.wasNull()) {
			packingNote.setDeliveryNoteRemark(new DeliveryNoteRemark(idDeliveryNoteRemark));
		} else {
			packingNote.setDeliveryNoteRemark(null);
		}
		packingNote.setCleanroomBatch("Y".equals(rs.getString(index++)));
		packingNote.setAvailableForOutscan(rs.getInt(index++));
		
		long employeeID = rs.getLong(index++);
		if(!rs.wasNull()) {
			// Unlike the other references, this one triggers a lookup through pdEmployee for every
			// row read, so loading many notes issues one extra query per parked note.
			packingNote.setParkedByEmployee(pdEmployee.getEmployeeNameNumberDate(employeeID));
		} else {
			packingNote.setParkedByEmployee(null);
		}
		packingNote.setTruckLoadTimestamp(rs.getTimestamp(index++));
		// A null truckLoadedBy leaves the previous value on the object in place.
		long truckLoadedBy = rs.getLong(index++);
		if(!rs.wasNull()) {
			packingNote.setTruckLoadedBy(truckLoadedBy);
		}

    }


	
	/**
	 * This method assumes the distribution point, department and customer are all set. A null
	 * anywhere in that chain throws before any later detail is loaded.
	 */
	@Override
    public void loadDetails(PackingNote obj)
        throws ServerArchipelException
    {
		PackingNote pn = (PackingNote) obj;		
		genericLoadInfo(pn.getStatus());

		genericLoadInfo(pn.getDistributionPoint());
		genericLoadInfo(pn.getDistributionPoint().getDepartment());
		genericLoadInfo(pn.getDistributionPoint().getDepartment().getCustomer());
		genericLoadInfo(pn.getDistributionPoint().getDepartment().getCustomer().getLanguage());
        pn.setSignatureRequired(pn.getDistributionPoint().getDepartment().getCustomer().isSignatureRequired());

		genericLoadInfo(pn.getDeliveryPoint());
		
		genericLoadInfo(pn.getPlantDepartment());
		genericLoadInfo(pn.getTransportArticle());
        if (pn.getEmployee() != null) {
            genericLoadInfo(pn.getEmployee());
        }
		genericLoadInfo(pn.getInvoiceBU());
		genericLoadInfo(pn.getProcessBU());
		if (pn.getRoute() != null) {
            genericLoadInfo(pn.getRoute());
        }
		if (pn.getRouteControl() != null) {
            genericLoadInfo(pn.getRouteControl());
        }
        if (pn.getConsignmentNoteID() != 0) {
            ConsignmentNote cn = getConsignmentNoteNumberAndEmailStatus(pn.getConsignmentNoteID());
            if (cn != null) {
                pn.setConsignmentNoteNr(cn.getNoteNumber());
                pn.setConsNoteEmailStatus(cn.getEmailStatus());
            }
        }

        if (pn.getWeighingTicket() != null) {
            genericLoadInfo(pn.getWeighingTicket());
        }

		pn.setAllPNContainers(genericLoadAll(pn.getID(),PackingNoteContainer.class));
		// The list returned has this layout: index 0 is the count of distinct invoice headers, and
		// index 1 is the highest invoice number, or -999 if there is none. It is null if the count
		// query returned no row.
		ArrayList invoiceNumbers = getInvoiceNumberForPackingNote(pn.getID());

		if (invoiceNumbers!=null){
			// The casts depend on getInvoiceNumberForPackingNote adding an Integer first and a
			// Long second. If the second query returns no row, the list has only one element and
			// get(1) throws.
			pn.setNoOfInvoiceHeaderIds((Integer)invoiceNumbers.get(0));
			pn.setMaxInvoiceNumber((Long)invoiceNumbers.get(1));
		}

		if (pn.getInternalProcessingBU() != null) {
			genericLoadInfo(pn.getInternalProcessingBU());
		}
		
		if(pn.getSalesNote() != null) {
			pdWorkOrder.loadWorkOrderMinimalInfo(pn.getSalesNote());
		}
		
		if(pn.getFreeOfChargeReason() != null) {
            genericLoadInfo(pn.getFreeOfChargeReason());
		}

		if(pn.getCorrectionReasonCode() != null) {
            genericLoadInfo(pn.getCorrectionReasonCode());
		}
        
        if(hasCustomerPackingNote()) {
            boolean isLinkedNote = isLinkedToCustomerPackingNote(pn.getID());
            if(isLinkedNote) {
                pn.setLinkedNote(isLinkedNote);
            }
            // Origin 16 combined with status code "40" selects notes that get the extra check for
            // processed linked notes. The same code "40" is looked up as the cancelled status in
            // loadWithLock.
            if (pn.getOrigin() == 16 
                    && pn.getStatus().getCode().equals("40")) {

                boolean isCustomerPNWithProcessedLinkedNotes = isCustomerPNWithProcessedLinkedNotes(pn.getID());
                if(isCustomerPNWithProcessedLinkedNotes) {
                    pn.setCustomerPNWithProcessedLinkedNotes(isCustomerPNWithProcessedLinkedNotes);
                }
            }
        }

		if(pn.getDeliveryNoteRemark() != null) {
			genericLoadInfo(pn.getDeliveryNoteRemark());
		}

		pn.setAllPackingNoteLines(genericLoadAll(pn.getID(), PackingNoteLine.class));

		// refresh the cached instance with the freshly loaded details
		if (Transaction.isCaching()&&ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(pn)){
            ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).removeFromCache(pn);
            ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(pn);
        }
        
    }

	
	



	
	@Override
	public PackingNote loadInfoForOrderForm(long packingNoteId) 
		throws ServerArchipelException 
	{
		PackingNote pn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = Transaction.getConnection();
		
		try {
			String sqlStatement;

			sqlStatement = "SELECT n.packingnote_id, n.deliverydate, n.notenumber, n.referencenumber \n"
					+ "       , n.route_id, r.routenumber, r.description \n"
					+ "       , n.stop_id, s.routestop_id, rs.route_id \n"
					+ "       , n.distributionpoint_id, dip.distributionpointnumber \n"
					+ "       , dip.department_id, d.departmentnumber \n"
					+ "       , d.customer_id \n"
					+ "       , n.processbusinessunit_id, n.deliverypoint_id \n"
					+ "FROM packingnote n LEFT OUTER JOIN route r ON n.route_id = r.route_id \n"
					+ "     LEFT OUTER JOIN (STOP s LEFT OUTER JOIN routestop rs ON s.routestop_id = rs.routestop_id) \n"
					+ "     ON s.stop_id = n.stop_id \n"
					+ "     , distributionpoint dip, department d, customer c \n"
					+ "WHERE n.distributionpoint_id = dip.distributionpoint_id \n"
					+ "      AND dip.department_id = d.department_id \n"
					+ "      AND d.customer_id = c.customer_id \n"
					+ "      AND n.packingnote_id = ? \n "
					 ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteId);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				int idx = 1;
				pn = new PackingNote(rs.getLong(idx++));
				pn.setDeliveryDate(rs.getDate(idx++));
				pn.setNoteNumber(rs.getLong(idx++));
				pn.setReferenceNumber(rs.getString(idx++));
				long id = 0;
				// route first, then stop; skipped columns keep idx in step
				id = rs.getLong(idx++);
		 		// When the route is null, its number and description columns are skipped by hand
		 		// so that idx still points at n.stop_id.
		 		if (!rs.wasNull()) {
		 			pn.setRoute(new Route (id));
	                pn.getRoute().setRouteNumber(rs.getInt(idx++));
	                pn.getRoute().setDescription(rs.getString(idx++));
	        	} else {
	        		pn.setRoute(null);
	        		idx++;
	        		idx++;
	        	}

	    		id = rs.getLong(idx++);
	    		// A null stop skips two columns, routestop_id and its route_id. A stop without a
	    		// route stop skips one column. Either way idx lands on n.distributionpoint_id.
	    		if (!rs.wasNull()) {
		        	// check routestop id
	    			pn.setStop(new Stop(id));
	    	        id = rs.getLong(idx++);
	    	        if (!rs.wasNull()) {
		        	// check route id
		            	pn.getStop().setRouteStop(new RouteStop(id));
		            	// Under these outer joins rs.route_id is assumed to be present whenever
		            	// s.routestop_id is, so its value is read without a null check.
		            	pn.getStop().getRouteStop().setRoute(new Route(rs.getLong(idx++)));
		        	} else {
		            	pn.getStop().setRouteStop(null);
						idx++;
		        	}
	    		} else {
					pn.setStop(null);
		    		idx++;
		    		idx++;
	    		}

                pn.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                pn.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));

                pn.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                pn.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));

                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx++)));

                pn.setProcessBU(new BusinessUnit(rs.getLong(idx++)));
                id = rs.getLong(idx++);
                // A null delivery point leaves pn.getDeliveryPoint() unset rather than setting it
                // to null explicitly.
                if (!rs.wasNull()) {
                    pn.setDeliveryPoint(new DeliveryPoint(id));
                }
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If an exception is handled, pn may be returned partly filled, for example with the
			// route set but no distribution point.
			return pn;
		} finally {
			DbUtils.close(rs,stmt);
		}
		return pn;
    }

	private ArrayList getInvoiceNumberForPackingNote(long packingNoteID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		int noOfInvH=0;
		long maxInvH=0;
		ArrayList invoiceNumbers = null;

		try
		{
			String sqlStatement;

			// COUNT never returns NULL, so when a row is returned the list is always created, even
			// when the count is 0.
			sqlStatement = " SELECT COUNT(DISTINCT PNL.INVOICEHEADER_ID) FROM PACKINGNOTE A, PACKINGNOTELINE PNL "+
			"  WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID AND  "+
			"       A.PACKINGNOTE_ID = ? ";


			stmt1 = con.prepareStatement(sqlStatement);
			stmt1.setLong(1,packingNoteID);
			rs = stmt1.executeQuery();

			if (rs.next()) {
				noOfInvH = rs.getInt(1);
				if (!rs.wasNull()){
					invoiceNumbers=new ArrayList();
					invoiceNumbers.add(noOfInvH);
				}
			}



			if (invoiceNumbers!=null){
				// Invoice numbers linked through the containers take priority. The invoice numbers
				// linked through the lines are used only when no container is invoiced.
				sqlStatement="   select  coalesce((SELECT MAX(M.INVOICENUMBER)\n"+
                              "                                  FROM INVOICEHEADER        M,\n"+
                              "                                       PACKINGNOTECONTAINER PNC\n"+
                              "                                 where PNC.INVOICEHEADER_ID =\n"+ 
                              "                                       M.INVOICEHEADER_ID\n"+
                              "                                   AND PNC.PACKINGNOTE_ID = pn.packingnote_id),\n"+ 
							  "                                (SELECT MAX(M.INVOICENUMBER)\n"+  
                              "                                   FROM INVOICEHEADER M, PACKINGNOTELINE PNL\n"+  
                              "                                  WHERE PNL.INVOICEHEADER_ID =\n"+ 
                              "                                        M.INVOICEHEADER_ID\n"+ 
                              "                                    AND PNL.PACKINGNOTE_ID = pn.packingnote_id)) \n"+ 
                              "                      from packingnote pn\n"+  
                              "                      where pn.packingnote_id = ? ";
                                  
				stmt2 = con.prepareStatement(sqlStatement);
				stmt2.setLong(1,packingNoteID);
				// rs is reassigned here without closing the first result set. The finally block
				// closes only the last one assigned.
				rs = stmt2.executeQuery();

				if (rs.next()) {
					maxInvH = rs.getLong(1);
					if (!rs.wasNull())
						invoiceNumbers.add(maxInvH);
					else{
						maxInvH = -999L;
						invoiceNumbers.add(maxInvH);
					}
				}

			}


		} catch (Exception e) {
			// Any error is passed to the handler and the method then returns whatever list was
			// built so far, which may be null or hold one element.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmt1 != null)
					stmt1.close();
				if (stmt2 != null)
					stmt2.close();
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return invoiceNumbers;
	}




	@Override
    public int loadWithLock(PersistentObject obj)
    	throws ServerArchipelException
	{
		PackingNote pn = (PackingNote) obj;		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        long statusCancelled = appServerCache.getStatusID("PN","40",getSession().getLocale());
        long statusCompleted = appServerCache.getStatusID("PN","30",getSession().getLocale());
        
		try {
			String sqlStatement;
			
			// FOR UPDATE locks the row for the current transaction. Cancelled ("40") and completed
			// ("30") notes are excluded, so they can never be locked here and the method returns 0
			// for them.
			sqlStatement = "select PACKINGNOTE_ID  from PACKINGNOTE pn \n" +
			               "where pn.PACKINGNOTE_ID = ? \n" +                                          
			               "and  pn.status_id <> ? \n" +
                           "and  pn.status_id <> ? \n" +
                           " for update";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pn.getID());
			stmt.setLong(2, statusCancelled);
		    stmt.setLong(3, statusCompleted);
		    
			rs = stmt.executeQuery();
			
			// The return value is 0 when the row is missing, not lockable, or an error occurred,
			// and 1 after the note has been locked and fully loaded.
			if (!rs.next())
				return 0;
			else{
                pn.setID(rs.getLong(1));
                load(pn);
				return 1;	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}



    @Override
	@Deprecated
    public long create(PreparedStatement stmt,  PackingNote po, long sysUserID) 
    	throws Exception
    {
        // This method never creates anything and always returns -1.
        return -1;
    }
    
    
	@Override
	public long getNoteNumber( String buCode) 
		throws ServerArchipelException 
	{
		// Each business unit code has its own sequence, named SEQ_DELIVERYNOTE_ followed by
		// buCode, so note numbers are unique only within a unit. A code with no matching sequence
		// fails at the database.
		return super.getSequenceNextVal("SEQ_DELIVERYNOTE_" + buCode);
	}
	
	
}

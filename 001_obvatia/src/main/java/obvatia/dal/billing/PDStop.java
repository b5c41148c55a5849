package obvatia.dal.billing;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.Stop;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
  private IPDRouteStop pdRouteStop;
  private IPDStraightEvenReturn pdStraightEvenReturn;
  private IPDCustomer pdCustomer;
  private IPDPackingNote pdPackingNote;
  private IPDBusinessUnit pdBusinessUnit;
  private IPDClientDeliveryNote pdClientDeliveryNote;
  private final BlobPDHelper blobHelper;
  private IPDStopGPSData pdStopGPSData;
  private IPDDepot pdDepot;
  private IPDRouteControl pdRouteControl;
  private IPDReasonCode pdReasonCode;
  private IPDDeliveryScan pdDeliveryScan;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Used by the BLOB helper to write the image after the row exists. The ID goes into the last
   * placeholder.
   */
  private static final String STOREBLOB = "update DELIVERYSIGNATURE set SIGNATURE = ? where STOP_ID = ? ";
  private static final String LOADBLOB = "select SIGNATURE from DELIVERYSIGNATURE where STOP_ID = ? ";
  /**
   * The parameter order here must match the order in which updateDeliverySignatureRecord binds.
   */
  private static final String STORESIGNATURE_ORACLE = "update DELIVERYSIGNATURE set PERSONIDENTIFICATION = ?, GPSTIME = ?, GPSWIDTH = ?, "
    + "GPSLENGTH = ?,BARCODE = ?, SCANNEDYN = ?, SCANTIMESTAMP = ?  where STOP_ID = ? ";
  

  /**
   * SIGNATURE starts as empty_blob() so that STOREBLOB can fill it later. There are 10
   * placeholders for 11 columns.
   */
  private static final String CREATE_ORACLE =  "insert into DELIVERYSIGNATURE(STOP_ID, PERSONIDENTIFICATION, " +
      "SIGNATURE, SYSTEMUSER_ID, TIMESTAMP,  GPSTIME, GPSWIDTH, GPSLENGTH, BARCODE, SCANNEDYN, SCANTIMESTAMP) values (?, ?, empty_blob(), ?, ?, ?, ?, ?, ?, ?, ?)";

  public PDStop() {
    this.CREATE = "insert into STOP (stop_id, routecontrol_id, routestop_id, customer_link_id, stopnumber, arrivaltime " +
    		"\t, departuretime, travelminutes, visitminutes, routelistinstructions, systemuser_id, timestamp " +
    		"\t, movedtostop_id, status, chargedeliveryfee, reasoncode_id, containerno, soilcountstartdate" +
    		", inscanStartDate " +
    		" , services, deliverypoint_id, contactperson_id, stoptype, scrutinystatus, emailstatuscntusagerpt, pdfdoccntrpt) values " +
    		"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    this.STORE = "update STOP set routecontrol_id = ?, routestop_id = ?, customer_link_id = ?, stopnumber = ?, " +
    		" \tarrivaltime = ?, departuretime = ?, travelminutes = ?, visitminutes = ?, routelistinstructions = ?, systemuser_id = ?, " +
    		" \ttimestamp = ?, movedtostop_id = ?, status = ?, chargedeliveryfee = ?, reasoncode_id = ? " +
    		", containerno = ?, soilcountstartdate = ?, inscanStartDate = ?, services = ?, " +
    		" deliverypoint_id = ?, contactperson_id = ?, stoptype = ?, scrutinystatus = ?, emailstatuscntusagerpt = ?, pdfdoccntrpt = ? " +
    		" where stop_id = ?";
    
    this.LOAD = "select A.stop_id, A.routecontrol_id, A.routestop_id, A.customer_link_id, A.stopnumber, A.arrivaltime " +
    		"\t, A.departuretime, A.travelminutes, A.visitminutes, A.routelistinstructions, A.systemuser_id, A.timestamp " +
    		"\t, A.movedtostop_id, A.status, A.chargedeliveryfee, A.reasoncode_id, A.containerno, A.soilcountstartdate " +
    		" , A.inscanStartDate, A.services, A.deliverypoint_id, A.contactperson_id, A.stoptype, A.scrutinystatus, A.emailstatuscntusagerpt, A.pdfdoccntrpt " +
    		" from STOP A where stop_id = ? ";
    
    this.REMOVE = "delete from STOP where stop_id = ?";
    // Locks the STOP row with FOR UPDATE, so other writers wait until this transaction ends.
    this.LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOP where stop_id = ? for update";
    this.blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
  }

  @Override
  public void createStopSignature(DeliverySignature delivSig) throws ServerArchipelException {
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    try {
	      conn = Transaction.getConnection();
	      // The parameter index must follow the column order of CREATE_ORACLE. The signature BLOB
	      // has no placeholder, so the index goes straight from the identification to the system
	      // user.
	      int idx = 1;
          try{
              stmt = conn.prepareStatement(CREATE_ORACLE);
              stmt.setLong(idx++, delivSig.getStop().getID());
              stmt.setString(idx++, delivSig.getPersonIdentification());
              stmt.setLong(idx++,  getSysUserID());
              stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
              

              // Absent GPS and barcode values are bound as typed VARCHAR nulls.
              if(delivSig.getGpsTime() != null){
                  stmt.setString(idx++, delivSig.getGpsTime());
              } else{
                  stmt.setNull(idx++, java.sql.Types.VARCHAR);
              }  

              if(delivSig.getGpsWidth() != null){
                  stmt.setString(idx++, delivSig.getGpsWidth());
              } else{
                  stmt.setNull(idx++, java.sql.Types.VARCHAR);
              }  
              
              if(delivSig.getGpsLength() != null){
                  stmt.setString(idx++, delivSig.getGpsLength());
              } else{
                  stmt.setNull(idx++, java.sql.Types.VARCHAR);
              }

	          if (delivSig.getBarcode() != null) {
	              stmt.setString(idx++, delivSig.getBarcode());
	          }
	          else {
	              stmt.setNull(idx++, java.sql.Types.VARCHAR);
	          }

	          // The flag is stored as "Y" or "N", never NULL.
	          stmt.setString(idx++, delivSig.isScannedYN() ? "Y" : "N");
	          stmt.setTimestamp(idx++, delivSig.getScanTimestamp());
	          
              stmt.execute();
          }catch (SQLException sqle) {
            // The insert statement is closed before the reference is reused, so the finally block
            // only has to close the update statement.
            DbUtils.close(stmt);
            stmt = conn.prepareStatement(STORESIGNATURE_ORACLE);
	        updateDeliverySignatureRecord(stmt, delivSig);
            // Key violations are skipped: the existing record has been updated instead
            if(sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX &&
                    sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
              throw sqle;
            }
          }
          // The signature image is written after the row exists, by updating its BLOB column. The
          // insert seeds that column with empty_blob(), so the update always has a row to hit. A
          // null signature leaves the stored image as it is.
          if (delivSig.getSignature() != null)
            blobHelper.storeBlob(delivSig.getStop().getID(), delivSig.getSignature().getInternalImageData());
        } catch (SQLException sqle) { ExceptionHandlerServer.handle(sqle);
        } catch (ServerArchipelException ee) { ExceptionHandlerServer.handle(ee);
        } finally { DbUtils.close(stmt); }
      
	  }
  
  /**
   * Merges an incoming signature into the row already stored for the same stop. For each column a
   * non-null stored value wins, and the incoming value only fills gaps. So a repeated upload can
   * add data but never overwrite what is already stored. If no row is found for the stop, nothing
   * is bound or executed.
   */
  private void updateDeliverySignatureRecord(PreparedStatement stmt, DeliverySignature delivSig) throws ServerArchipelException, SQLException {
      int idx = 1;
      DeliverySignature existingDeliverySignature = getDeliverySignatureByStopID(delivSig.getStop().getID());
      if (existingDeliverySignature == null) {
          return;
      }

	// An empty incoming person identification is stored as NULL rather than "", unlike the other
	// text columns, where only null is checked.
	if (existingDeliverySignature.getPersonIdentification() != null) {
		stmt.setString(idx++, existingDeliverySignature.getPersonIdentification());
	} else {
		if (delivSig.getPersonIdentification() != null && !"".equals(delivSig.getPersonIdentification())) {
			stmt.setString(idx++, delivSig.getPersonIdentification());	
		} else {
			stmt.setNull(idx++, java.sql.Types.VARCHAR);
		}
	}
	
	if (existingDeliverySignature.getGpsTime() != null) {
		stmt.setString(idx++, existingDeliverySignature.getGpsTime());
	} else {
		if (delivSig.getGpsTime() != null) {
			stmt.setString(idx++, delivSig.getGpsTime());	
		} else {
			stmt.setNull(idx++, java.sql.Types.VARCHAR);
		}
	}
	
	if (existingDeliverySignature.getGpsWidth() != null) {
		stmt.setString(idx++, existingDeliverySignature.getGpsWidth());
	} else {
		if (delivSig.getGpsWidth() != null) {
			stmt.setString(idx++, delivSig.getGpsWidth());	
		}else {
			stmt.setNull(idx++, java.sql.Types.VARCHAR);
		}
	}
	
	if (existingDeliverySignature.getGpsLength() != null) {
		stmt.setString(idx++, existingDeliverySignature.getGpsLength());
	} else {
		if (delivSig.getGpsLength() != null) {
			stmt.setString(idx++, delivSig.getGpsLength());	
		} else {
			stmt.setNull(idx++, java.sql.Types.VARCHAR);
		}
	}
	
	if (existingDeliverySignature.getBarcode() != null) {
		stmt.setString(idx++, existingDeliverySignature.getBarcode());
	} else {
		if (delivSig.getBarcode() != null) {
			stmt.setString(idx++, delivSig.getBarcode());	
		} else {
			stmt.setNull(idx++, java.sql.Types.VARCHAR);
		}
	}
	
    // Once the stored flag is "Y" it stays "Y". An incoming "N" cannot clear an earlier scan.
    if (existingDeliverySignature.isScannedYN()) //Existing is higher priority
        stmt.setString(idx++, "Y");
    else
        stmt.setString(idx++, delivSig.isScannedYN() ? "Y" : "N");
	
	
	if (existingDeliverySignature.getScanTimestamp() != null) {
		stmt.setTimestamp(idx++, existingDeliverySignature.getScanTimestamp());
	} else {
		if (delivSig.getScanTimestamp() != null) {
			stmt.setTimestamp(idx++, delivSig.getScanTimestamp());	
		} else {
			stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
		}
	}
          // The stop ID binds the WHERE clause, so it must stay the last parameter, after the
          // seven SET values.
          stmt.setLong(idx++, delivSig.getStop().getID());
          stmt.execute();
  }
  
  
  @Override
  protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
    pdStraightEvenReturn.updateRecordsForDeletedStop(id);
  }
    
}
